package de.evmevik.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * J7: the dynamic datalists of the contained survey. Q9 (a single choice from datalist 1, mode
 * "all") swaps its answer rows for the items that hold any typed word, or all of them; Q10A1 (an
 * input with mode "all_and") lists the items that hold every typed word under the input, and the
 * chosen item goes into the input.
 */
class DatalistTest {

    private static void answer(GuiSession s, String script, int next) {
        s.click(script + "; $('#btnContinue').click();");
        s.waitForQuestion(next);
    }

    /** Types the text into the input as a user does (the input's onkeyup sends the page command). */
    private static void type(GuiSession s, String id, String text) {
        // Setting value by script fires no keyup, so the event is dispatched by hand. The text
        // sits inside a single-quoted script string, so it must not contain '.
        s.click("var i = dge('" + id + "'); i.value = '" + text + "'; i.dispatchEvent(new Event('keyup'));");
    }

    private static void waitFor(GuiSession s, String script, Object expected) {
        s.waitUntil(() -> expected.equals(s.eval(script)), 30);
    }

    @Test
    void dynamicListsFilterTheItemsAndSwapTheAnswers() throws Exception {
        GuiSession s = GuiSession.start();
        s.login();
        s.click("$('#btnStart').click();");
        s.waitForQuestion(1);
        answer(s, "$('#r2').click()", 2);
        answer(s, "$('#Q2A1').click()", 3);
        // Q3 and Q4 share a page, so the next question is Q5.
        answer(s, "$('select[name=Q3]').val('3'); $('#iQ4A1').val('Max'); $('#iQ4A2').val('20')", 5);
        answer(s, "$('#Q5A1_1_2').click(); $('#Q5A2_1_3').click(); $('#Q5A3_1_4').click()", 6);
        answer(s, "$('#Q6A1_1_1').click(); $('#Q6A2_1_2').click(); $('#Q6A3_1_4').click()", 7);
        answer(s, "rankingClick('Q7', 1); rankingClick('Q7', 2); rankingClick('Q7', 3)", 8);
        // Q8 is passed without an answer.
        answer(s, "", 9);

        String q9Rows = "return $('#answersQ9 .answer_text').map(function () { return this.textContent; }).get().join(',');";
        type(s, "i", "ham ber");
        // In mode "all" an item needs any one word: "ham" for Hamburg, "ber" for Berlin.
        waitFor(s, q9Rows, "Berlin,Hamburg");
        s.click("$('#i_btnQ9').click();");
        // Browser.evaluate returns numbers as Double, hence 8.0. The button brings back all items.
        waitFor(s, "return $('#answersQ9 input[name=Q9]').length;", 8.0);
        answer(s, "$('input[name=Q9][value=3]').click()", 10);

        String q10List = "return $('#lQ10A1 option').map(function () { return this.text; }).get().join(',');";
        type(s, "iQ10A1", "n");
        // In mode "all_and" every item holding "n" is listed.
        waitFor(s, q10List, "Berlin,München,Köln,Frankfurt am Main");
        type(s, "iQ10A1", "am main");
        waitFor(s, q10List, "Frankfurt am Main");
        type(s, "iQ10A1", "xyz");
        // With no match there is no select and one div under the input.
        waitFor(s, "return $('#ldQ10A1 select').length + ':' + $('#ldQ10A1 div').length;", "0:1");
        s.click("$('#i_btnQ10A1').click();");
        waitFor(s, "return $('#lQ10A1 option').length;", 8.0);
        // Setting selectedIndex fires no change event, so one is dispatched. Index 3 of the full
        // list is Köln. Choosing it empties the list container.
        s.click("var l = dge('lQ10A1'); l.selectedIndex = 3; l.dispatchEvent(new Event('change'));");
        waitFor(s, "return dge('iQ10A1').value + ':' + $('#ldQ10A1').html();", "Köln:");
        answer(s, "", 11);
        assertEquals(1, s.countRows("results", "STC_ID = 0"));
    }
}
