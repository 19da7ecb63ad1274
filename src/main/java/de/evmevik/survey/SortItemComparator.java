/*
 * Orders candidates by ascending score, or descending when reversed, and breaks score ties by text
 * unless random order is on, in which case ties compare equal. The sign of the difference is
 * mapped to -1, 0 or 1, so scores 2.5 and 2.0 give 1.
 */
package de.evmevik.survey;

import java.util.Comparator;

/**
 * Comparator to sort items.
 *
 */
class SortItemComparator implements Comparator {

    final ScriptCalculator owner;

    private final boolean reverseOrder;
    private final boolean randomOrder;

    SortItemComparator(ScriptCalculator owner, boolean reverse, boolean random) {
        this.owner = owner;
        reverseOrder = reverse;
        randomOrder = random;
    }

    public int compareItems(SortItem si1, SortItem si2) {
        double d = si1.score - si2.score;

        if (reverseOrder) d *= -1;

        if (d == 0 && (! this.randomOrder)) {
            d = si1.text.compareTo(si2.text);
        }

        if (d == 0) return 0;
        else if (d > 0) return 1;
        else return -1;
    }

    @Override
    public int compare(Object o, Object o1) {
        return compareItems((SortItem) o, (SortItem) o1);
    }
}
