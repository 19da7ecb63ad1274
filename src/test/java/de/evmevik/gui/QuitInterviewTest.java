package de.evmevik.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evmevik.survey.Translator;

import org.junit.jupiter.api.Test;

/**
 * J8: quitting an interview (menu 3) asks with the TAN for a comment; "no" keeps the interview,
 * "yes" saves it as a partial with the comment and shows the start page.
 */
class QuitInterviewTest {

    @Test
    void quitAsksForACommentAndSavesThePartial() throws Exception {
        GuiSession s = GuiSession.start();
        s.startInterviewAtQuestion2();

        s.menu(3);
        // The first quit is answered "no" without a comment, yet the dialog still shows the TAN of
        // the running interview.
        String texts = s.answerDialog(null, false);
        assertTrue(texts.contains(Translator.getInstance().translateFormat("theTanIs", new Object[]{"1"})), texts);
        // Only the main shell remains once the dialog is closed, so the checks below see the state
        // after "no".
        s.waitUntil(() -> s.sync(() -> s.display.getShells().length == 1), 30);
        // After "no", no row with STC_ID = 4 has been saved yet.
        assertEquals(0, s.countRows("results", "STC_ID = 4"));
        assertEquals(true, s.eval("return document.getElementById('Q2_question') != null"));

        s.menu(3);
        s.answerDialog("Rückruf morgen", true);
        // After "yes", the start page comes back; the partial row carries the comment and the
        // question it stopped at.
        s.waitUntil(() -> s.eval("return $('#btnStart').is(':visible')").equals(true), 60);
        assertEquals(1, s.countRows("results", "tan = 1 AND STC_ID = 4 AND current_FID = 2 AND comment = 'Rückruf morgen'"));
    }
}
