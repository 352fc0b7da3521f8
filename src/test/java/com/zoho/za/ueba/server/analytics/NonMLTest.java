package com.zoho.za.ueba.server.analytics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.manageengine.ads.fw.common.i18n.I18N;
import com.zoho.za.ueba.client.util.AnomalyMessageUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.util.DateTimeOpertionsUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The NonML engine on the seeded plain report (query 2: the "User Logons" report of the peer
 * product): of the last hour's events only those the report matches are flagged, each a plain
 * anomaly handed to the dumper; nothing is trained.
 */
public class NonMLTest
{
	private static final long QUERY_ID = 2;
	private static final int SUB_CATEGORY_ID = 2;
	private static final long MINUTE = 60000L;

	@BeforeAll
	public static void setUp() throws Exception
	{
		AnalyticsTestSupport.start();
	}

	@Test
	public void flagsTheEventsItsReportMatches() throws Exception
	{
		// behind the licence check, which refuses here
		assertFalse(MLPreProcessor.getInstance().statusCheck(new ArrayList<>()));

		// The analysed window runs from currentHour minus 60 minutes up to, but not including,
		// currentHour.
		long currentHour = DateTimeOpertionsUtil.floorRoundOfHour(System.currentTimeMillis());
		List<JSONObject> events = new ArrayList<>();
		// matched by the report (User Logons, report 1001)
		events.add(AnalyticsTestSupport.event(currentHour - 50 * MINUTE, "1001", "User Logons", "bob", "ws-bob"));
		events.add(AnalyticsTestSupport.event(currentHour - 40 * MINUTE, "1001", "User Logons", "carol", "ws-carol"));
		events.add(AnalyticsTestSupport.event(currentHour - 20 * MINUTE, "1001", "User Logons", "bob", "ws-bob"));
		// not matched: another report of the product, and a logon outside the analysed hour
		events.add(AnalyticsTestSupport.event(currentHour - 45 * MINUTE, "1002", "Failed Logons", "dave", "ws-dave"));
		events.add(AnalyticsTestSupport.event(currentHour - 30 * MINUTE, "1002", "Failed Logons", "erin", "ws-erin"));
		// Ninety minutes back falls before the window.
		events.add(AnalyticsTestSupport.event(currentHour - 90 * MINUTE, "1001", "User Logons", "frank", "ws-frank"));
		AnalyticsTestSupport.addEvents(events);

		AnalyticsReport report = AnalyticsTestSupport.report(QUERY_ID);
		AnalyticsInfo info = new AnalyticsInfo();
		Analytics analytics = new NonML(report, info, LogWriter.ML);
		for (String params : report.queryMappingReport.getParamsList())
		{
			analytics.scheduledTraining(params, true);
		}
		// Training a plain report fetches no events.
		assertEquals(0, info.getEventsCount(), "a plain report fetches nothing to train");
		for (String params : report.queryMappingReport.getParamsList())
		{
			analytics.scheduledAnalyze(params);
		}

		List<JSONObject> anomalies = AnalyticsTestSupport.takeDumpedAnomalies(SUB_CATEGORY_ID);
		Set<String> flagged = new TreeSet<>();
		for (JSONObject anomaly : anomalies)
		{
			assertEquals(0, anomaly.getInt("UEBA_ANOMALY_TYPE"));
			assertEquals(2L, anomaly.getLong("UEBA_BASE_MODEL_ID"));
			// Plain anomalies are type 0 with score exactly 1.0.
			assertEquals(1.0, anomaly.getDouble("UEBA_SCORE"));
			flagged.add(anomaly.getString("USERNAME") + "@" + anomaly.getString("TIME"));
		}
		// every event of the report in the analysed hour, including those other tests gave the
		// product, and no other
		Set<String> expected = new TreeSet<>();
		for (JSONObject event : AnalyticsTestSupport.addedEvents())
		{
			long time = event.getLong("TIME");
			// Built from every event added in this JVM. MLTest's unusual logon for alice lies in
			// this same hour when both tests run within it.
			if (event.getLong("REPORT_ID") == 1001 && time >= currentHour - 60 * MINUTE && time < currentHour)
			{
				expected.add(event.getString("USERNAME") + "@" + time);
			}
		}
		// bob twice and carol once; the user@time keys keep bob's two logons apart.
		assertEquals(3, expected.stream().filter(e -> !e.startsWith("alice@")).count());
		assertEquals(expected, flagged);
		assertEquals(expected.size(), info.getEventsCount());
		assertEquals(expected.size(), info.getAnomaliesCount().get());
		assertEquals(currentHour, AnalyticsTestSupport.queryMappingTime(QUERY_ID, "LAST_ANALYZE_TIME"));

		// the message as reports and popups show it: a plain one, naming the entity's type and name
		Map<String, Object> shown = anomalies.stream().filter(a -> "bob".equals(a.getString("USERNAME"))).findFirst().get().toMap();
		AnomalyMessageUtil.prepareAnomalyMessageData(shown, "UEBA_ANOMALY_MESSAGE", TimeZone.getTimeZone("UTC"), I18N.getInstance().getBundle(), "Admin");
		assertEquals("<b>User :</b> " + shown.get("UEBA_ENTITY_NAME") + "<br>An anomaly was detected.</p></div>", shown.get("UEBA_ANOMALY_MESSAGE"));
	}
}
