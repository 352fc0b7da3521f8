// Stand-in for the host framework's persistence API (com.adventnet.persistence): the DataObject; table names match case-insensitively.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WritableDataObject implements DataObject
{
	/** One recorded change: insert, update or delete of a row. */
	public static final class ActionInfo
	{
		private final String operation;
		private final Row row;

		ActionInfo(String operation, Row row)
		{
			this.operation = operation;
			this.row = row;
		}

		public String getOperation()
		{
			return operation;
		}

		public Row getRow()
		{
			return row;
		}

		@Override
		public String toString()
		{
			return operation + " " + row;
		}
	}

	/** lower-case table name to its rows */
	private LinkedHashMap<String, List<Row>> tables = new LinkedHashMap<>();
	/** lower-case table name to the name as first written */
	private LinkedHashMap<String, String> tableNames = new LinkedHashMap<>();
	private List<ActionInfo> actions = new ArrayList<>();

	public WritableDataObject()
	{
	}

	private List<Row> list(String tableName)
	{
		List<Row> l = tables.get(tableName.toLowerCase());
		return l == null ? new ArrayList<>() : l;
	}

	private List<Row> listForAdd(String tableName)
	{
		String k = tableName.toLowerCase();
		tableNames.putIfAbsent(k, tableName);
		return tables.computeIfAbsent(k, x -> new ArrayList<>());
	}

	/** A row read from the database, not recorded as a change; rows with the same key are kept once. */
	void addStoredRow(Row row)
	{
		listForAdd(row.getTableName()).add(row);
	}

	@Override
	public boolean isEmpty()
	{
		for (List<Row> l : tables.values())
		{
			if (!l.isEmpty())
			{
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean containsTable(String tableName)
	{
		return !list(tableName).isEmpty();
	}

	@Override
	public List<String> getTableNames()
	{
		List<String> names = new ArrayList<>();
		for (Map.Entry<String, List<Row>> e : tables.entrySet())
		{
			if (!e.getValue().isEmpty())
			{
				names.add(tableNames.get(e.getKey()));
			}
		}
		return names;
	}

	/** The table's rows, counting those deleted in this DataObject until it is written. */
	@Override
	public int size(String tableName)
	{
		int deleted = 0;
		for (ActionInfo a : actions)
		{
			deleted += a.operation.equals("delete") && a.row.getTableName().equalsIgnoreCase(tableName) ? 1 : 0;
		}
		return list(tableName).size() + deleted;
	}

	private List<Row> matching(String tableName, Criteria criteria) throws DataAccessException
	{
		List<Row> out = new ArrayList<>();
		for (Row r : list(tableName))
		{
			if (RowMatcher.matches(r, criteria))
			{
				out.add(r);
			}
		}
		return out;
	}

	@Override
	public Iterator getRows(String tableName) throws DataAccessException
	{
		return new ArrayList<>(list(tableName)).iterator();
	}

	@Override
	public Iterator getRows(String tableName, Criteria criteria) throws DataAccessException
	{
		return matching(tableName, criteria).iterator();
	}

	@Override
	public Row getRow(String tableName) throws DataAccessException
	{
		List<Row> l = list(tableName);
		return l.isEmpty() ? null : l.get(0);
	}

	@Override
	public Row getRow(String tableName, Criteria criteria) throws DataAccessException
	{
		for (Row r : list(tableName))
		{
			if (RowMatcher.matches(r, criteria))
			{
				return r;
			}
		}
		return null;
	}

	@Override
	public Row getFirstRow(String tableName) throws DataAccessException
	{
		return getRow(tableName);
	}

	@Override
	public Object getFirstValue(String tableName, String columnName) throws DataAccessException
	{
		Row r = getRow(tableName);
		return r == null ? null : r.get(columnName);
	}

	@Override
	public Object getValue(String tableName, String columnName, Criteria criteria) throws DataAccessException
	{
		Row r = getRow(tableName, criteria);
		return r == null ? null : r.get(columnName);
	}

	private ActionInfo actionOf(Row row)
	{
		for (ActionInfo a : actions)
		{
			if (a.row == row)
			{
				return a;
			}
		}
		return null;
	}

	private boolean holds(Row row)
	{
		for (Row r : list(row.getTableName()))
		{
			if (r == row)
			{
				return true;
			}
		}
		return false;
	}

	/** The held row with the same primary key as the given one, or null. */
	private Row sameKey(Row row)
	{
		TableDefinition td = MetaDataUtil.lookup(row.getTableName());
		PrimaryKeyDefinition pk = td == null ? null : td.getPrimaryKey();
		if (pk == null || pk.getColumnList().isEmpty())
		{
			return null;
		}
		for (Row r : list(row.getTableName()))
		{
			boolean same = true;
			for (String col : pk.getColumnList())
			{
				if (!row.hasValue(col) || !r.hasValue(col) || !RowMatcher.equal(r.get(col), row.get(col), true))
				{
					same = false;
					break;
				}
			}
			if (same)
			{
				return r;
			}
		}
		return null;
	}

	@Override
	public void addRow(Row row) throws DataAccessException
	{
		if (row == null)
		{
			throw new DataAccessException("Cannot add a null row");
		}
		if (holds(row))
		{
			return;
		}
		listForAdd(row.getTableName()).add(row);
		if (row.isNew())
		{
			actions.add(new ActionInfo("insert", row));
			row.setOperationIndex(Row.OPERATION_INSERT);
		}
	}

	@Override
	public void updateRow(Row row) throws DataAccessException
	{
		if (row == null)
		{
			throw new DataAccessException("Cannot update a null row");
		}
		if (!holds(row))
		{
			Row same = sameKey(row);
			if (same != null && same != row)
			{
				// the given row replaces the held row with the same key
				List<Row> l = list(row.getTableName());
				l.set(l.indexOf(same), row);
				ActionInfo a = actionOf(same);
				if (a != null)
				{
					actions.set(actions.indexOf(a), new ActionInfo(a.operation, row));
					if (a.operation.equals("insert"))
					{
						return;
					}
				}
			}
			else
			{
				listForAdd(row.getTableName()).add(row);
			}
		}
		ActionInfo a = actionOf(row);
		if (a != null && (a.operation.equals("insert") || a.operation.equals("update")))
		{
			return;
		}
		actions.add(new ActionInfo("update", row));
		row.setOperationIndex(Row.OPERATION_UPDATE);
	}

	@Override
	public void deleteRow(Row row) throws DataAccessException
	{
		if (row == null)
		{
			return;
		}
		Row found = holds(row) ? row : sameKey(row);
		final Row held = found == null ? row : found;
		List<Row> l = tables.get(held.getTableName().toLowerCase());
		if (l != null)
		{
			l.removeIf(r -> r == held || r == row);
		}
		ActionInfo a = actionOf(held);
		if (a != null)
		{
			actions.remove(a);
			if (a.operation.equals("insert"))
			{
				held.setOperationIndex(Row.OPERATION_NONE);
				return;
			}
		}
		if (!held.isNew() || held != row || !row.getValueColumns().isEmpty())
		{
			actions.add(new ActionInfo("delete", held));
			held.setOperationIndex(Row.OPERATION_DELETE);
		}
	}

	@Override
	public void deleteRows(String tableName, Criteria criteria) throws DataAccessException
	{
		for (Row r : matching(tableName, criteria))
		{
			deleteRow(r);
		}
	}

	@Override
	public void deleteRowsIgnoreFK(String tableName, Criteria criteria) throws DataAccessException
	{
		deleteRows(tableName, criteria);
	}

	@Override
	public void append(DataObject dataObject) throws DataAccessException
	{
		if (dataObject == null || dataObject == this)
		{
			return;
		}
		WritableDataObject other = (WritableDataObject) dataObject;
		for (Map.Entry<String, List<Row>> e : other.tables.entrySet())
		{
			List<Row> mine = listForAdd(other.tableNames.get(e.getKey()));
			for (Row r : e.getValue())
			{
				if (!mine.contains(r))
				{
					mine.add(r);
				}
			}
		}
		for (ActionInfo a : other.actions)
		{
			if (actionOf(a.row) == null)
			{
				actions.add(a);
			}
		}
	}

	@Override
	public List getOperations()
	{
		return new ArrayList<>(actions);
	}

	List<ActionInfo> actions()
	{
		return actions;
	}

	/** Drops the recorded operations of one kind: "insert", "update" or "delete". */
	public void removeActionsFor(String operation)
	{
		actions.removeIf(a -> a.operation.equalsIgnoreCase(operation));
	}

	@Override
	public Object clone()
	{
		WritableDataObject d = new WritableDataObject();
		IdentityHashMap<Row, Row> copies = new IdentityHashMap<>();
		for (Map.Entry<String, List<Row>> e : tables.entrySet())
		{
			List<Row> l = new ArrayList<>();
			for (Row r : e.getValue())
			{
				Row c = r.clone();
				copies.put(r, c);
				l.add(c);
			}
			d.tables.put(e.getKey(), l);
		}
		d.tableNames = new LinkedHashMap<>(tableNames);
		for (ActionInfo a : actions)
		{
			Row c = copies.get(a.row);
			d.actions.add(new ActionInfo(a.operation, c != null ? c : a.row.clone()));
		}
		return d;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder("<DataObject");
		for (Map.Entry<String, List<Row>> e : tables.entrySet())
		{
			sb.append("\n ").append(tableNames.get(e.getKey())).append(": ").append(e.getValue());
		}
		if (!actions.isEmpty())
		{
			sb.append("\n operations: ").append(actions);
		}
		return sb.append(">").toString();
	}
}
