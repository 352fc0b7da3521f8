// Stand-in for the host framework's schema metadata (com.adventnet.db.persistence.metadata): an index (or unique key) of a table.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class IndexDefinition
{
	private String name;
	private boolean unique;
	private final List<String> columns = new ArrayList<>();

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public boolean isUnique()
	{
		return unique;
	}

	public void setUnique(boolean unique)
	{
		this.unique = unique;
	}

	public List<String> getColumns()
	{
		return columns;
	}

	public void addColumn(String columnName)
	{
		columns.add(columnName);
	}
}
