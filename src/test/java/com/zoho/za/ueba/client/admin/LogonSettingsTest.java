/*
 * Changes the logon settings through the web client as admin and checks their effect by signing
 * technicians in. Every test reads the current settings first and restores them in finally. All
 * tests share one server and database, so a failed test cannot leave blocking or the captcha on
 * for the others. Technicians come from ClientTestSupport, and the block is confirmed from
 * TechnicianAudit through query.
 */
package com.zoho.za.ueba.client.admin;

import static com.zoho.za.ueba.client.api.domain.DirectoryFixture.query;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.za.ueba.TestServer;
import com.zoho.za.ueba.client.ClientTestSupport;

import java.lang.management.ManagementFactory;
import java.util.Map;
import java.util.stream.Collectors;

import javax.management.ObjectName;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Sign-in protection settings (captcha, blocking after bad logins): read, update and block. */
class LogonSettingsTest
{
	/**
	 * Both groups go in one logonDetails post, so each argument must be a JSON object text; the
	 * restores pass the objects read before.
	 */
	private static String update(TestServer.Browser admin, String captcha, String blockUser) throws Exception
	{
		String details = "{\"CAPTCHA_SETTINGS\":" + captcha + ",\"BLOCKUSER_SETTINGS\":" + blockUser + "}";
		return admin.post("/RestAPI/WC/LogonSettings?mTCall=updateLogonSettings", Map.of("logonDetails", details)).body();
	}

	@Test
	void updatedSettingsAreReadBackAndAHalfInvalidUpdateWarns() throws Exception
	{
		TestServer.Browser admin = TestServer.signIn("admin", "admin");
		JSONObject before = new JSONObject(admin.get("/RestAPI/WC/LogonSettings?mTCall=getLogonSettings").body());
		try
		{
			String blockUser = "{\"IS_ENABLED\":true,\"RESET_COUNT_AFTER\":20,\"BAD_LOGIN_COUNT\":7,\"LOCKOUT_DURATION\":15}";
			// A valid update answers with its message key under sSTATUS.
			assertEquals("ads.admin.logonsettings.success", new JSONObject(update(admin, "{\"IS_ENABLED\":false,\"BAD_LOGIN_COUNT\":4}", blockUser)).getString("sSTATUS"));
			JSONObject after = new JSONObject(admin.get("/RestAPI/WC/LogonSettings?mTCall=getLogonSettings").body());
			assertEquals(4, after.getJSONObject("CAPTCHA_SETTINGS").getInt("BAD_LOGIN_COUNT"));
			assertEquals(7, after.getJSONObject("BLOCKUSER_SETTINGS").getInt("BAD_LOGIN_COUNT"));
			assertEquals(15, after.getJSONObject("BLOCKUSER_SETTINGS").getInt("LOCKOUT_DURATION"));

			String badBlockUser = "{\"IS_ENABLED\":true,\"RESET_COUNT_AFTER\":20,\"BAD_LOGIN_COUNT\":0,\"LOCKOUT_DURATION\":15}";
			// The blocking part with BAD_LOGIN_COUNT 0 is not stored. The answer carries a warning
			// key under wSTATUS, and the count read back stays 7 from the first update.
			assertEquals("ads.admin.logonsettings.warning", new JSONObject(update(admin, "{\"IS_ENABLED\":false,\"BAD_LOGIN_COUNT\":3}", badBlockUser)).getString("wSTATUS"));
			assertEquals(7, new JSONObject(admin.get("/RestAPI/WC/LogonSettings?mTCall=getLogonSettings").body()).getJSONObject("BLOCKUSER_SETTINGS").getInt("BAD_LOGIN_COUNT"));
		}
		finally
		{
			update(admin, before.getJSONObject("CAPTCHA_SETTINGS").toString(), before.getJSONObject("BLOCKUSER_SETTINGS").toString());
		}
	}

	@Test
	void technicianIsBlockedAfterTheSetNumberOfBadLogins() throws Exception
	{
		TestServer.Browser admin = TestServer.signIn("admin", "admin");
		JSONObject before = new JSONObject(admin.get("/RestAPI/WC/LogonSettings?mTCall=getLogonSettings").body());
		try
		{
			// Blocking after 3 bad logins, with the captcha off so that the wrong passwords below
			// count without a captcha step.
			update(admin, "{\"IS_ENABLED\":false,\"BAD_LOGIN_COUNT\":3}", "{\"IS_ENABLED\":true,\"RESET_COUNT_AFTER\":20,\"BAD_LOGIN_COUNT\":3,\"LOCKOUT_DURATION\":15}");
			ClientTestSupport.technician("t1blocked", "Block-pass-1", "Operator");
			// the page sends the password as an array of character codes
			String codes = "Block-pass-1".chars().mapToObj(String::valueOf).collect(Collectors.joining(",", "[", "]"));
			// A good sign-in first shows the account works, so the refusal at the end comes from
			// the block.
			assertTrue(TestServer.signIn("t1blocked", codes).isSignedIn());
			for (int i = 0; i < 3; i++)
			{
				assertFalse(TestServer.signIn("t1blocked", "Wrong-pass").isSignedIn());
			}
			assertFalse(TestServer.signIn("t1blocked", codes).isSignedIn());
			// The technician's newest audit row holds the blocked key in its DETAILS JSON.
			assertEquals("ueba.techAudit.details.account_blocked", new JSONObject(query("SELECT DETAILS FROM TechnicianAudit WHERE USERNAME = 't1blocked' ORDER BY AUDIT_TIME DESC LIMIT 1").toString()).getString("key"));
		}
		finally
		{
			update(admin, before.getJSONObject("CAPTCHA_SETTINGS").toString(), before.getJSONObject("BLOCKUSER_SETTINGS").toString());
		}
	}

	/** Loads the captcha image as the sign-in page does; answers its text, read from the server's session store (same JVM). */
	private static String captchaText(TestServer.Browser page) throws Exception
	{
		assertEquals("image/png", page.get("/captcha").headers().firstValue("Content-Type").orElse(""));
		// The root context's Tomcat Manager MBean finds the attribute by the browser's JSESSIONID
		// cookie.
		return (String) ManagementFactory.getPlatformMBeanServer().invoke(new ObjectName("Tomcat:type=Manager,host=localhost,context=/"), "getSessionAttribute",
			new Object[] {page.cookie("JSESSIONID"), "ADS_CAPTCHA_TEXT"}, new String[] {String.class.getName(), String.class.getName()});
	}

	@Test
	void onceTheCaptchaIsDueTheRightPasswordSignsInWithTheTextOfTheImageOnly() throws Exception
	{
		TestServer.Browser admin = TestServer.signIn("admin", "admin");
		JSONObject before = new JSONObject(admin.get("/RestAPI/WC/LogonSettings?mTCall=getLogonSettings").body());
		try
		{
			// The captcha is due after 2 bad logins, and blocking is off so the failures cannot
			// lock the account.
			update(admin, "{\"IS_ENABLED\":true,\"BAD_LOGIN_COUNT\":2}", "{\"IS_ENABLED\":false,\"RESET_COUNT_AFTER\":20,\"BAD_LOGIN_COUNT\":5,\"LOCKOUT_DURATION\":15}");
			ClientTestSupport.technician("t1captcha", "Captcha-pass-1", "Operator");
			for (int i = 0; i < 2; i++)
			{
				assertFalse(TestServer.signIn("t1captcha", "Wrong-pass").isSignedIn());
			}
			// Once the captcha is due, the right password without captcha text is refused.
			TestServer.Browser page = TestServer.signIn("t1captcha", "Captcha-pass-1");
			assertFalse(page.isSignedIn());
			// Appending X gives a text that cannot match, so the form comes back.
			String wrong = captchaText(page) + "X";
			assertTrue(page.post("/j_security_check", Map.of("j_username", "t1captcha", "j_password", "Captcha-pass-1", "captcha", wrong)).body().contains("j_security_check"));
			// captchaText is called again because it loads the image anew before reading the text.
			page.post("/j_security_check", Map.of("j_username", "t1captcha", "j_password", "Captcha-pass-1", "captcha", captchaText(page)));
			// The post's answer is not checked; the signed-in user is read instead.
			assertEquals("t1captcha", new JSONObject(page.get("/RestAPI/WC/Application?mTCall=getUserInfo").body()).getJSONObject("userInfo").getString("LOGON_USER"));
		}
		finally
		{
			update(admin, before.getJSONObject("CAPTCHA_SETTINGS").toString(), before.getJSONObject("BLOCKUSER_SETTINGS").toString());
		}
	}
}
