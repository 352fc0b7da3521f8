// Stand-in for the host framework's login authenticator base: the sign-in realm creates the product's
// authenticator, hands it the login form (init) and calls authenticate(); on success accountDO holds
// the signed-in account's Aaa rows.
package com.manageengine.ads.fw.authentication;

import com.adventnet.persistence.DataObject;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

public abstract class ADSAuthenticator
{
	protected HttpServletRequest request;
	protected String loginName;
	protected String password;
	protected String serviceName;
	protected String domainName;
	protected DataObject accountDO;

	/**
	 * The login form: user name, password, service ("System") and the chosen domain.
	 */
	public void init(HttpServletRequest request, String loginName, String password, String serviceName, String domainName)
	{
		this.request = request;
		this.loginName = loginName;
		this.password = password;
		this.serviceName = serviceName;
		this.domainName = domainName;
	}

	/**
	 * True when the credentials are valid; a LoginException carries the reason (an i18n key) when not.
	 */
	public abstract boolean authenticate() throws LoginException;

	public DataObject getAccountDO()
	{
		return accountDO;
	}

	public String getLoginName()
	{
		return loginName;
	}
}
