// Stand-in for the host framework's request-security layer: the lock a client gets after exceeding a
// URL's fixed-window throttle limit, held for a lock period.
package com.adventnet.iam.security;

public class FixedWindowAccessInfoLock
{
	private final long lockPeriodInMillis;

	public FixedWindowAccessInfoLock(long lockPeriodInMillis)
	{
		this.lockPeriodInMillis = lockPeriodInMillis;
	}

	public long getLockPeriodInMillis()
	{
		return this.lockPeriodInMillis;
	}
}
