// Stand-in for the host framework's query API (com.adventnet.ds.query): UNION of two queries, sortable and ranged as a whole.
package com.adventnet.ds.query;

public interface UnionQuery extends Query
{
	void addSortColumn(SortColumn sortColumn);

	void setRange(Range range);
}
