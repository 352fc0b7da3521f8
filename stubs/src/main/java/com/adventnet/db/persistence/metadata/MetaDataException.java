// Stand-in for the host framework's schema metadata (com.adventnet.db.persistence.metadata): a catalog look-up or conversion failed.
package com.adventnet.db.persistence.metadata;

public class MetaDataException extends Exception
{
	private static final long serialVersionUID = 1L;

	public MetaDataException(String message)
	{
		super(message);
	}

	public MetaDataException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
