// Stand-in for the host framework's query API (com.adventnet.ds.query): a sub-query used as a value (IN, =) or select column.
package com.adventnet.ds.query;

public class DerivedColumn extends Column
{
	private final Query subQuery;

	public DerivedColumn(String columnAlias, Query subQuery)
	{
		super();
		setColumnAlias(columnAlias);
		this.subQuery = subQuery;
	}

	@Override
	public Kind getKind()
	{
		return Kind.SUBQUERY;
	}

	public Query getSubQuery()
	{
		return subQuery;
	}

	@Override
	public String toString()
	{
		return "(" + subQuery + ")";
	}
}
