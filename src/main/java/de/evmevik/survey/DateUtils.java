/*
 * Converts, validates, compares and splits date strings, using named pattern types that getPattern
 * maps to SimpleDateFormat patterns. parseDate is the strict parser behind conversion, validation
 * and field extraction. It rejects any input that does not format back to exactly the same string.
 * For datetime and time values it falls back to a pattern without seconds. Field extraction and
 * validation report failures as -1 or false.
 */
package de.evmevik.survey;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

	public static String convertDate(String date, String inputPattern, String outputPattern) {
		Date tmpDate = parseDate(inputPattern, date, true);
		DateFormat sqlDateFormat = new SimpleDateFormat(getPattern(outputPattern), Locale.US);
		return sqlDateFormat.format(tmpDate);
	}
	
	/**
	 * Any unrecognised type, including null, falls back to the date-only pattern.
	 */
	public static String getPattern(String type) {
		if ("datetime".equals(type))
			return "dd.MM.yyyy HH:mm:ss";
		else if ("datetimeK".equals(type))
			return "yyyyMMddHHmmss";
		else if ("datetimeSQL".equals(type))
			return "yyyy-MM-dd HH:mm:ss";
		else if ("datetimeNS".equals(type))
			return "dd.MM.yyyy HH:mm";
		else if ("time".equals(type))
			return "HH:mm:ss";
		else if ("timeNS".equals(type))
			return "HH:mm";
		else
			return "dd.MM.yyyy";
	}
	
	public static int getDatePart(String dateType, String datum, DateField dateField) {
		return getDatePart(dateType, datum, dateField, true);
	}

	/**
	 * Returns -1 for an empty string or for a value that parseDate rejects.
	 */
	public static int getDatePart(String dateType, String datum, DateField dateField, boolean debug) {
		if ("".equals(datum))
			return -1;
		Date date = parseDate(dateType, datum, debug);
		if (date == null) {
			return -1;
		} else {
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			switch (dateField) {
			case month:
				// Calendar months are zero-based, so adding one gives 1 to 12.
				return cal.get(Calendar.MONTH) + 1;
			case day:
				return cal.get(Calendar.DAY_OF_MONTH);
			case year:
				return cal.get(Calendar.YEAR);
			case hour:
				return cal.get(Calendar.HOUR_OF_DAY);
			case minute:
				return cal.get(Calendar.MINUTE);
			}
			return -1;
		}
	}

	public static boolean isValidDate(String dateType, String date) {
		// An empty value counts as valid, and parsing runs without logging.
		if ("".equals(date)) {
			return true;
		} else {
			return parseDate(dateType, date, false) != null;
		}
	}
	
	private static Date parseDate(String dateType, String datum, boolean debug) {
		DateFormat sdf = new SimpleDateFormat(getPattern(dateType), Locale.US);
		sdf.setLenient(false);
		Date date = null;
		try {
			date = sdf.parse(datum);
		} catch (ParseException e) {
			// retry without seconds when the value has none
			if (("datetime".equals(dateType) || "time".equals(dateType)) && datum.split(":").length < 3) {
				// For example, the time value "12:30" splits into two parts, so it is retried with
				// "HH:mm".
				try {
					sdf = new SimpleDateFormat(getPattern(dateType+"NS"), Locale.US);
					sdf.setLenient(false);
					date = sdf.parse(datum);
				} catch (ParseException e1) {
					if (debug)
						CommonUtils.logError(e1);
				}
			} else {
				if (debug)
					CommonUtils.logError(e);
			}
		}
		// Round-trip check against whichever format parsed last: a string that parses but formats
		// differently, such as one missing a leading zero, yields null.
		return date != null && !sdf.format(date).equals(datum) ? null : date;
	}
	
	public static String formatTimestamp(Long timestamp) {
		// Zero is shown as a dash instead of the epoch.
		if (timestamp == 0L)
			return "-";
		return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US).format(timestamp);
	}

	public static int compareDates(String dateType, String val1, String val2) throws ParseException {
		// Identical strings return 0 without parsing. Otherwise the parse is lenient and a
		// ParseException propagates to the caller.
		if(val1.equals(val2)) return 0;
		SimpleDateFormat df = new SimpleDateFormat(getPattern(dateType), Locale.US);
		return df.parse(val1).compareTo(df.parse(val2));
	}

}
