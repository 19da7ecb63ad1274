/*
 * Target platform of a settings answer, read from its platform attribute.
 */
package de.evmevik.survey;

public enum Platform {
    android,
    desktop,
    all
}
