/*
 * Wraps a StringBuilder as a mutable CharSequence with chaining append, prepend and delete plus an
 * in-place replace-all. Content is copied in at construction, except that of returns an existing
 * TextBuilder as is. Callers mutating the result of of therefore change the argument's buffer too.
 */
package de.evmevik.survey;

/**
 * Mutable CharSequence wrapping a StringBuilder.
 */
public class TextBuilder implements CharSequence {

    //    Fields --------------------------------------------------------------------------------
    private final StringBuilder buffer;

    //    Construction --------------------------------------------------------------------------------
    public TextBuilder() {
        buffer = new StringBuilder();
    }

    public TextBuilder(CharSequence text) {
        buffer = new StringBuilder();
        buffer.append(text);
    }


    public static TextBuilder of(CharSequence text) {
        if (!(text instanceof TextBuilder)) {
            return new TextBuilder(text);
        } else {
            return (TextBuilder) text;
        }
    }


//    Public --------------------------------------------------------------------------------

    public TextBuilder append(CharSequence text) {
        buffer.append(text);
        return this;
    }

    public TextBuilder append(int number) {
        buffer.append(number);
        return this;
    }

    public TextBuilder append(Object o) {
        buffer.append(o);
        return this;
    }


    /**
     * String.replace with an empty search string inserts n around every char: "ab" with n "-"
     * becomes "-a-b-".
     */
    private void replaceText(String o, String n) {
        final String tmp = buffer.toString();
        buffer.setLength(0); // clear buffer content
        buffer.append(tmp.replace(o, n));
    }

    /**
     * @param o searched string
     * @param n replacement string
     */
    public void replace(String o, String n) {
        // Replacing a string by itself would change nothing, so it returns at once.
        if (o.equals(n)) {
            return;
        }

        if ("".equals(o)) { // empty search string: replace on the whole string
            this.replaceText(o, n);
            return;
        }
        // An empty buffer holds no occurrence of a non-empty search string.
        if (buffer.length() == 0) {
            return;
        }

        int loop = 0;
        // Each replacement costs one pass plus a final failing search; a buffer of length 4 allows
        // 12 passes before this guard throws.
        final int maxLoops = buffer.length() * 3;
        final int oLength = o.length();

        int start = 0; // start offset index
        int index;

        while (true) {

            if (++loop > maxLoops) {
                throw new RuntimeException(
                        String.format(
                                "MyStringBuilder maxLoops exceeded\n" +
                                        "search: '%s'\n" +
                                        "replace: '%s'\n" +
                                        "current sb: '%s'",
                                o,
                                n,
                                buffer.toString()
                        ));
            }

            index = buffer.indexOf(o, start);

            // Resuming after the inserted text stops a replacement containing o from being matched
            // again: replacing "a" by "aa" in "a" gives index 0, start 2, then no match.
            start = index + n.length();

            if (index == -1) {
                // Shrinks the capacity to the final length once no more matches remain.
                buffer.trimToSize();
                return;
            }

            // A failing replace is only logged, and the loop goes on searching from start.
            try {
                buffer.replace(
                        index,
                        index + oLength,
                        n
                );
            } catch (Exception x) {
                CommonUtils.logWarning(this.toString());
                CommonUtils.logWarning("s: " + o);
                CommonUtils.logWarning("r: " + n);
            }

        } // while (true)


    }


    @Override
    public String toString() {
        return buffer.toString();
    }


//    Interface Methods --------------------------------------------------------------------------------

    @Override
    public char charAt(int index) {
        return buffer.charAt(index);
    }

    @Override
    public int length() {
        return buffer.length();
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        // StringBuilder.subSequence returns a new String, so later changes to this builder do not
        // show in it.
        return buffer.subSequence(start, end);
    }


    //    Also Implemented ----------------------------------------------------------------------
    public boolean matches(String regex) {
        // String.matches needs the regex to match the whole content, not just a part.
        return buffer.toString().matches(regex);
    }

    public TextBuilder prepend(CharSequence text) {
        buffer.insert(0, text);
        return this;
    }

    public boolean contentEquals(String text) {
        return buffer.toString().equals(text);
    }

    public boolean contains(CharSequence text) {
        // Converts text to a String because StringBuilder.indexOf takes only a String.
        return buffer.indexOf(text.toString()) > -1;
    }

    public String substringFrom(int index) {
        return buffer.substring(index);
    }

    public TextBuilder delete(int start, int end) {
        buffer.delete(start, end);
        return this;
    }

    /**
     * setLength(0) empties the content but keeps the allocated capacity.
     */
    public void clear() {
        buffer.setLength(0);
    }



}
