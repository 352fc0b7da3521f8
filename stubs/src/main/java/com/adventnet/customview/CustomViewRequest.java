// Stand-in for the host framework's custom views: a request to run a view, here the select query
// that defines it.
package com.adventnet.customview;

import com.adventnet.ds.query.SelectQuery;

public class CustomViewRequest
{
	private final SelectQuery selectQuery;

	public CustomViewRequest(SelectQuery selectQuery)
	{
		this.selectQuery = selectQuery;
	}

	public SelectQuery getSelectQuery()
	{
		return this.selectQuery;
	}
}
