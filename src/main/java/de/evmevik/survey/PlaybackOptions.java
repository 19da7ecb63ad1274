package de.evmevik.survey;

public class PlaybackOptions {
    /**
     * Plain holder; empty strings rather than null are the defaults for text and error.
     */
    public boolean questionnaireChanged;
    public String text = "";
    public String error = "";
    public int what;
    public int size;
    public long percent;
}
