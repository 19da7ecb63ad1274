/*
 * Runnable posted for message code 75 that enables menu index 8 in the main window.
 */
package de.evmevik.gui;

class ShowEndTask implements Runnable {
			
		final SurveyController controller;
		
		ShowEndTask(SurveyController controller) {
			this.controller = controller;
		}
		
		@Override
		public void run() {
			((MainWindow) controller.windowRef.get()).enableMenu(8);
		}
		
	}
