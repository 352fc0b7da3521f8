/*
 * Calls the risk dashboard endpoints over the data that DashboardTestData seeds once per JVM. That
 * data is a user and a host entity, with logon count anomalies scored 0.9 and 0.7 and a logon time
 * anomaly scored 1.0. Each test takes a signed-in admin from that helper, and whichever test asks
 * first triggers the seeding. Notes are added, edited and deleted in one test because each later
 * step needs the note id that the add returned.
 */
package com.zoho.za.ueba.client.api.dashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.za.ueba.TestServer;
import com.zoho.za.ueba.client.api.common.GraphDataHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The risk dashboard's own calls: the per-session cache fill, the watch list and the notes of an entity. */
class DashboardClientAPITest
{
	@Test
	void populateDashboardFillsTheCardCountOfTheSession() throws Exception
	{
		TestServer.Browser browser = DashboardTestData.admin();
		// populateDashboard answers an empty object. What it does is store the session's card
		// counts, which the card call below reads with the same browser.
		assertEquals("{}", browser.get("/RestAPI/WC/DashboardClient?mTCall=populateDashboard&tab=Users" + DashboardTestData.window()).body().strip());
		// the overall card holds the user's two anomalies (through the logon group card); the host's is not a user's
		String body = browser.get("/RestAPI/WC/DashboardUsers?mTCall=getCardData" + DashboardTestData.window() + "&card=" + DashboardTestData.enc("{\"CARD_ID\":1}")).body();
		assertEquals(2, new JSONObject(body).getLong("THREAT_COUNT"), body);
	}

	@Test
	void toggleEntityWatchListFlipsTheGivenState() throws Exception
	{
		TestServer.Browser browser = DashboardTestData.admin();
		long user = DashboardTestData.userId;
		// isWatchlisted is the state the entity has now. Passing false puts it on the watch list,
		// and the later call with true takes it off again.
		assertTrue(new JSONObject(browser.get("/RestAPI/WC/DashboardClient?mTCall=toggleEntityWatchList&isWatchlisted=false&entityId=" + user).body()).getBoolean("status"));
		assertTrue(userRow(browser, user).getBoolean("IS_WATCHLISTED"));
		browser.get("/RestAPI/WC/DashboardClient?mTCall=toggleEntityWatchList&isWatchlisted=true&entityId=" + user);
		assertEquals(false, userRow(browser, user).getBoolean("IS_WATCHLISTED"));
	}

	@Test
	void notesAreAddedEditedAndDeleted() throws Exception
	{
		TestServer.Browser browser = DashboardTestData.admin();
		String notes = "/RestAPI/WC/DashboardClient?mTCall=getNotes&ENTITY_ID=" + DashboardTestData.hostId;
		// The note text is URL-encoded because it has spaces. The later edit text is a single word
		// and goes unencoded.
		browser.get("/RestAPI/WC/DashboardClient?mTCall=updateNote&operationMode=ADD&NOTE=" + DashboardTestData.enc("patched on Monday") + "&ENTITY_ID=" + DashboardTestData.hostId);
		JSONArray added = new JSONArray(browser.get(notes).body());
		assertEquals(1, added.length(), added.toString());
		assertEquals("patched on Monday", added.getJSONObject(0).getString("NOTE"));
		assertTrue(added.getJSONObject(0).has("CREATION_TIME"));
		// The new note's id is needed by the edit and delete calls that follow.
		long noteId = added.getJSONObject(0).getLong("NOTE_ID");

		browser.get("/RestAPI/WC/DashboardClient?mTCall=updateNote&operationMode=EDIT&NOTE=rebooted&NOTE_ID=" + noteId);
		JSONObject edited = new JSONArray(browser.get(notes).body()).getJSONObject(0);
		assertEquals("rebooted", edited.getString("NOTE"));
		assertTrue(edited.has("UPDATION_TIME"));

		browser.get("/RestAPI/WC/DashboardClient?mTCall=updateNote&operationMode=DELETE&NOTE_ID=" + noteId);
		assertEquals(0, new JSONArray(browser.get(notes).body()).length());
		// a note that is gone cannot be edited
		assertTrue(new JSONObject(browser.get("/RestAPI/WC/DashboardClient?mTCall=updateNote&operationMode=EDIT&NOTE=x&NOTE_ID=" + noteId).body()).has("danger"));
	}

	@Test
	void deletingANoteThatIsGoneIsRefused() throws Exception
	{
		// An id no seeded note is expected to have. The refusal comes back as a JSON object with a
		// danger key, not as an HTTP error.
		String body = DashboardTestData.admin().get("/RestAPI/WC/DashboardClient?mTCall=updateNote&operationMode=DELETE&NOTE_ID=987654321").body();
		assertTrue(new JSONObject(body).has("danger"), body);
	}

	@Test
	void barGraphTakesNumericCategories()
	{
		JSONArray rows = new JSONArray().put(new JSONObject().put("id", 1).put("y", 4).put("x", 30));
		// A numeric x value of 30 comes back as the category string "30" in both the plain and the
		// domain-name category lists.
		JSONObject graph = GraphDataHandler.prepareBarGraphData(rows, null, "t", "x", "y", "x", "y", "id", null);
		assertEquals("[\"30\"]", graph.getJSONObject("xAxis").getJSONArray("categories").toString());
		assertEquals("[\"30\"]", graph.getJSONObject("xAxis").getJSONArray("categoryWithDomainNames").toString());
	}

	private static JSONObject userRow(TestServer.Browser browser, long user) throws Exception
	{
		// Filtering by ENTITY_ID within the seeded time window makes the first row the requested
		// entity.
		String body = browser.get("/RestAPI/WC/DashboardUsers?mTCall=entitiesDetails&cardId=1&from=0&range=10&ENTITY_ID=" + user + DashboardTestData.window()).body();
		return new JSONObject(body).getJSONArray("entitiesList").getJSONObject(0);
	}
}
