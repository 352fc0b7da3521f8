// Stand-in for the host framework's persistence API (com.adventnet.persistence): rows grouped per table, with the inserts, updates and deletes recorded until persisted.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.Iterator;
import java.util.List;

public interface DataObject extends Cloneable
{
	boolean isEmpty();

	boolean containsTable(String tableName);

	List<String> getTableNames();

	int size(String tableName);

	Iterator getRows(String tableName) throws DataAccessException;

	Iterator getRows(String tableName, Criteria criteria) throws DataAccessException;

	Row getRow(String tableName) throws DataAccessException;

	Row getRow(String tableName, Criteria criteria) throws DataAccessException;

	Row getFirstRow(String tableName) throws DataAccessException;

	Object getFirstValue(String tableName, String columnName) throws DataAccessException;

	Object getValue(String tableName, String columnName, Criteria criteria) throws DataAccessException;

	void addRow(Row row) throws DataAccessException;

	void updateRow(Row row) throws DataAccessException;

	void deleteRow(Row row) throws DataAccessException;

	void deleteRows(String tableName, Criteria criteria) throws DataAccessException;

	void deleteRowsIgnoreFK(String tableName, Criteria criteria) throws DataAccessException;

	void append(DataObject dataObject) throws DataAccessException;

	/** The recorded, not yet persisted operations. */
	List getOperations();

	Object clone();
}
