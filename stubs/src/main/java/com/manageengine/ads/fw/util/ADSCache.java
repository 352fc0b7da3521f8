// Stand-in for the product framework's ADSCache: a thread-safe in-memory map used as a cache.
package com.manageengine.ads.fw.util;

import java.util.concurrent.ConcurrentHashMap;

public class ADSCache<K, V> extends ConcurrentHashMap<K, V>
{
	private static final long serialVersionUID = 1L;
}
