package de.evmevik.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;

class EnterKeyListener implements TraverseListener {

  final TextPromptDialog dialog;

  EnterKeyListener(TextPromptDialog dialog) {
    this.dialog = dialog;
  }

  /**
   * Forces Tab and Shift+Tab to move focus instead of being consumed by the text field. Other keys
   * keep their default handling.
   */
  @Override
  public void keyTraversed(TraverseEvent event) {
    if (event.detail == SWT.TRAVERSE_TAB_NEXT || event.detail == SWT.TRAVERSE_TAB_PREVIOUS) {
      event.doit = true;
    }
  }
}
