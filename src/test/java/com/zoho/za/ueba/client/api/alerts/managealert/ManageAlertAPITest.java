/*
 * Drives the managed alert pages over HTTP against alerts raised by a detection run. Setup saves a
 * ticketed profile and raises two anomalies for it; the ordered tests then list, read, count,
 * annotate, update and delete those alerts through ManageAlert REST calls and two servlets. Alerts
 * are identified by INDEX_AND_ID strings of the form index###id. Since other classes raise alerts
 * too, tests pick their own by "jdoe" in the message or by profileId. Order 1 tests only read or
 * add notes, order 2 deletes the alerts and profile, and order 3 replaces profileId with a fresh
 * profile.
 */
package com.zoho.za.ueba.client.api.alerts.managealert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.za.ueba.TestServer;
import com.zoho.za.ueba.client.ClientTestSupport;
import com.zoho.za.ueba.server.alert.processmanager.AlertTestSupport;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Managed alerts: the alerts page lists, shows, counts, changes and deletes the alerts a detection run raised. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ManageAlertAPITest
{
	private static TestServer.Browser browser;

	/**
	 * Id of the profile whose alerts the tests own; the order 3 test reassigns it.
	 */
	private static long profileId;

	@BeforeAll
	static void raiseTwoAlerts() throws Exception
	{
		browser = AlertTestSupport.start();
		profileId = AlertTestSupport.saveTicketedProfile("Managed profile");
		AlertTestSupport.raiseAlerts(AlertTestSupport.anomaly(920001L), AlertTestSupport.anomaly(920002L));
	}

	/** INDEX_AND_ID of this class's alerts in the recent list, once they are searchable. */
	private static JSONArray recentAlerts() throws Exception
	{
		// Polls every 300 ms for up to 30 seconds, rebuilding the list each pass, until at least
		// two jdoe alerts appear; on timeout it returns what it has, so callers assert the count.
		JSONArray mine = new JSONArray();
		long end = System.currentTimeMillis() + 30000L;
		while (mine.length() < 2 && System.currentTimeMillis() < end)
		{
			mine = new JSONArray();
			for (Object alert : new JSONArray(browser.get("/RestAPI/WC/ManageAlert?mTCall=recentAlerts").body()))
			{
				// Only alerts whose message names jdoe are kept, leaving out those other classes
				// raised.
				if (((JSONObject) alert).getString("ALERT_MESSAGE").contains("jdoe"))
				{
					mine.put(alert);
				}
			}
			Thread.sleep(300L);
		}
		return mine;
	}

	/**
	 * Posts the request JSON as the single request form field of a servlet and parses the JSON
	 * reply.
	 */
	private static JSONObject servlet(String servlet, JSONObject request) throws Exception
	{
		return new JSONObject(browser.post("/servlet/" + servlet, Map.of("request", request.toString())).body());
	}

	@Test
	@Order(1)
	void recentAlertsAreListedShownAndCounted() throws Exception
	{
		JSONArray alerts = recentAlerts();
		assertTrue(alerts.length() >= 2, alerts.toString());
		// other test classes raise alerts too: take this class's own
		String indexAndId = null;
		JSONArray details = null;
		// Stops at the first alert whose details mention this class's profile; the # signs are
		// sent as %23 so they are not read as a URL fragment.
		for (int i = 0; i < alerts.length() && indexAndId == null; i++)
		{
			String candidate = alerts.getJSONObject(i).getString("INDEX_AND_ID");
			assertTrue(candidate.startsWith("ueba_alerts_") && candidate.contains("###"), candidate);
			details = new JSONArray(browser.get("/RestAPI/WC/ManageAlert?mTCall=getAlertData&INDEX_AND_ID=" + candidate.replace("#", "%23")).body());
			indexAndId = details.toString().contains("Managed profile") ? candidate : null;
		}
		assertTrue(indexAndId != null, alerts.toString());

		JSONObject alert = servlet("AlertHomePageServlet", new JSONObject().put("OPERATION", "GETALERT").put("ALERTID", indexAndId));
		assertTrue(alert.toString().contains("Managed profile") && alert.toString().contains("jdoe"), alert.toString());

		// Counts critical alerts (key 2 on ALERT_SEVERITY) from an hour ago to a minute ahead; the
		// reply must hold a value and none equal to zero.
		JSONObject counts = servlet("AlertHomePageServlet", new JSONObject().put("OPERATION", "GET_ALERT_CATEGORY_DATA")
			.put("startTime", utc(-3600)).put("endTime", utc(60))
			.put("criteria", new JSONArray().put(new JSONObject().put("key", "2").put("title", "ueba.alerts.severity.critical").put("agg_field", "ALERT_SEVERITY"))));
		assertTrue(counts.toString().contains("\"value\":") && !counts.toString().contains("\"value\":0"), counts.toString());

		JSONObject fields = servlet("AlertHomePageServlet", new JSONObject().put("OPERATION", "GET_VIEW_FIELDS").put("TABLE_NAME", "UEBA_VIEW_ALERTS"));
		assertTrue(fields.toString().contains("ALERT_MESSAGE") && fields.toString().contains("NOTES"), fields.toString());

	}

	@Test
	@Order(1)
	void alertsTableOfTheUiTableFrameworkPagesTheAlerts() throws Exception
	{
		recentAlerts();
		JSONObject request = new JSONObject().put("TABLE_NAME", "UEBA_VIEW_ALERTS").put("STARTFROM", 1).put("LIMIT", 1).put("SORTBY", "ALERT_GENERATED_TIME").put("SORTTYPE", 1)
			.put("START_TIME", utc(-3600)).put("END_TIME", utc(60)).put("filterData", new JSONArray()).put("widgetData", new JSONArray());
		JSONObject table = new JSONObject(browser.post("/RestAPI/WC/ADSUITable?mTCall=getTableData", Map.of("req", request.toString())).body());
		assertTrue(table.toString().contains("jdoe"), table.toString());
		// With LIMIT 1 the page holds one row, but the total must start with a digit from 2 to 9.
		// For example, 2 or 25 pass while 1 or 10 fail, and any of three key spellings is
		// accepted.
		assertTrue(table.toString().matches(".*\"(TOTAL_COUNT|totalCount|TOTALCOUNT)\":[2-9].*"), table.toString());
	}

	@Test
	@Order(1)
	void noteWithAnApostropheIsStored() throws Exception
	{
		// Takes the first listed jdoe alert, whichever profile raised it.
		String indexAndId = recentAlerts().getJSONObject(0).getString("INDEX_AND_ID");
		JSONObject note = servlet("ManageAlertServlet", new JSONObject().put("OPERATION", "UPDATEALERT").put("ALERTID", new JSONArray().put(indexAndId))
			.put("UPDATE_FIELD", "NOTES").put("UPDATE_VALUE", "Don't close it yet"));
		assertEquals(0, note.getInt("STATUS_CODE"), note.toString());
		assertTrue(getAlert(indexAndId).toString().contains("Don't close it yet"), getAlert(indexAndId).toString());
	}

	@Test
	@Order(2)
	void alertIsUpdatedAndDeletedAndTheProfileIsDeletedWithItsAlerts() throws Exception
	{
		// this class's two alerts
		List<String> mine = new ArrayList<>();
		for (Object alert : recentAlerts())
		{
			String indexAndId = ((JSONObject) alert).getString("INDEX_AND_ID");
			// Which alerts belong here is decided by the ALERT_PROFILE_ID in each alert's own
			// details.
			if (getAlert(indexAndId).getLong("ALERT_PROFILE_ID") == profileId)
			{
				mine.add(indexAndId);
			}
		}
		assertEquals(2, mine.size(), mine.toString());
		String updated = mine.get(0);
		String deleted = mine.get(1);

		// in progress (2): the update runs a painless script by query on the alert index
		JSONObject update = servlet("ManageAlertServlet", new JSONObject().put("OPERATION", "UPDATEALERT").put("ALERTID", new JSONArray().put(updated))
			.put("UPDATE_FIELD", "STATUS").put("UPDATE_VALUE", 2));
		assertEquals(0, update.getInt("STATUS_CODE"), update.toString());
		assertEquals(2, getAlert(updated).getInt("ALERT_STATUS"));

		JSONObject delete = servlet("ManageAlertServlet", new JSONObject().put("OPERATION", "DELETEALERT").put("ALERTID", new JSONArray().put(deleted)));
		assertEquals(0, delete.getInt("STATUS_CODE"), delete.toString());
		// The recent list must drop the deleted id but still show the updated one.
		String listed = browser.get("/RestAPI/WC/ManageAlert?mTCall=recentAlerts").body();
		assertTrue(!listed.contains(deleted) && listed.contains(updated), listed);

		// the profile deleted with its alerts takes the other one
		String profile = browser.post("/RestAPI/WC/ManageProfile?mTCall=deleteAlertProfile", Map.of("alertProfileIds", "[" + profileId + "]", "deleteAlerts", "true")).body();
		assertTrue(new JSONObject(profile).getBoolean("status"), profile);
		listed = browser.get("/RestAPI/WC/ManageAlert?mTCall=recentAlerts").body();
		assertTrue(!listed.contains(updated), listed);
	}

	@Test
	@Order(3)
	void anOperatorDeletesOnlyTheAlertAssignedToItAndItsActionRows() throws Exception
	{
		TestServer.Browser operator = ClientTestSupport.technician("t1alertop", "Alert-op-1", "Operator");
		// The operator's USER_ID is the value the assignment below uses.
		long operatorId = Long.parseLong(AlertTestSupport.query("SELECT USER_ID FROM AaaLogin WHERE NAME = 't1alertop'"));
		// A new profile replaces profileId, so only alerts raised for this run's profile are
		// collected.
		profileId = AlertTestSupport.saveTicketedProfile("Operator profile");
		AlertTestSupport.raiseAlerts(AlertTestSupport.anomaly(920003L), AlertTestSupport.anomaly(920004L));
		List<String> mine = new ArrayList<>();
		// recentAlerts returns as soon as any two jdoe alerts are listed, so this outer poll waits
		// until two alerts carry the new profile id or 30 seconds pass.
		for (long end = System.currentTimeMillis() + 30000L; mine.size() < 2 && System.currentTimeMillis() < end; Thread.sleep(300L))
		{
			mine.clear();
			for (Object alert : recentAlerts())
			{
				String indexAndId = ((JSONObject) alert).getString("INDEX_AND_ID");
				if (getAlert(indexAndId).getLong("ALERT_PROFILE_ID") == profileId)
				{
					mine.add(indexAndId);
				}
			}
		}
		assertEquals(2, mine.size(), mine.toString());
		for (String indexAndId : mine)
		{
			// Seeds an action-status row for each alert by splitting INDEX_AND_ID at ### into
			// index and id; ON CONFLICT DO NOTHING keeps any existing row.
			ClientTestSupport.sql("INSERT INTO UEBAAlertActionStatus (ALERT_PROFILE_ID, ALERT_ID, ALERT_INDEX, ACTION_STATUS) VALUES (?, ?, ?, 1) ON CONFLICT DO NOTHING", profileId, indexAndId.split("###")[1], indexAndId.split("###")[0]);
		}
		// Only the first alert is assigned to the operator, and the admin does the assigning.
		servlet("ManageAlertServlet", new JSONObject().put("OPERATION", "UPDATEALERT").put("ALERTID", new JSONArray().put(mine.get(0))).put("UPDATE_FIELD", "ASSIGNEE").put("UPDATE_VALUE", operatorId));

		// The operator asks to delete both alerts; the call reports status 0, and the checks below
		// show only the assigned one went.
		JSONObject delete = new JSONObject(operator.post("/servlet/ManageAlertServlet", Map.of("request", new JSONObject().put("OPERATION", "DELETEALERT").put("ALERTID", new JSONArray(mine)).toString())).body());
		assertEquals(0, delete.getInt("STATUS_CODE"), delete.toString());
		String listed = browser.get("/RestAPI/WC/ManageAlert?mTCall=recentAlerts").body();
		assertTrue(!listed.contains(mine.get(0)) && listed.contains(mine.get(1)), listed);
		// string_agg over the profile's action rows must give just the second alert's id, so the
		// deleted alert's row went with it.
		assertEquals(mine.get(1).split("###")[1], AlertTestSupport.query("SELECT string_agg(ALERT_ID, ',') FROM UEBAAlertActionStatus WHERE ALERT_PROFILE_ID = " + profileId));
	}

	/**
	 * Unwraps the RESPONSE object of a GETALERT call, which holds ALERT_PROFILE_ID and
	 * ALERT_STATUS.
	 */
	private static JSONObject getAlert(String indexAndId) throws Exception
	{
		return servlet("AlertHomePageServlet", new JSONObject().put("OPERATION", "GETALERT").put("ALERTID", indexAndId)).getJSONObject("RESPONSE");
	}

	/** Now plus the seconds, as the client sends times. */
	private static String utc(long seconds)
	{
		// Formats the time in UTC with milliseconds and a literal Z; for example, utc(-3600) is
		// one hour before now.
		return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC).format(Instant.now().plusSeconds(seconds));
	}
}
