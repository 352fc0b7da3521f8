// Stand-in for the product framework's CacheHandler: the framework's cache, served by the product's
// cache plug-in ("cacheImpl" of ADSPlugins), else by a plain OnPremCacheImpl.
package com.manageengine.ads.fw.common.cache;

import com.manageengine.ads.fw.onpremise.cache.OnPremCacheImpl;
import com.manageengine.ads.fw.util.ADSPlugins;

public class CacheHandler
{
	private static volatile OnPremCacheImpl cache = null;

	private static OnPremCacheImpl getCache()
	{
		if (cache == null)
		{
			synchronized (CacheHandler.class)
			{
				if (cache == null)
				{
					Object plugin = ADSPlugins.getPlugin("cacheImpl");
					cache = plugin instanceof OnPremCacheImpl ? (OnPremCacheImpl) plugin : new OnPremCacheImpl();
				}
			}
		}
		return cache;
	}

	/**
	 * Keeps the value under the key for timeOut seconds.
	 */
	public static void put(String key, Object value, Long timeOut)
	{
		getCache().put(key, value, timeOut, Boolean.FALSE, false);
	}

	/**
	 * The value under the key, or null (also once it has expired).
	 */
	public static Object get(String key)
	{
		return getCache().get(key);
	}
}
