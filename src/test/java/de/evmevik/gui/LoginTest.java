/*
 * Drives the login page through a failed login, a successful one and a logout. After each step it
 * checks both the page and the runner's current interviewer. The interviewer is null before login
 * and after logout.
 */
package de.evmevik.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.evmevik.survey.SurveyConfig;
import de.evmevik.survey.Translator;

import org.junit.jupiter.api.Test;

/** J4: the login page refuses a wrong password and accepts the right one; logout asks and returns to it. */
class LoginTest {

    private static void logIn(GuiSession session, String user, String password) {
        // The values go into single-quoted JavaScript strings, so the users and passwords given
        // here contain no quotes.
        session.eval("$('#username').val('" + user + "'); $('#password').val('" + password + "'); return null;");
        session.click("$('#btnLogin').click();");
    }

    @Test
    void wrongPasswordIsRefusedRightOneOpensTheStartPageAndLogoutReturnsToLogin() throws Exception {
        GuiSession session = GuiSession.start();
        session.waitUntil(() -> session.eval("return document.getElementById('password') != null").equals(true), 60);

        // User 2 with another user's password must be refused.
        logIn(session, "2", "demo1234");   // anna with demo's password
        session.waitUntil(() -> session.eval("return $('#password').hasClass('error')").equals(true), 30);
        // A refused login marks the password field as an error and empties it, and sets no
        // interviewer.
        assertEquals("", session.eval("return $('#password').val()"));
        assertNull(SurveyConfig.getInstance().getRunner().interviewer);

        logIn(session, "2", "anna5678");
        session.waitUntil(() -> session.eval("return $('#btnStart').is(':visible')").equals(true), 60);
        assertEquals("anna", SurveyConfig.getInstance().getRunner().interviewer.login);

        // Menu 10 logs out only after the confirmation dialog is accepted. The dialog's text must
        // contain the translated logout message.
        session.menu(10);
        String dialog = session.answerDialog(null, true);
        assertTrue(dialog.contains(Translator.getInstance().translateKey("str_logout_message")), dialog);
        session.waitUntil(() -> session.eval("return document.getElementById('password') != null").equals(true), 30);
        assertNull(SurveyConfig.getInstance().getRunner().interviewer);
    }
}
