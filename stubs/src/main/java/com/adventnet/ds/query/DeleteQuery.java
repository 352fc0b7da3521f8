// Stand-in for the host framework's query API (com.adventnet.ds.query): DELETE from one table, optionally through joins.
package com.adventnet.ds.query;

import java.util.List;

public interface DeleteQuery
{
	void setCriteria(Criteria criteria);

	Criteria getCriteria();

	void addJoin(Join join);

	List<Join> getJoins();

	String getTableName();
}
