/*
 * Exercises the alert profile API over HTTP as the signed-in admin. A notification template is
 * saved once before all tests, and its id goes into each profile built by entityProfile. Each test
 * then saves, reads, updates, toggles or deletes profiles through ManageProfile calls. Results are
 * checked both in the JSON replies and directly in the UEBAAlertProfile table over JDBC, looked up
 * by profile name. Tests share the one session and template, and each uses its own profile names.
 */
package com.zoho.za.ueba.client.api.alerts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.za.ueba.TestServer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Alert profiles, as the alert settings page calls them. */
class ManageProfileAPITest
{
	private static TestServer.Browser browser;

	/**
	 * Id of the template saved in setup; templateId + 1000 serves as an id the user may not use.
	 */
	private static long templateId;

	@BeforeAll
	static void signInAndSaveATemplate() throws Exception
	{
		browser = TestServer.signIn("admin", "admin");
		JSONObject template = new JSONObject().put("TEMPLATE_NAME", "Profile test mail").put("MODE", 1).put("MODULE", 2).put("ALERT_BASED_ON", "1")
			.put("MAIL_SUBJECT", "s").put("MAIL_CONTENT", "c").put("MAIL_SEVERITY", 1).put("TO_MAIL", "soc@example.com");
		// The save reply carries the new TEMPLATE_ID, which the profiles in this class reference.
		templateId = new JSONObject(browser.post("/RestAPI/WC/NotificationTemplate?mTCall=saveTemplate", Map.of("TEMPLATE", template.toString())).body()).getLong("TEMPLATE_ID");
	}

	/**
	 * Posts form fields to the ManageProfile method named in mTCall and returns the raw body for
	 * the caller to parse.
	 */
	private static String call(String method, Map<String, String> form) throws Exception
	{
		return browser.post("/RestAPI/WC/ManageProfile?mTCall=" + method, form).body();
	}

	/**
	 * Builds a profile of type 0 covering entity type 0, with empty user, group and entity lists
	 * and one template. notificationTemplates is sent as the string of a JSON array, not a nested
	 * array. Tests override fields with put on the returned object.
	 */
	static JSONObject entityProfile(String name, long templateId)
	{
		return new JSONObject().put("alertProfileName", name).put("description", "all users").put("severity", 2).put("alertProfileType", 0)
			.put("alertMessage", "%ENTITY_NAME% is anomalous").put("isBusinessConf", false).put("usersList", new JSONArray()).put("groupsList", new JSONArray())
			.put("entitiesList", new JSONArray()).put("entityTypeList", new JSONArray().put(0)).put("isThresholdConf", false)
			.put("notificationTemplates", new JSONArray().put(templateId).toString());
	}

	/**
	 * Reads one column of the named profile straight from the database and returns it as text, or
	 * null when no row matches. The name is quoted into the SQL text, so it must not contain a
	 * single quote.
	 */
	private static String profileColumn(String name, String column) throws Exception
	{
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + TestServer.DATABASE, "postgres", ""); Statement st = c.createStatement();
			ResultSet rs = st.executeQuery("SELECT " + column + " FROM UEBAAlertProfile WHERE ALERT_PROFILE_NAME = '" + name + "'"))
		{
			// String.valueOf turns a boolean column into "true" or "false" and a number into its
			// digits, which is what the assertions compare against.
			return rs.next() ? String.valueOf(rs.getObject(1)) : null;
		}
	}

	@Test
	void formDataOffersMacrosOperatorsAndMailState() throws Exception
	{
		JSONObject form = new JSONObject(call("getAlertProfileFormData", Map.of()));
		assertTrue(form.getJSONObject("mailData").has("isMailConfigured"));
		assertTrue(form.getJSONObject("filterData").getJSONArray("logOpOptions").length() > 0);
		// Macros are keyed by profile type as a string; key "0" is the entity type that
		// entityProfile uses.
		JSONObject entityMacros = form.getJSONObject("profileBasedMacrosData").getJSONObject("0");
		assertTrue(entityMacros.getJSONArray("alertMsgMacros").toString().contains("ENTITY_NAME"), entityMacros.toString());
	}

	@Test
	void profileIsSavedListedUpdatedDisabledAndDeleted() throws Exception
	{
		assertTrue(new JSONObject(call("saveAlertProfile", Map.of("alertProfileData", entityProfile("Any user", templateId).toString()))).getBoolean("status"));
		// A newly saved profile is enabled; its generated id is then taken from the table for the
		// calls below.
		assertEquals("true", profileColumn("Any user", "IS_ENABLED"));
		String id = profileColumn("Any user", "ALERT_PROFILE_ID");

		// the same name again, and a name with special characters, are refused
		JSONObject again = new JSONObject(call("saveAlertProfile", Map.of("alertProfileData", entityProfile("Any user", templateId).toString())));
		assertEquals("ueba.alert.profile_name_exist", again.getString("errMsg"));
		// "Any <user>" is a fresh name, so this refusal comes from its angle brackets alone.
		JSONObject special = new JSONObject(call("saveAlertProfile", Map.of("alertProfileData", entityProfile("Any <user>", templateId).toString())));
		assertEquals("ueba.alert.profile_name_contains_spl_char", special.getString("errMsg"));

		// A window from epoch 0 to now takes in every profile; the row should show the template's
		// Email action and severity 2 as Critical.
		JSONObject table = new JSONObject(call("getAlertProfiles", Map.of("startTime", "0", "endTime", String.valueOf(System.currentTimeMillis()))));
		assertTrue(table.toString().contains("Any user") && table.toString().contains("Email") && table.toString().contains("Critical"), table.toString());

		JSONObject data = new JSONObject(call("getAlertProfileData", Map.of("alertProfileId", id)));
		assertEquals("Any user", data.getString("alertProfileName"));
		assertEquals(templateId, data.getJSONArray("notificationTemplates").getJSONObject(0).getLong("TEMPLATE_ID"));
		assertEquals("All users", data.getString("selectedEntityText"));

		// The update keeps the name and id but lowers severity to 0 and turns on a threshold of 3
		// within an interval of 5; the reads below check both values were stored.
		JSONObject update = entityProfile("Any user", templateId).put("alertProfileId", Long.parseLong(id)).put("severity", 0)
			.put("isThresholdConf", true).put("thresholdType", 1).put("thresholdCount", 3).put("thresholdInterval", 5);
		assertTrue(new JSONObject(call("updateAlertProfile", Map.of("alertProfileData", update.toString()))).getBoolean("status"));
		assertEquals("0", profileColumn("Any user", "SEVERITY"));
		JSONObject updated = new JSONObject(call("getAlertProfileData", Map.of("alertProfileId", id)));
		assertEquals(3, updated.getInt("thresholdCount"));
		assertEquals(5, updated.getInt("thresholdInterval"));

		// Enable, disable and delete all take the ids as the string of a JSON array.
		String ids = new JSONArray().put(Long.parseLong(id)).toString();
		assertTrue(new JSONObject(call("disableAlertProfile", Map.of("alertProfileIds", ids))).getBoolean("status"));
		assertEquals("false", profileColumn("Any user", "IS_ENABLED"));
		assertTrue(new JSONObject(call("enableAlertProfile", Map.of("alertProfileIds", ids))).getBoolean("status"));
		assertEquals("true", profileColumn("Any user", "IS_ENABLED"));

		// With deleteAlerts false, the row is only flagged IS_DELETED rather than removed, yet it
		// drops out of the listing.
		assertTrue(new JSONObject(call("deleteAlertProfile", Map.of("alertProfileIds", ids, "deleteAlerts", "false"))).getBoolean("status"));
		assertEquals("true", profileColumn("Any user", "IS_DELETED"));
		table = new JSONObject(call("getAlertProfiles", Map.of("startTime", "0", "endTime", String.valueOf(System.currentTimeMillis()))));
		assertFalse(table.toString().contains("Any user"), table.toString());
	}

	@Test
	void profileOfSeveralUsersReadsBackWithAllOfThem() throws Exception
	{
		// users with no identity mapping row: the left-joined IS_APPROVED is NULL
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + TestServer.DATABASE, "postgres", ""); Statement st = c.createStatement())
		{
			// The fixed entity ids 9951 to 9953 are inserted without a conflict clause, so they
			// must not already exist when this runs.
			st.execute("INSERT INTO UEBAUniqueEntitiesTable (ENTITY_ID, ENTITY_NAME, ENTITY_TYPE, DOMAIN_NAME) VALUES (9951, 'amy', 0, 'corp.local'), (9952, 'ben', 0, 'corp.local'), (9953, 'cat', 0, 'corp.local')");
		}
		// entityTypeList is emptied so the profile targets these three users instead of all users.
		JSONObject profile = entityProfile("Three users", templateId).put("entityTypeList", new JSONArray()).put("usersList", new JSONArray().put(9951).put(9952).put(9953));
		assertTrue(new JSONObject(call("saveAlertProfile", Map.of("alertProfileData", profile.toString()))).getBoolean("status"));
		JSONObject data = new JSONObject(call("getAlertProfileData", Map.of("alertProfileId", profileColumn("Three users", "ALERT_PROFILE_ID"))));
		// The ids are compared as a set, so the order the users come back in is not asserted.
		assertEquals(Set.of(9951, 9952, 9953), new HashSet<>(data.getJSONArray("usersList").toList()), data.toString());
	}

	@Test
	void entityProfileTurnedIntoACardProfileGetsItsCard() throws Exception
	{
		assertTrue(new JSONObject(call("saveAlertProfile", Map.of("alertProfileData", entityProfile("Becomes card", templateId).toString()))).getBoolean("status"));
		String id = profileColumn("Becomes card", "ALERT_PROFILE_ID");
		// Switching the profile to type 2 supplies a cardId and thresholdRiskscore and empties
		// notificationTemplates to "[]".
		JSONObject update = entityProfile("Becomes card", templateId).put("alertProfileId", Long.parseLong(id)).put("alertProfileType", 2)
			.put("cardId", 1).put("thresholdRiskscore", 50).put("notificationTemplates", "[]");
		assertTrue(new JSONObject(call("updateAlertProfile", Map.of("alertProfileData", update.toString()))).getBoolean("status"));
		assertEquals(1, new JSONObject(call("getAlertProfileData", Map.of("alertProfileId", id))).getLong("cardId"));
	}

	@Test
	void templateTheUserCannotUseIsRefused() throws Exception
	{
		// a template not among those the user may use for entity alerts is refused
		call("saveAlertProfile", Map.of("alertProfileData", entityProfile("Wrong template", templateId + 1000).toString()));
		// The reply is not checked; the refusal is shown by no row existing under that name.
		assertEquals(null, profileColumn("Wrong template", "ALERT_PROFILE_ID"));
	}
}
