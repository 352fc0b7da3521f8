/*
 * Exercises the predefined reports settings through one admin browser signed in once for the
 * class. The catalogue test switches real-time detection on for sub category 2 and switches it off
 * again in finally, checking the enabled count each time. The toggle test turns report 2 off,
 * confirms it in UEBAReports, in the sub category listing and in the report data endpoint, then
 * expects switching off report 1, now the module's last enabled report, to be refused. Report 2 is
 * switched back on in finally and checked afterwards.
 */
package com.zoho.za.ueba.client.api.reports.predefinedreports;

import static com.zoho.za.ueba.client.api.reports.ReportTestSupport.query;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.za.ueba.TestServer;
import com.zoho.za.ueba.client.api.reports.ReportTestSupport;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The predefined reports settings: the catalogue of modules and categories and switching reports off and on. */
class PredefinedReportsAPITest
{
	/**
	 * Shared by every test in the class and set once in signIn.
	 */
	private static TestServer.Browser browser;

	@BeforeAll
	static void signIn() throws Exception
	{
		browser = TestServer.signIn("admin", "admin");
	}

	@Test
	void catalogueListsModulesAndCategories() throws Exception
	{
		JSONObject catalogue = new JSONObject(browser.get("/RestAPI/WC/PredefinedReports?mTCall=getModulesAndCategories").body());
		JSONArray modules = catalogue.getJSONArray("modules");
		assertEquals(3, modules.length());
		assertEquals("Users", modules.getJSONObject(0).getString("moduleName"));
		JSONObject windows = catalogue.getJSONArray("category").getJSONObject(0);
		assertEquals("Windows", windows.getString("name"));
		assertTrue(windows.getBoolean("isEnabled"));
		// With no sub category set to real time, the count starts at zero.
		assertEquals(0, catalogue.getInt("rtaEnabledCount"));

		// real-time detection switched on for one sub category is counted in the catalogue
		assertTrue(realTime("2", true).getBoolean("status"));
		try
		{
			// Switching on one sub category raises the catalogue's count to exactly 1.
			assertEquals(1, new JSONObject(browser.get("/RestAPI/WC/PredefinedReports?mTCall=getModulesAndCategories").body()).getInt("rtaEnabledCount"));
		}
		finally
		{
			// The reply to switching it off carries the new count, so zero is checked in the same
			// response.
			assertEquals(0, realTime("2", false).getInt("rtaEnabledCount"));
		}
	}

	private static JSONObject realTime(String subCategoryId, boolean on) throws Exception
	{
		// The param JSON maps the sub category id, as a string key, to its new state.
		return new JSONObject(browser.post("/RestAPI/WC/PredefinedReports?mTCall=toggleRealTimeAD", Map.of("param", new JSONObject().put(subCategoryId, on).toString())).body());
	}

	private static boolean toggle(long reportId, boolean on) throws Exception
	{
		// Every toggle names module 1 and report type "report"; the reply's result flag says
		// whether the change was made.
		JSONObject req = new JSONObject().put("reportStatus", on).put("reportId", reportId).put("moduleId", 1).put("reportType", "report");
		return new JSONObject(browser.post("/RestAPI/WC/PredefinedReports?mTCall=toggleReport", Map.of("req", req.toString())).body()).getBoolean("result");
	}

	private static boolean enabled(long reportId) throws Exception
	{
		// Read straight from the database; query lower-cases the column name.
		return query("SELECT REPORT_ENABLED FROM UEBAReports WHERE UEBA_REPORT_ID = ?", reportId).get(0).getBoolean("report_enabled");
	}

	@Test
	void disabledReportIsClosedToItsUsersAndTheLastOneStaysOn() throws Exception
	{
		try
		{
			assertTrue(toggle(2, false));
			assertFalse(enabled(2));
			JSONArray reports = new JSONArray(browser.get("/RestAPI/WC/PredefinedReports?mTCall=getSubCategory&categoryId=1").body());
			// The report's entry is the second one in category 1's listing.
			assertFalse(reports.getJSONObject(1).getBoolean("isEnabled"));
			// The window is 0 to 1000 ms, sent as 0 to 1 in seconds; the request is refused before
			// any data is read, so the window does not matter.
			String data = browser.get("/RestAPI/WC/ReportsDisplay?mTCall=getReportData&reportInputParams=" + ReportTestSupport.encode(ReportTestSupport.reportInputParams(0, 1000))
				+ "&tabInputParams=" + ReportTestSupport.encode(ReportTestSupport.tabInputParams())).body();
			assertEquals("Access denied", new JSONObject(data).getString("error"));

			// report 1 is now the module's last enabled report
			assertFalse(toggle(1, false));
			// The refused toggle left report 1 enabled.
			assertTrue(enabled(1));
		}
		finally
		{
			// Report 2 is switched back on even if an assertion failed, so later tests find it
			// enabled.
			assertTrue(toggle(2, true));
		}
		assertTrue(enabled(2));
	}
}
