/*
 * Holds one list entry: a fixed ID, plus a description, show-if text and value set through
 * package-private setters, and a map of extra fields.
 */
package de.evmevik.survey;

import java.util.HashMap;

public class DatalistItem {
    private final String id;

    /**
     * Extra fields have no accessor, so package code reads and fills this map directly.
     */
    final HashMap fields = new HashMap();

    private String description;
    private String showIf;
    private String value;

    DatalistItem(String id) {
        this.id = id;
    }

    String getDescription() {
        return description;
    }

    void setDescription(String description) {
        this.description = description;
    }

    public String getShowIf() {
        return showIf;
    }

    void setShowIf(String showIf) {
        this.showIf = showIf;
    }

    public String getValue() {
        return value;
    }

    void setValue(String value) {
        this.value = value;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return "DatalistItem{" +
            "ID='" + id + '\'' +
            ", description='" + description + '\'' +
            ", showIf='" + showIf + '\'' +
            ", value='" + value + '\'' +
            ", fields=" + fields +
            '}';
    }
}
