/*
 * Marks the dialog as accepted when the "yes" button is selected. It copies the text field's
 * content into enteredText and then closes the shell.
 */
package de.evmevik.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Shell;

class OkSelectionListener extends SelectionAdapter {

  final Shell shell;
  final TextPromptDialog dialog;

  OkSelectionListener(TextPromptDialog dialog, Shell shell) {
    this.dialog = dialog;
    this.shell = shell;
  }

  @Override
  public void widgetSelected(SelectionEvent event) {
    dialog.accepted = true;
    // The text is read before close() because closing disposes the Text widget. The field exists
    // only when the dialog had a secondary message.
    if (dialog.textField != null) {
      dialog.enteredText = dialog.textField.getText();
    }
    shell.close();
  }
}
