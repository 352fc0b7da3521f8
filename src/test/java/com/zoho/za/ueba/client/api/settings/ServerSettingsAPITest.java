/*
 * Drives the mail and notification settings against an SmtpSink listening on a loopback port. The
 * settings are saved and read back, and both a test mail and a low disk space alert are expected
 * to reach the sink. A test mail to a port with no listener is expected to name that host and port
 * in its error. Mails are matched by subject text, because the sink can also receive mails that
 * other tests send with the shared settings.
 */
package com.zoho.za.ueba.client.api.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.za.ueba.TestServer;

import java.net.ServerSocket;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The mail server settings, a test mail through them, and the low disk space notification. */
class ServerSettingsAPITest
{
	private static final String API = "/RestAPI/WC/ServerSettings?mTCall=";

	@Test
	void savedMailSettingsSendTheTestMailAndTheLowDiskSpaceAlert() throws Exception
	{
		TestServer.Browser browser = TestServer.signIn("admin", "admin");
		// try-with-resources closes the sink's listening socket when the test ends, even after a
		// failed assertion.
		try (SmtpSink sink = new SmtpSink())
		{
			// The same settings string is used both for saving and for the test mail.
			String settings = sink.mailSettings(sink.getPort());
			JSONObject saved = new JSONObject(browser.post(API + "saveMailSettings", Map.of("req", settings)).body());
			assertTrue(saved.has("sSTATUS"), saved.toString());
			JSONObject stored = new JSONObject(browser.get(API + "getMailSettings").body()).getJSONObject("MAIL_SETTINGS");
			assertEquals("127.0.0.1", stored.getString("SERVER_NAME"));
			assertEquals("admin@corp.local", stored.getString("ADMIN_MAIL_ID"));
			// The stored settings are read back without a PASSWORD key.
			assertFalse(stored.has("PASSWORD"));

			JSONObject sent = new JSONObject(browser.post(API + "sendTestMail", Map.of("req", settings)).body());
			assertTrue(sent.has("sSTATUS"), sent.toString());
			// Waits up to 10 seconds for a mail with this subject, skipping any other mail that
			// arrives first.
			String mail = sink.next("Subject: Test mail", 10);
			assertNotNull(mail);
			// The sink records envelope commands as well as the data, so the RCPT TO line can be
			// checked alongside the From header.
			assertTrue(mail.contains("RCPT TO:<admin@corp.local>") && mail.contains("From: ueba@corp.local"), mail);

			// A free space limit above what the drive has: saving the notification settings runs the check, which mails the administrator.
			JSONObject notification = new JSONObject(browser.post(API + "saveNotificationSettings", Map.of("req", new JSONObject().put("IS_ENABLED", true)
				.put("ENABLE_LICENSE_EXPIRY", false).put("IS_DOWNTIME_NOTIFIER_ENABLED", true).put("ENABLE_DISK_SPACE_CHECK", true).put("DISK_SPACE", Long.MAX_VALUE / 2).toString())).body());
			assertTrue(notification.has("sSTATUS"), notification.toString());
			// Waits up to 20 seconds, because the alert comes from the disk check that runs when
			// the notification settings are saved.
			String alert = sink.next("Subject: Low disk space", 20);
			assertNotNull(alert);
			assertTrue(alert.contains("Low disk space"), alert);
			JSONObject shown = new JSONObject(browser.get(API + "getNotificationSettings").body()).getJSONObject("NOTIFICATION_SETTINGS");
			assertTrue(shown.getBoolean("IS_DISK_SPACE_LIMIT_ENABLED") && shown.getBoolean("IS_DOWNTIME_NOTIFIER_ENABLED"), shown.toString());
			// Switches the disk space check and the downtime notifier back off, with a limit of 1,
			// so later saves do not mail alerts.
			browser.post(API + "saveNotificationSettings", Map.of("req", new JSONObject().put("IS_ENABLED", true).put("ENABLE_LICENSE_EXPIRY", false)
				.put("IS_DOWNTIME_NOTIFIER_ENABLED", false).put("ENABLE_DISK_SPACE_CHECK", false).put("DISK_SPACE", 1L).toString()));
		}
	}

	@Test
	void testMailToAServerThatIsNotThereReportsTheFailure() throws Exception
	{
		TestServer.Browser browser = TestServer.signIn("admin", "admin");
		// The port is bound and then closed right away, which leaves a port number with nothing
		// listening on it.
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0))
		{
			closedPort = socket.getLocalPort();
		}
		try (SmtpSink sink = new SmtpSink())
		{
			JSONObject sent = new JSONObject(browser.post(API + "sendTestMail", Map.of("req", sink.mailSettings(closedPort))).body());
			assertTrue(sent.getString("eSTATUS").contains("127.0.0.1:" + closedPort), sent.toString());
		}
	}
}
