/*
 * Question types; Question's constructor maps type strings onto these via valueOf.
 */
package de.evmevik.survey;

public enum QuestionType2 {
    single, multiple, input, interviewer, rating, inputmultiple, ranking, ratingmultiple, table, inputsingle
}
