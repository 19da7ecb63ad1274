/*
 * Fills a text template. Callers store values with set, setInt or append; render then swaps each
 * {$key} in template for its value, applies any extraReplacements as literal search-and-replace,
 * and by default strips placeholders that are still unset. The template field must be assigned
 * before render. Variables persist across renders until clearExceptLayout empties them, keeping
 * only alignment and background.
 */
package de.evmevik.survey;

import java.util.HashMap;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TemplateEngine {

    private final HashMap variables = new HashMap<String, String>();

    String template;

    private HashMap extraReplacements;

    /**
     * @param stripTags remove remaining unset variables
     */
    String render(boolean stripTags) {
        Set<String> keys = variables.keySet();

        TextBuilder result = new TextBuilder(template);

        for (String key : keys) {
            // Variables go in before extraReplacements, so an extra key can also match text a
            // variable inserted.
            result.replace("{$" + key + "}", (String) variables.get(key));
        }

        if (extraReplacements != null) {
            Set<String> extraKeys = extraReplacements.keySet();
            for (String key : extraKeys) {
                result.replace(key, (String) extraReplacements.get(key));
            }
        }

        if (!stripTags) {
            return result.toString();
        } else {
            // Variablen loeschen
            Pattern pattern = Pattern.compile("\\{\\$.*?\\}");
            // The reluctant .*? removes each {$...} separately, so "{$a}x{$b}" leaves "x";
            // placeholders that inserted values bring in are removed too.
            Matcher matcher = pattern.matcher(result);
            return matcher.replaceAll("");
        }
    }

    public String render() {
        return render(true);
    }

    public void set(String key, String value) {
        // null is stored as "" with a warning, so render never inserts the text null.
        if (value == null) {
            value = "";
            CommonUtils.logWarning(String.format("TemplateEngine.set: Das Value von %s ist null!", key));
        }
        variables.put(key, value);
    }

    void setInt(String key, int value) {
        set(key, Integer.valueOf(value).toString());
    }

    void append(String key, String value) {
        // With no earlier value for key, string concatenation puts the text null before value, so
        // call set first.
        String old = (String) variables.get(key);
        variables.put(key, old + value);
    }


    /**
     * Alle variablen loeschen, ausser alignment und background
     */
    void clearExceptLayout() {
        String alignment = (String) variables.get("alignment");
        String background = (String) variables.get("background");

        variables.clear();

        if (alignment != null) {
            variables.put("alignment", alignment);
        }
        if (background != null) {
            variables.put("background", background);
        }
    }


}
