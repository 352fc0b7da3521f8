// Stand-in for the host framework's query API (com.adventnet.ds.query): a query that cannot be turned into SQL.
package com.adventnet.ds.query;

public class QueryConstructionException extends Exception
{
	private static final long serialVersionUID = 1L;

	public QueryConstructionException(String message)
	{
		super(message);
	}

	public QueryConstructionException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
