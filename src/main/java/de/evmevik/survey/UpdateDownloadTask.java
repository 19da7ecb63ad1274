package de.evmevik.survey;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Das Runnable Object lädt eine neue Fragebogenversion runter.
 * This runnable downloads the new version of the questionnaire.
 */
class UpdateDownloadTask implements Runnable	{

	final SurveyRunner owner;

	UpdateDownloadTask(SurveyRunner owner) {
		this.owner = owner;
	}

	@Override
	public void run() {

		SurveyConfig context = SurveyConfig.getInstance();
		// The byte count from UpdateCheckTask; it is a double so that total / fileSize divides as
		// floating point, not as integers.
		double fileSize = owner.updateFileSize;

		BufferedInputStream in = null;
		FileOutputStream out = null;
		// The download goes to a .part file, which replaces the package only once it is complete
		// and read; a failed download leaves the installed package as it was.
		File part = null;
		boolean failed = false;
		try {
			URL url = new URL(System.getProperty("survey.server", "https://api.survey-service.example/") + "?m=6040&action=downloadNewRelease"
					+ "&P_ID=" + owner.projectId
					+ "&S_ID=" + owner.surveyId);
			in = new BufferedInputStream(url.openStream());
            File dlf = new File(SurveyConfig.getInstance().getSurveysDir(),
                    owner.projectId + "_" + owner.surveyId + ".suz");
            part = new File(dlf.getPath() + ".part");
			out = new FileOutputStream(part);

            int count;
			int total = 0;
			long lastPercentage = 0;
			long percentage;
			final byte[] data = new byte[1024];
			while ((count = in.read(data, 0, 1024)) != -1) {
				out.write(data, 0, count);
				total += count;
				// Example: with fileSize 2048, the first 1024-byte chunk yields 50. If the server
				// sends more bytes than announced, the value can go above 100.
				percentage = Math.round((total / fileSize) * 100.0);
				// A 53 message goes out only when the rounded percentage rises, not once per
				// chunk.
				if (percentage > lastPercentage)   {
					lastPercentage = percentage;
					// 53: download progress
                    PlaybackOptions pm = new PlaybackOptions();
                    pm.what = 53;
                    pm.percent = percentage;
                    owner.sendMessage(pm);
				}
			}

            // Parses the downloaded .suz file and writes its raw text to the matching .info file
            // before it becomes the current survey.
            SurveyInfo survey = de.evmevik.survey.CommonUtils.loadSurvey(part);
            Files.move(part.toPath(), dlf.toPath(), StandardCopyOption.REPLACE_EXISTING);
            FileWriter writer = new FileWriter(
                    new File( SurveyConfig.getInstance().getSurveyInfoDir(),
                    owner.projectId + "_" + owner.surveyId + ".info"));
            writer.write(survey.getRawText().toString());
            writer.close();
			context.setCurrentSurvey(survey);
		}
		catch (Exception e) {
            // A failed download is dropped and reported with 52 instead of 54.
            CommonUtils.logErrorWithMessage("doSurveyUpdate: ", e);
            failed = true;

		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (failed && part != null) {
				part.delete();
			}
		}

		// die Liste der Befragungen direkt aktualisieren ...
        // refresh the list of surveys immediately ...
		context.loadSurveys();
		// 54: update finished, 52: update failed
		owner.sendMessage(failed ? 52 : 54);
    }

}
