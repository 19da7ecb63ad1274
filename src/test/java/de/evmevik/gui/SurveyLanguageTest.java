/*
 * Drives the running GUI through GuiSession. Menu 7 sets the survey to en, and the English texts
 * of Q1 and Q2 are checked. The page's own German link must then turn Q2 German and move the
 * selection in menu 7's group to the item whose data is de.
 */
package de.evmevik.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * J15, survey language: the survey language menu (menu 7) and the survey's own language links
 * (chooseOneLanguage) switch the survey texts between de and en.
 */
class SurveyLanguageTest {

    private static String questionText(GuiSession s, int q) {
        return String.valueOf(s.eval("return $('#Q" + q + "_question').text();"));
    }

    @Test
    void menuAndPageControlSwitchTheSurveyTexts() throws Exception {
        GuiSession s = GuiSession.start();
        s.login();
        s.menu(7, "en");
        s.waitUntil(() -> s.eval("return $('#btnStart').text()").equals("Start interview"), 60);
        s.click("$('#btnStart').click();");
        s.waitForQuestion(1);
        assertEquals("How often do you use public transport?", questionText(s, 1));
        // Q1 gets an answer first, since continuing without one keeps the interview on Q1.
        s.click("$('#r2').click(); $('#btnContinue').click();");
        s.waitForQuestion(2);
        assertEquals("Which means of transport do you use?", questionText(s, 2));

        s.click("$('#langDe').click();");
        s.waitUntil(() -> questionText(s, 2).equals("Welche Verkehrsmittel nutzen Sie?"), 60);
        assertEquals(true, s.sync(() -> {
            // Menu item 7 is only used to reach its parent menu. The first selected sibling
            // decides the result, and false comes back if no item is selected.
            for (org.eclipse.swt.widgets.MenuItem item : GuiSession.findItem(s.shell.getMenuBar(), 7).getParent().getItems()) {
                if (item.getSelection()) {
                    return "de".equals(item.getData());
                }
            }
            return false;
        }));
    }
}
