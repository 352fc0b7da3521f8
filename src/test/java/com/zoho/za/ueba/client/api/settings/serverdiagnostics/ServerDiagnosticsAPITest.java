/*
 * Checks what the server diagnostics endpoint reports to a signed-in administrator. The first test
 * reads the health of the database, Redis and the first integrated component, then compares the
 * system facts with the host name and default time zone of the test's own JVM. The second test
 * compares the installed versions with the Elasticsearch library on the test classpath and with
 * what the local redis-server binary prints. Each test signs in afresh and parses each response
 * body as JSON.
 */
package com.zoho.za.ueba.client.api.settings.serverdiagnostics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.za.ueba.TestServer;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The health of the parts the server runs, and the system facts the systeminfo tool gives. */
class ServerDiagnosticsAPITest
{
	@Test
	void healthAndSystemInfoDescribeThisServer() throws Exception
	{
		TestServer.Browser browser = TestServer.signIn("admin", "admin");
		JSONObject health = new JSONObject(browser.get("/RestAPI/WC/ServerDiagnostics?mTCall=getHealthInfo&noCache=true").body());
		assertTrue(health.getJSONObject("database").getBoolean("health"), health.toString());
		// The database entry's description is expected to be a JDBC URL of the PostgreSQL driver.
		assertTrue(health.getJSONObject("database").getString("description").startsWith("jdbc:postgresql:"));
		assertTrue(health.getJSONObject("redis").getBoolean("health"), health.toString());
		// The peer product is not running here.
		assertFalse(health.getJSONArray("integratedComponents").getJSONObject(0).getBoolean("health"));

		JSONObject system = new JSONObject(browser.get("/RestAPI/WC/ServerDiagnostics?mTCall=getSystemInfo").body());
		// The expected values are read in the test's JVM, so they match only when the server runs
		// on the same host with the same default zone.
		assertEquals(java.net.InetAddress.getLocalHost().getHostName(), system.getString("deviceName"));
		assertEquals(java.util.TimeZone.getDefault().getID(), system.getString("timezone"));
		assertFalse(system.getString("OSType").isEmpty());
	}

	@Test
	void installationInfoShowsTheElasticsearchAndRedisVersions() throws Exception
	{
		TestServer.Browser browser = TestServer.signIn("admin", "admin");
		JSONObject versions = new JSONObject(browser.get("/RestAPI/WC/ServerDiagnostics?mTCall=getInstallationInfo").body()).getJSONObject("versions");
		assertEquals(org.elasticsearch.Version.CURRENT.toString(), versions.getString("elasticsearch"));
		// This needs redis-server on the PATH, or start() throws an IOException. Its output holds
		// " v=<version> ", and the spaces on both sides make the match exact: a reported "7.0"
		// would not match " v=7.0.1 ".
		String redis = new String(new ProcessBuilder("redis-server", "--version").start().getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(redis.contains(" v=" + versions.getString("redis") + " "), redis + " / " + versions);
	}
}
