/*
 * Modal yes/no dialog that builds its shell on each call to show. The caller sets the message, and
 * optionally a secondary message and an initial text, before calling show. A secondary message
 * adds a second label and a text field. show runs its own event loop until the OK or Cancel
 * listener disposes the shell, then returns whether OK was chosen. enteredText is updated only by
 * OK when the text field exists.
 */
package de.evmevik.gui;

import de.evmevik.survey.Translator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

class TextPromptDialog extends Dialog {

  /**
   * Set only by OkSelectionListener; show does not reset it and returns it once the shell is gone.
   */
  boolean accepted = false;
  private String message;
  private String secondaryMessage;
  /**
   * Gives the text field its starting content and, after OK, holds the typed text.
   */
  String enteredText = "";
  /**
   * Package-visible so OkSelectionListener can read it. It stays null unless a secondary message
   * was set.
   */
  Text textField;

  TextPromptDialog(Shell parent) {
    super(parent);
  }

  String getEnteredText() {
    return enteredText;
  }


  void setEnteredText(String enteredText) {
    this.enteredText = enteredText;
  }

  boolean show() {
    Translator t = Translator.getInstance();
    Shell parent = getParent();
    // APPLICATION_MODAL blocks input to the application's other windows while the dialog is open.
    Shell shell = new Shell(parent, SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM);
    shell.setText(getText());
    FormLayout layout = new FormLayout();
    layout.marginWidth = 10;
    layout.marginHeight = 10;
    layout.spacing = 10;
    shell.setLayout(layout);

    Image image = parent.getDisplay().getSystemImage(SWT.ICON_QUESTION);
    Label label = new Label(shell, SWT.NONE);
    label.setLayoutData(new FormData());
    label.setImage(image);
    label.setSize(new Point(96, 96));

    Label label2 = new Label(shell, SWT.NONE);
    // SWT's Label.setText rejects null, so setMessage must be called before show.
    label2.setText(message);
    FormData data = new FormData();
    data.left = new FormAttachment(label, 5);
    label2.setLayoutData(data);

    // Tracks the lowest control, so the buttons are attached below the text field when it exists
    // and below the first message otherwise.
    Control bottomElement = label2;
    if (secondaryMessage != null) {
      Label label3 = new Label(shell, SWT.NONE);
      label3.setText(secondaryMessage);
      FormData data21 = new FormData();
      data21.left = new FormAttachment(label, 5);
      data21.top = new FormAttachment(label2, 0);
      label3.setLayoutData(data21);

      textField = new Text(shell, SWT.BORDER | SWT.V_SCROLL);
      textField.setText(enteredText);
      textField.addTraverseListener(new EnterKeyListener(this));

      FormData textFieldData = new FormData();
      // The text field sits to the right of the secondary label and level with it, with a size
      // hint of 200 by 100 pixels.
      textFieldData.left = new FormAttachment(label3, 0);
      textFieldData.top = new FormAttachment(label2, 0);
      textFieldData.width = 200;
      textFieldData.height = 100;
      textField.setLayoutData(textFieldData);

      bottomElement = textField;
    }

    Button buttonOk = new Button(shell, SWT.PUSH);
    buttonOk.setText(t.translateKey("yes"));
    FormData data2 = new FormData();
    data2.top = new FormAttachment(bottomElement, 0);
    data2.left = new FormAttachment(label, 0);
    buttonOk.setLayoutData(data2);
    buttonOk.addSelectionListener(new OkSelectionListener(this, shell));
    // computeSize(-1, -1) returns the natural size. Example: a button 60 pixels wide is widened to
    // 100, while one 130 pixels wide keeps its own width.
    if (buttonOk.computeSize(-1, -1).x < 100) {
      data2.width = 100;
    }

    Button buttonCancel = new Button(shell, SWT.PUSH);
    buttonCancel.setText(t.translateKey("no"));
    FormData data3 = new FormData();
    // Cancel lines up with the top of OK and sits to its right.
    data3.top = new FormAttachment(buttonOk, 0, SWT.TOP);
    data3.left = new FormAttachment(buttonOk, 0);
    buttonCancel.setLayoutData(data3);
    buttonCancel.addSelectionListener(new CancelSelectionListener(this, shell));
    // Keyboard focus starts on the "no" button.
    buttonCancel.setFocus();
    if (buttonCancel.computeSize(-1, -1).x < 100) {
      data3.width = 100;
    }

    Rectangle bounds = parent.getBounds();
    Point size = shell.computeSize(-1, -1);
    // Centres the dialog on the parent. Example: a parent at x 100 with width 800 and a dialog
    // width of 300 give x = 100 + 250 = 350.
    shell.setLocation(Math.round(bounds.x + (bounds.width - size.x) / 2),
                      Math.round(bounds.y + (bounds.height - size.y) / 2));
    shell.pack();
    shell.open();

    Display display = parent.getDisplay();
    // A nested event loop keeps the caller blocked until either listener closes the shell, so show
    // must be called on the UI thread.
    while (!shell.isDisposed()) {
      if (!display.readAndDispatch()) {
        display.sleep();
      }
    }
    // Closing the window any way other than OK leaves this false.
    return accepted;
  }

  void setMessage(String message) {
    this.message = message;
  }

  void setSecondaryMessage(String secondaryMessage) {
    this.secondaryMessage = secondaryMessage;
  }
}
