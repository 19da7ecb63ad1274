/*
 * Starts the program, logs in, opens menu 9 and checks that the about page's text holds each
 * expected value, one of them taken from the installed files.
 */
package de.evmevik.gui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.text.SimpleDateFormat;

import org.junit.jupiter.api.Test;

/** J13: menu 9 shows the about page with the program's, the survey's and the system's data. */
class AboutTest {

    @Test
    void theAboutPageShowsProgramSurveyAndSystemData() throws Exception {
        // Set before start, so this server URL is the one the about page lists; it is among the
        // expected texts below.
        System.setProperty("survey.server", "http://127.0.0.1:9/");
        GuiSession session = GuiSession.start();
        session.waitUntil(() -> session.eval("return document.getElementById('password') != null").equals(true), 60);
        session.click("$('#username').val('1'); $('#password').val('demo1234'); checkLogin();");
        session.waitUntil(() -> session.eval("return document.getElementById('btnStart') != null").equals(true), 30);

        session.menu(9);
        session.waitForText("Mobilität 2025");
        String text = session.text();
        // The installation time is the modification time of containedSurvey.md5, which
        // AssetExtractor writes after installing the contained survey, formatted as day.month.year
        // hours:minutes:seconds.
        String installed = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss")
                .format(new File(session.baseDir(), "containedSurvey.md5").lastModified());
        for (String expected : new String[] {"Demo-Mandant", "Mobilitätsumfrage", "01.01.2025 12:00:00", "Demo Interviewer",
                "http://127.0.0.1:9/", "3.0.3 build12441", installed, "desktop", InetAddress.getLocalHost().getHostName()}) {
            assertTrue(text.contains(expected), expected + " missing in: " + text);
        }
        session.close();
    }
}
