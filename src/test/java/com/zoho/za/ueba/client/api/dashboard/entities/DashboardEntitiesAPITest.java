package com.zoho.za.ueba.client.api.dashboard.entities;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zoho.za.ueba.TestServer;
import com.zoho.za.ueba.client.api.dashboard.DashboardTestData;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The entities tab: the entities with their committed risk scores, and the top entities by risk score. */
class DashboardEntitiesAPITest
{
	@Test
	void entitiesDetailsListsOnlyThisKindWithItsRiskScore() throws Exception
	{
		TestServer.Browser browser = DashboardTestData.admin();
		JSONArray list = new JSONObject(browser.get("/RestAPI/WC/DashboardEntities?mTCall=entitiesDetails&cardId=1&from=0&range=10" + DashboardTestData.window()).body()).getJSONArray("entitiesList");
		// Looked up by id, because other tests add entities of their own to the list.
		JSONObject entity = find(list, "ENTITY_ID", DashboardTestData.hostId);
		assertEquals("ws-17", entity.getString("ENTITY_NAME"));
		// the highest anomaly score (1.0 for the user, 0.7 for the host) carried up the card tree, out of 100
		assertEquals(70, entity.getInt("RISK_SCORE"));
		// only this kind of entity
		assertEquals(null, find(list, "ENTITY_ID", DashboardTestData.userId));
		// a search that matches no name
		assertEquals(0, new JSONObject(browser.get("/RestAPI/WC/DashboardEntities?mTCall=entitiesDetails&cardId=1&from=0&range=10&searchString=zz" + DashboardTestData.window()).body()).getJSONArray("entitiesList").length());
	}

	@Test
	void topEntitiesByRiskScoreGraphDataPlotsThePeakScore() throws Exception
	{
		TestServer.Browser browser = DashboardTestData.admin();
		// This call is made without a search, so every entity kind the card covers is ranked.
		JSONObject graph = new JSONObject(browser.get("/RestAPI/WC/DashboardEntities?mTCall=topEntitiesByRiskScoreGraphData&cardId=1" + DashboardTestData.window()).body());
		// the highest first: entities without a risk score (other tests') come after it
		JSONObject bar = graph.getJSONArray("series").getJSONObject(0).getJSONArray("data").getJSONObject(0);
		assertEquals("ws-17", bar.getString("name"), graph.toString());
		assertEquals(70, bar.getInt("y"));
	}

	/**
	 * Values are compared as strings, so a long id matches whether the JSON holds it as int or
	 * long. Returns null when no row has it.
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
