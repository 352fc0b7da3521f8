// Stand-in for the product framework's ClientTableDBDataAdapter: a UI table over a database query. It
// holds the select query of the table's rows and ANDs the criteria it is given; each row is answered
// as {"<TABLE>_<COLUMN>": value} for the selected columns, one page at a time (1-based start).
package com.manageengine.ads.fw.common.table.adapter;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClientTableDBDataAdapter implements ClientTableDataAdapter
{
	private final SelectQuery selectQuery;

	private final List<String[]> columns = new ArrayList<String[]>();

	private Criteria criteria = null;

	private int startIndex = 1;

	private int limit = -1;

	/**
	 * @param selectQuery the query of the table's rows (joins included, no columns needed)
	 */
	public ClientTableDBDataAdapter(SelectQuery selectQuery)
	{
		this.selectQuery = selectQuery;
		this.criteria = selectQuery.getCriteria();
	}

	public SelectQuery getSelectQuery()
	{
		return selectQuery;
	}

	/**
	 * Selects table.column, answered under the key "table_column".
	 */
	public void addSelectColumn(String tableName, String columnName)
	{
		String alias = tableName + "_" + columnName;
		selectQuery.addSelectColumn(Column.getColumn(tableName, columnName, alias));
		columns.add(new String[] { tableName, columnName, alias });
	}

	/**
	 * ANDs the criteria into the query; null adds nothing.
	 */
	public void addCriteria(Criteria extra)
	{
		if (extra == null)
		{
			return;
		}
		criteria = criteria == null ? extra : criteria.and(extra);
	}

	public Criteria getCriteria()
	{
		return criteria;
	}

	public void addSortColumn(String tableName, String columnName, boolean ascending)
	{
		selectQuery.addSortColumn(new SortColumn(Column.getColumn(tableName, columnName), ascending));
	}

	/**
	 * @param startIndex 1-based first row
	 * @param limit rows per page, -1 for all
	 */
	public void setRange(int startIndex, int limit)
	{
		this.startIndex = Math.max(1, startIndex);
		this.limit = limit;
	}

	@Override
	public JSONArray fetchRows() throws Exception
	{
		selectQuery.setCriteria(criteria);
		selectQuery.setRange(new Range(startIndex, limit));
		JSONArray rows = new JSONArray();
		Connection connection = null;
		DataSet ds = null;
		try
		{
			connection = RelationalAPI.getInstance().getConnection();
			ds = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
			while (ds.next())
			{
				JSONObject row = new JSONObject();
				for (String[] column : columns)
				{
					Object value = ds.getValue(column[2]);
					row.put(column[2], value == null ? JSONObject.NULL : value);
				}
				rows.put(row);
			}
		}
		finally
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
		return rows;
	}

	@Override
	public long getTotalCount() throws Exception
	{
		selectQuery.setCriteria(criteria);
		selectQuery.setRange(new Range(1, -1));
		long count = 0;
		Connection connection = null;
		DataSet ds = null;
		try
		{
			connection = RelationalAPI.getInstance().getConnection();
			ds = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
			while (ds.next())
			{
				count++;
			}
		}
		finally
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
		return count;
	}
}
