package de.evmevik.gui;

class SetUrlTask implements Runnable {
		
		final SurveyController controller;
		final String url;
		
		SetUrlTask(SurveyController controller, String url) {
			this.controller = controller;
			this.url = url;
		}
		
		@Override
		public void run() {
			((MainWindow) controller.windowRef.get()).browser.setUrl("file:///" 
					+ this.url);
		}
		
	}
