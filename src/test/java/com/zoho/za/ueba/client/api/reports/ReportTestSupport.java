package com.zoho.za.ueba.client.api.reports;

import com.zoho.za.ueba.TestServer;
import com.zoho.za.ueba.common.es.ESIndexer;
import com.zoho.za.ueba.common.es.ESTemplateIndexer;
import com.zoho.za.ueba.server.anomalydumper.EsIndices;
import com.zoho.za.ueba.server.anomalydumper.EventProcessor;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

import org.json.JSONObject;

/**
 * What the report, export and schedule tests share: anomalies of the seeded report 2 ("Unusual
 * number of logons": sub category 2, base model 2, view 2) written to Elasticsearch by the
 * program's own writer (EventProcessor, as the dumper hands it anomalies), the report's input
 * parameters as the web client sends them, and a look at the test database.
 */
public final class ReportTestSupport
{
	/**
	 * Seeded report these tests read; the display tests expect it to be enabled, which
	 * PredefinedReportsAPITest restores after switching it off.
	 */
	public static final long REPORT_ID = 2;

	public static final long CV_ID = 2;

	/**
	 * One day as a fixed 86,400,000 ms, not a calendar day.
	 */
	private static final long DAY = 86400000L;

	private ReportTestSupport()
	{
	}

	/** An anomaly of report 2 for the user and host, at the given time. */
	public static JSONObject anomaly(long time, String user, String host)
	{
		JSONObject anomaly = new JSONObject();
		// TIME is epoch milliseconds as a string; tests find an anomaly again by comparing it with
		// getLong("TIME").
		anomaly.put("TIME", String.valueOf(time));
		anomaly.put("USERNAME", user);
		anomaly.put("HOSTNAME", host);
		anomaly.put("UEBA_SUB_CATEGORY_ID", 2);
		anomaly.put("UEBA_SUB_CATEGORY_NAME", "Logon count");
		anomaly.put("UEBA_BASE_MODEL_ID", 2);
		anomaly.put("UEBA_PRODUCT_ID", 3);
		anomaly.put("UEBA_ENTITY_NAME", user);
		anomaly.put("UEBA_ENTITY_ID", -1);
		anomaly.put("UEBA_ENTITY_TYPE", -1);
		anomaly.put("UEBA_ANOMALY_TYPE", 4);
		anomaly.put("UEBA_SCORE", 1.0);
		// The current clock times 10000, not the given time: 1,700,000,000,000 becomes
		// 17,000,000,000,000,000, still below Long.MAX_VALUE.
		anomaly.put("UEBA_ANOMALY_TIME", System.currentTimeMillis() * 10000L);
		anomaly.put("UEBA_ANOMALY_MESSAGE", "<b>{ENTITY_TYPE} :</b> {UEBA_ENTITY_NAME}<br>{ueba.dashboard.anomaly_detected_txt}");
		return anomaly;
	}

	/** Indexes the anomalies as the dumper's event processor does and makes them searchable. */
	public static void index(List<JSONObject> anomalies) throws Exception
	{
		TestServer.start();
		ESTemplateIndexer.checkForUnindexedTemplates();
		// Capacity equals the list size so addAll cannot overflow; an empty list throws, because
		// ArrayBlockingQueue needs a capacity of at least 1.
		ArrayBlockingQueue<JSONObject> queue = new ArrayBlockingQueue<>(anomalies.size());
		queue.addAll(anomalies);
		ESIndexer indexer = new ESIndexer("report-tests");
		// run() is called on this thread, so the flush below starts only after it returns.
		new EventProcessor(queue, EsIndices.ANOMALY_INDEX, null, indexer).run();
		// Order matters: send what is buffered, wait for the writes, then refresh, or searches may
		// not see the new documents yet.
		indexer.flush();
		indexer.waitForCompletion();
		ESIndexer.refreshIndex("ueba_anomalies_*");
	}

	/** Midnight (server time) of the day that lies the given number of days back. */
	public static long dayStart(int daysAgo)
	{
		java.util.Calendar calendar = java.util.Calendar.getInstance();
		calendar.set(java.util.Calendar.HOUR_OF_DAY, 0);
		calendar.set(java.util.Calendar.MINUTE, 0);
		calendar.set(java.util.Calendar.SECOND, 0);
		calendar.set(java.util.Calendar.MILLISECOND, 0);
		// int times long is computed as long. Whole fixed days are subtracted, so across a
		// daylight saving change the result is an hour off midnight; dayStart(2) is today's
		// midnight minus 172,800,000.
		return calendar.getTimeInMillis() - daysAgo * DAY;
	}

	/** The report's input parameters for a window of whole days (the client sends epoch seconds). */
	public static JSONObject reportInputParams(long from, long to)
	{
		JSONObject reportDetails = new JSONObject().put("TITLE", "Logon Count Report").put("REPORT_CATEGORY_ID", 1);
		// Division truncates to seconds: 1,700,000,000,999 ms is sent as 1,700,000,000.
		return new JSONObject().put("reportId", REPORT_ID).put("startDate", from / 1000).put("endDate", to / 1000)
			.put("chosenServerValue", "Custom Range").put("selectedUserServer", 0).put("businessHour", 0).put("reportDetailsMap", reportDetails);
	}

	/** The table's parameters of the report's default view: the first page of 25 rows, all models. */
	public static JSONObject tabInputParams()
	{
		// startValue counts rows from 1; rangeValue is the page size.
		return new JSONObject().put("cvId", CV_ID).put("startValue", 1).put("rangeValue", 25).put("criteriaType", -1);
	}

	public static String encode(Object value)
	{
		// value must not be null. JSON text goes in a query string: {"a":1} becomes
		// %7B%22a%22%3A1%7D, and a space becomes "+".
		return URLEncoder.encode(value.toString(), StandardCharsets.UTF_8);
	}

	/** The rows of a query on the test database, each as column -> value (column names lower-case). */
	public static List<JSONObject> query(String sql, Object... args) throws Exception
	{
		List<JSONObject> rows = new ArrayList<>();
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + TestServer.DATABASE, "postgres", "");
				PreparedStatement ps = c.prepareStatement(sql))
		{
			for (int i = 0; i < args.length; i++)
			{
				ps.setObject(i + 1, args[i]);
			}
			// Statements without a result set, such as DELETE or INSERT, answer an empty list.
			if (!ps.execute())
			{
				return rows;
			}
			try (ResultSet rs = ps.getResultSet())
			{
				while (rs.next())
				{
					JSONObject row = new JSONObject();
					for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					{
						// JSONObject.put with null removes the key, so NULL keeps every column
						// present in the row.
						row.put(rs.getMetaData().getColumnName(i).toLowerCase(), rs.getObject(i) == null ? JSONObject.NULL : rs.getObject(i));
					}
					rows.add(row);
				}
			}
		}
		return rows;
	}
}
