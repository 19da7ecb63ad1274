/*
 * Runnable posted for message code 15 that calls startExport on the display thread with the
 * message's text and error fields.
 */
package de.evmevik.gui;

import de.evmevik.survey.PlaybackOptions;

class ResultsExportTask implements Runnable {

		final PlaybackOptions options;
		final SurveyController controller;
		
		ResultsExportTask(SurveyController controller, PlaybackOptions options) {
			this.controller = controller;
			this.options = options;
		}
		
		@Override
		public void run() {
			this.controller.startExport(this.options.text, this.options.error);
		}
		
	}
