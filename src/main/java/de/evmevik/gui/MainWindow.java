/*
 * Hosts the SWT shell with an embedded browser that shows the survey screens, and owns the menu
 * bar whose item states are set by enableMenu. The constructor creates the display, shell and
 * browser. Then initialize takes a lock file, installs the menus and listeners, and starts asset
 * extraction on a background thread. After that the constructor runs the event loop until the
 * shell is disposed. Survey state lives in the SurveyConfig and Translator singletons, while
 * screen rendering goes to the SurveyController in screens, which exists only after
 * showSurveyScreen. The callbacks run, refresh and onMessage queue their work on the UI thread
 * with display.asyncExec. The ignoreEvents flag is shared with CloseListener and QuitListener and
 * is cleared around the dialogs of confirmQuitSurvey, exportLocal and confirmLogout.
 */
package de.evmevik.gui;

import de.evmevik.survey.SurveyConfig;
import de.evmevik.survey.AppState;
import de.evmevik.survey.Action;
import de.evmevik.survey.Answer;
import de.evmevik.survey.AssetExtractor;
import de.evmevik.survey.CommandType;
import de.evmevik.survey.CrashReporter;
import de.evmevik.survey.CommonUtils;
import de.evmevik.survey.DatalistItem;
import de.evmevik.survey.ExportFilter;
import de.evmevik.survey.Exporter;
import de.evmevik.survey.LocalFileExporter;
import de.evmevik.survey.PageTemplates;
import de.evmevik.survey.Question;
import de.evmevik.survey.QuestionId;
import de.evmevik.survey.Refreshable;
import de.evmevik.survey.StringListener;
import de.evmevik.survey.SurveyChecker;
import de.evmevik.survey.SurveyRunner;
import de.evmevik.survey.SurveyTitle;
import de.evmevik.survey.SystemInfo;
import de.evmevik.survey.TextBuilder;
import de.evmevik.survey.Translator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;

import org.json.JSONException;
import org.json.JSONObject;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

public class MainWindow implements StringListener, Action, Refreshable {
    /** Browser component */
    Browser browser;
    /** SWT Display */
    Display display;
    /** Main window shell */
    Shell shell;
    /** Controller instance */
    SurveyController screens;

    /** When set, the window closes on deactivation and quits without confirmation */
    boolean ignoreEvents = false;

    // menu
    /** Survey language menu item */
    private MenuItem surveyLanguageItem;
    /** Survey language submenu */
    private Menu surveyMenu;
    /** Select survey menu item */
    private MenuItem selectSurveyItem;
    /** Show start text menu item */
    private MenuItem showStartTextItem;
    /** Quit survey menu item */
    private MenuItem quitSurveyItem;
    /** Statistic menu item */
    private MenuItem statisticItem;
    /** Export menu item */
    private MenuItem exportItem;
    /** Information menu item */
    private MenuItem informationItem;
    /** Logout menu item */
    private MenuItem logoutItem;
    /** Main menu */
    private MenuItem mainMenuItem;
    /** Application language menu item */
    private MenuItem appLanguageItem;
    /** System default language menu item */
    private MenuItem systemDefaultLanguageItem;
    /** Quit program menu item */
    private MenuItem quitProgramItem;
    /** Partials menu item */
    private MenuItem partialsItem;
    /** Settings menu item */
    private MenuItem settingsItem;

    /**
     * Constructor.
     * Initializes the main window, browser, and event handlers.
     */
    public MainWindow() {
        // Installed before anything else so that uncaught exceptions reach CrashReporter on every
        // thread that sets no handler of its own, including the worker threads started later.
        Thread.setDefaultUncaughtExceptionHandler(new CrashReporter());

        getPreferences();
        // The saved app language is applied before any widget exists, so even the fatal error
        // texts below come out translated. Without a saved value the language code "default" is
        // used.
        Translator translator = Translator.getInstance();
        translator.setLanguage(getPreferences().get("pref_default_language_code", "default"));

        // Creating the Display loads SWT's native library; an UnsatisfiedLinkError here means that
        // library could not be loaded into this JVM, so the architecture error is shown and the
        // process exits.
        try {
            display = new Display();
        } catch (UnsatisfiedLinkError error) {
            String errorMessage = translator.translateKey("errorArchitecture64");
            String errorTitle = translator.translateKey("errorTitleArchitecture");
            showFatalError(errorTitle, errorMessage);
            return;
        }
        shell = new Shell(display);
        shell.setBounds(10, 10, 800, 500);

        // A StackLayout with no margins shows only its topControl; the browser pane becomes that
        // control right after the shell opens.
        StackLayout stackLayout = new StackLayout();
        stackLayout.marginWidth = 0;
        stackLayout.marginHeight = 0;
        shell.setLayout(stackLayout);
        shell.setText("surveydesk");

        Composite browserPane = new Composite(shell, SWT.NONE);
        FillLayout fillLayout = new FillLayout();
        browserPane.setLayout(fillLayout);

        // Browser throws SWTError when no browser engine can be embedded; the app cannot show any
        // screen without it, so it exits through showFatalError.
        try {
            browser = new Browser(browserPane, SWT.NONE);
        } catch (SWTError ex) {
            String title = translator.translateKey("anErrorOccured");
            String message = translator.translateKey("errorUnknown");
            showFatalError(title, message);
            return;
        }

        setWindowIcon();
        shell.open();
        stackLayout.topControl = browserPane;
        // Runs before the loop, so the listeners, the menu and the loading page are in place when
        // event dispatching starts.
        initialize();
        // The constructor does not return until the shell is disposed, whether by the user, by
        // CloseListener, or by initialize failing to get the lock.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        // Frees the native display resources once the window is gone; nothing may use display
        // after this.
        display.dispose();
    }

    /**
     * Uses a Swing dialog, which needs no SWT Display, because it is called when the Display or
     * Browser could not be created; it then ends the JVM with status 0.
     */
    private static void showFatalError(String title, String message) {
        JOptionPane.showMessageDialog(null, message, title, JOptionPane.ERROR_MESSAGE);
        System.exit(0);
    }

    /**
     * Unlike showFatalError this does not exit; the caller has already closed the shell, so the
     * event loop ends on its own.
     */
    private static void showSingleInstanceError() {
        Translator translator = Translator.getInstance();
        String message = translator.translateKey("errorSingleInstance");
        String title = translator.translateKey("anErrorOccured");
        JOptionPane.showMessageDialog(null, message, title, JOptionPane.ERROR_MESSAGE);
    }

    /**
     * The stream is closed by try-with-resources once the Image has read it; an IOException is
     * only printed and the window keeps its default icon.
     */
    private void setWindowIcon() {
        try (InputStream icon = MainWindow.class.getResourceAsStream("/images/favicon.gif")) {
            shell.setImage(new Image(display, icon));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    final Preferences getPreferences() {
        // Turning the dots into slashes makes a nested node path, one level per segment, under the
        // user preference root.
        String prefPath = "de.evmevik.mobilingressv3_1".replace(".", "/");
        return Preferences.userRoot().node(prefPath);
    }

    private void initialize() {
        // Registered first; it acts only while ignoreEvents is set, and that flag is false at this
        // point.
        shell.addListener(SWT.Deactivate, new CloseListener(this));
        // Created only for its effect on the browser; no reference to the NSCommandFunction is
        // kept.
        new NSCommandFunction(this, browser, "sendNSCommand");

        SurveyConfig appContext = SurveyConfig.getInstance();
        File baseDir = new File(System.getProperty("user.home"), ".ingress/de.evmevik.mobilingressv3_1/");
        appContext.setBaseDir(baseDir);

        // The directory is read back from the config, so the folder created here and the lock file
        // below are the ones the config holds. mkdirs also creates missing parents, and its result
        // is not checked.
        baseDir = appContext.getBaseDir();
        baseDir.mkdirs();

        String lockFilePath = new File(appContext.getBaseDir(), ".lock").getAbsolutePath();
        // On failure the shell is closed before the QuitListener is added, so no quit prompt
        // appears and the constructor's event loop ends; the error dialog follows.
        boolean lockAcquired = FileLocker.acquireLock(lockFilePath);
        if (!lockAcquired) {
            shell.close();
            showSingleInstanceError();
            return;
        }

        // Added only after the lock succeeded, so from here on every close request of the shell
        // goes through the quit confirmation.
        shell.addListener(SWT.Close, new QuitListener(this, appContext));
        // Builds the menu bar and ends with enableMenu(0), so the survey items start out disabled.
        buildMenu(true);

        // An empty menu is set as the browser's context menu in place of the browser's own.
        Menu contextMenu = new Menu(browser);
        browser.setMenu(contextMenu);
        browser.setText(new PageTemplates().loadingPage());

        // Extraction runs on its own thread so the UI keeps dispatching events; the extractor is
        // handed this window.
        AssetExtractor assetExtractor = new AssetExtractor(this);
        Thread assetThread = new Thread(assetExtractor);
        assetThread.start();
    }

    /**
     * Shows a modal TextPromptDialog and returns the result of its show method; QuitListener and
     * confirmLogout treat true as confirmation.
     */
    final boolean confirm(String title, String message) {
        TextPromptDialog dialog = new TextPromptDialog(shell);
        dialog.setText(title);
        dialog.setMessage(message);
        return dialog.show();
    }

    /**
     * With createItems true the whole menu bar is built and the listeners are attached. With false
     * only the texts are set again, which changeAppLanguage uses after a language switch. It must
     * first run once with true, because the false path relies on the item fields.
     */
    private void buildMenu(boolean createItems) {
        Translator translator = Translator.getInstance();
        if (createItems) {
            Shell parentShell = browser.getShell();
            Menu menuBar = new Menu(parentShell, SWT.BAR);
            parentShell.setMenuBar(menuBar);
            // A single cascade item holds every entry in its drop-down menu.
            mainMenuItem = new MenuItem(menuBar, SWT.CASCADE);

            // One MenuListener instance serves every item in this menu. Each push item gets its
            // own ID, while the language radio items share ID 6 and carry their code as data.
            MenuListener menuListener = new MenuListener(this);
            Menu menu = new Menu(parentShell, SWT.DROP_DOWN);
            mainMenuItem.setMenu(menu);
            selectSurveyItem = new MenuItem(menu, SWT.PUSH);
            selectSurveyItem.setID(1);
            selectSurveyItem.addListener(SWT.Selection, menuListener);
            new MenuItem(menu, SWT.SEPARATOR);
            showStartTextItem = new MenuItem(menu, SWT.PUSH);
            showStartTextItem.setID(2);
            showStartTextItem.addListener(SWT.Selection, menuListener);
            quitSurveyItem = new MenuItem(menu, SWT.PUSH);
            quitSurveyItem.setID(3);
            // Escape triggers quit survey as a keyboard accelerator.
            quitSurveyItem.setAccelerator(SWT.ESC);
            quitSurveyItem.addListener(SWT.Selection, menuListener);
            statisticItem = new MenuItem(menu, SWT.PUSH);
            statisticItem.setID(4);
            statisticItem.addListener(SWT.Selection, menuListener);
            exportItem = new MenuItem(menu, SWT.PUSH);
            exportItem.setID(5);
            exportItem.addListener(SWT.Selection, menuListener);
            partialsItem = new MenuItem(menu, SWT.PUSH);
            partialsItem.setID(11);
            partialsItem.addListener(SWT.Selection, menuListener);
            informationItem = new MenuItem(menu, SWT.PUSH);
            informationItem.setID(9);
            informationItem.addListener(SWT.Selection, menuListener);
            logoutItem = new MenuItem(menu, SWT.PUSH);
            logoutItem.setID(10);
            logoutItem.addListener(SWT.Selection, menuListener);
            new MenuItem(menu, SWT.SEPARATOR);
            settingsItem = new MenuItem(menu, SWT.PUSH);
            settingsItem.setID(12);
            settingsItem.addListener(SWT.Selection, menuListener);
            new MenuItem(menu, SWT.SEPARATOR);
            appLanguageItem = new MenuItem(menu, SWT.CASCADE);
            Menu languageMenu = new Menu(parentShell, SWT.DROP_DOWN);
            appLanguageItem.setMenu(languageMenu);

            Map<String, SurveyTitle> languages = translator.getLanguages();
            // Creates one radio item per entry in the translator's language map, in the map's
            // iteration order.
            for (String lang : languages.keySet()) {
                SurveyTitle title = languages.get(lang);
                MenuItem langItem = new MenuItem(languageMenu, SWT.RADIO);
                langItem.setData(lang);
                // The "default" entry takes no title from the map; it is kept in
                // systemDefaultLanguageItem and gets the translated system_default label at the
                // end of this method.
                if (!lang.equals("default")) {
                    langItem.setText(title.getDisplayTitle());
                } else {
                    systemDefaultLanguageItem = langItem;
                }
                // The radio item that matches the active app language starts selected.
                if (translator.getLanguage().equals(lang)) {
                    langItem.setSelection(true);
                }
                langItem.setID(6);
                langItem.addListener(SWT.Selection, menuListener);
            }

            // The survey language submenu starts empty and disabled; rebuildSurveyMenu fills it
            // later.
            surveyLanguageItem = new MenuItem(menu, SWT.CASCADE);
            surveyLanguageItem.setEnabled(false);
            surveyMenu = new Menu(parentShell, SWT.DROP_DOWN);
            surveyLanguageItem.setMenu(surveyMenu);
            new MenuItem(menu, SWT.SEPARATOR);
            quitProgramItem = new MenuItem(menu, SWT.PUSH);
            quitProgramItem.setID(8);
            quitProgramItem.addListener(SWT.Selection, menuListener);

            enableMenu(0);
        }
        // Runs on both paths, so after a language change every label is translated anew.
        mainMenuItem.setText(translator.translateKey("strMenu"));
        selectSurveyItem.setText(translator.translateKey("selectSurvey"));
        showStartTextItem.setText(translator.translateKey("showSurveyStartText"));
        quitSurveyItem.setText(translator.translateKey("quit_survey"));
        statisticItem.setText(translator.translateKey("statistic"));
        exportItem.setText(translator.translateKey("export"));
        partialsItem.setText(translator.translateKey("partials"));
        informationItem.setText(translator.translateKey("menuInformations"));
        logoutItem.setText(translator.translateKey("str_logout"));
        settingsItem.setText(translator.translateKey("menuSettings"));
        appLanguageItem.setText(translator.translateKey("menuAppLanguage"));
        systemDefaultLanguageItem.setText(translator.translateKey("system_default"));
        surveyLanguageItem.setText(translator.translateKey("menuSurveyLanguage"));
        quitProgramItem.setText(translator.translateKey("quitProgram"));
    }

    /**
     * First disables every item except the main menu and quit program. Then the switch enables the
     * set for the given type, and three checks at the end override the result. Example: for type 2
     * with one loaded survey, select survey is enabled by the case and disabled again by the
     * survey count check.
     */
    void enableMenu(int type) {
        selectSurveyItem.setEnabled(false);
        showStartTextItem.setEnabled(false);
        quitSurveyItem.setEnabled(false);
        statisticItem.setEnabled(false);
        exportItem.setEnabled(false);
        partialsItem.setEnabled(false);
        settingsItem.setEnabled(false);
        informationItem.setEnabled(false);
        logoutItem.setEnabled(false);
        appLanguageItem.setEnabled(false);
        surveyLanguageItem.setEnabled(false);

        // Types 0 and 1 also empty the survey language submenu, and 3 enables only quit survey.
        // Types 2 and 4 to 9 each enable a different set, with logout only through
        // enableLogoutItem. Any other value logs a warning and leaves everything disabled apart
        // from the checks below.
        switch (type) {
            case 0:
                clearSurveyMenu();
                break;
            case 1:
                clearSurveyMenu();
                selectSurveyItem.setEnabled(true);
                break;
            case 2:
                selectSurveyItem.setEnabled(true);
                statisticItem.setEnabled(true);
                exportItem.setEnabled(true);
                informationItem.setEnabled(true);
                partialsItem.setEnabled(true);
                settingsItem.setEnabled(true);
                enableLogoutItem();
                break;
            case 3:
                quitSurveyItem.setEnabled(true);
                break;
            case 4:
                selectSurveyItem.setEnabled(true);
                showStartTextItem.setEnabled(true);
                exportItem.setEnabled(true);
                informationItem.setEnabled(true);
                partialsItem.setEnabled(true);
                settingsItem.setEnabled(true);
                enableLogoutItem();
                break;
            case 5:
                selectSurveyItem.setEnabled(true);
                showStartTextItem.setEnabled(true);
                statisticItem.setEnabled(true);
                exportItem.setEnabled(true);
                partialsItem.setEnabled(true);
                settingsItem.setEnabled(true);
                enableLogoutItem();
                break;
            case 6:
                selectSurveyItem.setEnabled(true);
                showStartTextItem.setEnabled(true);
                statisticItem.setEnabled(true);
                informationItem.setEnabled(true);
                partialsItem.setEnabled(true);
                settingsItem.setEnabled(true);
                enableLogoutItem();
                break;
            case 7:
                selectSurveyItem.setEnabled(true);
                showStartTextItem.setEnabled(true);
                statisticItem.setEnabled(true);
                informationItem.setEnabled(true);
                exportItem.setEnabled(true);
                settingsItem.setEnabled(true);
                enableLogoutItem();
                break;
            case 8:
                selectSurveyItem.setEnabled(true);
                showStartTextItem.setEnabled(true);
                statisticItem.setEnabled(true);
                exportItem.setEnabled(true);
                informationItem.setEnabled(true);
                partialsItem.setEnabled(true);
                settingsItem.setEnabled(true);
                enableLogoutItem();
                break;
            case 9:
                selectSurveyItem.setEnabled(true);
                showStartTextItem.setEnabled(true);
                statisticItem.setEnabled(true);
                exportItem.setEnabled(true);
                informationItem.setEnabled(true);
                partialsItem.setEnabled(true);
                enableLogoutItem();
                break;
            default:
                CommonUtils.logWarning("enableMenu: undefined type " + type);
                break;
        }

        SurveyConfig appContext = SurveyConfig.getInstance();
        // With at most one survey there is nothing to choose, so select survey stays disabled
        // whatever the type.
        if (appContext.getSurveys().size() <= 1) {
            selectSurveyItem.setEnabled(false);
        }

        Translator translator = Translator.getInstance();
        // The app language submenu is enabled for every type, including 0, as soon as there is
        // more than one language.
        if (translator.getLanguages().size() > 1) {
            appLanguageItem.setEnabled(true);
        }

        // Enabled whenever the submenu has items; types 0 and 1 cleared it above, so for them it
        // stays disabled.
        if (surveyMenu.getItems().length >= 1) {
            surveyLanguageItem.setEnabled(true);
        }
    }

    private void enableLogoutItem() {
        SurveyConfig appContext = SurveyConfig.getInstance();
        // Logout is offered only when the runner has an interviewer with a non-zero id;
        // confirmLogout sets the interviewer to null, so the item stays disabled after a logout.
        if (appContext.getRunner().interviewer == null || appContext.getRunner().interviewer.id == 0) {
            return;
        }
        logoutItem.setEnabled(true);
    }

    /**
     * Builds the system description that is kept in the app context as systemInfo, and restores
     * the export settings saved earlier.
     */
    final void initSession() {
        SystemInfo systemInfo = new SystemInfo();
        systemInfo.setOsName(null);
        // The layout is the OS name, then in brackets the OS version, the Java runtime version and
        // the CPU architecture: "name (version, Java: runtime arch)".
        systemInfo.osDescription = String.format(
                "%s (%s, Java: %s %s)",
                System.getProperty("os.name"),
                System.getProperty("os.version"),
                System.getProperty("java.runtime.version"),
                System.getProperty("os.arch")
        );
        // If the host name cannot be resolved, the stack trace is printed and sysName stays unset;
        // the session still starts.
        try {
            systemInfo.setSysName(InetAddress.getLocalHost().getHostName());
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        SurveyConfig appContext = SurveyConfig.getInstance();
        Preferences preferences = getPreferences();
        systemInfo.setUserName(preferences.get("appName", null));
        // File.lastModified returns 0 when containedSurvey.md5 does not exist, so installedTime is
        // 0 until that file is written.
        systemInfo.setInstalledTime(new File(appContext.getBaseDir(), "containedSurvey.md5").lastModified());
        systemInfo.setAppLabel("desktop");
        appContext.systemInfo = systemInfo;
        // Restores the export choices that startExport saved; without saved values the location is
        // "local" and the limitation "all".
        appContext.exportLocation = preferences.get("pref_export_location", "local");
        appContext.exportLimitation = preferences.get("pref_export_limitation", "all");
    }

    final void startSurveyFlow() {
        SurveyConfig appContext = SurveyConfig.getInstance();
        // Settings and the survey list are reloaded on every call.
        appContext.readSettingsXml();
        appContext.loadSurveys();
        // Exactly one survey is opened directly; none or several lead to the selection page.
        if (appContext.getSurveys().size() == 1) {
            appContext.setCurrentSurvey(appContext.getSurveys().get(0));
            showSurveyScreen();
        } else {
            showSelectSurvey();
        }
    }

    void showSurveyScreen() {
        // Each call replaces screens with a new SurveyController, so the methods that use screens
        // work only after this has run at least once.
        screens = new SurveyController(this);
        screens.startSurveyExtraction();
    }

    final void showSelectSurvey() {
        SurveyConfig appContext = SurveyConfig.getInstance();
        // changeAppLanguage redraws this page when it finds this state.
        appContext.setState(AppState.selectSurvey);
        appContext.loadSurveys();
        // Type 0 leaves quit program enabled, plus app language when there are several languages.
        enableMenu(0);
        PageTemplates pageTemplates = new PageTemplates();
        String pageContent = pageTemplates.surveySelectPage();
        // The page is written to the file named by getIndexUrl and then loaded from disk by URL,
        // not set as text.
        pageContent = CommonUtils.fixMultimediaPaths(pageContent);
        String pagePath = appContext.getIndexUrl();
        CommonUtils.writeTextFile(pagePath, pageContent);
        pagePath = "file:///" + pagePath;
        browser.setUrl(pagePath);
    }

    final void refreshScreen() {
        // Delegates to the controller; screens must already exist.
        screens.showInSurvey();
    }

    /**
     * Rebuilds the survey language submenu.
     */
    void rebuildSurveyMenu() {
        // Starts from an empty submenu, so repeated calls add no duplicate items.
        clearSurveyMenu();
        SurveyConfig appContext = SurveyConfig.getInstance();
        // The entries come from the runner's pageHistory map of code to SurveyTitle. When it is
        // empty the method returns with the submenu empty and the item's enabled state unchanged.
        Map<String, SurveyTitle> surveyTitles = appContext.getRunner().pageHistory;
        if (surveyTitles.size() == 0) {
            return;
        }
        // Uses a fresh MenuListener. Every item gets ID 7 and its code as data, and the item equal
        // to the runner's current language starts selected.
        MenuListener listener = new MenuListener(this);
        for (String surveyCode : surveyTitles.keySet()) {
            SurveyTitle title = surveyTitles.get(surveyCode);
            MenuItem menuItem = new MenuItem(surveyMenu, SWT.RADIO);
            menuItem.setData(surveyCode);
            menuItem.setText(title.getDisplayTitle());
            if (appContext.getRunner().language.equals(surveyCode)) {
                menuItem.setSelection(true);
            }
            menuItem.setID(7);
            menuItem.addListener(SWT.Selection, listener);
        }
        surveyLanguageItem.setEnabled(true);
    }

    private void clearSurveyMenu() {
        // Disposing an item removes it from surveyMenu; getItems returns an array, so the removals
        // do not disturb the loop.
        for (MenuItem menuItem : surveyMenu.getItems()) {
            menuItem.dispose();
        }
    }

    /**
     * Closes the main window.
     */
    final void closeWindow() {
        shell.close();
    }

    /**
     * Changes the survey language.
     */
    void changeSurveyLanguage(String surveyCode) {
        SurveyConfig appContext = SurveyConfig.getInstance();
        // In other states only the stored language changes. The start page and the in-survey page
        // are redrawn at once. The submenu is not rebuilt here, unlike in chooseSurveyLanguage.
        appContext.getRunner().language = surveyCode;
        if (appContext.getState() == AppState.surveyStart) {
            screens.showSurveyStart();
        }
        if (appContext.getState() == AppState.inSurvey) {
            screens.showInSurveyPage();
        }
    }

    /**
     * Changes the application language.
     */
    final void changeAppLanguage(String languageCode) {
        SurveyConfig appContext = SurveyConfig.getInstance();
        Translator translator = Translator.getInstance();
        // The translator is switched before buildMenu(false), so the menu is retitled in the new
        // language; the settings are re-read after the switch. Saving the code lets the
        // constructor restore it at the next start.
        translator.setLanguage(languageCode);
        appContext.readSettingsXml();
        getPreferences().put("pref_default_language_code", languageCode);
        buildMenu(false);
        // Only these four states are redrawn here; any other screen is left as it is.
        if (appContext.getState() == AppState.selectSurvey) {
            showSelectSurvey();
        }
        if (appContext.getState() == AppState.loginMask) {
            screens.showLogin();
        }
        if (appContext.getState() == AppState.statistic) {
            screens.showStatistic();
        }
        if (appContext.getState() == AppState.about) {
            screens.showAbout();
        }
    }

    /**
     * Confirms whether the user wants to quit the survey.
     *
     * @param silent   if false, the survey start page is shown afterwards
     * @param noPrompt skips the confirmation dialog
     * @return true if quit confirmed, false otherwise
     */
    boolean confirmQuitSurvey(boolean silent, boolean noPrompt) {
        SurveyConfig appContext = SurveyConfig.getInstance();
        // The status code and TAN are read before any dialog; the TAN goes into the prompt text.
        int completionStatus = appContext.getRunner().getStatusCode();
        int tan = appContext.getRunner().getTan();
        Translator translator = Translator.getInstance();
        boolean confirm = true;
        // ignoreEvents is cleared while the dialog is open, so the shell losing focus to it does
        // not make CloseListener close the window. The previous value is restored after both
        // confirm and cancel.
        boolean prevIgnore = ignoreEvents;
        ignoreEvents = false;
        // The comment field is filled in with the comment already on the runner's state, with null
        // turned into an empty string.
        String statusText = CommonUtils.nullToEmpty(appContext.getRunner().state.getComment());
        // With noPrompt true no dialog appears, confirm stays true, and the existing comment is
        // kept.
        if (!noPrompt) {
            TextPromptDialog dialog = new TextPromptDialog(shell);
            dialog.setText(translator.translateKey("quit_survey"));
            // Example: with TAN 1234 the message is the translated theTanIs text formatted with
            // "1234", a line break, then the really_quit_survey question.
            String message = translator.translateFormat("theTanIs", new Object[]{String.valueOf(tan)}) + "\n" + translator.translateKey("really_quit_survey");
            dialog.setMessage(message);
            dialog.setSecondaryMessage(translator.translateKey("comment"));
            dialog.setEnteredText(statusText);
            if (!dialog.show()) {
                confirm = false;
            }
            // The entered text is read even after a cancel, but it is used only when the quit is
            // confirmed.
            statusText = dialog.getEnteredText();
        }
        ignoreEvents = prevIgnore;
        if (!confirm) {
            return false;
        }
        // The result is saved only when the status code is 4. A comment is stored only if it has
        // non-blank text, so a blank entry leaves the previous comment in place.
        if (completionStatus == 4) {
            if (statusText.trim().length() > 0) {
                appContext.getRunner().setComment(statusText);
            }
            appContext.getRunner().saveResult();
        }
        // Silent callers such as QuitListener skip the redraw, since the window is about to close.
        if (!silent) {
            screens.showSurveyStart();
        }
        return true;
    }

    final void printDebugInfo() {
        SurveyConfig appContext = SurveyConfig.getInstance();
        CommonUtils.logInfo("debugInfos: State " + appContext.getState());
    }

    final void loadPartial(String tan, String uniqueId) {
        screens.continueSurvey(tan, uniqueId);
    }

    /**
     * Expects JSON such as {"location":"local","limitation":"new"}.
     */
    final void startExport(String jsonParams) {
        String location = "local";
        String limitation = "new";
        ExportFilter filter = ExportFilter.unexported;
        // If parsing fails, fields not yet read keep the defaults above. For example, when only
        // limitation is missing, getString throws after location was set, so location keeps its
        // parsed value and limitation stays "new". The error is logged and the export still runs.
        try {
            JSONObject jsonObject = new JSONObject(jsonParams);
            location = jsonObject.getString("location");
            limitation = jsonObject.getString("limitation");
        } catch (JSONException ex) {
            CommonUtils.logErrorWithMessage("exportStart: ", ex);
        }
        // Both values go into preferences and into the config; initSession restores them at the
        // next start.
        getPreferences().put("pref_export_location", location);
        getPreferences().put("pref_export_limitation", limitation);
        SurveyConfig appContext = SurveyConfig.getInstance();
        appContext.exportLocation = location;
        appContext.exportLimitation = limitation;
        // Only the exact value "new" keeps the unexported filter; anything else, such as "all",
        // exports everything.
        if (!"new".equals(limitation)) {
            filter = ExportFilter.all;
        }
        // Any location other than "local" goes to the remote exporter.
        if ("local".equals(location)) {
            exportLocal(filter);
        } else {
            exportRemote(filter);
        }
    }

    private void exportRemote(ExportFilter filter) {
        SurveyRunner surveyRunner = SurveyConfig.getInstance().getRunner();
        // The Exporter gets the controller and the runner's project, survey and questionnaire ids,
        // and runs on its own thread so the UI is not blocked.
        Exporter exporter = new Exporter(screens, filter, surveyRunner.projectId, surveyRunner.surveyId, surveyRunner.questionnaire.getId());
        Thread exporterThread = new Thread(exporter);
        exporterThread.start();
    }

    private void exportLocal(ExportFilter filter) {
        // ignoreEvents is cleared while the file dialog is open, for the same reason as in
        // confirmQuitSurvey. It is restored before the null check, so a cancel restores it too.
        boolean prevIgnore = ignoreEvents;
        ignoreEvents = false;
        FileDialog dialog = new FileDialog(shell, SWT.SAVE);
        dialog.setFilterExtensions(new String[]{"*.ans", "*.*"});
        Preferences preferences = getPreferences();
        final String PREF_EXPORT_FILTER_PATH = "exportFilterPath";
        // The folder of the last export is remembered under exportFilterPath; on the first export
        // the dialog uses its own default folder.
        String filterPath = preferences.get(PREF_EXPORT_FILTER_PATH, null);
        if (filterPath != null) {
            dialog.setFilterPath(filterPath);
        }
        dialog.setFileName(SurveyConfig.getInstance().getRunner().getAnswerFileName());
        // The runner suggests the file name; open returns the chosen full path, or null on cancel.
        filterPath = dialog.open();
        ignoreEvents = prevIgnore;
        if (filterPath == null) {
            return;
        }
        File exportFile = new File(filterPath);
        // Only the parent folder is saved, for the next dialog.
        preferences.put(PREF_EXPORT_FILTER_PATH, exportFile.getParent());
        SurveyRunner surveyRunner = SurveyConfig.getInstance().getRunner();
        // Same exporter arguments as the remote path, plus the chosen file as target.
        LocalFileExporter exporter = new LocalFileExporter(screens, filter, surveyRunner.projectId, surveyRunner.surveyId, surveyRunner.questionnaire.getId(), exportFile);
        Thread exporterThread = new Thread(exporter);
        exporterThread.start();
    }

    /**
     * Handles language selection.
     *
     * @param language The selected language code.
     * @param submitForm Whether to submit the form after language change.
     */
    void chooseSurveyLanguage(String language, Boolean submitForm) {
        SurveyConfig appContext = SurveyConfig.getInstance();
        // The new language is stored first, so whichever redraw follows uses it. With submitForm,
        // the start page goes through refreshScreen and any other page runs the script sendData();
        // otherwise the current page is redrawn.
        appContext.getRunner().language = language;
        if (submitForm) {
            if (appContext.getState() == AppState.surveyStart) {
                refreshScreen();
            } else {
                screens.runScript("sendData();");
            }
        } else {
            if (appContext.getState() == AppState.surveyStart) {
                screens.showSurveyStart();
            } else {
                screens.showInSurveyPage();
            }
        }
        // Rebuilt on every path, so the submenu's radio selection follows the new language.
        rebuildSurveyMenu();
    }

    void updateAnswerHtml(Integer questionPos, Integer datalistId, String filter, boolean fullMode) {
        TextBuilder sb = new TextBuilder();
        SurveyRunner surveyRunner = SurveyConfig.getInstance().getRunner();
        // Builds and runs one script call. Example: position 3 with html <b class="x"> gives
        // swapInnerHTML('answersQ3',"<b class=\"x\">");.
        sb.append("swapInnerHTML('answersQ");
        sb.append(questionPos);
        sb.append((CharSequence) "',\"");
        Question question = (Question) surveyRunner.questionnaire.questions.get(questionPos);
        String html = surveyRunner.renderDatalistSingle(question, filter, fullMode);
        // Double quotes are escaped and line breaks dropped because the html becomes a
        // double-quoted JavaScript string literal, which may not hold raw newlines.
        html = html.replace("\"", "\\\"").replace("\r\n", "").replace("\n", "");
        sb.append((CharSequence) html).append((CharSequence) "\");");
        screens.runScript(sb.toString());
    }

    void updateDynamicList(String markerId, int questionPos, int datalistId, String filterText) {
        // A null filter does nothing. An empty filter skips text matching, so every item that
        // passes its show-if condition is listed.
        if (filterText == null) {
            return;
        }
        SurveyRunner surveyRunner = SurveyConfig.getInstance().getRunner();
        String assignmentPrefix;
        TextBuilder sb = new TextBuilder();
        ArrayList<String> parts = null;
        // markerId is parsed into question and answer numbers only to read the answer's filter
        // mode.
        QuestionId questionId = new QuestionId(markerId);
        Question question = (Question) surveyRunner.questionnaire.questions.get(questionId.questionNumber);
        Answer answer = (Answer) question.answers.get(questionId.answerNumber);
        int filterType = 0; // 1 means an "all" search, 2 means "all_and"
        if ("all".equals(answer.getFilterMode())) {
            filterType = 1;
        }
        if ("all_and".equals(answer.getFilterMode())) {
            filterType = 2;
        }
        // Modes "all" and "all_and" split the filter on spaces into lower-cased words. "all"
        // matches an item containing any word; "all_and" matches only one containing every word.
        // Any other mode matches values that start with the whole filter text, ignoring case.
        if (filterType == 1 || filterType == 2) {
            // Locale.US keeps lower-casing independent of the default locale; item values are
            // lower-cased the same way below.
            StringTokenizer tokenizer = new StringTokenizer(filterText.toLowerCase(Locale.US), " ");
            parts = new ArrayList<>();
            while (tokenizer.hasMoreTokens()) {
                parts.add(tokenizer.nextToken());
            }
        }
        // The script assigns a single-quoted string to dge('ld<markerId>').innerHTML.
        assignmentPrefix = "dge('ld" + markerId + "').innerHTML = ";
        sb.append(assignmentPrefix);
        // In the Java source \\' yields \' in the script, so the quotes around markerId in the
        // onchange handler do not end the outer single-quoted string. The list shows five rows and
        // floats above the page.
        sb.append((CharSequence) ("'<select style=\"position:absolute;z-index:999;\" size=\"5\" id=\"l" + markerId + "\" onchange=\"selectDynListItem(\\'" + markerId + "\\')\">"));
        int count = 0;
        // Items come from the datalist with id datalistId, evaluated against the question at
        // questionPos. The markerId lookup above is used only to read the filter mode.
        final Map<String, DatalistItem> items = surveyRunner.datalists.get(datalistId).getItems(surveyRunner.questionnaire.questions.get(questionPos));
        for (String key : items.keySet()) {
            DatalistItem item = items.get(key);
            if (!"".equals(filterText)) {
                boolean matches = false;
                // Example with filter "red car": "Red bus" matches under "all" through "red" but
                // not under "all_and"; under any other mode only values starting with "red car",
                // such as "Red car park", match.
                switch (filterType) {
                    case 1:
                        for (String part : parts) {
                            if (item.getValue().toLowerCase(Locale.US).contains(part)) {
                                matches = true;
                            }
                        }
                        break;
                    case 2:
                        boolean allContains = true;
                        for (String part : parts) {
                            if (!item.getValue().toLowerCase(Locale.US).contains(part)) {
                                allContains = false;
                                break;
                            }
                        }
                        if (allContains) {
                            matches = true;
                        }
                        break;
                    default:
                        if (item.getValue().toLowerCase(Locale.US).startsWith(filterText.toLowerCase(Locale.US))) {
                            matches = true;
                        }
                }
                if (!matches) {
                    continue;
                }
            }
            // Items that pass the text filter are listed only if their show-if condition holds for
            // the question at questionPos.
            if (surveyRunner.testCondition(item.getShowIf(), questionPos, CommandType.whatever, null)) {
                count++;
                // Values are escaped for XML first and then for single quotes, because the option
                // text sits inside both HTML and the single-quoted script string.
                sb.append("<option>").append(CommonUtils.escapeSingleQuote(CommonUtils.escapeXml(item.getValue()))).append("</option>");
            }
        }
        sb.append((CharSequence) "</select>';");
        Translator translator = Translator.getInstance();
        // With no item listed, the whole select is discarded and replaced by a noHits message that
        // hides itself when clicked.
        if (count == 0) {
            sb.clear();
            sb.append(assignmentPrefix);
            sb.append((CharSequence) ("'<div onclick=\"this.style.display=\\'none\\';\">" + translator.translateKey("noHits") + "</div>';"));
        }
        screens.runScript(sb.toString());
    }

    final void showStatistic() {
        SurveyConfig appContext = SurveyConfig.getInstance();
        // The runner's survey is reset before the statistic screen is shown.
        appContext.getRunner().resetSurvey();
        screens.showStatistic();
    }

    final void confirmLogout() {
        Translator translator = Translator.getInstance();
        // ignoreEvents is cleared during the prompt, as in confirmQuitSurvey. On confirmation the
        // interviewer is removed and the login screen is shown.
        boolean prevIgnore = ignoreEvents;
        ignoreEvents = false;
        if (confirm(translator.translateKey("str_logout"), translator.translateKey("str_logout_message"))) {
            SurveyConfig appContext = SurveyConfig.getInstance();
            appContext.getRunner().interviewer = null;
            screens.showLogin();
        }
        ignoreEvents = prevIgnore;
    }

    final void generateRandomResults() {
        // Shows a fixed text in the browser, then starts a RandomResultsThread.
        browser.setText("Erzeuge Zufallsergebnisse");
        new RandomResultsThread(this).start();
    }

    @Override
    public void run() {
        // Debug mode is switched off at once. asyncExec queues the ReloadRunnable on the UI thread
        // and returns without waiting, so this may be called from any thread.
        SurveyConfig.getInstance().setDebugMode(false);
        display.asyncExec(new ReloadRunnable(this));
    }

    @Override
    public void refresh() {
        // Logs, then queues a QuotaRefresher on the UI thread in the same way as run.
        CommonUtils.logInfo("extractSurveyTaskExecuted: ");
        display.asyncExec(new QuotaRefresher(this));
    }

    final void startSurveyCheck() {
        // Nothing happens when offline; otherwise SurveyChecker runs on its own thread with this
        // window.
        if (!Utils.isOnline()) {
            return;
        }
        Thread thread = new Thread(new SurveyChecker(this));
        thread.start();
    }

    @Override
    public void onMessage(String message) {
        // Each message is wrapped in a ScriptRunnable and queued on the UI thread.
        display.asyncExec(new ScriptRunnable(this, message));
    }
}
