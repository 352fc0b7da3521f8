// Stand-in for the host framework's database migration tool (com.adventnet.db.migration.util): copies every table of the current database to another one over JDBC.
package com.adventnet.db.migration.util;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

public final class DBMigrationUtil
{
	private static final Logger LOGGER = Logger.getLogger(DBMigrationUtil.class.getName());
	private static volatile Properties destination;

	private DBMigrationUtil()
	{
	}

	/** A connection to the destination of the last migration, else to the configured database. */
	public static Connection getDestConnection() throws Exception
	{
		Properties p = destination;
		if (p == null)
		{
			return RelationalAPI.getInstance().getConnection();
		}
		return open(p);
	}

	private static Connection open(Properties p) throws Exception
	{
		if (p.getProperty("drivername") != null)
		{
			Class.forName(p.getProperty("drivername"));
		}
		Properties info = new Properties();
		if (p.getProperty("username") != null)
		{
			info.setProperty("user", p.getProperty("username"));
		}
		if (p.getProperty("password") != null)
		{
			info.setProperty("password", p.getProperty("password"));
		}
		return DriverManager.getConnection(p.getProperty("url"), info);
	}

	/**
	 * Copies the rows of every table of the current database into the same-named tables of the
	 * destination (url, drivername, username, password), which must already hold the schema.
	 */
	public static void migrateTables(String destinationDB, Properties destinationParams) throws Exception
	{
		destination = destinationParams;
		try (Connection src = RelationalAPI.getInstance().getConnection(); Connection dst = open(destinationParams))
		{
			dst.setAutoCommit(false);
			List<String> tables = new ArrayList<>();
			DatabaseMetaData md = src.getMetaData();
			try (ResultSet rs = md.getTables(null, src.getSchema(), "%", new String[]{"TABLE"}))
			{
				while (rs.next())
				{
					tables.add(rs.getString("TABLE_NAME"));
				}
			}
			for (String t : tables)
			{
				copy(src, dst, t);
			}
			dst.commit();
			LOGGER.info("Copied " + tables.size() + " tables to " + destinationDB);
		}
	}

	private static void copy(Connection src, Connection dst, String table) throws SQLException
	{
		try (Statement st = src.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM \"" + table.replace("\"", "\"\"") + "\""))
		{
			ResultSetMetaData md = rs.getMetaData();
			int n = md.getColumnCount();
			StringBuilder sql = new StringBuilder("INSERT INTO ").append(table).append(" (");
			for (int i = 1; i <= n; i++)
			{
				sql.append(i > 1 ? ", " : "").append(md.getColumnName(i));
			}
			sql.append(") VALUES (");
			for (int i = 1; i <= n; i++)
			{
				sql.append(i > 1 ? ", ?" : "?");
			}
			sql.append(")");
			try (PreparedStatement ps = dst.prepareStatement(sql.toString()))
			{
				int batch = 0;
				while (rs.next())
				{
					for (int i = 1; i <= n; i++)
					{
						ps.setObject(i, rs.getObject(i));
					}
					ps.addBatch();
					if (++batch % 500 == 0)
					{
						ps.executeBatch();
					}
				}
				ps.executeBatch();
			}
		}
	}
}
