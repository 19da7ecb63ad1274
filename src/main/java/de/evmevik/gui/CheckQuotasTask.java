/*
 * Runnable for the display thread that re-checks the login state unless quotas are still
 * refreshing.
 */
package de.evmevik.gui;

class CheckQuotasTask implements Runnable {
			
		final SurveyController controller;
		
		CheckQuotasTask(SurveyController controller) {
			this.controller = controller;
		}
		
		@Override
		public void run() {
			controller.checkLoginStateIfIdle();
		}
		
	}
