/*
 * Saves a ticketing tool through the incident settings and checks the stored configuration and the
 * technician audit. After an OAuth callback stores a code, a save against the test ticketing
 * server must succeed and be audited as success. A second save against a closed port must fail,
 * leave the first server configured, and be audited as failed.
 */
package com.zoho.za.ueba.client.api.alerts.ticketingtool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.za.ueba.TestServer;
import com.zoho.za.ueba.server.alert.processmanager.AlertTestSupport;

import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The ticketing tool saved through the framework's incident settings, which call the product's listener. */
class IncidentSettingsTest
{
	/**
	 * Picks the newest save audit by highest AUDIT_ID, so each check sees the outcome of the save
	 * just made.
	 */
	private static final String LAST_SAVE_AUDIT = "SELECT STATUS FROM TechnicianAudit WHERE AUDIT_EVENT = 'ueba.techauditAction.label.save_ticketing_tool_configuration' ORDER BY AUDIT_ID DESC LIMIT 1";

	@Test
	void savedToolIsConfiguredWithTheOAuthTokenAndAudited() throws Exception
	{
		TestServer.Browser browser = AlertTestSupport.start();
		// the tool's OAuth redirect keeps the code under the state's part before '-'
		assertEquals(200, browser.get("/oauth/callback?code=oauth-code-1&state=incidenttest-1").statusCode());
		// The state incidenttest-1 ties this save to the code the callback stored, so AUTH_TOKEN
		// is expected to equal oauth-code-1 below.
		JSONObject saved = AlertTestSupport.saveTicketingTool(browser, AlertTestSupport.ticketingToolServer, "incidenttest-1");
		assertTrue(saved.getBoolean("status"), saved.toString());

		JSONObject configuration = new JSONObject(browser.get("/RestAPI/WC/TicketingTool?mTCall=getConfiguration").body());
		assertTrue(configuration.getBoolean("isConfigured"), configuration.toString());
		assertEquals(AlertTestSupport.ticketingToolServer, configuration.getString("serverName"));
		JSONObject settings = new JSONObject(browser.get("/RestAPI/WC/Incident?mTCall=getConfiguration").body());
		assertEquals(AlertTestSupport.TICKET_SUBJECT, settings.getString("SUBJECT"));
		assertTrue(settings.getBoolean("isTokenSaved"), settings.toString());
		assertEquals("oauth-code-1", AlertTestSupport.query("SELECT AUTH_TOKEN FROM ADSIncidentToolConfiguration"));
		assertEquals("ueba.techauditStatus.label.success", AlertTestSupport.query(LAST_SAVE_AUDIT));

		// a server that does not answer is not saved; the listener audits the failure
		int closedPort;
		// Binding port 0 yields a free port, and closing the socket leaves it with no listener, so
		// the save cannot connect.
		try (ServerSocket socket = new ServerSocket(0))
		{
			closedPort = socket.getLocalPort();
		}
		JSONObject refused = AlertTestSupport.saveTicketingTool(browser, "http://127.0.0.1:" + closedPort, null);
		assertFalse(refused.getBoolean("status"), refused.toString());
		// The failed save must not overwrite the server saved earlier.
		assertEquals(AlertTestSupport.ticketingToolServer, new JSONObject(browser.get("/RestAPI/WC/TicketingTool?mTCall=getConfiguration").body()).getString("serverName"));
		assertEquals("ueba.techauditStatus.label.failed", AlertTestSupport.query(LAST_SAVE_AUDIT));
	}
}
