/*
 * Lists the application states that SurveyConfig stores through getState and setState.
 */
package de.evmevik.survey;

public enum AppState {
    whatever,
    selectSurvey,
    loginMask,
    surveyStart,
    inSurvey,
    statistic,
    about,
    export,
    refreshingQuotasDone,
    partials,
    settings,
    surveyEnd,
    refreshingQuotas
}
