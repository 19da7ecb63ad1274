/*
 * Runnable posted for message code 52 that shows the survey start page on the display thread.
 */
package de.evmevik.gui;

class ShowStartAfterFailureTask implements Runnable {
			
		final SurveyController controller;
		
		ShowStartAfterFailureTask(SurveyController controller) {
			this.controller = controller;
		}
		
		@Override
		public void run() {
			controller.showSurveyStart();
		}
		
	}
