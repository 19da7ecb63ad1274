/*
 * Writes two extra survey packages into a fresh temporary home and starts the GUI on it. The list
 * then shows three surveys. Opening one fills its rows in the surveys and quotations tables.
 * Deleting two marked rows must remove their package and info files and their database rows, while
 * survey 1_2 stays listed and on disk.
 */
package de.evmevik.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evmevik.survey.SurveyConfig;
import de.evmevik.survey.Translator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

/** J2: with several surveys the list shows, the chosen survey opens, the marked ones are deleted. */
class SurveyListTest {

    /** Installs the plain survey of src/main/survey under other ids, as a downloaded survey lies in the base dir. */
    static void installSurvey(File base, int pid, int sid, String name) throws Exception {
        // The replaces only match the plain survey's ids as the literal texts "P_ID: 1" and "S_ID:
        // 2"; if they are spelled otherwise, the copy keeps them and clashes with survey 1_2.
        // replaceFirst with ".*" swaps only the rest of the first S_Name line, because "." stops
        // at a line break.
        File plain = new File("src/main/survey");
        String info = Files.readString(new File(plain, "info.txt").toPath())
                .replace("P_ID: 1", "P_ID: " + pid).replace("S_ID: 2", "S_ID: " + sid)
                .replaceFirst("S_Name: .*", "S_Name: " + name);
        String xml = Files.readString(new File(plain, "survey.xml").toPath())
                .replace("P_ID=\"1\" S_ID=\"2\"", "P_ID=\"" + pid + "\" S_ID=\"" + sid + "\"");
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            // The package holds exactly these three entries, each written as UTF-8.
            for (String[] entry : new String[][]{{"info.txt", info}, {"survey.xml", xml},
                    {"options.xml", Files.readString(new File(plain, "options.xml").toPath())}}) {
                out.putNextEntry(new ZipEntry(entry[0]));
                out.write(entry[1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        // The bytes are taken only after the try block has closed the stream, which finishes the
        // zip. Each byte is then XORed with 5; XOR with 5 twice gives the zip back, as
        // SurveyServer.readPackage does.
        byte[] suz = zip.toByteArray();
        for (int i = 0; i < suz.length; i++) {
            suz[i] ^= 5;
        }
        new File(base, "surveys").mkdirs();
        new File(base, "survey_info").mkdirs();
        Files.write(new File(base, "surveys/" + pid + "_" + sid + ".suz").toPath(), suz);
        // The .info file gets the same edited text as the package's info.txt, so both name the
        // same ids and survey name.
        Files.writeString(new File(base, "survey_info/" + pid + "_" + sid + ".info").toPath(), info);
    }

    @Test
    void listShowsTheSurveysTheChosenOneOpensAndTheMarkedOnesAreDeleted() throws Exception {
        File home = Files.createTempDirectory("home").toFile();
        // A new temp directory per run means the base dir starts with only the two installed
        // surveys and whatever the program itself adds.
        File base = new File(home, ".ingress/de.evmevik.mobilingressv3_1");
        installSurvey(base, 7, 3, "Zweite Umfrage");
        installSurvey(base, 8, 4, "Dritte Umfrage");
        GuiSession s = GuiSession.start(home);

        // sorted by name: Dritte (8/4), Mobilitaetsumfrage (1/2), Zweite (7/3)
        s.waitForElement("btnDeleteSurveys");
        assertEquals(3L, ((Number) s.eval("return $('.surveyRow').length;")).longValue());
        // Index 2 of the name-sorted rows (0 Dritte, 1 Mobilitaetsumfrage, 2 Zweite) is survey
        // 7/3, hence the key 7_3 below.
        s.click("surveyRowClick(2);");
        s.waitForElement("password");
        assertEquals("7_3", SurveyConfig.getInstance().getCurrentSurvey().getSurveyKey());
        assertTrue(s.menuEnabled(1));
        assertEquals(1, s.countRows("surveys", "P_ID = 7 AND S_ID = 3"));
        assertTrue(s.countRows("quotations", "P_ID = 7 AND S_ID = 3") > 0);

        s.menu(1);
        s.waitForElement("btnDeleteSurveys");
        // Rows 0 and 2 are Dritte (8/4) and Zweite (7/3), so the question must be the plural text
        // for 2.
        s.click("deleteSurveysStart(); $('#deleteSurvey0').click(); $('#deleteSurvey2').click();");
        String question = Translator.getInstance().translatePlural("str_delete_x_surveys", 2);
        s.waitUntil(() -> question.equals(s.eval("return $('#deleteQuestion').text();")), 30);
        // The confirmation needs the shown fix password typed into its input before
        // deleteSurveysOk.
        s.click("$('#fixPasswordInput').val($('#fixPassword').text()); deleteSurveysOk();");
        // Waiting until Zweite is gone from the page makes sure the deletion has run before files
        // and tables are checked.
        s.waitUntil(() -> !s.text().contains("Zweite Umfrage"), 30);

        assertTrue(s.text().contains("Mobilit"));
        assertFalse(s.text().contains("Dritte Umfrage"));
        assertFalse(new File(base, "surveys/7_3.suz").exists());
        assertFalse(new File(base, "survey_info/8_4.info").exists());
        assertTrue(new File(base, "surveys/1_2.suz").exists());
        assertEquals(0, s.countRows("surveys", "P_ID = 7 AND S_ID = 3"));
        assertEquals(0, s.countRows("quotations", "P_ID = 7 AND S_ID = 3"));
    }
}
