// Stand-in for the host framework's schema metadata (com.adventnet.db.persistence.metadata): a table's primary key.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class PrimaryKeyDefinition implements Cloneable
{
	private String name;
	private String tableName;
	private final List<String> columnList = new ArrayList<>();

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getTableName()
	{
		return tableName;
	}

	public void setTableName(String tableName)
	{
		this.tableName = tableName;
	}

	public List<String> getColumnList()
	{
		return columnList;
	}

	public void addColumnName(String columnName)
	{
		columnList.add(columnName);
	}
}
