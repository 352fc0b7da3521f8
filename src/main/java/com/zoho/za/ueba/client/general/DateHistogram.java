package com.zoho.za.ueba.client.general;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

/**
 * Picks the time slice (bucket size) of a trend chart from the span it covers, so a chart has a
 * readable number of points: minutes up to two hours, hours up to two days, days up to 90 days,
 * months up to three years, years beyond. Slice names are those the index date histogram takes
 * (minute, hour, day, month, year).
 */
public class DateHistogram
{
	public static final String MINUTE = "minute";
	public static final String HOUR = "hour";
	public static final String DAY = "day";
	public static final String MONTH = "month";
	public static final String YEAR = "year";

	private static final long MINUTE_MILLIS = 60L * 1000L;
	private static final long HOUR_MILLIS = 60L * MINUTE_MILLIS;
	private static final long DAY_MILLIS = 24L * HOUR_MILLIS;
	/**
	 * A month counts as 30 days and a year as 365, so sliceValue is approximate: a 31-day month or
	 * a leap year is one day longer than its slice.
	 */
	private static final long MONTH_MILLIS = 30L * DAY_MILLIS;
	private static final long YEAR_MILLIS = 365L * DAY_MILLIS;

	private DateHistogram()
	{
	}

	/**
	 * {"timeSlice": the slice name, "sliceValue": the slice length in milliseconds (30 days for a
	 * month, 365 for a year)} for the span from startTime to endTime (epoch milliseconds).
	 */
	public static JSONObject getTimeSlice(long startTime, long endTime)
	{
		// Taking the absolute value lets the two bounds come in either order.
		long span = Math.abs(endTime - startTime);
		String timeSlice;
		long sliceValue;
		// The bounds are inclusive: a span of exactly two hours still gets minute slices, which
		// gives 120 points.
		if (span <= 2L * HOUR_MILLIS)
		{
			timeSlice = MINUTE;
			sliceValue = MINUTE_MILLIS;
		}
		else if (span <= 2L * DAY_MILLIS)
		{
			timeSlice = HOUR;
			sliceValue = HOUR_MILLIS;
		}
		else if (span <= 90L * DAY_MILLIS)
		{
			timeSlice = DAY;
			sliceValue = DAY_MILLIS;
		}
		else if (span <= 3L * YEAR_MILLIS)
		{
			timeSlice = MONTH;
			sliceValue = MONTH_MILLIS;
		}
		else
		{
			timeSlice = YEAR;
			sliceValue = YEAR_MILLIS;
		}
		JSONObject slice = new JSONObject();
		slice.put("timeSlice", timeSlice);
		slice.put("sliceValue", sliceValue);
		return slice;
	}

	/**
	 * The start of the slice holding the date, in the server's time zone: e.g. 10:47:12 rounds to
	 * 10:00:00 for an hour slice. An unknown slice name rounds to the second.
	 */
	public static Date getRoundedDate(Date date, String timeSlice)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.MILLISECOND, 0);
		// The name is lowercased so "Hour" matches too. A null name falls to the default, which
		// only clears the milliseconds.
		String slice = (timeSlice == null) ? "" : timeSlice.toLowerCase();
		switch (slice)
		{
			// Each case falls through to clear every smaller field: a year slice resets month,
			// day, hour, minute and second.
			case YEAR:
				calendar.set(Calendar.MONTH, Calendar.JANUARY);
				// fall through
			case MONTH:
				calendar.set(Calendar.DAY_OF_MONTH, 1);
				// fall through
			case DAY:
				calendar.set(Calendar.HOUR_OF_DAY, 0);
				// fall through
			case HOUR:
				calendar.set(Calendar.MINUTE, 0);
				// fall through
			case MINUTE:
				calendar.set(Calendar.SECOND, 0);
				break;
			default:
				break;
		}
		return calendar.getTime();
	}

	/**
	 * The Calendar field one slice steps: Calendar.MINUTE, HOUR_OF_DAY, DAY_OF_MONTH, MONTH or
	 * YEAR; an unknown name steps by days.
	 */
	public static int getCalendarInterval(String timeSlice)
	{
		String slice = (timeSlice == null) ? "" : timeSlice.toLowerCase();
		switch (slice)
		{
			case MINUTE:
				return Calendar.MINUTE;
			case HOUR:
				return Calendar.HOUR_OF_DAY;
			case MONTH:
				return Calendar.MONTH;
			case YEAR:
				return Calendar.YEAR;
			case DAY:
			// The day slice shares the default branch, so an unknown name steps by days.
			default:
				return Calendar.DAY_OF_MONTH;
		}
	}
}
