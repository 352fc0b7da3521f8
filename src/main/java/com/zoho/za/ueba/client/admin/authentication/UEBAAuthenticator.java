package com.zoho.za.ueba.client.admin.authentication;

import javax.security.auth.login.LoginException;

/**
 * <p>
 * Authenticator that delegates to {@link UEBAADAuthentication#authenticate()}.
 * </p>
 */
public class UEBAAuthenticator extends UEBAADAuthentication{
	/**
	 * Calls the parent unchanged, so behaviour matches UEBAADAuthentication.
	 */
	@Override
	public boolean authenticate() throws LoginException {
		return super.authenticate();
	}

}
