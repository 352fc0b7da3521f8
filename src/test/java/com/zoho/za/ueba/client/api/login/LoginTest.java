/*
 * Covers the sign-in page, a directory account's sign-in and the loginAction servlet. Whether a
 * reply is the sign-in page is told by SIGN_IN_FORM appearing in its body, which is how the tests
 * detect a signed-out session or a failed sign-in. Tests that change shared state undo it in
 * finally: the directory technician and domain, and the IS_DEFAULT_PASSWORD system parameter. The
 * password tests each create their own Operator technician under a distinct name, so changing a
 * password never touches admin or another test's account.
 */
package com.zoho.za.ueba.client.api.login;

import static com.zoho.za.ueba.client.ClientTestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.za.ueba.TestServer;
import com.zoho.za.ueba.client.ClientTestSupport;
import com.zoho.za.ueba.client.api.domain.DirectoryFixture;

import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The sign-in page (LoginAPI, DomainForUserAuth), a directory account's sign-in and the /loginAction servlet: logout, password change, default password. */
class LoginTest
{
	/**
	 * The sign-in form posts to this action, so a body containing it is the sign-in page.
	 */
	private static final String SIGN_IN_FORM = "j_security_check";

	@Test
	void loginApiForwardsToTheSignInPage() throws Exception
	{
		TestServer.Browser admin = TestServer.signIn("admin", "admin");
		assertTrue(admin.isSignedIn());
		// Even for a signed-in browser, the Login endpoint answers with the sign-in page.
		assertTrue(admin.get("/RestAPI/WC/Login").body().contains(SIGN_IN_FORM));
	}

	@Test
	void signInPageFindsTheDomainOfAUser() throws Exception
	{
		TestServer.Browser page = TestServer.signIn("", "");
		// DomainForUserAuth answers a known user with a DOMAIN field and an unknown user with an
		// empty object.
		JSONObject known = new JSONObject(page.post("/servlet/DomainForUserAuth", Map.of("GET_POSSIBLE_DOMAINS", "true", "username", "admin")).body().trim());
		assertEquals("Log360 UEBA Authentication", known.getString("DOMAIN"));
		assertEquals("{}", page.post("/servlet/DomainForUserAuth", Map.of("GET_POSSIBLE_DOMAINS", "true", "username", "nobody")).body().trim());
	}

	@Test
	void directoryTechnicianSignsInThroughTheBindToItsDomain() throws Exception
	{
		TestServer.Browser admin = TestServer.signIn("admin", "admin");
		// The id returned here is needed to delete the domain in the finally block.
		long domainId = DirectoryFixture.addDomain(admin);
		// The technician is named by domain and user list, and the same JSON is used to delete it
		// later.
		String technician = "[{\"domainName\":\"corp.local\",\"userList\":[\"alice\"]}]";
		try
		{
			JSONObject created = new JSONObject(admin.post("/RestAPI/CentralisedTechnician?mTCall=createTechnician", Map.of("userName", "admin", "isProductUser", "true",
				"roles", "[\"Operator\"]", "userDetails", technician, "locale", "en_US")).body());
			assertEquals("SUCCESS", created.getString("STATUS"), created.toString());
			// the flat name CORP names the domain; the directory checks the password
			JSONObject user = new JSONObject(TestServer.signIn("CORP\\alice", "Passw0rd!").get("/RestAPI/WC/Application?mTCall=getUserInfo").body()).getJSONObject("userInfo");
			assertEquals("alice", user.getString("LOGON_USER"));
			assertTrue(user.getBoolean("isDomainUser"), user.toString());
			// A wrong password against the directory leaves the browser on the sign-in page.
			assertTrue(TestServer.signIn("CORP\\alice", "Wrong-pass").get("/RestAPI/WC/Application?mTCall=getUserInfo").body().contains(SIGN_IN_FORM));
		}
		finally
		{
			// The technician is deleted before its domain, even when an assertion above failed,
			// and the domain's deletion must report success.
			admin.post("/RestAPI/CentralisedTechnician?mTCall=deleteTechnician", Map.of("userName", "admin", "isProductUser", "true", "userDetails", technician));
			assertTrue(DirectoryFixture.deleteDomain(admin, domainId).getBoolean("isSuccess"));
		}
	}

	@Test
	void logoutEndsTheSession() throws Exception
	{
		TestServer.Browser admin = TestServer.signIn("admin", "admin");
		// The same browser is an administrator before logout and gets the sign-in page after it,
		// so logout ended the session.
		assertEquals("true", admin.get("/RestAPI/WC/Application?mTCall=isAdministrator").body().trim());
		assertEquals("true", admin.get("/loginAction?type=LOGOUT").body().trim());
		assertTrue(admin.get("/RestAPI/WC/Application?mTCall=isAdministrator").body().contains(SIGN_IN_FORM));
	}

	@Test
	void defaultPasswordIsShownOnlyWhileItIsUnchanged() throws Exception
	{
		TestServer.Browser page = TestServer.signIn("", "");
		// Without signing in, the default password is shown while IS_DEFAULT_PASSWORD is 'true'.
		assertEquals("admin", new JSONObject(page.get("/loginAction?type=GET_DEFAULT_PASSWORD").body()).getJSONObject("d").getString("password"));
		try
		{
			// Changed directly in the database; the finally block puts 'true' back even if the
			// assertion fails, so later tests still see the default.
			sql("UPDATE SystemParams SET PARAM_VALUE = 'false' WHERE PARAM_NAME = 'IS_DEFAULT_PASSWORD'");
			// With the parameter false, d is an empty object.
			assertEquals(0, new JSONObject(page.get("/loginAction?type=GET_DEFAULT_PASSWORD").body()).getJSONObject("d").length());
		}
		finally
		{
			sql("UPDATE SystemParams SET PARAM_VALUE = 'true' WHERE PARAM_NAME = 'IS_DEFAULT_PASSWORD'");
		}
	}

	@Test
	void changedPasswordSignsInAndTheOldOneNoLonger() throws Exception
	{
		TestServer.Browser operator = ClientTestSupport.technician("t1pwdop", "Old-pass-1", "Operator");
		assertTrue(operator.isSignedIn());
		// the page sends passwords as an array of character codes
		JSONObject changed = new JSONObject(operator.post("/loginAction", Map.of("type", "CHANGE_PASSWORD", "oldPwd", "[79,108,100,45,112,97,115,115,45,49]", "newPwd", "New-pass-2")).body());
		assertEquals("true", changed.getJSONObject("d").getString("isSuccess"));
		// After the change only the new password signs in.
		assertFalse(TestServer.signIn("t1pwdop", "Old-pass-1").isSignedIn());
		assertTrue(TestServer.signIn("t1pwdop", "New-pass-2").isSignedIn());
	}

	@Test
	void wrongOldPasswordChangesNothing() throws Exception
	{
		TestServer.Browser operator = ClientTestSupport.technician("t1pwdop2", "Old-pass-1", "Operator");
		// A plain string in place of the code array does not match the old password, so the change
		// is refused.
		JSONObject refused = new JSONObject(operator.post("/loginAction", Map.of("type", "CHANGE_PASSWORD", "oldPwd", "Wrong-pass", "newPwd", "New-pass-2")).body()).getJSONObject("d");
		assertEquals("false", refused.getString("isSuccess"));
		// The refusal must carry its own error message rather than the generic Unknown_Exception.
		assertFalse(refused.getString("errorMsg").equals("Unknown_Exception"), "a password error is reported as such");
		// The old password still works and the new one was never set.
		assertTrue(TestServer.signIn("t1pwdop2", "Old-pass-1").isSignedIn());
		assertFalse(TestServer.signIn("t1pwdop2", "New-pass-2").isSignedIn());
	}
}
