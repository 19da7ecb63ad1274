/*
 * Keeps a named list's items in insertion order, keyed by item ID. It offers a sorted view for
 * sortable questions and a lookup by ID or by value.
 */
package de.evmevik.survey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class Datalist {
    int dlId;
    String name;
    final LinkedHashMap items = new LinkedHashMap();

    @Override
    public String toString() {
        return "Datalist{" +
                "DL_ID=" + dlId +
                ", name='" + name + '\'' +
                ", items=" + items +
                '}';
    }

    private LinkedHashMap sortedItems;

    /**
     * A sortable question gets a map built once from DatalistItemComparator's order and then
     * cached. Later calls with any sortable question return that cached map. A null or
     * non-sortable question gets the insertion-ordered map itself.
     */
    public Map getItems(Question question) {
        if(question != null && question.sortable) {
            if(this.sortedItems != null) {
                return this.sortedItems; // already sorted
            }
            sortedItems = new LinkedHashMap();
            ArrayList l = new ArrayList(items.values());
            Collections.sort(l, new DatalistItemComparator(this, question));
            for(Object o : l) {
                DatalistItem i = (DatalistItem) o;
                sortedItems.put(i.getId(), i);
            }
            return sortedItems;
        } else {
            return items;
        }
    }

    /**
     * Field "ID" compares value with the keys, and "name" compares it with each item's getValue.
     * Any other field finds nothing. value must be non-null whenever items is not empty.
     */
    public boolean containsItem(String field, String value) {
        boolean found = false;
        for(Object key : items.keySet()) {
            if("ID".equals(field)) {
                if(value.equals(key)) {
                    found = true;
                    break;
                }
            } else {
                DatalistItem item = (DatalistItem) items.get(key);
                if("name".equals(field)) {
                    if(value.equals(item.getValue())) {
                        found = true;
                        break;
                    }
                }
            }
        }
        return found;
    }

}
