/*
 * Enumerates the nine question types known in this package.
 */
package de.evmevik.survey;

enum QuestionType {
    single,
    single_dropdown,
    multiple,
    input,
    rating,
    interviewer,
    inputmultiple,
    ranking,
    table
}
