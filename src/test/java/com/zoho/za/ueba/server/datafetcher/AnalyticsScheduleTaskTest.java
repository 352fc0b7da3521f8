package com.zoho.za.ueba.server.datafetcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.zoho.za.ueba.TestServer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

/**
 * The AnalyzeSchedule and TrainingSchedule rows name AnalyticsScheduleTask; the task engine runs it
 * when a row falls due, the schedule that fired picks the operation, and AnalyticsTask stops at its
 * licence check (Free edition): nothing is trained or analysed, and its lock is released, so the
 * next schedule runs too.
 */
public class AnalyticsScheduleTaskTest
{
	/**
	 * Every query mapping's times and status, the two system parameters and each sub category's
	 * event counts are joined into one string in a fixed order, so a single equality shows whether
	 * anything was trained or analysed.
	 */
	private static final String STATE = "SELECT (SELECT string_agg(QUERY_ID || ':' || LAST_TRAIN_TIME || ':' || LAST_ANALYZE_TIME || ':' || LAST_RUN_STATUS, ',' ORDER BY QUERY_ID) FROM QueryMapping)"
			+ " || '|' || (SELECT string_agg(PARAM_NAME || '=' || PARAM_VALUE, ',' ORDER BY PARAM_NAME) FROM SystemParams WHERE PARAM_NAME IN ('LAST_TRAINING_COUNT', 'CHECK_CASES'))"
			+ " || '|' || (SELECT string_agg(SUB_CATEGORY_ID || ':' || TRAINED_EVENTS || ':' || ANALYZED_EVENTS, ',' ORDER BY SUB_CATEGORY_ID) FROM SubcategoryAnomalyStatistics)";

	@Test
	public void schedulesRunTheTaskAndTheLicenceHoldsIt() throws Exception
	{
		TestServer.start();
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + TestServer.DATABASE, "postgres", ""))
		{
			String before = state(c);

			// The operation is read after the run has finished, so it names the schedule that
			// fired last.
			runNow(c, "TrainingSchedule");
			assertEquals("Training", AnalyticsTask.getInstance().getOperation());
			assertFalse(AnalyticsTask.getInstance().isLocked());

			// a second run, on whichever worker thread, is not blocked by the first
			runNow(c, "AnalyzeSchedule");
			assertEquals("Analyze", AnalyticsTask.getInstance().getOperation());
			assertFalse(AnalyticsTask.getInstance().isLocked());

			// The licence check stops each run before any of these rows can change.
			assertEquals(before, state(c), "nothing trained or analysed");
		}
	}

	private static String state(Connection c) throws Exception
	{
		try (PreparedStatement ps = c.prepareStatement(STATE); ResultSet rs = ps.executeQuery())
		{
			rs.next();
			return rs.getString(1);
		}
	}

	/** Makes the schedule's Task_Input row due and waits until the task engine has run it. */
	private static void runNow(Connection c, String scheduleName) throws Exception
	{
		// The schedule is found by its name, and each name must own exactly one Task_Input row;
		// the update count checks this.
		String where = " WHERE SCHEDULE_ID = (SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME = ?)";
		try (PreparedStatement ps = c.prepareStatement("UPDATE Task_Input SET SCHEDULE_TIME = ?, EXECUTION_START_TIME = NULL, EXECUTION_FINISH_TIME = NULL" + where))
		{
			// One second in the past, so the row is already due at the engine's next poll. Start
			// and finish times are cleared, so any finish time found afterwards can only come from
			// this run.
			ps.setTimestamp(1, new Timestamp(System.currentTimeMillis() - 1000L));
			ps.setString(2, scheduleName);
			assertEquals(1, ps.executeUpdate());
		}
		// Polls every half second for up to two minutes before failing.
		long deadline = System.currentTimeMillis() + 120000L;
		try (PreparedStatement ps = c.prepareStatement("SELECT EXECUTION_FINISH_TIME, SCHEDULE_TIME FROM Task_Input" + where))
		{
			ps.setString(1, scheduleName);
			while (System.currentTimeMillis() < deadline)
			{
				try (ResultSet rs = ps.executeQuery())
				{
					rs.next();
					if (rs.getTimestamp(1) != null)
					{
						// the engine moved the row on to its next run
						assertFalse(rs.getTimestamp(2).getTime() <= System.currentTimeMillis(), "next run " + rs.getTimestamp(2));
						return;
					}
				}
				Thread.sleep(500L);
			}
		}
		// Reached only when the deadline passes with no finish time.
		throw new AssertionError(scheduleName + " did not run");
	}
}
