/*
 * Sends each menu selection to a MainWindow action chosen by the menu item's numeric id. Ids 1 to
 * 12 open screens, change languages, quit or log out. Ids 30 to 36 show build info, print debug
 * info, toggle flags, generate random results, request garbage collection or throw an error. Any
 * other id is only printed to standard output.
 */
package de.evmevik.gui;

import de.evmevik.survey.BuildInfo;
import de.evmevik.survey.SurveyConfig;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MenuItem;

class MenuListener implements Listener {

  final MainWindow window;

  MenuListener(MainWindow window) {
    this.window = window;
  }

  @Override
  public void handleEvent(Event event) {
    // The cast requires that this listener is attached only to MenuItem widgets.
    MenuItem item = (MenuItem) event.widget;
    int id = item.getID();
    switch (id) {
      case 1:
        window.showSelectSurvey();
        break;

      case 2:
        window.screens.showSurveyStart();
        break;

      case 3:
        window.confirmQuitSurvey(false, false);
        break;

      case 4:
        window.screens.showStatistic();
        break;

      case 5:
        window.screens.startExport("", "");
        break;

      case 6:
        // Radio menu items fire for both the item being deselected and the one being selected. The
        // check acts only on the newly selected item, whose data holds the language as a String.
        if (item.getSelection()) {
          window.changeAppLanguage((String) item.getData());
        }
        break;

      case 7:
        if (item.getSelection()) {
          window.changeSurveyLanguage((String) item.getData());
        }
        break;

      case 8:
        window.closeWindow();
        break;

      case 9:
        window.screens.showAbout();
        break;

      case 10:
        window.confirmLogout();
        break;

      case 11:
        window.screens.showPartials("");
        break;

      case 12:
        window.screens.showSettings();
        break;

      case 30:
        window.browser.setText(BuildInfo.render());
        break;

      case 31:
        window.printDebugInfo();
        break;

      case 32:
        // The window's ignoreEvents flag follows the check state of the item.
        window.ignoreEvents = item.getSelection();
        break;

      case 33:
        // The preference is saved and also copied into the SurveyConfig singleton, so the stored
        // setting and the running setting agree.
        window.getPreferences().putBoolean("pref_autostart_survey", item.getSelection());
        SurveyConfig.getInstance().autostartSurvey = item.getSelection();
        break;

      case 34:
        window.generateRandomResults();
        break;

      case 35:
        System.gc();
        break;

      case 36:
        // The RuntimeException leaves handleEvent and travels up through SWT's event dispatch.
        throw new RuntimeException("Ein selbst getriggerter Error!");

      default:
        System.out.println("unimplemented Menu-ID " + id);
        break;
    }
  }
}
