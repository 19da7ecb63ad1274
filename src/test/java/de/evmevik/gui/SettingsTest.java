/*
 * Both tests share one session, started and logged in once in @BeforeAll, and run in the order set
 * by @Order. The second test reads a pref that the first one stored. showSettingsAndWait and
 * saveAndWait set a window.oldPage marker before acting. They then wait until the marker is gone
 * and the save button exists, so they return only once a newly loaded settings page is there.
 * Results are checked both through Utils.getPref and through the page's inputs and styles.
 */
package de.evmevik.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** J14: the settings page shows tpl/settings.xml with the stored choices; saving stores them and the pages use them. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SettingsTest {

    static GuiSession session;

    @BeforeAll
    static void startAndLogIn() throws Exception {
        session = GuiSession.start();
        session.waitUntil(() -> session.eval("return document.getElementById('password') != null").equals(true), 60);
        // Logs in by filling in the form fields and calling the page's checkLogin function.
        session.click("$('#username').val('1'); $('#password').val('demo1234'); checkLogin();");
        session.waitUntil(() -> session.eval("return document.getElementById('btnStart') != null").equals(true), 30);
    }

    @AfterAll
    static void close() {
        session.close();
    }

    private static void showSettingsAndWait() {
        // A newly loaded page starts with a fresh window, so oldPage is undefined there. Without
        // the marker, the wait would pass at once on the old settings page, which also has
        // btnSaveSettings.
        session.eval("window.oldPage = true; return 1;");
        session.menu(12);
        session.waitUntil(() -> session.eval("return !window.oldPage && document.getElementById('btnSaveSettings') != null").equals(true), 30);
    }

    private static void saveAndWait(String script) {
        session.eval("window.oldPage = true; return 1;");
        session.click(script);
        session.waitUntil(() -> session.eval("return !window.oldPage && document.getElementById('btnSaveSettings') != null").equals(true), 30);
    }

    private static Object value(String selector) {
        // With || null, an empty value or a selector that matches nothing reads as null, so a
        // missing choice fails the equality checks instead of matching an empty string.
        return session.eval("return $('" + selector + "').val() || null;");
    }

    @Test
    @Order(1)
    void theStoredChoicesAreShownAndSavedOnesTakeEffect() {
        showSettingsAndWait();
        // the defaults of settings.xml: buttons inline, boxes right, progress bar at the top, font size 12
        assertEquals("1", value("input[name=Q1]:checked"));
        assertEquals("2", value("input[name=Q2]:checked"));
        assertEquals("2", value("input[name=Q3]:checked"));
        assertEquals(false, session.eval("return $('#Q4A3').prop('checked');"));
        assertEquals("12", value("#iQ5A1"));

        // After this save the page reloads and shows the stored choices: Q1 changes from 1 to 2,
        // Q2 from 2 to 1, Q4A3 becomes checked and the font size becomes 20.
        saveAndWait("$('#r2').click(); $('#r3').click(); $('#Q4A3').click(); $('#iQ5A1').val('20'); $('#btnSaveSettings').click();");
        assertEquals("bottom", Utils.getPref("pref_button_position", ""));
        assertEquals("2", value("input[name=Q1]:checked"));
        assertEquals("1", value("input[name=Q2]:checked"));
        assertEquals(true, session.eval("return $('#Q4A3').prop('checked');"));
        assertEquals("20", value("#iQ5A1"));

        // Leaves the settings page for the start page, where the stored prefs should take effect.
        session.menu(2);
        session.waitUntil(() -> session.eval("return document.getElementById('btnStart') != null").equals(true), 30);
        // The start page takes the saved choices as CSS classes, and the font size of 20 becomes a
        // computed body size of "20px".
        assertEquals(true, session.eval("return $('.buttons').hasClass('buttons_bottom') && $('#content').hasClass('boxes_left');"));
        assertEquals("20px", session.eval("return getComputedStyle(document.body).fontSize;"));
    }

    @Test
    @Order(2)
    void savingKeepsOnlyValidValues() {
        showSettingsAndWait();
        // Remembers the current value, because Q1: 7 is not an answer and must leave this pref
        // unchanged.
        String buttonPosition = Utils.getPref("pref_button_position", "none");
        // a single choice with no such answer stores nothing; a check box counts only as "1";
        // a number must parse, else the input's default is stored
        saveAndWait("sendNSCommand('saveSettings', JSON.stringify({Q1: 7, Q2: 2, Q3: 1, Q4A3: 'true', "
                + "Q5A1: '1-2', Q5A2: 'abc', Q5A3: '150'}));");
        assertEquals(buttonPosition, Utils.getPref("pref_button_position", "none"));
        // Q4A3 sent as 'true' rather than '1' does not count as checked, so both command-table
        // prefs read "0".
        assertEquals("not", Utils.getPref("pref_show_progressbar", ""));
        assertEquals("0", Utils.getPref("pref_show_command_table_once", ""));
        assertEquals("0", Utils.getPref("pref_show_command_table_always", ""));
        // '1-2' and 'abc' do not parse, so the inputs' defaults 12 and 100 are stored, while '150'
        // is kept.
        assertEquals("12", Utils.getPref("pref_fontsize", ""));
        assertEquals("100", Utils.getPref("pref_fontsize_inputs", ""));
        assertEquals("150", Utils.getPref("pref_boxes_size", ""));
        // The reloaded page shows the stored default 12, not the rejected '1-2'.
        assertEquals("12", value("#iQ5A1"));
    }
}
