/*
 * Entry point that starts the application by opening the main window.
 */
package de.evmevik.mobilingressv3_1;

import de.evmevik.gui.MainWindow;

public class MobilingressMain {
	public static void main(String[] args) {
		new MainWindow();
	}
}
