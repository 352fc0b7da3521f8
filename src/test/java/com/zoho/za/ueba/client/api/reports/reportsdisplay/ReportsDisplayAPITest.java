/*
 * Checks the report display calls against four indexed anomalies, three of which fall inside a
 * fixed window. It covers the table's rows and total, an advanced search, a one-row page, the
 * per-user chart, and the business-hour filter for a user with no hours set. The anomalies are
 * indexed once before all tests. Every test reads them through one signed-in browser and the get
 * helper, which sends the report input and tab parameters as URL-encoded JSON. No test changes the
 * indexed anomalies, so the tests can run in any order.
 */
package com.zoho.za.ueba.client.api.reports.reportsdisplay;

import static com.zoho.za.ueba.client.api.reports.ReportTestSupport.anomaly;
import static com.zoho.za.ueba.client.api.reports.ReportTestSupport.dayStart;
import static com.zoho.za.ueba.client.api.reports.ReportTestSupport.encode;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.za.ueba.TestServer;
import com.zoho.za.ueba.client.api.reports.ReportTestSupport;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A report's table and chart, read from the anomalies in Elasticsearch within the chosen window. */
class ReportsDisplayAPITest
{
	/**
	 * Window start. The test's assertions place the anomalies at dayStart(11) and dayStart(12)
	 * inside the window and the one at dayStart(14) outside it, so a larger argument gives an
	 * earlier time.
	 */
	private static final long FROM = dayStart(12);

	/**
	 * Window end, one second (1000 ms) before dayStart(10).
	 */
	private static final long TO = dayStart(10) - 1000L;

	private static TestServer.Browser browser;

	@BeforeAll
	static void anomaliesOfTheReport() throws Exception
	{
		browser = TestServer.signIn("admin", "admin");
		// Alice gets two anomalies on different hosts and bob one, so the window holds three rows
		// and the chart two users with counts 2 and 1.
		ReportTestSupport.index(List.of(
			anomaly(dayStart(11) + 3600000L, "dsp-alice", "dsp-host1"),
			anomaly(dayStart(11) + 7200000L, "dsp-alice", "dsp-host2"),
			anomaly(dayStart(12) + 3600000L, "dsp-bob", "dsp-host1"),
			// outside the window
			anomaly(dayStart(14) + 3600000L, "dsp-carol", "dsp-host3")));
	}

	/**
	 * The input JSON goes under a parameter name chosen by the caller: reportInputParams for the
	 * table call, inputParams for the chart call. The response body is parsed as one JSON object.
	 */
	private static JSONObject get(String method, String inputName, JSONObject input, JSONObject tab) throws Exception
	{
		String body = browser.get("/RestAPI/WC/ReportsDisplay?mTCall=" + method + "&" + inputName + "=" + encode(input) + "&tabInputParams=" + encode(tab)).body();
		return new JSONObject(body);
	}

	@Test
	void tableListsTheAnomaliesOfTheWindow() throws Exception
	{
		JSONObject data = get("getReportData", "reportInputParams", ReportTestSupport.reportInputParams(FROM, TO), ReportTestSupport.tabInputParams());
		// totalCount is read from the tabInputParams echoed back in the response, not from the
		// rows.
		assertEquals(3, data.getJSONObject("tabInputParams").getInt("totalCount"));
		String rows = data.getJSONArray("reportData").toString();
		assertEquals(3, data.getJSONArray("reportData").length());
		// The joined rows are passed as the failure message so a failed check shows what came
		// back.
		assertTrue(rows.contains("dsp-alice") && rows.contains("dsp-bob") && rows.contains("dsp-host2"), rows);
		assertFalse(rows.contains("dsp-carol"), rows);
	}

	@Test
	void searchAndPagingNarrowTheTable() throws Exception
	{
		// One search group on USERNAME equals dsp-alice should keep only alice's two anomalies;
		// searchQuery and errorText are sent as well.
		JSONObject tab = ReportTestSupport.tabInputParams().put("advSearchData", new JSONObject().put("searchQuery", "User Name is dsp-alice").put("errorText", "").put("searchGroups",
			new JSONArray().put(new JSONObject().put("searchColumn", "USERNAME").put("searchType", "equals").put("searchValue", "dsp-alice"))));
		JSONObject data = get("getReportData", "reportInputParams", ReportTestSupport.reportInputParams(FROM, TO), tab);
		assertEquals(2, data.getJSONObject("tabInputParams").getInt("totalCount"));
		assertFalse(data.getJSONArray("reportData").toString().contains("dsp-bob"));

		// With rangeValue 1 and startValue 2 only one row comes back, while totalCount still
		// counts all three rows of the window.
		JSONObject page = get("getReportData", "reportInputParams", ReportTestSupport.reportInputParams(FROM, TO), ReportTestSupport.tabInputParams().put("rangeValue", 1).put("startValue", 2));
		assertEquals(3, page.getJSONObject("tabInputParams").getInt("totalCount"));
		assertEquals(1, page.getJSONArray("reportData").length());
	}

	@Test
	void chartCountsTheAnomaliesByUser() throws Exception
	{
		JSONObject input = ReportTestSupport.reportInputParams(FROM, TO);
		// With criteriaType 0, xList is expected to hold user names and yList their counts, paired
		// by index.
		JSONObject graph = get("getReportChartData", "inputParams", input, ReportTestSupport.tabInputParams().put("criteriaType", 0)).getJSONObject("chartData").getJSONObject("graphData");
		JSONArray users = graph.getJSONArray("xList");
		JSONArray counts = graph.getJSONArray("yList");
		assertEquals(2, users.length(), graph.toString());
		assertEquals("dsp-alice", users.getString(0));
		assertEquals(2, counts.getInt(0));
		assertEquals("dsp-bob", users.getString(1));
		assertEquals(1, counts.getInt(1));
	}

	@Test
	void businessHourFilterWithoutConfiguredHoursKeepsTheTableAndChart() throws Exception
	{
		// the user has no business hours configured (the table is made on first use)
		try
		{
			// Clears admin's business hours; the exception is ignored because the table may not
			// exist yet.
			ReportTestSupport.query("DELETE FROM ADSBusinessHours WHERE USER_ID IN (SELECT USER_ID FROM AaaLogin WHERE NAME = 'admin')");
		}
		catch (Exception noTableYet)
		{
		}
		// With businessHour 1 but no hours configured, the same three rows and two chart users are
		// expected, so the filter removes nothing.
		JSONObject input = ReportTestSupport.reportInputParams(FROM, TO).put("businessHour", 1);
		assertEquals(3, get("getReportData", "reportInputParams", input, ReportTestSupport.tabInputParams()).getJSONArray("reportData").length());
		JSONObject graph = get("getReportChartData", "inputParams", input, ReportTestSupport.tabInputParams().put("criteriaType", 0)).getJSONObject("chartData").getJSONObject("graphData");
		assertEquals(2, graph.getJSONArray("xList").length(), graph.toString());
	}
}
