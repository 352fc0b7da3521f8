// Stand-in for the host framework's query API (com.adventnet.ds.query): the SELECT query; SQLBuilder turns it into SQL.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery
{
	private Table baseTable;
	private List<Column> selectColumns = new ArrayList<>();
	private List<Join> joins = new ArrayList<>();
	private Criteria criteria;
	private List<SortColumn> sortColumns = new ArrayList<>();
	private Range range;
	private GroupByClause groupByClause;

	public SelectQueryImpl(Table baseTable)
	{
		this.baseTable = baseTable;
	}

	public Table getBaseTable()
	{
		return baseTable;
	}

	@Override
	public void addSelectColumn(Column column)
	{
		selectColumns.add(column);
	}

	@Override
	public void addSelectColumns(List<Column> columns)
	{
		selectColumns.addAll(columns);
	}

	@Override
	public List<Column> getSelectColumns()
	{
		return selectColumns;
	}

	@Override
	public Column getSelectColumn(int index)
	{
		return selectColumns.get(index);
	}

	@Override
	public void addJoin(Join join)
	{
		joins.add(join);
	}

	@Override
	public List<Join> getJoins()
	{
		return joins;
	}

	@Override
	public List<Table> getTableList()
	{
		List<Table> tables = new ArrayList<>();
		tables.add(baseTable);
		for (Join j : joins)
		{
			tables.add(j.getReferencedTable());
		}
		return tables;
	}

	@Override
	public void setCriteria(Criteria criteria)
	{
		this.criteria = criteria;
	}

	@Override
	public Criteria getCriteria()
	{
		return criteria;
	}

	@Override
	public void addSortColumn(SortColumn sortColumn)
	{
		sortColumns.add(sortColumn);
	}

	@Override
	public void addSortColumn(SortColumn sortColumn, int index)
	{
		sortColumns.add(Math.max(0, Math.min(index, sortColumns.size())), sortColumn);
	}

	@Override
	public void addSortColumns(List<SortColumn> list)
	{
		sortColumns.addAll(list);
	}

	@Override
	public List<SortColumn> getSortColumns()
	{
		// a copy, so callers may remove sort columns while walking the list
		return new ArrayList<>(sortColumns);
	}

	@Override
	public void removeSortColumn(SortColumn sortColumn)
	{
		sortColumns.remove(sortColumn);
	}

	@Override
	public void setRange(Range range)
	{
		this.range = range;
	}

	@Override
	public Range getRange()
	{
		return range;
	}

	@Override
	public void setGroupByClause(GroupByClause groupByClause)
	{
		this.groupByClause = groupByClause;
	}

	@Override
	public GroupByClause getGroupByClause()
	{
		return groupByClause;
	}

	@Override
	public Object clone()
	{
		SelectQueryImpl q = new SelectQueryImpl(baseTable);
		q.selectColumns = new ArrayList<>(selectColumns);
		q.joins = new ArrayList<>(joins);
		q.criteria = criteria;
		q.sortColumns = new ArrayList<>(sortColumns);
		q.range = range;
		q.groupByClause = groupByClause;
		return q;
	}

	@Override
	public String toString()
	{
		try
		{
			return SQLBuilder.inline().select(this);
		}
		catch (Exception e)
		{
			return "SelectQuery on " + baseTable + ": " + e;
		}
	}
}
