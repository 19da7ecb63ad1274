/*
 * Fixed set of XML element names as constants; valueOf resolves only names spelled exactly as a
 * constant and throws IllegalArgumentException for any other string.
 */
package de.evmevik.survey;

public enum XmlElement {
    question, rating_dimension, set, setback, ranking, jumpif, answer, answerset, datalist, multimedia, scripts, script, language, survey2xml, admin, export, _import_, survey, questionnaire, content, value, setitem, condition, a_orders, a_order, field, var, q_orders, q_order, quotation, quote, interviewer, interviewer_data, item, subitem, file, arg, global_var, name, name_english, translation, additional_content, survey_description
}
