// Stand-in for the host framework's persistence cache (com.adventnet.persistence.cache): a cache of read results.
package com.adventnet.persistence.cache;

public interface CacheRepository
{
	/** maxSize below 0 means unbounded; enabled false turns the cache off. */
	void initialize(int maxSize, boolean enabled);

	boolean isEnabled();
}
