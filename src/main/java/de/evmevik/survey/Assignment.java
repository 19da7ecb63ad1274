/*
 * Pairs a variable key with a value to assign, plus a setBack flag; toString renders, for example,
 * "set: a = 1 (SetBack)" when the flag is true.
 */
package de.evmevik.survey;

/**
 * Assignment of variables.
 *
 */
class Assignment {   // set
    final String key;
    String value;
    boolean setBack = false;

    Assignment(String k, String v) {
        key = k;
        value  = v;
    }

    Assignment(String k, String v, boolean b) {
        this(k, v);
        setBack = b;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("set: ");
        sb.append(key).append(" = ").append(value);
        if (setBack) sb.append(" (SetBack)");

        return sb.toString();
    }
}
