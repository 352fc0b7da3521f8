/*
 * Checks the ticketing tool API against the configured test server. It verifies the tool's id and
 * host, the % macro delimiter with ENTITY_NAME among the macros, and the ticket flag of a newly
 * saved ticketed profile. That flag must clear once the ticketed profile list is saved empty.
 */
package com.zoho.za.ueba.client.api.alerts.ticketingtool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.za.ueba.TestServer;
import com.zoho.za.ueba.server.alert.processmanager.AlertTestSupport;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Ticketing: the configured tool, its macros, and which alert profiles raise tickets. */
class TicketingToolAPITest
{
	/**
	 * Returns the isActionConfigured flag of the matching profile in the ticketing profile list; a
	 * profile missing from the list fails the test instead of reading as false.
	 */
	private static boolean ticketed(TestServer.Browser browser, long profileId) throws Exception
	{
		for (Object profile : new JSONArray(browser.get("/RestAPI/WC/TicketingTool?mTCall=getAlertProfiles").body()))
		{
			if (((JSONObject) profile).getLong("id") == profileId)
			{
				return ((JSONObject) profile).getBoolean("isActionConfigured");
			}
		}
		throw new AssertionError("profile " + profileId + " not listed");
	}

	@Test
	void configuredToolAndTicketedProfiles() throws Exception
	{
		TestServer.Browser browser = AlertTestSupport.start();
		long profileId = AlertTestSupport.saveTicketedProfile("Ticket profile");

		JSONObject configuration = new JSONObject(browser.get("/RestAPI/WC/TicketingTool?mTCall=getConfiguration").body());
		assertTrue(configuration.getBoolean("isConfigured"), configuration.toString());
		assertEquals("JIRA_SERVICE_DESK_ONPREMISE", configuration.getString("toolId"));
		assertTrue(configuration.getString("serverName").contains("127.0.0.1"), configuration.toString());

		JSONObject macros = new JSONObject(browser.get("/RestAPI/WC/TicketingTool?mTCall=getMacros").body());
		assertEquals("%", macros.getString("delimiter"));
		assertTrue(macros.getJSONArray("macros").toString().contains("ENTITY_NAME"), macros.toString());

		assertTrue(ticketed(browser, profileId));
		// Saving an empty id list leaves this profile without a ticket action, as the next line
		// checks.
		JSONObject saved = new JSONObject(browser.post("/RestAPI/WC/TicketingTool?mTCall=saveAlertProfiles", Map.of("alertProfileIds", "[]")).body());
		assertTrue(saved.getBoolean("status"));
		assertTrue(!ticketed(browser, profileId));
	}
}
