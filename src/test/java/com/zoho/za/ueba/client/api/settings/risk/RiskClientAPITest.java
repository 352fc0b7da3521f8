/*
 * Drives the risk-score customisation calls for child card 3 of card 4, then runs the risk model
 * update in the test process while the AnalyticsInfo flag marks the risk tables as being
 * rewritten. A saved client weight and decay first mark the card as changed. The server reads the
 * same flag, so during the update it refuses further edits. Afterwards the model's weight, decay
 * and the group's denominator hold the derived values and the changed mark is cleared. Database
 * state is read straight from the local PostgreSQL database.
 */
package com.zoho.za.ueba.client.api.settings.risk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.za.ueba.TestServer;
import com.zoho.za.ueba.server.analytics.AnalyticsInfo;
import com.zoho.za.ueba.server.risk.riskhandler.RiskCustomization;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Risk-score customisation through the settings screen's calls, then the risk model update the training run makes. */
class RiskClientAPITest
{
	static TestServer.Browser browser;

	@BeforeAll
	static void signIn() throws Exception
	{
		browser = TestServer.signIn("admin", "admin");
	}

	static JSONObject get(String method) throws Exception
	{
		return new JSONObject(browser.get("/RestAPI/WC/RiskClient?mTCall=" + method).body());
	}

	static JSONObject update(double weight, double decay) throws Exception
	{
		JSONObject child = new JSONObject().put("CARD_NAME", "Unusual logon count").put("WEIGHT_CLIENT", weight).put("DECAY_FACTOR_CLIENT", decay);
		// Only one child mapping is sent, nested as cardMappings, then parent card "4", then child
		// card "3".
		JSONObject req = new JSONObject().put("CARD_ID", 4).put("IS_CONTEXTUAL_ENABLED", false)
			.put("cardMappings", new JSONObject().put("4", new JSONObject().put("3", child)));
		return new JSONObject(browser.post("/RestAPI/WC/RiskClient?mTCall=updateRSCValues", Map.of("req", req.toString())).body());
	}

	static String query(String sql) throws Exception
	{
		// Connects as postgres to the test server's database on the default local port, without
		// going through the API.
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + TestServer.DATABASE, "postgres", "");
				Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql))
		{
			StringBuilder out = new StringBuilder();
			while (rs.next())
			{
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
				{
					// Columns are joined by commas and each row ends with ';', so a single row
					// holding t gives "t;". A SQL NULL is written as "null".
					out.append(i > 1 ? "," : "").append(rs.getString(i));
				}
				out.append(';');
			}
			return out.toString();
		}
	}

	@Test
	void changedCardWeightReachesTheRiskModel() throws Exception
	{
		JSONObject top = get("rscTopCards");
		assertEquals(1, top.getJSONArray("topCards").getJSONObject(0).getInt("CARD_ID"));
		assertTrue(top.has("IS_CONTEXTUAL_ENABLED"));

		assertTrue(update(0.25, 40).getBoolean("status"));
		JSONObject mapping = get("rscCardsDetails").getJSONObject("cardMappings").getJSONObject("4").getJSONObject("3");
		assertEquals(0.25, mapping.getDouble("WEIGHT_CLIENT"));
		assertEquals(40, mapping.getDouble("DECAY_FACTOR_CLIENT"));
		// The PostgreSQL driver renders booleans as t and f, so this reads true: the card is
		// waiting for a model update.
		assertEquals("t;", query("SELECT HAS_CHANGED FROM UEBACardCatalog WHERE CARD_ID = 4"));

		// the training run's step (AnalyticsTask): client values become the model's weight and decay
		AnalyticsInfo.setRiskTablesUpdate(true);
		try
		{
			assertFalse(get("isRiskUpdateCompletes").getBoolean("status"));
			// no edit while the tables are being rewritten
			JSONObject refused = update(0.3, 40);
			assertFalse(refused.getBoolean("status"));
			assertEquals("risk_updation", refused.getString("result"));
			// Copies the client values into the model tables while the flag is still set. The
			// finally block clears the flag even if an assertion fails, so later edits are not
			// refused.
			RiskCustomization.updateRiskScoreModule(true);
		}
		finally
		{
			AnalyticsInfo.setRiskTablesUpdate(false);
		}
		assertTrue(get("isRiskUpdateCompletes").getBoolean("status"));
		// decay 40 % maps onto [MIN_RS_DECAY_FACTOR 0.1, 1]: 0.1 + 0.6 x 0.9
		assertEquals("0.25,0.64;", query("SELECT WEIGHT, ROUND(DECAY_FACTOR::numeric, 2) FROM UEBACardDetails WHERE PARENT_CARD_ID = 4 AND CHILD_CARD_ID = 3"));
		// the group's denominator is its largest child weight x 100
		assertEquals("50,f;", query("SELECT RISK_SCORE_DENOM, HAS_CHANGED FROM UEBACardCatalog WHERE CARD_ID = 4"));
	}
}
