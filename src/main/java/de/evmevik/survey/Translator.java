/*
 * Looks up translated texts by key from XML language files, loading each language's file at most
 * once into one key-to-entry table. A single instance is built eagerly and loads the default file.
 * A lookup for a code first loads that file, and for a code with a region it also loads the base
 * language's file. Each lookup tries the exact code, then the base language, then the default
 * texts, and finally returns the key itself with any // comment removed. Language choices come
 * from a separate list file that is read lazily.
 */
package de.evmevik.survey;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import de.evmevik.gui.Utils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Klasse zum übersetzen von Inhalten.
 * 
 */
public class Translator {

	private String language;
	private LinkedHashMap languages;
	/**
	 * Holds each code whose file read was attempted, including failed reads, so a missing file is
	 * not tried again.
	 */
	private final ArrayList loadedLanguages = new ArrayList();
	/**
	 * Maps a text id to one entry that holds the texts of every loaded language; each file adds
	 * its language to existing entries.
	 */
	private final HashMap translatedItems = new HashMap();
	/**
	 * Off by default, so the log helpers do nothing except while readLanguages runs.
	 */
	private boolean logEnabled = false;

	/** singleton instance */
	private static final Translator instance = new Translator();

	private Translator() {
		logDebug("Translation init");
		// Loads the default file before any lookup. The language "default" then means the system
		// language in currentLanguage.
		ensureLanguageLoaded(null);
		this.language = "default";
	}

	public static Translator getInstance() {
		return instance;
	}

	/** Kommentar abschneiden, falls vorhanden */
	private static String stripComment(String key) {

		// Keeps the trimmed part before the first //, so "Next // button" becomes "Next". A key
		// without // is returned untrimmed.
		int pos = key.indexOf("//");
		if (-1 != pos)
			key = key.substring(0, pos).trim();
		return key;

	}

	/** Sprachen auslesen */
	public LinkedHashMap getLanguages() {

		// The list is read once, but the default entry's subtitle is translated again on every
		// call, so it follows the current language.
		if (this.languages == null)
			readLanguages();
		((SurveyTitle) this.languages.get("default")).setSubtitle(translateKey("default-language-name"));
		return this.languages;

	}


	/** Sprach-Definitionen aus der XML-Datei auslesen */
	private void readLanguages() {

		boolean enableLog = true;
		boolean previousLogEnabled = this.logEnabled;
		// Logging is forced on for the read and restored afterwards; every exception is caught, so
		// the restore always runs.
		this.logEnabled = enableLog;

		this.languages = new LinkedHashMap();
		SurveyTitle st = new SurveyTitle("default");
		st.setSubtitle("default");
		// The default entry goes in first, so it exists even when the list file is missing or
		// fails to parse.
		languages.put(st.getId(), st);

		// open the XML document
		try {
			XmlPullParser parser = CommonUtils.openXmlPath("language/translationLanguages.xml");
			int event = parser.getEventType();
			String name = "";
			while (true) {
				switch (event) {
				case XmlPullParser.START_TAG:
					name = parser.getName();
					break;
				}

				// start processing tags
				if (event == XmlPullParser.START_TAG && "language".equals(name)) {
					String language = parser.getAttributeValue(null, "language");
					st = new SurveyTitle(language);
					st.setTitles(/* name */parser.getAttributeValue(null, "name"), /* englishName */
							parser.getAttributeValue(null, "nameEnglish"));
					// An id that is already present replaces the value but keeps its position.
					languages.put(st.getId(), st);
				}

				if (event == XmlPullParser.END_DOCUMENT) {
					break;
				}
				// skip whitespace, etc.
				event = parser.next();
			}
		} catch (XmlPullParserException e) {
			logError("readTranslationLanguages: XmlPullParserException", e);
		} catch (java.io.FileNotFoundException e) {
			// ignorieren
		} catch (java.io.IOException e) {
			logError("readTranslationLanguages: IOException", e);
		} catch (Exception e) {
			logError("readTranslationLanguages: OTHER Exception", e);
		}
		this.logEnabled = previousLogEnabled;
	}

	/** derzeit gesetzter Sprachcode */
	public String getLanguage() {
		return this.language;
	}

	/** Sprachcode setzen */
	public void setLanguage(String code) {
		this.language = code;
	}

	/** Übersetzen anfordern */
	public String translateKey(String key) {
		// Both translateKey and translatePlural resolve "default" to the system language before
		// the lookup.
		String code = currentLanguage();
		return translateIn(code, key);
	}

	public String translatePlural(String key, int count) {
		String code = currentLanguage();
		return translatePluralIn(code, key, count);
	}

	/** Übersetzen anfordern */
	public String translateIn(String code, String key) {

		ensureLanguageLoaded(code);

		TranslationEntry item = (TranslationEntry) translatedItems.get(key);
		if (item == null) {
			logDebug(String.format("key does not exist in translations: %s", key));
			return stripComment(key);
		}

		String translation = lookupTranslation(code, key, item.texts);

		if (translation == null) {
			return stripComment(key);
		}
		return translation;

	}

	public String translatePluralIn(String code, String key, int count) {

		ensureLanguageLoaded(code);
		TranslationEntry item = (TranslationEntry) translatedItems.get(key);

		if (item == null) {
			logDebug(String.format("Translation: key does not exist in translations: %s", key));
			return stripComment(key);
		}

		HashMap textMap;
		// Only a count of exactly 1 uses the singular texts; 0, negative numbers and all other
		// counts use plural.
		if (count == 1) {
			textMap = item.singular;
		} else {
			textMap = item.plural;
		}

		String translation = lookupTranslation(code, key, textMap);

		// Without a matching singular or plural text, the plain text is returned unformatted.
		if (translation == null) {
			// fallback
			return translateIn(code, key);
		}

		// A plural text "%d answers" with a count of 3 gives "3 answers".
		return String.format(translation, count);

	}

	public String translateFormat(String key, Object... args) {

		String code = currentLanguage();
		return translateFormatIn(code, key, args);
	}

	public String translateFormatIn(String code, String key, Object... args) {

		String result = translateIn(code, key);
		try {
			// If the text does not fit the args, for example %d given a string, the unformatted
			// translation is returned and the error is logged.
			result = String.format(result, args);
		} catch (Exception e) {
			result = translateIn(code, key);
			logError(result, e);
		}
		return result;
	}

	@Override
	public String toString() {

		return super.toString() + //
				"\nalreadyReadLanguageFiles (" + loadedLanguages.size() + ") " + this.loadedLanguages + //
				"\ntranslatedItems (" + translatedItems.size() + ") " + translatedItems.keySet();
	}

	/**
	 * XML-Datei der Sprache einlesen
	 * 
	 * @param code
	 *            Sprachcode oder "default"
	 */
	private void readTranslationFile(String code) throws XmlPullParserException, IOException {

		// open the XML document
		XmlPullParser parser;
		// "default" reads language/language.xml; any other code reads
		// language/language_<code>.xml.
		if ("default".equals(code)) {
			parser = CommonUtils.openXmlPath("language/language.xml");
		} else {
			parser = CommonUtils.openXmlPath("language/language_" + code + ".xml");
		}

		int event = parser.getEventType();
		String name = "";
		String textType = null;
		TranslationEntry item = null;

		while (true) {

			switch (event) {
			case XmlPullParser.START_TAG:
				// Tag names are lowercased, so matching ignores case. name keeps the most recent
				// start tag, which places text events under it.
				name = parser.getName().toLowerCase(Locale.US);
				break;
			}

			// start processing tags
			if (event == XmlPullParser.START_TAG && "text".equals(name)) {
				String key = parser.getAttributeValue(null, "id");
				// Ids shared across files reuse one entry, so languages accumulate per key.
				if (this.translatedItems.containsKey(key)) {
					item = (TranslationEntry) this.translatedItems.get(key);
				} else {
					item = new TranslationEntry(this);
					this.translatedItems.put(key, item);
				}
			}

			if (event == XmlPullParser.START_TAG && name.equals("content")) {
				// Read at every content start tag; without a type attribute it is null, and that
				// text goes only into texts.
				textType = parser.getAttributeValue(null, "type");
			}

			if (event == XmlPullParser.TEXT && name.equals("content")) {
				String text = parser.getText();
				if (!text.trim().equals("")) {
					// Only the first non-blank content for a code fills texts, while a later
					// singular or plural content overwrites an earlier one of the same type.
					if (item.texts.get(code) == null) {
						item.texts.put(code, text);
					}
					if (textType != null) {
						if ("singular".equals(textType)) {
							item.singular.put(code, text);
						} else if ("plural".equals(textType)) {
							item.plural.put(code, text);
						}
					}
				}
			}

			if (event == XmlPullParser.END_DOCUMENT) {
				break;
			}
			// skip whitespace, etc.
			event = parser.next();
		}
	}

	private void logDebug(String text) {
		if (!logEnabled) {
			return;
		}
		CommonUtils.logInfo(text);
	}

	private void logWarning(String text) {
		if (!logEnabled) {
			return;
		}
		CommonUtils.logWarning(text);
	}

	private void logError(String message, Throwable ex) {
		if (!logEnabled) {
			return;
		}
		CommonUtils.logErrorWithMessage(message, ex);
	}

	private void logException(Throwable ex) {
		if (!logEnabled) {
			return;
		}
		CommonUtils.logError(ex);
	}

	/** sicherstellen, dass die Sprachdatei geladen wurde */
	private void ensureLanguageLoaded(String code) {
		if (code == null) {
			code = "default";
		}
		if (loadedLanguages.contains(code)) {
			return;
		}
		// For a code whose parsed locale has a country, the base language is loaded first so that
		// lookupTranslation can fall back to it.
		if (code.contains("-")) {
			Locale locale = Utils.toLocale(code); // translate "en-language"
			// to "en"
			if (!"".equals(locale.getCountry())) {
				// ensure that fallback language is loaded, too
				ensureLanguageLoaded(locale.getLanguage());
			}
		}
		logDebug(String.format("Translation: reading %s", code));
		try {
			readTranslationFile(code);
		} catch (FileNotFoundException ex) {
			logWarning(String.format("Language: Datei nicht gefunden: %s", ex.getMessage()));
		} catch (XmlPullParserException | IOException ex) {
			logException(ex);
		}
		// Recorded after the attempt even when reading failed.
		loadedLanguages.add(code);
	}

	/** Übersetzung in speziefischer und allgemeiner Sprache finden */
	private String lookupTranslation(String code, String key, HashMap map) {

		String translation = (String) map.get(code);
		// For "default", the map's own value is final; other codes fall back further.
		if (translation == null && !"default".equals(code)) {
			// translation does not exist in current language
			logDebug(String.format("Translation: not translated in %s: %s", code, key));

			// The base-language step applies only to hyphenated codes whose parsed locale has a
			// country.
			if (code.contains("-")) { // translate "en-language" to "en"
				Locale locale = Utils.toLocale(code);
				if (!"".equals(locale.getCountry())) {
					translation = (String) map.get(locale.getLanguage());
					if (translation != null) {
						logDebug(String.format("Translation: verwende %s für %s", locale.getLanguage(), key));

					}
				}
			}
			if (translation == null) { // use default language
				translation = (String) map.get("default");
			}
		}
		return translation;
	}

	private String currentLanguage() {
		String code = this.language;
		if (!code.equals("default")) {
			return code;
		}
		// The JVM default locale's language, for example de, is used and its file is loaded; texts
		// missing there fall back to the default file.
		code = Locale.getDefault().getLanguage();
		return code;
	}
}
