/*
 * Walks one scenario against the stub server. It saves a partial result, attaches a file to it
 * through json_data_extra and exports from the export page. It then checks the uploaded bytes, the
 * result XML, the counts shown and the exported flag. Next it sets a different questionnaire
 * version, so the server rejects the result. Last it stops the stub to see the page's error.
 */
package de.evmevik.gui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evmevik.survey.Translator;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** J11 remote: the export page sends the results and their attachments to the server. */
class ServerExportTest {

    @Test
    void remoteExportUploadsResultsAndAttachments() throws Exception {
        File dir = Files.createTempDirectory("server").toFile();
        // With no replacements, the server holds the same 1_2 package as the one installed.
        ServerStub.writePackage(new File(dir, "1_2.suz"));
        try (ServerStub stub = new ServerStub(dir)) {
            GuiSession session = GuiSession.start();
            // an interview, quit with a comment: a saved partial result
            session.login();
            session.command("'surveyStart'");
            session.waitUntil(() -> session.menuEnabled(3), 30);
            session.menu(3);
            session.answerDialog("remote", true);
            // The start page reappearing shows that the quit dialog saved the partial result.
            session.waitUntil(() -> session.eval("return document.getElementById('btnStart') != null").equals(true), 30);
            // with an attachment
            File photo = new File(session.home, "photo.jpg");
            // Five fixed bytes, so the copy on the server can be compared byte for byte.
            Files.write(photo.toPath(), new byte[]{1, 2, 3, 4, 5});
            // Updates every results row, and only the one partial exists here; the JSON maps
            // question Q5 to the file's path.
            SqliteDatabase.getInstance().executeFormatted("UPDATE results SET json_data_extra = %s",
                    "{\"files\":{\"Q5\":\"" + photo.getPath() + "\"}}");
            SqliteDatabase.getInstance().commit();
            // export page, to the server
            session.menu(5);
            session.waitUntil(() -> session.eval("return document.getElementById('btnExportStart') != null").equals(true), 30);
            // Checks the radio inputs by id: online as the location and limitationNew as the
            // limitation.
            session.eval("$('#locationOnline').prop('checked', true); $('#limitationNew').prop('checked', true); return true;");
            session.async(() -> session.browser.execute("$('#btnExportStart').click();"));
            session.waitUntil(() -> new File(dir, "files/photo.jpg").isFile(), 30);
            assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(new File(dir, "files/photo.jpg").toPath()));
            // The attachment lands under files/, so results/ holds exactly the one result.
            File[] uploads = new File(dir, "results").listFiles();
            assertEquals(1, uploads.length);
            assertTrue(Files.readString(uploads[0].toPath()).contains("remote"));
            // the page shows the server's counts, and the result is marked exported
            String uploaded = Translator.getInstance().translatePlural("upload_results_count", 1);
            session.waitUntil(() -> session.text().contains(uploaded), 30);
            assertEquals(1, SqliteDatabase.getInstance().countMatching("results", "exported = 1"));
            // a result of another questionnaire version is not imported
            SqliteDatabase.getInstance().executeFormatted("UPDATE results SET q_version = 1, exported = 0");
            session.async(() -> session.browser.execute("$('#btnExportStart').click();"));
            String versionError = Translator.getInstance().translatePlural("import_error_questionnaire_version", 1);
            session.waitUntil(() -> session.text().contains(versionError), 30);
            // One result failed and none was imported.
            assertTrue(session.text().contains(Translator.getInstance().translatePlural("import_fail_count", 1)));
            assertTrue(session.text().contains(Translator.getInstance().translatePlural("import_results_count", 0)));
            // without the server the page shows the error
            stub.close();
            // Switches the limitation to limitationAll before the export that runs without a
            // server.
            session.eval("$('#limitationAll').prop('checked', true); return true;");
            session.async(() -> session.browser.execute("$('#btnExportStart').click();"));
            session.waitUntil(() -> session.eval("return $('.error').is(':visible')").equals(true), 30);
            session.close();
        }
    }
}
