package com.zoho.za.ueba.client.api.dashboard;

import com.zoho.za.ueba.TestServer;
import com.zoho.za.ueba.common.es.ESUtil;
import com.zoho.za.ueba.server.analytics.MLPreProcessor;
import com.zoho.za.ueba.server.analytics.ml.DBServerUtil;
import com.zoho.za.ueba.server.users.EventUserMapping;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.elasticsearch.client.Request;
import org.json.JSONObject;

/**
 * What the dashboard tests read, put in place once per test JVM the way an analysis run does: the
 * events' user and host become entities through EventUserMapping, anomalies of both go down the
 * anomaly dump path (Dumper -> EventProcessor -> ueba_anomalies_<date> and the risk processor), and
 * the analysis end (MLPreProcessor.pauseAndUpdateML) commits their risk rows. The licence refuses
 * the ML pipeline here, so this starts past that check.
 */
public final class DashboardTestData
{
	/** Subcategory 2 / base model 2 of the seed (the non-ML logon count report, card 3 under group card 4). */
	public static final int SUB_CATEGORY_ID = 2;
	/**
	 * Fixed when the class loads, so every test in the JVM shares one window. START is 24 ×
	 * 3600000 = 86400000 ms (one day) back, and END is one hour ahead.
	 */
	public static final long NOW = System.currentTimeMillis();
	public static final long START = NOW - 24 * 3600000L;
	public static final long END = NOW + 3600000L;
	/** The time of the seeded events and their anomalies. */
	public static final long EVENT_TIME = NOW - 600000L;

	public static long userId;
	public static long hostId;
	/**
	 * Guarded by the synchronized admin(). If seed() throws, this stays false and the next call
	 * seeds again.
	 */
	private static boolean seeded;

	private DashboardTestData()
	{
	}

	/** A signed-in admin browser over the seeded program. */
	public static synchronized TestServer.Browser admin() throws Exception
	{
		// The browser is signed in before the seeding runs.
		TestServer.Browser browser = TestServer.signIn("admin", "admin");
		if (!seeded)
		{
			seed();
			seeded = true;
		}
		return browser;
	}

	/** The time window of the seeded anomalies as request parameters. */
	public static String window()
	{
		return "&startTime=" + START + "&endTime=" + END;
	}

	public static String enc(String value)
	{
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}

	private static void seed() throws Exception
	{
		// One three-minute deadline covers all three waits below together, not each one.
		long deadline = System.currentTimeMillis() + 180000L;
		while (!ESUtil.isElasticsearchStarted())
		{
			if (System.currentTimeMillis() > deadline)
			{
				throw new IllegalStateException("Elasticsearch did not start");
			}
			Thread.sleep(500L);
		}
		// the anomaly index's template (put by ESTemplateIndexer at start-up) must be in place before
		// the first anomaly index is made
		while (!hasAnomalyTemplate())
		{
			if (System.currentTimeMillis() > deadline)
			{
				throw new IllegalStateException("The ueba_anomalies template was not put");
			}
			Thread.sleep(500L);
		}
		JSONObject event = new JSONObject().put("TIME", String.valueOf(EVENT_TIME)).put("USERNAME", "alice").put("HOSTNAME", "ws-17");
		// Each call gets its own copy of the event, so nothing getEntityDetails puts into its
		// argument reaches the event used for the anomalies.
		JSONObject user = EventUserMapping.getEntityDetails(new JSONObject(event.toString()), SUB_CATEGORY_ID, "USERNAME", "USERNAME", "HOSTNAME", 3);
		JSONObject host = EventUserMapping.getEntityDetails(new JSONObject(event.toString()), SUB_CATEGORY_ID, "HOSTNAME", "USERNAME", "HOSTNAME", 3);
		userId = user.getLong("ENTITY_ID");
		hostId = host.getLong("ENTITY_ID");

		// other tests may have indexed anomalies of their own
		long before = anomaliesInES();
		// The preprocessor is set up before the dumps and closed out with pauseAndUpdateML once
		// they are indexed.
		MLPreProcessor.getInstance().init();
		DBServerUtil.dumpAnomalyData(anomaly(event, user, 0.9));
		DBServerUtil.dumpAnomalyData(anomaly(event, host, 0.7));
		// and one of the ML report (subcategory 1, base model 1): a logon at an unusual time, at the top score (stored as 1)
		DBServerUtil.dumpAnomalyData(anomaly(event, user, 1.0).put("UEBA_SUB_CATEGORY_ID", 1).put("UEBA_SUB_CATEGORY_NAME", "ueba.sub_category.unusual_logon_time")
			.put("UEBA_BASE_MODEL_ID", 1L).put("UEBA_ANOMALY_TYPE", 1).put("UEBA_ML_TIME_ZONE_ID", "UTC"));
		// The dumps are not searchable at once. The risk rows are committed only after all three
		// new anomalies can be counted.
		while (anomaliesInES() < before + 3)
		{
			if (System.currentTimeMillis() > deadline)
			{
				throw new IllegalStateException("The anomalies were not indexed");
			}
			Thread.sleep(500L);
		}
		MLPreProcessor.getInstance().pauseAndUpdateML();
	}

	/** An anomaly as NonML.analyzeEvents builds it for an event of the seeded non-ML report. */
	private static JSONObject anomaly(JSONObject event, JSONObject entity, double score)
	{
		// Each anomaly starts from its own copy of the event, so the three do not share one
		// object.
		return new JSONObject(event.toString()).put("UEBA_SUB_CATEGORY_ID", SUB_CATEGORY_ID).put("UEBA_PRODUCT_ID", 3)
			.put("UEBA_SUB_CATEGORY_NAME", "ueba.sub_category.logon_count").put("UEBA_SUB_CATEGORY_GROUP_ID", 1).put("UEBA_CATEGORY_ID", 1)
			.put("UEBA_BASE_MODEL_ID", 2L).put("UEBA_ENTITY_ID", entity.getLong("ENTITY_ID")).put("UEBA_ENTITY_TYPE", entity.getInt("ENTITY_TYPE"))
			.put("UEBA_ENTITY_NAME", entity.getString("ENTITY_NAME")).put("UEBA_ANOMALY_TYPE", 0).put("UEBA_ANOMALY_TIME", System.currentTimeMillis() * 10000L)
			.put("UEBA_SCORE", score)
			.put("UEBA_ANOMALY_MESSAGE", "<b>{ENTITY_TYPE} :</b> {UEBA_ENTITY_NAME}<br>{ueba.dashboard.anomaly_detected_txt}</p></div>");
	}

	private static boolean hasAnomalyTemplate()
	{
		try
		{
			// The low-level client throws on 4xx and 5xx answers, so a missing template lands in
			// the catch and reads as absent.
			return ESUtil.getRestClient().performRequest(new Request("GET", "/_template/ueba_anomalies")).getStatusLine().getStatusCode() == 200;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	private static long anomaliesInES() throws Exception
	{
		try
		{
			// The refresh makes just-indexed anomalies visible to the count.
			ESUtil.getRestClient().performRequest(new Request("POST", "/ueba_anomalies_*/_refresh"));
			String body = new String(ESUtil.getRestClient().performRequest(new Request("GET", "/ueba_anomalies_*/_count")).getEntity().getContent().readAllBytes(), StandardCharsets.UTF_8);
			return new JSONObject(body).getLong("count");
		}
		catch (Exception e)
		{
			// Any failure, such as no anomaly index yet, reads as zero, so the wait loop keeps
			// polling.
			return 0;
		}
	}
}
