/*
 * Declares an empty package-private class with no fields or methods.
 */
package de.evmevik.survey;

class Placeholder {}
