package de.evmevik.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evmevik.survey.CommandType;
import de.evmevik.survey.SurveyConfig;
import de.evmevik.survey.SurveyRunner;
import de.evmevik.survey.Translator;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The rules an interview rests on, on the contained survey as the program loaded it: validation,
 * jumps, screenouts, show conditions, in_datalist, back and its caption, and quota counts.
 * Pages are submitted as the page's sendData does ("results" hands its JSON to loadAnswers).
 */
class SurveyRulesTest {

    static SurveyRunner runner;
    static String html;

    @BeforeAll
    static void openSurvey() throws Exception {
        GuiSession session = GuiSession.start();
        session.waitUntil(() -> session.eval("return document.getElementById('password') != null").equals(true), 60);
        runner = SurveyConfig.getInstance().getDatabase();
        runner.interviewer = runner.interviewers.get(1);
    }

    private static String start(String language) {
        runner.language = language;
        runner.startNewSurvey();
        return show();
    }

    private static String show() {
        html = runner.renderSurvey();
        return runner.currentQuestions.toString();
    }

    private static String submit(String json) {
        runner.loadAnswers(json);
        return show();
    }

    private static boolean condition(String expression) {
        return runner.testCondition(expression, null, CommandType.whatever, null);
    }

    @Test
    void validationJumpsBackAndScreenout() {
        assertEquals("[1]", start("de"));
        assertEquals("[1]", submit("{}"));
        assertTrue(html.contains("Bitte wählen Sie eine Antwort aus."), html);
        assertEquals("[2]", submit("{\"Q1\":\"2\"}"));
        // an exclusive answer with another one, then no answer at all
        assertEquals("[2]", submit("{\"Q2A1\":\"1\",\"Q2A5\":\"1\"}"));
        assertEquals("[2]", submit("{}"));
        assertEquals("[3, 4]", submit("{\"Q2A3\":\"1\"}"));
        // back shows the last page with its answer
        runner.goBack();
        assertEquals("[2]", show());
        assertTrue(html.contains("name=\"Q2A3\" value=\"1\" id=\"Q2A3\" checked"), html);
        assertEquals("[3, 4]", submit("{\"Q2A3\":\"1\"}"));
        // mandatory first name, travel time at most 180, e-mail address
        assertEquals("[3, 4]", submit("{\"Q3\":\"2\",\"Q4A2\":\"20\"}"));
        assertEquals("[3, 4]", submit("{\"Q3\":\"2\",\"Q4A1\":\"Max\",\"Q4A2\":\"999\"}"));
        assertEquals("[3, 4]", submit("{\"Q3\":\"2\",\"Q4A1\":\"Max\",\"Q4A3\":\"max(at)example\"}"));
        // under 18 jumps to SCREENOUT1
        assertEquals("[]", submit("{\"Q3\":\"1\",\"Q4A1\":\"Max\",\"Q4A3\":\"max@example.org\"}"));
        assertEquals(31, runner.getStatusCode());
        assertTrue(html.contains("Leider gehören Sie nicht zur Zielgruppe"), html);
    }

    @Test
    void jumpShowConditionInDatalistAndQuotaCounts() {
        // nothing counted yet: the counts load as 0
        runner.loadQuotationCounts();
        assertTrue(condition("%quotation_2% == 0"));

        assertEquals("[1]", start("de"));
        // "nie" jumps over Q2
        assertEquals("[3, 4]", submit("{\"Q1\":\"4\"}"));
        assertEquals("[5]", submit("{\"Q3\":\"4\",\"Q4A1\":\"Max\"}"));
        assertEquals("[6]", submit("{\"Q5A1_1\":\"1\",\"Q5A2_1\":\"2\",\"Q5A3_1\":\"3\"}"));
        assertEquals("[7]", submit("{\"Q6A1_1_1\":\"1\",\"Q6A2_1_2\":\"1\",\"Q6A3_1_4\":\"1\"}"));
        assertEquals("[8]", submit("{\"Q7A1\":\"2\",\"Q7A2\":\"1\",\"Q7A3\":\"3\"}"));
        assertEquals("[9]", submit("{\"Q8A2_1\":\"3\"}"));
        assertEquals("[10]", submit("{\"Q9\":\"4\"}"));
        // Q10A1 must name a city of the datalist "Staedte"
        assertEquals("[10]", submit("{\"Q10A1\":\"Atlantis\"}"));
        assertTrue(html.contains("Bitte wählen Sie eine Stadt aus der Liste aus."), html);
        assertEquals("[11]", submit("{\"Q10A1\":\"Köln\"}"));
        // Q12 is shown only if Q1 < 4: the interview ends
        assertEquals("[]", submit("{\"Q11_im3\":\"3\"}"));
        assertEquals(5, runner.getStatusCode());

        // the counts of the saved interview come back from the database
        runner.loadQuotationCounts();
        assertTrue(condition("%quotation_2% == 1"));
        assertTrue(condition("%quotation_1% == 0"));
    }

    @Test
    void backButtonCarriesTheBackCaptionOfTheSurveyLanguage() {
        start("en");
        assertEquals("[2]", submit("{\"Q1\":\"2\"}"));
        Matcher back = Pattern.compile("id=\"btnBack\"[^>]*>([^<]*)<").matcher(html);
        assertTrue(back.find(), html);
        assertEquals(Translator.getInstance().translateIn("en", "back"), back.group(1));
    }
}
