package de.evmevik.survey;

/**
 * Receives ProgressMessage objects and integer progress values.
 */
public interface ProgressListener {

    public void handleMessage(ProgressMessage message);

    void setProgress2(int progress);
}
