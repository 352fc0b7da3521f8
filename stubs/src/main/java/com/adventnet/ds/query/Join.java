// Stand-in for the host framework's query API (com.adventnet.ds.query): a join of a new table to one already in the query.
package com.adventnet.ds.query;

public class Join implements Cloneable
{
	public static final int LEFT_JOIN = 1;
	public static final int INNER_JOIN = 2;

	private final Table baseTable;
	private final Table referencedTable;
	private final String[] baseColumns;
	private final String[] referencedColumns;
	private final Criteria criteria;
	private final int joinType;

	public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns, int joinType)
	{
		this(Table.getTable(baseTable), Table.getTable(referencedTable), baseColumns, referencedColumns, joinType);
	}

	public Join(Table baseTable, Table referencedTable, String[] baseColumns, String[] referencedColumns, int joinType)
	{
		this.baseTable = baseTable;
		this.referencedTable = referencedTable;
		this.baseColumns = baseColumns;
		this.referencedColumns = referencedColumns;
		this.criteria = null;
		this.joinType = joinType;
	}

	public Join(String baseTable, String referencedTable, Criteria criteria, int joinType)
	{
		this(Table.getTable(baseTable), Table.getTable(referencedTable), criteria, joinType);
	}

	public Join(String baseTable, String baseAlias, String referencedTable, String referencedAlias, Criteria criteria, int joinType)
	{
		this(Table.getTable(baseTable, baseAlias), Table.getTable(referencedTable, referencedAlias), criteria, joinType);
	}

	public Join(Table baseTable, Table referencedTable, Criteria criteria, int joinType)
	{
		this.baseTable = baseTable;
		this.referencedTable = referencedTable;
		this.baseColumns = null;
		this.referencedColumns = null;
		this.criteria = criteria;
		this.joinType = joinType;
	}

	public Table getBaseTable()
	{
		return baseTable;
	}

	public Table getReferencedTable()
	{
		return referencedTable;
	}

	public String[] getBaseTableColumns()
	{
		return baseColumns;
	}

	public String[] getReferencedTableColumns()
	{
		return referencedColumns;
	}

	public Criteria getCriteria()
	{
		return criteria;
	}

	public int getJoinType()
	{
		return joinType;
	}

	/**
	 * The ON condition: the column pairs of the string form, else the criteria. The table given
	 * as "from" is the one already in the query.
	 */
	Criteria getJoinCondition()
	{
		if (criteria != null || baseColumns == null)
		{
			return criteria;
		}
		Criteria c = null;
		for (int i = 0; i < baseColumns.length; i++)
		{
			Criteria one = new Criteria(Column.getColumn(baseTable.getTableAlias(), baseColumns[i]),
					Column.getColumn(referencedTable.getTableAlias(), referencedColumns[i]), QueryConstants.EQUAL);
			c = c == null ? one : c.and(one);
		}
		return c;
	}

	@Override
	public String toString()
	{
		return (joinType == LEFT_JOIN ? "LEFT JOIN " : "INNER JOIN ") + baseTable + " -> " + referencedTable + " ON " + getJoinCondition();
	}
}
