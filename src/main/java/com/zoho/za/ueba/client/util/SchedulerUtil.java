package com.zoho.za.ueba.client.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.Scheduler;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;

import java.time.DayOfWeek;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers over the task engine's schedule rows (Schedule, Scheduled_Task, Task_Input, Periodic,
 * Calendar, keyed by SCHEDULE_ID) and over the business-hour day and hour choices. Days are
 * numbered as the business hours and the event fields number them: 1 = Monday .. 7 = Sunday.
 */
public class SchedulerUtil
{
	/**
	 * ADMIN_STATUS of an enabled schedule; disabled is Scheduler.ADMIN_STATUS_DISABLED.
	 */
	public static final int ADMIN_STATUS_ENABLED = 3;

	/**
	 * The task engine's rows of a schedule, dependants first so the Schedule row goes last.
	 */
	private static final String[] SCHEDULE_TABLES = { "Task_Input", "Scheduled_Task", "Periodic", "Calendar", "Schedule" };

	private SchedulerUtil()
	{
	}

	/**
	 * Removes the schedules and their task engine rows. Rows of the product that refer to a
	 * Schedule row (e.g. UEBAReportsSchedule) go with it through their foreign key.
	 */
	public static void deleteSchedule(JSONArray scheduleIDs)
	{
		// Null or empty input, or input holding only nulls, deletes nothing. A non-numeric id
		// throws from toIds before any row is removed.
		Long[] ids = toIds(scheduleIDs);
		if (ids.length == 0)
		{
			return;
		}
		for (String table : SCHEDULE_TABLES)
		{
			try
			{
				// Each table is deleted on its own. A failure is logged and the remaining tables
				// are still tried.
				CommonUtil.getPersistence().delete(new Criteria(Column.getColumn(table, "SCHEDULE_ID"), ids, QueryConstants.IN));
			}
			catch (Exception e)
			{
				LogWriter.EXCEPTION.severe("Cannot delete the " + table + " rows of schedules " + scheduleIDs + ": " + LogWriter.getStackTrace(e));
			}
		}
	}

	/**
	 * Holds or releases the schedules: the task engine skips a schedule whose ADMIN_STATUS is
	 * disabled.
	 */
	public static void enableDisableSchedule(JSONArray scheduleIDs, boolean isEnable)
	{
		Long[] ids = toIds(scheduleIDs);
		if (ids.length == 0)
		{
			return;
		}
		// ADMIN_STATUS is set on Task_Input and Scheduled_Task only; the Schedule, Periodic and
		// Calendar rows are left unchanged.
		int adminStatus = isEnable ? ADMIN_STATUS_ENABLED : Scheduler.ADMIN_STATUS_DISABLED;
		for (String table : new String[] { "Task_Input", "Scheduled_Task" })
		{
			try
			{
				UpdateQuery updateQuery = new UpdateQueryImpl(table);
				updateQuery.setUpdateColumn("ADMIN_STATUS", Integer.valueOf(adminStatus));
				updateQuery.setCriteria(new Criteria(Column.getColumn(table, "SCHEDULE_ID"), ids, QueryConstants.IN));
				CommonUtil.getPersistence().update(updateQuery);
			}
			catch (Exception e)
			{
				LogWriter.EXCEPTION.severe("Cannot set ADMIN_STATUS of " + table + " for schedules " + scheduleIDs + ": " + LogWriter.getStackTrace(e));
			}
		}
	}

	/**
	 * The schedule's Periodic row (TIME_PERIOD, UNIT_OF_TIME, START_DATE, END_DATE).
	 * @throws Exception when the schedule has none
	 */
	public static Row getScheduleDetailsFromPriodicTable(Long scheduleId) throws Exception
	{
		return getScheduleRow("Periodic", scheduleId);
	}

	/**
	 * The schedule's Calendar row (REPEAT_FREQUENCY, TIME_OF_DAY, DAY_OF_WEEK, DATE_OF_MONTH,
	 * USE_DATE_IN_REVERSE, ...).
	 * @throws Exception when the schedule has none
	 */
	public static Row getScheduleDetailsFromCalendar(Long scheduleId) throws Exception
	{
		return getScheduleRow("Calendar", scheduleId);
	}

	private static Row getScheduleRow(String table, Long scheduleId) throws Exception
	{
		// When several rows match, only the first is returned.
		DataObject dataObject = CommonUtil.getPersistence().get(table, new Criteria(Column.getColumn(table, "SCHEDULE_ID"), scheduleId, QueryConstants.EQUAL));
		if (dataObject.isEmpty())
		{
			throw new Exception("Schedule " + scheduleId + " has no " + table + " row");
		}
		return dataObject.getFirstRow(table);
	}

	/**
	 * The day number (1 = Monday .. 7 = Sunday) of an English day name, e.g. "Monday"; -1 for
	 * anything else.
	 */
	public static int getDayInt(String dayName)
	{
		if (dayName == null)
		{
			return -1;
		}
		try
		{
			// Uppercasing uses the English locale, so a Turkish default locale cannot turn
			// "friday" into a name that fails to match. Surrounding spaces and any letter case are
			// accepted; abbreviations like "Mon" give -1.
			return DayOfWeek.valueOf(dayName.trim().toUpperCase(Locale.ENGLISH)).getValue();
		}
		catch (IllegalArgumentException e)
		{
			return -1;
		}
	}

	/**
	 * The day name of a day number (1 = MONDAY .. 7 = SUNDAY), in the form the anomaly models
	 * read (DayOfWeek names).
	 */
	public static String getDayString(int day)
	{
		// Throws DateTimeException for any number outside 1 to 7.
		return DayOfWeek.of(day).name();
	}

	/**
	 * The weekend of the given business days: the days not among them, as comma-separated
	 * DayOfWeek names in week order (e.g. business days 1-5 give "SATURDAY,SUNDAY"); empty when
	 * every day is a business day.
	 */
	public static String getDaysStringArray(JSONArray businessDays)
	{
		// Using a set makes duplicates and input order irrelevant. Numbers outside 1 to 7 match no
		// day and are ignored. businessDays must not be null.
		Set<Integer> workDays = new HashSet<Integer>();
		for (int i = 0; i < businessDays.length(); i++)
		{
			workDays.add(businessDays.getInt(i));
		}
		List<String> weekend = new ArrayList<String>();
		// DayOfWeek.values() runs Monday to Sunday, which gives the week order.
		for (DayOfWeek day : DayOfWeek.values())
		{
			if (!workDays.contains(day.getValue()))
			{
				weekend.add(day.name());
			}
		}
		return String.join(",", weekend);
	}

	/**
	 * The start hours offered for business hours: [{"id":0,"value":"00:00"}, ... {"id":23,...}].
	 */
	public static JSONArray timeArray()
	{
		return hourOptions(0, 23);
	}

	/**
	 * The end hours offered for business hours (the end hour itself is not included):
	 * [{"id":1,"value":"01:00"}, ... {"id":24,"value":"24:00"}].
	 */
	public static JSONArray hoursArray()
	{
		// 24 stands for the end of the day, so the range 0 to 24 covers the whole day.
		return hourOptions(1, 24);
	}

	/**
	 * The days offered for business hours, Monday first: [{"id":1,"value":"Monday"}, ...], named
	 * in the bundle's language.
	 */
	public static JSONArray daysArray(ADSResourceBundle rb)
	{
		// The JVM's default locale is used when there is no bundle or the bundle has no locale.
		Locale locale = (rb != null && rb.getLocale() != null) ? rb.getLocale() : Locale.getDefault();
		JSONArray days = new JSONArray();
		for (DayOfWeek day : DayOfWeek.values())
		{
			days.put(new JSONObject().put("id", day.getValue()).put("value", day.getDisplayName(TextStyle.FULL, locale)));
		}
		return days;
	}

	private static JSONArray hourOptions(int from, int to)
	{
		JSONArray hours = new JSONArray();
		for (int hour = from; hour <= to; hour++)
		{
			// %02d pads the hour to two digits: 7 gives "07:00".
			hours.put(new JSONObject().put("id", hour).put("value", String.format("%02d:00", hour)));
		}
		return hours;
	}

	private static Long[] toIds(JSONArray scheduleIDs)
	{
		List<Long> ids = new ArrayList<Long>();
		if (scheduleIDs != null)
		{
			for (int i = 0; i < scheduleIDs.length(); i++)
			{
				Object id = scheduleIDs.opt(i);
				// opt gives null past the end, and JSONObject.NULL for a JSON null; both are
				// skipped. Numbers and numeric strings are both read through toString.
				if (id != null && id != JSONObject.NULL)
				{
					ids.add(Long.valueOf(id.toString()));
				}
			}
		}
		return ids.toArray(new Long[0]);
	}
}
