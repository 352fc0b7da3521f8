// Stand-in for the host framework's persistence cache (com.adventnet.persistence.cache): the cache settings; this persistence reads the database every time, so nothing is cached.
package com.adventnet.persistence.cache;

public class CacheRepositoryImpl implements CacheRepository
{
	private int maxSize = -1;
	private boolean enabled;

	@Override
	public void initialize(int maxSize, boolean enabled)
	{
		this.maxSize = maxSize;
		this.enabled = enabled;
	}

	@Override
	public boolean isEnabled()
	{
		return enabled;
	}

	public int getMaxSize()
	{
		return maxSize;
	}
}
