/*
 * Saves product settings through the settings call and checks where each value ends up: the
 * session timeout in the test server's conf/web.xml and the memory setting in conf/wrapper.conf.
 * Each value is also read back through getProductSettings. Every save sends a complete form copied
 * from the current settings, so only the field under test changes. A port the test holds open, and
 * a form missing one field, are both expected to be answered as failed.
 */
package com.zoho.za.ueba.client.api.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.za.ueba.TestServer;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Product settings; the session timeout is kept in the server's conf/web.xml, the memory in conf/wrapper.conf. */
class ProductSettingsAPITest
{
	private static final String API = "/RestAPI/WC/ProductSettings?mTCall=";

	/**
	 * Builds a full save form: HTTP and the timeout come from the arguments, HTTPS is fixed at
	 * 8443 with SSL off, and the export count, both memory values and the log level are copied
	 * from current.
	 */
	private static JSONObject form(JSONObject current, int http, int timeout)
	{
		return new JSONObject().put("HTTP", http).put("HTTPS", 8443).put("SSL", false).put("maxExportCount", current.get("maxExportCount"))
			.put("uebaMemory", current.get("uebaMemory")).put("uebaEsMemory", current.get("uebaEsMemory")).put("sessionTimeout", timeout)
			.put("LOG_LEVEL", current.get("LOG_LEVEL"));
	}

	@Test
	void sessionTimeoutIsWrittenToWebXmlAndABusyPortIsRefused() throws Exception
	{
		TestServer.Browser browser = TestServer.signIn("admin", "admin");
		JSONObject current = new JSONObject(browser.get(API + "getProductSettings&isAdmin=true").body());
		int http = current.getInt("port");
		// Adding 15 guarantees the saved timeout differs from the current one, so the file check
		// can only pass if the save wrote it.
		int timeout = current.getInt("sessionTimeout") + 15;

		JSONObject saved = new JSONObject(browser.post(API + "saveProductSettings", Map.of("req", form(current, http, timeout).toString())).body());
		assertTrue(saved.getBoolean("success"), saved.toString());
		String webXml = Files.readString(Path.of("target/test-server-home/conf/web.xml"));
		// Whitespace is stripped first, so line breaks or indentation around the element do not
		// affect the match.
		assertTrue(webXml.replaceAll("\\s", "").contains("<session-timeout>" + timeout + "</session-timeout>"), webXml);
		assertEquals(timeout, new JSONObject(browser.get(API + "getProductSettings&isAdmin=true").body()).getInt("sessionTimeout"));

		// Port 0 lets the OS pick a free port; the socket stays bound during the save, so the
		// server finds the port taken, and the try block releases it afterwards.
		try (ServerSocket busy = new ServerSocket(0))
		{
			JSONObject refused = new JSONObject(browser.post(API + "saveProductSettings", Map.of("req", form(current, busy.getLocalPort(), timeout).toString())).body());
			assertFalse(refused.getBoolean("success"));
			assertEquals(2, refused.getInt("portError"));
		}
	}

	@Test
	void memorySettingIsWrittenToWrapperConf() throws Exception
	{
		TestServer.Browser browser = TestServer.signIn("admin", "admin");
		JSONObject current = new JSONObject(browser.get(API + "getProductSettings&isAdmin=true").body());
		// Precondition: the memory setting starts at 2, so the save below is a real change.
		assertEquals(2, current.getInt("uebaMemory"), current.toString());

		JSONObject saved = new JSONObject(browser.post(API + "saveProductSettings", Map.of("req", form(current, current.getInt("port"), current.getInt("sessionTimeout")).put("uebaMemory", 1).toString())).body());
		assertTrue(saved.getBoolean("success"), saved.toString());
		String wrapperConf = Files.readString(Path.of("target/test-server-home/conf/wrapper.conf"));
		// A setting of 1 is expected to appear as a maximum of 1024 in the wrapper file.
		assertTrue(wrapperConf.contains("wrapper.java.maxmemory = 1024"), wrapperConf);
		assertEquals(1, new JSONObject(browser.get(API + "getProductSettings&isAdmin=true").body()).getInt("uebaMemory"));
	}

	@Test
	void aFormMissingAFieldIsAnsweredAsFailed() throws Exception
	{
		TestServer.Browser browser = TestServer.signIn("admin", "admin");
		JSONObject current = new JSONObject(browser.get(API + "getProductSettings&isAdmin=true").body());
		JSONObject form = form(current, current.getInt("port"), current.getInt("sessionTimeout"));
		// Every other field is left valid, so the failure can only come from the missing
		// maxExportCount.
		form.remove("maxExportCount");
		assertFalse(new JSONObject(browser.post(API + "saveProductSettings", Map.of("req", form.toString())).body()).getBoolean("success"));
	}
}
