package de.evmevik.survey;

public class PlaybackOptions {
    /**
     * Plain holder; empty strings rather than null are the defaults for title and path.
     */
    public boolean enabled;
    public String title = "";
    public String path = "";
    public int level;
    public int size;
    public long timestamp;
}
