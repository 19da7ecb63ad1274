/*
 * Exports a saved partial interview to a local .ans file and checks the result from both sides.
 * The file holds gzipped XML, XOR-coded, and the database holds the results' export marks. The
 * export test runs in order: log in, save a partial, then export once into a file that cannot be
 * written and once into a real file, then reset. Each step waits on the page before the next one
 * acts. The stream test checks that the XOR output and input streams undo each other for every
 * byte value.
 */
package de.evmevik.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evmevik.survey.XorInputStream;
import de.evmevik.survey.XorOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;

/**
 * J11 local: the export writes the .ans file and marks the results exported; reset clears the marks.
 * An export whose file cannot be written shows the error and marks nothing.
 */
class LocalExportTest {

    /** The XML inside an .ans file: "002_", then every byte XOR 5 of the gzipped XML. */
    static String decodeAns(File file) throws Exception {
        // Reads the whole file, checks the 4-byte ASCII prefix and undoes the XOR on a copy of the
        // remaining bytes. XOR with the same key reverses itself, so 0x1F ^ 5 = 0x1A and 0x1A ^ 5
        // = 0x1F. The restored bytes are then gunzipped and read as UTF-8.
        byte[] data = Files.readAllBytes(file.toPath());
        assertEquals("002_", new String(data, 0, 4, StandardCharsets.US_ASCII));
        byte[] gzip = Arrays.copyOfRange(data, 4, data.length);
        for (int i = 0; i < gzip.length; i++) {
            gzip[i] ^= 5;
        }
        return new String(new GZIPInputStream(new ByteArrayInputStream(gzip)).readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Starts an interview from the start page and quits it with a comment, which saves it as a partial result. */
    static void savePartial(GuiSession s, String comment) {
        // Waiting for the start button before each command makes sure the command reaches a loaded
        // page. Waiting again at the end leaves the caller on the start page after the save.
        s.waitForElement("btnStart");
        s.click("sendNSCommand('surveyStart');");
        s.waitForElement("Q1_question");
        s.menu(3);
        s.answerDialog(comment, true);
        s.waitForElement("btnStart");
    }

    static void login(GuiSession s) {
        s.waitForElement("password");
        s.click("$('#username').val('1'); $('#password').val('demo1234'); checkLogin();");
    }

    @Test
    void exportWritesTheAnsFileAndMarksTheResultsAndResetClearsTheMarks() throws Exception {
        GuiSession s = GuiSession.start();
        login(s);
        savePartial(s, "Kommentar <1> & \"2\"");
        // A fresh folder for each run, so an .ans file left by an earlier run cannot be taken for
        // this export.
        File dir = Files.createTempDirectory("export").toFile();
        // the folder of the last export, which the file dialog offers
        s.window.getPreferences().put("exportFilterPath", dir.getAbsolutePath());

        s.menu(5);
        s.waitUntil(() -> s.eval("return document.readyState == 'complete' && typeof startExport == 'function'").equals(true), 30);
        // While the export page is open, its own menu entry is disabled.
        assertFalse(s.menuEnabled(5));
        // a full disk: the file offered leads to /dev/full
        File ans = new File(dir, "ingress_mobil_1_2_5.ans");
        // The symlink sends the export's write to a device that reports no free space, so the
        // write fails after the file has been opened.
        Files.createSymbolicLink(ans.toPath(), new File("/dev/full").toPath());
        s.click("$('#locationLocal').prop('checked', true); $('#limitationNew').prop('checked', true); startExport();");
        s.acceptFileDialog();
        s.waitForText("No space left on device");
        // The failed export leaves the one result unmarked.
        assertEquals(1, s.countRows("results", "tan = 1 AND exported = 0"));

        // Removing the link lets the second export create a real file under the same name.
        Files.delete(ans.toPath());
        s.waitUntil(() -> s.eval("return document.readyState == 'complete' && typeof startExport == 'function'").equals(true), 30);
        s.click("$('#locationLocal').prop('checked', true); $('#limitationNew').prop('checked', true); startExport();");
        s.acceptFileDialog();
        // The file's name shows on the page once the export has finished.
        s.waitForText(ans.getName());

        String xml = decodeAns(ans);
        assertTrue(xml.contains("<results P_ID=\"1\" S_ID=\"2\" Q_ID=\"5\" mode=\"offline\">"), xml);
        assertTrue(xml.contains("<tan>1</tan>"), xml);
        // The comment's <, >, & and " arrive as XML entities, so the saved text survives the
        // export unchanged.
        assertTrue(xml.contains("<comment>Kommentar &lt;1&gt; &amp; &quot;2&quot;</comment>"), xml);
        assertEquals(1, s.countRows("results", "tan = 1 AND exported = 1"));
        assertEquals(1, s.countRows("surveys", "P_ID = 1 AND S_ID = 2 AND last_export_offline IS NOT NULL"));

        s.click("$('#btnExportReset').click();");
        // After the reset, the result counts as not exported again and the reset button is hidden.
        s.waitUntil(() -> s.countRows("results", "exported = 0") == 1, 30);
        s.waitUntil(() -> s.eval("return $('#btnExportReset').is(':visible')").equals(false), 30);
    }

    @Test
    void xorStreamsKeepEveryByteValueWrittenAndReadOneByteAtATime() throws Exception {
        // Every signed byte value from -128 to 127 is written and read one at a time. read()
        // returns 0..255, so each value is compared as b & 0xFF, for example -1 as 255. The final
        // -1 shows that nothing extra was written.
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        try (XorOutputStream out = new XorOutputStream(encoded, (byte) 5)) {
            for (int b = -128; b < 128; b++) {
                out.write(b);
            }
        }
        XorInputStream in = new XorInputStream(new ByteArrayInputStream(encoded.toByteArray()), (byte) 5);
        for (int b = -128; b < 128; b++) {
            assertEquals(b & 0xFF, in.read());
        }
        assertEquals(-1, in.read());
    }
}
