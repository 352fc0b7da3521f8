// Stand-in for the host framework's custom-view manager (the "TableViewManager" bean): runs the
// select query a CustomViewRequest names through the persistence layer's RelationalAPI and returns
// its rows as a flat CVTableModel (joined rows side by side, not grouped per table).
package com.adventnet.customview;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SQLBuilder;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.model.table.CVTableModel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class CustomViewManager
{
	public ViewData getData(CustomViewRequest request) throws Exception
	{
		SelectQuery query = request.getSelectQuery();
		List<SQLBuilder.OutputColumn> outputColumns = SQLBuilder.outputColumns(query);
		List<Object[]> rows = new ArrayList<Object[]>();
		Column[] columns;
		try (Connection connection = RelationalAPI.getInstance().getConnection())
		{
			DataSet dataSet = RelationalAPI.getInstance().executeQuery(query, connection);
			try
			{
				int count = dataSet.getColumnCount();
				columns = new Column[count];
				for (int i = 0; i < count; i++)
				{
					columns[i] = outputColumns.size() == count ? outputColumns.get(i).column : Column.getColumn(null, dataSet.getColumnName(i + 1), dataSet.getColumnName(i + 1));
				}
				while (dataSet.next())
				{
					Object[] row = new Object[count];
					for (int i = 0; i < count; i++)
					{
						row[i] = dataSet.getValue(i + 1);
					}
					rows.add(row);
				}
			}
			finally
			{
				dataSet.close();
			}
		}
		return new ViewData(new CVTableModel(columns, rows, totalCounter(query)));
	}

	/**
	 * For a query limited by a range: counts what it matches without the range, as
	 * SELECT COUNT(*) over the query. Null when the query has no range.
	 */
	private static Callable<Long> totalCounter(SelectQuery query)
	{
		Range range = query.getRange();
		if (range == null || (range.getNumberOfObjects() < 0 && range.getStartIndex() <= 1) || !(query instanceof SelectQueryImpl))
		{
			return null;
		}
		final SelectQueryImpl unlimited = (SelectQueryImpl) ((SelectQueryImpl) query).clone();
		unlimited.setRange(null);
		return () -> {
			SQLBuilder builder = SQLBuilder.withParams();
			String sql = "SELECT COUNT(*) FROM (" + builder.query(unlimited, null) + ") cv_total";
			try (Connection connection = RelationalAPI.getInstance().getConnection();
					PreparedStatement ps = RelationalAPI.prepare(connection, sql, builder.getParams());
					ResultSet rs = ps.executeQuery())
			{
				rs.next();
				return rs.getLong(1);
			}
		};
	}
}
