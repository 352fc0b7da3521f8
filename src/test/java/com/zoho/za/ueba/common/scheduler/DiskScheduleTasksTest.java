package com.zoho.za.ueba.common.scheduler;

import static com.zoho.za.ueba.client.api.domain.DirectoryFixture.query;
import static com.zoho.za.ueba.client.api.domain.DirectoryFixture.update;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.za.ueba.TestServer;
import com.zoho.za.ueba.client.api.settings.SmtpSink;

import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The disk tasks, run by the task engine from their seeded schedules (3: free space check, 4: disk usage). */
class DiskScheduleTasksTest
{
	/**
	 * Moves a seeded schedule's next run one second into the past so the task engine's poller runs
	 * it; LOCALTIMESTAMP uses the database clock, not the JVM's.
	 */
	private static void runNow(long scheduleId) throws Exception
	{
		update("UPDATE Task_Input SET SCHEDULE_TIME = LOCALTIMESTAMP - INTERVAL '1 second' WHERE SCHEDULE_ID = ?", scheduleId);
	}

	@Test
	void freeSpaceCheckMailsTheAdministratorWhenBelowTheLimit() throws Exception
	{
		TestServer.Browser browser = TestServer.signIn("admin", "admin");
		try (SmtpSink sink = new SmtpSink())
		{
			// Points the mail settings at this sink.
			browser.post("/RestAPI/WC/ServerSettings?mTCall=saveMailSettings", Map.of("req", sink.mailSettings(sink.getPort())));
			// The check is switched on with a limit of 1 byte (the save runs the check itself, which sends nothing), then the
			// limit is raised above the drive's free space.
			browser.post("/RestAPI/WC/ServerSettings?mTCall=saveNotificationSettings", Map.of("req", new JSONObject().put("IS_ENABLED", true)
				.put("ENABLE_LICENSE_EXPIRY", false).put("IS_DOWNTIME_NOTIFIER_ENABLED", false).put("ENABLE_DISK_SPACE_CHECK", true).put("DISK_SPACE", 1L).toString()));
			// Long.MAX_VALUE / 2 bytes (about 4.6e18) is more than any drive's free space, so free
			// space is below the limit.
			update("UPDATE ADSDiskSpaceAlertSettings SET FREE_SPACE_LIMIT = ?", Long.MAX_VALUE / 2);
			// Schedule 3 is the free space check.
			runNow(3);
			String alert = sink.next("Subject: Low disk space", 40);
			assertNotNull(alert, "no alert mail");
			assertTrue(alert.contains("Low disk space") && alert.contains("admin@corp.local"), alert);
			// Switches the alert off so later runs of the check mail nothing.
			update("UPDATE ADSDiskSpaceAlertSettings SET IS_ALERT_ENABLED = FALSE");
		}
	}

	@Test
	void diskUsageTaskWritesTheUsageRows() throws Exception
	{
		TestServer.start();
		// Rows may already exist from earlier runs, so the test only needs the count to grow.
		long before = ((Number) query("SELECT COUNT(*) FROM DiskUsageTimeseries")).longValue();
		runNow(4);
		long deadline = System.currentTimeMillis() + 40000L;
		while (System.currentTimeMillis() < deadline && ((Number) query("SELECT COUNT(*) FROM DiskUsageTimeseries")).longValue() == before)
		{
			Thread.sleep(500L);
		}
		assertTrue(((Number) query("SELECT COUNT(*) FROM DiskUsageTimeseries")).longValue() > before);
	}
}
