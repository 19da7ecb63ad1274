/*
 * Decides whether the shell may close. With ignoreEvents set it always may; otherwise the user
 * must confirm, through the survey quit dialog while in a survey and a generic quit prompt
 * elsewhere.
 */
package de.evmevik.gui;

import de.evmevik.survey.SurveyConfig;
import de.evmevik.survey.AppState;
import de.evmevik.survey.Translator;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

class QuitListener implements Listener {
    final SurveyConfig app;
    final MainWindow window;

    QuitListener(MainWindow window, SurveyConfig app) {
        this.window = window;
        this.app = app;
    }

    public void handleEvent(Event event) {
        if (window.ignoreEvents) {
            event.doit = true;
        } else {
            Translator translator = Translator.getInstance();
            if (app.getState() == AppState.inSurvey) {
                // Passing silent true skips redrawing the start page on a closing window.
                event.doit = window.confirmQuitSurvey(true, false);
            } else {
                event.doit = window.confirm(
                        translator.translateKey("really_quit_application_title"),
                        translator.translateKey("really_quit_application")
                );
            }
        }
    }
}
