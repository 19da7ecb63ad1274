/*
 * Fixed set of setting names; valueOf accepts only these exact spellings and throws
 * IllegalArgumentException for any other.
 */
package de.evmevik.survey;

public enum SettingKey {
    options, surveylogofile, boxesfile, boxeswidth, boxesheight, boxesfiledesktop, boxeswidthdesktop, boxesheightdesktop, results_deletable, export_folder, survey_filename, survey_filename_version, surveylogosvgfile, numberoflinesinsurveyxml
}
