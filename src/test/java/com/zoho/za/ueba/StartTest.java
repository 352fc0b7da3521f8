/*
 * Two end-to-end checks through the single server TestServer starts per JVM. The first signs in as
 * admin and reads getUserInfo as JSON. The second signs in with a wrong password and expects no
 * session.
 */
package com.zoho.za.ueba;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The start: the launcher brings the program up, the default account signs in through the form, and the dispatcher answers its JSON. */
class StartTest
{
	@Test
	void defaultAccountSignsInAndGetsItsUserInfo() throws Exception
	{
		TestServer.Browser browser = TestServer.signIn("admin", "admin");
		assertTrue(browser.isSignedIn());
		HttpResponse<String> response = browser.get("/RestAPI/WC/Application?mTCall=getUserInfo");
		assertEquals(200, response.statusCode());
		JSONObject userInfo = new JSONObject(response.body()).getJSONObject("userInfo");
		assertEquals("admin", userInfo.getString("LOGON_USER"));
		assertTrue(userInfo.getBoolean("isAdministrator"));
	}

	@Test
	void wrongPasswordIsRefused() throws Exception
	{
		TestServer.Browser browser = TestServer.signIn("admin", "wrong");
		assertFalse(browser.isSignedIn());
		// Without a session the request gets a page containing j_security_check, the sign-in
		// form's target, instead of the user's JSON.
		assertTrue(browser.get("/RestAPI/WC/Application?mTCall=getUserInfo").body().contains("j_security_check"));
	}
}
