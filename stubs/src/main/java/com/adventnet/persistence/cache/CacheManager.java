// Stand-in for the host framework's persistence cache (com.adventnet.persistence.cache): holds the cache repository in use.
package com.adventnet.persistence.cache;

public final class CacheManager
{
	private static volatile CacheRepository cacheRepository;

	private CacheManager()
	{
	}

	public static void setCacheRepository(CacheRepository repository)
	{
		cacheRepository = repository;
	}

	public static CacheRepository getCacheRepository()
	{
		return cacheRepository;
	}
}
