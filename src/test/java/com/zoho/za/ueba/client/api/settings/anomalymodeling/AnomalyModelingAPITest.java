/*
 * Exercises the anomaly-modeling settings calls against a local HTTP peer served from a temporary
 * events file. The categories and report names in that file become the component reports that a
 * sync pulls in. Before all tests, the peer starts on a free port and product id 3 is pointed at
 * it over a direct PostgreSQL connection. Each test that needs certain peer reports rewrites the
 * events file and runs sync, which polls until the server reports the sync done. Results are
 * checked through the screen's calls and through SQL run by query.
 */
package com.zoho.za.ueba.client.api.settings.anomalymodeling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zoho.za.peerstub.PeerProductStub;
import com.zoho.za.ueba.TestServer;

import java.io.File;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Anomaly-model settings through the screen's calls; the peer product (EventLog Analyzer) is the stand-in. */
class AnomalyModelingAPITest
{
	/**
	 * Shared by all tests: one signed-in session, the running peer, and the events file the peer
	 * reads. Tests rewrite the file, so each test that depends on particular reports writes them
	 * again before syncing.
	 */
	static TestServer.Browser browser;
	static HttpServer peer;
	static File events;

	@BeforeAll
	static void start() throws Exception
	{
		browser = TestServer.signIn("admin", "admin");
		File dir = Files.createTempDirectory("ueba-am-test").toFile();
		events = new File(dir, "events.jsonl");
		writeEvents("User Logons", "Failed Logons");
		int port;
		// Binding port 0 and closing the socket yields a port number that is free for the peer to
		// bind.
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		// The peer is given the events file, a tickets file in the same temporary directory, the
		// UTC time zone and a date pattern.
		peer = new PeerProductStub(events, new File(dir, "tickets.jsonl"), "UTC", "yyyy-MM-dd HH:mm:ss").start(port);
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + TestServer.DATABASE, "postgres", "");
				PreparedStatement ps = c.prepareStatement("UPDATE ADSProductDetails SET HOST = '127.0.0.1', PORT = ? WHERE PRODUCT_ID = 3"))
		{
			ps.setInt(1, port);
			ps.executeUpdate();
		}
	}

	@AfterAll
	static void stop()
	{
		// Stops the peer at once, without waiting for open exchanges to finish.
		peer.stop(0);
	}

	/** One logon event for each report of the peer's "Logon Reports" category. */
	static void writeEvents(String... reports) throws Exception
	{
		// Replaces the whole file, one JSON line per report. REPORT_ID counts up from 1001, so
		// writeEvents("User Logons", "Failed Logons") gives User Logons 1001 and Failed Logons
		// 1002.
		StringBuilder lines = new StringBuilder();
		long id = 1001;
		for (String report : reports)
		{
			lines.append(new JSONObject().put("TIME", System.currentTimeMillis()).put("CATEGORY", "Logon Reports").put("REPORT_NAME", report)
				.put("REPORT_ID", id++).put("USERNAME", "alice").put("HOSTNAME", "ws1")).append('\n');
		}
		Files.write(events.toPath(), lines.toString().getBytes(StandardCharsets.UTF_8));
		events.setLastModified(System.currentTimeMillis());
	}

	/**
	 * Returns the raw body; callers parse it as an object or an array, depending on the call.
	 */
	static String call(String query) throws Exception
	{
		return browser.get("/RestAPI/WC/AnomalyModeling?mTCall=" + query).body();
	}

	/** Starts a component sync and polls it to its end, as the screen does; answers the last poll. */
	static JSONObject sync(JSONArray reportsSelected) throws Exception
	{
		// The sync must first be accepted; isSyncCompleted is then polled every 200 ms for up to
		// 60 seconds.
		assertTrue(new JSONObject(call("syncComponentReports")).getBoolean("Success"));
		long deadline = System.currentTimeMillis() + 60000L;
		// reportsSelected is URL-encoded JSON; the last poll's answer lists which of these ids
		// were deleted by the sync.
		String poll = "isSyncCompleted&reportsSelected=" + URLEncoder.encode(reportsSelected.toString(), StandardCharsets.UTF_8);
		JSONObject status = new JSONObject(call(poll));
		while (!status.getBoolean("status") && System.currentTimeMillis() < deadline)
		{
			Thread.sleep(200L);
			status = new JSONObject(call(poll));
		}
		// If the deadline passes before the status turns true, the test fails here rather than
		// working on a partial sync.
		assertTrue(status.getBoolean("status"), "sync did not end");
		return status;
	}

	/** The peer's report names under its "Logon Reports" category, with their component report ids. */
	static List<JSONObject> logonReports() throws Exception
	{
		// Collects the children of the Logon Reports category in the order the call returns them;
		// the tests expect Failed Logons to come before User Logons.
		List<JSONObject> reports = new ArrayList<>();
		for (Object category : new JSONArray(call("getComponentReports&PRODUCT_ID=3")))
		{
			if (((JSONObject) category).getString("name").equals("Logon Reports"))
			{
				for (Object report : ((JSONObject) category).getJSONArray("children"))
				{
					reports.add((JSONObject) report);
				}
			}
		}
		return reports;
	}

	@Test
	void componentReportsFollowThePeerProduct() throws Exception
	{
		// An empty selection: only the sync itself and the integration flag are checked.
		JSONObject status = sync(new JSONArray());
		assertTrue(status.getBoolean("isComponentsIntegrated"));
		List<JSONObject> reports = logonReports();
		assertEquals(List.of("Failed Logons", "User Logons"), List.of(reports.get(0).getString("name"), reports.get(1).getString("name")));
		// This is the component report id assigned by the server, not the peer's REPORT_ID.
		long failedLogons = reports.get(0).getLong("id");

		// the peer no longer has the report: a resync marks it deleted, and a model that selected it is told so
		writeEvents("User Logons");
		// Both reports are selected, but the peer now has only User Logons, so deletedReports is
		// expected to hold exactly the Failed Logons id.
		status = sync(new JSONArray().put(failedLogons).put(reports.get(1).getLong("id")));
		assertEquals(List.of(failedLogons), List.of(status.getJSONArray("deletedReports").getLong(0)));
		assertEquals(1, status.getJSONArray("deletedReports").length());
		reports = logonReports();
		assertEquals(1, reports.size());
		assertEquals("User Logons", reports.get(0).getString("name"));
	}

	/** Every category and report the screen shows for the peer, as "category" and "category/report", with its id. */
	static Map<String, Long> componentIds() throws Exception
	{
		// A TreeMap keeps the keys sorted, so two maps with the same entries compare equal
		// whatever order the call returns them in.
		Map<String, Long> ids = new java.util.TreeMap<>();
		for (Object category : new JSONArray(call("getComponentReports&PRODUCT_ID=3")))
		{
			String name = ((JSONObject) category).getString("name");
			// put returns the earlier value for a repeated key, so a category listed twice makes
			// this non-null and fails the test; repeated report names are not checked.
			assertEquals(null, ids.put(name, ((JSONObject) category).getLong("id")), "category shown twice: " + name);
			for (Object report : ((JSONObject) category).getJSONArray("children"))
			{
				ids.put(name + "/" + ((JSONObject) report).getString("name"), ((JSONObject) report).getLong("id"));
			}
		}
		return ids;
	}

	@Test
	void syncedIdsStayWhenThePeerGetsACategoryThatSortsFirst() throws Exception
	{
		// This event has no REPORT_ID, so the report gets no fixed id from the peer.
		JSONObject remote = new JSONObject().put("TIME", System.currentTimeMillis()).put("CATEGORY", "Logon Reports").put("REPORT_NAME", "Remote Logons").put("USERNAME", "bob");
		// Restores the two-report baseline before appending, whatever an earlier test left in the
		// file.
		writeEvents("User Logons", "Failed Logons");
		Files.write(events.toPath(), (remote + "\n").getBytes(StandardCharsets.UTF_8), java.nio.file.StandardOpenOption.APPEND);
		events.setLastModified(System.currentTimeMillis());
		sync(new JSONArray());
		Map<String, Long> before = componentIds();
		assertTrue(before.containsKey("Logon Reports/Remote Logons"), before.toString());

		// events of a new category, and a report without a fixed id, whose names sort before all others
		JSONObject added = new JSONObject().put("TIME", System.currentTimeMillis()).put("CATEGORY", "Account Management").put("REPORT_NAME", "Account Changes").put("USERNAME", "bob");
		Files.write(events.toPath(), (added + "\n").getBytes(StandardCharsets.UTF_8), java.nio.file.StandardOpenOption.APPEND);
		events.setLastModified(System.currentTimeMillis());
		sync(new JSONArray());
		Map<String, Long> after = componentIds();
		assertTrue(after.containsKey("Account Management/Account Changes"), after.toString());
		// Once the new category's entries are removed, every category and report id from before
		// must be unchanged.
		after.keySet().removeIf(name -> name.startsWith("Account Management"));
		assertEquals(before, after);
	}

	@Test
	void countModelOnAPeerReportIsSavedAndReadBack() throws Exception
	{
		// Resets the file so Failed Logons exists again, because another test may have removed it.
		writeEvents("User Logons", "Failed Logons");
		sync(new JSONArray());
		// Entry 0 is Failed Logons, because the list is expected in name order.
		JSONObject report = logonReports().get(0);
		assertEquals("Failed Logons", report.getString("name"));
		// Kept as a string because it serves both as a JSON key in the pivot maps and as a literal
		// in the SQL below.
		String id = report.get("id").toString();
		// Completed with a quoted column name, this query returns that column's
		// COMPONENT_COLUMN_ID for the Failed Logons report.
		String columns = "SELECT COMPONENT_COLUMN_ID FROM UEBAComponentsColumns WHERE COMPONENT_REPORT_ID = " + id + " AND COLUMN_NAME = ";
		// Pivot field 1 (Time) and pivot field 2 (User Name) each map the report's id to its own
		// column id and name.
		JSONObject time = new JSONObject().put("pivotFieldId", 1).put("pivotFieldName", "Time")
			.put("pivotFieldReportsMap", new JSONObject().put(id, new JSONObject().put("pivotId", Long.parseLong(query(columns + "'TIME'"))).put("pivotName", "TIME")));
		JSONObject user = new JSONObject().put("pivotFieldId", 2).put("pivotFieldName", "User Name")
			.put("pivotFieldReportsMap", new JSONObject().put(id, new JSONObject().put("pivotId", Long.parseLong(query(columns + "'USERNAME'"))).put("pivotName", "USERNAME")));
		// a count model of the users' failed logons, in a new report group, without risk scoring
		JSONObject model = new JSONObject().put("modelId", -1).put("modelName", "Failed logon count").put("description", "Failed logons per user")
			.put("isReportingEnabled", true).put("reportName", "Failed logon count report").put("groupId", -1).put("groupName", "Logon failures")
			.put("isRiskScoringEnabled", false).put("hasPlainModel", false).put("viewsRiskScores", new JSONArray())
			.put("reportsSelected", new JSONArray().put(new JSONObject().put("id", Long.parseLong(id)).put("reportId", 1002).put("PRODUCT_ID", 3)
				.put("name", "Failed Logons").put("componentName", "EventLog Analyzer").put("isFilterEnabled", false).put("filterList", new JSONArray())))
			.put("reportsDeleted", new JSONObject()).put("pivotFieldsDeleted", new JSONObject())
			.put("pivots", new JSONObject().put("timePivotField", time).put("userPivotField", user).put("pivotFields", new JSONArray()))
			.put("views", new JSONArray().put(new JSONObject().put("viewId", 1).put("viewName", "By user").put("anomalyType", 0).put("frequency", 0)
				.put("seasonality", false).put("columnList", new JSONArray().put("1"))));
		// A modelId of -1 together with a groupId of -1 asks for a new model in a new group named
		// by groupName.
		JSONObject saved = new JSONObject(browser.post("/RestAPI/WC/AnomalyModeling?mTCall=saveModel", Map.of("model", model.toString())).body());
		assertTrue(saved.getBoolean("status"), saved.toString());

		// the peer report's query, its users taken as the peer's tag (ADSProducts.TAG_NAME), and a count model on the user
		assertEquals("Schedule:USERNAME:1:1:true", query("SELECT m.SOURCE || ':' || t.FEATURE_LIST || ':' || t.ALGORITHM_ID || ':' || t.ENCODING_SCHEME_ID || ':' || q.IS_ML"
			+ " FROM QueryMapping q JOIN UEBAEventUserMapping m ON m.SUBCATEGORY_ID = q.SUB_CATEGORY_ID JOIN ModelTable t ON t.SUB_CATEGORY_ID = q.SUB_CATEGORY_ID"
			+ " WHERE q.PARAMS LIKE '%\"REPORT_ID\":1002%'"));
		// Finds the new model's id by its name in order to read it back through getModelData.
		String modelId = query("SELECT MODEL_ID FROM UEBAReportModels WHERE MODEL_NAME = 'Failed logon count'");
		JSONObject read = new JSONObject(call("getModelData&modelId=" + modelId)).getJSONObject("model");
		assertEquals("Failed logon count report", read.getString("reportName"));
		assertEquals("Logon failures", read.getString("groupName"));
		assertEquals("Failed Logons", read.getJSONArray("reportsSelected").getJSONObject(0).getString("name"));
		assertEquals("By user", read.getJSONArray("views").getJSONObject(0).getString("viewName"));
		assertEquals("USERNAME", read.getJSONObject("pivots").getJSONObject("userPivotField").getJSONObject("pivotFieldReportsMap").getJSONObject(id).getString("pivotName"));
	}

	@Test
	void modelFormOffersTheRiskCardTree() throws Exception
	{
		JSONObject form = new JSONObject(call("getAnomalyModelFormData"));
		JSONObject overall = form.getJSONArray("anomalyLocationData").getJSONObject(0);
		// The first location entry, the overall card, is expected to carry params 1.
		assertEquals(1, overall.getInt("params"));
		// no custom-model card group yet: offered as a new one (-1) under the overall card
		assertEquals(-1, form.getJSONObject("defaultLocationData").getInt("params"));
		JSONArray children = overall.getJSONArray("children");
		// The offer of a new group is expected as the last child of the overall card.
		assertEquals(-1, children.getJSONObject(children.length() - 1).getInt("params"));
		assertTrue(form.has("customGroupData"));
	}

	/** The models table as the settings screen asks for it (first page, configured sort). */
	static JSONObject models(boolean predefined) throws Exception
	{
		// The request is JSON, URL-encoded into the query string.
		String req = new JSONObject().put("isPredefinedModel", predefined).toString();
		return new JSONObject(call("getAnomalyModels&req=" + URLEncoder.encode(req, StandardCharsets.UTF_8)));
	}

	/** One column of a table's rows, by the column's alias, keyed by row id. */
	static Map<String, JSONObject> column(JSONObject table, String alias)
	{
		// Finds the position of the heading whose columnalias matches the alias. A missing alias
		// runs past the end of the list, and getJSONObject then throws.
		JSONArray headings = table.getJSONObject("headingdetails").getJSONArray("headinglist");
		int index = 0;
		while (!headings.getJSONObject(index).getString("columnalias").equals(alias))
		{
			index++;
		}
		// Each row's cell at that position, keyed by rowId; LinkedHashMap keeps the rows in the
		// order the table lists them.
		Map<String, JSONObject> cells = new java.util.LinkedHashMap<>();
		for (Object row : table.getJSONObject("rowdetails").getJSONArray("rowlist"))
		{
			cells.put(((JSONObject) row).get("rowId").toString(), ((JSONObject) row).getJSONArray("rowvalues").getJSONObject(index));
		}
		return cells;
	}

	static String query(String sql) throws Exception
	{
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + TestServer.DATABASE, "postgres", "");
				java.sql.Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql))
		{
			StringBuilder out = new StringBuilder();
			while (rs.next())
			{
				// Joins the first column of every row with ';'; an empty result gives an empty
				// string, and the PostgreSQL driver reads booleans as "t" or "f".
				out.append(out.length() > 0 ? ";" : "").append(rs.getString(1));
			}
			return out.toString();
		}
	}

	@Test
	void predefinedModelsAreListedDisabledAndEnabledButNotDeleted() throws Exception
	{
		// Ids are sorted, so modelIds[0] and modelIds[1] are the same models on every run.
		String ids = query("SELECT MODEL_ID FROM UEBAReportModels WHERE IS_PREDEFINED ORDER BY MODEL_ID");
		String[] modelIds = ids.split(";");
		JSONObject table = models(true);
		Map<String, JSONObject> names = column(table, "MODEL_NAME");
		// one row per predefined report, named by its localised report name
		assertEquals(java.util.Set.of(modelIds), names.keySet());
		assertEquals("Logon Count Report", names.get(modelIds[1]).getString("columnValue"));
		// Two predefined models are expected in total.
		assertEquals(2, table.getJSONObject("tablenavigate").getInt("totalcount"));
		// predefined models cannot be deleted: the bar keeps enable and disable only
		assertEquals(2, table.getJSONObject("tablenavigate").getJSONArray("actionsArray").length());

		// The first predefined model's id as a one-element JSON array, the form that
		// enableDisableModels and deleteModels take.
		String one = new JSONArray().put(Long.parseLong(modelIds[0])).toString();
		assertTrue(new JSONObject(browser.post("/RestAPI/WC/AnomalyModeling?mTCall=enableDisableModels", Map.of("modelIds", one, "isEnabled", "false")).body()).getBoolean("isSuccess"));
		// The database is checked directly to confirm the disable was stored, not just accepted.
		assertEquals("f", query("SELECT IS_ENABLED FROM UEBAReportModels WHERE MODEL_ID = " + modelIds[0]));
		// the row's enable/disable action now shows the disabled icon
		JSONArray actions = column(models(true), "ACTIONS").get(modelIds[0]).getJSONArray("actionsArray");
		assertEquals("ueba-icon icn-disable", actions.getJSONObject(0).getString("iconClass"));
		// Re-enabling restores the model, so later runs start with it enabled.
		assertTrue(new JSONObject(browser.post("/RestAPI/WC/AnomalyModeling?mTCall=enableDisableModels", Map.of("modelIds", one, "isEnabled", "true")).body()).getBoolean("isSuccess"));
		assertEquals("t", query("SELECT IS_ENABLED FROM UEBAReportModels WHERE MODEL_ID = " + modelIds[0]));

		// Deleting a predefined model is refused with the unauthorised-access message key, and
		// IS_DELETED is checked to stay false.
		JSONObject deleted = new JSONObject(browser.post("/RestAPI/WC/AnomalyModeling?mTCall=deleteModels", Map.of("modelIds", one)).body());
		assertFalse(deleted.getBoolean("isSuccess"));
		assertEquals("ueba.anomaly_modeling.model_unauthorised_access", deleted.getString("errMsg"));
		assertEquals("f", query("SELECT IS_DELETED FROM UEBAReportModels WHERE MODEL_ID = " + modelIds[0]));
	}
}
