// Stand-in for the host framework's request-security layer: a request refused by the security checks.
// The filter that refuses it stores it as the request attribute named after this class, with an
// error code such as URL_FIXED_THROTTLES_LIMIT_EXCEEDED and, for throttling, the lock.
package com.adventnet.iam.security;

public class IAMSecurityException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	private final String errorCode;

	private final transient FixedWindowAccessInfoLock accessInfoLock;

	public IAMSecurityException(String errorCode)
	{
		this(errorCode, null);
	}

	public IAMSecurityException(String errorCode, FixedWindowAccessInfoLock accessInfoLock)
	{
		super(errorCode);
		this.errorCode = errorCode;
		this.accessInfoLock = accessInfoLock;
	}

	public String getErrorCode()
	{
		return this.errorCode;
	}

	public FixedWindowAccessInfoLock getAccessInfoLock()
	{
		return this.accessInfoLock;
	}

	@Override
	public String toString()
	{
		return "IAMSecurityException[" + this.errorCode + "]";
	}
}
