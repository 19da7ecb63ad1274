package de.evmevik.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** J10: the statistic counts complete, partial and screen-out interviews and the quotas; deleting results asks first. */
class StatisticTest {

    /** The overall column of the statistic table, row by row: interviews, complete, partial, screen-out. */
    static String counts(GuiSession s) {
        // Returns '' while the page is loading, so a wait cannot match a half-built table; rows 1
        // to 4 follow the header, column 1 is the overall count.
        return String.valueOf(s.eval("if (document.readyState != 'complete') return '';"
                + " return $('table.statistic tr').slice(1, 5).map(function () {"
                + " return $(this).find('td').eq(1).text(); }).get().join(',');"));
    }

    /** The quota rows: number, target, description, local count. */
    static String quotas(GuiSession s) {
        return String.valueOf(s.eval("return $('.quotation').map(function () {"
                + " return $(this).find('td').map(function () { return $(this).text(); }).get().join(' '); }).get().join('|');"));
    }

    @Test
    void statisticCountsTheInterviewsAndQuotasAndDeleteAsksFirst() throws Exception {
        GuiSession s = GuiSession.start();
        LocalExportTest.login(s);
        s.waitForElement("btnStart");
        // 50 complete interviews, each with Q1 = 1 (quota 1 "Q1 == 1") and Q3 = 1, from the program's own generator
        s.async(() -> s.window.generateRandomResults());
        s.waitForText("50 Zufallsergebnisse erzeugt");
        s.menu(2);
        // One partial interview with an empty comment.
        LocalExportTest.savePartial(s, "");
        // screen-out: age "unter 18"
        s.click("sendNSCommand('surveyStart');");
        s.waitForElement("Q1_question");
        s.click("$('#r2').prop('checked', true); sendData();");
        s.waitForElement("Q2_question");
        s.click("$('#Q2A1').prop('checked', true); sendData();");
        s.waitForElement("Q3_question");
        s.click("$('select[name=Q3]').val('1'); $('#iQ4A1').val('Max'); sendData();");
        // Age "unter 18" ends as screen-out, saved with STC_ID 31.
        s.waitUntil(() -> s.countRows("results", "STC_ID = 31") == 1, 60);

        s.menu(4);
        s.waitUntil(() -> s.eval("return document.readyState == 'complete' && $('table.statistic').length == 1").equals(true), 30);
        // 52 = 50 generated complete + 1 partial + 1 screen-out.
        assertEquals("52,50,1,1", counts(s));
        // Quota 1 counts all 50 generated interviews, quota 2 none.
        assertEquals("1 3 Tägliche Nutzer 50|2 5 Ab 50 Jahre 0", quotas(s));
        // The entry of the page now shown is disabled.
        assertFalse(s.menuEnabled(4));
        assertTrue(s.menuEnabled(5));

        s.click("$('#btnDeleteResults').click();");
        // "No" must keep all 52 rows; the pause gives a delete done by mistake time to happen.
        s.answerDialog(null, false);
        GuiSession.sleep(1000);
        assertEquals(52, s.countRows("results", "P_ID = 1 AND S_ID = 2"));

        s.click("$('#btnDeleteResults').click();");
        s.answerDialog(null, true);
        s.waitUntil(() -> "0,0,0,0".equals(counts(s)), 30);
        assertEquals(0, s.countRows("results", "P_ID = 1 AND S_ID = 2"));
        // The quota counts are deleted with the results.
        assertEquals(0, s.countRows("quotation_count", "1 = 1"));
        // With no results left, the delete button is gone.
        assertEquals(0L, ((Number) s.eval("return $('#btnDeleteResults').length;")).longValue());

        // the survey's quotas still count the interviews that follow
        s.async(() -> s.window.generateRandomResults());
        s.waitForText("50 Zufallsergebnisse erzeugt");
        s.menu(4);
        s.waitUntil(() -> "50,50,0,0".equals(counts(s)), 30);
        // Quota counts start again from zero and reach 50 once more.
        assertEquals("1 3 Tägliche Nutzer 50|2 5 Ab 50 Jahre 0", quotas(s));
    }
}
