/*
 * Holds a string value with an optional index, which stays null when the one-argument constructor
 * is used.
 */
package de.evmevik.survey;

class Argument {

    private final String value;
    private Integer index;

    Argument(String value) {
        this.index = null;
        this.value = value;
    }

    Argument(String value, Integer index) {
        this(value);
        this.index = index;
    }

    String getValue() {
        return this.value;
    }

    Integer getIndex() {
        return this.index;
    }

}
