/*
 * Collects strings under string keys, with no duplicate value per key; the map and each list are
 * created on the first add that needs them.
 */
package de.evmevik.survey;

import java.util.ArrayList;
import java.util.HashMap;

class StringListMap {
    private HashMap<String, ArrayList<String>> lists;

    void add(String aKey, String aValue) {
        if (lists == null) {
            lists = new HashMap<>();
        }
        if (!lists.containsKey(aKey)) {
            lists.put(aKey, new ArrayList<String>());
        }
        if (!lists.get(aKey).contains(aValue)) {
            lists.get(aKey).add(aValue);
        }
    }
}
