package de.evmevik.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * J6: an interview of the contained survey through its pages: every question type renders and
 * takes answers, a bad answer shows the validator's message, back returns to the last page, the
 * end page comes and the result row is saved with its answers and times.
 */
class InterviewTest {

    /** The ids of the questions on the shown page, e.g. "Q3,Q4". */
    private static String page(GuiSession s) {
        // The ids come in page order with the "_question" suffix cut off, so a page with two
        // questions gives "Q3,Q4" and the comparisons depend on that order.
        return String.valueOf(s.eval("return $('.question').map(function () { return this.querySelector('.question_text').id.replace('_question', ''); }).get().join(',');"));
    }

    /** Fills the page by the given script, presses the page's continue button and waits for the expected page. */
    private static void answer(GuiSession s, String script, String nextPage) {
        s.eval(script + "; return null;");
        s.click("$('#btnContinue').click();");
        // The wait is for the next page's ids, so a page that comes again after a validation error
        // makes this wait fail; such pages are handled without this helper.
        s.waitUntil(() -> page(s).equals(nextPage), 60);
    }

    @Test
    void interviewRunsThroughEveryQuestionTypeToTheEndPageAndSavesTheResult() throws Exception {
        GuiSession s = GuiSession.start();
        s.waitUntil(() -> s.eval("return document.getElementById('password') != null").equals(true), 60);
        s.eval("$('#username').val('1'); $('#password').val('demo1234'); return null;");
        s.click("$('#btnLogin').click();");
        s.waitUntil(() -> s.eval("return $('#btnStart').is(':visible')").equals(true), 60);
        s.click("$('#btnStart').click();");
        s.waitUntil(() -> page(s).equals("Q1"), 60);

        answer(s, "$('#r2').click()", "Q2");
        answer(s, "$('#Q2A1').click()", "Q3,Q4");

        // the age group is not chosen: the page comes again with the question's error message
        assertEquals(1.0, s.eval("return $('select[name=Q3] option').filter(function () { return this.value === ''; }).length;"));
        s.eval("$('#iQ4A1').val('Max'); return null;");
        s.click("$('#btnContinue').click();");
        // The page stays "Q3,Q4", so the wait is for the error text and not for a page change.
        s.waitUntil(() -> s.eval("return $('#answersQ3').closest('.question').find('.error').text()").equals("Bitte wählen Sie Ihre Altersgruppe aus."), 60);
        // The typed answer must still be there after the page comes again.
        assertEquals("Max", s.eval("return $('#iQ4A1').val()"));

        answer(s, "$('select[name=Q3]').val('3'); $('#iQ4A2').val('20'); $('#iQ4A4').val('01.01.2025')", "Q5");
        assertTrue(s.eval("return $('style').text()").toString().contains(".radio_checked"));
        // the rating icons are the survey's images (media 1 unchecked, 2 checked); a click on an icon checks it
        s.eval("$('#Q5A1_1_2').click(); $('label[for=Q5A2_1_3]').click(); $('#Q5A3_1_4').click(); return null;");
        assertTrue(s.eval("return $('label[for=Q5A2_1_2]').css('background-image')").toString().contains("/multimedia/images/1_2.svg"));
        assertTrue(s.eval("return $('label[for=Q5A2_1_3]').css('background-image')").toString().contains("/multimedia/images/2_2.svg"));
        // The icons were already clicked above, so only the continue button is pressed.
        answer(s, "", "Q6");

        // back to the rating page, which shows the answers given
        s.click("$('#btnBack').click();");
        s.waitUntil(() -> page(s).equals("Q5"), 60);
        assertEquals(true, s.eval("return $('#Q5A2_1_3').prop('checked')"));
        answer(s, "", "Q6");

        answer(s, "$('#Q6A1_1_1').click(); $('#Q6A2_1_2').click(); $('#Q6A3_1_4').click()", "Q7");
        answer(s, "rankingClick('Q7', 2); rankingClick('Q7', 1); rankingClick('Q7', 3)", "Q8");
        answer(s, "$('#iQ8A2_1').val('5'); $('#iQ8A3_2').val('2'); $('#m3').click()", "Q9");
        s.click("$('#i_btnQ9').click();");
        // Eight choices must be present after the button before one can be picked; page numbers
        // arrive as doubles, hence 8.0.
        s.waitUntil(() -> s.eval("return $('input[name=Q9]').length").equals(8.0), 60);
        answer(s, "$('input[name=Q9][value=3]').click()", "Q10");
        answer(s, "$('#iQ10A1').val('Köln'); $('#Q10A2').val('2')", "Q11");
        answer(s, "$('input[name=Q11_im2]').click(); $('input[name=Q11_im4]').click()", "Q12");
        // The end page shows no questions, so page() cannot name it; the wait is for its text
        // element instead.
        s.click("$('#btnContinue').click();");
        s.waitUntil(() -> s.eval("return document.getElementById('txtEnd') != null").equals(true), 60);

        String url = "jdbc:sqlite:" + new File(s.baseDir(), "commons_3.2.bin").getAbsolutePath();
        try (Connection c = DriverManager.getConnection(url);
             ResultSet rs = c.createStatement().executeQuery("SELECT * FROM results")) {
            assertTrue(rs.next());
            assertEquals(5, rs.getInt("STC_ID"));
            assertEquals(5, rs.getInt("Q_ID"));
            assertEquals(1, rs.getInt("I_ID"));
            // A row must have a start time above zero and an end time no earlier than its start.
            assertTrue(rs.getLong("end") >= rs.getLong("start") && rs.getLong("start") > 0);
            JSONObject answers = new JSONObject();
            // The json_data array holds one object per page entry. Its keys are merged into one
            // map, so a key that appears again later overwrites the earlier value.
            JSONArray pages = new JSONArray(rs.getString("json_data"));
            for (int i = 0; i < pages.length(); i++) {
                JSONObject q = pages.getJSONObject(i);
                int fid = q.getInt("FID");
                // Each page's FID names its time keys; for example, FID 5 gives "Q5_start" and
                // "Q5_end".
                assertTrue(q.getLong("Q" + fid + "_start") > 0 && q.getLong("Q" + fid + "_end") >= q.getLong("Q" + fid + "_start"), q.toString());
                for (String key : q.keySet()) {
                    answers.put(key, q.get(key));
                }
            }
            assertEquals("2", answers.get("Q1"));
            assertEquals("1", answers.get("Q2A1"));
            assertEquals("3", answers.get("Q3"));
            assertEquals("Max", answers.get("Q4A1"));
            assertEquals("4", answers.get("Q5A2_1"));
            assertEquals("2", answers.get("Q7A1"));
            assertEquals("5", answers.get("Q8A2_1"));
            assertEquals("3", answers.get("Q9"));
            assertEquals("Köln", answers.get("Q10A1"));
            assertEquals(12, pages.length());
        }
    }
}
