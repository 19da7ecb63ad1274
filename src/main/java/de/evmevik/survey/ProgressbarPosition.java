/*
 * Progress bar placement, none or top; SurveyConfig defaults to top.
 */
package de.evmevik.survey;

public enum ProgressbarPosition {
    not,
    top
}
