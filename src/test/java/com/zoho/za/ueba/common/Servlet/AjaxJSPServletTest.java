/*
 * Signs in as admin, posts updateArchiveDays with the value 45, and checks the value three ways:
 * the JSON success flag, the SystemParams row, and the raw configuration page.
 */
package com.zoho.za.ueba.common.Servlet;

import static com.zoho.za.ueba.client.api.domain.DirectoryFixture.query;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.za.ueba.TestServer;

import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** An administrator sets the Elasticsearch archive period, which the raw configuration page (/rawConfig.do) shows. */
class AjaxJSPServletTest
{
	@Test
	void archiveDaysAreStoredAndShownOnTheRawConfigPage() throws Exception
	{
		TestServer.Browser browser = TestServer.signIn("admin", "admin");
		// The body is trimmed before it is parsed as JSON.
		JSONObject result = new JSONObject(browser.post("/servlet/AjaxJSPServlet", Map.of("methodName", "updateArchiveDays", "ES_ARCHIVE_DAYS", "45")).body().trim());
		assertTrue(result.getBoolean("success"));
		assertEquals("45", query("SELECT PARAM_VALUE FROM SystemParams WHERE PARAM_NAME = 'ES_ARCHIVE_DAYS'"));
		// The trailing "<" makes 45 the whole shown value, so a stored 450 would fail.
		assertTrue(browser.get("/rawConfig.do").body().contains("(ES_ARCHIVE_DAYS): 45<"));
	}
}
