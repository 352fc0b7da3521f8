/*
 * Checks that web-client calls are refused or allowed by the role the caller holds. Setup seeds
 * two actions into ADSActions and grants each to one role id in ADSRoleVsActions. It then signs in
 * the admin and creates an operator technician. Each test asserts that a call either returns its
 * data or the 401 refusal body. Setup and cleanup run once for the class, so all tests share the
 * two sessions and the seeded rows.
 */
package com.zoho.za.ueba.client.admin.filter;

import static com.zoho.za.ueba.client.ClientTestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.za.ueba.TestServer;
import com.zoho.za.ueba.client.ClientTestSupport;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The filter's role check of web-client calls against ADSActions / ADSRoleVsActions. */
class AuthorizationTest
{
	/**
	 * Admin session shared by every test and set once in actionsAndUsers.
	 */
	private static TestServer.Browser admin;

	/**
	 * Operator technician session, also set once before all tests.
	 */
	private static TestServer.Browser operator;

	@BeforeAll
	static void actionsAndUsers() throws Exception
	{
		// an admin-only common action, and a domain action granted to the operator role only
		sql("INSERT INTO ADSActions (ACTION_ID, ACTION_NAME, ACTION_URL, ACTION_TYPE_ID) VALUES (901, 't1.logon_settings', '/RestAPI/WC/LogonSettings/getLogonSettings', 2), (902, 't1.event_count', '/RestAPI/WC/Application/getEventCount', 1)");
		sql("INSERT INTO ADSRoleVsActions (ROLE_ID, ACTION_ID) VALUES (1, 901), (2, 902)");
		admin = TestServer.signIn("admin", "admin");
		operator = ClientTestSupport.technician("t1authop", "Auth-op-1", "Operator");
	}

	@AfterAll
	static void removeActions() throws Exception
	{
		// Drops the two seeded actions by id after every test in the class has run.
		sql("DELETE FROM ADSActions WHERE ACTION_ID IN (901, 902)");
	}

	/**
	 * A refusal is judged by the JSON body, not the HTTP status: errorCode 401 with the
	 * noAuthorization message key.
	 */
	private static void assertRefused(String body)
	{
		JSONObject refusal = new JSONObject(body);
		assertEquals(401, refusal.getInt("errorCode"));
		assertEquals("ueba.common.noAuthorization", refusal.getString("errorMsg"));
	}

	@Test
	void operatorIsRefusedAnAdminOnlyActionTheAdminPasses() throws Exception
	{
		assertTrue(new JSONObject(admin.get("/RestAPI/WC/LogonSettings?mTCall=getLogonSettings").body()).has("CAPTCHA_SETTINGS"));
		assertRefused(operator.get("/RestAPI/WC/LogonSettings?mTCall=getLogonSettings").body());
		// The same operation sent as a URL-encoded JSON req parameter instead of mTCall must be
		// refused too, so both request forms are covered.
		String req = URLEncoder.encode("{\"operation\":\"getLogonSettings\"}", StandardCharsets.UTF_8);
		assertRefused(operator.get("/RestAPI/WC/LogonSettings?req=" + req).body());
	}

	@Test
	void domainActionFollowsTheRoleHeldOnTheDomain() throws Exception
	{
		// The operator, whose role holds action 902, gets event counts, while the admin without
		// that grant is refused: for this action the granted role decides.
		assertTrue(new JSONObject(operator.get("/RestAPI/WC/Application?mTCall=getEventCount").body()).has("IngestedEvents"));
		assertRefused(admin.get("/RestAPI/WC/Application?mTCall=getEventCount").body());
	}

	@Test
	void operatorIsRefusedTheConsolesAndTheSettingsCallsTheAdminRuns() throws Exception
	{
		String update = "update SystemParams set PARAM_VALUE = '1' where PARAM_NAME = 'MAX_EXPORT_COUNT'";
		// Both the servlet and the REST form of the query console carry an UPDATE; had either run,
		// MAX_EXPORT_COUNT would become 1.
		assertRefused(operator.post("/runQuery.do", Map.of("QUERY", update, "EXECUTE", "true")).body());
		assertRefused(operator.post("/RestAPI/WC/RunQuery", Map.of("QUERY", update, "EXECUTE", "true")).body());
		assertRefused(operator.get("/rawConfig.do").body());
		assertRefused(operator.get("/RestAPI/WC/ServerSettings?mTCall=getMailSettings").body());
		// a segment after the API name neither passes the filter's action URL nor reaches the API
		assertEquals(404, operator.post("/RestAPI/WC/RunQuery/x", Map.of("QUERY", update, "EXECUTE", "true")).statusCode());
		// The admin reads the value back, and seeing 1000 rather than 1 shows none of the
		// operator's updates took effect.
		String page = admin.post("/runQuery.do", Map.of("QUERY", "select PARAM_VALUE from SystemParams where PARAM_NAME = 'MAX_EXPORT_COUNT'", "EXECUTE", "true")).body();
		assertTrue(page.contains("1000"), page);
		assertTrue(new JSONObject(admin.get("/RestAPI/WC/ServerSettings?mTCall=getMailSettings").body()).has("MAIL_SETTINGS"));
	}

	@Test
	void unlistedUrlIsAllowed() throws Exception
	{
		// isAdministrator matches no seeded action URL, so the operator gets the plain answer
		// false rather than the refusal body.
		assertEquals("false", operator.get("/RestAPI/WC/Application?mTCall=isAdministrator").body().trim());
	}
}
