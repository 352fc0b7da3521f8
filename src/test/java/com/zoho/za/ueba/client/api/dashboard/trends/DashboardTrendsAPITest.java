/*
 * Checks the trends tab endpoints against the shared database and the seeded anomalies. Other
 * tests add entities to the same database, so the card counts are compared with a direct count in
 * UEBAUniqueEntitiesTable. The recent anomalies are narrowed to the seeded ones by their event
 * time.
 */
package com.zoho.za.ueba.client.api.dashboard.trends;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.za.ueba.TestServer;
import com.zoho.za.ueba.client.api.dashboard.DashboardTestData;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The trends tab: the summary cards and the latest anomalies read back from ueba_anomalies_<date>. */
class DashboardTrendsAPITest
{
	@Test
	void cardsDataCountsUsersAndOtherEntities() throws Exception
	{
		TestServer.Browser browser = DashboardTestData.admin();
		JSONObject cards = new JSONObject(browser.get("/RestAPI/WC/DashboardTrends?mTCall=cardsData").body());
		// the tests share the database: the seeded user and host are among the entities counted
		assertEquals(count("ENTITY_TYPE = 0"), cards.getInt("Users"), cards.toString());
		assertEquals(count("ENTITY_TYPE <> 0"), cards.getInt("Entities"), cards.toString());
		assertTrue(cards.getInt("Users") >= 1 && cards.getInt("Entities") >= 1);
	}

	/**
	 * Counts the entities not marked deleted that match the given SQL condition, which is appended
	 * to the query as it is. rs.next() needs no check because COUNT(*) always yields one row.
	 */
	static int count(String kind) throws Exception
	{
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + TestServer.DATABASE, "postgres", "");
				ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM UEBAUniqueEntitiesTable WHERE NOT IS_DELETED AND " + kind))
		{
			rs.next();
			return rs.getInt(1);
		}
	}

	@Test
	void recentAnomaliesListsTheIndexedAnomaliesWithTheirCard() throws Exception
	{
		TestServer.Browser browser = DashboardTestData.admin();
		JSONArray anomalies = new JSONArray(browser.get("/RestAPI/WC/DashboardTrends?mTCall=recentAnomalies&searchString=").body());
		Map<Integer, String> cards = new HashMap<>();
		for (int i = 0; i < anomalies.length(); i++)
		{
			// the seeded anomalies (other tests share the index)
			if (anomalies.getJSONObject(i).getLong("TIME") == DashboardTestData.EVENT_TIME)
			{
				// Scores come back scaled to 0-100, so 0.9, 0.7 and 1.0 become keys 90, 70 and
				// 100. Keying by score keeps the two logon count anomalies apart.
				cards.put(anomalies.getJSONObject(i).getInt("UEBA_SCORE"), anomalies.getJSONObject(i).getString("CARD_NAME"));
			}
		}
		assertEquals(Map.of(90, "Unusual logon count", 70, "Unusual logon count", 100, "Unusual logon time"), cards);
		// the search is on the card name
		assertEquals(0, new JSONArray(browser.get("/RestAPI/WC/DashboardTrends?mTCall=recentAnomalies&searchString=firewall").body()).length());
	}
}
