/*
 * Builds a data folder under a temporary home before the program starts. Its tables are created
 * from the install SQL scripts, together with one stale quota and 900 finished interviews. The
 * program is then started on that home. The test checks that the refresh page shows before login
 * and that the quota counts are rebuilt from the stored answers. The stale quota row must be gone
 * afterwards.
 */
package de.evmevik.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.evmevik.survey.Translator;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/**
 * J3: opening the survey when the database holds interviews counted under quotas of an earlier
 * version: after extraction and loading, the quota refresh page recounts the quotas, then the
 * login page comes.
 */
class OpenSurveyTest {

    @Test
    void changedQuotasAreRecountedOnTheRefreshPageBeforeTheLoginPage() throws Exception {
        File home = Files.createTempDirectory("home").toFile();
        // The database is placed in the data folder that the session started with this home uses.
        File base = new File(home, ".ingress/de.evmevik.mobilingressv3_1");
        base.mkdirs();
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + new File(base, "commons_3.2.bin"));
             Statement st = c.createStatement()) {
            // Each script is run in turn from the test resources, so the tables match a fresh
            // install.
            for (String table : new String[] {"info", "surveys", "results", "quotations", "quotation_count", "error_log"}) {
                try (InputStream in = getClass().getResourceAsStream("/install/" + table + ".sql")) {
                    st.execute(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
            // The hash marks this quota as belonging to another survey version. After the refresh,
            // no row with it may remain.
            st.execute("INSERT INTO quotations (command, P_ID, S_ID, Q_ID, hash, number) VALUES ('Q1 == 2', 1, 2, 5, 'earlier version', 1)");
            // 900 complete interviews: 300 with Q1 = 1 (quota 1) and 450 with Q3 >= 4 (quota 2)
            c.setAutoCommit(false);
            try (PreparedStatement insert = c.prepareStatement(
                    "INSERT INTO results (P_ID, S_ID, Q_ID, I_ID, q_version, STC_ID, json_data) VALUES (1, 2, 5, 1, 2, 5, ?)")) {
                for (int i = 0; i < 900; i++) {
                    // i % 3 + 1 cycles 1, 2, 3, so 900 / 3 = 300 interviews have Q1 = 1. i % 2 + 3
                    // cycles 3, 4, so 450 have Q3 = 4, which is the only value >= 4.
                    insert.setString(1, "[{\"FID\":1,\"Q1\":\"" + (i % 3 + 1) + "\",\"Q1_start\":1,\"Q1_end\":2},"
                            + "{\"FID\":3,\"Q3\":\"" + (i % 2 + 3) + "\",\"Q3_start\":2,\"Q3_end\":3}]");
                    insert.executeUpdate();
                }
            }
            c.commit();
        }

        GuiSession session = GuiSession.start(home);
        String refreshing = Translator.getInstance().translateKey("refreshing_quotas");
        // The refresh page has to appear before the login page, so the quotas are recounted during
        // opening and not afterwards.
        session.waitUntil(() -> session.text().contains(refreshing), 60);
        session.waitUntil(() -> session.eval("return document.getElementById('password') != null").equals(true), 60);

        assertEquals(300, session.countRows("quotation_count", "id IN (SELECT id FROM quotations WHERE command = 'Q1 == 1')"));
        assertEquals(450, session.countRows("quotation_count", "id IN (SELECT id FROM quotations WHERE command = 'Q3 >= 4')"));
        assertEquals(0, session.countRows("quotations", "hash = 'earlier version'"));
    }
}
