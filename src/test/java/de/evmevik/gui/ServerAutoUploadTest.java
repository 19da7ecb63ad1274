/*
 * Installs a second survey whose package changes S_ID 2 to 3, renames it and sets auto_export from
 * 0 to 1, and places the same package on the stub server. The test then quits an interview with a
 * comment and waits for the stub to receive exactly one result file, and for that result row to be
 * marked exported.
 */
package de.evmevik.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** J12: a saved interview of a survey with auto export is uploaded without asking. */
class ServerAutoUploadTest {

    @Test
    void savedInterviewIsUploadedAutomatically() throws Exception {
        File home = Files.createTempDirectory("home").toFile();
        File dir = Files.createTempDirectory("server").toFile();
        // Pairs of search and replacement text: each even entry is replaced by the one after it,
        // in both the "S_ID: " and the S_ID="" forms.
        String[] autoExport = {"S_ID: 2", "S_ID: 3", "S_ID=\"2\"", "S_ID=\"3\"", "S_Name: Mob", "S_Name: Auto Mob",
                "auto_export=\"0\"", "auto_export=\"1\""};
        ServerStub.install(home, "1_3", autoExport);
        ServerStub.writePackage(new File(dir, "1_3.suz"), autoExport);
        try (ServerStub stub = new ServerStub(dir)) {
            GuiSession session = GuiSession.start(home);
            // Waits until the list shows survey 1_3, then chooses it by clicking its name.
            session.waitUntil(() -> session.eval("return $('#lineStatus1_3').length == 1").equals(true), 60);
            session.async(() -> session.browser.execute("$('#lineStatus1_3').siblings('.surveyName').click();"));
            session.login();
            // an interview, quit with a comment: the saved result goes to the server
            session.command("'surveyStart'");
            session.waitUntil(() -> session.menuEnabled(3), 30);
            session.menu(3);
            session.answerDialog("automatic", true);
            File results = new File(dir, "results");
            // Exactly one file is required, so a second upload of the same result would fail the
            // check.
            session.waitUntil(() -> results.isDirectory() && results.list().length == 1, 30);
            String xml = Files.readString(results.listFiles()[0].toPath());
            assertTrue(xml.contains("mode=\"auto\"") && xml.contains("automatic"), xml);
            session.waitUntil(() -> SqliteDatabase.getInstance().countMatching("results", "exported = 1") == 1, 30);
            // Together with the wait above, no result row may remain unexported.
            assertEquals(0, SqliteDatabase.getInstance().countMatching("results", "exported = 0"));
            session.close();
        }
    }
}
