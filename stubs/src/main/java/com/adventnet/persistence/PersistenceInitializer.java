// Stand-in for the host framework's persistence start-up (com.adventnet.persistence): creates the schema and seed rows when the database has none.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class PersistenceInitializer
{
	private static final Logger LOGGER = Logger.getLogger(PersistenceInitializer.class.getName());
	private static final String SCHEMA_RESOURCE = "/db/ueba-schema.sql";
	private static final String SEED_RESOURCE = "/db/ueba-seed.sql";

	private static boolean initialized;
	private static boolean coldStart;

	private PersistenceInitializer()
	{
	}

	/**
	 * Connects to the database of conf/database_params.conf and, when it has no UVHValues table,
	 * runs the schema and seed scripts from the class path and marks this start as a cold start.
	 * Runs once per process.
	 */
	public static synchronized void initialize() throws SQLException
	{
		if (initialized)
		{
			return;
		}
		try (Connection c = RelationalAPI.getInstance().getConnection())
		{
			if (!tableExists(c, "uvhvalues"))
			{
				LOGGER.info("No schema in the database; creating it");
				c.setAutoCommit(false);
				try
				{
					runScript(c, SCHEMA_RESOURCE);
					runScript(c, SEED_RESOURCE);
					syncSequences(c);
					c.commit();
				}
				catch (SQLException | IOException | RuntimeException e)
				{
					c.rollback();
					throw e instanceof SQLException ? (SQLException) e : new SQLException("Cannot create the schema: " + e.getMessage(), e);
				}
				finally
				{
					c.setAutoCommit(true);
				}
				coldStart = true;
				MetaDataUtil.invalidate(null);
			}
		}
		initialized = true;
	}

	/** True when this process created the schema. */
	public static boolean isColdStart()
	{
		return coldStart;
	}

	private static boolean tableExists(Connection c, String name) throws SQLException
	{
		try (PreparedStatement ps = c.prepareStatement("SELECT 1 FROM pg_class WHERE lower(relname) = ? AND relkind IN ('r', 'p') AND pg_table_is_visible(oid)"))
		{
			ps.setString(1, name);
			try (ResultSet rs = ps.executeQuery())
			{
				return rs.next();
			}
		}
	}

	/**
	 * Seed rows carry explicit keys; each identity or serial sequence is moved past the largest
	 * key, so that rows added later get new keys.
	 */
	private static void syncSequences(Connection c) throws SQLException
	{
		List<String[]> seqs = new ArrayList<>();
		try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT quote_ident(c.relname), quote_ident(a.attname), s.seq FROM pg_class c"
				+ " JOIN pg_attribute a ON a.attrelid = c.oid AND a.attnum > 0 AND NOT a.attisdropped"
				+ " CROSS JOIN LATERAL (SELECT pg_get_serial_sequence(quote_ident(c.relname), a.attname) AS seq) s"
				+ " WHERE c.relkind = 'r' AND pg_table_is_visible(c.oid) AND s.seq IS NOT NULL"))
		{
			while (rs.next())
			{
				seqs.add(new String[]{rs.getString(1), rs.getString(2), rs.getString(3)});
			}
		}
		for (String[] s : seqs)
		{
			try (PreparedStatement ps = c.prepareStatement("SELECT setval(?, COALESCE((SELECT MAX(" + s[1] + ") FROM " + s[0] + "), 0) + 1, false)"))
			{
				ps.setString(1, s[2]);
				ps.executeQuery().close();
			}
		}
	}

	/** Runs the statements of a class-path script; a statement ends with ';' at the end of a line. */
	private static void runScript(Connection c, String resource) throws SQLException, IOException
	{
		InputStream in = PersistenceInitializer.class.getResourceAsStream(resource);
		if (in == null)
		{
			LOGGER.warning("No " + resource + " on the class path; skipped");
			return;
		}
		List<String> statements = new ArrayList<>();
		try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)))
		{
			StringBuilder current = new StringBuilder();
			String line;
			while ((line = r.readLine()) != null)
			{
				String t = line.trim();
				if (current.length() == 0 && (t.isEmpty() || t.startsWith("--")))
				{
					continue;
				}
				current.append(line).append('\n');
				if (t.endsWith(";"))
				{
					String s = current.toString().trim();
					statements.add(s.substring(0, s.length() - 1));
					current.setLength(0);
				}
			}
			if (current.toString().trim().length() > 0)
			{
				statements.add(current.toString().trim());
			}
		}
		try (Statement st = c.createStatement())
		{
			for (String s : statements)
			{
				try
				{
					st.execute(s);
				}
				catch (SQLException e)
				{
					LOGGER.log(Level.SEVERE, "Statement of " + resource + " failed: " + s, e);
					throw new SQLException(resource + ": " + e.getMessage() + " in: " + s, e.getSQLState(), e);
				}
			}
		}
		LOGGER.info("Ran " + statements.size() + " statements of " + resource);
	}
}
