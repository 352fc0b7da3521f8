// Stand-in for the product framework's RunQueryHandler: runs one SQL statement typed on the support
// query page against the product's database. The page is enabled by the product parameter
// RUN_QUERY_ENABLED (default true); only the statement kinds of RunQueryAPI are run, one at a time.
package com.manageengine.ads.fw.util;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class RunQueryHandler
{
	/** rows answered at most for one query */
	private static final int MAX_ROWS = 1000;

	public static boolean getQueryConfig()
	{
		String value = CommonUtil.getProductParamValue("RUN_QUERY_ENABLED");
		return value == null || Boolean.parseBoolean(value);
	}

	/**
	 * Puts the statement's kind (its first word) into result.SQL_TASK.
	 * @throws Exception when the page is disabled, the text holds several statements or the kind is
	 *         not allowed
	 */
	public static void validateQuery(String sqlQuery, JSONObject result, HttpServletRequest request) throws Exception
	{
		if (!getQueryConfig())
		{
			throw new Exception("Running queries is disabled");
		}
		String sql = sqlQuery.trim();
		if (sql.endsWith(";"))
		{
			sql = sql.substring(0, sql.length() - 1).trim();
		}
		if (sql.isEmpty() || sql.contains(";"))
		{
			throw new Exception("Give exactly one statement");
		}
		String task = sql.split("\\s+")[0].toUpperCase(Locale.ENGLISH);
		if (!Arrays.asList(RunQueryAPI.eQTasks).contains(task) && !Arrays.asList(RunQueryAPI.eUTasks).contains(task))
		{
			throw new Exception("Statements of kind " + task + " are not allowed");
		}
		result.put("SQL_TASK", task);
	}

	/**
	 * The rows (at most 1000) as [{column: value}], columns in result order.
	 */
	public static JSONArray executeQuery(String sqlQuery, HttpServletRequest request) throws Exception
	{
		String sql = stripSemicolon(sqlQuery);
		JSONArray rows = new JSONArray();
		try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement st = connection.createStatement())
		{
			st.setMaxRows(MAX_ROWS);
			try (ResultSet rs = st.executeQuery(sql))
			{
				ResultSetMetaData meta = rs.getMetaData();
				while (rs.next())
				{
					JSONObject row = new JSONObject();
					for (int i = 1; i <= meta.getColumnCount(); i++)
					{
						Object value = rs.getObject(i);
						row.put(meta.getColumnLabel(i), value == null ? JSONObject.NULL : (value instanceof Number || value instanceof Boolean ? value : value.toString()));
					}
					rows.put(row);
				}
			}
		}
		return rows;
	}

	public static int executeUpdate(String sqlQuery) throws Exception
	{
		try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement st = connection.createStatement())
		{
			return st.executeUpdate(stripSemicolon(sqlQuery));
		}
	}

	private static String stripSemicolon(String sqlQuery)
	{
		String sql = sqlQuery.trim();
		return sql.endsWith(";") ? sql.substring(0, sql.length() - 1) : sql;
	}
}
