package com.zoho.za.ueba.common.api.querygenerator;

import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.db.dbmanager.ChangeDBServer;

/**
 * Hands out the QueryGenerator of the database the server runs on (ChangeDBServer.getActiveDB).
 */
public class QueryGeneratorFactory
{
	/**
	 * The field is volatile so that a thread which sees a non-null instance under double-checked
	 * locking also sees it fully built.
	 */
	private static volatile QueryGeneratorFactory instance = null;

	private final QueryGenerator queryGenerator;

	private QueryGeneratorFactory()
	{
		// This value is kept when the active database cannot be read.
		String activeDB = "postgres";
		try
		{
			activeDB = ChangeDBServer.getActiveDB();
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		if (!"postgres".equals(activeDB))
		{
			// Only PostgreSQL is supported by this build; its SQL is used for any other setting.
			LogWriter.GENERAL.warning("QueryGeneratorFactory: no query generator for " + activeDB + ", using PostgreSQL");
		}
		queryGenerator = new PostgresQueryGenerator();
	}

	public static QueryGeneratorFactory getInstance()
	{
		if (instance == null)
		{
			synchronized (QueryGeneratorFactory.class)
			{
				// Checked again under the lock, so two first callers still build only one
				// instance.
				if (instance == null)
				{
					instance = new QueryGeneratorFactory();
				}
			}
		}
		return instance;
	}

	public QueryGenerator getQueryGenerator()
	{
		return queryGenerator;
	}
}
