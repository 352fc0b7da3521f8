package com.zoho.za.ueba.common.util;

import java.util.Calendar;

/**
 * Rounds epoch milliseconds down to the start of their hour, day or month in the server's time
 * zone, the zone the daily index names (MM-dd-yyyy) are written in.
 */
public class DateTimeOpertionsUtil {

	private DateTimeOpertionsUtil() {
	}

	public static long floorRoundOfHour(long millis) {
		// Calendar.getInstance uses the JVM default zone, so the result moves if the server's zone
		// changes.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(millis);
		// 10:47:12.345 becomes 10:00:00.000; the day and month methods build on this, then clear
		// the hour and the day.
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}

	public static long floorRoundOfDay(long millis) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(floorRoundOfHour(millis));
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		return calendar.getTimeInMillis();
	}

	public static long floorRoundOfMonth(long millis) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(floorRoundOfDay(millis));
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		return calendar.getTimeInMillis();
	}
}
