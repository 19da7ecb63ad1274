/*
 * Runnable that runs a JavaScript string in the main window's browser; the controller posts it
 * through the browser display's asyncExec.
 */
package de.evmevik.gui;

class ExecuteScriptTask implements Runnable {
			
		final String script;
		final SurveyController controller;
		
		ExecuteScriptTask(SurveyController controller, String script) {
			this.controller = controller;
			this.script = script;
		}
		
		@Override
		public void run() {
			((MainWindow) controller.windowRef.get()).browser.execute(this.script);
		}
		
	}
