/*
 * Checks two calls from the page into the program. One fills a date field with today's date; the
 * other sends a message that the program writes to standard output. Standard output is captured
 * before the session starts, so the logged lines can be searched.
 */
package de.evmevik.gui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

/** J17: the page asks the program for the date ("currentDatetime") and has its messages logged ("alert", "log"). */
class PageHelpersTest {

    @Test
    void theDateButtonGetsTodayAndPageMessagesAreLogged() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        // Copies every write both into the buffer and onto the real console, so the output stays
        // visible while the test reads it.
        System.setOut(new PrintStream(out, true) {
            @Override
            public void write(byte[] b, int off, int len) {
                super.write(b, off, len);
                console.write(b, off, len);
            }
        });
        GuiSession session = GuiSession.start();
        session.waitUntil(() -> session.eval("return document.getElementById('password') != null").equals(true), 60);
        session.click("$('#username').val('1'); $('#password').val('demo1234'); checkLogin();");
        session.waitUntil(() -> session.eval("return document.getElementById('btnStart') != null").equals(true), 30);

        // to page 3 of the contained survey, where Q4A4 is a date field with a button
        session.click("$('#btnStart').click();");
        session.waitUntil(() -> session.eval("return document.getElementById('r2') != null").equals(true), 30);
        session.click("$('#r2').click(); $('#btnContinue').click();");
        session.waitUntil(() -> session.eval("return document.getElementById('Q2A1') != null").equals(true), 30);
        session.click("$('#Q2A1').click(); $('#btnContinue').click();");
        session.waitUntil(() -> session.eval("return document.getElementById('iQ4A4') != null").equals(true), 30);

        // The button next to the date field asks the program for the date, and the field then
        // holds it as dd.MM.yyyy.
        session.click("$('#iQ4A4').parent().find('input[type=button]').click();");
        String today = new SimpleDateFormat("dd.MM.yyyy").format(new Date());
        session.waitUntil(() -> today.equals(session.eval("return $('#iQ4A4').val();")), 10);

        // A JavaScript number reaches Java as a Double, so 42 is logged as 42.0. Each argument is
        // logged with its class name.
        session.click("sendNSCommand('alert', 'page message', 42);");
        session.waitUntil(() -> out.toString().contains("java.lang.String: page message"), 10);
        assertTrue(out.toString().contains("java.lang.Double: 42.0"));
        session.close();
    }
}
