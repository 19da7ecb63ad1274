/*
 * Closes the main window's shell on each handled event, but only while the window's ignoreEvents
 * flag is set.
 */
package de.evmevik.gui;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

class CloseListener implements Listener {
    final MainWindow window;

    CloseListener(MainWindow window) {
        this.window = window;
    }

    public void handleEvent(Event event) {
        if (window.ignoreEvents) {
            window.shell.close();
        }
    }
}
