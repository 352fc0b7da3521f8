// Stand-in for the host framework's query API (com.adventnet.ds.query): a table of a query, with its alias.
package com.adventnet.ds.query;

public class Table implements Cloneable
{
	private final String tableName;
	private final String tableAlias;

	public Table(String tableName)
	{
		this(tableName, tableName);
	}

	public Table(String tableName, String tableAlias)
	{
		this.tableName = tableName;
		this.tableAlias = tableAlias == null ? tableName : tableAlias;
	}

	public static Table getTable(String tableName)
	{
		return new Table(tableName);
	}

	public static Table getTable(String tableName, String tableAlias)
	{
		return new Table(tableName, tableAlias);
	}

	public String getTableName()
	{
		return tableName;
	}

	public String getTableAlias()
	{
		return tableAlias;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof Table) || o.getClass() != getClass())
		{
			return false;
		}
		Table t = (Table) o;
		return eq(tableName, t.tableName) && eq(tableAlias, t.tableAlias);
	}

	static boolean eq(String a, String b)
	{
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	@Override
	public int hashCode()
	{
		return tableAlias == null ? 0 : tableAlias.toLowerCase().hashCode();
	}

	@Override
	public String toString()
	{
		return tableName.equals(tableAlias) ? tableName : tableName + " " + tableAlias;
	}
}
