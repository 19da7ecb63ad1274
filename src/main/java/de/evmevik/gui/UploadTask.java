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
			config.getDatabase().loadAnswers(path);
			controller.saveAndShow(config.getDatabase().renderSurvey());
		}
		
	}
