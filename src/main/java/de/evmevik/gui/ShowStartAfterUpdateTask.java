/*
 * Runnable posted for message code 50 that shows the survey start page on the display thread.
 */
package de.evmevik.gui;

class ShowStartAfterUpdateTask implements Runnable {
			
		final SurveyController controller;
		
		ShowStartAfterUpdateTask(SurveyController controller) {
			this.controller = controller;
		}
		
		@Override
		public void run() {
			controller.showSurveyStart();
		}
		
	}
