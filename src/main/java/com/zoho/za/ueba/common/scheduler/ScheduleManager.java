package com.zoho.za.ueba.common.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;

/**
 * Removes task-engine schedules. Never instantiated.
 */
public class ScheduleManager
{
	private ScheduleManager()
	{
	}

	/**
	 * Tables that hold a schedule's rows, the ones pointing at Schedule first.
	 */
	private static final String[] SCHEDULE_TABLES = { "Task_Input", "Scheduled_Task", "Periodic", "Calendar", "Schedule" };

	/**
	 * Deletes the schedule and its task bindings, inputs and config rows, so it never runs again.
	 * False when a delete failed (the rest is still tried).
	 */
	public static boolean deleteSchedule(long scheduleId)
	{
		// Stays true only if every table's delete returned without an exception.
		boolean deleted = true;
		// Schedule comes last, after the rows that point at it, so those references cannot block
		// its delete.
		for (String table : SCHEDULE_TABLES)
		{
			try
			{
				CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(table, "SCHEDULE_ID"), scheduleId, 0));
			}
			catch (Exception e)
			{
				deleted = false;
				LogWriter.EXCEPTION.severe("ScheduleManager.deleteSchedule " + scheduleId + " from " + table + ": " + LogWriter.getStackTrace(e));
			}
		}
		return deleted;
	}
}
