package de.evmevik.survey;

/**
 * Defines the state of a survey
 *
 */
public enum SurveyState {
    /**
     * undefined is what SurveyInfo.setState assigns for unrecognized text.
     */
    undefined,
    ok,
    deleted,
    notMobile,
    locked,
    archived
}
