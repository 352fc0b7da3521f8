// Stand-in for the host framework's persistence API (com.adventnet.persistence): reads DataObjects and writes rows, queries and schema changes.
package com.adventnet.persistence;

import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;

import java.util.List;

public interface Persistence
{
	DataObject get(SelectQuery query) throws DataAccessException;

	DataObject get(String tableName, Criteria criteria) throws DataAccessException;

	DataObject get(List tableNames, Criteria criteria) throws DataAccessException;

	DataObject get(List tableNames, List outerJoinTableNames, Criteria criteria) throws DataAccessException;

	DataObject constructDataObject() throws DataAccessException;

	DataObject add(DataObject dataObject) throws DataAccessException;

	DataObject update(DataObject dataObject) throws DataAccessException;

	int update(UpdateQuery query) throws DataAccessException;

	int delete(DeleteQuery query) throws DataAccessException;

	int delete(Criteria criteria) throws DataAccessException;

	void alterTable(AlterTableQuery query) throws DataAccessException;

	void dropTable(String tableName) throws DataAccessException;
}
