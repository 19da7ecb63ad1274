/*
 * Shared state and progress reporting for the export runnables: the listener, the filter and
 * survey ids, a processed counter measured against total, and the list of attachment files
 * collected while exporting. total starts at -1, meaning not yet counted, so run implementations
 * count it only once. reset lets a later phase, such as the file transfer, restart the percentage
 * with a new total. Without a listener, errors are logged and progress is only counted.
 */
package de.evmevik.survey;

import de.evmevik.gui.SqliteDatabase;

import java.util.ArrayList;

/**
 * Base for export transfers progress handling.
 */
abstract class ExportProgressListener implements Runnable {
    final ProgressListener listener;
    final ExportFilter filter;
    final String surveyPid;
    final String surveyId;
    final int questionnaireId;
    /**
     * Number of items in the current phase; -1 until a run sets it.
     */
    int total = -1;
    boolean running = true;
    private int processed = 0;
    private long lastPercent = 0;
    private ArrayList<String> files;

    ExportProgressListener(ProgressListener aListener, ExportFilter aFilter, String aPid, String aSid,
                          int aQuestionnaireId) {
        listener = aListener;
        filter = aFilter;
        surveyPid = aPid;
        surveyId = aSid;
        questionnaireId = aQuestionnaireId;
    }

    int getProcessed() {
        return processed;
    }

    /**
     * Must be called before reusing the counter for another phase; otherwise lastPercent from the
     * earlier phase would suppress messages until that percentage is passed again.
     */
    void reset() {
        processed = 0;
        lastPercent = 0;
    }

    ArrayList<String> getFiles() {
        return files;
    }

    final void addFile(String aFilename) {
        if (files == null) {
            files = new ArrayList<>();
        }
        files.add(aFilename);
    }

    /** 18: the export page shows the message as an error. */
    final void showError(String aMessage) {
        if (listener == null) {
            CommonUtils.logInfo("showError: " + aMessage);
            return;
        }
        PlaybackOptions options = new PlaybackOptions();
        options.what = 18;
        options.error = aMessage;
        listener.handleMessage(options);
    }

    /**
     * Sends a message only when the rounded percentage rises. Example: with total 200, processed 1
     * gives 0.5, which rounds to 1 and is reported; processed 2 gives 1 again and is not reported.
     */
    final void incrementProgress() {
        processed++;
        if (listener == null) {
            return;
        }
        long thisPercent = Math.round((double) processed / (double) total * 100.0);
        if (thisPercent > lastPercent) {
            lastPercent = thisPercent;
            PlaybackOptions options = new PlaybackOptions();
            options.what = 12;
            options.percent = thisPercent;
            listener.handleMessage(options);
        }
    }

    /**
     * Resets the counter of not exported interviews for this survey.
     */
    final void resetNotExported() {
        SqliteDatabase database = SqliteDatabase.getInstance();
        database.executeFormatted("UPDATE surveys SET not_exported_interviews = 0 WHERE P_ID=%s AND S_ID=%s",
                new Object[]{surveyPid, surveyId});
        // Commits at once, so the reset counter is stored even if no later commit follows.
        database.commit();
    }
}
