package de.evmevik.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evmevik.survey.CommandType;
import de.evmevik.survey.SurveyConfig;
import de.evmevik.survey.SurveyRunner;
import de.evmevik.survey.Translator;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The rules an interview rests on, on the contained survey as the program loaded it: validation,
 * jumps, screenouts, show conditions, in_datalist, back and its caption, and quota counts.
 * Pages are submitted as the page's sendData does ("results" hands its JSON to loadAnswers).
 * The survey is opened as a second one (1_3) in which Q1's text starts with eleven nobreak blocks,
 * Q5 shows Q4A1 through a result variable, and Q11 has no quantity rule and lists its datalist,
 * which holds each city many times, sorted.
 */
class SurveyRulesTest {

    /**
     * Shared by all tests, whose order JUnit does not fix, so each test begins its own interview
     * with start(); the count check at the start of jumpShowConditionInDatalistAndQuotaCounts
     * holds only while no other test finishes an interview counted for quotation_2.
     */
    static SurveyRunner runner;
    static String html;

    @BeforeAll
    static void openSurvey() throws Exception {
        File home = Files.createTempDirectory("home").toFile();
        String[] cities = {"Berlin", "Hamburg", "München", "Köln", "Frankfurt am Main", "Stuttgart", "Düsseldorf", "Leipzig"};
        StringBuilder items = new StringBuilder();
        // Adds 92 items, ids 9 to 100, city cities[id % 8]: id 9 gives Hamburg, id 16 Berlin; ids
        // 97 to 100 make Hamburg, München, Köln and Frankfurt am Main appear 12 times, the other
        // four 11 times.
        for (int id = 9; id <= 100; id++) {
            items.append("<item ID=\"").append(id).append("\">").append(cities[id % 8]).append("</item>\n");
        }
        StringBuilder blocks = new StringBuilder();
        // Eleven blocks, a to k, escaped because they sit in XML element text; the page must show
        // them run together as "abcdefghijk".
        for (char c = 'a'; c <= 'k'; c++) {
            blocks.append("&lt;nobreak&gt;").append(c).append("&lt;/nobreak&gt;");
        }
        // The strings after "1_3" come in pairs, each old text followed by its new one; replacing
        // the quantity rule with alphabeticalorder is what leaves Q11 without a quantity rule.
        ServerStub.install(home, "1_3", "S_ID: 2", "S_ID: 3", "S_ID=\"2\"", "S_ID=\"3\"", "S_Name: Mob", "S_Name: Zweite Mob",
                "<content>Wie oft", "<content>" + blocks + " Wie oft",
                "<var>Q4A1</var>", "<var>Q4A1</var> <var>Q4A1,result</var>",
                "<content>Wie zufrieden", "<content>%Q4A1,result%: Wie zufrieden",
                "input_datalist_DL_ID=\"1\" quantity_V2=\"$QUANTITY$ &gt;= 1\"", "input_datalist_DL_ID=\"1\" alphabeticalorder=\"1\"",
                "</datalist>", items + "</datalist>");
        GuiSession session = GuiSession.start(home);
        session.waitForElement("btnDeleteSurveys");
        // Row 0 is the plain survey, whose name starts with "Mob"; row 1 is this copy, "Zweite
        // Mob".
        session.click("surveyRowClick(1);");
        session.waitForElement("password");
        runner = SurveyConfig.getInstance().getRunner();
        runner.interviewer = runner.interviewers.get(1);
    }

    private static String start(String language) {
        runner.language = language;
        runner.startNewSurvey();
        return show();
    }

    /**
     * Renders the current page into html and gives the ids of the questions on it in printed list
     * form, e.g. "[3, 4]" for two questions on one page, "[]" once the interview has ended.
     */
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
        // An empty answer leaves page 1 up and shows its validation text.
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
        // Q11 shows its 100 items sorted, many with equal names
        assertEquals("[11]", submit("{\"Q10A1\":\"Köln\"}"));
        // a filled cell answers Q11, which has no quantity rule; Q12 is shown only if Q1 < 4: the interview ends
        assertEquals("[]", submit("{\"Q11_im3\":\"3\"}"));
        assertEquals(5, runner.getStatusCode());

        // the counts of the saved interview come back from the database
        runner.loadQuotationCounts();
        assertTrue(condition("%quotation_2% == 1"));
        assertTrue(condition("%quotation_1% == 0"));
    }

    @Test
    void questionTextsKeepNobreakBlocksAndEscapeAResultVariable() {
        start("de");
        assertTrue(html.contains("abcdefghijk Wie oft"), html);
        assertEquals("[2]", submit("{\"Q1\":\"2\"}"));
        assertEquals("[3, 4]", submit("{\"Q2A3\":\"1\"}"));
        // The tags in the first name must come out escaped where %Q4A1,result% puts it into Q5's
        // text.
        assertEquals("[5]", submit("{\"Q3\":\"2\",\"Q4A1\":\"<i>Max</i>\"}"));
        assertTrue(html.contains("Vorname: &lt;i&gt;Max&lt;/i&gt;: Wie zufrieden"), html);
    }

    @Test
    void functionCallsInsideIfAndQuotedInDatalistArguments() {
        start("de");
        // the comma of bitcheck(1, 2) does not split the arguments of IF
        assertTrue(condition("IF(bitcheck(1, 2) == 1, 1, 0) == 1"));
        // the quoted field name of in_datalist is read like the list name and the value
        assertTrue(condition("in_datalist(\"Staedte\", \"name\", \"Köln\")"));
    }

    @Test
    void backButtonCarriesTheBackCaptionOfTheSurveyLanguage() {
        start("en");
        assertEquals("[2]", submit("{\"Q1\":\"2\"}"));
        // Captures the button's text up to the next tag.
        Matcher back = Pattern.compile("id=\"btnBack\"[^>]*>([^<]*)<").matcher(html);
        assertTrue(back.find(), html);
        // Compared with the translation of "back" into "en", not with a fixed caption.
        assertEquals(Translator.getInstance().translateIn("en", "back"), back.group(1));
    }
}
