/*
 * Question subtype for answer options, adding a display mode (default always), a filter and a
 * label; getNumber simply returns the id.
 */
package de.evmevik.survey;

import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * Answer options.
 *
 */
public class OptionItem extends Question {
    private DisplayMode display = DisplayMode.always;
    private String filter;
    private String label;
    /**
     * Same map object as the inherited answers field, cast without a type check, so entries added
     * under either name show up in both.
     */
    final LinkedHashMap<Integer, RuleItem> ruleItems = (LinkedHashMap) answers;


    OptionItem(int id, String parent) {
        super(id, parent);
    }

    DisplayMode getDisplay() {
        return display;
    }

    void setDisplay(DisplayMode display) {
        this.display = display;
    }

    /**
     * A null filter reads as "", and any other value comes back lower-cased under Locale.US.
     */
    String getFilter() {
        return filter == null ? "" : filter.toLowerCase(Locale.US);
    }

    void setFilter(String filter) {
        this.filter = filter;
    }

    String getLabel() {
        return label;
    }

    void setLabel(String label) {
        this.label = label;
    }

    int getNumber() {
        return getId();
    }


}
