package de.evmevik.gui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

/** J1: the program starts, installs its assets and the contained survey, and shows its login page. */
class StartTest {

    @Test
    void startInstallsTheContainedSurveyAndShowsItsLoginPage() throws Exception {
        GuiSession session = GuiSession.start();
        // Up to 60 s, because the first start installs its assets before the login page shows.
        session.waitUntil(() -> session.eval("return document.getElementById('password') != null").equals(true), 60);
        File base = session.baseDir();
        assertTrue(new File(base, "surveys/1_2.suz").isFile());
        assertTrue(new File(base, "survey_info/1_2.info").isFile());
        assertTrue(new File(base, "general/jquery.min.js").isFile());
        // The lock exists while the program runs.
        assertTrue(new File(base, ".lock").isFile());
        // with one survey installed there is nothing to choose
        assertFalse(session.menuEnabled(1));
    }
}
