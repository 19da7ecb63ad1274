/*
 * A fixed list of four language codes, exposed as the public RTL_LANGUAGES array.
 */
package de.evmevik.survey;

public class RtlLanguages {
    public static final String[] RTL_LANGUAGES = { "ar", "iw", "ur", "he" };
}
