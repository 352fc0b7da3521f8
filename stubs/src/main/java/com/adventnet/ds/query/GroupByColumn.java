// Stand-in for the host framework's query API (com.adventnet.ds.query): a GROUP BY column.
package com.adventnet.ds.query;

public class GroupByColumn
{
	private final Column column;
	private final boolean caseSensitive;

	public GroupByColumn(Column column, boolean caseSensitive)
	{
		this.column = column;
		this.caseSensitive = caseSensitive;
	}

	public Column getColumn()
	{
		return column;
	}

	public boolean isCaseSensitive()
	{
		return caseSensitive;
	}
}
