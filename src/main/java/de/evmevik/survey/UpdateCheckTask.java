/*
 * Runs in the background to ask the survey server whether the current survey has a newer release,
 * and reports the outcome to the owning SurveyRunner as a message. It posts a checkSurveys
 * request, calls the rate limiter's throttle, and stops without a message if the owner has set
 * updateCheckSkipped; otherwise it parses the JSON reply. When the release date is later than the
 * export time and a file size is given, it stores the size in the owner. It then compares the
 * questionnaire id and version, counts matching results with STC_ID 4, and sends a message with
 * code 51.
 */
package de.evmevik.survey;

import de.evmevik.gui.SqliteDatabase;
import java.util.Locale;
import org.json.JSONObject;

/**
 * Background check for a newer release of the current survey. It always ends by sending exactly
 * one message to the owner: 50 (no update), 52 (failure) or a PlaybackOptions message with code 51
 * (update available).
 */
class UpdateCheckTask implements Runnable {

	final SurveyRunner owner;

	UpdateCheckTask(SurveyRunner owner) {
		this.owner = owner;
	}


	@Override
	public void run() {

        final long MIN_DURATION_MS = 250L;
        RateLimiter rateLimiter = new RateLimiter(MIN_DURATION_MS);

		SurveyConfig context = SurveyConfig.getInstance();
        SurveyInfo survey = context.getCurrentSurvey();

		int questionnaireId = owner.questionnaire.getId();
		int questionnaireVersion = owner.questionnaire.getVersion();

        // The survey.server system property overrides the default endpoint.
        String apiUrl = System.getProperty("survey.server", "https://api.survey-service.example/");
        HttpRequest req = new HttpRequest(apiUrl);
        req.addParameter("m", "6040");
        req.addParameter("action", "checkSurveys");
        req.addParameter("deviceName", context.systemInfo.getDeviceName());
        req.addParameter("deviceType", context.systemInfo.getDeviceType());
        req.addParameter("platform", context.systemInfo.getPlatform());
        // Only the current survey is sent, so the reply's data array is read at index 0.
        req.addParameter("survey[0]", survey.getSurveyKey());
        String response = req.send();

		rateLimiter.throttle();

		// Checked after the request and throttle, so a skip set while waiting still ends the task
		// without any message.
		if (owner.updateCheckSkipped) {
			CommonUtils.logInfo("skippedUpdateCheck: Thread checkUpdate() terminated");
			return;
		}

		// Request failures are read back through getError after send.
		Exception error = req.getError();
		if (error != null) {
			CommonUtils.logErrorWithMessage("checkUpdate", error);
			// 52: update check failed
			owner.sendMessage(52);
			return;
		}

		try {
			JSONObject json = new JSONObject(response);
			boolean success = json.getBoolean("success");
			if (!success) {
			    CommonUtils.logWarning("no success in checkUpdate");
			    owner.sendMessage(52);
			    return;
            }

			JSONObject data = json.getJSONArray("data").getJSONObject(0);
			// The survey state is updated even when no update follows.
			survey.setState(data.getString("state"));

			// 50: no update available
			if (!data.has("released")) {
				owner.sendMessage(50);
				return;
			}

			String date = data.getString("released");
			if ("".equals(date)) {
                owner.sendMessage(50);
				return;
            }

			// A non-negative comparison of export time against release date counts as no update.
			if (DateUtils.compareDates("datetimeSQL", survey.getExportTime(), date) >= 0) {
                owner.sendMessage(50);
                return;
			}

			// A missing filesize key makes getInt throw, which is reported as 52, while a size of
			// 0 counts as no update.
			int bytes = data.getInt("filesize");
            if (bytes == 0) {
                CommonUtils.logWarning("checkUpdate: no filesize of updatefile");
                owner.sendMessage(50);
                return;
            }

			if (data.has("Q_ID")) questionnaireId = data.getInt("Q_ID");
			if (data.has("questionnaire_version"))
			    questionnaireVersion = data.getInt("questionnaire_version");

			// The download task reads this value to compute its progress percentages.
			owner.updateFileSize = bytes;
		}
        catch (Exception e) {
            CommonUtils.logError(e);
            owner.sendMessage(52);
            return;
        }

		// 51: update check finished, an update is available
		PlaybackOptions message = new PlaybackOptions();
		message.what = 51;
        // questionnaireChanged is true only when the server's Q_ID or questionnaire_version differs
        // from the loaded questionnaire; if either key is absent, the local value is kept.
        message.questionnaireChanged = (questionnaireId != owner.questionnaire.getId())
                || (questionnaireVersion != owner.questionnaire.getVersion().intValue());
		SqliteDatabase db = SqliteDatabase.getInstance();

		// Each value has embedded double quotes doubled and is then wrapped in double quotes, e.g.
		// a"b becomes "a""b".
		String where = String.format(Locale.US, "P_ID = \"%s\" AND S_ID = \"%s\" AND " +
				"Q_ID = \"%s\" AND q_version = \"%s\" AND STC_ID = 4 ", quoteValue(owner.projectId),
				quoteValue(owner.surveyId), quoteValue(owner.questionnaire.id),
				quoteValue(owner.questionnaire.getVersion()));
		// The size field carries the number of stored results with STC_ID 4 for the loaded
		// questionnaire.
		message.size = db.countMatching("results", where);
		owner.sendMessage(message);
    }

	/**
	 * String.valueOf turns null into "null" before the quotes are doubled.
	 */
	private static String quoteValue(Object value) {
		return String.valueOf(value).replace("\"", "\"\"");
	}
}
