// Stand-in for the host framework's query API (com.adventnet.ds.query): rows of a query result, read by column alias/name (any case) or 1-based index.
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.DataTypes;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

public class DataSet implements AutoCloseable
{
	private final ResultSet resultSet;
	private final Statement statement;
	private final List<String> names = new ArrayList<>();
	private final List<Integer> types = new ArrayList<>();

	/** outputColumns (may be null for plain SQL) names the result columns as the query wrote them. */
	public DataSet(ResultSet resultSet, Statement statement, List<SQLBuilder.OutputColumn> outputColumns) throws SQLException
	{
		this.resultSet = resultSet;
		this.statement = statement;
		ResultSetMetaData md = resultSet.getMetaData();
		int n = md.getColumnCount();
		for (int i = 1; i <= n; i++)
		{
			SQLBuilder.OutputColumn oc = outputColumns != null && i <= outputColumns.size() ? outputColumns.get(i - 1) : null;
			names.add(oc != null && oc.name != null ? oc.name : md.getColumnLabel(i));
			int t = Types.OTHER;
			if (oc != null && oc.column != null && oc.column.getKind() != Column.Kind.PLAIN)
			{
				t = oc.column.getType();
			}
			types.add(t);
		}
	}

	public boolean next() throws SQLException
	{
		return resultSet.next();
	}

	public int getColumnCount()
	{
		return names.size();
	}

	/** Name of the 1-based column: its alias or column name as the query wrote it. */
	public String getColumnName(int index)
	{
		return names.get(index - 1);
	}

	public int findColumn(String name) throws SQLException
	{
		for (int i = 0; i < names.size(); i++)
		{
			if (names.get(i).equalsIgnoreCase(name))
			{
				return i + 1;
			}
		}
		return resultSet.findColumn(name);
	}

	public Object getValue(int index) throws SQLException
	{
		return normalize(resultSet.getObject(index), types.get(index - 1));
	}

	public Object getValue(String name) throws SQLException
	{
		return getValue(findColumn(name));
	}

	/** Values of NUMERIC results (sums, averages) come back as Long when whole, else Double. */
	static Object normalize(Object v, int type)
	{
		if (v instanceof BigDecimal)
		{
			BigDecimal d = (BigDecimal) v;
			v = d.scale() <= 0 || d.stripTrailingZeros().scale() <= 0 ? (Object) Long.valueOf(d.longValue()) : (Object) Double.valueOf(d.doubleValue());
		}
		if (v != null && type != Types.OTHER)
		{
			v = DataTypes.coerce(v, type == Types.FLOAT ? Types.DOUBLE : type);
		}
		return v;
	}

	public String getAsString(int index) throws SQLException
	{
		Object v = getValue(index);
		return v == null ? null : v.toString();
	}

	public String getAsString(String name) throws SQLException
	{
		return getAsString(findColumn(name));
	}

	/**
	 * A SQL NULL (e.g. a column of an unmatched outer-joined table) reads as 0, as JDBC's getLong
	 * does; the callers compare the value as a number.
	 */
	public Long getAsLong(int index) throws SQLException
	{
		Object v = getValue(index);
		return v == null ? Long.valueOf(0L) : (Long) DataTypes.coerce(v, Types.BIGINT);
	}

	public Long getAsLong(String name) throws SQLException
	{
		return getAsLong(findColumn(name));
	}

	/**
	 * A SQL NULL (e.g. a column of an unmatched outer-joined table) reads as false, as JDBC's
	 * getBoolean does; the callers use the value as a plain boolean.
	 */
	public Boolean getAsBoolean(int index) throws SQLException
	{
		Object v = getValue(index);
		if (v == null)
		{
			return Boolean.FALSE;
		}
		Object b = DataTypes.coerce(v, Types.BOOLEAN);
		return b instanceof Boolean ? (Boolean) b : Boolean.valueOf(v.toString());
	}

	public Boolean getAsBoolean(String name) throws SQLException
	{
		return getAsBoolean(findColumn(name));
	}

	public Timestamp getAsTimestamp(int index) throws SQLException
	{
		Object v = getValue(index);
		return v == null ? null : (Timestamp) DataTypes.coerce(v, Types.TIMESTAMP);
	}

	public Timestamp getAsTimestamp(String name) throws SQLException
	{
		return getAsTimestamp(findColumn(name));
	}

	public int getInt(int index) throws SQLException
	{
		Object v = getValue(index);
		return v == null ? 0 : ((Number) DataTypes.coerce(v, Types.INTEGER)).intValue();
	}

	public int getInt(String name) throws SQLException
	{
		return getInt(findColumn(name));
	}

	public Long getLong(int index) throws SQLException
	{
		return getAsLong(index);
	}

	public Long getLong(String name) throws SQLException
	{
		return getAsLong(name);
	}

	@Override
	public void close() throws SQLException
	{
		try
		{
			resultSet.close();
		}
		finally
		{
			if (statement != null)
			{
				statement.close();
			}
		}
	}
}
