package de.evmevik.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evmevik.survey.RateLimiter;
import de.evmevik.survey.Translator;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * J2 server notes: the survey list asks the server (checkSurveysState) and shows each survey's state and update.
 * The survey check keeps its requests apart with a RateLimiter.
 */
class ServerSurveyListTest {

    @Test
    void surveyListShowsTheServersStateAndUpdateNotes() throws Exception {
        File home = Files.createTempDirectory("home").toFile();
        File dir = Files.createTempDirectory("server").toFile();
        // a second survey, which the server does not hold, and a newer release of the contained one
        ServerStub.install(home, "1_3", "S_ID: 2", "S_ID: 3", "S_ID=\"2\"", "S_ID=\"3\"");
        // The server's release has a later ExportTime than the installed one, so 1_2 shows an
        // update.
        ServerStub.writePackage(new File(dir, "1_2.suz"), "ExportTime: 2025-01-01", "ExportTime: 2025-06-01");
        try (ServerStub stub = new ServerStub(dir)) {
            GuiSession session = GuiSession.start(home);
            session.waitUntil(() -> session.eval("return $('#lineUpdate1_2').is(':visible')"
                    + " && $('#lineStatus1_3').is(':visible')").equals(true), 60);
            Translator translator = Translator.getInstance();
            assertEquals(translator.translateKey("updateAvailable"), session.eval("return $('#lineUpdate1_2').text()"));
            assertEquals(translator.translateKey("isDeleted"), session.eval("return $('#lineStatus1_3').text()"));
            // 1_2 has no state and 1_3 no update, so both texts are empty.
            assertEquals("", session.eval("return $('#lineStatus1_2').text() + $('#lineUpdate1_3').text()"));
            session.close();
        }
    }

    @Test
    void throttleMeasuresEachCallFromTheLastOne() {
        RateLimiter limiter = new RateLimiter(300);
        // Waiting longer than the 300 ms interval makes the first throttle return at once.
        GuiSession.sleep(400);
        // the interval has passed: no wait, but the next call counts from this one
        limiter.throttle();
        long start = System.currentTimeMillis();
        limiter.throttle();
        // The second call must wait nearly the full 300 ms; checking for 200 leaves slack for
        // timer resolution.
        assertTrue(System.currentTimeMillis() - start >= 200);
    }
}
