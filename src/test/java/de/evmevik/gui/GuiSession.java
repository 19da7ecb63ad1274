package de.evmevik.gui;

import static org.junit.jupiter.api.Assertions.fail;

import de.evmevik.mobilingressv3_1.MobilingressMain;
import de.evmevik.survey.SurveyConfig;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Starts the program as its users do (MobilingressMain) on a thread of its own, with user.home in a
 * fresh temporary folder, and drives the window: menu items, page script and the dialogs. Each test
 * class runs in a JVM of its own (surefire reuseForks=false), since the program keeps singletons.
 */
class GuiSession {

    final File home;
    final Thread thread;
    Display display;
    Shell shell;
    Browser browser;
    MainWindow window;

    /** Starts the program in a new home folder. */
    static GuiSession start() throws Exception {
        return start(Files.createTempDirectory("home").toFile());
    }

    /** Starts the program in the given home folder, which may hold surveys already. */
    static GuiSession start(File home) throws Exception {
        // This must be set before main runs, since the program derives its base dir from it. The
        // program keeps singletons, so it takes effect once per JVM.
        System.setProperty("user.home", home.getAbsolutePath());
        Thread thread = new Thread(() -> MobilingressMain.main(new String[0]), "main-window");
        // As a daemon, a hung window does not keep the JVM alive after the tests.
        thread.setDaemon(true);
        thread.start();
        GuiSession session = new GuiSession(home, thread);
        // The program thread creates its own Display, so this polls until it exists.
        session.waitUntil(() -> Display.findDisplay(thread) != null, 30);
        session.display = Display.findDisplay(thread);
        // SWT widgets may only be touched on the UI thread, hence sync.
        session.waitUntil(() -> session.sync(() -> session.findWindow()), 30);
        return session;
    }

    private GuiSession(File home, Thread thread) {
        this.home = home;
        this.thread = thread;
    }

    private boolean findWindow() {
        for (Shell s : display.getShells()) {
            if (s.getParent() == null && !s.isDisposed()) {
                Browser b = findBrowser(s);
                // The first Close listener is taken to be the QuitListener; the cast fails if
                // another one was added first.
                if (b != null && s.getListeners(SWT.Close).length > 0) {
                    shell = s;
                    browser = b;
                    window = ((QuitListener) s.getListeners(SWT.Close)[0]).window;
                    return true;
                }
            }
        }
        return false;
    }

    private static Browser findBrowser(Composite parent) {
        for (Control c : parent.getChildren()) {
            if (c instanceof Browser) {
                return (Browser) c;
            }
            if (c instanceof Composite) {
                Browser b = findBrowser((Composite) c);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    File baseDir() {
        return SurveyConfig.getInstance().getBaseDir();
    }

    <T> T sync(Callable<T> call) {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        // syncExec blocks until the call has run; called from the UI thread itself, it runs at
        // once.
        display.syncExec(() -> {
            try {
                result.set(call.call());
            } catch (Exception e) {
                error.set(e);
            }
        });
        // Exceptions from the UI thread are rethrown here, wrapped unchecked.
        if (error.get() != null) {
            throw new RuntimeException(error.get());
        }
        return result.get();
    }

    /** Runs on the UI thread without waiting, for actions that open a modal dialog. */
    void async(Runnable run) {
        // syncExec would block until a modal dialog opened by the action closed.
        display.asyncExec(run);
    }

    void waitUntil(Supplier<Boolean> condition, int seconds) {
        // The long multiply keeps large timeouts from overflowing int.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            try {
                // A null result counts as not yet.
                if (Boolean.TRUE.equals(condition.get())) {
                    return;
                }
            } catch (RuntimeException e) {
                // the page may be reloading; try again
            }
            sleep(200);
        }
        fail("timed out waiting; page shows: " + safeText());
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interrupt ends the wait, rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    /** Evaluates a script body in the page (a `return` gives the result). */
    Object eval(String script) {
        // The script runs as a function body, so only a return gives a value.
        return sync(() -> browser.evaluate(script));
    }

    String text() {
        Object t = eval("return document.body ? document.body.innerText : '';");
        return t == null ? "" : t.toString();
    }

    private String safeText() {
        try {
            return text();
        } catch (RuntimeException e) {
            return "(no page: " + e + ")";
        }
    }

    /** Waits until the page's text contains the given text. */
    void waitForText(String expected) {
        waitUntil(() -> text().contains(expected), 30);
    }

    /** Sends a page command as the page's controls do, without waiting for its answer. */
    void command(String jsArguments) {
        // The command is sent asynchronously, since it may open a modal dialog.
        async(() -> browser.execute("sendNSCommand(" + jsArguments + ");"));
    }

    /** Sends a page command and returns its answer. */
    Object call(String jsArguments) {
        return eval("return sendNSCommand(" + jsArguments + ");");
    }

    /** Selects the menu item with the given id, as a click does. */
    void menu(int id) {
        async(() -> {
            MenuItem item = findItem(shell.getMenuBar(), id);
            // A radio item is selected first, so its handler sees the new selection as after a
            // real click.
            if (item.getStyle() == SWT.RADIO || (item.getStyle() & SWT.RADIO) != 0) {
                item.setSelection(true);
            }
            item.notifyListeners(SWT.Selection, new Event());
        });
    }

    boolean menuEnabled(int id) {
        return sync(() -> findItem(shell.getMenuBar(), id).isEnabled());
    }

    static MenuItem findItem(Menu menu, int id) {
        for (MenuItem item : menu.getItems()) {
            if (item.getID() == id) {
                return item;
            }
            if (item.getMenu() != null) {
                MenuItem found = findItem(item.getMenu(), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits for a dialog, fills its text field if given, and answers yes or no. Returns its texts. */
    String answerDialog(String text, boolean yes) {
        AtomicReference<Shell> dialog = new AtomicReference<>();
        waitUntil(() -> sync(() -> {
            for (Shell s : display.getShells()) {
                // The dialog is taken to be any visible shell whose parent is the main window.
                if (s.getParent() == shell && !s.isDisposed() && s.isVisible()) {
                    dialog.set(s);
                    return true;
                }
            }
            return false;
        }), 30);
        return sync(() -> {
            StringBuilder texts = new StringBuilder();
            Button answer = null;
            int buttons = 0;
            for (Control c : dialog.get().getChildren()) {
                if (c instanceof org.eclipse.swt.widgets.Label) {
                    texts.append(((org.eclipse.swt.widgets.Label) c).getText()).append('\n');
                } else if (c instanceof Text) {
                    texts.append(((Text) c).getText()).append('\n');
                    // The old text is recorded before it is replaced.
                    if (text != null) {
                        ((Text) c).setText(text);
                    }
                } else if (c instanceof Button) {
                    // In child order, the first button answers yes and the second no.
                    if (buttons++ == (yes ? 0 : 1)) {
                        answer = (Button) c;
                    }
                }
            }
            Button pressed = answer;
            // The button is pressed asynchronously, so this sync returns before the dialog's
            // handlers run; they may close it or open another.
            display.asyncExec(() -> pressed.notifyListeners(SWT.Selection, new Event()));
            return texts.toString();
        });
    }

    /** Closes the window as the window manager does, answering the confirmation with yes. */
    void close() {
        // A dead thread means the program has already ended.
        if (!thread.isAlive()) {
            return;
        }
        async(() -> {
            if (!shell.isDisposed()) {
                shell.close();
            }
        });
    }

    /** Runs page script from the page's own event loop, as a click on a control does, without waiting. */
    void click(String script) {
        // setTimeout runs the script after execute returns, so a handler that calls Java or opens
        // a dialog does not run inside execute.
        async(() -> browser.execute("setTimeout(function () { " + script + " }, 0);"));
    }

    /** Counts the rows of a table in the program's database (read on a connection of its own). */
    int countRows(String table, String where) {
        String url = "jdbc:sqlite:" + new File(baseDir(), "commons_3.2.bin").getAbsolutePath();
        try (java.sql.Connection c = java.sql.DriverManager.getConnection(url);
             java.sql.ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM " + table + " WHERE " + where)) {
            return rs.getInt(1);
        } catch (java.sql.SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /** Drives a program that already runs on the given thread of this JVM (e.g. main, as its users start it). */
    static GuiSession attach(File home, Thread thread) {
        GuiSession session = new GuiSession(home, thread);
        // Like start, but for a program that is already running.
        session.waitUntil(() -> Display.findDisplay(thread) != null, 30);
        session.display = Display.findDisplay(thread);
        session.waitUntil(() -> session.sync(() -> session.findWindow()), 30);
        return session;
    }

    /**
     * Runs the program on the calling thread (main, as its users start it) and, once its login page
     * shows, hands it to atLogin on a thread of its own. For the main classes of startProcess.
     */
    static void runAndDrive(String[] args, java.util.function.Consumer<GuiSession> atLogin) {
        Thread main = Thread.currentThread();
        Thread driver = new Thread(() -> {
            // The home comes from the -Duser.home that startProcess passes to this JVM.
            GuiSession s = attach(new File(System.getProperty("user.home")), main);
            s.waitForElement("password");
            atLogin.accept(s);
        });
        driver.setDaemon(true);
        driver.start();
        // This blocks the calling thread until the program ends; the driver works meanwhile on its
        // daemon thread.
        MobilingressMain.main(args);
    }

    /**
     * Starts main(args) of a test class in a JVM of its own with the given home, as a second program on
     * this display. Its output goes to home/&lt;class&gt;.log.
     */
    static Process startProcess(File home, Class<?> main, String... args) throws java.io.IOException {
        // The child runs on the same java binary and class path as this JVM.
        java.util.List<String> command = new java.util.ArrayList<>(java.util.List.of(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + home.getAbsolutePath(), "-cp", System.getProperty("java.class.path"), main.getName()));
        command.addAll(java.util.List.of(args));
        // Stderr is merged into the log file.
        return new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(new File(home, main.getSimpleName() + ".log")).start();
    }

    /**
     * Waits for the native file dialog of the program (FileDialog.open on its thread) and accepts the
     * folder and name it offers with the Enter key, as a user does.
     */
    void acceptFileDialog() {
        // The dialog is detected by a FileDialog frame on the program thread's stack, because the
        // native dialog gives no Shell to look for.
        waitUntil(this::inFileDialog, 30);
        long end = System.currentTimeMillis() + 30000;
        // Enter is posted every second until FileDialog.open returns, because a key sent before
        // the dialog has focus is lost. The loop gives up after 30 seconds.
        while (inFileDialog() && System.currentTimeMillis() < end) {
            sleep(1000);
            for (int type : new int[]{SWT.KeyDown, SWT.KeyUp}) {
                Event key = new Event();
                key.type = type;
                key.character = SWT.CR;
                key.keyCode = SWT.CR;
                // display.post sends operating-system events to whichever window has focus.
                display.post(key);
            }
        }
    }

    /** Waits until the page has loaded completely and holds the element with the given id. */
    void waitForElement(String id) {
        waitUntil(() -> eval("return document.readyState == 'complete' && document.getElementById('" + id + "') != null").equals(true), 60);
    }

    private boolean inFileDialog() {
        for (StackTraceElement frame : thread.getStackTrace()) {
            if (frame.getClassName().equals(org.eclipse.swt.widgets.FileDialog.class.getName())) {
                return true;
            }
        }
        return false;
    }

    /** Selects the menu item with the given id and data (a language code of menu 6), as a click does. */
    void menu(int id, Object data) {
        async(() -> {
            // Items that share an id in one menu are told apart by their data; every match is
            // selected.
            for (MenuItem item : findItem(shell.getMenuBar(), id).getParent().getItems()) {
                if (item.getID() == id && data.equals(item.getData())) {
                    item.setSelection(true);
                    item.notifyListeners(SWT.Selection, new Event());
                }
            }
        });
    }

    /** Logs in as demo/demo1234 with the login page's controls and waits for the start page. */
    void login() {
        waitUntil(() -> eval("return document.getElementById('password') != null").equals(true), 60);
        // eval sets the fields synchronously, before the deferred click runs.
        eval("$('#username').val('1'); $('#password').val('demo1234'); return null;");
        click("$('#btnLogin').click();");
        // This waits until the button is visible, not merely present.
        waitUntil(() -> eval("return $('#btnStart').is(':visible')").equals(true), 60);
    }

    /** Logs in, starts an interview and answers Q1 with its second answer, which leads to Q2. */
    void startInterviewAtQuestion2() {
        login();
        click("$('#btnStart').click();");
        waitForQuestion(1);
        click("$('#r2').click(); $('#btnContinue').click();");
        waitForQuestion(2);
    }

    /** Waits until the page shows question Q&lt;number&gt;. */
    void waitForQuestion(int number) {
        waitUntil(() -> eval("return document.getElementById('Q" + number + "_question') != null").equals(true), 60);
    }
}
