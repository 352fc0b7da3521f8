/*
 * Exercises the notification-template calls through one signed-in admin session that all tests
 * share; each call posts form fields to the NotificationTemplate endpoint with the method name in
 * mTCall. Success answers carry an sSTATUS key and refusals an eSTATUS key, which is what most
 * assertions test. The second test walks one template through its whole life: save, duplicate-name
 * refusal, read, update, listing, copy, sharing and deletion.
 */
package com.zoho.za.ueba.client.api.settings.notificationtemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.za.ueba.TestServer;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Notification templates, as the settings page calls them. */
class NotificationTemplateAPITest
{
	/**
	 * Set once in signIn before any test runs and reused by every call.
	 */
	private static TestServer.Browser browser;

	@BeforeAll
	static void signIn() throws Exception
	{
		browser = TestServer.signIn("admin", "admin");
	}

	private static String call(String method, Map<String, String> form) throws Exception
	{
		// Answers the raw body, so callers can parse it as an object or as an array as the method
		// needs.
		return browser.post("/RestAPI/WC/NotificationTemplate?mTCall=" + method, form).body();
	}

	/** Saves an alert template (mail and SMS) and answers its id. */
	static long saveAlertTemplate(String name) throws Exception
	{
		JSONObject template = new JSONObject().put("TEMPLATE_NAME", name).put("MODE", 3).put("MODULE", 2).put("ALERT_BASED_ON", "1")
			.put("MAIL_SUBJECT", "Alert %ALERT_PROFILE_NAME%").put("MAIL_CONTENT", "Alert on %ENTITY_NAME%").put("MAIL_SEVERITY", 2)
			.put("TO_MAIL", "soc@example.com").put("CC_MAIL", "lead@example.com").put("MOBILE_NO", "+1 555 0100").put("SMS_MESSAGE", "Alert %ALERT_PROFILE_NAME%");
		// The whole template travels as a JSON string in a single TEMPLATE form field.
		JSONObject saved = new JSONObject(call("saveTemplate", Map.of("TEMPLATE", template.toString())));
		assertTrue(saved.has("sSTATUS"), saved.toString());
		return saved.getLong("TEMPLATE_ID");
	}

	@Test
	void defaultsOfTheAlertModule() throws Exception
	{
		JSONObject defaults = new JSONObject(call("getDefaults", Map.of("MODULE_ID", "2")));
		assertEquals(3, defaults.getJSONArray("MODES").length());
		assertTrue(defaults.getJSONArray("MODULES").length() >= 2, defaults.toString());
		// A subject starting with "ueba." would be an unresolved message key rather than text.
		assertFalse(defaults.getString("defaultMailSubject").startsWith("ueba."), defaults.getString("defaultMailSubject"));
		assertFalse(defaults.getString("defaultMailContent").isEmpty());
		assertFalse(defaults.has("defaultReportScheduleMailSubject"));
		// MACROS is keyed by strings, so the check looks for "1" rather than a number.
		assertTrue(defaults.getJSONObject("MACROS").has("1"), defaults.getJSONObject("MACROS").toString());
	}

	@Test
	void savedTemplateIsListedReadCopiedSharedAndDeleted() throws Exception
	{
		// The refusal that follows sends "soc MAIL" against this "SOC mail", so that assertion
		// passes only if the name check ignores case.
		long id = saveAlertTemplate("SOC mail");
		// the same name again is refused
		assertTrue(new JSONObject(call("saveTemplate", Map.of("TEMPLATE", new JSONObject().put("TEMPLATE_NAME", "soc MAIL").put("MODE", 1).put("MAIL_SEVERITY", 1).toString()))).has("eSTATUS"));

		JSONObject template = new JSONObject(call("getTemplate", Map.of("TEMPLATE_ID", String.valueOf(id))));
		assertEquals("Alert %ALERT_PROFILE_NAME%", template.getString("MAIL_SUBJECT"));
		// ALERT_BASED_ON went in as the string "1" and is read back as the integer ALERT_OPTION.
		assertEquals(1, template.getInt("ALERT_OPTION"));
		assertEquals(3, template.getInt("MODE"));
		assertTrue(template.toString().contains("soc@example.com") && template.toString().contains("+1 555 0100"), template.toString());

		// an update keeps the id and replaces the content
		JSONObject update = new JSONObject().put("TEMPLATE_ID", id).put("TEMPLATE_NAME", "SOC mail").put("MODE", 1)
			.put("MAIL_SUBJECT", "Changed").put("MAIL_CONTENT", "c").put("MAIL_SEVERITY", 0).put("TO_MAIL", "soc@example.com");
		// The update keeps the template's own name while TEMPLATE_ID is present, and that must not
		// trip the duplicate-name refusal seen above.
		assertTrue(new JSONObject(call("saveTemplate", Map.of("TEMPLATE", update.toString()))).has("sSTATUS"));
		assertEquals("Changed", new JSONObject(call("getTemplate", Map.of("TEMPLATE_ID", String.valueOf(id)))).getString("MAIL_SUBJECT"));

		JSONArray templates = new JSONArray(call("getTemplates", Map.of()));
		assertTrue(templates.toString().contains("SOC mail"), templates.toString());

		assertTrue(new JSONObject(call("copySettings", Map.of("TEMPLATE_ID", String.valueOf(id), "NEW_NAME", "SOC copy"))).has("sSTATUS"));
		// The same copy name a second time is refused, just like a duplicate save.
		assertTrue(new JSONObject(call("copySettings", Map.of("TEMPLATE_ID", String.valueOf(id), "NEW_NAME", "SOC copy"))).has("eSTATUS"));
		assertTrue(call("getTemplates", Map.of()).contains("SOC copy"));

		// The share settings address the template by ID, with SHARED_USER_IDS holding user id 1.
		JSONObject share = new JSONObject().put("ID", id).put("DISPLAY_NAME", "SOC mail").put("SHARE_TYPE", 1).put("SHARED_USER_IDS", new JSONArray().put(1));
		assertTrue(new JSONObject(call("saveShareSettings", Map.of("SETTINGS", share.toString()))).has("sSTATUS"));
		JSONObject shared = new JSONObject(call("getShareSettings", Map.of("ID", String.valueOf(id))));
		assertEquals(1, shared.getInt("SHARE_TYPE"), shared.toString());

		JSONObject info = new JSONObject().put("TEMPLATE_ID", id).put("TEMPLATE_NAME", "SOC mail");
		assertTrue(new JSONObject(call("deleteTemplate", Map.of("TEMPLATE_INFO", info.toString()))).has("sSTATUS"));
		// Once the template is deleted, reading its id yields a refusal instead of the template.
		assertTrue(new JSONObject(call("getTemplate", Map.of("TEMPLATE_ID", String.valueOf(id)))).has("eSTATUS"));
		// a template info without an id is refused
		assertTrue(new JSONObject(call("deleteTemplate", Map.of("TEMPLATE_INFO", "{}"))).has("eSTATUS"));
	}
}
