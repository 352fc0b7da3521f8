// Stand-in for the product framework's DBUtil: the number of rows a select query yields.
package com.manageengine.ads.fw.db.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;

import java.sql.Connection;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBUtil
{
	private static final Logger LOGGER = Logger.getLogger("ADSLogger");

	/**
	 * Rows of the query (its range ignored), or -1 when it cannot be run.
	 */
	public static int getQueryResultCount(SelectQuery query)
	{
		SelectQuery countQuery = new SelectQueryImpl(new DerivedTable("ads_count_source", query));
		countQuery.addSelectColumn(Column.getColumn(null, "*").count());
		return runCount(countQuery);
	}

	/**
	 * Values (distinct ones when isDistinct) of tableName.columnName among the query's rows, or -1.
	 */
	public static int getQueryResultCount(SelectQuery query, String tableName, String columnName, boolean isDistinct)
	{
		Column column = Column.getColumn(tableName, columnName);
		if (isDistinct)
		{
			column = column.distinct();
		}
		Column countColumn = column.count();
		countColumn.setColumnAlias("ads_count");
		SelectQuery countQuery = new SelectQueryImpl(((SelectQueryImpl) query).getBaseTable());
		for (Join join : query.getJoins())
		{
			countQuery.addJoin(join);
		}
		countQuery.setCriteria(query.getCriteria());
		countQuery.addSelectColumn(countColumn);
		return runCount(countQuery);
	}

	private static int runCount(SelectQuery countQuery)
	{
		Connection connection = null;
		DataSet ds = null;
		try
		{
			connection = RelationalAPI.getInstance().getConnection();
			ds = RelationalAPI.getInstance().executeQuery(countQuery, connection);
			return ds.next() ? ds.getAsLong(1).intValue() : 0;
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot count the rows of a query", e);
			return -1;
		}
		finally
		{
			try
			{
				if (ds != null)
				{
					ds.close();
				}
				if (connection != null)
				{
					connection.close();
				}
			}
			catch (Exception e)
			{
				LOGGER.log(Level.FINE, "Cannot close", e);
			}
		}
	}
}
