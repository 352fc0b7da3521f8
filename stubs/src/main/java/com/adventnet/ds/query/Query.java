// Stand-in for the host framework's query API (com.adventnet.ds.query): a query that selects columns.
package com.adventnet.ds.query;

import java.util.List;

public interface Query extends Cloneable
{
	List<Column> getSelectColumns();

	Column getSelectColumn(int index);

	Object clone();
}
