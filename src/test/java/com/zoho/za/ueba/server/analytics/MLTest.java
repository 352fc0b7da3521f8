package com.zoho.za.ueba.server.analytics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ano.ml.model.Score;
import com.zoho.za.ueba.common.util.DateTimeOpertionsUtil;
import com.zoho.za.ueba.server.analytics.ml.DBServerUtil;
import com.zoho.za.ueba.server.analytics.ml.EMAObject;

import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The ML engine on the seeded ML report (query 1: logons of a user, RPCA on the logon hour): it
 * learns a user's usual logon hours from events of the past days served by the peer product, then
 * analyses the last hour, where the user logged on at an hour never seen, into a time anomaly that
 * reaches the dumper.
 */
public class MLTest
{
	private static final long QUERY_ID = 1;
	private static final int SUB_CATEGORY_ID = 1;
	private static final long HOUR = 3600000L;
	private static final long DAY = 24 * HOUR;

	@BeforeAll
	public static void setUp() throws Exception
	{
		AnalyticsTestSupport.start();
	}

	@Test
	public void trainsOnUsualEventsAndDumpsAnUnusualOne() throws Exception
	{
		// the licence stand-in answers the Free edition: the ML pipeline is refused, so the test
		// calls the engine past that check, as AnalyticsTask does once it has passed
		assertFalse(MLPreProcessor.getInstance().statusCheck(new ArrayList<>()));

		long now = System.currentTimeMillis();
		long currentHour = DateTimeOpertionsUtil.floorRoundOfHour(now);
		// Half an hour into the last full hour, the hour the analysis covers. Example: at 14:37
		// the current hour is 14:00, the unusual logon is at 13:30 and its hour is 13.
		long unusualTime = currentHour - HOUR / 2;
		int unusualHour = Instant.ofEpochMilli(unusualTime).atZone(ZoneId.systemDefault()).getHour();

		// usual: alice logs on every day of the last two weeks, 8 to 10 hours after that hour
		long today = DateTimeOpertionsUtil.floorRoundOfDay(now);
		List<JSONObject> usual = new ArrayList<>();
		for (int day = 1; day <= 14; day++)
		{
			// Midnight is taken from the local date, so a day of 23 or 25 hours does not move it.
			long midnight = Instant.ofEpochMilli(today - day * DAY).atZone(ZoneId.systemDefault()).toLocalDate().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
			for (int shift = 8; shift <= 10; shift++)
			{
				// Shifts of 8 to 10 hours never fall on the unusual hour. With unusual hour 13 the
				// usual hours are 21, 22 and 23; with 20 they are 4, 5 and 6.
				int hour = (unusualHour + shift) % 24;
				usual.add(AnalyticsTestSupport.event(midnight + hour * HOUR + 10 * 60000L, "1001", "User Logons", "alice", "ws-alice"));
			}
		}
		AnalyticsTestSupport.addEvents(usual);

		AnalyticsReport report = AnalyticsTestSupport.report(QUERY_ID);
		AnalyticsInfo info = new AnalyticsInfo();
		Analytics training = new ML(report, info, LogWriter.ML);
		for (String params : report.queryMappingReport.getParamsList())
		{
			training.scheduledTraining(params, true);
		}
		// Training marks today's day start as the last train time.
		assertEquals(today, AnalyticsTestSupport.queryMappingTime(QUERY_ID, "LAST_TRAIN_TIME"));
		// At least, since the events file also holds events from other tests.
		assertTrue(info.getEventsCount() >= usual.size());

		// the unusual logon comes after the training
		List<JSONObject> unusual = new ArrayList<>();
		unusual.add(AnalyticsTestSupport.event(unusualTime, "1001", "User Logons", "alice", "ws-alice"));
		AnalyticsTestSupport.addEvents(unusual);

		// Rebuilt so it reads the row as training left it.
		report = AnalyticsTestSupport.report(QUERY_ID);
		Analytics analyze = new ML(report, info, LogWriter.ML);
		for (String params : report.queryMappingReport.getParamsList())
		{
			analyze.scheduledAnalyze(params);
		}
		assertEquals(currentHour, AnalyticsTestSupport.queryMappingTime(QUERY_ID, "LAST_ANALYZE_TIME"));

		// alice's anomalies (the events file is shared with the other tests)
		List<JSONObject> anomalies = new ArrayList<>();
		for (JSONObject anomaly : AnalyticsTestSupport.takeDumpedAnomalies(SUB_CATEGORY_ID))
		{
			if ("alice".equals(anomaly.optString("USERNAME")))
			{
				anomalies.add(anomaly);
			}
		}
		assertEquals(1, anomalies.size(), "anomalies " + anomalies);
		JSONObject anomaly = anomalies.get(0);
		// The dumped TIME is text.
		assertEquals(String.valueOf(unusualTime), anomaly.getString("TIME"));
		assertEquals(1, anomaly.getInt("UEBA_ANOMALY_TYPE"));
		assertEquals("alice", anomaly.getString("USERNAME"));
		// An RPCA anomaly must score above the engine's threshold.
		assertTrue(anomaly.getDouble("UEBA_SCORE") > ML.ANOMALY_THRESHOLD, "score " + anomaly);
		assertEquals(1L, anomaly.getLong("UEBA_BASE_MODEL_ID"));
		assertEquals(DBServerUtil.getInnerModelID(1, anomaly.getLong("UEBA_ENTITY_ID"), anomaly.getInt("UEBA_ENTITY_TYPE")), anomaly.getString("UEBA_INNER_MODEL_ID"));
		assertTrue(new JSONObject(anomaly.getString("UEBA_ACTUAL_VALUE")).has("START_LIMIT"));
		assertTrue(info.getAnomaliesCount().get() >= 1);
	}

	@Test
	public void anEmaResultWithNoPeriodsScoresNothing()
	{
		Score score = new Score();
		score.setEmaAnomaly(new ArrayList<>());
		// No EMA periods give no score at all rather than a zero.
		assertNull(new EMAObject().getScore(List.of(score), 0));
	}
}
