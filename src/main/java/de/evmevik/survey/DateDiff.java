package de.evmevik.survey;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class DateDiff {

	/**
	 * try to parse time and dates (strings) and return difference in selected unit
	 * @param unitText one of second/minute/hour/day/week/month/quarter/year
	 * @param earlierDate a date/time value
	 * @param laterDate a date/time value
	 * @return the formated value or the string "false"
	 */
	public static String formatDiff(String unitText, String earlierDate, String laterDate) {
		// A null result means the unit name matched no DateUnit constant; it becomes the text
		// "false".
		Integer diffUnits = diffInUnit(unitText, earlierDate, laterDate);
		if (diffUnits == null) {
			return "false";
		} else {
			return String.valueOf(diffUnits);
		}
	}

	/**
	 * Return the difference between two dates in the chosen unit.
	 * 
	 * @param unitName name of date unit as in DateUnit
	 * @param earlierDate date/time string in one of the formats "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "dd.MM.yyyy HH:mm:ss", "dd.MM.yyyy HH:mm", "dd.MM.yyyy", "HH:mm:ss", "HH:mm" or "now"
	 * @param laterDate date/time string in one of the formats "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "dd.MM.yyyy HH:mm:ss", "dd.MM.yyyy HH:mm", "dd.MM.yyyy", "HH:mm:ss", "HH:mm" or "now"
	 * @return the difference value, or null if the unit is unknown
	 */
	public static Integer diffInUnit(String unitName, String earlierDate, String laterDate) {
		// Unparseable strings become the epoch in parseDateTime, so a bad date still gives a
		// number and never null.
		Calendar date1 = toCalendar(earlierDate);
		Calendar date2 = toCalendar(laterDate);

		// Fields are read in UTC, the same zone parseDateTime parses in, so hours and days are not
		// shifted by the default zone.
		date1.setTimeZone(TimeZone.getTimeZone("UTC"));
		date2.setTimeZone(TimeZone.getTimeZone("UTC"));

		// match unit
		DateUnit unit = null;
		try {
			// valueOf is case-sensitive, so units must be lowercase, e.g. "day". Any failure here,
			// including a null name, returns null.
			unit = DateUnit.valueOf(unitName);
		} catch (Exception e) {
			return null; // no match
		}

		int multiply = 1;

		// make sure first date is earlier than second date
		if (date1.getTimeInMillis() > date2.getTimeInMillis()) {
			Calendar swap = date1;
			date1 = date2;
			date2 = swap;
			multiply = -1;
		}
		// extract numeric values from dates
		int year1 = date1.get(Calendar.YEAR);
		int year2 = date2.get(Calendar.YEAR);

		int month1 = date1.get(Calendar.MONTH);
		int month2 = date2.get(Calendar.MONTH);

		int day1 = date1.get(Calendar.DAY_OF_MONTH);
		int day2 = date2.get(Calendar.DAY_OF_MONTH);

		int time1 = date1.get(Calendar.HOUR_OF_DAY) * 3600 + date1.get(Calendar.MINUTE) * 60 + date1.get(Calendar.SECOND);
		int time2 = date2.get(Calendar.HOUR_OF_DAY) * 3600 + date2.get(Calendar.MINUTE) * 60 + date2.get(Calendar.SECOND);
		double timeDiff = (date2.getTimeInMillis() / 1000) - (date1.getTimeInMillis() / 1000);

		// find all differences
		int diffYears = year2 - year1;

		// one year has **not been also completed**, if the ith month has
		// already been reached, but the ith day **has not been reached**
		if (month2 < month1 || (month2 == month1 && day2 < day1))
			--diffYears;

		// get number of months
		int diffMonths = 12 * diffYears;
		if (month2 >= month1) {
			if (month2 == month1 && day2 < day1) {
				diffMonths += 12 - (month1 - month2);
			} else {
				diffMonths += (month2 - month1);
			}
		} else {
			diffMonths += 12 - (month1 - month2);
		}

		// A month counts only once the day of month is reached, and on the same day, the time of
		// day. Example: 2020-03-15 to 2021-02-10 gives 0 years, then 11 months, minus 1 for the
		// day, so 10.
		if (day2 < day1) {
			--diffMonths;
		} else if (day2 == day1 && time2 < time1) {
			--diffMonths;
		}

		switch (unit) {
		case second:
			return (int) (timeDiff * multiply);

		case minute:
			// Flooring is done on the positive difference before the sign is applied, so -90
			// seconds gives -1 minute, not -2.
			return (int) Math.floor(timeDiff / 60.0) * multiply;

		case hour:
			return (int) Math.floor(timeDiff / 3600.0) * multiply;

		case day:
			return (int) Math.floor(timeDiff / 60.0 / 60.0 / 24.0) * multiply;

		case week:
			return (int) Math.floor(timeDiff / 60.0 / 60.0 / 24.0 / 7.0) * multiply;

		case month:
			return diffMonths * multiply;

		case quarter:
			// diffMonths / 3 is already integer division; 10 months give 3 quarters.
			return (int) (Math.floor(diffMonths / 3) * multiply);
			
		case year:
			return (int) (Math.floor(diffMonths / 12) * multiply);
		}

		// no match found
		return 0;
	}

	
	/**
	 * initalize date
	 * @param timeString date/time string in one of the formats "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "dd.MM.yyyy HH:mm:ss", "dd.MM.yyyy HH:mm", "dd.MM.yyyy", "HH:mm:ss", "HH:mm" or "now"
	 * @return date
	 */
	public static Calendar toCalendar(String timeString) {
		Calendar result = new GregorianCalendar();
		result.setTime(parseDateTime(timeString));
		return result;
	}

	/**
	 * parse time and dates (strings)
	 * @param timeString date/time string in one of the formats "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "dd.MM.yyyy HH:mm:ss", "dd.MM.yyyy HH:mm", "dd.MM.yyyy", "HH:mm:ss", "HH:mm" or "now"
	 * @return date
	 */
	public static Date parseDateTime(String timeString) {
		// The current time is formatted in the default zone and reparsed as UTC. It keeps local
		// wall-clock time, cut to whole seconds, on the same scale as the other inputs.
		if ("now".equals(timeString)) {
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			return parseDateTime(formatter.format(new Date()));
		}

		// try all formats
		String[] formats = new String[] { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "dd.MM.yyyy HH:mm:ss", "dd.MM.yyyy HH:mm",
				"dd.MM.yyyy", "HH:mm:ss", "HH:mm" };

		// Longer patterns come first. parse accepts a matching prefix, so trying "yyyy-MM-dd"
		// first would read "2020-01-02 10:00" and drop the time.
		for (String format : formats) {
			try {
				SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
				parser.setTimeZone(TimeZone.getTimeZone("UTC"));
				return parser.parse(timeString);
			} catch (ParseException e) {
			}
		}

		// return default 1970-01-01:0:0:0
		return new Date(0); 
	}
}
