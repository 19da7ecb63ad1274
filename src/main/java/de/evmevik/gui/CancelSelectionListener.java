/*
 * Closes the dialog's shell when the "no" button is selected, without setting the dialog's
 * accepted flag, so TextPromptDialog.show returns false.
 */
package de.evmevik.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Shell;

class CancelSelectionListener extends SelectionAdapter {

  final Shell shell;
  final TextPromptDialog dialog;

  CancelSelectionListener(TextPromptDialog dialog, Shell shell) {
    this.dialog = dialog;
    this.shell = shell;
  }

  @Override
  public void widgetSelected(SelectionEvent event) {
    // Closing disposes the shell, which ends the event loop in TextPromptDialog.show.
    shell.close();
  }
}
