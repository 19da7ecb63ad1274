/*
 * Kinds of command a Command can carry in its type field.
 */
package de.evmevik.survey;

public enum CommandType {
    whatever,
    set,
    showif,
    jump,
    jumpif,
    showcolumn,
    showtext,
    get_item_sorted,
    numeric,
    iff
}
