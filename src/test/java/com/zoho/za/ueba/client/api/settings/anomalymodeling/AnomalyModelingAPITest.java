package com.zoho.za.ueba.client.api.settings.anomalymodeling;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Anomaly-model settings through the screen's calls; the peer product (EventLog Analyzer) is the stand-in. */
class AnomalyModelingAPITest
{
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
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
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
		peer.stop(0);
	}

	/** One logon event for each report of the peer's "Logon Reports" category. */
	static void writeEvents(String... reports) throws Exception
	{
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

	static String call(String query) throws Exception
	{
		return browser.get("/RestAPI/WC/AnomalyModeling?mTCall=" + query).body();
	}

	/** Starts a component sync and polls it to its end, as the screen does; answers the last poll. */
	static JSONObject sync(JSONArray reportsSelected) throws Exception
	{
		assertTrue(new JSONObject(call("syncComponentReports")).getBoolean("Success"));
		long deadline = System.currentTimeMillis() + 60000L;
		String poll = "isSyncCompleted&reportsSelected=" + URLEncoder.encode(reportsSelected.toString(), StandardCharsets.UTF_8);
		JSONObject status = new JSONObject(call(poll));
		while (!status.getBoolean("status") && System.currentTimeMillis() < deadline)
		{
			Thread.sleep(200L);
			status = new JSONObject(call(poll));
		}
		assertTrue(status.getBoolean("status"), "sync did not end");
		return status;
	}

	/** The peer's report names under its "Logon Reports" category, with their component report ids. */
	static List<JSONObject> logonReports() throws Exception
	{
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
		JSONObject status = sync(new JSONArray());
		assertTrue(status.getBoolean("isComponentsIntegrated"));
		List<JSONObject> reports = logonReports();
		assertEquals(List.of("Failed Logons", "User Logons"), List.of(reports.get(0).getString("name"), reports.get(1).getString("name")));
		long failedLogons = reports.get(0).getLong("id");

		// the peer no longer has the report: a resync marks it deleted, and a model that selected it is told so
		writeEvents("User Logons");
		status = sync(new JSONArray().put(failedLogons).put(reports.get(1).getLong("id")));
		assertEquals(List.of(failedLogons), List.of(status.getJSONArray("deletedReports").getLong(0)));
		assertEquals(1, status.getJSONArray("deletedReports").length());
		reports = logonReports();
		assertEquals(1, reports.size());
		assertEquals("User Logons", reports.get(0).getString("name"));
	}

	@Test
	void modelFormOffersTheRiskCardTree() throws Exception
	{
		JSONObject form = new JSONObject(call("getAnomalyModelFormData"));
		JSONObject overall = form.getJSONArray("anomalyLocationData").getJSONObject(0);
		assertEquals(1, overall.getInt("params"));
		// no custom-model card group yet: offered as a new one (-1) under the overall card
		assertEquals(-1, form.getJSONObject("defaultLocationData").getInt("params"));
		JSONArray children = overall.getJSONArray("children");
		assertEquals(-1, children.getJSONObject(children.length() - 1).getInt("params"));
		assertTrue(form.has("customGroupData"));
	}
}
