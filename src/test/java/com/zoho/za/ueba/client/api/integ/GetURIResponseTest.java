package com.zoho.za.ueba.client.api.integ;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zoho.za.ueba.TestServer;
import com.zoho.za.ueba.client.api.dashboard.DashboardTestData;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.Test;

/** A resource of the web app handed to a peer product as Base64 (GetURIResponse, isResource=true). */
class GetURIResponseTest
{
	@Test
	void aResourceIsStreamedAsBase64() throws Exception
	{
		String body = TestServer.signIn("", "").get("/RestAPI/GetURIResponse?mTCall=execute&isResource=true&url=" + DashboardTestData.enc("html/support.html") + "&userName=admin&isProductUser=true").body();
		String expected = Files.readString(Path.of("target", "test-server-home", "webapps", "analytics", "html", "support.html"));
		assertEquals(expected, new String(Base64.getDecoder().decode(body.strip()), StandardCharsets.UTF_8));
	}
}
