/*
 * Browses the report client endpoints with one admin browser signed in once for the class. get
 * wraps a GET on ReportClient, and values pulls one field from every object of an array so lists
 * can be compared in order. The column-chooser test saves a choice, checks UEBACVColumns through
 * ReportTestSupport.query, then resets view CV_ID, which deletes the view's rows again.
 */
package com.zoho.za.ueba.client.api.reports;

import static com.zoho.za.ueba.client.api.reports.ReportTestSupport.query;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.za.ueba.TestServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Browsing the reports: modules, categories, the report tree, filters and the column chooser. */
class ReportClientAPITest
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

	private static JSONObject get(String query) throws Exception
	{
		// The query string is appended as given, so callers add any extra parameters with &.
		return new JSONObject(browser.get("/RestAPI/WC/ReportClient?mTCall=" + query).body());
	}

	private static List<Object> values(JSONArray array, String key)
	{
		List<Object> values = new ArrayList<>();
		// Every element must be a JSONObject holding the key, or the cast throws
		// ClassCastException or get throws JSONException.
		array.forEach(o -> values.add(((JSONObject) o).get(key)));
		return values;
	}

	@Test
	void modulesCategoriesAndTreeListTheReports() throws Exception
	{
		JSONObject categories = get("getReportCategories");
		assertEquals(List.of("Windows", "Custom reports"), values(categories.getJSONArray("reportCategories"), "value"));

		JSONObject modules = get("getModules&modelId=2");
		// The module titles sit in the first array inside the first array of allModules.
		assertEquals(List.of("Users", "Devices", "Custom Reports"), values(modules.getJSONArray("allModules").getJSONArray(0).getJSONArray(0), "title"));
		assertEquals(1, modules.getLong("moduleID"));
		assertEquals(1, modules.getLong("categoryId"));

		// Reports of parent action 1 come under the key "1"; the first group's list holds models 1
		// and 2 in that order.
		JSONArray group = get("getReportLeftTreeData&parentActionId=1").getJSONObject("reportCategories").getJSONArray("1").getJSONObject(0).getJSONArray("list");
		assertEquals(List.of(1, 2), values(group, "modelId"));
		assertEquals(List.of("Unusual Logon Time Report", "Logon Count Report"), values(group, "name"));

		JSONObject filters = get("getReportFilterData&reportId=2");
		assertEquals(List.of("Time", "User Name", "Host Name"), values(filters.getJSONArray("columnsList"), "value"));
	}

	@Test
	void unknownReportUrlFallsBackToTheFirstReport() throws Exception
	{
		// A known report id is echoed back; an unknown one such as 999 falls back to "1".
		assertEquals("2", browser.get("/RestAPI/WC/ReportClient?mTCall=checkValidReportUrl&reportId=2").body().trim());
		assertEquals("1", browser.get("/RestAPI/WC/ReportClient?mTCall=checkValidReportUrl&reportId=999").body().trim());
	}

	private static JSONObject saveColumns(JSONArray columnIds, Object defaultCol) throws Exception
	{
		// The chosen columns go in inputParams, and the view id and defaultCol go in
		// tabInputParams with allCol explicitly null.
		JSONObject input = new JSONObject().put("reportId", ReportTestSupport.REPORT_ID).put("columnIds", columnIds);
		JSONObject tab = new JSONObject().put("cvId", ReportTestSupport.CV_ID).put("defaultCol", defaultCol).put("allCol", JSONObject.NULL);
		return new JSONObject(browser.post("/RestAPI/WC/ReportClient?mTCall=saveAddOrRemoveColumns", Map.of("inputParams", input.toString(), "tabInputParams", tab.toString())).body());
	}

	private static boolean visible(long columnId) throws Exception
	{
		// query lower-cases column names, hence "report_visible"; get(0) throws if the view has no
		// row for the column.
		return query("SELECT REPORT_VISIBLE FROM UEBACVColumns WHERE CV_ID = ? AND COLUMN_ID = ?", ReportTestSupport.CV_ID, columnId).get(0).getBoolean("report_visible");
	}

	@Test
	void columnChooserHidesColumnsButKeepsMandatoryOnesUntilReset() throws Exception
	{
		// user name (2) is mandatory, host name (3) is not: both left out of the chosen columns
		JSONObject saved = saveColumns(new JSONArray().put(1).put(93).put(94), JSONObject.NULL);
		// Both flags come back true after a partial choice.
		assertTrue(saved.getBoolean("defaultFlag"));
		assertTrue(saved.getBoolean("showAllColFlag"));
		assertFalse(visible(3));
		// The mandatory column stays visible even though it was not chosen.
		assertTrue(visible(2));

		// An empty choice with defaultCol "true" resets the view: both flags come back false.
		JSONObject reset = saveColumns(new JSONArray(), "true");
		assertFalse(reset.getBoolean("defaultFlag"));
		assertFalse(reset.getBoolean("showAllColFlag"));
		// The reset deletes every column row of the view.
		assertEquals(0, query("SELECT * FROM UEBACVColumns WHERE CV_ID = ?", ReportTestSupport.CV_ID).size());
	}
}
