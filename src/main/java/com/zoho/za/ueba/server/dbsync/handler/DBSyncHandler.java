package com.zoho.za.ueba.server.dbsync.handler;

import com.manageengine.ads.fw.dbsync.DBSynchronizer;
import com.manageengine.ads.fw.domain.ADSDomainHandler;
import com.zoho.za.ueba.common.api.log.LogWriter;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

/**
 * Pushes the changes published for DB sync to the subscribing servers on demand, and keeps the
 * domain controller lists that published domain rows carry.
 */
public class DBSyncHandler
{
	private static final Object SYNC_LOCK = new Object();

	/**
	 * Domain name to its domain controllers, filled on first use and emptied by each sync.
	 */
	private static final Map<String, List<String>> DC_CACHE = new ConcurrentHashMap<>();

	private DBSyncHandler()
	{
	}

	/**
	 * Syncs with the subscribers now, e.g. after technicians or mail settings change. With
	 * waitForCompletion false the sync runs on its own thread and the caller returns at once. Syncs
	 * never overlap; a failure is only logged.
	 */
	public static void synchronizeNow(String reason, boolean waitForCompletion)
	{
		Runnable sync = () -> {
			// Both the blocking and the threaded path take this one static lock. Syncs run one at
			// a time, and a waiting caller blocks behind any running sync.
			synchronized (SYNC_LOCK)
			{
				try
				{
					LogWriter.DBSYNC.log(Level.INFO, "DB sync started: {0}", reason);
					// Domain rows published from here on read fresh controller lists.
					DC_CACHE.clear();
					DBSynchronizer.syncWithSubscribers();
					LogWriter.DBSYNC.log(Level.INFO, "DB sync completed: {0}", reason);
				}
				catch (Exception e)
				{
					LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
				}
			}
		};
		if (waitForCompletion)
		{
			// This runs on the caller's thread, and any failure is logged, not thrown.
			sync.run();
		}
		else
		{
			new Thread(sync, "DBSync-" + reason).start();
		}
	}

	/**
	 * The domain's controllers, from the cache or else from the domain handler. Gives null when
	 * none are known, so the caller can look them up its own way.
	 */
	public static List<String> getDCCache(String domainName)
	{
		// ConcurrentHashMap.get throws on a null key, hence this check first.
		if (domainName == null)
		{
			return null;
		}
		List<String> dcList = DC_CACHE.get(domainName);
		if (dcList == null)
		{
			try
			{
				dcList = ADSDomainHandler.getDCList(domainName);
			}
			catch (Exception e)
			{
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			}
			// An empty or failed lookup is not cached, so the next call asks the domain handler
			// again.
			if (dcList == null || dcList.isEmpty())
			{
				return null;
			}
			// Two callers may both miss and fetch. The later put wins, and both get a list.
			DC_CACHE.put(domainName, dcList);
		}
		return dcList;
	}
}
