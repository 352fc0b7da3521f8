// Stand-in for the host framework's task engine: decoding of the Calendar.DAY_OF_WEEK value when it
// holds several days. Days are numbered 1 (Sunday) to 7 (Saturday); a mask holds day d in bit d-1
// (Sunday = 1, Monday = 2, Tuesday = 4, ... Saturday = 64).
package com.adventnet.taskengine.util;

import java.util.Arrays;

public class CalendarRowConfig
{
	private CalendarRowConfig()
	{
	}

	/**
	 * Returns the days set in the mask, ascending (1 = Sunday ... 7 = Saturday).
	 */
	public static int[] decodeDaysOfWeekMask(int mask)
	{
		int[] days = new int[7];
		int count = 0;
		for (int day = 1; day <= 7; day++)
		{
			if ((mask & (1 << (day - 1))) != 0)
			{
				days[count++] = day;
			}
		}
		return Arrays.copyOf(days, count);
	}
}
