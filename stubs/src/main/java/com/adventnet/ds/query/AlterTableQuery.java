// Stand-in for the host framework's query API (com.adventnet.ds.query): ALTER TABLE (add, drop, modify column, rename table).
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.ColumnDefinition;

import java.util.List;

public interface AlterTableQuery
{
	void addColumn(ColumnDefinition columnDefinition);

	void removeColumn(String columnName);

	void modifyColumn(String columnName, ColumnDefinition columnDefinition);

	void renameTable(String newTableName);

	String getTableName();

	/** The recorded changes in order: {"ADD", ColumnDefinition}, {"DROP", name}, {"MODIFY", name, ColumnDefinition}, {"RENAME", name}. */
	List<Object[]> getOperations();
}
