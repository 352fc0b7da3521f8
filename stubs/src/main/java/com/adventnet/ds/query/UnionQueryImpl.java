// Stand-in for the host framework's query API (com.adventnet.ds.query): UNION [ALL] of two queries (either may be a union).
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class UnionQueryImpl implements UnionQuery
{
	private final Query leftQuery;
	private final Query rightQuery;
	private final boolean retainDuplicateRows;
	private final List<SortColumn> sortColumns = new ArrayList<>();
	private Range range;

	public UnionQueryImpl(Query leftQuery, Query rightQuery, boolean retainDuplicateRows)
	{
		this.leftQuery = leftQuery;
		this.rightQuery = rightQuery;
		this.retainDuplicateRows = retainDuplicateRows;
	}

	public Query getLeftQuery()
	{
		return leftQuery;
	}

	public Query getRightQuery()
	{
		return rightQuery;
	}

	public boolean isRetainDuplicateRows()
	{
		return retainDuplicateRows;
	}

	@Override
	public void addSortColumn(SortColumn sortColumn)
	{
		sortColumns.add(sortColumn);
	}

	public List<SortColumn> getSortColumns()
	{
		return sortColumns;
	}

	@Override
	public void setRange(Range range)
	{
		this.range = range;
	}

	public Range getRange()
	{
		return range;
	}

	@Override
	public List<Column> getSelectColumns()
	{
		return leftQuery.getSelectColumns();
	}

	@Override
	public Column getSelectColumn(int index)
	{
		return leftQuery.getSelectColumn(index);
	}

	@Override
	public Object clone()
	{
		UnionQueryImpl u = new UnionQueryImpl(leftQuery, rightQuery, retainDuplicateRows);
		u.sortColumns.addAll(sortColumns);
		u.range = range;
		return u;
	}

	@Override
	public String toString()
	{
		try
		{
			return SQLBuilder.inline().union(this);
		}
		catch (Exception e)
		{
			return "UnionQuery: " + e;
		}
	}
}
