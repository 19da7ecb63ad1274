/*
 * Task that shows random-result progress in the browser. The priority passed in holds the loop
 * index, so index 0 shows "1 von 50".
 */
package de.evmevik.gui;

import de.evmevik.survey.Task;

class RandomResultsProgress extends Task {

  final RandomResultsThread thread;

  RandomResultsProgress(RandomResultsThread thread, int priority) {
    super(priority);
    this.thread = thread;
  }

  @Override
  public void run() {
    thread.window.browser.setText("Erzeuge Zufallsergebnisse<br />" + (priority + 1) + " von " + 50);
  }
}
