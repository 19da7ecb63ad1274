package de.evmevik.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evmevik.survey.Translator;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** J16: quitting asks first (inside an interview through the quit-interview dialog); the lock goes with the program. */
class QuitProgramTest {

    @Test
    void quitAsksFirstAndInsideAnInterviewSavesThePartial() throws Exception {
        GuiSession s = GuiSession.start();
        LocalExportTest.login(s);
        s.waitForElement("btnStart");

        s.menu(8);
        // "No" must keep the program running.
        assertTrue(s.answerDialog(null, false).contains(Translator.getInstance().translateKey("really_quit_application")));
        // The pause gives a quit that was accepted by mistake time to end the program thread
        // before the check.
        GuiSession.sleep(500);
        assertTrue(s.thread.isAlive());

        s.click("sendNSCommand('surveyStart');");
        s.waitForElement("Q1_question");
        // inside an interview only quitting the interview (and the program) is offered
        assertTrue(s.menuEnabled(3));
        assertFalse(s.menuEnabled(4) || s.menuEnabled(5) || s.menuEnabled(2));

        // Closing the window inside an interview goes through the quit-interview dialog, which
        // shows the TAN and takes the comment.
        s.close();
        String tan = Translator.getInstance().translateFormat("theTanIs", new Object[]{"1"});
        assertTrue(s.answerDialog("beim Beenden", true).contains(tan));
        // After "yes", the program thread must end within 30 s.
        s.thread.join(30000);
        assertFalse(s.thread.isAlive());
        assertEquals(1, s.countRows("results", "tan = 1 AND STC_ID = 4 AND comment = 'beim Beenden'"));
    }

    /** Runs the program on main, as its users start it, and quits it through menu 8 once the login page shows. */
    public static class QuitFromMenu {
        public static void main(String[] args) {
            GuiSession.runAndDrive(args, s -> {
                // This line is printed to the log the test reads, because the lock must exist
                // while the program runs.
                System.out.println("lock while running: " + new File(s.baseDir(), ".lock").exists());
                s.menu(8);
                s.answerDialog(null, true);
            });
        }
    }

    @Test
    void theLockGoesWhenTheProgramEnds() throws Exception {
        File home = Files.createTempDirectory("home").toFile();
        // A separate process, so the lock is checked after a real JVM exit.
        Process program = GuiSession.startProcess(home, QuitFromMenu.class);
        assertTrue(program.waitFor(90, TimeUnit.SECONDS), "the program did not end");
        String log = Files.readString(new File(home, "QuitFromMenu.log").toPath());
        assertEquals(0, program.exitValue(), log);
        assertTrue(log.contains("lock while running: true"), log);
        // This is the same base dir whose lock was reported present while running.
        assertFalse(new File(home, ".ingress/de.evmevik.mobilingressv3_1/.lock").exists());
    }
}
