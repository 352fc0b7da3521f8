// Stand-in for the product framework's on-premise cache: named objects kept in this server's memory.
// The product may subclass it (the "cacheImpl" plug-in of ADSPlugins), e.g. to add expiry.
package com.manageengine.ads.fw.onpremise.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OnPremCacheImpl
{
	private final Map<String, Object> cache = new ConcurrentHashMap<String, Object>();

	public Object get(String cacheName)
	{
		return cache.get(cacheName);
	}

	public void put(String cacheName, Object obj)
	{
		if (obj == null)
		{
			cache.remove(cacheName);
		}
		else
		{
			cache.put(cacheName, obj);
		}
	}

	/**
	 * Stores the object; the time-out (seconds), write-through and per-user flags are the
	 * subclass's to honour.
	 */
	public void put(String cacheName, Object obj, Long timeOut, Boolean writeThroughCacheEnabled, boolean isUserBased)
	{
		put(cacheName, obj);
	}

	public void removeCache(String cacheName)
	{
		cache.remove(cacheName);
	}
}
