// Stand-in for the host framework's authentication: the signed-in user of a request (the AaaLogin
// row that signed in). It is also the user principal inside the realm's GenericPrincipal, so the
// host can hand it to AuthUtil.setUserCredential for each request.
package com.adventnet.authentication;

import java.io.Serializable;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Credential implements Principal, Serializable
{
	private static final long serialVersionUID = 1L;

	private final String loginName;

	private final String domainName;

	private final Long userId;

	private final Long loginId;

	private final Long accountId;

	private final List<String> roles;

	public Credential(String loginName, String domainName, Long userId, Long loginId, Long accountId, List<String> roles)
	{
		this.loginName = loginName;
		this.domainName = domainName;
		this.userId = userId;
		this.loginId = loginId;
		this.accountId = accountId;
		this.roles = roles == null ? Collections.<String>emptyList() : Collections.unmodifiableList(new ArrayList<String>(roles));
	}

	/** AaaLogin.NAME */
	@Override
	public String getName()
	{
		return this.loginName;
	}

	public String getLoginName()
	{
		return this.loginName;
	}

	/** AaaLogin.DOMAINNAME */
	public String getDomainName()
	{
		return this.domainName;
	}

	/** AaaUser.USER_ID */
	public Long getUserId()
	{
		return this.userId;
	}

	/** AaaLogin.LOGIN_ID */
	public Long getLoginId()
	{
		return this.loginId;
	}

	/** AaaAccount.ACCOUNT_ID, null when the login has no account row */
	public Long getAccountId()
	{
		return this.accountId;
	}

	/** AaaRole.NAME of the account's AaaAuthorizedRole rows */
	public List<String> getRoles()
	{
		return this.roles;
	}

	@Override
	public String toString()
	{
		return "Credential[" + this.loginName + "@" + this.domainName + ", user " + this.userId + ", login " + this.loginId + "]";
	}
}
