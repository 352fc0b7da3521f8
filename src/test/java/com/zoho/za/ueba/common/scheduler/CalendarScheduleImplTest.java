/*
 * Builds a monthly schedule on day 31 at the last second of the day and checks that its first run
 * lands on the last day of whatever month it falls in.
 */
package com.zoho.za.ueba.common.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

/** The first run time that a calendar schedule works out. */
class CalendarScheduleImplTest
{
	@Test
	void aMonthlyRunOnThe31stFallsOnTheLastDayOfTheMonth()
	{
		CalendarScheduleImpl schedule = new CalendarScheduleImpl("monthly", CalendarScheduleImplTest.class.getName());
		schedule.setRepeatFrequency(CalendarScheduleImpl.RepeatFrequency.MONTHLY);
		schedule.setUnitsOfTime(UEBABaseScheduleImpl.UnitofTime.SECONDS);
		// 24*60*60-1 = 86399 seconds, which with units set to seconds is 23:59:59.
		schedule.setTimeOfDay(24 * 60 * 60 - 1);
		schedule.setDateOfMonth(31);
		DateTime firstRun = new DateTime(schedule.getInitialScheduleTime());
		// For example, in a 30-day month this passes only if the run falls on the 30th.
		assertEquals(firstRun.dayOfMonth().getMaximumValue(), firstRun.getDayOfMonth());
	}
}
