package de.evmevik.gui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evmevik.survey.CommonUtils;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** J5: after the login the server is asked for a newer release; skip, notice, download and reopen. */
class ServerUpdateTest {

    @Test
    void updateIsOfferedSkippedThenDownloadedAndTheSurveyReopened() throws Exception {
        File home = Files.createTempDirectory("home").toFile();
        File dir = Files.createTempDirectory("server").toFile();
        ServerStub.install(home, "1_3", "S_ID: 2", "S_ID: 3", "S_ID=\"2\"", "S_ID=\"3\"", "S_Name: Mob", "S_Name: Zweite Mob");
        File release = new File(dir, "1_2.suz");
        ServerStub.writePackage(release, "ExportTime: 2025-01-01", "ExportTime: 2025-06-01");
        try (ServerStub stub = new ServerStub(dir)) {
            GuiSession session = GuiSession.start(home);
            // choose the contained survey and log in: the update page asks the server
            session.waitUntil(() -> session.eval("return $('#lineUpdate1_2').is(':visible')").equals(true), 60);
            chooseContainedSurvey(session);
            loginAndWaitForNotice(session);
            // skip: the start page comes
            session.command("'skipUpdateCheck'");
            session.waitUntil(() -> session.eval("return document.getElementById('btnStart') != null").equals(true), 30);
            // choose it again and update
            session.menu(1);
            session.waitUntil(() -> session.eval("return $('#lineUpdate1_2').is(':visible')").equals(true), 60);
            chooseContainedSurvey(session);
            loginAndWaitForNotice(session);
            session.command("'doSurveyUpdateInit'");
            // the download replaces the package, the survey is reopened
            File base = session.baseDir();
            session.waitUntil(() -> CommonUtils.readFileText(base, "survey_info/1_2.info").contains("2025-06-01"), 30);
            assertArrayEquals(Files.readAllBytes(release.toPath()), Files.readAllBytes(new File(base, "surveys/1_2.suz").toPath()));
            session.waitUntil(() -> session.eval("return document.getElementById('password') != null").equals(true), 60);
            // the installed release is current: no notice, the start page comes
            session.call("'checkLogin', '1', 'demo1234'");
            session.command("'loginOk'");
            session.waitUntil(() -> session.eval("return document.getElementById('btnStart') != null").equals(true), 30);
            session.close();
        }
    }

    private static void chooseContainedSurvey(GuiSession session) {
        session.async(() -> session.browser.execute("$('#lineUpdate1_2').siblings('.surveyName').click();"));
    }

    private static void loginAndWaitForNotice(GuiSession session) {
        session.waitUntil(() -> session.eval("return document.getElementById('password') != null").equals(true), 60);
        assertTrue((Boolean) session.call("'checkLogin', '1', 'demo1234'"));
        session.command("'loginOk'");
        session.waitUntil(() -> session.eval("return $('#updateAvailable').is(':visible')").equals(true), 30);
    }
}
