/*
 * One get_item_sorted candidate: display text, condition id and numeric score.
 */
package de.evmevik.survey;

/**
 * Sorted item
 *
 */
class SortItem {
    String text;
    String id;
    double score;

    final ScriptCalculator owner;


    SortItem(ScriptCalculator o) {
        owner = o;
    }

    @Override
    public String toString() {
        return text + " " + id + " " + score;
    }
}
