package de.evmevik.survey;

/**
 * Opens the selected survey in the background: extracts its package into the current survey dir,
 * creates the runner, loads options.xml and survey.xml, and then lets the owner refresh itself.
 */
public class SurveyExtractor implements Runnable {

    private final Refreshable owner;
    private final ProgressListener listener;

    public SurveyExtractor(Refreshable owner, ProgressListener listener) {
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    public void run() {
        // The order matters: the runner and the XML loader use what extractSurvey unpacked. The
        // owner refreshes only after all three.
        CommonUtils.extractSurvey(listener);
        SurveyConfig.getInstance().createRunner(listener);
        new SurveyXmlLoader(listener).loadAll();
        owner.refresh();
    }
}
