/*
 * Runnable posted for message code 17; like the other export tasks, it calls startExport with the
 * message text as the export type and its error as the query.
 */
package de.evmevik.gui;

import de.evmevik.survey.PlaybackOptions;

class ResultsExportRetryTask implements Runnable {

		final PlaybackOptions options;
		final SurveyController controller;
		
		ResultsExportRetryTask(SurveyController controller, PlaybackOptions options) {
			this.controller = controller;
			this.options = options;
		}
		
		@Override
		public void run() {
			this.controller.startExport(this.options.text, this.options.error);
		}
		
	}
