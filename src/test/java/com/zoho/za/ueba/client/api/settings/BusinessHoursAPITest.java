/*
 * Tests that hours saved through setBusinessHoursDetails are returned by getBusinessHoursSettings,
 * and check the weekend values the save writes to SystemParams by querying the database directly.
 * Both tests run against the same server state, so each one saves its own hours before checking
 * them.
 */
package com.zoho.za.ueba.client.api.settings;

import static com.zoho.za.ueba.client.api.domain.DirectoryFixture.query;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.za.ueba.TestServer;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The business hours a user sets are shown back, and the other days become the weekend. */
class BusinessHoursAPITest
{
	@Test
	void savedBusinessHoursAreShownAndSetTheWeekend() throws Exception
	{
		TestServer.Browser browser = TestServer.signIn("admin", "admin");
		// Saves 8 to 18 on days 1 to 6; the expected WEEKENDS of SUNDAY and LAST_DAY of SATURDAY
		// mean the test treats 1 to 6 as Monday to Saturday.
		JSONObject saved = new JSONObject(browser.post("/RestAPI/WC/BusinessHours?mTCall=setBusinessHoursDetails", Map.of("req",
			new JSONObject().put("FROM_TIME", 8).put("TO_TIME", 18).put("DAYS", new JSONArray().put(1).put(2).put(3).put(4).put(5).put(6)).toString())).body());
		assertTrue(saved.getBoolean("status"));
		JSONObject hours = new JSONObject(browser.get("/RestAPI/WC/BusinessHours?mTCall=getBusinessHoursSettings").body()).getJSONObject("businessHours");
		assertEquals(8, hours.getInt("FROM_TIME"));
		assertEquals(18, hours.getInt("TO_TIME"));
		assertEquals(6, hours.getJSONArray("DAYS").length());
		assertEquals("SUNDAY", query("SELECT PARAM_VALUE FROM SystemParams WHERE PARAM_NAME = 'WEEKENDS'"));
		assertEquals("SATURDAY", query("SELECT PARAM_VALUE FROM SystemParams WHERE PARAM_NAME = 'LAST_DAY'"));
	}

	@Test
	void refusedSaveWithNoDaysKeepsTheSavedHours() throws Exception
	{
		TestServer.Browser browser = TestServer.signIn("admin", "admin");
		String api = "/RestAPI/WC/BusinessHours?mTCall=setBusinessHoursDetails";
		// A valid five-day save, which the refused save below must leave in place.
		assertTrue(new JSONObject(browser.post(api, Map.of("req", new JSONObject().put("FROM_TIME", 9).put("TO_TIME", 17).put("DAYS", new JSONArray().put(1).put(2).put(3).put(4).put(5)).toString())).body()).getBoolean("status"));
		// An empty DAYS list is refused with status false.
		assertFalse(new JSONObject(browser.post(api, Map.of("req", new JSONObject().put("FROM_TIME", 7).put("TO_TIME", 19).put("DAYS", new JSONArray()).toString())).body()).getBoolean("status"));
		JSONObject hours = new JSONObject(browser.get("/RestAPI/WC/BusinessHours?mTCall=getBusinessHoursSettings").body()).getJSONObject("businessHours");
		// Still 9 with five days, so the refused 7 to 19 save changed nothing.
		assertEquals(9, hours.getInt("FROM_TIME"));
		assertEquals(5, hours.getJSONArray("DAYS").length());
		// With days 1 to 5, the weekend is stored as a comma-separated list with Saturday first.
		assertEquals("SATURDAY,SUNDAY", query("SELECT PARAM_VALUE FROM SystemParams WHERE PARAM_NAME = 'WEEKENDS'"));
	}
}
