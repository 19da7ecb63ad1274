/*
 * Fixed set of block kinds; valueOf accepts only these exact lowercase names.
 */
package de.evmevik.survey;

enum BlockType {
    top, question, rating_dimension, set, setback, ranking, answerset, jumpif, quotation, datalist, multimedia, scripts, script, language
}
