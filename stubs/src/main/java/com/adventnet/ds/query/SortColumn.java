// Stand-in for the host framework's query API (com.adventnet.ds.query): one ORDER BY entry.
package com.adventnet.ds.query;

public class SortColumn implements Cloneable
{
	private final Column column;
	private final boolean ascending;

	public SortColumn(Column column, boolean ascending)
	{
		this.column = column;
		this.ascending = ascending;
	}

	public SortColumn(String tableAlias, String columnName, boolean ascending)
	{
		this(Column.getColumn(tableAlias, columnName), ascending);
	}

	public Column getColumn()
	{
		return column;
	}

	public boolean isAscending()
	{
		return ascending;
	}

	@Override
	public String toString()
	{
		return column + (ascending ? " ASC" : " DESC");
	}
}
