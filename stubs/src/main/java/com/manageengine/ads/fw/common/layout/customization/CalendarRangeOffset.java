// Stand-in for the product framework's CalendarRangeOffset: the dashboard's duration choices and the
// time range each stands for, in the server's time zone, ending now.
package com.manageengine.ads.fw.common.layout.customization;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;

public enum CalendarRangeOffset
{
	TODAY(1),
	YESTERDAY(2),
	THIS_WEEK(3),
	LAST_7_DAYS(4),
	LAST_30_DAYS(5),
	THIS_MONTH(6);

	private final long value;

	private CalendarRangeOffset(long value)
	{
		this.value = value;
	}

	public long getValue()
	{
		return value;
	}

	/**
	 * A time range in epoch milliseconds.
	 */
	public static class DateRange
	{
		private final long startTime;

		private final long endTime;

		public DateRange(long startTime, long endTime)
		{
			this.startTime = startTime;
			this.endTime = endTime;
		}

		public long getStartTime()
		{
			return startTime;
		}

		public long getEndTime()
		{
			return endTime;
		}
	}

	public DateRange getDateRange()
	{
		ZoneId zone = ZoneId.systemDefault();
		long now = System.currentTimeMillis();
		LocalDate today = LocalDate.now(zone);
		long startOfToday = today.atStartOfDay(zone).toInstant().toEpochMilli();
		switch (this)
		{
		case YESTERDAY:
			return new DateRange(today.minusDays(1).atStartOfDay(zone).toInstant().toEpochMilli(), startOfToday - 1);
		case THIS_WEEK:
			return new DateRange(today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).atStartOfDay(zone).toInstant().toEpochMilli(), now);
		case LAST_7_DAYS:
			return new DateRange(today.minusDays(6).atStartOfDay(zone).toInstant().toEpochMilli(), now);
		case LAST_30_DAYS:
			return new DateRange(today.minusDays(29).atStartOfDay(zone).toInstant().toEpochMilli(), now);
		case THIS_MONTH:
			return new DateRange(today.withDayOfMonth(1).atStartOfDay(zone).toInstant().toEpochMilli(), now);
		case TODAY:
		default:
			return new DateRange(startOfToday, now);
		}
	}

	/**
	 * Every offset's value, in order (a new list each call).
	 */
	public static ArrayList<Long> getAllOffsetValues()
	{
		ArrayList<Long> values = new ArrayList<Long>();
		for (CalendarRangeOffset offset : values())
		{
			values.add(offset.value);
		}
		return values;
	}

	/**
	 * The offset of the value.
	 * @throws IllegalArgumentException for an unknown value
	 */
	public static CalendarRangeOffset getCalendarRangeOffset(long value)
	{
		for (CalendarRangeOffset offset : values())
		{
			if (offset.value == value)
			{
				return offset;
			}
		}
		throw new IllegalArgumentException("No calendar range offset " + value);
	}
}
