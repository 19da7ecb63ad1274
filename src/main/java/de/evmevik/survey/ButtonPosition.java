/*
 * Button placement, inline or bottom, which SurveyConfig loads from preferences.
 */
package de.evmevik.survey;

public enum ButtonPosition {
    inline,
    bottom
}
