package com.zoho.za.ueba.server.alert.processmanager;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.za.ueba.common.es.ESUtil;
import com.zoho.za.ueba.server.general.SingletonThreadPool;
import com.zoho.za.ueba.server.report.ReportFilter;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The alert flow past the licence check: an anomaly matching a saved profile becomes an alert in
 * the day's alert index, and the profile's actions mail it, text it, ticket it and record their
 * status.
 */
class AlertFlowTest
{
	/**
	 * Longest wait, in ms, for the profile's action status row.
	 */
	private static final long DEADLINE = 60000L;

	@Test
	void anomalyOfAProfileEntityIsAlertedMailedTextedAndTicketed() throws Exception
	{
		AlertTestSupport.start();
		long profileId = AlertTestSupport.saveTicketedProfile("Flow profile");

		// The anomaly id differs from the other test's, so the two tests' anomalies stay apart.
		AlertTestSupport.raiseAlerts(AlertTestSupport.anomaly(910001L));

		String status = null;
		long end = System.currentTimeMillis() + DEADLINE;
		while (status == null && System.currentTimeMillis() < end)
		{
			// ACTION_STATUS and ACTION_STATUS_OBJECT joined with a space; null until the actions
			// have recorded their status.
			status = AlertTestSupport.query("SELECT ACTION_STATUS || ' ' || ACTION_STATUS_OBJECT FROM UEBAAlertActionStatus WHERE ALERT_PROFILE_ID = " + profileId);
			Thread.sleep(200L);
		}
		assertTrue(status != null && status.startsWith("1 "), String.valueOf(status));
		// The status object names every action's target: the mail address, the phone number and
		// the ticketing host.
		assertTrue(status.contains("soc@example.com") && status.contains("+1 555 0100") && status.contains("127.0.0.1"), status);

		// the other tests' profiles mail the same anomaly to the same sink: wait for this profile's mail
		String mail = AlertTestSupport.sink.next("Subject: Alert Flow profile on jdoe", 30);
		assertTrue(mail != null && mail.contains("RCPT TO:<soc@example.com>"), mail);
		String sms = new String(Files.readAllBytes(com.manageengine.ads.fw.sms.SMSHandler.getOutboxFile().toPath()));
		// Each outbox line holds the number, a tab and the message.
		assertTrue(sms.contains("+1 555 0100\tAlert Flow profile"), sms);
		String tickets = new String(Files.readAllBytes(AlertTestSupport.ticketsFile.toPath()));
		assertTrue(tickets.contains("\"subject\":\"Alert on jdoe\""), tickets);

		// the alert document goes through the bulk indexer: wait for it
		JSONArray hits = searchAlerts(profileId);
		// Refreshes and searches again every 500 ms for up to 30 s.
		for (long until = System.currentTimeMillis() + 30000L; hits.isEmpty() && System.currentTimeMillis() < until; hits = searchAlerts(profileId))
		{
			Thread.sleep(500L);
		}
		// Throws if no hit arrived within the wait.
		JSONObject hit = hits.getJSONObject(0);
		// The alert lands in an index prefixed ueba_alerts_, one per day.
		assertTrue(hit.getString("_index").startsWith("ueba_alerts_"));
		JSONObject alert = hit.getJSONObject("_source");
		assertEquals(AlertTestSupport.ENTITY_ID, alert.getLong("ENTITY_ID"));
		assertEquals(1, alert.getInt("ALERT_STATUS"));
		assertEquals(2, alert.getInt("ALERT_SEVERITY"));
		assertTrue(alert.getBoolean("IS_MAIL_ACTION_CONFIGURED"));
	}

	@Test
	void anomalyOfAnEntityOutsideTheProfileRaisesNothing() throws Exception
	{
		AlertTestSupport.start();
		long profileId = AlertTestSupport.saveTicketedProfile("Hosts only");
		// the profile is narrowed to hosts (entity type 1): a user's anomaly does not match it
		AlertTestSupport.sql("UPDATE UEBAAlertProfileEntityTypeMap SET ENTITY_TYPE = 1 WHERE ALERT_PROFILE_ID = " + profileId);
		AlertTestSupport.raiseAlerts(AlertTestSupport.anomaly(910002L));
		assertEquals(0, searchAlerts(profileId).length());
	}

	/** A report profile's custom pattern "0 or 1" matches only when one of its two filters does. */
	@Test
	void aCustomFilterPatternReadsItsFirstFilter()
	{
		// Insertion order matters: the pattern names filters by position, so "0" is the USER_NAME
		// filter.
		LinkedHashMap<Integer, HashMap<String, Object>> filters = new LinkedHashMap<>();
		filters.put(1, filter("USER_NAME", "jdoe"));
		filters.put(2, filter("HOST_NAME", "pc1"));
		assertFalse(ReportFilter.isFilterMatched(new JSONObject().put("USER_NAME", "alice").put("HOST_NAME", "pc2"), filters, "0 or 1"));
		assertTrue(ReportFilter.isFilterMatched(new JSONObject().put("USER_NAME", "jdoe").put("HOST_NAME", "pc2"), filters, "0 or 1"));
	}

	/** A text filter "column equals value", as ReportFilter reads them from a report profile. */
	static HashMap<String, Object> filter(String column, String value)
	{
		HashMap<String, Object> filter = new HashMap<>();
		filter.put("COLUMN_NAME", column);
		filter.put("COLUMN_DATA_TYPE", 1);
		filter.put("RELATIONAL_OPERATOR", 0);
		filter.put("VALUE", value);
		filter.put("LOGICAL_OPERATOR", 101);
		return filter;
	}

	/** The alert action pool grows when a ticketing tool with more threads is configured. */
	@Test
	void anExistingThreadPoolGrowsToALargerThreadCount()
	{
		// A pool of 2 threads under this name; asking for it again with 5 must not throw.
		SingletonThreadPool.getInstance("AlertFlowTest", 2);
		assertDoesNotThrow(() -> SingletonThreadPool.getInstance("AlertFlowTest", 5));
	}

	/** The alerts of the profile in the alert indices, once the indices are refreshed. */
	static JSONArray searchAlerts(long profileId) throws Exception
	{
		// The refresh makes just-indexed alerts visible to search; the wildcard covers every day's
		// alert index.
		HttpClient client = HttpClient.newHttpClient();
		String es = "http://127.0.0.1:" + ESUtil.getEsHttpPort() + "/ueba_alerts_*/";
		client.send(HttpRequest.newBuilder(URI.create(es + "_refresh")).POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.discarding());
		HttpResponse<String> search = client.send(HttpRequest.newBuilder(URI.create(es + "_search?q=ALERT_PROFILE_ID:" + profileId)).build(), HttpResponse.BodyHandlers.ofString());
		// Throws if the reply has no hits section, for example when no alert index exists yet.
		return new JSONObject(search.body()).getJSONObject("hits").getJSONArray("hits");
	}
}
