package de.evmevik.survey;

import de.evmevik.gui.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

/**
 * Start-up job: creates the base dir's folders, copies the files that the pages load from the base
 * dir out of the class path, installs the contained survey, and then calls back the owner.
 */
public class AssetExtractor implements Runnable {

    /** class-path files copied to the same relative path under the base dir */
    private static final String[] ASSETS = {
            "general/general.css",
            "general/general.js",
            "general/DateTimePicker.css",
            "general/lightbox.css",
            "general/fonts/roboto.css",
            "general/app_logo.png",
            "images/datetimepicker.gif",
            "images/timepicker.gif"
    };

    /**
     * The class-path path of the jQuery webjar file. Unlike the entries of ASSETS, it is copied to
     * general/jquery.min.js rather than to the same relative path.
     */
    private static final String JQUERY = "META-INF/resources/webjars/jquery/3.7.1/jquery.min.js";

    private static final String CONTAINED_SURVEY = "survey.suz";

    private final Action owner;

    public AssetExtractor(Action owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        SurveyConfig config = SurveyConfig.getInstance();
        File baseDir = config.getBaseDir();
        // The copies below and installContainedSurvey write into these folders. The fonts and
        // images folders hold the ASSETS entries general/fonts/... and images/....
        config.getSurveysDir().mkdirs();
        config.getSurveyInfoDir().mkdirs();
        config.getCurrentSurveyDir().mkdirs();
        new File(config.getGeneralDir(), "fonts").mkdirs();
        new File(baseDir, "images").mkdirs();

        for (String asset : ASSETS) {
            CommonUtils.copyAssetToFile(asset, new File(baseDir, asset));
        }
        CommonUtils.copyAssetToFile(JQUERY, new File(config.getGeneralDir(), "jquery.min.js"));

        installContainedSurvey(config);

        // The owner is called back also when there is no contained survey or it could not be read,
        // but only after all the copies.
        owner.run();
    }

    /**
     * Copies the class-path survey.suz to surveys/<P_ID>_<S_ID>.suz and its info.txt lines to
     * survey_info/<P_ID>_<S_ID>.info. containedSurvey.md5 holds the md5 of the installed package,
     * so an unchanged package is not installed again (and a deleted survey does not come back).
     */
    private void installContainedSurvey(SurveyConfig config) {
        InputStream inputStream = Utils.getResourceStream(CONTAINED_SURVEY);
        if (inputStream == null) {
            CommonUtils.logInfo("AssetExtractor: no contained survey");
            return;
        }
        String md5;
        try {
            // The md5 is taken over the Base64 text of the package, not over its raw bytes. The
            // value stored in containedSurvey.md5 only matches when it is computed the same way,
            // otherwise the package is installed on every start.
            md5 = CommonUtils.md5(Base64.getEncoder().encodeToString(inputStream.readAllBytes()));
            inputStream.close();
        } catch (IOException e) {
            CommonUtils.logErrorWithMessage("AssetExtractor: reading the contained survey", e);
            return;
        }
        if (md5.equals(CommonUtils.readFileText(config.getBaseDir(), "containedSurvey.md5"))) {
            return;
        }

        // The file name comes from the survey key that loadDefaultSurvey gives, not from the bytes
        // read above.
        SurveyInfo survey = CommonUtils.loadDefaultSurvey();
        String key = survey.getSurveyKey();
        CommonUtils.copyAssetToFile(CONTAINED_SURVEY, new File(config.getSurveysDir(), key + ".suz"));
        CommonUtils.writeTextFile(new File(config.getSurveyInfoDir(), key + ".info").getPath(),
                survey.getRawText().toString());
        // This is written after the .suz and .info files. If the program stops before this line,
        // the old md5 stays and the next start installs the package again.
        CommonUtils.writeTextFile(new File(config.getBaseDir(), "containedSurvey.md5").getPath(), md5);
        CommonUtils.logInfo("AssetExtractor: contained survey " + key + " installed");
    }
}
