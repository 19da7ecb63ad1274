/*
 * Runnable that calls checkLoginState on the window's screens. It does nothing while the
 * SurveyConfig state is refreshingQuotas.
 */
package de.evmevik.gui;

import de.evmevik.survey.AppState;
import de.evmevik.survey.SurveyConfig;

class QuotaRefresher implements Runnable {

  final MainWindow window;

  QuotaRefresher(MainWindow window) {
    this.window = window;
  }

  @Override
  public void run() {
    SurveyConfig config = SurveyConfig.getInstance();
    if (config.getState() == AppState.refreshingQuotas) {
      return;
    }
    window.screens.checkLoginState();
  }
}
