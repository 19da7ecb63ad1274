/*
 * Answer subtype holding display settings for a rule or explanation: visibility, caption, filter,
 * group and platform mode, defaulting to always and all. The members are plain accessors, except
 * that getFilter returns "" for a null filter and otherwise lower-cases it under Locale.US, so a
 * stored "ABC" reads back as "abc".
 */
package de.evmevik.survey;

import java.util.Locale;

/**
 * Regel oder Erklaerung.
 *
 */
class RuleItem extends Answer {

    private Visibility visibility = Visibility.always;
    private String caption;
    private String filter;
    private String group;
    private Platform mode = Platform.all;

    RuleItem(int id, Question parent) {
        super(id, parent);
    }

    Visibility getVisibility() {
        return visibility;
    }

    void setVisibility(Visibility visibility) {
        this.visibility = visibility;
    }

    String getCaption() {
        return caption;
    }

    void setCaption(String caption) {
        this.caption = caption;
    }

    String getFilter() {
        return filter == null ? "" : filter.toLowerCase(Locale.US);
    }

    void setFilter(String filter) {
        this.filter = filter;
    }

    String getGroup() {
        return group;
    }

    void setGroup(String group) {
        this.group = group;
    }

    Platform getMode() {
        return mode;
    }

    void setMode(Platform mode) {
        this.mode = mode;
    }
}
