// Stand-in for the host framework's query API (com.adventnet.ds.query): GROUP BY over columns (Column or GroupByColumn).
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class GroupByClause
{
	private final List<GroupByColumn> columns = new ArrayList<>();

	public GroupByClause(List<?> groupByColumns)
	{
		if (groupByColumns != null)
		{
			for (Object o : groupByColumns)
			{
				if (o instanceof GroupByColumn)
				{
					columns.add((GroupByColumn) o);
				}
				else if (o instanceof Column)
				{
					columns.add(new GroupByColumn((Column) o, true));
				}
			}
		}
	}

	public List<GroupByColumn> getGroupByColumns()
	{
		return columns;
	}
}
