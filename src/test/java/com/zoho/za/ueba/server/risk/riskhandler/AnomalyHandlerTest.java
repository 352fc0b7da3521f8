package com.zoho.za.ueba.server.risk.riskhandler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.za.ueba.TestServer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The risk flow past the licence check: anomalies handed to the risk processor are scored by
 * RiskScoreHandler and committed by RiskDumper into the card history and mapper tables.
 */
class AnomalyHandlerTest
{
	/**
	 * One server start for every test of the class.
	 */
	@BeforeAll
	static void start() throws Exception
	{
		TestServer.start();
	}

	static Connection db() throws Exception
	{
		return DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + TestServer.DATABASE, "postgres", "");
	}

	/** An anomaly of a base model as the dumper hands it on (EventProcessor). */
	static JSONObject anomaly(long anomalyId, int baseModelId, long entityId, double score, long time)
	{
		return new JSONObject().put("ANOMALY_ID", anomalyId).put("UEBA_BASE_MODEL_ID", baseModelId).put("UEBA_ENTITY_ID", entityId)
			.put("UEBA_ENTITY_TYPE", 1).put("UEBA_SCORE", score).put("TIME", time);
	}

	/** Runs one risk-processor cycle over the anomalies, as MLPreProcessor starts and stops it. */
	static void score(JSONObject... anomalies) throws Exception
	{
		// Starts the risk processor, queues the anomalies and stops it. stopRiskProcessorAndWait
		// returns once the queue is handled, so the queries that follow see the committed rows.
		AnomalyHandler handler = AnomalyHandler.getInstance();
		handler.initiateAnomalyHandling();
		for (JSONObject anomaly : anomalies)
		{
			handler.addAnomaly(anomaly);
		}
		handler.stopRiskProcessorAndWait();
	}

	/** rows of one query: each row's columns as text */
	static List<List<String>> rows(String sql, long entityId) throws Exception
	{
		List<List<String>> rows = new ArrayList<>();
		try (Connection c = db(); PreparedStatement ps = c.prepareStatement(sql))
		{
			ps.setLong(1, entityId);
			try (ResultSet rs = ps.executeQuery())
			{
				while (rs.next())
				{
					List<String> row = new ArrayList<>();
					// Every column is read as text, so booleans read "t" or "f".
					for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					{
						row.add(rs.getString(i));
					}
					rows.add(row);
				}
			}
		}
		return rows;
	}

	@Test
	void anomalyOfAUserRaisesThatUsersRiskRows() throws Exception
	{
		// Each test uses its own entity ids, since the tests share one database and it is not
		// cleared between them.
		long user = 7001L;
		score(anomaly(91001L, 1, user, 0.8, System.currentTimeMillis()));

		// the base model's card (2) scores into its group card (4): 80 x weight 0.5 / denominator
		// 50, a risk of 0.8 (shown as 80); the group's session scores into the overall card (1):
		// 80 x weight 1 / denominator 100
		List<List<String>> history = rows("SELECT CARD_ID, RISK_SCORE, IS_LATEST FROM UEBAUserCardHistory WHERE ENTITY_ID = ? ORDER BY CARD_ID", user);
		assertEquals(List.of(List.of("1", "0.8", "t"), List.of("4", "0.8", "t")), history);
		List<List<String>> mapped = rows("SELECT m.ANOMALY_ID, m.CARD_ID FROM UEBACardAnomalyMapper m JOIN UEBAUserCardHistory h ON h.ENTRY_ID = m.ENTRY_ID WHERE h.ENTITY_ID = ?", user);
		// Only one mapper row for this user, and it holds the anomaly.
		assertEquals(1, mapped.size());
		assertEquals("91001", mapped.get(0).get(0));
		// another user is untouched
		assertTrue(rows("SELECT CARD_ID FROM UEBAUserCardHistory WHERE ENTITY_ID = ?", user + 1).isEmpty());
	}

	/**
	 * The card's merge logic (the one the application writes for every card mapping: keep the
	 * higher score) decides which anomaly of a session a card holds, within one batch and against
	 * the session already stored.
	 */
	@Test
	void aSessionKeepsTheStrongerAnomalyOfACard() throws Exception
	{
		long user = 7002L;
		long now = System.currentTimeMillis();
		// Both anomalies arrive in one batch: the stronger first, then a weaker one a second
		// later. The card must keep the first.
		score(anomaly(92001L, 1, user, 0.9, now), anomaly(92002L, 1, user, 0.3, now + 1000));
		String sql = "SELECT h.RISK_SCORE, m.ANOMALY_ID FROM UEBAUserCardHistory h JOIN UEBACardAnomalyMapper m ON h.ENTRY_ID = m.ENTRY_ID WHERE h.ENTITY_ID = ?";
		assertEquals(List.of(List.of("0.9", "92001")), rows(sql, user));

		// a milder anomaly in a later cycle of the same session leaves the card on the stronger
		// one; the session score only decays (0.5 an hour) over the two seconds since
		score(anomaly(92003L, 1, user, 0.2, now + 2000));
		List<List<String>> after = rows(sql, user);
		assertEquals(1, after.size());
		// The tolerance absorbs the decay over the two seconds between the cycles.
		assertEquals(0.9, Double.parseDouble(after.get(0).get(0)), 0.01);
		assertEquals("92001", after.get(0).get(1));
		// a stronger one takes the card's place in the same session
		score(anomaly(92004L, 1, user, 1.0, now + 3000));
		// A score of 1.0 reads back as "1" in text.
		assertEquals(List.of(List.of("1", "92004")), rows(sql, user));
	}
}
