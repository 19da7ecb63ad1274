package de.evmevik.survey;

/**
 * Receives PlaybackOptions messages and bare message codes.
 */
public interface ProgressListener {

    public void handleMessage(PlaybackOptions message);

    void handleEmptyMessage(int what);
}
