package de.evmevik.survey;

/**
 * Display mode (visible always, show or hide).
 *
 */
enum DisplayMode { always, show, hide }
