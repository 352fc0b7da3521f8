/*
 * Drives /RestAPI/CentralisedTechnician with form posts from a session signed in with empty
 * credentials, where the acting account is named only in userName. Each change is checked by
 * signing in as the technician. Both tests work on the same user, "dana", and delete it at their
 * end. A failure partway through can leave dana in place for the next test.
 */
package com.zoho.za.ueba.client.api.technician;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.za.ueba.TestServer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Technicians managed by another product of the suite (/RestAPI/CentralisedTechnician, admin only per
 * UEBAAPIAuthorization): each change shows in whether the technician can sign in, and as what.
 */
class CentralisedTechnicianAPITest
{
	/**
	 * Copies the extra fields into a mutable map, then adds the fixed fields, which replace any
	 * extra field of the same name. The target is always dana in the PRODUCT_AUTHENTICATION
	 * domain.
	 */
	static JSONObject call(String method, String caller, Map<String, String> more) throws Exception
	{
		Map<String, String> form = new HashMap<>(more);
		form.put("userName", caller);
		form.put("isProductUser", "true");
		form.put("locale", "en_US");
		form.put("userDetails", "[{\"domainName\":\"PRODUCT_AUTHENTICATION\",\"userList\":[\"dana\"]}]");
		return new JSONObject(TestServer.signIn("", "").post("/RestAPI/CentralisedTechnician?mTCall=" + method, form).body());
	}

	static boolean isAdministrator(TestServer.Browser browser) throws Exception
	{
		// Reads userInfo.isAdministrator from getUserInfo for the browser's own session.
		return new JSONObject(browser.get("/RestAPI/WC/Application?mTCall=getUserInfo").body()).getJSONObject("userInfo").getBoolean("isAdministrator");
	}

	@Test
	void aTechnicianIsCreatedModifiedDisabledAndDeleted() throws Exception
	{
		assertEquals("SUCCESS", call("createTechnician", "admin", Map.of("roles", "[\"Operator\"]", "PASSWORD", "Dana-pass-1")).getString("STATUS"));
		TestServer.Browser dana = TestServer.signIn("dana", "Dana-pass-1");
		assertTrue(dana.isSignedIn());
		assertFalse(isAdministrator(dana));
		// the same name again is refused
		assertEquals("HDT001", call("createTechnician", "admin", Map.of("roles", "[\"Operator\"]")).getJSONArray("MESSAGE").getJSONObject(0).getJSONArray("MESSAGE").getJSONObject(0).getString("ERROR_CODE"));

		// Modify changes the role and the password together: the old password is refused, and the
		// new one signs in as an administrator.
		assertEquals("SUCCESS", call("modifyTechnician", "admin", Map.of("roles", "[\"Admin\"]", "PASSWORD", "Dana-pass-2")).getString("STATUS"));
		assertFalse(TestServer.signIn("dana", "Dana-pass-1").isSignedIn());
		assertTrue(isAdministrator(TestServer.signIn("dana", "Dana-pass-2")));

		// Disabling blocks a sign-in with a valid password, and enabling restores it.
		assertEquals("SUCCESS", call("enableDisableTechnician", "admin", Map.of("action", "disable")).getString("STATUS"));
		assertFalse(TestServer.signIn("dana", "Dana-pass-2").isSignedIn());
		assertEquals("SUCCESS", call("enableDisableTechnician", "admin", Map.of("action", "enable")).getString("STATUS"));
		assertTrue(TestServer.signIn("dana", "Dana-pass-2").isSignedIn());

		// After deletion the same credentials no longer sign in.
		assertEquals("SUCCESS", call("deleteTechnician", "admin", Map.of()).getString("STATUS"));
		assertFalse(TestServer.signIn("dana", "Dana-pass-2").isSignedIn());
	}

	@Test
	void onlyAnAdministratorOfTheProductMayCall() throws Exception
	{
		// an account that does not exist, and an operator
		assertEquals("00000004", call("createTechnician", "nobody", Map.of("roles", "[\"Operator\"]")).getString("errorCode"));
		// Dana is created so the refused delete below has an account to act as; the result is not
		// checked.
		call("createTechnician", "admin", Map.of("roles", "[\"Operator\"]", "PASSWORD", "Dana-pass-1"));
		// Here the caller is dana, an Operator, and the target is admin. The refusal carries an
		// errorCode, and admin can still sign in afterwards.
		JSONObject refused = new JSONObject(TestServer.signIn("", "").post("/RestAPI/CentralisedTechnician?mTCall=deleteTechnician", Map.of("userName", "dana", "isProductUser", "true",
			"userDetails", "[{\"domainName\":\"PRODUCT_AUTHENTICATION\",\"userList\":[\"admin\"]}]")).body());
		assertTrue(refused.has("errorCode"), refused.toString());
		assertTrue(TestServer.signIn("admin", "admin").isSignedIn());
		// Cleanup; the result is not checked.
		call("deleteTechnician", "admin", Map.of());
	}
}
