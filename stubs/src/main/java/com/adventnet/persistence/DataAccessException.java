// Stand-in for the host framework's persistence API (com.adventnet.persistence): a database read or write failed.
package com.adventnet.persistence;

public class DataAccessException extends Exception
{
	private static final long serialVersionUID = 1L;

	public DataAccessException(String message)
	{
		super(message);
	}

	public DataAccessException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public DataAccessException(Throwable cause)
	{
		super(cause == null ? null : cause.getMessage(), cause);
	}
}
