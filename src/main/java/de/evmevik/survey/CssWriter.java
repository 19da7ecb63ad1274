package de.evmevik.survey;

/**
 * Collects CSS rules; toString() gives them as style sheet text, one rule a line.
 */
class CssWriter {

    private final StringBuilder rules = new StringBuilder();

    /**
     * @param declarations e.g. "height:20px;width:20px;"
     * @param selector     e.g. "#lblr3.radio_checked"
     */
    void addRule(String declarations, String selector) {
        // The declarations go in as given, so they carry their own semicolons. For example,
        // addRule("width:20px;", "#a") gives "#a {width:20px;}".
        rules.append(selector).append(" {").append(declarations).append("}\n");
    }

    @Override
    public String toString() {
        return rules.toString();
    }
}
