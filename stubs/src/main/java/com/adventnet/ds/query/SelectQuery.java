// Stand-in for the host framework's query API (com.adventnet.ds.query): a SELECT over a table, joins, criteria, grouping, sort and range.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery extends Query
{
	void addSelectColumn(Column column);

	void addSelectColumns(List<Column> columns);

	void addJoin(Join join);

	void setCriteria(Criteria criteria);

	Criteria getCriteria();

	void addSortColumn(SortColumn sortColumn);

	void addSortColumn(SortColumn sortColumn, int index);

	void addSortColumns(List<SortColumn> sortColumns);

	List<SortColumn> getSortColumns();

	void removeSortColumn(SortColumn sortColumn);

	void setRange(Range range);

	Range getRange();

	void setGroupByClause(GroupByClause groupByClause);

	GroupByClause getGroupByClause();

	List<Table> getTableList();

	List<Join> getJoins();
}
