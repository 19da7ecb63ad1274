package de.evmevik.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** J15, program language: menu 6 switches the menus and the page; the language files hold every key the code translates. */
class ProgramLanguageTest {

    @Test
    void theLanguageMenuSwitchesMenusAndPage() throws Exception {
        GuiSession session = GuiSession.start();
        session.waitUntil(() -> session.eval("return document.getElementById('password') != null").equals(true), 60);

        session.menu(6, "de");
        session.waitForText("Anmelden");
        assertEquals("Menü", session.sync(() -> session.shell.getMenuBar().getItem(0).getText()));
        assertEquals("Einstellungen", session.sync(() -> GuiSession.findItem(session.shell.getMenuBar(), 12).getText()));
        session.click("$('#username').val('1'); $('#password').val('demo1234'); checkLogin();");
        session.waitUntil(() -> session.eval("return document.getElementById('btnStart') != null").equals(true), 30);
        session.menu(12);
        session.waitForText("Position der Schaltflächen");

        session.menu(9);
        session.waitForText("Informationen");
        session.menu(6, "en");
        session.waitForText("Information\n");
        assertEquals("Menu", session.sync(() -> session.shell.getMenuBar().getItem(0).getText()));
        assertEquals("en", Utils.getPref("pref_default_language_code", ""));
        session.close();
    }

    @Test
    void everyLanguageFileHoldsEveryKeyTheCodeTranslates() throws IOException {
        Set<String> keys = new TreeSet<>();
        Pattern call = Pattern.compile("\\btranslate(Key|Plural|Format|Count|In|PluralIn|FormatIn)\\s*\\((\\s*\\w+\\s*,)?\\s*\"([^\"]+)\"");
        try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".java"))::iterator) {
                Matcher m = call.matcher(Files.readString(file));
                while (m.find()) {
                    // translateIn and its kin take the language first, the others the key
                    if ((m.group(1).endsWith("In")) == (m.group(2) != null)) {
                        keys.add(m.group(3));
                    }
                }
            }
        }
        // keys the code passes in variables, and those named in settings.xml
        keys.addAll(Set.of("errorNumeric", "errorInteger", "errorMinLength", "errorMaxLength", "errorDatalist",
                "errorDatalistData", "default-language-name"));
        Matcher content = Pattern.compile("content(_sub)?=\"([^\"]+)\"").matcher(resource("tpl/settings.xml"));
        while (content.find()) {
            keys.add(content.group(2));
        }
        assertTrue(keys.size() > 150, "keys found: " + keys.size());

        Matcher language = Pattern.compile("language=\"([^\"]+)\"").matcher(resource("language/translationLanguages.xml"));
        Set<String> files = new TreeSet<>(Set.of("language/language.xml"));
        while (language.find()) {
            if (Files.exists(Paths.get("src/main/resources/language/language_" + language.group(1) + ".xml"))) {
                files.add("language/language_" + language.group(1) + ".xml");
            }
        }
        assertTrue(files.size() > 1);
        for (String file : files) {
            String xml = resource(file);
            Set<String> missing = new TreeSet<>();
            for (String key : keys) {
                if (!xml.contains("<text id=\"" + key + "\">")) {
                    missing.add(key);
                }
            }
            assertEquals(Set.of(), missing, file);
        }
    }

    private static String resource(String path) throws IOException {
        return new String(Files.readAllBytes(Paths.get("src/main/resources", path)), StandardCharsets.UTF_8);
    }
}
