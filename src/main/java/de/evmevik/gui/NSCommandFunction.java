package de.evmevik.gui;

import de.evmevik.survey.CommonUtils;
import de.evmevik.survey.DateFormatter;
import de.evmevik.survey.Interviewer;
import de.evmevik.survey.SurveyConfig;
import de.evmevik.survey.SurveyExtractor;
import de.evmevik.survey.SurveyInfo;
import de.evmevik.survey.Translator;

import java.util.ArrayList;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;

/**
 * Function callable from the page: the action name comes first, then its arguments. The browser
 * passes numbers as Double, strings as String and booleans as Boolean, so each cast below depends
 * on what the calling script sends.
 */
class NSCommandFunction extends BrowserFunction {

  final MainWindow window;

  public NSCommandFunction(MainWindow window, Browser browser, String name) {
    super(browser, name);
    this.window = window;
  }

  @Override
  public Object function(Object[] arguments) {
    SurveyConfig config = SurveyConfig.getInstance();

    String action = (String) arguments[0];

    // Any exception, such as a bad cast, a missing argument or an unparsable number, is printed,
    // and the page receives null.
    try {
      switch (action) {
        case "alert":
        case "log":
          CommonUtils.logInfo("ALERT:");
          for (int i = 1; i < arguments.length; i++) {
            Object value = arguments[i];
            if (value != null) {
              CommonUtils.logInfo(value.getClass().getName() + ": " + value.toString());
            }
          }
          break;

        // count arrives as a Double and is truncated for the plural form, e.g. 3.0 gives 3.
        case "deleteSurveysConfirmationString":
          Double count = (Double) arguments[1];
          Translator t = Translator.getInstance();
          return t.translatePlural("str_delete_x_surveys", count.intValue());

        case "deleteSurveys":
          ArrayList<SurveyInfo> surveys = config.getSurveys();
          // A comma-separated list of indexes into the survey list, e.g. "0,2" marks the first and
          // third survey.
          String ids = (String) arguments[1];
          String[] split = ids.split(",");

          // mark the selected surveys first, then remove them from the end of the list
          for (String id : split) {
            surveys.get(CommonUtils.parseIntOrZero(id)).enabled = true;
          }

          // Walking backwards keeps the indexes of the not-yet-visited entries valid while entries
          // are removed.
          for (int i = surveys.size() - 1; i >= 0; i--) {
            if (surveys.get(i).enabled) {
              config.deleteSurvey(surveys.get(i));
              surveys.remove(i);
            }
          }
          window.showSelectSurvey();
          break;

        case "selectSurvey":
          // The index arrives as a Double, e.g. 2.0 selects the third survey.
          Double id = (Double) arguments[1];
          SurveyInfo info = config.getSurveys().get(id.intValue());
          config.setCurrentSurvey(info);
          window.showSurveyScreen();
          break;

        // User "0" and a null password are always rejected. Any other user must parse as an
        // integer key into interviewers; a non-numeric user throws and the page gets null. A
        // matching md5 hash makes that interviewer current.
        case "checkLogin": {
          String benutzer = (String) arguments[1];
          String passwort = (String) arguments[2];

          if ("0".equals(benutzer)) return false;

          if (passwort == null) {
            return false;
          }

          Interviewer interviewer = config.getRunner().interviewers.get(Integer.valueOf(benutzer));
          if (interviewer.passwordHash.equals(CommonUtils.md5(passwort))) {
            config.getRunner().interviewer = interviewer;
            return true;
          }
          return false;
        }

        case "loginOk":
          window.screens.showSurveyStart();
          break;

        case "surveyStart":
          window.screens.runScript("waitCursor()");
          window.refreshScreen();
          break;

        case "surveyBack":
          window.screens.runScript("waitCursor()");
          window.screens.resumeSurvey();

          break;

        // A finished runner returns to the start screen without uploading. Otherwise arguments[1]
        // is handed to uploadAsync.
        case "results":
          window.screens.runScript("waitCursor()");

          if (config.getRunner().isFinished()) {
            window.screens.showSurveyStart();
            return null;
          }

          window.screens.uploadAsync((String) arguments[1]);

          break;

        case "deleteResults": {
          // Event ignoring is turned off while the confirm dialog is open and restored afterwards,
          // whatever the answer.
          final boolean prevIgnore = window.ignoreEvents;
          window.ignoreEvents = false;
          Translator translator = Translator.getInstance();
          boolean del =
              window.confirm(translator.translateKey("btnDeleteResults"),
                              translator.translateKey("really_delete_results"));
          if (del) {
            window.showStatistic();
          }
          window.ignoreEvents = prevIgnore;
          break;
        }

        // These ids arrive as strings because the renderer quotes them, so Integer.valueOf parses
        // them. The non-Key variants pass an empty filter.
        case "showDynamicDataList":
          window.updateDynamicList((String) arguments[1],
                                   Integer.valueOf((String) arguments[2]),
                                   Integer.valueOf((String) arguments[3]),
                                   "");
          break;

        case "showDynamicDataListKey":
          window.updateDynamicList((String) arguments[1],
                                   Integer.valueOf((String) arguments[2]),
                                   Integer.valueOf((String) arguments[3]),
                                   (String) arguments[4]);
          break;

        case "showDynamicDataListSingle":
          // The final flag is true for the initial list request and false for each keystroke.
          window.updateAnswerHtml(Integer.valueOf((String) arguments[1]),
                                  Integer.valueOf((String) arguments[2]),
                                  "",
                                  true);
          break;

        case "showDynamicDataListSingleKey":
          window.updateAnswerHtml(Integer.valueOf((String) arguments[1]),
                                  Integer.valueOf((String) arguments[2]),
                                  (String) arguments[3],
                                  false);
          break;

        case "stopCurrentSurvey":
          window.confirmQuitSurvey(false, (Boolean) arguments[1]);
          break;

        case "chooseOneLanguage":
          window.chooseSurveyLanguage((String) arguments[1], (Boolean) arguments[2]);
          break;

        case "exportReset": {
          config.getRunner().resetExported();
          window.screens.startExport("", "");
          break;
        }

        case "exportStart":
          window.startExport((String) arguments[1]);
          break;

        case "loadPartial":
          window.loadPartial((String) arguments[1], (String) arguments[2]);
          break;

        case "doneLoadingSiteUpdate":
          config.getRunner().startUpdateCheck();
          break;

        case "skipUpdateCheck":
          config.getRunner().markUpdateCheckSkipped();
          window.screens.handleEmptyMessage(52);
          break;

        case "showPartials":
          window.screens.showPartials("");
          break;

        case "doSurveyUpdateInit":
          window.screens.startSurveyUpdate();
          break;

        case "doSurveyUpdate": {
          CommonUtils.logInfo("doSurveyUpdate");
          DatalistInputRenderer runner = config.getRunner();
          runner.startUpdateDownload();
          break;
        }

        case "saveSettings":
          config.saveSettings((String) arguments[1]);
          window.screens.showSettings();
          break;

        case "currentDatetime":
          // Returns the formatted value to the page. InputHtml's helper button writes it straight
          // into the field.
          return DateFormatter.format((String) arguments[1]);

        // Long-running tasks get their own thread so this browser callback returns at once.
        case "startExtractSurveyTask": {
          Thread extractThread = new Thread(new SurveyExtractor(window, window.screens));
          extractThread.start();
          break;
        }

        case "startRefreshQuotasTask":
          Thread thread = new RefreshQuotasThread(this, config);
          thread.start();
          break;

        case "checkSurveysState": {
          window.startSurveyCheck();
          break;
        }
        default:
          System.out.println("undefined command " + action);
          break;
      }
    } catch (Exception e) {
      System.err.println("Window01.SendNSCommand");
      e.printStackTrace();
    }
    return null;
  }
}
