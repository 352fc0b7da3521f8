package com.zoho.za.ueba.server.analytics;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.TestServer;
import com.sun.net.httpserver.HttpServer;
import com.zoho.za.peerstub.PeerProductStub;
import com.zoho.za.ueba.server.analytics.ml.QueryMapping;
import com.zoho.za.ueba.server.anomalydumper.Dumper;
import com.zoho.za.ueba.server.datafetcher.AnalyticsUtil;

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
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * What the analytics tests share: the running program (TestServer), the peer product stand-in serving an
 * events file the test writes, and the reports built from their QueryMapping rows as the schedule
 * builds them. Everything starts past the licence check (which refuses here).
 */
final class AnalyticsTestSupport
{
	static final int PRODUCT_ID = 3;

	private static boolean started;
	private static File eventsFile;
	private static HttpServer peer;
	/**
	 * Every event added by any test class in this JVM; it is never cleared.
	 */
	private static final List<JSONObject> ADDED_EVENTS = new ArrayList<>();

	private AnalyticsTestSupport()
	{
	}

	/**
	 * The dumper is stopped on every call, not only the first, since a class run in between may
	 * have started it again.
	 */
	static synchronized void start() throws Exception
	{
		stopDumper();
		if (started)
		{
			return;
		}
		TestServer.start();
		File home = new File(System.getProperty("server.home"));

		// the peer product of the seeded reports, answering from the test's events file
		eventsFile = new File(home, "events.jsonl");
		Files.write(eventsFile.toPath(), new byte[0]);
		int port;
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		peer = new PeerProductStub(eventsFile, new File(home, "tickets.jsonl"), "UTC", "yyyy-MM-dd HH:mm:ss").start(port);
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + TestServer.DATABASE, "postgres", "");
				PreparedStatement ps = c.prepareStatement("UPDATE ADSProductDetails SET HOST = ?, PORT = ? WHERE PRODUCT_ID = ?"))
		{
			ps.setString(1, "127.0.0.1");
			ps.setInt(2, port);
			ps.setInt(3, PRODUCT_ID);
			ps.executeUpdate();
		}

		// Set last, so a start that throws is redone by the next call.
		started = true;
	}

	/**
	 * An earlier test class's MLPreProcessor.init (the dashboard data's) leaves the dumper's
	 * monitoring thread running, and it would take the anomalies these tests read from the dumper's
	 * queue: it is stopped as stopAndUpdateML stops it, and once it has ended the dumper is left as
	 * before its first start, so that a later MLPreProcessor.init starts it again.
	 */
	private static void stopDumper() throws Exception
	{
		if (!dumperRunning())
		{
			return;
		}
		Dumper.stopDumper();
		// Waits up to 30 s, polling every 100 ms.
		long deadline = System.currentTimeMillis() + 30000L;
		while (dumperRunning())
		{
			if (System.currentTimeMillis() > deadline)
			{
				throw new IllegalStateException("The dumper's monitoring thread did not stop");
			}
			Thread.sleep(100L);
		}
		// These fields are reached by name: renaming them in Dumper makes this throw
		// NoSuchFieldException.
		for (String flag : new String[] {"STOP_DUMPER", "INITIATED"})
		{
			Field field = Dumper.class.getDeclaredField(flag);
			field.setAccessible(true);
			((AtomicBoolean) field.get(null)).set(false);
		}
	}

	private static boolean dumperRunning()
	{
		// Running means some thread has a frame of Dumper whose method name starts with
		// lambda$initiateQueueMonitoring.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
		{
			for (StackTraceElement frame : stack)
			{
				if (frame.getClassName().equals(Dumper.class.getName()) && frame.getMethodName().startsWith("lambda$initiateQueueMonitoring"))
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Adds the events (one JSON object each) to the peer product's events file.
	 */
	static void addEvents(List<JSONObject> events) throws IOException
	{
		// One JSON object per line, appended in a single write.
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
		// A copy, so callers cannot change the shared list.
		return new ArrayList<>(ADDED_EVENTS);
	}

	/**
	 * reportId is given as text and stored as a long; text that is not a number throws
	 * NumberFormatException.
	 */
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
		// Put into the shared map so that lookups by query id see this row.
		AnalyticsUtil.QUERY_MAPPING_MAP.put(queryMapping.getQueryId(), queryMapping);
		queryMapping.setParamsList(MLUtil.getProductBasedReportParams(queryMapping.getParams(), queryMapping.getProductId()));
		Map<String, Object> conf = AnalyticsUtil.getAnalyticsConfigurations(queryMapping.getProductId());
		return new AnalyticsReport(queryMapping, conf, AnalyticsUtil.getFields(dobj, row));
	}

	/**
	 * Takes the anomalies of the sub category out of the dumper's anomaly queue (the queue the
	 * dumper's monitoring thread hands to EventProcessor; start() stops that thread).
	 */
	@SuppressWarnings("unchecked")
	static List<JSONObject> takeDumpedAnomalies(int subCategoryId) throws Exception
	{
		Field field = Dumper.class.getDeclaredField("anomaliesQueue");
		field.setAccessible(true);
		// Only matching anomalies are removed; the rest stay queued for the other tests.
		ArrayBlockingQueue<JSONObject> queue = (ArrayBlockingQueue<JSONObject>) field.get(null);
		List<JSONObject> anomalies = new ArrayList<>();
		Iterator<JSONObject> iterator = queue.iterator();
		while (iterator.hasNext())
		{
			JSONObject anomaly = iterator.next();
			// An anomaly with no sub category id is read as -1 and left in the queue.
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
