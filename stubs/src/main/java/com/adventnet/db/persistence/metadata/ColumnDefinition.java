// Stand-in for the host framework's schema metadata (com.adventnet.db.persistence.metadata): one column of a table.
package com.adventnet.db.persistence.metadata;

import java.sql.Types;

public class ColumnDefinition implements Cloneable
{
	private String tableName;
	private String columnName;
	/** framework type name: BIGINT, INTEGER, TINYINT, BOOLEAN, CHAR, DOUBLE, FLOAT, DECIMAL, TIMESTAMP, DATE, TIME, BLOB */
	private String dataType;
	private int sqlType = Types.OTHER;
	private int maxLength = -1;
	private boolean nullable = true;
	private String defaultValue;
	private String description;
	private UniqueValueGeneration uniqueValueGeneration;
	private int index;

	public String getTableName()
	{
		return tableName;
	}

	public void setTableName(String tableName)
	{
		this.tableName = tableName;
	}

	public String getColumnName()
	{
		return columnName;
	}

	public void setColumnName(String columnName)
	{
		this.columnName = columnName;
	}

	public String getDataType()
	{
		return dataType;
	}

	public void setDataType(String dataType)
	{
		this.dataType = dataType;
		this.sqlType = DataTypes.sqlTypeOf(dataType);
	}

	/** java.sql.Types value of the data type. */
	public int getSQLType()
	{
		return sqlType;
	}

	public void setSQLType(int sqlType)
	{
		this.sqlType = sqlType;
	}

	public int getMaxLength()
	{
		return maxLength;
	}

	public void setMaxLength(int maxLength)
	{
		this.maxLength = maxLength;
	}

	public boolean isNullable()
	{
		return nullable;
	}

	public void setNullable(boolean nullable)
	{
		this.nullable = nullable;
	}

	public String getDefaultValue()
	{
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue)
	{
		this.defaultValue = defaultValue;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public UniqueValueGeneration getUniqueValueGeneration()
	{
		return uniqueValueGeneration;
	}

	public void setUniqueValueGeneration(UniqueValueGeneration uniqueValueGeneration)
	{
		this.uniqueValueGeneration = uniqueValueGeneration;
	}

	/** 1-based position in the table. */
	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	@Override
	public ColumnDefinition clone()
	{
		try
		{
			ColumnDefinition c = (ColumnDefinition) super.clone();
			if (uniqueValueGeneration != null)
			{
				c.uniqueValueGeneration = uniqueValueGeneration.clone();
			}
			return c;
		}
		catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString()
	{
		return columnName + " " + dataType + (maxLength > 0 ? "(" + maxLength + ")" : "") + (nullable ? "" : " NOT NULL");
	}
}
