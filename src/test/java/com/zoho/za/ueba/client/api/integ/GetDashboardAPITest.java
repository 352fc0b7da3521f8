/*
 * Integration test that drives the dashboard's REST endpoint the way a peer product does, with no
 * credentials, a method name in mTCall and URL-encoded JSON in params, then checks the widget
 * list, the seven containers and the data each component returns. Every server call goes through
 * call. The class setup seeds data through DashboardTestData.admin() and sets the server-wide
 * CHECK_CASES parameter to false; the teardown sets it back to true, so each test here runs with
 * it false. The helper at builds the date window around the seeded event time, and total adds up a
 * chart series. The last test calls Log360UEBADashboardUtil.createRawData directly, without the
 * server.
 */
package com.zoho.za.ueba.client.api.integ;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.za.ueba.TestServer;
import com.zoho.za.ueba.client.api.dashboard.DashboardTestData;
import com.zoho.za.ueba.client.api.integ.dashboard.Log360UEBADashboardUtil;
import com.zoho.za.ueba.common.util.GeneralUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The dashboard the suite embeds, called as a peer product calls it (/RestAPI/GetDashboard, through
 * UEBAAPIAuthorization): its widgets, its containers, and each container's component loaded through
 * the class its Log360UEBADashboardComponents row names.
 */
class GetDashboardAPITest
{
	/** The widgets show data once the first training has run (AnalyticsTask then clears CHECK_CASES). */
	@BeforeAll
	static void trained() throws Exception
	{
		DashboardTestData.admin();
		// CHECK_CASES is a system parameter shared by the whole server, so it stays false for
		// every test in this class until untrained sets it back.
		GeneralUtil.updateSystemParams("CHECK_CASES", "false");
	}

	/**
	 * Puts CHECK_CASES back to true so classes that run later see it as it was before this class.
	 */
	@AfterAll
	static void untrained()
	{
		GeneralUtil.updateSystemParams("CHECK_CASES", "true");
	}

	/**
	 * The method name goes into mTCall unencoded, while the params JSON is encoded through
	 * DashboardTestData.enc. userName=admin and isProductUser=true are fixed, and signIn("", "")
	 * gives a browser with no credentials. The JSONObject constructor throws if the body is not a
	 * JSON object.
	 */
	static JSONObject call(String method, String params) throws Exception
	{
		String body = TestServer.signIn("", "").get("/RestAPI/GetDashboard?mTCall=" + method + "&userName=admin&isProductUser=true&params=" + DashboardTestData.enc(params)).body();
		return new JSONObject(body);
	}

	@Test
	void getAllWidgetsOffersTheGraphWidgetsOfTheRequiredModules() throws Exception
	{
		// The keys of LHS_COMPONENTS are ignored; each entry is mapped by COMPONENT_ID to
		// COMP_NAME, so the check below does not depend on how the keys are named or ordered.
		JSONObject widgets = call("getAllWidgets", "{\"REQUIRED_MODULES\":[\"UEBA_GRAPH\"]}").getJSONObject("LHS_COMPONENTS");
		Map<Integer, String> names = new HashMap<>();
		for (String key : widgets.keySet())
		{
			names.put(widgets.getJSONObject(key).getInt("COMPONENT_ID"), widgets.getJSONObject(key).getString("COMP_NAME"));
		}
		// Map equality: any extra, missing or renamed widget fails the test.
		assertEquals(Map.of(1, "USERS_RISKSCORE_DISTRIBUTION", 2, "ENTITIES_RISKSCORE_DISTRIBUTION", 3, "ANOMALY_TREND", 4, "TOP_USERS_BY_RISKSCORE"), names);
		// An unknown module gives an empty LHS_COMPONENTS object, not an error.
		assertEquals(0, call("getAllWidgets", "{\"REQUIRED_MODULES\":[\"NO_SUCH_MODULE\"]}").getJSONObject("LHS_COMPONENTS").length());
	}

	@Test
	void containersLoadTheirComponentsThroughTheWidgetClasses() throws Exception
	{
		// The containers of user 1; the array is printed as the message if the count is not seven.
		JSONArray containers = call("loadContainers", "{\"userId\":1,\"isEmber\":true}").getJSONArray("CONTAINERS");
		assertEquals(7, containers.length(), containers.toString());
		Map<String, JSONObject> data = new HashMap<>();
		for (int i = 0; i < containers.length(); i++)
		{
			JSONObject container = containers.getJSONObject(i);
			// The window runs from 1000 ms before EVENT_TIME to 1000 ms after it, formatted by at,
			// so only anomalies seeded at EVENT_TIME fall inside. The container id is sent both as
			// a string and as a long inside containerDataModel. COMPONENT_TYPE is "Table" for
			// every container, yet the expected component name below still differs by container.
			JSONObject params = new JSONObject().put("isEmber", true).put("containerId", String.valueOf(container.getLong("CONTAINER_ID")))
				.put("startDate", at(DashboardTestData.EVENT_TIME - 1000L)).put("endDate", at(DashboardTestData.EVENT_TIME + 1000L)).put("COMPONENT_TYPE", "Table")
				.put("userId", "1").put("LAYOUT_ID", "1").put("tabId", "1").put("containerDataModel", new JSONObject().put("CONTAINER_ID", container.getLong("CONTAINER_ID")));
			JSONObject component = call("loadComponent", params.toString());
			// Only ANOMALY_REPORT_STATISTICS is expected to come back as a table component; every
			// other container must come back as a chart component.
			String kind = "ANOMALY_REPORT_STATISTICS".equals(container.getString("COMPONENT_NAME")) ? "table-component" : "chart-component";
			assertEquals(kind, component.optString("NAME"), container + " -> " + component);
			// Keyed by COMPONENT_NAME; two containers with the same name would leave only the
			// later one's DATA.
			data.put(container.getString("COMPONENT_NAME"), component.getJSONObject("DATA"));
		}
		// the anomaly trend: the user's two anomalies, and the other entities' apart from them
		JSONArray trend = data.get("ANOMALY_TREND").getJSONArray("series");
		// Series 0 must add up to exactly 2. Series 1 only needs at least one anomaly, and its
		// data must differ from series 0's.
		assertEquals(2, total(trend.getJSONObject(0)), trend.toString());
		assertTrue(total(trend.getJSONObject(1)) >= 1);
		assertNotEquals(trend.getJSONObject(0).getJSONArray("data").toString(), trend.getJSONObject(1).getJSONArray("data").toString());
		// the ML anomalies by category and by subcategory group
		JSONObject category = data.get("ANOMALY_CATEGORIES").getJSONArray("series").getJSONObject(0).getJSONArray("data").getJSONObject(0);
		// The first point of the first category series must count exactly one anomaly.
		assertEquals(1, category.getInt("y"), category.toString());
		JSONObject group = data.get("ANOMALOUS_ACTIVITIES").getJSONArray("series").getJSONObject(0).getJSONArray("data").getJSONObject(0);
		// The first point of the first group series must have id 1 and a count of 1.
		assertEquals(1, group.getInt("id"), group.toString());
		assertEquals(1, group.getInt("y"));
		// the statistics table: the subcategory of the ML anomaly
		String statistics = data.get("ANOMALY_REPORT_STATISTICS").getJSONArray("reportStatistics").toString();
		// Checked by text search on the serialized array, so the row's position and field name do
		// not matter.
		assertTrue(statistics.contains("Logons at an unusual time"), statistics);
	}

	/** The dashboard's date format; the window around the seeded anomalies keeps other tests' out. */
	static String at(long time)
	{
		// A new SimpleDateFormat is made on each call because the class is not thread-safe. It
		// formats in the JVM's default time zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
	}

	/**
	 * Each point is an array whose second element is the count: data [["a",1],["b",1]] totals 2.
	 * getLong throws if that element is not numeric.
	 */
	static long total(JSONObject series)
	{
		long total = 0;
		JSONArray points = series.getJSONArray("data");
		for (int p = 0; p < points.length(); p++)
		{
			total += points.getJSONArray(p).getLong(1);
		}
		return total;
	}

	@Test
	void aFrameworkDashboardWidgetGetsItsRawData() throws Exception
	{
		// A framework dashboard request with MAPPING_KEY 3 and duration "4". The reply carries
		// RAW_DATA with the two column titles and, for the seeded data, two rows.
		JSONObject raw = call("loadComponent", "{\"isEmber\":true,\"isFwDashboardRequest\":true,\"duration\":\"4\",\"MAPPING_KEY\":\"3\"}").getJSONObject("RAW_DATA");
		assertEquals(new JSONArray().put("DateTime").put("Anomaly count").toString(), raw.getJSONArray("COLUMNS").toString());
		assertEquals(2, raw.getJSONArray("ROWS").length(), raw.toString());
	}

	@Test
	void rawDataOfALineGraphHoldsEachOfThreeSeries()
	{
		// Three series, each holding the single point ["a", 0].
		JSONArray series = new JSONArray();
		for (String name : new String[] { "time", "count", "pattern" })
		{
			series.put(new JSONObject().put("name", name).put("data", new JSONArray().put(new JSONArray().put("a").put(0))));
		}
		// A category x-axis and a titled y-axis are put on the chart alongside the three series.
		JSONObject chart = new JSONObject().put("series", series).put("xAxis", new JSONObject().put("type", "category"))
			.put("yAxis", new JSONObject().put("title", new JSONObject().put("text", "Count")));
		// createRawData must keep a row from each of the three series: three single-point series
		// give three rows.
		assertEquals(3, Log360UEBADashboardUtil.createRawData(chart).getJSONObject("RAW_DATA").getJSONArray("ROWS").length());
	}
}
