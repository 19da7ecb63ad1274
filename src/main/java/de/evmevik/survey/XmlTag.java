/*
 * Tag names that readSettingsXml accepts after lower-casing.
 */
package de.evmevik.survey;

enum XmlTag {
    settings,
    question,
    answer
}
