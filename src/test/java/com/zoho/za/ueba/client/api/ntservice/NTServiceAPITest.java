/*
 * Asks the server to install itself as a system service with a made-up account. The reply must
 * carry the failure message key, and the server log must show that the install script ran and
 * exited with 1, so the refusal came from the script rather than from an earlier step.
 * Uninstalling the service then answers "true".
 */
package com.zoho.za.ueba.client.api.ntservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.za.ueba.TestServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Installing the server as a system service (this machine has no service manager, so the install script refuses) and removing it. */
class NTServiceAPITest
{
	@Test
	void installIsRefusedByTheToolAndUninstallSucceeds() throws Exception
	{
		TestServer.Browser browser = TestServer.signIn("admin", "admin");
		// The account name, domain and password go as one JSON string in the req form field.
		JSONObject install = new JSONObject(browser.post("/RestAPI/WC/NTService?mTCall=installService", Map.of("req",
			new JSONObject().put("ACCOUNT_NAME", "svc").put("DOMAIN", "corp").put("PASSWORD", "pw").toString())).body());
		assertEquals("ads.notification_center.service_installation.failure", install.getString("eSTATUS"));
		// The log under the server home is read as a whole; the check passes only if the script's
		// exit line is in it.
		String log = Files.readString(Path.of("target/test-server-home/logs/server0.log"));
		assertTrue(log.contains("bin/InstallService.bat exited with 1"), "the install script did not run");
		assertEquals("true", browser.get("/RestAPI/WC/NTService?mTCall=uninstallService").body().trim());
	}
}
