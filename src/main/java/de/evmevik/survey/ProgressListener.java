package de.evmevik.survey;

/**
 * Receives PlaybackOptions objects and integer progress values.
 */
public interface ProgressListener {

    public void handleMessage(PlaybackOptions message);

    void setProgress2(int progress);
}
