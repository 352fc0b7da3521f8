package com.zoho.za.ueba.common.util;

import com.zoho.za.ano.ml.model.Model.Priority;
import com.zoho.za.ueba.common.api.log.LogWriter;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Date and time formats chosen in Personalize (system parameters DATE_FORMAT and TIME_FORMAT,
 * cached here) and the conversions between them, epoch milliseconds and dates. Dates are
 * formatted and parsed in the server's time zone unless a method says otherwise.
 */
public class DateTimeUtil {

	private DateTimeUtil() {
	}

	public static final String DEFAULT_DATE_FORMAT = "MMM dd, yyyy";
	public static final String DEFAULT_TIME_FORMAT = "hh:mm:ss a";
	private static final String UTC_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

	private static final long HOUR_MILLIS = 60 * 60 * 1000L;
	private static final long DAY_MILLIS = 24 * HOUR_MILLIS;

	/**
	 * Null means not read yet; setDate(null) or setTime(null) makes the next read fetch the system
	 * parameter again.
	 */
	private static volatile String dateFormat = null;
	private static volatile String timeFormat = null;

	/**
	 * The date part of the display format, read once from DATE_FORMAT and then cached until
	 * setDate changes it.
	 */
	public static String getDate() {
		if (dateFormat == null) {
			String stored = GeneralUtil.getSysParams("DATE_FORMAT");
			dateFormat = stored == null || stored.trim().isEmpty() ? DEFAULT_DATE_FORMAT : stored.trim();
		}
		return dateFormat;
	}

	/**
	 * The time part of the display format, read once from TIME_FORMAT and then cached until
	 * setTime changes it.
	 */
	public static String getTime() {
		if (timeFormat == null) {
			String stored = GeneralUtil.getSysParams("TIME_FORMAT");
			timeFormat = stored == null || stored.trim().isEmpty() ? DEFAULT_TIME_FORMAT : stored.trim();
		}
		return timeFormat;
	}

	public static void setDate(String format) {
		dateFormat = format;
	}

	public static void setTime(String format) {
		timeFormat = format;
	}

	/**
	 * The full display pattern: the date part, a blank, the time part.
	 */
	public static String getDateFormat() {
		return getDate() + " " + getTime();
	}

	/**
	 * The product's time zone id, the TIMEZONE_ID system parameter when set, else the server's.
	 */
	public static String getTimeZoneId() {
		// Any failure reading TIMEZONE_ID falls back to the server's zone instead of failing the
		// caller.
		try {
			String zone = GeneralUtil.getSysParams("TIMEZONE_ID");
			if (zone != null && !zone.trim().isEmpty()) {
				return zone.trim();
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return TimeZone.getDefault().getID();
	}

	private static String format(Date date, String pattern, Locale locale) {
		// SimpleDateFormat is not thread-safe, so every call builds its own; a null locale means
		// English.
		SimpleDateFormat formatter = new SimpleDateFormat(pattern, locale == null ? Locale.ENGLISH : locale);
		return formatter.format(date);
	}

	public static String formatDate(long millis) {
		return format(new Date(millis), getDateFormat(), Locale.ENGLISH);
	}

	public static String formatDate(long millis, Locale locale) {
		return format(new Date(millis), getDateFormat(), locale);
	}

	public static String formatDate(long millis, String pattern) {
		return format(new Date(millis), pattern, Locale.ENGLISH);
	}

	public static String formatDate(long millis, String pattern, Locale locale) {
		return format(new Date(millis), pattern, locale);
	}

	public static String formatDate(Date date, Locale locale) {
		return format(date, getDateFormat(), locale);
	}

	public static String formatDate(Date date, String pattern, Locale locale) {
		return format(date, pattern, locale);
	}

	/**
	 * Parses a UTC instant as the UI sends it ("2024-03-05T10:15:30.000Z"; any ISO-8601 instant is
	 * accepted). Null or unparsable text gives null.
	 */
	public static Date getUTCDate(String utcDate) {
		if (utcDate == null || utcDate.trim().isEmpty()) {
			return null;
		}
		try {
			// The Z in the pattern is a quoted literal and sets no zone, so UTC is set here;
			// without it the text would be read as server time.
			SimpleDateFormat formatter = new SimpleDateFormat(UTC_FORMAT, Locale.ENGLISH);
			formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
			return formatter.parse(utcDate.trim());
		} catch (Exception e) {
			try {
				// Instant.parse takes forms the fixed pattern rejects, such as an instant without
				// milliseconds.
				return Date.from(Instant.parse(utcDate.trim()));
			} catch (Exception ex) {
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
			}
		}
		return null;
	}

	public static Timestamp getTimestampFromDate(Date date) {
		return new Timestamp(date.getTime());
	}

	/**
	 * Epoch milliseconds of the text read with the pattern, or -1 when it does not parse.
	 */
	public static long dateFormatToMillis(String date, String pattern) {
		try {
			// Lenient by default: month 13 rolls into the next year instead of failing. Null text
			// or pattern also gives -1.
			return new SimpleDateFormat(pattern, Locale.ENGLISH).parse(date).getTime();
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe("DateTimeUtil.dateFormatToMillis: cannot read " + date + " as " + pattern + " " + e);
		}
		return -1L;
	}

	/**
	 * Same as dateFormatToMillis: the epoch milliseconds of a date written in the pattern, or -1.
	 */
	public static long findTimeStampValue(String date, String pattern) {
		return dateFormatToMillis(date, pattern);
	}

	/**
	 * A date (in the display date format, or yyyy-MM-dd) plus hour, minute and second fields as
	 * epoch milliseconds. Returns null when the date or a field is missing or unreadable.
	 */
	public static Long getTimePeriod(String date, String hour, String minute, String second) {
		if (date == null || hour == null || minute == null || second == null) {
			return null;
		}
		Date day = null;
		for (String pattern : new String[] { getDate(), "yyyy-MM-dd" }) {
			try {
				SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.ENGLISH);
				// Strict, so day 31 in a 30-day month fails here and the next pattern is tried
				// instead of rolling over.
				formatter.setLenient(false);
				day = formatter.parse(date.trim());
				break;
			} catch (Exception e) {
				day = null;
			}
		}
		if (day == null) {
			LogWriter.GENERAL.info("DateTimeUtil.getTimePeriod: unreadable date " + date);
			return null;
		}
		try {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(day);
			// The Calendar stays lenient, so hour 25 lands at 01:00 of the next day rather than
			// failing.
			calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hour.trim()));
			calendar.set(Calendar.MINUTE, Integer.parseInt(minute.trim()));
			calendar.set(Calendar.SECOND, Integer.parseInt(second.trim()));
			calendar.set(Calendar.MILLISECOND, 0);
			return calendar.getTimeInMillis();
		} catch (NumberFormatException e) {
			LogWriter.GENERAL.info("DateTimeUtil.getTimePeriod: unreadable time " + hour + ":" + minute + ":" + second);
		}
		return null;
	}

	/**
	 * The expected time window around an hour of the day, as the JSON text
	 * {"START_LIMIT": ms, "END_LIMIT": ms} (milliseconds from midnight) that
	 * AnomalyMessageUtil.getUiTime shows. The window is the hour itself widened on each side by
	 * the priority's tolerance: none for HIGH, one hour for MEDIUM, two for LOW and three for
	 * VERY_LOW, kept within the day.
	 */
	public static String getTimeDuration(int hourOfDay, Priority priority) {
		// Any int maps into 0..23: -1 gives 23, 25 gives 1.
		int hour = ((hourOfDay % 24) + 24) % 24;
		// Null priority, LOW and any other name get two hours.
		int tolerance = 2;
		if (priority != null) {
			switch (priority.name()) {
			case "HIGH":
				tolerance = 0;
				break;
			case "MEDIUM":
				tolerance = 1;
				break;
			case "VERY_LOW":
				tolerance = 3;
				break;
			default:
				tolerance = 2;
			}
		}
		// Hour 9, HIGH: 32,400,000 to 36,000,000. Hour 1, LOW: start clamps to 0, end is 4 h =
		// 14,400,000. Hour 22, VERY_LOW: 68,400,000 to 24 h, cut below.
		long start = Math.max(0, hour - tolerance) * HOUR_MILLIS;
		long end = Math.min(24, hour + 1 + tolerance) * HOUR_MILLIS;
		if (end >= DAY_MILLIS) {
			// 24:00 would print as 12:00 am of the same day; the last minute of the day is shown.
			end = DAY_MILLIS - 60 * 1000L;
		}
		return new JSONObject().put("START_LIMIT", start).put("END_LIMIT", end).toString();
	}
}
