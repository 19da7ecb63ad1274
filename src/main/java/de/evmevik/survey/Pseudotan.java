/*
 * Holds a fixed number and a list of integers parsed from a comma-separated string; toString
 * prints both.
 */
package de.evmevik.survey;

import java.util.ArrayList;
import java.util.Locale;

class Pseudotan {

    private final int number;
    final ArrayList values = new ArrayList();

    public Pseudotan(int number) {
        this.number = number;
    }

    /**
     * Replaces the list contents: empty pieces, as in "1,,2", are skipped. A non-numeric piece
     * throws NumberFormatException after earlier values were already added.
     */
    public void parseValues(final String valuesStr) {
        values.clear();
        if (valuesStr.equals("")) {
            return;
        }

        for (String numStr : valuesStr.split(",")) {
            if(!"".equals(numStr)) {
                values.add(Integer.parseInt(numStr));
            }
        }
    }

    @Override
    public String toString() {
        // Locale.US keeps digit formatting of %d independent of the default locale.
        return String.format(Locale.US,
                "Pseudotan: %d\n %s",
                number,
                values
        );
    }

}
