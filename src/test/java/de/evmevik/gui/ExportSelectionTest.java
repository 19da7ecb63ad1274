package de.evmevik.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;

/** The rows a local export takes (new or all, this survey only) and the attachments it writes beside the .ans file. */
class ExportSelectionTest {

    /** Exports to dir through the export page and its file dialog; returns the XML of the .ans file. */
    static String exportLocal(GuiSession s, File dir, String limitation) throws Exception {
        File ans = new File(dir, "ingress_mobil_1_2_5.ans");
        // The old file is deleted, so that the name appears on the page only for a new export.
        ans.delete();
        s.menu(5);
        // The old name must be gone from the page, or waitForText below would pass at once.
        s.waitUntil(() -> s.eval("return document.readyState == 'complete' && typeof startExport == 'function'").equals(true)
                && !s.text().contains(ans.getName()), 30);
        s.click("$('#locationLocal').prop('checked', true); $('#limitation" + limitation + "').prop('checked', true); startExport();");
        // The save dialog blocks the program thread until it is answered.
        s.acceptFileDialog();
        s.waitForText(ans.getName());
        return LocalExportTest.decodeAns(ans);
    }

    static void sql(GuiSession s, String statement) throws Exception {
        // This is a connection of its own beside the running program's.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + new File(s.baseDir(), "commons_3.2.bin"))) {
            c.createStatement().executeUpdate(statement);
        }
    }

    @Test
    void newTakesTheUnexportedRowsOfThisSurveyAllTakesEveryRowAndAttachmentsAreZipped() throws Exception {
        GuiSession s = GuiSession.start();
        LocalExportTest.login(s);
        File dir = Files.createTempDirectory("export").toFile();
        s.window.getPreferences().put("exportFilterPath", dir.getAbsolutePath());
        LocalExportTest.savePartial(s, "erstes");
        assertTrue(exportLocal(s, dir, "New").contains("<tan>1</tan>"));

        s.menu(2);
        LocalExportTest.savePartial(s, "zweites");
        File photo = new File(dir, "foto_2.jpg");
        Files.writeString(photo.toPath(), "Bilddaten");
        // a result with an attachment (the desktop program itself takes no photos) and a result of another survey
        sql(s, "UPDATE results SET json_data_extra = '{\"files\":{\"Q4\":\"" + photo + "\"}}' WHERE tan = 2");
        // A new row of another survey; it must be neither exported nor marked exported.
        sql(s, "INSERT INTO results (P_ID, S_ID, Q_ID, STC_ID, exported) VALUES (7, 3, 5, 4, 0)");

        String xml = exportLocal(s, dir, "New");
        assertTrue(xml.contains("<tan>2</tan>"), xml);
        assertFalse(xml.contains("<tan>1</tan>"), xml);
        assertFalse(xml.contains("<P_ID>7</P_ID>"), xml);
        assertEquals(0, s.countRows("results", "P_ID = 7 AND exported = 1"));
        // The attachments of the export go into a zip beside the .ans file.
        try (ZipFile zip = new ZipFile(new File(dir, "ingress_mobil_1_2_5_001.zip"))) {
            assertEquals("Bilddaten", new String(zip.getInputStream(zip.getEntry("foto_2.jpg")).readAllBytes()));
        }

        // "All" takes rows that were exported before, too.
        xml = exportLocal(s, dir, "All");
        assertTrue(xml.contains("<tan>1</tan>") && xml.contains("<tan>2</tan>"), xml);
    }
}
