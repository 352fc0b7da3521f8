package com.zoho.za.ueba.server.datafetcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zoho.za.peerstub.PeerProductStub;
import com.zoho.za.ueba.TestServer;
import com.zoho.za.ueba.common.constants.Product;
import com.zoho.za.ueba.common.constants.ProductConstants;
import com.zoho.za.ueba.common.util.DateTimeOpertionsUtil;
import com.zoho.za.ueba.common.util.ProductsManager;
import com.zoho.za.ueba.server.analytics.MLPreProcessor;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * AnalyticsTask past its licence check (the Free edition refuses there, so the test starts after it, as the
 * task's lock holder): the seeded suite (Log360) is integrated and the peer (EventLog Analyzer) answers with a
 * recent enough build, so performProductBasedSchedule runs the peer's reports on the peer's events: Training
 * learns the past days, Analyze scores the last hour. The peer's address and its reports' times are put back.
 */
public class AnalyticsTaskTest
{
	/**
	 * An hour in milliseconds.
	 */
	private static final long HOUR = 3600000L;

	/**
	 * Three counts, in the order grown adds to them: trained and analysed events of sub category
	 * 1, then analysed events of sub category 2.
	 */
	private static final String STATISTICS = "SELECT (SELECT TRAINED_EVENTS || ',' || ANALYZED_EVENTS FROM SubcategoryAnomalyStatistics WHERE SUB_CATEGORY_ID = 1)"
		+ " || ',' || (SELECT ANALYZED_EVENTS FROM SubcategoryAnomalyStatistics WHERE SUB_CATEGORY_ID = 2)";

	@Test
	public void trainingAndAnalyzeRunThePeersReportsOnItsEvents() throws Exception
	{
		TestServer.start();
		long today = DateTimeOpertionsUtil.floorRoundOfDay(System.currentTimeMillis());
		long currentHour = DateTimeOpertionsUtil.floorRoundOfHour(System.currentTimeMillis());
		// three logons of the past days to learn, two of the last hour to score
		StringBuilder events = new StringBuilder();
		for (int day = 1; day <= 3; day++)
		{
			// Nine hours past the start of each of the three previous days. All of them lie before
			// the start of today, which is where training moves the query.
			events.append(event(today - day * 24 * HOUR + 9 * HOUR, "pat")).append('\n');
		}
		// Thirty and fifteen minutes before the current hour. With the current hour at 14:00 these
		// are 13:30 and 13:45, inside the window from 13:00 that LAST_ANALYZE_TIME opens below.
		events.append(event(currentHour - HOUR / 2, "pat")).append('\n').append(event(currentHour - HOUR / 4, "quinn")).append('\n');
		File dir = Files.createTempDirectory("ueba-task-test").toFile();
		File eventsFile = new File(dir, "events.jsonl");
		Files.write(eventsFile.toPath(), events.toString().getBytes(StandardCharsets.UTF_8));
		int port;
		// Port 0 asks the system for a free port; the socket is closed so the stub can bind that
		// port.
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		HttpServer peer = new PeerProductStub(eventsFile, new File(dir, "tickets.jsonl"), "UTC", "yyyy-MM-dd HH:mm:ss").start(port);
		AnalyticsTask task = AnalyticsTask.getInstance();
		// Takes the task's lock so the steps below run as its holder. The outer finally gives the
		// lock back even when an assertion fails.
		task.lockCheck();
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + TestServer.DATABASE, "postgres", ""))
		{
			// Saved before any change so the finally block can write them back.
			List<Object[]> ports = rows(c, "SELECT PORT, PRODUCT_ID FROM ADSProductDetails");
			List<Object[]> times = rows(c, "SELECT LAST_TRAIN_TIME, LAST_ANALYZE_TIME, QUERY_ID FROM QueryMapping WHERE PRODUCT_ID = 3");
			try
			{
				update(c, "UPDATE ADSProductDetails SET HOST = '127.0.0.1', PORT = ? WHERE PRODUCT_ID IN (2, 3)", port);
				// A training time of 0 reaches every past event; analysis starts one hour before
				// the current hour.
				update(c, "UPDATE QueryMapping SET LAST_TRAIN_TIME = 0, LAST_ANALYZE_TIME = ? WHERE PRODUCT_ID = 3", currentHour - HOUR);
				assertFalse(MLPreProcessor.getInstance().statusCheck(new ArrayList<>()));
				ProductsManager.updateProductsStatus();
				assertTrue(Product.LOG360.isIntegrated());
				assertTrue(Product.EVENT_LOG_ANALYZER.isRunning() && Product.EVENT_LOG_ANALYZER.getUpgradeStatus());
				String before = value(c, STATISTICS);

				run(task, "Training");
				// Training moves the query on to the start of today.
				assertEquals(String.valueOf(today), value(c, "SELECT LAST_TRAIN_TIME FROM QueryMapping WHERE QUERY_ID = 1"));
				run(task, "Analyze");
				// Analysis moves both queries on to the current hour.
				assertEquals(currentHour + "," + currentHour, value(c, "SELECT string_agg(LAST_ANALYZE_TIME::TEXT, ',' ORDER BY QUERY_ID) FROM QueryMapping WHERE QUERY_ID IN (1, 2)"));
				// the ML report learnt the three past logons; both reports scored the last hour's two
				assertEquals(grown(before, 3, 2, 2), value(c, STATISTICS));
				// the users the pipeline met are entities with no top-entities model yet
				assertEquals("-", value(c, "SELECT TOP_ENTITIES_MODEL_ID FROM UEBAUniqueEntitiesTable WHERE ENTITY_NAME LIKE '%quinn'"));
			}
			finally
			{
				for (Object[] row : ports)
				{
					// Each saved row holds PORT, PRODUCT_ID, in the placeholders' order.
					update(c, "UPDATE ADSProductDetails SET PORT = ? WHERE PRODUCT_ID = ?", row);
				}
				for (Object[] row : times)
				{
					// Each saved row holds LAST_TRAIN_TIME, LAST_ANALYZE_TIME, QUERY_ID, in the
					// placeholders' order.
					update(c, "UPDATE QueryMapping SET LAST_TRAIN_TIME = ?, LAST_ANALYZE_TIME = ? WHERE QUERY_ID = ?", row);
				}
			}
		}
		finally
		{
			// lockRelease is private, so it is reached by reflection.
			Method release = AnalyticsTask.class.getDeclaredMethod("lockRelease");
			release.setAccessible(true);
			release.invoke(task);
			peer.stop(0);
		}
	}

	private static String event(long time, String user)
	{
		return new JSONObject().put("TIME", time).put("REPORT_ID", 1001L).put("REPORT_NAME", "User Logons").put("CATEGORY", "Logon Reports")
			.put("USERNAME", user).put("HOSTNAME", "ws-" + user).toString();
	}

	/** The operation's step past the licence check for the peer, as executeTask takes it. */
	private static void run(AnalyticsTask task, String operation) throws Exception
	{
		// executeTask sets the private operation field before this step, so it is set directly
		// here. The query list is emptied so one run's queries do not carry into the next.
		Field field = AnalyticsTask.class.getDeclaredField("operation");
		field.setAccessible(true);
		field.set(task, operation);
		task.getAnalyticsInfo().setQueryList(new ArrayList<>());
		Method step = AnalyticsTask.class.getDeclaredMethod("performProductBasedSchedule", boolean.class, Product.class, int.class);
		step.setAccessible(true);
		step.invoke(task, true, Product.EVENT_LOG_ANALYZER, ProductConstants.PRODUCT_ID_ME_ELA);
	}

	/** TRAINED_EVENTS of sub category 1, ANALYZED_EVENTS of sub categories 1 and 2, with the counts added. */
	private static String grown(String statistics, long... added)
	{
		// "10,4,7" with 3, 2 and 2 added gives "13,6,9". There must be at least as many added
		// counts as stored ones.
		String[] counts = statistics.split(",");
		StringBuilder grown = new StringBuilder();
		for (int i = 0; i < counts.length; i++)
		{
			grown.append(i > 0 ? "," : "").append(Long.parseLong(counts[i]) + added[i]);
		}
		return grown.toString();
	}

	private static String value(Connection c, String sql) throws Exception
	{
		try (ResultSet rs = c.createStatement().executeQuery(sql))
		{
			// The first column of the first row; the query must return a row.
			rs.next();
			return rs.getString(1);
		}
	}

	private static List<Object[]> rows(Connection c, String sql) throws Exception
	{
		List<Object[]> rows = new ArrayList<>();
		try (ResultSet rs = c.createStatement().executeQuery(sql))
		{
			while (rs.next())
			{
				// Kept as objects so setObject writes them back with their own types.
				Object[] row = new Object[rs.getMetaData().getColumnCount()];
				for (int i = 0; i < row.length; i++)
				{
					row[i] = rs.getObject(i + 1);
				}
				rows.add(row);
			}
		}
		return rows;
	}

	private static void update(Connection c, String sql, Object... values) throws Exception
	{
		try (PreparedStatement ps = c.prepareStatement(sql))
		{
			for (int i = 0; i < values.length; i++)
			{
				ps.setObject(i + 1, values[i]);
			}
			ps.executeUpdate();
		}
	}
}
