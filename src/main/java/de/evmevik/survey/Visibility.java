package de.evmevik.survey;

/**
 * Visibility Modus from Rule/Explain.
 *
 */
enum Visibility { always, show, hide }
