// Stand-in for the host framework's schema metadata (com.adventnet.db.persistence.metadata): a table's columns and keys; names match case-insensitively.
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class TableDefinition
{
	private String tableName;
	private String moduleName;
	private final List<ColumnDefinition> columns = new ArrayList<>();
	private PrimaryKeyDefinition primaryKey;
	private final List<ForeignKeyDefinition> foreignKeys = new ArrayList<>();
	private final List<IndexDefinition> indexes = new ArrayList<>();

	public String getTableName()
	{
		return tableName;
	}

	public void setTableName(String tableName)
	{
		this.tableName = tableName;
	}

	public String getModuleName()
	{
		return moduleName;
	}

	public void setModuleName(String moduleName)
	{
		this.moduleName = moduleName;
	}

	public void addColumnDefinition(ColumnDefinition columnDefinition)
	{
		if (columnDefinition.getTableName() == null)
		{
			columnDefinition.setTableName(tableName);
		}
		columns.add(columnDefinition);
		if (columnDefinition.getIndex() <= 0)
		{
			columnDefinition.setIndex(columns.size());
		}
	}

	public List<ColumnDefinition> getColumnList()
	{
		return columns;
	}

	public List<String> getColumnNames()
	{
		List<String> names = new ArrayList<>();
		for (ColumnDefinition c : columns)
		{
			names.add(c.getColumnName());
		}
		return names;
	}

	public ColumnDefinition getColumnDefinitionByName(String columnName)
	{
		for (ColumnDefinition c : columns)
		{
			if (c.getColumnName().equalsIgnoreCase(columnName))
			{
				return c;
			}
		}
		return null;
	}

	/** 1-based position of the column, -1 when absent. */
	public int getColumnIndex(String columnName)
	{
		for (int i = 0; i < columns.size(); i++)
		{
			if (columns.get(i).getColumnName().equalsIgnoreCase(columnName))
			{
				return i + 1;
			}
		}
		return -1;
	}

	public PrimaryKeyDefinition getPrimaryKey()
	{
		return primaryKey;
	}

	public void setPrimaryKey(PrimaryKeyDefinition primaryKey)
	{
		this.primaryKey = primaryKey;
	}

	public List<ForeignKeyDefinition> getForeignKeyList()
	{
		return foreignKeys;
	}

	public void addForeignKey(ForeignKeyDefinition foreignKey)
	{
		foreignKeys.add(foreignKey);
	}

	public List<IndexDefinition> getIndexes()
	{
		return indexes;
	}

	public void addIndex(IndexDefinition index)
	{
		indexes.add(index);
	}

	@Override
	public String toString()
	{
		return tableName + columns;
	}
}
