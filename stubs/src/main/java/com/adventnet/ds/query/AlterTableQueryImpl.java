// Stand-in for the host framework's query API (com.adventnet.ds.query): ALTER TABLE.
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.ColumnDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * Records each change in call order as an Object[] tagged ADD, DROP, MODIFY or RENAME, and runs no
 * SQL.
 */
public class AlterTableQueryImpl implements AlterTableQuery
{
	private final String tableName;
	private final List<Object[]> operations = new ArrayList<>();

	public AlterTableQueryImpl(String tableName)
	{
		this.tableName = tableName;
	}

	@Override
	public void addColumn(ColumnDefinition columnDefinition)
	{
		operations.add(new Object[]{"ADD", columnDefinition});
	}

	@Override
	public void removeColumn(String columnName)
	{
		operations.add(new Object[]{"DROP", columnName});
	}

	@Override
	public void modifyColumn(String columnName, ColumnDefinition columnDefinition)
	{
		operations.add(new Object[]{"MODIFY", columnName, columnDefinition});
	}

	@Override
	public void renameTable(String newTableName)
	{
		operations.add(new Object[]{"RENAME", newTableName});
	}

	@Override
	public String getTableName()
	{
		return tableName;
	}

	@Override
	public List<Object[]> getOperations()
	{
		return operations;
	}
}
