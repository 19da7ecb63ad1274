/*
 * Thread that runs recalculateResults on the session's runner, so the work happens off the calling
 * thread.
 */
package de.evmevik.gui;

import de.evmevik.survey.SurveyConfig;

class RefreshQuotasThread extends Thread {

  final SurveyConfig session;
  final NSCommandFunction function;

  RefreshQuotasThread(NSCommandFunction function, SurveyConfig session) {
    this.function = function;
    this.session = session;
  }

  @Override
  public void run() {
    session.getRunner().recalculateResults();
  }
}
