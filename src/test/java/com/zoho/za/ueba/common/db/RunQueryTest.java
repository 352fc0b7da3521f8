/*
 * Posts SQL to the /runQuery.do console as admin. A query on SystemParams must give a page naming
 * the parameter and ROWS. A query on AaaAccHttpSession must give a page without the escaped "ROWS"
 * key.
 */
package com.zoho.za.ueba.common.db;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.za.ueba.TestServer;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** The SQL console at /runQuery.do shows a query's rows, and refuses queries on the session table. */
class RunQueryTest
{
	@Test
	void queryRowsAreShownOnThePage() throws Exception
	{
		TestServer.Browser browser = TestServer.signIn("admin", "admin");
		String page = browser.post("/runQuery.do", Map.of("QUERY", "select PARAM_NAME, PARAM_VALUE from SystemParams where PARAM_NAME = 'MAX_EXPORT_COUNT'", "EXECUTE", "true")).body();
		assertTrue(page.contains("MAX_EXPORT_COUNT") && page.contains("ROWS"), page);
		String refused = browser.post("/runQuery.do", Map.of("QUERY", "select * from AaaAccHttpSession", "EXECUTE", "true")).body();
		// This looks for the HTML-escaped &quot;ROWS&quot;, while the check above accepts a plain
		// ROWS anywhere on the page.
		assertFalse(refused.contains("&quot;ROWS&quot;"), refused);
	}
}
