/*
 * Runs on a worker thread started by uploadAsync: it loads the raw answers into the runner,
 * renders the survey page and hands it to saveAndShow, which defers only the browser navigation to
 * the display thread.
 */
package de.evmevik.gui;

import de.evmevik.survey.SurveyConfig;

class UploadTask implements Runnable {

		final String answers;
		final SurveyController controller;
		
		UploadTask(SurveyController controller, String answers) {
			this.controller = controller;
			this.answers = answers;
		}
		
		@Override
		public void run() {
			SurveyConfig config = SurveyConfig.getInstance();
			config.getRunner().loadAnswers(answers);
			controller.saveAndShow(config.getRunner().renderSurvey());
		}
		
	}
