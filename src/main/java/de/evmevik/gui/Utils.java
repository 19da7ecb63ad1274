/*
 * Static desktop helpers: timestamped console logging, classpath resource loading, file paths
 * under the configured base directory, string preferences kept through java.util.prefs, and locale
 * parsing. Several methods return fixed values.
 */
package de.evmevik.gui;

import de.evmevik.survey.Platform;
import de.evmevik.survey.SurveyConfig;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.prefs.Preferences;

public class Utils {

	public static final Platform platform = Platform.desktop;
	
	public static void log(String message) {
		// A new SimpleDateFormat is made on each call, because the class is not thread-safe and
		// log may be called from several threads.
		SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss.SSS");
		System.out.println(String.format(Locale.US, "%s - %s", format.format(System.currentTimeMillis()), message));
	}

	public static InputStream getResourceStream(String path) {
		// The leading slash makes the path relative to the classpath root, so "pages/a.html" is
		// loaded as "/pages/a.html".
		return Utils.class.getResourceAsStream(String.format("/%s", path));
	}

	public static int getUnknownCode() {
		return -1;
	}
	
	public static boolean isOnline() {
		Utils.log("StaticsExplicite.isOnline is still unimplemented");
		return true;
	}
	
	/**
	 * Builds baseDir/tmp/directory/fileName when temporary is true, and
	 * baseDir/files/directory/fileName otherwise; no directories are created.
	 */
	public static File getFile(String directory, String fileName, boolean temporary) {
		return new File(new File(new File(SurveyConfig.getInstance().getBaseDir(), temporary ? "tmp" : "files"), directory), fileName);
	}

	public static void cleanup(File file) {
	}
	
	private static Preferences prefs;
	
	/**
	 * Created lazily on first use; synchronized so that concurrent callers get the same node.
	 */
	private static synchronized Preferences getPrefs() {
		if(prefs == null) {
			// Replacing dots with slashes turns the name into a path of nested nodes under the
			// user root.
			String node = "de.evmevik.mobilingressv3_1".replace(".", "/");
			prefs = Preferences.userRoot().node(node);
		}
		return prefs;
	}
	
	/**
	 * Returns defaultValue when the key has no stored value.
	 */
	public static String getPref(String name, String defaultValue) {
		return getPrefs().get(name, defaultValue);
	}
	
	public static void setPref(String name, String value) {
		getPrefs().put(name, value);
	}
	
	public static String getBuildInfo() {
		return "";
	}
	
	/**
	 * Parses an IETF language tag, so "de-DE" gives German for Germany; ill-formed parts are
	 * dropped rather than throwing.
	 */
	public static Locale toLocale(String tag) {
		return Locale.forLanguageTag(tag);
	}
}
