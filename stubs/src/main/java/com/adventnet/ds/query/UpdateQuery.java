// Stand-in for the host framework's query API (com.adventnet.ds.query): UPDATE of one table, optionally through joins.
package com.adventnet.ds.query;

import java.util.List;
import java.util.Map;

public interface UpdateQuery
{
	void setUpdateColumn(String columnName, Object value);

	void setCriteria(Criteria criteria);

	Criteria getCriteria();

	void addJoin(Join join);

	List<Join> getJoins();

	String getTableName();

	Map<String, Object> getUpdateColumns();
}
