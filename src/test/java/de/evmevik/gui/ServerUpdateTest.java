package de.evmevik.gui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evmevik.survey.CommonUtils;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * J5: after the login the server is asked for a newer release; skip, notice, download and reopen.
 * A download that breaks off leaves the installed package and shows the start page.
 */
class ServerUpdateTest {

    @Test
    void updateIsOfferedSkippedThenDownloadedAndTheSurveyReopened() throws Exception {
        File home = Files.createTempDirectory("home").toFile();
        File dir = Files.createTempDirectory("server").toFile();
        // A second installed survey 1_3 with its own name gives the list a choice, so menu 1 is
        // enabled.
        ServerStub.install(home, "1_3", "S_ID: 2", "S_ID: 3", "S_ID=\"2\"", "S_ID=\"3\"", "S_Name: Mob", "S_Name: Zweite Mob");
        File release = new File(dir, "1_2.suz");
        // A later ExportTime on the server makes the login offer an update for 1_2.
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
            // choose it again and update, first from a server that breaks off the download
            chooseAgainAndWaitForNotice(session);
            File base = session.baseDir();
            // Kept so the test can show that the broken download leaves the package as it was.
            byte[] installed = Files.readAllBytes(new File(base, "surveys/1_2.suz").toPath());
            // This fake server answers once, with a chunked body cut off after its first chunk of
            // 10 bytes (hex "a").
            try (ServerSocket broken = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                new Thread(() -> {
                    try (Socket connection = broken.accept()) {
                        // It reads the request once, up to 4096 bytes, before answering.
                        connection.getInputStream().read(new byte[4096]);
                        connection.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\na\r\n0123456789\r\n"
                                .getBytes(StandardCharsets.US_ASCII));
                    } catch (IOException e) {
                        // the checks below fail
                    }
                }).start();
                // Points the program at the broken server for this one download.
                System.setProperty("survey.server", "http://127.0.0.1:" + broken.getLocalPort() + "/");
                session.command("'doSurveyUpdateInit'");
                session.waitUntil(() -> session.eval("return document.getElementById('btnStart') != null").equals(true), 30);
            }
            // Restored before the checks, so the following steps talk to the stub again.
            System.setProperty("survey.server", stub.url);
            assertArrayEquals(installed, Files.readAllBytes(new File(base, "surveys/1_2.suz").toPath()));
            // No .part file remains after the broken download.
            assertFalse(new File(base, "surveys/1_2.suz.part").exists());
            chooseAgainAndWaitForNotice(session);
            session.command("'doSurveyUpdateInit'");
            // the download replaces the package, the survey is reopened
            session.waitUntil(() -> CommonUtils.readFileText(base, "survey_info/1_2.info").contains("2025-06-01"), 30);
            assertArrayEquals(Files.readAllBytes(release.toPath()), Files.readAllBytes(new File(base, "surveys/1_2.suz").toPath()));
            // The reopened survey shows its login page again.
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

    /** Opens the survey list (menu 1), chooses the contained survey and logs in until the update notice shows. */
    private static void chooseAgainAndWaitForNotice(GuiSession session) {
        session.menu(1);
        session.waitUntil(() -> session.eval("return $('#lineUpdate1_2').is(':visible')").equals(true), 60);
        chooseContainedSurvey(session);
        loginAndWaitForNotice(session);
    }

    private static void loginAndWaitForNotice(GuiSession session) {
        session.waitUntil(() -> session.eval("return document.getElementById('password') != null").equals(true), 60);
        // checkLogin must return true for user 1 before loginOk is sent.
        assertTrue((Boolean) session.call("'checkLogin', '1', 'demo1234'"));
        session.command("'loginOk'");
        // The notice shows only if the server's newer release was found.
        session.waitUntil(() -> session.eval("return $('#updateAvailable').is(':visible')").equals(true), 30);
    }
}
