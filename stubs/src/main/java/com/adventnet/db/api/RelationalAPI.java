// Stand-in for the host framework's database layer (com.adventnet.db.api): connections to the PostgreSQL database and query execution into DataSets.
package com.adventnet.db.api;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SQLBuilder;
import com.adventnet.ds.query.SelectQuery;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RelationalAPI
{
	private static final Logger LOGGER = Logger.getLogger(RelationalAPI.class.getName());
	private static final RelationalAPI INSTANCE = new RelationalAPI();

	private ConnectionPool pool;

	private RelationalAPI()
	{
	}

	public static RelationalAPI getInstance()
	{
		return INSTANCE;
	}

	private synchronized ConnectionPool pool() throws SQLException
	{
		if (pool == null)
		{
			try
			{
				pool = new ConnectionPool(DBConfig.load());
			}
			catch (IOException e)
			{
				throw new SQLException("Cannot read database settings " + DBConfig.getParamsFile() + ": " + e.getMessage(), e);
			}
		}
		return pool;
	}

	/** A connection from the pool; close() gives it back. */
	public Connection getConnection() throws SQLException
	{
		return pool().getConnection();
	}

	/** Closes the pooled connections; the next getConnection reads the settings again. */
	public synchronized void shutdown()
	{
		if (pool != null)
		{
			pool.close();
			pool = null;
		}
		MetaDataUtil.invalidate(null);
	}

	public DataSet executeQuery(Query query, Connection connection) throws QueryConstructionException, SQLException
	{
		SQLBuilder b = SQLBuilder.withParams();
		String sql = b.query(query, null);
		List<SQLBuilder.OutputColumn> out = SQLBuilder.outputColumns(query);
		PreparedStatement ps = prepare(connection, sql, b.getParams());
		try
		{
			ResultSet rs = ps.executeQuery();
			return new DataSet(rs, ps, out);
		}
		catch (SQLException e)
		{
			ps.close();
			throw new SQLException(e.getMessage() + " [" + sql + "]", e.getSQLState(), e);
		}
	}

	public DataSet executeQuery(String sql, Connection connection) throws SQLException
	{
		Statement st = connection.createStatement();
		try
		{
			return new DataSet(st.executeQuery(sql), st, null);
		}
		catch (SQLException e)
		{
			st.close();
			throw e;
		}
	}

	public static PreparedStatement prepare(Connection connection, String sql, List<Object> params) throws SQLException
	{
		PreparedStatement ps = connection.prepareStatement(sql);
		try
		{
			for (int i = 0; i < params.size(); i++)
			{
				ps.setObject(i + 1, params.get(i));
			}
		}
		catch (SQLException e)
		{
			ps.close();
			throw e;
		}
		return ps;
	}

	/** SQL text of a query with its values written in as literals. */
	public String getSelectSQL(Query query) throws QueryConstructionException
	{
		return SQLBuilder.inline().query(query, null);
	}

	/** SQL text of an UPDATE of the given columns (names or Columns) to the given values. */
	public String getUpdateSQL(String tableName, Map<?, ?> values, Criteria criteria) throws QueryConstructionException
	{
		return SQLBuilder.inline().update(tableName, values, null, criteria);
	}

	public void execute(Connection connection, String sql) throws SQLException
	{
		try (Statement st = connection.createStatement())
		{
			st.execute(sql);
		}
		String head = sql.trim().toUpperCase();
		if (head.startsWith("ALTER") || head.startsWith("DROP") || head.startsWith("CREATE"))
		{
			MetaDataUtil.invalidate(null);
		}
	}

	/** Runs an update or DDL statement with parameters; returns the update count. */
	public int executeUpdate(String sql, List<Object> params) throws SQLException
	{
		try (Connection c = getConnection(); PreparedStatement ps = prepare(c, sql, params))
		{
			LOGGER.log(Level.FINE, "{0} {1}", new Object[]{sql, params});
			return ps.executeUpdate();
		}
	}
}
