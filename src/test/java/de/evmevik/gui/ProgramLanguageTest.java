/*
 * Switches the program language with menu 6 and checks the page texts, the SWT menu texts and the
 * stored preference after each switch.
 */
package de.evmevik.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** J15, program language: menu 6 switches the menus and the page. */
class ProgramLanguageTest {

    @Test
    void theLanguageMenuSwitchesMenusAndPage() throws Exception {
        GuiSession session = GuiSession.start();
        session.waitUntil(() -> session.eval("return document.getElementById('password') != null").equals(true), 60);

        // Switching works on the login page, before anyone has logged in.
        session.menu(6, "de");
        session.waitForText("Anmelden");
        assertEquals("Menü", session.sync(() -> session.shell.getMenuBar().getItem(0).getText()));
        assertEquals("Einstellungen", session.sync(() -> GuiSession.findItem(session.shell.getMenuBar(), 12).getText()));
        session.click("$('#username').val('1'); $('#password').val('demo1234'); checkLogin();");
        session.waitUntil(() -> session.eval("return document.getElementById('btnStart') != null").equals(true), 30);
        session.menu(12);
        session.waitForText("Position der Schaltflächen");

        session.menu(9);
        session.waitForText("Informationen");
        session.menu(6, "en");
        // The trailing newline keeps the German "Informationen" from matching, so only the English
        // heading counts.
        session.waitForText("Information\n");
        assertEquals("Menu", session.sync(() -> session.shell.getMenuBar().getItem(0).getText()));
        // The chosen language is saved as the default for the next start.
        assertEquals("en", Utils.getPref("pref_default_language_code", ""));
        session.close();
    }
}
