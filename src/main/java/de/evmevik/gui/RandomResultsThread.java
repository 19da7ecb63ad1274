/*
 * Background thread that saves 50 survey results with random answers and marked status code 5.
 * Auto-export is turned off during the run and restored afterwards. Progress goes to the UI thread
 * no more than about every 300 ms, followed by a final done message.
 */
package de.evmevik.gui;

import de.evmevik.survey.SurveyConfig;

class RandomResultsThread extends Thread {


  final MainWindow window;

  RandomResultsThread(MainWindow window) {
    this.window = window;
  }

  @Override
  public void run() {
    long lastUpdate = 0;
    DatalistInputRenderer db = SurveyConfig.getInstance().getRunner();
    boolean oldAutoExport = db.autoExport;
    db.autoExport = false;
    for (int i = 0; i < 50; i++) {
      db.startNewSurvey();
      // Spreads the start times: iteration i adds i * 10000, so i = 3 adds 30000.
      db.setStartTime(db.getStartTime() + i * 10000);
      db.randomizeAnswers();
      db.setStatusCode(5);
      db.saveResult();

      long now = System.currentTimeMillis();

      // lastUpdate starts at 0, so the first iteration always posts progress; later ones post only
      // once more than 300 ms have passed.
      if (now - lastUpdate > 300) {
        lastUpdate = now;
        // Widgets may only be touched on the UI thread, so progress is queued with asyncExec
        // instead of being set here.
        window.display.asyncExec(new RandomResultsProgress(this, i));
      }
    }
    db.autoExport = oldAutoExport;
    window.display.asyncExec(new RandomResultsDone(this));
  }
}
