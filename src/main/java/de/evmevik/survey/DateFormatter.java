/*
 * Formats the current clock time as strings in fixed patterns with the US locale, building a new
 * SimpleDateFormat on each call.
 */
package de.evmevik.survey;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatter {

    /**
     * Accepts "date" (dd.MM.yyyy), "time" (HH:mm:ss) or "datetime", which joins both with a space.
     * Any other key returns an "unsupported Format" message instead of throwing.
     */
    public static String format(String format) {
        if ("date".equals(format)) {
            return date();
        }
        if ("time".equals(format)) {
            return time();
        }
        if ("datetime".equals(format)) {
            return date() + " " + time();
        }
        return "unsupported Format " + format;
    }

    public static String now() {
        String pattern = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.US);
        return simpleDateFormat.format(new Date());
    }

    /**
     * Formats only the four-digit year and parses it back into an int.
     */
    public static int currentYear() {
        String pattern = "yyyy";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.US);
        String year = simpleDateFormat.format(new Date());
        return Integer.valueOf(year);
    }

    private static String time() {
        String pattern = "HH:mm:ss";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.US);
        return simpleDateFormat.format(new Date());
    }

    private static String date() {
        String pattern = "dd.MM.yyyy";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.US);
        return simpleDateFormat.format(new Date());
    }

}
