package de.evmevik.gui;

import de.evmevik.survey.SurveyConfig;

class UploadTask implements Runnable {

		final String path;
		final SurveyController controller;
		
		UploadTask(SurveyController controller, String path) {
			this.controller = controller;
			this.path = path;
		}
		
		@Override
		public void run() {
			SurveyConfig config = SurveyConfig.getInstance();
			config.getRunner().loadAnswers(path);
			controller.saveAndShow(config.getRunner().renderSurvey());
		}
		
	}
