// Stand-in for the host framework's task engine (the "Scheduler" bean). Schedules are plain rows:
// Schedule (SCHEDULE_ID, SCHEDULE_NAME), TaskEngine_Task (TASK_ID, CLASS_NAME), Scheduled_Task
// (SCHEDULE_ID, TASK_ID, SKIP_MISSED_SCHEDULE), Task_Input (INSTANCE_ID, SCHEDULE_ID, TASK_ID,
// SCHEDULE_TIME = the next run, EXECUTION_START_TIME, EXECUTION_FINISH_TIME) and either Periodic
// (TIME_PERIOD, UNIT_OF_TIME, END_DATE) or Calendar (REPEAT_FREQUENCY, TIME_OF_DAY, UNIT_OF_TIME,
// DAY_OF_WEEK, DATE_OF_MONTH, USE_DATE_IN_REVERSE, MONTH_OF_YEAR). A background thread polls
// Task_Input; for each row whose SCHEDULE_TIME has come it moves SCHEDULE_TIME on to the next run
// (NULL when the schedule has no further run) and runs the named Task class with a TaskContext.
// An ADMIN_STATUS column of 4 (disabled) on Task_Input or Scheduled_Task, where the schema has one,
// holds the schedule.
package com.adventnet.taskengine;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.taskengine.util.CalendarRowConfig;
import com.adventnet.taskengine.util.PersistenceUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Scheduler
{
	private static final Logger LOGGER = Logger.getLogger(Scheduler.class.getName());

	/** ADMIN_STATUS value of a disabled schedule. */
	public static final int ADMIN_STATUS_DISABLED = 4;

	private static final long POLL_MILLIS = Long.getLong("taskengine.poll.millis", 10000L);

	private static final int WORKERS = Integer.getInteger("taskengine.threads", 4);

	private final Object pollLock = new Object();

	private final Map<Long, Task> runningTasks = new ConcurrentHashMap<Long, Task>();

	private Thread poller = null;

	private ExecutorService workers = null;

	private volatile boolean running = false;

	private boolean wakeUp = false;

	private String lastPollError = null;

	/**
	 * Stores the schedule rows (Schedule, TaskEngine_Task, Scheduled_Task, Task_Input, Periodic or
	 * Calendar) and lets the poller look at them at once.
	 */
	public void updateSchedule(DataObject scheduleDO) throws DataAccessException
	{
		PersistenceUtil.getPersistence().update(scheduleDO);
		wake();
	}

	/**
	 * Starts the background thread that runs due tasks. Does nothing when already running.
	 */
	public synchronized void start()
	{
		if (this.running)
		{
			return;
		}
		this.running = true;
		final AtomicInteger threadNumber = new AtomicInteger();
		this.workers = Executors.newFixedThreadPool(WORKERS, r -> {
			Thread thread = new Thread(r, "TaskEngine-Worker-" + threadNumber.incrementAndGet());
			thread.setDaemon(true);
			return thread;
		});
		this.poller = new Thread(this::pollLoop, "TaskEngine-Scheduler");
		this.poller.setDaemon(true);
		this.poller.start();
		LOGGER.info("Scheduler started, polling every " + POLL_MILLIS + " ms");
	}

	/**
	 * Stops polling, asks the running tasks to stop and waits a little for them.
	 */
	public synchronized void stop()
	{
		if (!this.running)
		{
			return;
		}
		this.running = false;
		wake();
		for (Task task : this.runningTasks.values())
		{
			try
			{
				task.stopTask();
			}
			catch (Exception e)
			{
				LOGGER.log(Level.WARNING, "stopTask failed for " + task.getClass().getName(), e);
			}
		}
		this.workers.shutdown();
		try
		{
			this.poller.join(POLL_MILLIS);
			this.workers.awaitTermination(30, TimeUnit.SECONDS);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		LOGGER.info("Scheduler stopped");
	}

	private void wake()
	{
		synchronized (this.pollLock)
		{
			this.wakeUp = true;
			this.pollLock.notifyAll();
		}
	}

	private void pollLoop()
	{
		while (this.running)
		{
			pollOnce();
			synchronized (this.pollLock)
			{
				try
				{
					if (!this.wakeUp && this.running)
					{
						this.pollLock.wait(POLL_MILLIS);
					}
				}
				catch (InterruptedException e)
				{
					return;
				}
				this.wakeUp = false;
			}
		}
	}

	/**
	 * One look at Task_Input: every due row is moved on to its next run and handed to a worker.
	 */
	void pollOnce()
	{
		long now = System.currentTimeMillis();
		List<Map<String, Object>> due = new ArrayList<Map<String, Object>>();
		try (Connection connection = RelationalAPI.getInstance().getConnection())
		{
			String sql = "SELECT ti.*, te.CLASS_NAME AS TE_CLASS_NAME FROM Task_Input ti INNER JOIN TaskEngine_Task te ON te.TASK_ID = ti.TASK_ID WHERE ti.SCHEDULE_TIME IS NOT NULL";
			try (PreparedStatement ps = connection.prepareStatement(sql); ResultSet rs = ps.executeQuery())
			{
				while (rs.next())
				{
					Map<String, Object> row = readRow(rs);
					Long instanceId = toLong(row.get("INSTANCE_ID"));
					Long scheduleTime = toMillis(row.get("SCHEDULE_TIME"));
					if (instanceId != null && scheduleTime != null && scheduleTime <= now && !this.runningTasks.containsKey(instanceId) && !isDisabled(row))
					{
						due.add(row);
					}
				}
			}
			for (Map<String, Object> row : due)
			{
				dispatch(connection, row, now);
			}
			this.lastPollError = null;
		}
		catch (Exception e)
		{
			// Before the schema exists (or while the database is down) every poll fails the same
			// way; the message is logged once until it changes.
			String message = String.valueOf(e.getMessage());
			if (!message.equals(this.lastPollError))
			{
				LOGGER.log(Level.WARNING, "Scheduler poll failed: " + message, e);
				this.lastPollError = message;
			}
		}
	}

	private void dispatch(Connection connection, Map<String, Object> taskInput, long now) throws SQLException
	{
		final Long instanceId = toLong(taskInput.get("INSTANCE_ID"));
		final Long scheduleId = toLong(taskInput.get("SCHEDULE_ID"));
		final Long taskId = toLong(taskInput.get("TASK_ID"));
		final String className = (String) taskInput.get("TE_CLASS_NAME");
		long scheduleTime = toMillis(taskInput.get("SCHEDULE_TIME"));

		Map<String, Object> scheduledTask = selectOne(connection, "SELECT * FROM Scheduled_Task WHERE SCHEDULE_ID = ? AND TASK_ID = ?", scheduleId, taskId);
		if (scheduledTask != null && isDisabled(scheduledTask))
		{
			return;
		}
		Long next = nextRunTime(connection, scheduleId, scheduleTime, now);
		try (PreparedStatement ps = connection.prepareStatement("UPDATE Task_Input SET SCHEDULE_TIME = ? WHERE INSTANCE_ID = ?"))
		{
			ps.setTimestamp(1, next == null ? null : new Timestamp(next));
			ps.setLong(2, instanceId);
			ps.executeUpdate();
		}

		boolean skipMissed = scheduledTask != null && Boolean.TRUE.equals(toBoolean(scheduledTask.get("SKIP_MISSED_SCHEDULE")));
		if (skipMissed && now - scheduleTime > Math.max(2 * POLL_MILLIS, 60000L))
		{
			LOGGER.info("Skipping the missed run of schedule " + scheduleId + " (" + className + ") due at " + new Timestamp(scheduleTime));
			return;
		}

		final Task task;
		try
		{
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			task = (Task) Class.forName(className, true, loader != null ? loader : Scheduler.class.getClassLoader()).getDeclaredConstructor().newInstance();
		}
		catch (Exception | LinkageError e)
		{
			LOGGER.log(Level.SEVERE, "Cannot create the task class " + className + " of schedule " + scheduleId, e);
			return;
		}
		this.runningTasks.put(instanceId, task);
		try
		{
			this.workers.execute(() -> runTask(task, new TaskContext(scheduleId, taskId, instanceId), instanceId));
		}
		catch (RuntimeException e)
		{
			this.runningTasks.remove(instanceId);
			throw e;
		}
	}

	private void runTask(Task task, TaskContext context, Long instanceId)
	{
		long start = System.currentTimeMillis();
		try
		{
			setExecutionTime("EXECUTION_START_TIME", instanceId, start);
			LOGGER.info("Running " + task.getClass().getName() + " for " + context);
			task.executeTask(context);
		}
		catch (Throwable e)
		{
			LOGGER.log(Level.SEVERE, "Task " + task.getClass().getName() + " failed for " + context, e);
		}
		finally
		{
			this.runningTasks.remove(instanceId);
			try
			{
				setExecutionTime("EXECUTION_FINISH_TIME", instanceId, System.currentTimeMillis());
			}
			catch (Exception e)
			{
				LOGGER.log(Level.WARNING, "Cannot record the finish time of " + context, e);
			}
			LOGGER.info("Finished " + task.getClass().getName() + " for " + context + " in " + (System.currentTimeMillis() - start) + " ms");
		}
	}

	private static void setExecutionTime(String column, Long instanceId, long millis) throws Exception
	{
		// column is one of two fixed names, never input.
		try (Connection connection = RelationalAPI.getInstance().getConnection();
				PreparedStatement ps = connection.prepareStatement("UPDATE Task_Input SET " + column + " = ? WHERE INSTANCE_ID = ?"))
		{
			ps.setTimestamp(1, new Timestamp(millis));
			ps.setLong(2, instanceId);
			ps.executeUpdate();
		}
	}

	/**
	 * The run after the one due at scheduleTime, later than now; null when the schedule has none
	 * (a one-time schedule, or a periodic one past its END_DATE).
	 */
	Long nextRunTime(Connection connection, Long scheduleId, long scheduleTime, long now) throws SQLException
	{
		Map<String, Object> periodic = selectOne(connection, "SELECT * FROM Periodic WHERE SCHEDULE_ID = ?", scheduleId);
		if (periodic != null)
		{
			return nextPeriodicRun(periodic, scheduleTime, now);
		}
		Map<String, Object> calendar = selectOne(connection, "SELECT * FROM Calendar WHERE SCHEDULE_ID = ?", scheduleId);
		if (calendar != null)
		{
			return nextCalendarRun(calendar, Math.max(scheduleTime, now));
		}
		return null;
	}

	static Long nextPeriodicRun(Map<String, Object> periodic, long scheduleTime, long now)
	{
		Long period = toLong(periodic.get("TIME_PERIOD"));
		if (period == null || period <= 0)
		{
			return null;
		}
		long periodMillis = period * unitSeconds((String) periodic.get("UNIT_OF_TIME")) * 1000L;
		long next = scheduleTime + periodMillis;
		if (next <= now)
		{
			// Runs missed while the server was down are not repeated one by one.
			next += ((now - next) / periodMillis + 1) * periodMillis;
		}
		Long endDate = toMillis(periodic.get("END_DATE"));
		if (endDate != null && next > endDate)
		{
			return null;
		}
		return next;
	}

	/**
	 * The first calendar slot strictly after the reference time, searched day by day over four years.
	 */
	static Long nextCalendarRun(Map<String, Object> calendar, long after)
	{
		String frequency = String.valueOf(calendar.get("REPEAT_FREQUENCY")).toUpperCase(Locale.ENGLISH);
		Long timeOfDay = toLong(calendar.get("TIME_OF_DAY"));
		long secondsOfDay = (timeOfDay == null ? 0L : timeOfDay) * unitSeconds((String) calendar.get("UNIT_OF_TIME"));
		Long dayOfWeekValue = toLong(calendar.get("DAY_OF_WEEK"));
		int dayOfWeek = dayOfWeekValue == null ? -1 : dayOfWeekValue.intValue();
		Long dateOfMonthValue = toLong(calendar.get("DATE_OF_MONTH"));
		int dateOfMonth = dateOfMonthValue == null ? -1 : dateOfMonthValue.intValue();
		boolean reverse = Boolean.TRUE.equals(toBoolean(calendar.get("USE_DATE_IN_REVERSE")));
		Long monthValue = toLong(calendar.get("MONTH_OF_YEAR"));
		int monthOfYear = monthValue == null ? -1 : monthValue.intValue();

		ZoneId zone = ZoneId.systemDefault();
		LocalDate day = Instant.ofEpochMilli(after).atZone(zone).toLocalDate();
		for (int i = 0; i <= 4 * 366; i++, day = day.plusDays(1))
		{
			if (monthOfYear > 0 && day.getMonthValue() != monthOfYear)
			{
				continue;
			}
			boolean matches;
			switch (frequency)
			{
				case "DAILY":
					matches = true;
					break;
				case "WEEKLY":
					matches = dayOfWeek <= 0 || isDayOfWeek(day.getDayOfWeek(), dayOfWeek);
					break;
				case "MONTHLY":
					matches = day.getDayOfMonth() == monthDay(day, dateOfMonth, reverse);
					break;
				default:
					LOGGER.warning("Unknown REPEAT_FREQUENCY " + frequency + "; the schedule gets no further run");
					return null;
			}
			if (!matches)
			{
				continue;
			}
			ZonedDateTime slot = day.atStartOfDay(zone).plusSeconds(secondsOfDay);
			long millis = slot.toInstant().toEpochMilli();
			if (millis > after)
			{
				return millis;
			}
		}
		return null;
	}

	/**
	 * dayOfWeek is 1 (Sunday) to 7 (Saturday), or from 8 on a mask of several days
	 * (CalendarRowConfig).
	 */
	private static boolean isDayOfWeek(DayOfWeek day, int dayOfWeek)
	{
		int sundayBased = day.getValue() % 7 + 1;
		if (dayOfWeek < 8)
		{
			return sundayBased == dayOfWeek;
		}
		for (int d : CalendarRowConfig.decodeDaysOfWeekMask(dayOfWeek))
		{
			if (d == sundayBased)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * The day of the month a monthly schedule runs on: DATE_OF_MONTH itself, or with
	 * USE_DATE_IN_REVERSE the number of days counted back from the month's last day (0 = last day).
	 * A date past the month's end falls on its last day.
	 */
	private static int monthDay(LocalDate day, int dateOfMonth, boolean reverse)
	{
		int lastDay = day.lengthOfMonth();
		int target = reverse ? lastDay - Math.max(dateOfMonth, 0) : dateOfMonth;
		if (target < 1)
		{
			target = reverse ? 1 : lastDay;
		}
		return Math.min(target, lastDay);
	}

	private static long unitSeconds(String unit)
	{
		if (unit == null)
		{
			return 1L;
		}
		switch (unit.toUpperCase(Locale.ENGLISH))
		{
			case "DAYS":
				return 86400L;
			case "HOURS":
				return 3600L;
			case "MINUTES":
				return 60L;
			default:
				return 1L;
		}
	}

	private static boolean isDisabled(Map<String, Object> row)
	{
		Long adminStatus = toLong(row.get("ADMIN_STATUS"));
		return adminStatus != null && adminStatus == ADMIN_STATUS_DISABLED;
	}

	private static Map<String, Object> selectOne(Connection connection, String sql, Object... params) throws SQLException
	{
		try (PreparedStatement ps = connection.prepareStatement(sql))
		{
			for (int i = 0; i < params.length; i++)
			{
				ps.setObject(i + 1, params[i]);
			}
			try (ResultSet rs = ps.executeQuery())
			{
				return rs.next() ? readRow(rs) : null;
			}
		}
	}

	/** The row's values keyed by upper-case column label. */
	private static Map<String, Object> readRow(ResultSet rs) throws SQLException
	{
		ResultSetMetaData meta = rs.getMetaData();
		Map<String, Object> row = new HashMap<String, Object>();
		for (int i = 1; i <= meta.getColumnCount(); i++)
		{
			row.put(meta.getColumnLabel(i).toUpperCase(Locale.ENGLISH), rs.getObject(i));
		}
		return row;
	}

	private static Long toLong(Object value)
	{
		if (value == null)
		{
			return null;
		}
		if (value instanceof Number)
		{
			return ((Number) value).longValue();
		}
		String text = value.toString().trim();
		return text.isEmpty() ? null : Long.valueOf(text);
	}

	private static Boolean toBoolean(Object value)
	{
		if (value == null)
		{
			return null;
		}
		if (value instanceof Boolean)
		{
			return (Boolean) value;
		}
		if (value instanceof Number)
		{
			return ((Number) value).intValue() != 0;
		}
		return Boolean.valueOf(value.toString().trim());
	}

	/** A date column as epoch millis: a timestamp, a number of millis or "yyyy-MM-dd HH:mm:ss" text. */
	private static Long toMillis(Object value)
	{
		if (value == null)
		{
			return null;
		}
		if (value instanceof java.util.Date)
		{
			return ((java.util.Date) value).getTime();
		}
		if (value instanceof Number)
		{
			return ((Number) value).longValue();
		}
		String text = value.toString().trim();
		if (text.isEmpty())
		{
			return null;
		}
		try
		{
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(text).getTime();
		}
		catch (ParseException e)
		{
			LOGGER.warning("Unreadable schedule time " + text);
			return null;
		}
	}
}
