/*
 * Drives the endpoints the web client calls at start-up through the running test server, picking
 * each endpoint with its mTCall parameter. One admin session is opened before any test runs and is
 * shared by all of them. The tab test also signs in an operator. Tests that change shared rows,
 * such as product details or the CHECK_CASES parameter, put back the seeded values in a finally
 * block so that later tests on the same database still find them.
 */
package com.zoho.za.ueba.client.api.app;

import static com.zoho.za.ueba.client.ClientTestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.za.ueba.TestServer;
import com.zoho.za.ueba.client.ClientTestSupport;
import com.zoho.za.ueba.common.util.GeneralUtil;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The calls the web client makes as it starts (ApplicationAPI), as the signed-in admin. */
class ApplicationAPITest
{
	/**
	 * The peer product's name is already URL-encoded, with spaces as %20, so it can be appended to
	 * a query string as it is.
	 */
	private static final String EVENTLOG_ANALYZER = "ManageEngine%20EventLog%20Analyzer";

	private static TestServer.Browser admin;

	@BeforeAll
	static void signIn() throws Exception
	{
		admin = TestServer.signIn("admin", "admin");
	}

	/**
	 * The query goes unencoded after mTCall=, so callers pass extra parameters joined with & in
	 * the same string, as the product status test does.
	 */
	private static String call(TestServer.Browser browser, String query) throws Exception
	{
		return browser.get("/RestAPI/WC/Application?mTCall=" + query).body();
	}

	@Test
	void globalDataBootstrapsTheUiForTheFreeEdition() throws Exception
	{
		JSONObject data = new JSONObject(call(admin, "getGlobalData"));
		assertEquals("admin", data.getJSONObject("userInfo").getString("LOGON_USER"));
		// Five minutes in milliseconds: 5 * 60 * 1000 = 300000.
		assertEquals(5 * 60 * 1000L, data.getLong("dashboardRefreshTime"));
		assertFalse(data.getBoolean("IS_LICENSE_PURCHASED"));
		assertFalse(data.getBoolean("isDemo"));
		assertFalse(data.getJSONObject("checkCases").getBoolean("isInitialSetupComplete"));
		assertTrue(data.has("isMailConfigured"), "the admin is told whether mail is set up");
		// Compared with the server's own system parameter, not a literal, so the check holds for
		// whatever archive period the seed sets.
		assertEquals(GeneralUtil.getSysParams("ES_ARCHIVE_DAYS"), data.getString("ES_ARCHIVE_DAYS"));
	}

	@Test
	void messagesCarryTheNoticeThatLog360IsNotIntegratedWhileItIsNot() throws Exception
	{
		// the seeded suite row integrates Log360
		assertFalse(notifications().contains("INTEGRATION_NOTIFIER"));
		// Removing product 2's row is what brings the not-integrated notice. The finally block
		// inserts the same seeded row again, so later tests and a rerun's first assertion see the
		// product as integrated.
		sql("DELETE FROM ADSProductDetails WHERE PRODUCT_ID = 2");
		try
		{
			assertTrue(notifications().contains("INTEGRATION_NOTIFIER"));
		}
		finally
		{
			sql("INSERT INTO ADSProductDetails (PRODUCT_ID, PROTOCOL, HOST, PORT, INTEGRATED_PRODUCT_NAME, BUILD_NUMBER) VALUES (2, 'http', '127.0.0.1', 8410, 'ManageEngine Log360', 5280)");
		}
	}

	/**
	 * Also requires a status message, and returns the notifications as one JSON string so callers
	 * can look for a notifier key by substring.
	 */
	private static String notifications() throws Exception
	{
		JSONObject messages = new JSONObject(call(admin, "getMessages"));
		assertTrue(messages.has("statusMessage"));
		return messages.getJSONArray("NOTIFICATIONS").toString();
	}

	@Test
	void tabsFollowTheRoleAndLinkReportsToTheCurrentModel() throws Exception
	{
		JSONArray adminTabs = new JSONObject(call(admin, "GetTabs")).getJSONObject("actions").getJSONArray("1");
		List<String> routes = new ArrayList<>();
		for (int i = 0; i < adminTabs.length(); i++)
		{
			routes.add(adminTabs.getJSONObject(i).getString("ACTION_URL"));
		}
		assertTrue(routes.contains("#/settings"), routes.toString());
		// The reports route ends in a numeric model id, so any number is accepted rather than a
		// fixed one.
		assertTrue(routes.stream().anyMatch(r -> r.matches("#/reports/all-reports/\\d+")), routes.toString());

		TestServer.Browser operator = ClientTestSupport.technician("t1tabsop", "Tabs-op-1", "Operator");
		String operatorTabs = new JSONObject(call(operator, "GetTabs")).getJSONObject("actions").getJSONArray("1").toString();
		assertTrue(operatorTabs.contains("#/dashboard"));
		assertFalse(operatorTabs.contains("#/settings"));
	}

	@Test
	void jsBundleHoldsTranslatedTexts() throws Exception
	{
		JSONObject bundle = new JSONObject(call(admin, "getJSBundle")).getJSONObject("jsRb");
		assertTrue(bundle.length() > 100);
		assertEquals("You are not authorized to do this.", bundle.getString("ueba.common.noAuthorization"));
		for (String key : bundle.keySet())
		{
			// A value equal to its own key means the text was never translated, so every key must
			// map to different text.
			assertNotEquals(key, bundle.getString(key), "untranslated key");
		}
	}

	@Test
	void adminIsAdministrator() throws Exception
	{
		assertEquals("true", call(admin, "isAdministrator").trim());
	}

	@Test
	void productStatusFollowsWhetherThePeerProductAnswers() throws Exception
	{
		// Port 0 binds a free port. While the socket is open it accepts connections, so the peer
		// counts as running. Closing it makes the same port refuse.
		try (ServerSocket peer = new ServerSocket(0))
		{
			sql("UPDATE ADSProductDetails SET PORT = ? WHERE PRODUCT_ID = 3", peer.getLocalPort());
			assertTrue(new JSONObject(call(admin, "checkProductStatus&status=running&product=" + EVENTLOG_ANALYZER)).getBoolean("value"));
			assertTrue(new JSONObject(call(admin, "getProductStatus&productName=" + EVENTLOG_ANALYZER)).getBoolean("runStatus"));
			peer.close();
			assertFalse(new JSONObject(call(admin, "checkProductStatus&status=running&product=" + EVENTLOG_ANALYZER)).getBoolean("value"));
			// With the peer down, the product still counts as integrated, because its row is still
			// configured.
			assertTrue(new JSONObject(call(admin, "checkProductStatus&status=integration&product=" + EVENTLOG_ANALYZER)).getBoolean("value"));
			assertFalse(new JSONObject(call(admin, "getProductStatus&productName=" + EVENTLOG_ANALYZER)).getBoolean("runStatus"));
		}
		finally
		{
			sql("UPDATE ADSProductDetails SET PORT = 8410 WHERE PRODUCT_ID = 3");
		}
	}

	@Test
	void errorHandlingStatusListsTheSetupCasesUntilTrainingIsDone() throws Exception
	{
		JSONObject cases = new JSONObject(call(admin, "getErrorHandlingStatus")).getJSONObject("checkCases");
		assertTrue(cases.getBoolean("isComponentIntegrated"));
		assertFalse(cases.getBoolean("isInitialSetupComplete"));
		try
		{
			// With CHECK_CASES false, checkCases shrinks to the single isInitialSetupComplete
			// flag, set to true.
			sql("UPDATE SystemParams SET PARAM_VALUE = 'false' WHERE PARAM_NAME = 'CHECK_CASES'");
			assertEquals("{\"isInitialSetupComplete\":true}", new JSONObject(call(admin, "getErrorHandlingStatus")).getJSONObject("checkCases").toString());
		}
		finally
		{
			sql("UPDATE SystemParams SET PARAM_VALUE = 'true' WHERE PARAM_NAME = 'CHECK_CASES'");
		}
	}
}
