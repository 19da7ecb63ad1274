package de.evmevik.survey;

import java.util.List;

/**
 * Helpers for the end of a list.
 */
class Lists {

    /**
     * @return the last element, or null if the list is empty
     */
    static <T> T last(List<T> list) {
        if (list.isEmpty()) {
            return null;
        }
        return list.get(list.size() - 1);
    }

    static void removeLast(List<?> list) {
        // On an empty list this throws IndexOutOfBoundsException; last() returns null instead.
        list.remove(list.size() - 1);
    }
}
