/*
 * Left or right placement of boxes, which SurveyConfig loads from preferences.
 */
package de.evmevik.survey;

public enum BoxesPosition {
    left,
    right
}
