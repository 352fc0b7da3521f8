// Stand-in for the product framework's dashboard layout storage: a user's layout (ADSLayouts: LAYOUT_ID,
// USER_ID, NAME; USER_ID null = the default layout), its tabs (ADSLayoutTabs: TAB_ID, LAYOUT_ID, NAME,
// PRIORITY) and their containers, each showing one component (ADSLayoutContainers: CONTAINER_ID,
// TAB_ID, COMPONENT_ID, PRIORITY). The components are the product's ADSModuleVsComponent rows
// (COMPONENT_ID, MODULE_ID, COMPONENT_NAME) of the ADSLayoutModules modules (MODULE_ID, NAME). The
// layout tables are the framework's own and are created when first used; the default layout, when
// missing, gets one tab holding every component.
package com.manageengine.ads.fw.common.layout;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

import org.json.JSONArray;
import org.json.JSONObject;

class LayoutStore
{
	private static volatile boolean tablesReady = false;

	static Connection connect() throws Exception
	{
		Connection connection = RelationalAPI.getInstance().getConnection();
		if (!tablesReady)
		{
			synchronized (LayoutStore.class)
			{
				if (!tablesReady)
				{
					try (Statement st = connection.createStatement())
					{
						st.execute("CREATE TABLE IF NOT EXISTS ADSLayouts (LAYOUT_ID BIGSERIAL PRIMARY KEY, USER_ID BIGINT, NAME VARCHAR(250) NOT NULL)");
						st.execute("CREATE TABLE IF NOT EXISTS ADSLayoutTabs (TAB_ID BIGSERIAL PRIMARY KEY, LAYOUT_ID BIGINT NOT NULL REFERENCES ADSLayouts(LAYOUT_ID) ON DELETE CASCADE, NAME VARCHAR(250) NOT NULL, PRIORITY INTEGER NOT NULL)");
						st.execute("CREATE TABLE IF NOT EXISTS ADSLayoutContainers (CONTAINER_ID BIGSERIAL PRIMARY KEY, TAB_ID BIGINT NOT NULL REFERENCES ADSLayoutTabs(TAB_ID) ON DELETE CASCADE, COMPONENT_ID BIGINT NOT NULL, PRIORITY INTEGER NOT NULL)");
					}
					tablesReady = true;
				}
			}
		}
		return connection;
	}

	/**
	 * The rows of the query as JSON objects (upper-case column names).
	 */
	static JSONArray query(Connection connection, String sql, Object... args) throws Exception
	{
		JSONArray rows = new JSONArray();
		try (PreparedStatement ps = connection.prepareStatement(sql))
		{
			for (int i = 0; i < args.length; i++)
			{
				ps.setObject(i + 1, args[i]);
			}
			try (ResultSet rs = ps.executeQuery())
			{
				ResultSetMetaData meta = rs.getMetaData();
				while (rs.next())
				{
					JSONObject row = new JSONObject();
					for (int i = 1; i <= meta.getColumnCount(); i++)
					{
						Object value = rs.getObject(i);
						row.put(meta.getColumnLabel(i).toUpperCase(), value == null ? JSONObject.NULL : value);
					}
					rows.put(row);
				}
			}
		}
		return rows;
	}

	static long insert(Connection connection, String sql, String idColumn, Object... args) throws Exception
	{
		try (PreparedStatement ps = connection.prepareStatement(sql, new String[] { idColumn.toLowerCase() }))
		{
			for (int i = 0; i < args.length; i++)
			{
				ps.setObject(i + 1, args[i]);
			}
			ps.executeUpdate();
			try (ResultSet keys = ps.getGeneratedKeys())
			{
				keys.next();
				return keys.getLong(1);
			}
		}
	}

	/**
	 * The user's layout, else the default one (made when missing).
	 */
	static JSONObject getLayout(Connection connection, Long userId) throws Exception
	{
		JSONArray layouts = userId == null ? new JSONArray() : query(connection, "SELECT * FROM ADSLayouts WHERE USER_ID = ? ORDER BY LAYOUT_ID", userId);
		if (layouts.length() == 0)
		{
			layouts = query(connection, "SELECT * FROM ADSLayouts WHERE USER_ID IS NULL ORDER BY LAYOUT_ID");
		}
		if (layouts.length() > 0)
		{
			return layouts.getJSONObject(0);
		}
		long layoutId = insert(connection, "INSERT INTO ADSLayouts (USER_ID, NAME) VALUES (NULL, ?)", "LAYOUT_ID", "Dashboard");
		long tabId = insert(connection, "INSERT INTO ADSLayoutTabs (LAYOUT_ID, NAME, PRIORITY) VALUES (?, ?, 1)", "TAB_ID", layoutId, "Home");
		JSONArray components = query(connection, "SELECT COMPONENT_ID FROM ADSModuleVsComponent ORDER BY COMPONENT_ID");
		for (int i = 0; i < components.length(); i++)
		{
			insert(connection, "INSERT INTO ADSLayoutContainers (TAB_ID, COMPONENT_ID, PRIORITY) VALUES (?, ?, ?)", "CONTAINER_ID", tabId, components.getJSONObject(i).getLong("COMPONENT_ID"), i + 1);
		}
		return query(connection, "SELECT * FROM ADSLayouts WHERE LAYOUT_ID = ?", layoutId).getJSONObject(0);
	}
}
