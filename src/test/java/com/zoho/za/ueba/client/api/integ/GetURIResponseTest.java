/*
 * Sends two requests through GetURIResponse with no credentials. The first asks for a web-app
 * resource and compares the Base64-decoded body with the copy of that file under the test server's
 * home. The second forwards a call to the application endpoint and checks that it answers as the
 * admin user named in the request, who is not a domain user.
 */
package com.zoho.za.ueba.client.api.integ;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zoho.za.ueba.TestServer;
import com.zoho.za.ueba.client.api.dashboard.DashboardTestData;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** A peer product's calls through GetURIResponse: a resource of the web app as Base64 (isResource=true), or a forwarded call. */
class GetURIResponseTest
{
	@Test
	void aResourceIsStreamedAsBase64() throws Exception
	{
		// isResource=true returns the file at the encoded relative url instead of forwarding a
		// request.
		String body = TestServer.signIn("", "").get("/RestAPI/GetURIResponse?mTCall=execute&isResource=true&url=" + DashboardTestData.enc("html/support.html") + "&userName=admin&isProductUser=true").body();
		// Read from the deployed web app under target/test-server-home, so the server home must
		// already be set up by TestServer.
		String expected = Files.readString(Path.of("target", "test-server-home", "webapps", "analytics", "html", "support.html"));
		// strip removes surrounding whitespace, such as a trailing newline, which the Base64
		// decoder would reject. The bytes are decoded as UTF-8, the same charset readString uses
		// by default.
		assertEquals(expected, new String(Base64.getDecoder().decode(body.strip()), StandardCharsets.UTF_8));
	}

	@Test
	void aForwardedCallAnswersAsTheCallingUser() throws Exception
	{
		// The forwarded URL is encoded as a whole so that its own ? and = stay inside the url
		// parameter and do not become parameters of the outer request.
		String body = TestServer.signIn("", "").get("/RestAPI/GetURIResponse?mTCall=execute&url=" + DashboardTestData.enc("/RestAPI/WC/Application?mTCall=getUserInfo") + "&userName=admin&isProductUser=true").body();
		JSONObject userInfo = new JSONObject(body).getJSONObject("userInfo");
		assertEquals("admin", userInfo.getString("LOGON_USER"));
		// The forwarded call answers as a local account, not a directory account.
		assertEquals(false, userInfo.getBoolean("isDomainUser"));
	}
}
