// Stand-in for the host framework's persistence API (com.adventnet.persistence): static access to the same Persistence.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;

import java.util.Iterator;
import java.util.List;

public final class DataAccess
{
	private static final PersistenceImpl PERSISTENCE = new PersistenceImpl();

	private DataAccess()
	{
	}

	public static DataObject get(String tableName, Criteria criteria) throws DataAccessException
	{
		return PERSISTENCE.get(tableName, criteria);
	}

	public static DataObject get(SelectQuery query) throws DataAccessException
	{
		return PERSISTENCE.get(query);
	}

	public static DataObject constructDataObject() throws DataAccessException
	{
		return new WritableDataObject();
	}

	public static DataObject add(DataObject dataObject) throws DataAccessException
	{
		return PERSISTENCE.add(dataObject);
	}

	public static DataObject update(DataObject dataObject) throws DataAccessException
	{
		return PERSISTENCE.update(dataObject);
	}

	public static int update(UpdateQuery query) throws DataAccessException
	{
		return PERSISTENCE.update(query);
	}

	public static int update(List<UpdateQuery> queries) throws DataAccessException
	{
		return PERSISTENCE.update(queries);
	}

	public static int delete(DeleteQuery query) throws DataAccessException
	{
		return PERSISTENCE.delete(query);
	}

	public static int delete(Criteria criteria) throws DataAccessException
	{
		return PERSISTENCE.delete(criteria);
	}

	public static int delete(String tableName, Criteria criteria) throws DataAccessException
	{
		return PERSISTENCE.delete(tableName, null, criteria);
	}

	/** Fills the generated (identity or sequence) columns of a row not yet stored. */
	public static void generateValues(Row row) throws DataAccessException
	{
		PersistenceImpl.generateValues(row);
	}

	/** Fills the generated columns of every row of the DataObject not yet stored. */
	public static void fillGeneratedValues(DataObject dataObject) throws DataAccessException
	{
		for (String table : dataObject.getTableNames())
		{
			Iterator it = dataObject.getRows(table);
			while (it.hasNext())
			{
				PersistenceImpl.generateValues((Row) it.next());
			}
		}
	}

	public static void alterTable(AlterTableQuery query) throws DataAccessException
	{
		PERSISTENCE.alterTable(query);
	}

	/** Creates the table; the module name and the (MySQL) create options have no meaning here. */
	public static void createTable(String moduleName, TableDefinition tableDefinition, String createTableOptions) throws DataAccessException
	{
		PersistenceImpl.createTable(tableDefinition);
	}
}
