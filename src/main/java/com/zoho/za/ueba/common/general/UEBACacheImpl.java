/*
 * Adds per-name expiry to the inherited cache. Expiry times are kept in a side map and checked on
 * read; an expired entry is dropped from both maps and reported as null. Entries stored without a
 * timeout never expire here.
 */
package com.zoho.za.ueba.common.general;

import com.manageengine.ads.fw.onpremise.cache.OnPremCacheImpl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UEBACacheImpl extends OnPremCacheImpl
{
    private final Map<String, Long> timeOuts = new ConcurrentHashMap<>();

    @Override
    public Object get(String cacheName)
    {
        if (timeOuts.containsKey(cacheName))
        {
            if (timeOuts.get(cacheName) <= System.currentTimeMillis())
            {
                if (timeOuts.get(cacheName) <= System.currentTimeMillis())
                {
                    super.removeCache(cacheName);
                    timeOuts.remove(cacheName);
                }
                return null;
            }
        }
        return super.get(cacheName);
    }

    public void put(String cacheName, Object obj, Long timeOut)
    {
        // timeOut is in seconds and must be non-null, since unboxing null throws; 60 gives an
        // expiry of now + 60000 ms.
        timeOuts.put(cacheName, System.currentTimeMillis() + (timeOut * 1000));
        super.put(cacheName, obj);
    }

    @Override
    public void put(String cacheName, Object obj, Long timeOut, Boolean writeThroughCacheEnabled, boolean isUserBased)
    {
        timeOuts.put(cacheName, System.currentTimeMillis() + (timeOut * 1000));
        super.put(cacheName, obj, timeOut, writeThroughCacheEnabled, isUserBased);
    }
}
