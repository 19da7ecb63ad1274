/*
 * Swaps each distinct quoted literal in a text for a numbered marker and keeps the literals in a
 * list indexed by that number. This lets the text be processed without touching literals and
 * restored afterwards. Construct with the source, take getText, transform it, then pass the result
 * to restore.
 */
package de.evmevik.survey;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces quoted string literals by numbered markers and restores them later.
 *
 * Its regEx matches pairs of qoutes and all chars between.
 */
class StringLiteralMasker {

    private final String marker;
    private final TextBuilder text;
    final ArrayList literals = new ArrayList();

    StringLiteralMasker(CharSequence source) {

        this(source, false);

    }

    StringLiteralMasker(CharSequence source, boolean allowSingle) {

        // The instance hashCode in the marker makes markers of different instances unlikely to
        // collide.
        marker = "$\u00a7@" + hashCode() + "@\u00a7$";

        final Pattern pattern;

        if (allowSingle) {
            // The alternation lets backslash escapes such as \" stay inside a literal instead of
            // ending it.
            pattern = Pattern.compile("\"([^\"\\\\]|\\\\.)*\"|'([^'\\\\]|\\\\.)*'");
        } else {
            pattern = Pattern.compile("\"([^\"\\\\]|\\\\.)*\"");
        }


        text = new TextBuilder(source);
        final Matcher matcher = pattern.matcher(source);


        // The list is still empty here, so numbering starts at 0.
        int counter = literals.size();
        String token;

        while (matcher.find()) {
            token = matcher.group();
            // Duplicates are skipped because replace below already swapped every occurrence of the
            // token for the same marker.
            if (!literals.contains(token)) {
                literals.add(counter, token);
                text.replace(
                        token,
                        marker + "." + counter + ". "
                );
                counter++;
            }
        }

    }

    CharSequence getText() {
        return text;
    }

    /**
     * It returns the text with its restored string literals.
     */
    CharSequence restore(CharSequence text) {
        return restoreLiterals(text, true);
    }

    /**
     * Searches for the marker without its trailing space, so that space stays in the restored
     * text.
     */
    CharSequence restoreLiterals(CharSequence text, boolean clear) {
        final TextBuilder content = new TextBuilder(text);
        for (int i = 0; i < literals.size(); i++) {
            content.replace(
                    marker + "." + i + ".",
                    (String) literals.get(i)
            );
        }

        // After clearing, a later restore call finds no literals and changes nothing.
        if (clear) {
            literals.clear();
        }

        return content;
    }
}
