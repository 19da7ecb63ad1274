package de.evmevik.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.jupiter.api.Test;

/**
 * J9: the partials list (menu 11) shows a quit interview, and choosing it continues the interview
 * where it stopped, with its answers. A partial stored with no comment (SQL NULL) can be quit again.
 */
class PartialsTest {

    @Test
    void aPartialContinuesWhereItStopped() throws Exception {
        GuiSession s = GuiSession.start();
        s.startInterviewAtQuestion2();
        s.menu(3);
        // The partial is first saved with an empty comment; the update below turns it into SQL
        // NULL to cover that case.
        s.answerDialog("", true);
        s.waitUntil(() -> s.eval("return $('#btnStart').is(':visible')").equals(true), 60);
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + new File(s.baseDir(), "commons_3.2.bin"))) {
            c.createStatement().executeUpdate("UPDATE results SET comment = NULL");
        }

        s.menu(11);
        // The list is ready once its first row's first cell shows "1".
        s.waitUntil(() -> s.eval("return $('tr.pointer td').first().text()").equals("1"), 60);
        s.click("$('tr.pointer').click();");
        s.waitForQuestion(2);
        s.click("$('#btnBack').click();");
        s.waitForQuestion(1);
        // The answer given before quitting is restored when the partial is continued.
        assertEquals(true, s.eval("return $('#r2').prop('checked')"));

        s.menu(3);
        s.answerDialog("weiter am Montag", true);
        s.waitUntil(() -> s.eval("return $('#btnStart').is(':visible')").equals(true), 60);
        // Quitting again at question 1 stores STC_ID 4, current_FID 1 and the new comment in place
        // of the NULL.
        assertEquals(1, s.countRows("results", "tan = 1 AND STC_ID = 4 AND current_FID = 1 AND comment = 'weiter am Montag'"));
    }
}
