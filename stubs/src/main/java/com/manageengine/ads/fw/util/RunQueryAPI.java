// Stand-in for the product framework's RunQueryAPI: the SQL statement kinds the support query page may
// run, as queries (rows back) or updates (a count back).
package com.manageengine.ads.fw.util;

public class RunQueryAPI
{
	public static final String[] eQTasks = { "SELECT", "WITH", "SHOW", "EXPLAIN", "VALUES" };

	public static final String[] eUTasks = { "UPDATE", "INSERT", "DELETE" };

	private static volatile RunQueryAPI instance = null;

	public static RunQueryAPI getInstance()
	{
		if (instance == null)
		{
			synchronized (RunQueryAPI.class)
			{
				if (instance == null)
				{
					instance = new RunQueryAPI();
				}
			}
		}
		return instance;
	}
}
