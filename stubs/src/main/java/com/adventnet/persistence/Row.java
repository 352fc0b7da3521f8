// Stand-in for the host framework's persistence API (com.adventnet.persistence): one row of a table; column names match case-insensitively.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.io.Serializable;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Row implements Cloneable, Serializable
{
	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = Logger.getLogger(Row.class.getName());

	public static final int OPERATION_NONE = -1;
	public static final int OPERATION_INSERT = 1;
	public static final int OPERATION_UPDATE = 2;
	public static final int OPERATION_DELETE = 3;

	private final String tableName;
	/** upper-case column name to value */
	private LinkedHashMap<String, Object> values = new LinkedHashMap<>();
	/** values as last read from or written to the database; null for a row not yet stored */
	private LinkedHashMap<String, Object> original;
	private LinkedHashSet<String> changed = new LinkedHashSet<>();
	private int operationIndex = OPERATION_NONE;

	public Row(String tableName)
	{
		this.tableName = tableName;
	}

	private static String key(String column)
	{
		return column.toUpperCase();
	}

	public String getTableName()
	{
		return tableName;
	}

	public String getOriginalTableName()
	{
		return tableName;
	}

	public void set(String column, Object value)
	{
		String k = key(column);
		values.put(k, value);
		changed.add(k);
	}

	/** Sets the column at a 1-based position of the table. */
	public void set(int columnIndex, Object value)
	{
		set(columnAt(columnIndex), value);
	}

	/**
	 * The column's value. For a row not yet stored, a column whose value the database generates
	 * (identity or sequence) gets its next value here, so the key can be used before the row is
	 * written.
	 */
	public Object get(String column)
	{
		String k = key(column);
		if (values.containsKey(k))
		{
			return values.get(k);
		}
		if (original == null)
		{
			ColumnDefinition cd = definition(column);
			if (cd != null && cd.getUniqueValueGeneration() != null)
			{
				try
				{
					Object v = PersistenceImpl.nextValue(cd);
					values.put(k, v);
					changed.add(k);
					return v;
				}
				catch (Exception e)
				{
					LOGGER.log(Level.WARNING, "Cannot generate " + tableName + "." + column, e);
				}
			}
		}
		return null;
	}

	/** The value at a 1-based position of the table. */
	public Object get(int columnIndex)
	{
		return get(columnAt(columnIndex));
	}

	private String columnAt(int columnIndex)
	{
		TableDefinition td = MetaDataUtil.lookup(tableName);
		if (td != null && columnIndex >= 1 && columnIndex <= td.getColumnList().size())
		{
			return td.getColumnList().get(columnIndex - 1).getColumnName();
		}
		return new ArrayList<>(values.keySet()).get(columnIndex - 1);
	}

	private ColumnDefinition definition(String column)
	{
		TableDefinition td = MetaDataUtil.lookup(tableName);
		return td == null ? null : td.getColumnDefinitionByName(column);
	}

	/** The table's column names (from the catalog; the set columns when the table is unknown). */
	public List getColumns()
	{
		TableDefinition td = MetaDataUtil.lookup(tableName);
		if (td != null)
		{
			return td.getColumnNames();
		}
		return new ArrayList<>(values.keySet());
	}

	/** The value as the database held it when the row was read (the current value for a new row). */
	public Object getOriginalValue(String column)
	{
		return original == null ? values.get(key(column)) : original.get(key(column));
	}

	/** java.sql.Types type of the column. */
	public int getColumnType(String column)
	{
		ColumnDefinition cd = definition(column);
		return cd == null ? Types.OTHER : cd.getSQLType();
	}

	/** The last change recorded for the row in a DataObject: 1 insert, 2 update, 3 delete, -1 none. */
	public int getOperationIndex()
	{
		return operationIndex;
	}

	void setOperationIndex(int operationIndex)
	{
		this.operationIndex = operationIndex;
	}

	boolean isNew()
	{
		return original == null;
	}

	/** Column names with values (upper case) in the order they were set. */
	public Set<String> getValueColumns()
	{
		return values.keySet();
	}

	boolean hasValue(String column)
	{
		return values.containsKey(key(column));
	}

	Map<String, Object> values()
	{
		return values;
	}

	Map<String, Object> originalValues()
	{
		return original;
	}

	Set<String> changedColumns()
	{
		return changed;
	}

	/** A value read from the database. */
	void load(String column, Object value)
	{
		values.put(key(column), value);
		if (original == null)
		{
			original = new LinkedHashMap<>();
		}
		original.put(key(column), value);
	}

	/** The row now matches the database. */
	void markStored()
	{
		original = new LinkedHashMap<>(values);
		changed.clear();
	}

	@Override
	public Row clone()
	{
		try
		{
			Row r = (Row) super.clone();
			r.values = new LinkedHashMap<>(values);
			r.original = original == null ? null : new LinkedHashMap<>(original);
			r.changed = new LinkedHashSet<>(changed);
			return r;
		}
		catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString()
	{
		return "<" + tableName + " " + values + ">";
	}
}
