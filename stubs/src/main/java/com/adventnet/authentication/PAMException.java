// Stand-in for the host framework's authentication: a sign-in that failed for a reason other than a
// wrong password (database error, unknown password algorithm). The message is an i18n key.
package com.adventnet.authentication;

import javax.security.auth.login.LoginException;

public class PAMException extends LoginException
{
	private static final long serialVersionUID = 1L;

	public PAMException(String message)
	{
		super(message);
	}

	public PAMException(String message, Exception cause)
	{
		super(message);
		initCause(cause);
	}
}
