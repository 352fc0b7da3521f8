package com.zoho.za.ueba.client.api.dashboard.users;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.za.ueba.TestServer;
import com.zoho.za.ueba.client.api.dashboard.DashboardTestData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The users tab: the users with their committed risk scores, and the top users by risk score. */
class DashboardUsersAPITest
{
	@Test
	void entitiesDetailsListsOnlyThisKindWithItsRiskScore() throws Exception
	{
		TestServer.Browser browser = DashboardTestData.admin();
		JSONArray list = new JSONObject(browser.get("/RestAPI/WC/DashboardUsers?mTCall=entitiesDetails&cardId=1&from=0&range=10" + DashboardTestData.window()).body()).getJSONArray("entitiesList");
		// Looked up by id, because other tests add users of their own.
		JSONObject entity = find(list, "ENTITY_ID", DashboardTestData.userId);
		assertEquals("alice", entity.getString("ENTITY_NAME"));
		// the highest anomaly score (1.0 for the user, 0.7 for the host) carried up the card tree, out of 100
		assertEquals(100, entity.getInt("RISK_SCORE"));
		// only this kind of entity
		assertEquals(null, find(list, "ENTITY_ID", DashboardTestData.hostId));
		// a search that matches no name
		assertEquals(0, new JSONObject(browser.get("/RestAPI/WC/DashboardUsers?mTCall=entitiesDetails&cardId=1&from=0&range=10&searchString=zz" + DashboardTestData.window()).body()).getJSONArray("entitiesList").length());
	}

	@Test
	void topEntitiesByRiskScoreGraphDataPlotsThePeakScore() throws Exception
	{
		TestServer.Browser browser = DashboardTestData.admin();
		JSONObject graph = new JSONObject(browser.get("/RestAPI/WC/DashboardUsers?mTCall=topEntitiesByRiskScoreGraphData&cardId=1" + DashboardTestData.window()).body());
		// the highest first: entities without a risk score (other tests') come after it
		JSONObject bar = graph.getJSONArray("series").getJSONObject(0).getJSONArray("data").getJSONObject(0);
		assertEquals("alice", bar.getString("name"), graph.toString());
		// Alice's peak score of 1.0 plots as 100.
		assertEquals(100, bar.getInt("y"));
	}

	@Test
	void riskScoreDistributionGraphDataCountsTheUserInItsRange() throws Exception
	{
		// the native range query reads the embedded select's alias as "RISK_SCORE"
		TestServer.Browser browser = DashboardTestData.admin();
		JSONObject graph = new JSONObject(browser.get("/RestAPI/WC/DashboardUsers?mTCall=riskScoreDistributionGraphData&cardId=1" + DashboardTestData.window()).body());
		JSONArray bars = graph.getJSONArray("series").getJSONObject(0).getJSONArray("data");
		// There are ten buckets of ten points each, so the last one (index 9) covers 91-100.
		assertEquals(10, bars.length(), graph.toString());
		// alice's peak of 100 (other tests may add users of their own)
		assertEquals("91-100", bars.getJSONObject(9).getString("name"));
		assertTrue(bars.getJSONObject(9).getInt("y") >= 1, graph.toString());
	}

	/**
	 * Values are compared as strings, so a long id matches an int in the JSON. Returns null when
	 * absent.
	 */
	static JSONObject find(JSONArray array, String key, Object value)
	{
		for (int i = 0; i < array.length(); i++)
		{
			if (String.valueOf(value).equals(String.valueOf(array.getJSONObject(i).opt(key))))
			{
				return array.getJSONObject(i);
			}
		}
		return null;
	}
}
