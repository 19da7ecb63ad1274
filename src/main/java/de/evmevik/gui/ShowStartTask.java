/*
 * Runnable posted for message code 54 that calls the main window's showSurveyScreen, not the
 * controller's showSurveyStart.
 */
package de.evmevik.gui;

class ShowStartTask implements Runnable {
		final SurveyController controller;
		
		ShowStartTask(SurveyController controller) {
			this.controller = controller;
		}
		
		@Override
		public void run() {
			((MainWindow) controller.windowRef.get()).showSurveyScreen();
		}
		
	}
