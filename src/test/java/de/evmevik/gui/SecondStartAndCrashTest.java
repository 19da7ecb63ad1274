/*
 * Runs the program in its own JVM through GuiSession.startProcess with one of the nested main
 * classes, then checks that process's log file, its exit code and the files under the home
 * directory. The first test keeps an in-process session at its login page, so it holds the lock,
 * while a second program starts; that program's reader thread prints the message of the dialog it
 * shows. The second test makes a thread fail, then reads the error_log table straight from the
 * program's SQLite file and checks that the lock file is gone.
 */
package de.evmevik.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evmevik.mobilingressv3_1.MobilingressMain;
import de.evmevik.survey.Translator;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** J1: a second start shows the single-instance error; an uncaught error reaches the crash reporter's error log. */
class SecondStartAndCrashTest {

    /** Starts the program on main, prints the message of the error dialog it shows, and closes that dialog. */
    public static class SecondStart {
        public static void main(String[] args) {
            // Polls every 200 ms for the first showing JDialog and takes its content pane's first
            // component as a JOptionPane; it prints one message, disposes the dialog on the Swing
            // event thread and returns.
            Thread reader = new Thread(() -> {
                while (true) {
                    for (Window w : Window.getWindows()) {
                        if (w instanceof JDialog && w.isShowing()) {
                            JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
                            System.out.println("dialog: " + pane.getMessage());
                            SwingUtilities.invokeLater(w::dispose);
                            return;
                        }
                    }
                    GuiSession.sleep(200);
                }
            });
            // As a daemon, a reader that is still polling cannot keep the JVM alive after the
            // program ends.
            reader.setDaemon(true);
            reader.start();
            // The reader is started before this call, so it is already polling when the dialog
            // appears.
            MobilingressMain.main(args);
        }
    }

    @Test
    void aSecondStartShowsTheSingleInstanceErrorAndEnds() throws Exception {
        GuiSession s = GuiSession.start();
        // Waiting for the login page ensures the first program is fully started before the second
        // one begins.
        s.waitForElement("password");

        // Uses the same home as the running session, so the second program finds the first one's
        // lock.
        Process second = GuiSession.startProcess(s.home, SecondStart.class);
        assertTrue(second.waitFor(90, TimeUnit.SECONDS), "the second start did not end");
        String log = Files.readString(new File(s.home, "SecondStart.log").toPath());
        // The "dialog: " prefix matches the line that the reader prints.
        assertTrue(log.contains("dialog: " + Translator.getInstance().translateKey("errorSingleInstance")), log);
        assertEquals(0, second.exitValue());
        // the first program runs on and keeps its lock
        assertTrue(s.thread.isAlive());
        assertTrue(new File(s.baseDir(), ".lock").exists());
    }

    /** Starts the program on main and, once its login page shows, lets a thread end with an uncaught error. */
    public static class Crash {
        public static void main(String[] args) {
            // The exception has no handler in its own thread, so it reaches the default
            // uncaught-exception handler rather than the driving code.
            GuiSession.runAndDrive(args, s -> new Thread(() -> {
                throw new IllegalStateException("Absturz \"im Test\"");
            }).start());
        }
    }

    @Test
    void anUncaughtErrorIsWrittenToTheErrorLog() throws Exception {
        File home = Files.createTempDirectory("home").toFile();
        Process program = GuiSession.startProcess(home, Crash.class);
        assertTrue(program.waitFor(90, TimeUnit.SECONDS), "the program did not end");
        // Exit value 2 is expected, and the process log is the failure message, so a failed check
        // shows the program's output.
        assertEquals(2, program.exitValue(), Files.readString(new File(home, "Crash.log").toPath()));

        File base = new File(home, ".ingress/de.evmevik.mobilingressv3_1");
        // Opens the program's database file directly through the sqlite JDBC URL;
        // try-with-resources closes the result set and then the connection.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + new File(base, "commons_3.2.bin"));
             ResultSet rs = c.createStatement().executeQuery("SELECT log_type, report, info, p_id FROM error_log")) {
            // The first and last checks together require exactly one error_log row.
            assertTrue(rs.next());
            assertEquals("global", rs.getString("log_type"));
            // The report begins with Throwable.toString, that is the class name, a colon and the
            // message, followed by a newline.
            assertTrue(rs.getString("report").startsWith("java.lang.IllegalStateException: Absturz \"im Test\"\n"), rs.getString("report"));
            // The info text records the P_ID, S_ID and Q_ID lines in effect when the thread
            // failed.
            assertTrue(rs.getString("info").contains("P_ID: 1\nS_ID: 2\nQ_ID: 5\n"), rs.getString("info"));
            assertFalse(rs.next());
        }
        assertFalse(new File(base, ".lock").exists());
    }
}
