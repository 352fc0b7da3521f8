package com.zoho.za.ueba.client.api.settings;

import static com.zoho.za.ueba.client.api.domain.DirectoryFixture.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.za.ueba.TestServer;
import com.zoho.za.ueba.client.ClientTestSupport;
import com.zoho.za.ueba.client.api.reports.ReportTestSupport;
import com.zoho.za.ueba.client.util.DataMaskUtil;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The fields chosen for masking are kept, and a masked user name resolves back to the user. */
class PrivacySettingsAPITest
{
	private static final String API = "/RestAPI/WC/PrivacySettings?mTCall=";

	@Test
	void maskedUserNameIsChosenAndResolved() throws Exception
	{
		TestServer.Browser browser = TestServer.signIn("admin", "admin");
		JSONObject current = new JSONObject(browser.get(API + "getPrivacySettings").body());
		// isMeTrackerEnabled is sent back as read so that only the mask fields change; 1 is the
		// only field chosen.
		JSONObject saved = new JSONObject(browser.post(API + "savePrivacySettings", Map.of("req", new JSONObject().put("isMeTrackerEnabled", current.getBoolean("isMeTrackerEnabled"))
			.put("isGDPREnabled", false).put("ENABLE_PASSWORD_PROTECT", false).put("dataMaskFields", new JSONArray().put(1)).toString())).body());
		assertTrue(saved.getBoolean("status"), saved.toString());
		JSONObject fields = new JSONObject(browser.get(API + "getPrivacySettings").body()).getJSONObject("dataMaskFields");
		assertEquals("[1]", fields.getJSONArray("selectedvalues").toString());

		// The entity row that the hash below resolves to.
		update("INSERT INTO UEBAUniqueEntitiesTable (ENTITY_NAME, DOMAIN_NAME, ENTITY_TYPE, SOURCE) VALUES ('carol', 'corp.local', 0, 'AD')");
		// The auditor sees DataMaskUtil's hash in place of the name; resolving it gives the name back.
		String resolved = browser.get(API + "resolveMaskedData&FIELD_NAME=USERNAME&hashingValue=" + DataMaskUtil.getHash("carol")).body();
		assertEquals("carol", new JSONObject(resolved).getString("result"));
	}

	/** With masking switched on, the domain-qualified user name of an anomaly (no entity row holds it) resolves from the data-mask index. */
	@Test
	void maskedEntityNameOfAnAnomalyResolves() throws Exception
	{
		long time = System.currentTimeMillis();
		// "ESW\\dana" is one backslash in the name. Entity and anomaly type 0 replace report 2's
		// defaults of -1 and 4.
		ReportTestSupport.index(List.of(ReportTestSupport.anomaly(time, "dana", "esw-host").put("UEBA_ENTITY_NAME", "ESW\\dana").put("UEBA_ENTITY_TYPE", 0).put("UEBA_ANOMALY_TYPE", 0)));
		TestServer.Browser browser = TestServer.signIn("admin", "admin");
		// Cleared first, so the next save switches masking on from no fields, whatever an earlier
		// test left.
		saveMaskFields(browser, new JSONArray());
		saveMaskFields(browser, new JSONArray().put(1).put(2));

		// the masked name as the auditor reads it in the latest anomalies
		TestServer.Browser auditor = ClientTestSupport.technician("eswauditor", "Esw-audit-1", "Auditor");
		// Stays null when the anomaly is not among the recent ones; it is found by its TIME in
		// milliseconds.
		String masked = null;
		for (Object anomaly : new JSONArray(auditor.get("/RestAPI/WC/DashboardTrends?mTCall=recentAnomalies&searchString=").body()))
		{
			if (((JSONObject) anomaly).getLong("TIME") == time)
			{
				masked = ((JSONObject) anomaly).getJSONArray("anomalyMessages").getJSONObject(0).getString("value");
			}
		}

		// the first resolve restores the data-mask index from the anomalies; the dumper writes it within seconds
		String resolved = "invalid";
		// Polls every 500 ms for at most 30 s; the sleep runs after each try, and on timeout the
		// last answer is asserted.
		for (long deadline = System.currentTimeMillis() + 30000L; resolved.equals("invalid") && System.currentTimeMillis() < deadline; Thread.sleep(500L))
		{
			resolved = new JSONObject(browser.get(API + "resolveMaskedData&FIELD_NAME=USERNAME&hashingValue=" + masked).body()).getString("result");
		}
		assertEquals("ESW\\dana", resolved);
	}

	private static void saveMaskFields(TestServer.Browser browser, JSONArray fields) throws Exception
	{
		// Read fresh on each save so the tracker setting is never changed by the test.
		boolean meTracker = new JSONObject(browser.get(API + "getPrivacySettings").body()).getBoolean("isMeTrackerEnabled");
		JSONObject saved = new JSONObject(browser.post(API + "savePrivacySettings", Map.of("req", new JSONObject().put("isMeTrackerEnabled", meTracker)
			.put("isGDPREnabled", false).put("ENABLE_PASSWORD_PROTECT", false).put("dataMaskFields", fields).toString())).body());
		assertTrue(saved.getBoolean("status"), saved.toString());
	}
}
