/*
 * Runs the stored script string in the window's browser. As an SWT widget call, it has to run on
 * the UI thread, for example through Display.asyncExec.
 */
package de.evmevik.gui;

class ScriptRunnable implements Runnable {

  final MainWindow window;
  final String script;

  ScriptRunnable(MainWindow window, String script) {
    this.window = window;
    this.script = script;
  }

  @Override
  public void run() {
    window.browser.execute(script);
  }
}
