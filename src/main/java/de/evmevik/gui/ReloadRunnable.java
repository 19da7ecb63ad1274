/*
 * Re-initializes the window's session and then starts the survey flow, in that order.
 */
package de.evmevik.gui;

class ReloadRunnable implements Runnable {

  final MainWindow window;

  ReloadRunnable(MainWindow window) {
    this.window = window;
  }

  @Override
  public void run() {
    window.initSession();
    window.startSurveyFlow();
  }
}
