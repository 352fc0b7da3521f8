package com.zoho.za.ueba.server.analytics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.za.ueba.TestServer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The real-time flow: a report configured for real time is registered with its product (which
 * answers a parser id), and the events the product then pushes to UEBA_Queue, a JSON array of
 * {UNIQUE_IDS, event}, are taken by EventReceiver, routed by parser id through
 * RealTimeADManager.pushIntoQueue to a RealTimeMLAnalytics worker and flagged by the report's engine
 * into the dumper's queue. RealTimeADManager.init refuses at the licence check (Free edition), so
 * the test starts the steps after that check itself, without MLPreProcessor.init (its dumper thread
 * would empty the queue the test reads).
 */
public class RealTimeFlowTest
{
	/**
	 * The plain report, the only one switched to real time here.
	 */
	private static final long QUERY_ID = 2;
	private static final int SUB_CATEGORY_ID = 2;

	@BeforeAll
	public static void setUp() throws Exception
	{
		AnalyticsTestSupport.start();
	}

	@Test
	public void pushedEventsOfARealTimeReportReachTheDumper() throws Exception
	{
		assertFalse(MLPreProcessor.getInstance().statusCheck(new ArrayList<>()));
		// The finally resets it, so later tests see query 2 as not real time.
		setRealTime(true);
		try
		{
			List<Long> queryIds = RealTimeADUtil.realTimeADConfiguredQueryIds();
			// Exactly this report is configured for real time.
			assertEquals(List.of(QUERY_ID), queryIds);
			// waits for Elasticsearch and the broker
			assertTrue(MLPreProcessor.getInstance().preCheck());
			RealTimeCatcher.getInstance().initialize();
			RealTimeCatcher.getInstance().catchRealTime(RealTimeADUtil.realTimeADConfiguredProductIds(null), queryIds);
			// The parser id must be registered before events routed by it can reach a worker.
			long parserId = waitForParserId();
			EventReceiver.getInstance().init();

			// the broker settings the product asks for before it pushes (here through the web client's
			// path: the product path /RestAPI/RestClient is not among the dispatcher's product APIs)
			String body = TestServer.signIn("admin", "admin").get("/RestAPI/WC/RestClient?mTCall=getActiveMQConfFromUEBA").body();
			JSONObject conf = new JSONObject(body);
			long time = System.currentTimeMillis();
			JSONArray pushed = new JSONArray();
			pushed.put(new JSONObject().put("UNIQUE_IDS", String.valueOf(parserId)).put("event", AnalyticsTestSupport.event(time, "1001", "User Logons", "rt-grace", "ws-grace")));
			// a parser id nobody registered: dropped
			pushed.put(new JSONObject().put("UNIQUE_IDS", "987654321").put("event", AnalyticsTestSupport.event(time, "1001", "User Logons", "rt-stray", "ws-stray")));
			ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory("tcp://localhost:" + conf.getInt("port"));
			javax.jms.Connection connection = factory.createConnection(conf.getString("userName"), conf.getString("password"));
			try
			{
				// Not transacted: the message is sent as soon as send returns.
				Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
				MessageProducer producer = session.createProducer(session.createQueue(conf.getString("queueName")));
				producer.send(session.createTextMessage(pushed.toString()));
			}
			finally
			{
				// Closed even when the send throws.
				connection.close();
			}

			List<JSONObject> anomalies = new ArrayList<>();
			long deadline = System.currentTimeMillis() + 60000L;
			// Polls every 200 ms for up to 60 s until the first anomaly arrives. The extra 500 ms
			// afterwards gives a wrongly routed stray event time to show up, so that the count of
			// 1 catches it.
			while (anomalies.isEmpty() && System.currentTimeMillis() < deadline)
			{
				Thread.sleep(200L);
				anomalies.addAll(AnalyticsTestSupport.takeDumpedAnomalies(SUB_CATEGORY_ID));
			}
			Thread.sleep(500L);
			anomalies.addAll(AnalyticsTestSupport.takeDumpedAnomalies(SUB_CATEGORY_ID));
			assertEquals(1, anomalies.size(), "anomalies " + anomalies);
			JSONObject anomaly = anomalies.get(0);
			assertEquals("rt-grace", anomaly.getString("USERNAME"));
			assertEquals(String.valueOf(time), anomaly.getString("TIME"));
			assertEquals(0, anomaly.getInt("UEBA_ANOMALY_TYPE"));
			assertEquals(2L, anomaly.getLong("UEBA_BASE_MODEL_ID"));
		}
		finally
		{
			setRealTime(false);
		}
	}

	private static void setRealTime(boolean realTime) throws Exception
	{
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + TestServer.DATABASE, "postgres", "");
				PreparedStatement ps = c.prepareStatement("UPDATE QueryMapping SET IS_REAL_TIME_ML_CONFIGURED = ? WHERE QUERY_ID = ?"))
		{
			ps.setBoolean(1, realTime);
			ps.setLong(2, QUERY_ID);
			// Exactly one QueryMapping row must change.
			assertEquals(1, ps.executeUpdate());
		}
	}

	/** The parser id the product answered for the report, as the catch-up stored it. */
	private static long waitForParserId() throws Exception
	{
		// Polls every 200 ms for up to 60 s.
		long deadline = System.currentTimeMillis() + 60000L;
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + TestServer.DATABASE, "postgres", "");
				PreparedStatement ps = c.prepareStatement("SELECT COMPONENT_PARSER_ID FROM QueryMappingVsComponentParserMap WHERE QUERY_ID = ?"))
		{
			ps.setLong(1, QUERY_ID);
			while (System.currentTimeMillis() < deadline)
			{
				try (ResultSet rs = ps.executeQuery())
				{
					if (rs.next())
					{
						return rs.getLong(1);
					}
				}
				Thread.sleep(200L);
			}
		}
		throw new AssertionError("the report was not registered with its product");
	}
}
