// Stand-in for the host framework's authentication: a password change refused (wrong old password,
// unknown account). LoginAction recognises it by this class name and shows its message.
package com.adventnet.authentication;

public class PasswordException extends Exception
{
	private static final long serialVersionUID = 1L;

	public PasswordException(String message)
	{
		super(message);
	}
}
