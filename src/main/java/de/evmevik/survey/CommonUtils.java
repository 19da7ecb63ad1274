/*
 * Static helpers shared by the survey code: number and flag parsing, string escaping, file and
 * asset I/O, logging through Utils.log, and unpacking of survey archives. Survey archives (.suz)
 * are ZIP data read through XorInputStream with key byte 5. readSurveyInfo pulls their info.txt
 * into a SurveyInfo, and extractSurvey unpacks the current survey into its directory. Asset
 * lookups in openXmlPath and loadTemplate first try a name built from md5 of the plain name, read
 * through XorInputStream, and fall back to the plain name. The .xms files that extractSurvey
 * writes are XORed and then GZIP-compressed, the layering that openXmlFile(file, true) undoes.
 */
package de.evmevik.survey;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import de.evmevik.gui.Utils;
import lombok.Lombok;

public class CommonUtils {

    /**
     * Reads line by line, so any line ending becomes \n, and trim() then drops leading and
     * trailing whitespace: "a\r\nb\n" gives "a\nb". Uses the platform default charset and closes
     * the given stream.
     */
    public static String readStream(InputStream inputStream) throws IOException {
        BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = rd.readLine()) != null) {
            sb.append(line).append("\n");
        }
        rd.close();
        return sb.toString().trim();
    }

    /**
     * Returns "" instead of throwing when the file is missing or unreadable, so callers cannot
     * tell an empty file from an absent one.
     */
    public static String readFileText(File baseDir, String subPath) {
        File file = new File(baseDir, subPath);
        String text;
        try {
            text = readFile(file);
        } catch (IOException e) {
            text = "";
        }
        return text;
    }

    /**
     * Gives 32 lowercase hex chars: the md5 of a random UUID string.
     */
    public static String randomId() {
        return md5(UUID.randomUUID().toString());
    }

    public static String readFile(File file) throws IOException {
        try (FileInputStream fileInputStream = new FileInputStream(file)) {
            return readStream(fileInputStream);
        }
    }

    /***
     * rekursiv alle Dateien aus dem Ordner loeschen
     */
    public static void deleteContents(File dir) {
        // listFiles returns null when dir is not a directory or cannot be listed, and the early
        // return makes that a no-op. Only the contents are removed; dir itself is kept.
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isDirectory()) deleteContents(file);
            file.delete();
        }
    }

    /**
     * Only "1", or "true" in any letter case, counts: "TRUE" gives true, while "yes", " true" and
     * null give false.
     */
    public static boolean isFlagSet(String value) {
        if (value != null && "1".equals(value)) return true;
        if (value != null && "true".equals(value.toLowerCase(Locale.US))) return true;
        return false;
    }

    public static String nullToEmpty(String value) {
        if (value == null) value = "";
        return value;
    }

    /**
     * Any failure, including null or surrounding spaces such as " 12", yields null rather than an
     * exception.
     */
    public static Integer parseIntOrNull(String s) {
        Integer i;
        try {
            i = Integer.valueOf(s);
        } catch (Exception e) {
            i = null;
        }
        return i;
    }

    /**
     * Example: "abc" gives 0, so a parsed "0" and a failed parse look the same.
     */
    public static Integer parseIntOrZero(String s) {
        Integer i = parseIntOrNull(s);
        return i != null ? i : 0;
    }


    /**
     * Double.valueOf trims whitespace, so " 1.5 " gives 1.5. For null it throws
     * NullPointerException, which the broad catch also turns into null.
     */
    public static Double parseDoubleOrNull(String s) {
        Double i;
        try {
            i = Double.valueOf(s);
        } catch (Exception e) {
            i = null;
        }
        return i;
    }

    public static Double parseDoubleOrZero(String s) {
        Double d = parseDoubleOrNull(s);
        return d != null ? d : 0;
    }

    /**
     * null counts as false: null and false give 0, true gives 1.
     */
    public static int booleanToInt(Boolean b) {
        return b != null && b ? 1 : 0;
    }

    /**
     * Example: "xml/a.xml" is first looked up as "xml/" plus md5("a.xml"). If that asset exists it
     * is read through XorInputStream with key byte 5; otherwise the plain path is read. With no
     * parent directory the md5 name alone is used. Every Throwable, checked ones included, is
     * rethrown unwrapped through Lombok.sneakyThrow.
     */
    public static XmlPullParser openXmlPath(String path) {
        try {
            File file = new File(path);
            String filename = file.getName();
            filename = md5(filename);
            String subdir = file.getParent();
            if (subdir == null) {
                subdir = filename;
            } else {
                subdir += "/" + filename;
            }
            boolean xor = assetExists(subdir);
            XmlPullParser xpp = XmlPullParserFactory.newInstance().newPullParser();
            InputStream inputStream;
            if (xor) {
                inputStream = Utils.getResourceStream(subdir);
                inputStream = new XorInputStream(inputStream, (byte) 5);
            } else {
                inputStream = Utils.getResourceStream(path);
            }
            // Only the plain branch can reach this with null, since the xor branch always holds a
            // wrapper stream; the missing file is reported by its plain path.
            if (inputStream == null)
                throw new FileNotFoundException(path);
            xpp.setInput(inputStream, "UTF-8");
            return xpp;
        } catch (Throwable th) {
            throw Lombok.sneakyThrow(th);
        }
    }


    /**
     * With xor set, the file is read as GZIP and then through XorInputStream with key byte 5, the
     * reverse of how extractSurvey writes .xms files; otherwise it is read as plain bytes. Checked
     * exceptions in the xor branch come back wrapped in RuntimeException.
     */
    public static XmlPullParser openXmlFile(File file, boolean xor) {
        XmlPullParser xpp;
        try {
            xpp = XmlPullParserFactory.newInstance().newPullParser();
        } catch (XmlPullParserException e) {
            throw new RuntimeException(e);
        }
        if (xor) {
            FileInputStream fin;
            try {
                fin = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new RuntimeException(e);
            }
            GZIPInputStream zip;
            try {
                zip = new GZIPInputStream(fin);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            XorInputStream xorin = new XorInputStream(zip, (byte) 5);
            try {
                xpp.setInput(xorin, "UTF-8");
            } catch (XmlPullParserException e) {
                throw new RuntimeException(e);
            }
        } else {
            try {
                xpp.setInput(new FileInputStream(file), "UTF-8");
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
        return xpp;
    }

    /**
     * Each digest byte becomes two hex digits (0x0a gives "0a"), 32 chars in all; the padding loop
     * keeps bytes below 0x10 from shortening the result. getBytes uses the platform default
     * charset, so non-ASCII input can hash differently on other platforms.
     */
    public static String md5(String t) {
        java.security.MessageDigest md;
        try {
            md = java.security.MessageDigest.getInstance("MD5");
            md.update(t.getBytes());
            byte[] mds = md.digest();
            StringBuilder sb = new StringBuilder();
            for (byte md1 : mds) {
                String s = Integer.toHexString(0xFF & md1);
                while (s.length() < 2) {
                    s = "0" + s;
                }
                sb.append(s);
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new RuntimeException("md5() - no such algorithm", e);
        }
    }


    /**
     * extract all files from the selected survey's suz into the current survey dir
     *
     * @param listener receives the progress, may be null
     */
    synchronized static void extractSurvey(ProgressListener listener) {

        // Being synchronized on the class, two extractions cannot interleave their deletes and
        // writes in the shared current survey dir.
        SurveyConfig cc = SurveyConfig.getInstance();
        // Wiping first keeps files from a previously extracted survey from remaining; img is
        // recreated empty right after.
        deleteContents(cc.getCurrentSurveyDir());
        File imgdir = new File(cc.getCurrentSurveyDir(), "img");
        imgdir.mkdirs();
        FileInputStream fis;
        long maxsize = 0;
        long cursize = 0;
        long lastreport = 0;

        // im ersten Durchlauf erstmal die gesamte Groesse berechnen, damit wir
        // sinnvoll Fortschritt anzeigen koennen
        try {
            // Both passes open the same path, surveysDir/surveyKey.suz, and read it as ZIP through
            // XorInputStream with key byte 5.
            fis = new FileInputStream(cc.getSurveysDir() + "/" + cc.getCurrentSurvey().getSurveyKey() + ".suz");
            ZipInputStream zis = new ZipInputStream(new XorInputStream(fis, (byte) 5));
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                maxsize += ze.getSize();
            }
            zis.close();
            fis.close();

            // und dann nochmal zum Kopieren
            fis = new FileInputStream(cc.getSurveysDir() + "/" + cc.getCurrentSurvey().getSurveyKey() + ".suz");
            // A fresh stream is needed because the first ZipInputStream was consumed and closed.
            zis = new ZipInputStream(new XorInputStream(fis, (byte) 5));
            while ((ze = zis.getNextEntry()) != null) {

                final int BUFFER = 2048;
                int count;
                byte[] data = new byte[BUFFER];
                String filename = ze.getName();

                boolean gzipped = false;
                // options.xml and survey.xml are stored as .xms and written through
                // XorOutputStream and GZIP, so they must later be read with openXmlFile(file,
                // true); every other entry is copied byte for byte.
                if ("options.xml".equals(filename)) {
                    filename = "options.xms";
                    gzipped = true;
                }
                if ("survey.xml".equals(filename)) {
                    filename = "survey.xms";
                    gzipped = true;
                }
                File tmpfile = new File(cc.getCurrentSurveyDir(), filename);
                // Compares canonical paths, so an entry such as "../x", or one resolving through a
                // symlink to somewhere outside the survey dir, is logged and skipped rather than
                // written.
                if (!isInsideDir(cc.getCurrentSurveyDir(), tmpfile)) {
                    logWarning("extractSelectedSurvey: skipping entry outside survey dir: " + ze.getName());
                    continue;
                }
                if (ze.isDirectory()) {
                    tmpfile.mkdirs();
                } else {
                    // Creates parent folders for nested entries like "img/a.png", since a ZIP need
                    // not list directory entries before their files.
                    new File(tmpfile.getParent()).mkdirs();

                    FileOutputStream fos;
                    fos = new FileOutputStream(tmpfile.getPath());
                    GZIPOutputStream gos = null;

                    OutputStream os = fos;
                    if (gzipped) {
                        gos = new GZIPOutputStream(fos);
                        // Data is XORed first and compressed second; openXmlFile(file, true)
                        // decompresses first and XORs second.
                        os = new XorOutputStream(gos, (byte) 5);
                    }
                    BufferedOutputStream out = new BufferedOutputStream(os, BUFFER);
                    while ((count = zis.read(data, 0, BUFFER)) != -1) {
                        cursize += count;
                        // Progress counts bytes across all entries. Example: maxsize 10000 and
                        // cursize 2048 give round(20.48) = 20. A message goes out only when the
                        // rounded value rises, so about 100 at most are sent.
                        long progresspct = Math.round(((double) cursize / maxsize) * (double) 100);
                        if (listener != null && progresspct > lastreport) {
                            lastreport = progresspct;
                            PlaybackOptions m = new PlaybackOptions();
                            // Code 55 marks an extraction-progress message; the percentage is
                            // carried in the percent field.
                            m.what = 55;
                            m.percent = progresspct;
                            listener.handleMessage(m);
                        }
                        out.write(data, 0, count);
                    }
                    out.flush();
                    out.close();
                    if (gzipped) {
                        gos.close();
                    }
                    fos.close();
                }
            }
            zis.close();
            fis.close();
        } catch (FileNotFoundException e) {
            logErrorWithMessage("extractSelectedSurvey: FileNotFoundException", e);
        } catch (IOException e) {
            logErrorWithMessage("extractSelectedSurvey: IOException", e);
        } catch (Exception e) {
            logErrorWithMessage("extractSelectedSurvey: sonstige Exception", e);
        }

    }

    /**
     * The separator suffix keeps a sibling such as /data/survey2 from matching base /data/survey.
     * getCanonicalPath resolves ".." and symlinks first and may throw IOException, which ends the
     * extraction through the caller's catch.
     */
    private static boolean isInsideDir(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.equals(basePath) || filePath.startsWith(basePath + File.separator);
    }

    /**
     * Turns newlines into <br /> except inside <nobreak> blocks. Those blocks are swapped for
     * numbered placeholders, then restored without their tags. Placeholder "...1" is also a prefix
     * of "...10", so they are restored from the highest number down.
     */
    public static void normalizeHtml(TextBuilder html) {
        boolean protect = false;

         ArrayList<String> noBreaks = new ArrayList<String>();

        String NOBREAKPROTECTOR = "MYNOBREAKPROTECTOR55567775";

        if (html.contains("<nobreak>")) {
            protect = true;
            // DOTALL lets a block span newlines, and the reluctant .*? ends each match at the
            // first </nobreak>, so two blocks stay separate.
            Pattern pattern = Pattern.compile("<nobreak>(.*?)</nobreak>", Pattern.DOTALL);
            int pcount = 0;
            // The matcher scans a snapshot string taken before any replacement, so edits to html
            // do not shift its positions. Group 1, the inner text without tags, is what gets
            // restored later.
            final Matcher matcher = pattern.matcher(html.toString());
            while (matcher.find() == true) {
                html.replace(matcher.group(0), NOBREAKPROTECTOR + pcount);
                String text = matcher.group( 1);
                noBreaks.add(text);
                pcount++;
            }
        }

        // Only newlines outside the placeholders are converted. The saved texts keep their raw
        // newlines, so "a\n<nobreak>x\ny</nobreak>" ends as "a<br />x\ny".
        html.replace("\n", "<br />");

        if (protect) {
            for (int i = noBreaks.size() - 1; i >= 0; i--) {
                html.replace(NOBREAKPROTECTOR + i, noBreaks.get(i));
            }
        }

    }

    /**
     * logInfo and logWarning both pass plain text to Utils.log; nothing here marks the level.
     */
    public static void logInfo(String s) {
        Utils.log(s);
    }

    public static void logWarning(String s) {
        Utils.log(s);
    }

    /**
     * String.valueOf gives the exception's toString, class and message, or "null" for a null
     * argument.
     */
    public static void logError(Throwable e) {
        Utils.log(String.valueOf(e));
    }

    public static void logErrorWithMessage(String txt, Throwable e) {
        Utils.log(txt + " " + e);
    }

    /**
     * Any failure, including a missing asset, is swallowed silently; the streams are closed.
     */
    public static void copyAssetToFile(String assetPath, File file) {
        try (InputStream is = Utils.getResourceStream(assetPath)) {
            // Checked before the output stream opens, so a missing asset leaves the target file
            // untouched instead of creating an empty one.
            if (is == null)
                throw new RuntimeException("input stream is null for source " + assetPath);
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[1024];
                int len;
                while ((len = is.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
            }
        } catch (Exception e) {
        }

    }


    public static SurveyInfo loadDefaultSurvey() {
        InputStream inputStream = Utils.getResourceStream("survey.suz");
        return readSurveyInfo(inputStream);
    }

    public static SurveyInfo loadSurvey(File suzFile) throws FileNotFoundException {
        InputStream inputStream = new FileInputStream(suzFile);
        return readSurveyInfo(inputStream);
    }

    /**
     * Only the info.txt entry is read, each line going to SurveyInfo.addLine. On IOException the
     * partly filled result is returned, still holding the P_ID and S_ID defaults of "1" for any
     * key not yet read.
     */
    private static SurveyInfo readSurveyInfo(InputStream inputStream) {
        SurveyInfo result = new SurveyInfo();
        try {
            ZipInputStream zipInputStream = new ZipInputStream(new XorInputStream(inputStream, (byte) 5));
            ZipEntry ze;
            while ((ze = zipInputStream.getNextEntry()) != null) {
                if (ze.getName().equals("info.txt")) {
                    // The reader is left open because closing it would close zipInputStream.
                    // ZipInputStream reports end of data at the end of the current entry, so
                    // readLine stops there.
                    InputStreamReader reader = new InputStreamReader(zipInputStream);
                    BufferedReader br = new BufferedReader(reader, 1024);
                    String line;
                    while ((line = br.readLine()) != null) {
                        result.addLine(line);
                    }
                }
            }
            zipInputStream.close();
            inputStream.close();
        } catch (IOException ignored) {
            return result;
        }
        return result;
    }

    /* return true if assets-File exists */
    static boolean assetExists(String path) {
        boolean result;
        try {
            // Existence is judged only by Utils.getResourceStream returning non-null; any
            // exception counts as missing.
            InputStream is = Utils.getResourceStream(path);
            result = is != null;
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * Example: "page.tpl" is first looked up as "tpl/" plus md5("page.tpl") and read through
     * XorInputStream with key byte 5; otherwise "tpl/page.tpl" is read as is. Any failure, a
     * missing plain asset included, is rethrown as RuntimeException naming the plain path.
     */
    public static String loadTemplate(String subPath) {
        boolean xored = false;
        String cryptedSubPath = md5(subPath);
        if (assetExists(String.format("tpl/%s", cryptedSubPath))) xored = true;

        try {
            InputStream is;
            if (xored) {
                is = Utils.getResourceStream(String.format("tpl/%s", cryptedSubPath));
                is = new XorInputStream(is, (byte) 5);
            } else {
                is = Utils.getResourceStream(String.format("tpl/%s", subPath));
            }
            return readStream(is);
        } catch (Exception e) {
            throw new RuntimeException(String.format("Error reading Asset-File tpl/%s", subPath), e);
        }
    }

    /**
     * Pfade fuer Multimediadateien umsetzen
     */
    public static String fixMultimediaPaths(String html) {
        // Example: "./img/a.png" becomes "current_survey/img/a.png", while "./general/" and
        // "./images/" only lose their "./".
        TextBuilder t = new TextBuilder(html);
        t.replace("./multimedia/", "current_survey/multimedia/");
        t.replace("./img/", "current_survey/img/");
        t.replace("./general/", "general/");
        t.replace("./images/", "images/");
        return t.toString();
    }

    public static String stripHtml(String html) {
        // Each tag becomes a space, CR is dropped and LF becomes a space: "<b>Hi</b>\nyou" gives "
        // Hi  you". (.|\n) lets a tag span lines, and the reluctant *? stops at the first >.
        return html.replaceAll("<(.|\n)*?>", " ").replace("\r", "").replace("\n", " ");
    }

    public static String escapeSingleQuote(String title) {
        // Example: it's becomes it\'s.
        return title.replace("'", "\\'");
    }

    public static String plainText(String html, boolean lowerCase) {
        // Works like stripHtml but also drops every double and single quote and trims, while
        // newlines outside tags are kept. Locale.US keeps the lowercasing independent of the
        // default locale.
        String t = html.replaceAll("<(.|\n)*?>", " ");
        t = t.replace("\"", "").replace("'", "").trim();
        if (lowerCase) {
            t = t.toLowerCase(Locale.US);
        }
        return t;
    }

    public static String escapeXml(String s) {
        if (s == null) return null;
        // & goes first, since replacing it later would turn an &lt; just produced into &amp;lt;.
        // Single quotes are left as they are.
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }


    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * A single transferTo call copies from position 0 up to the source size at the time of the
     * call. Each channel is closed in its own try, so a failure closing one still lets the other
     * close; such errors are only logged.
     */
    public static void copyFile(File src, File dst) throws IOException {
        FileChannel inChannel = new FileInputStream(src).getChannel();
        FileChannel outChannel = new FileOutputStream(dst).getChannel();
        try {
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } finally {
            if (inChannel != null)
                try {
                    inChannel.close();
                } catch (Exception e) {
                    logError(e);
                }
            if (outChannel != null)
                try {
                    outChannel.close();
                } catch (Exception e) {
                    logError(e);
                }
        }
    }

    static String formatZeroPadded(int nr, int len) {
        // %% yields a literal %, so len 3 builds "%03d" and nr 7 becomes "007"; a number with more
        // digits than len is not cut.
        String pattern = "%%0%dd";
        String fmt = String.format(Locale.US, pattern, len);
        return String.format(fmt, nr);
    }

    /**
     * Unlike deleteContents, this removes base itself too; children go first because File.delete
     * fails on a non-empty directory.
     */
    public static void deleteRecursively(File base) {
        if (base.isDirectory()) {
            for (File c : base.listFiles()) {
                deleteRecursively(c);
            }
        }
        base.delete();
    }

    /**
     * check if a string is possibly true
     * <p/>
     * true:
     * <p/>
     * - 1
     * - not empty
     * - "true"
     * <p/>
     * false
     * <p/>
     * - null or empty
     * - 0
     * - "false"
     */
    public static boolean isTruthy(String value) {
        if (value == null) return false;
        // Trimming and Locale.US lowercasing make " FALSE " false; any other non-empty text, such
        // as "yes" or "2", is true.
        value = value.trim().toLowerCase(Locale.US);
        if (value.equals("")) return false;
        if (value.equals("0")) return false;
        if (value.equals("false")) return false;
        return true;
    }

    public static File writeTextFile(String filename, String content) {
        try {
            // FileWriter uses the platform default charset and replaces an existing file. On
            // failure the message goes to stderr and null is returned, so callers must check for
            // null.
            FileWriter fw = new FileWriter(filename);
            BufferedWriter writer = new BufferedWriter(fw);
            writer.write(content);
            writer.close();
            return new File(filename);
        } catch (Exception e) {
            System.err.println("Error: " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns an img tag that loads general/app_logo.svg and, through onerror, falls back to
     * general/app_logo.png.
     */
    static String appLogoTag() {
        String logoTag = "";
        if (!"".equals("png")) {
            logoTag = String.format(Locale.US, "<img src='./general/app_logo.svg' onerror=\"this.src='./general/app_logo.%s';\" id='appLogo' alt='' />", "png");
        }
        return logoTag;
    }

    public static String loadHamburgerMenu() {
            // Renders hamburger.tpl with the template variables that SurveyConfig prepares.
            return SurveyConfig.getInstance().createTemplateVars("hamburger.tpl").render();
    }

    public static String stateMessage(SurveyState state) {
        // Locked, archived, deleted and notMobile get translated texts, while ok and undefined
        // return fixed untranslated words. A null state makes the switch throw
        // NullPointerException.
        Translator translator = Translator.getInstance();
        String msg = "";
        switch (state) {
            case locked:
                msg = translator.translateKey("isLocked");
                break;
            case archived:
                msg = translator.translateKey("isArchived");
                break;
            case deleted:
                msg = translator.translateKey("isDeleted");
                break;
            case notMobile:
                msg = translator.translateKey("isNotAMobileSurvey");
                break;
            case ok:
                msg = "ok";
                break;
            case undefined:
                msg = "undefined";
                break;
        }
        return msg;
    }

    public static String dropLastChar(String s) {
        // An empty string makes substring throw StringIndexOutOfBoundsException, and null throws
        // NullPointerException.
        return s.substring(0, s.length() - 1);
    }

}
