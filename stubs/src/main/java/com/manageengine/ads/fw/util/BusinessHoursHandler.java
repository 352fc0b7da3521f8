// Stand-in for the product framework's BusinessHoursHandler: each user's business hours (FROM_TIME and
// TO_TIME hours, DAYS 1 = Monday .. 7 = Sunday, IS_USER_CONFIGURED), kept in the framework's table
// ADSBusinessHours (created when first used).
package com.manageengine.ads.fw.util;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusinessHoursHandler
{
	private static final Logger LOGGER = Logger.getLogger("ADSLogger");

	private static volatile boolean tableReady = false;

	private static void ensureTable(Connection connection) throws Exception
	{
		if (!tableReady)
		{
			try (Statement st = connection.createStatement())
			{
				st.execute("CREATE TABLE IF NOT EXISTS ADSBusinessHours (USER_ID BIGINT PRIMARY KEY, FROM_TIME INTEGER NOT NULL, TO_TIME INTEGER NOT NULL, DAYS VARCHAR(50) NOT NULL, IS_USER_CONFIGURED BOOLEAN NOT NULL DEFAULT FALSE)");
			}
			tableReady = true;
		}
	}

	/**
	 * {USER_ID, FROM_TIME, TO_TIME, DAYS [..], IS_USER_CONFIGURED}, or null when the user has none.
	 */
	public static JSONObject getBusinessHours(Long userId)
	{
		try (Connection connection = RelationalAPI.getInstance().getConnection())
		{
			ensureTable(connection);
			try (PreparedStatement ps = connection.prepareStatement("SELECT FROM_TIME, TO_TIME, DAYS, IS_USER_CONFIGURED FROM ADSBusinessHours WHERE USER_ID = ?"))
			{
				ps.setLong(1, userId);
				try (ResultSet rs = ps.executeQuery())
				{
					if (!rs.next())
					{
						return null;
					}
					JSONObject hours = new JSONObject();
					hours.put("USER_ID", userId);
					hours.put("FROM_TIME", rs.getInt(1));
					hours.put("TO_TIME", rs.getInt(2));
					JSONArray days = new JSONArray();
					for (String day : rs.getString(3).split(","))
					{
						if (!day.trim().isEmpty())
						{
							days.put(Integer.parseInt(day.trim()));
						}
					}
					hours.put("DAYS", days);
					hours.put("IS_USER_CONFIGURED", rs.getBoolean(4));
					return hours;
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot read the business hours of user " + userId, e);
		}
		return null;
	}

	/**
	 * Stores the user's business hours (USER_ID, FROM_TIME, TO_TIME, DAYS; IS_USER_CONFIGURED, true
	 * when not given).
	 */
	public static boolean setBusinessHours(JSONObject businessHours)
	{
		long userId = businessHours.getLong("USER_ID");
		JSONArray days = businessHours.getJSONArray("DAYS");
		StringBuilder dayList = new StringBuilder();
		for (int i = 0; i < days.length(); i++)
		{
			dayList.append(i == 0 ? "" : ",").append(days.getInt(i));
		}
		try (Connection connection = RelationalAPI.getInstance().getConnection())
		{
			ensureTable(connection);
			try (PreparedStatement ps = connection.prepareStatement("INSERT INTO ADSBusinessHours (USER_ID, FROM_TIME, TO_TIME, DAYS, IS_USER_CONFIGURED) VALUES (?, ?, ?, ?, ?) "
					+ "ON CONFLICT (USER_ID) DO UPDATE SET FROM_TIME = EXCLUDED.FROM_TIME, TO_TIME = EXCLUDED.TO_TIME, DAYS = EXCLUDED.DAYS, IS_USER_CONFIGURED = EXCLUDED.IS_USER_CONFIGURED"))
			{
				ps.setLong(1, userId);
				ps.setInt(2, businessHours.getInt("FROM_TIME"));
				ps.setInt(3, businessHours.getInt("TO_TIME"));
				ps.setString(4, dayList.toString());
				ps.setBoolean(5, businessHours.optBoolean("IS_USER_CONFIGURED", true));
				ps.executeUpdate();
				return true;
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot store the business hours of user " + userId, e);
		}
		return false;
	}
}
