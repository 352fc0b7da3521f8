// Stand-in for the anomaly-model library's time encoder: turns a timestamp into a time-of-day slot
// that tells working days from weekend and holiday days.
//
// encodeTimestamp gives slot = minute of day / interval on a working day, and
// slotsPerDay + slot on a weekend or holiday (slotsPerDay = 1440 / interval); with interval 60 a
// Tuesday 14:20 gives 14.0 and a Sunday 14:20 gives 38.0. decodeWeekends gives the hour of day
// back for a working-day slot (14.0) and -1 for a weekend slot.
package com.zoho.za.ano.ml.encoder;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

public class TimeEncoder
{
	private TimeEncoder()
	{
	}

	/**
	 * @param time epoch milliseconds, or a date-time text in pattern when pattern is given
	 * @param pattern date-time pattern of time, null for epoch milliseconds
	 * @param zoneId zone the day and hour are taken in (system zone when null)
	 * @param intervalMinutes slot size in minutes
	 * @param weekends days of the week that count as weekend, may be null
	 * @param holidays dates that count as holidays, may be null
	 */
	public static double encodeTimestamp(String time, String pattern, ZoneId zoneId, int intervalMinutes, List<DayOfWeek> weekends, List<LocalDate> holidays)
	{
		ZoneId zone = zoneId == null ? ZoneId.systemDefault() : zoneId;
		LocalDateTime dateTime;
		if (pattern == null)
		{
			dateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(Long.parseLong(time.trim())), zone);
		}
		else
		{
			dateTime = LocalDateTime.parse(time.trim(), DateTimeFormatter.ofPattern(pattern));
		}
		return encode(dateTime, intervalMinutes, weekends, holidays);
	}

	static double encode(LocalDateTime dateTime, int intervalMinutes, List<DayOfWeek> weekends, List<LocalDate> holidays)
	{
		int interval = intervalMinutes <= 0 ? 60 : intervalMinutes;
		int slotsPerDay = 1440 / interval;
		int slot = (dateTime.getHour() * 60 + dateTime.getMinute()) / interval;
		boolean offDay = (weekends != null && weekends.contains(dateTime.getDayOfWeek())) || (holidays != null && holidays.contains(dateTime.toLocalDate()));
		return offDay ? slotsPerDay + slot : slot;
	}

	/**
	 * Hour of day of an encoded working-day slot; -1 for a weekend or holiday slot or a negative
	 * value.
	 */
	public static double decodeWeekends(double encoded, int intervalMinutes)
	{
		int interval = intervalMinutes <= 0 ? 60 : intervalMinutes;
		int slotsPerDay = 1440 / interval;
		if (encoded < 0 || encoded >= slotsPerDay)
		{
			return -1;
		}
		return Math.floor(encoded) * interval / 60.0;
	}
}
