/*
 * Empty class with no fields or methods of its own.
 */
package de.evmevik.survey;

class Marker {
}
