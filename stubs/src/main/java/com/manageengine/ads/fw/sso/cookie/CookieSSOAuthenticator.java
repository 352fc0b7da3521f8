// Stand-in for the host framework's single sign-on authenticator base (ticket carried in a cookie):
// authenticate() runs the product's steps in order, init(ticket), isValidAccount(), postAuthenticate().
package com.manageengine.ads.fw.sso.cookie;

import com.adventnet.persistence.DataObject;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

public abstract class CookieSSOAuthenticator
{
	protected HttpServletRequest request;
	protected DataObject accountDO;
	protected String domainName;

	public abstract void init(Ticket ticket);

	public abstract boolean isValidAccount() throws LoginException;

	public abstract void postAuthenticate() throws Exception;

	/**
	 * Signs in the ticket's user: false for an invalid ticket, a LoginException for an account that
	 * may not sign in.
	 */
	public boolean authenticate(HttpServletRequest request, Ticket ticket) throws Exception
	{
		this.request = request;
		if (ticket == null || !ticket.isValidTicket)
		{
			return false;
		}
		init(ticket);
		if (!isValidAccount())
		{
			return false;
		}
		postAuthenticate();
		return true;
	}

	public DataObject getAccountDO()
	{
		return accountDO;
	}
}
