/*
 * Runnable for the UI thread that replaces the browser content with a fixed message saying that 50
 * random results were created.
 */
package de.evmevik.gui;

class RandomResultsDone implements Runnable {

  final RandomResultsThread thread;

  RandomResultsDone(RandomResultsThread thread) {
    this.thread = thread;
  }

  @Override
  public void run() {
    thread.window.browser.setText("50 Zufallsergebnisse erzeugt");
  }
}
