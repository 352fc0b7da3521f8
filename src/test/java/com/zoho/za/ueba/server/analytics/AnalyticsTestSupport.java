package com.zoho.za.ueba.server.analytics;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;
import com.sun.net.httpserver.HttpServer;
import com.zoho.za.peerstub.PeerProductStub;
import com.zoho.za.ueba.common.es.ESUtil;
import com.zoho.za.ueba.server.analytics.ml.CollectionManager;
import com.zoho.za.ueba.server.analytics.ml.QueryMapping;
import com.zoho.za.ueba.server.anomalydumper.Dumper;
import com.zoho.za.ueba.server.datafetcher.AnalyticsUtil;
import com.zoho.za.ueba.server.users.EventUserMapping;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;

import org.json.JSONObject;

/**
 * What the analytics tests share: a server home whose database is a fresh scratch PostgreSQL
 * database made by the program's own schema and seed scripts, the peer product stand-in serving an
 * events file the test writes, and the reports built from their QueryMapping rows as the schedule
 * builds them. Everything starts past the licence check (which refuses here).
 */
final class AnalyticsTestSupport
{
	static final String DATABASE = "ueba_analytics_test";
	static final int PRODUCT_ID = 3;

	private static boolean started;
	private static File eventsFile;
	private static HttpServer peer;
	private static final List<JSONObject> ADDED_EVENTS = new ArrayList<>();

	private AnalyticsTestSupport()
	{
	}

	static synchronized void start() throws Exception
	{
		if (started)
		{
			return;
		}
		File home = Files.createTempDirectory("ueba-analytics-test").toFile();
		File conf = new File(home, "conf");
		conf.mkdirs();
		Files.write(new File(conf, "database_params.conf").toPath(), ("drivername=org.postgresql.Driver\n" + "url=jdbc:postgresql://127.0.0.1:5432/" + DATABASE + "\n" + "username=postgres\n" + "password=\n").getBytes(StandardCharsets.UTF_8));
		System.setProperty("server.home", home.getAbsolutePath());
		System.setProperty("catalina.base", home.getAbsolutePath());
		System.setProperty("server.dir", home.getAbsolutePath());

		try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", ""); Statement st = c.createStatement())
		{
			st.execute("DROP DATABASE IF EXISTS " + DATABASE);
			st.execute("CREATE DATABASE " + DATABASE);
		}
		PersistenceInitializer.initialize();

		// the peer product of the seeded reports, answering from the test's events file
		eventsFile = new File(home, "events.jsonl");
		Files.write(eventsFile.toPath(), new byte[0]);
		int port;
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		peer = new PeerProductStub(eventsFile, new File(home, "tickets.jsonl"), "UTC", "yyyy-MM-dd HH:mm:ss").start(port);
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + DATABASE, "postgres", "");
				PreparedStatement ps = c.prepareStatement("UPDATE ADSProductDetails SET HOST = ?, PORT = ? WHERE PRODUCT_ID = ?"))
		{
			ps.setString(1, "127.0.0.1");
			ps.setInt(2, port);
			ps.setInt(3, PRODUCT_ID);
			ps.executeUpdate();
		}

		// the users of the two reports' events are entities of the users table (as a directory
		// sync or the product's integration maps them)
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + DATABASE, "postgres", "");
				PreparedStatement table = c.prepareStatement("INSERT INTO UEBAAllEntitiesTableDetails (TABLE_ID, TABLE_NAME) VALUES (1, 'UEBAUsers') ON CONFLICT DO NOTHING");
				PreparedStatement mapping = c.prepareStatement("INSERT INTO UEBAEventUserMapping (TABLE_ID, SUBCATEGORY_ID, SOURCE) VALUES (1, ?, 'Schedule') ON CONFLICT DO NOTHING"))
		{
			table.executeUpdate();
			for (int subCategoryId = 1; subCategoryId <= 2; subCategoryId++)
			{
				mapping.setInt(1, subCategoryId);
				mapping.executeUpdate();
			}
		}

		// Elasticsearch is not started for these tests (the anomalies are taken from the dumper's
		// queue before they are indexed): calls to it fail at once instead of waiting for a start
		ESUtil.startingElasticSearch.set(false);

		// the start-up cache loads of UEBAService
		CollectionManager.getInstance().register();
		EventUserMapping.loadEventUserMappingDO();
		started = true;
	}

	/**
	 * Adds the events (one JSON object each) to the peer product's events file.
	 */
	static void addEvents(List<JSONObject> events) throws IOException
	{
		StringBuilder lines = new StringBuilder();
		for (JSONObject event : events)
		{
			lines.append(event.toString()).append('\n');
			ADDED_EVENTS.add(event);
		}
		Files.write(eventsFile.toPath(), lines.toString().getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
		// the stand-in re-reads the file when its length or time changes
		eventsFile.setLastModified(System.currentTimeMillis());
	}

	/**
	 * Every event the tests gave the peer product so far (the tests share it).
	 */
	static List<JSONObject> addedEvents()
	{
		return new ArrayList<>(ADDED_EVENTS);
	}

	static JSONObject event(long time, String reportId, String reportName, String user, String host)
	{
		JSONObject event = new JSONObject();
		event.put("TIME", time);
		event.put("REPORT_ID", Long.parseLong(reportId));
		event.put("REPORT_NAME", reportName);
		event.put("CATEGORY", "Logon Reports");
		event.put("USERNAME", user);
		event.put("HOSTNAME", host);
		return event;
	}

	/**
	 * The report of a QueryMapping row, built the way AnalyticsTask.execute builds it for a
	 * ScheduledAnalytics.
	 */
	static AnalyticsReport report(long queryId) throws Exception
	{
		SelectQuery query = AnalyticsUtil.getQueryMappingsQuery(new Criteria(Column.getColumn("QueryMapping", "QUERY_ID"), queryId, QueryConstants.EQUAL));
		DataObject dobj = CommonUtil.getPersistence().get(query);
		Row row = dobj.getFirstRow("QueryMapping");
		QueryMapping queryMapping = new QueryMapping(row);
		AnalyticsUtil.QUERY_MAPPING_MAP.put(queryMapping.getQueryId(), queryMapping);
		queryMapping.setParamsList(MLUtil.getProductBasedReportParams(queryMapping.getParams(), queryMapping.getProductId()));
		Map<String, Object> conf = AnalyticsUtil.getAnalyticsConfigurations(queryMapping.getProductId());
		return new AnalyticsReport(queryMapping, conf, AnalyticsUtil.getFields(dobj, row));
	}

	/**
	 * Takes the anomalies of the sub category out of the dumper's anomaly queue (the queue the
	 * dumper's monitoring thread hands to EventProcessor; it is not running in the tests).
	 */
	@SuppressWarnings("unchecked")
	static List<JSONObject> takeDumpedAnomalies(int subCategoryId) throws Exception
	{
		Field field = Dumper.class.getDeclaredField("anomaliesQueue");
		field.setAccessible(true);
		ArrayBlockingQueue<JSONObject> queue = (ArrayBlockingQueue<JSONObject>) field.get(null);
		List<JSONObject> anomalies = new ArrayList<>();
		Iterator<JSONObject> iterator = queue.iterator();
		while (iterator.hasNext())
		{
			JSONObject anomaly = iterator.next();
			if (anomaly.optInt("UEBA_SUB_CATEGORY_ID", -1) == subCategoryId)
			{
				anomalies.add(anomaly);
				iterator.remove();
			}
		}
		return anomalies;
	}

	static long queryMappingTime(long queryId, String column) throws Exception
	{
		DataObject dobj = CommonUtil.getPersistence().get("QueryMapping", new Criteria(Column.getColumn("QueryMapping", "QUERY_ID"), queryId, QueryConstants.EQUAL));
		return ((Number) dobj.getFirstValue("QueryMapping", column)).longValue();
	}
}
