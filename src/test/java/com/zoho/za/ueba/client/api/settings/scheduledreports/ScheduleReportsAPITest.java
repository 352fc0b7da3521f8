/*
 * Checks report scheduling end to end against the running server, with one mail notification
 * template saved before the tests and shared by them. Schedules are added through addSchedule.
 * Their rows in the task-engine tables are then read and rewritten directly through
 * ReportTestSupport.query, which serves both selects, answering rows as JSON objects keyed by
 * lower-case column names, and updates. Moving a due time into the past lets the server's poller
 * run the task. The tests then wait on a local SMTP sink or poll the history table.
 */
package com.zoho.za.ueba.client.api.settings.scheduledreports;

import static com.zoho.za.ueba.client.api.reports.ReportTestSupport.query;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.za.ueba.TestServer;
import com.zoho.za.ueba.client.api.reports.ReportTestSupport;
import com.zoho.za.ueba.client.api.settings.SmtpSink;
import com.zoho.za.ueba.common.scheduler.ReportScheduleTask;
import com.zoho.za.ueba.common.util.DateTimeUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Scheduled reports: addSchedule writes the schedule rows, the task engine runs ReportScheduleTask
 * when they come due, and the export queue mails the report through the configured mail server.
 */
class ScheduleReportsAPITest
{
	private static TestServer.Browser browser;

	/**
	 * Id of the template saved in signIn; every schedule that sends a notification names it.
	 */
	private static long templateId;

	@BeforeAll
	static void signIn() throws Exception
	{
		browser = TestServer.signIn("admin", "admin");
		// Unlike the template test, TO_MAIL is sent here as an array of addresses.
		JSONObject template = new JSONObject().put("TEMPLATE_NAME", "Scheduled logon reports").put("MODE", 1).put("MODULE", 1)
			.put("MAIL_SUBJECT", "Logon report").put("MAIL_CONTENT", "The scheduled report is attached.").put("MAIL_SEVERITY", 1)
			.put("TO_MAIL", new JSONArray().put("soc@example.test"));
		JSONObject saved = new JSONObject(browser.post("/RestAPI/WC/NotificationTemplate?mTCall=saveTemplate", Map.of("TEMPLATE", template.toString())).body());
		templateId = saved.getLong("TEMPLATE_ID");
	}

	private static JSONObject schedule(String name, int frequency, String format, Object... templates) throws Exception
	{
		// Every schedule runs at 03:00. The only-once time lies an hour in the past and is
		// formatted with the server's own date pattern; the refusal of the frequency-0 schedule
		// below depends on it.
		JSONObject req = new JSONObject().put("SCHEDULE_DISPLAY_NAME", name).put("syncFreq", frequency).put("syncHr", "3").put("syncMin", "0")
			.put("onlyOnceText", new SimpleDateFormat(DateTimeUtil.getDateFormat()).format(new Date(System.currentTimeMillis() - 3600000L)))
			.put("FORMAT", format).put("notificationSetting", "1").put("isDontAttachEmptyFiles", false).put("exportTimeRange", 3).put("BUSINESS_HOUR", 0)
			.put("reportIds", new JSONArray().put(ReportTestSupport.REPORT_ID)).put("notificationTemplates", new JSONArray(templates).toString());
		// notificationTemplates is sent as a JSON string of the ids rather than as a nested array.
		return new JSONObject(browser.post("/RestAPI/WC/ScheduleReports?mTCall=addSchedule", Map.of("req", req.toString())).body());
	}

	@Test
	void scheduledReportIsExportedAndMailedWhenDue() throws Exception
	{
		try (SmtpSink sink = new SmtpSink())
		{
			// Points the server's mail settings at the sink's local port, with no login and no
			// connection security, so the scheduled mail is caught there.
			JSONObject mailSettings = new JSONObject().put("SERVER_NAME", "127.0.0.1").put("PORT", String.valueOf(sink.getPort())).put("USER_NAME", "").put("PASSWORD", "")
				.put("CONNECTION_SECURITY_ID", "NONE").put("CONNECTION_SECURITY", "").put("FROM_MAIL_ID", "ueba@localhost").put("ADMIN_MAIL_ID", "admin@localhost")
				.put("ENABLE_HTML_FORMAT", false).put("ENABLE_HTML_FORMAT_UEBA", false);
			assertTrue(new JSONObject(browser.post("/RestAPI/WC/ServerSettings?mTCall=saveMailSettings", Map.of("req", mailSettings.toString())).body()).has("sSTATUS"));
			// Indexes one anomaly from two hours ago whose user and host names are then looked for
			// in the mailed attachment.
			ReportTestSupport.index(List.of(ReportTestSupport.anomaly(System.currentTimeMillis() - 7200000L, "sch-alice", "sch-host")));

			assertTrue(schedule("Daily logons", 2, "CSV", templateId).getBoolean("isSuccess"));

			// the rows the task engine reads: a daily calendar at 03:00 that runs ReportScheduleTask
			JSONObject row = query("SELECT * FROM UEBAReportsSchedule WHERE SCHEDULE_DISPLAY_NAME = ?", "Daily logons").get(0);
			// Row keys are lower-case column names.
			long scheduleId = row.getLong("schedule_id");
			assertEquals("CSV", row.getString("format"));
			assertEquals(ReportScheduleTask.class.getName(), query("SELECT te.CLASS_NAME FROM Scheduled_Task st JOIN TaskEngine_Task te ON te.TASK_ID = st.TASK_ID WHERE st.SCHEDULE_ID = ?", scheduleId).get(0).getString("class_name"));
			JSONObject calendar = query("SELECT * FROM Calendar WHERE SCHEDULE_ID = ?", scheduleId).get(0);
			assertEquals("DAILY", calendar.getString("repeat_frequency"));
			// time_of_day counts seconds from midnight, so 03:00 is 3 x 3600 = 10800.
			assertEquals(3 * 3600, calendar.getLong("time_of_day"));
			assertEquals(1, query("SELECT * FROM UEBASchedulesReportsMapping WHERE UEBA_REPORTS_SCHEDULE_ID = ? AND UEBA_REPORT_ID = ?", row.getLong("ueba_reports_schedule_id"), ReportTestSupport.REPORT_ID).size());
			Timestamp next = (Timestamp) query("SELECT SCHEDULE_TIME FROM Task_Input WHERE SCHEDULE_ID = ?", scheduleId).get(0).get("schedule_time");
			// The next run lies ahead, so nothing fires until the due time is moved below.
			assertTrue(next.getTime() > System.currentTimeMillis());

			// bring the run forward: the task engine's poller picks it up
			query("UPDATE Task_Input SET SCHEDULE_TIME = ? WHERE SCHEDULE_ID = ?", new Timestamp(System.currentTimeMillis() - 1000L), scheduleId);
			// Waits for a message whose text contains this subject header; a null answer means
			// none arrived in time.
			String raw = sink.next("Subject: Logon report", 90);
			assertNotNull(raw, "no mail arrived");
			// ISO-8859-1 turns each char back into one byte, handing the raw message text to the
			// MIME parser unchanged.
			MimeMessage mail = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(raw.getBytes(StandardCharsets.ISO_8859_1)));
			assertEquals("soc@example.test", mail.getAllRecipients()[0].toString());
			assertTrue(mail.getSubject().contains("Logon report"), mail.getSubject());
			String attached = zipText(mail);
			assertTrue(attached.contains("sch-alice") && attached.contains("sch-host"), attached);

			// the run is recorded and the schedule moves on to its next day
			long deadline = System.currentTimeMillis() + 30000L;
			List<JSONObject> history;
			// The history row can appear after the mail, so it is polled for up to 30 seconds; if
			// the list is still empty at the deadline, the size check fails.
			while ((history = query("SELECT * FROM UEBAReportsScheduleOperations WHERE UEBA_REPORTS_SCHEDULE_ID = ?", row.getLong("ueba_reports_schedule_id"))).isEmpty() && System.currentTimeMillis() < deadline)
			{
				Thread.sleep(300L);
			}
			assertEquals(1, history.size());
			assertTrue(new File(history.get(0).getString("download_path")).isFile());
			// The status column holds the enum's ordinal and is compared as text.
			assertEquals(String.valueOf(ReportScheduleManager.StatusEnum.SUCCESS.ordinal()), query("SELECT LAST_RUN_STATUS FROM UEBAReportsSchedule WHERE SCHEDULE_ID = ?", scheduleId).get(0).get("last_run_status").toString());
			// After the run, the due time has been pushed forward again.
			assertTrue(((Timestamp) query("SELECT SCHEDULE_TIME FROM Task_Input WHERE SCHEDULE_ID = ?", scheduleId).get(0).get("schedule_time")).getTime() > System.currentTimeMillis());
		}
	}

	@Test
	void historyEntryDownloadsTheFileOfItsRun() throws Exception
	{
		// a schedule without notification, brought forward so that the task engine runs it
		JSONObject req = new JSONObject().put("SCHEDULE_DISPLAY_NAME", "Kept logons").put("syncFreq", 2).put("syncHr", "3").put("syncMin", "0").put("onlyOnceText", "")
			.put("FORMAT", "CSV").put("notificationSetting", "0").put("isDontAttachEmptyFiles", false).put("exportTimeRange", 3).put("BUSINESS_HOUR", 0)
			.put("reportIds", new JSONArray().put(ReportTestSupport.REPORT_ID)).put("notificationTemplates", "[]");
		// Takes no notification templates and an empty only-once time, and the schedule is still
		// accepted.
		assertTrue(new JSONObject(browser.post("/RestAPI/WC/ScheduleReports?mTCall=addSchedule", Map.of("req", req.toString())).body()).getBoolean("isSuccess"));
		JSONObject row = query("SELECT * FROM UEBAReportsSchedule WHERE SCHEDULE_DISPLAY_NAME = ?", "Kept logons").get(0);
		query("UPDATE Task_Input SET SCHEDULE_TIME = ? WHERE SCHEDULE_ID = ?", new Timestamp(System.currentTimeMillis() - 1000L), row.getLong("schedule_id"));
		long id = row.getLong("ueba_reports_schedule_id");
		// Allows up to 90 seconds for the poller to run the schedule; without a history row, the
		// table read below has no row to index.
		long deadline = System.currentTimeMillis() + 90000L;
		while (query("SELECT * FROM UEBAReportsScheduleOperations WHERE UEBA_REPORTS_SCHEDULE_ID = ?", id).isEmpty() && System.currentTimeMillis() < deadline)
		{
			Thread.sleep(300L);
		}

		// the history's download link names the run; the file is read for the schedule's owner
		JSONObject history = new JSONObject(browser.post("/RestAPI/WC/ScheduleReports?mTCall=getReportHistoryTableData&reportsScheduleId=" + id, Map.of("req", "{\"tableparams\":{},\"tablenavigate\":{}}")).body());
		// The third cell of the first row holds the download action, and its columnValue is the
		// history id passed to the export call.
		JSONObject link = history.getJSONObject("rowdetails").getJSONArray("rowlist").getJSONObject(0).getJSONArray("rowvalues").getJSONObject(2);
		assertEquals("downloadFile", link.getString("actionName"));
		String file = browser.get("/RestAPI/WC/Export?mTCall=downLoadFile&scheduledHistoryID=" + link.get("columnValue")).body();
		// Zip files begin with the bytes "PK", so the download is the zipped report.
		assertTrue(file.startsWith("PK"), file);
	}

	/** The text of the files in the mail's zip attachment. */
	private static String zipText(MimeMessage mail) throws Exception
	{
		StringBuilder text = new StringBuilder();
		// The mail must be multipart; its parts are scanned in order.
		Multipart parts = (Multipart) mail.getContent();
		for (int i = 0; i < parts.getCount(); i++)
		{
			Part part = parts.getBodyPart(i);
			// A part counts as an attachment by its disposition or, failing that, by having a file
			// name.
			if (Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition()) || part.getFileName() != null)
			{
				try (ZipInputStream zip = new ZipInputStream(part.getInputStream()))
				{
					for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry())
					{
						// Each entry is written as its name, a newline and then its content
						// decoded as UTF-8; readAllBytes stops at the end of the current entry.
						text.append(entry.getName()).append('\n').append(new String(zip.readAllBytes(), StandardCharsets.UTF_8));
					}
				}
			}
		}
		return text.toString();
	}

	@Test
	void addScheduleRefusesDuplicatesPastRunsAndForeignTemplates() throws Exception
	{
		assertTrue(schedule("Weekly logons", 2, "PDF", templateId).getBoolean("isSuccess"));
		// Schedule names must be unique, so a second add with the same name gets this message.
		assertEquals("A schedule with this name already exists.", schedule("Weekly logons", 2, "PDF", templateId).getString("eSTATUS"));
		assertEquals("The time range is not valid for this frequency.", schedule("Past run", 0, "PDF", templateId).getString("eSTATUS"));
		// A template id this user has not saved is refused with an Unauthorized message.
		assertTrue(schedule("Unknown template", 2, "PDF", 99999).getString("eSTATUS").contains("Unauthorized"));
		// Only the first schedule was stored; none of the refused adds left a row.
		assertEquals(1, query("SELECT * FROM UEBAReportsSchedule WHERE SCHEDULE_DISPLAY_NAME IN ('Weekly logons', 'Past run', 'Unknown template')").size());

		// deleting the schedule takes its row along with the task-engine schedule
		Object id = query("SELECT UEBA_REPORTS_SCHEDULE_ID FROM UEBAReportsSchedule WHERE SCHEDULE_DISPLAY_NAME = 'Weekly logons'").get(0).get("ueba_reports_schedule_id");
		// The delete call takes a list of schedule ids under scheduleReportIds.
		String req = new JSONObject().put("scheduleReportIds", new JSONArray().put(id)).toString();
		assertTrue(new JSONObject(browser.post("/RestAPI/WC/ScheduleReports?mTCall=deleteScheduledReports", Map.of("req", req)).body()).getBoolean("isSuccess"));
		assertTrue(query("SELECT * FROM UEBAReportsSchedule WHERE SCHEDULE_DISPLAY_NAME = 'Weekly logons'").isEmpty());
	}
}
