/*
 * Names the date and time parts of a value.
 */
package de.evmevik.survey;

public enum DateField {
    day, month, year, hour, minute
}
