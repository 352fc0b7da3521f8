// Stand-in for the host framework's Tomcat realm. During a form sign-in the host's form authenticator
// hands it the product's sign-in authenticator (PRODUCT_SIGN_IN), which decides the user name and the
// password the realm was given; the principal is then that of the account it accepted. Otherwise the
// realm checks a user name and password against the Aaa* tables (AuthDBUtil, AuthUtil) itself.
// "DOMAIN\name" restricts the look-up to that AaaLogin.DOMAINNAME;
// a plain name is looked up in every domain and the first login whose stored password matches wins.
// A disabled user or a locked or deactivated account is refused. The returned GenericPrincipal holds
// the account's AaaRole names as roles and a Credential as its user principal.
package com.adventnet.authentication.realm;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.BiFunction;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.catalina.realm.GenericPrincipal;
import org.apache.catalina.realm.RealmBase;

public class CustomJAASRealm extends RealmBase
{
	private static final Logger LOGGER = Logger.getLogger(CustomJAASRealm.class.getName());

	/**
	 * Set by the host's form authenticator while it serves a sign-in on this thread: the product's
	 * authenticator applied to the user name and password, giving the accepted account's rows, or
	 * null when it refuses.
	 */
	public static final ThreadLocal<BiFunction<String, String, DataObject>> PRODUCT_SIGN_IN = new ThreadLocal<BiFunction<String, String, DataObject>>();

	@Override
	public Principal authenticate(String username, String password)
	{
		if (username == null || password == null)
		{
			return null;
		}
		try
		{
			BiFunction<String, String, DataObject> productSignIn = PRODUCT_SIGN_IN.get();
			if (productSignIn != null)
			{
				DataObject accountDO = productSignIn.apply(username, password);
				return accountDO == null ? null : findPrincipal(accountDO, username, null, false);
			}
			return findPrincipal(username, password, true);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Authentication of " + username + " failed", e);
			return null;
		}
	}

	/**
	 * The principal of the user without a password check (used by Tomcat for already-established
	 * identities).
	 */
	@Override
	protected Principal getPrincipal(String username)
	{
		try
		{
			return findPrincipal(username, null, false);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Look-up of " + username + " failed", e);
			return null;
		}
	}

	/**
	 * Stored passwords are salted hashes, never handed out.
	 */
	@Override
	protected String getPassword(String username)
	{
		return null;
	}

	private GenericPrincipal findPrincipal(String username, String password, boolean checkPassword) throws Exception
	{
		String loginName = username;
		String domainName = null;
		int slash = username.lastIndexOf('\\');
		if (slash >= 0)
		{
			domainName = username.substring(0, slash);
			loginName = username.substring(slash + 1);
		}
		return findPrincipal(AuthDBUtil.getAccountDO(loginName, null, domainName), username, password, checkPassword);
	}

	private GenericPrincipal findPrincipal(DataObject accountDO, String username, String password, boolean checkPassword) throws Exception
	{
		if (accountDO.isEmpty())
		{
			return null;
		}
		Iterator<?> logins = accountDO.getRows("AaaLogin");
		while (logins.hasNext())
		{
			Row login = (Row) logins.next();
			Object loginId = login.get("LOGIN_ID");
			Object userId = login.get("USER_ID");
			Row account = accountDO.getRow("AaaAccount", new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
			Object accountId = account == null ? null : account.get("ACCOUNT_ID");
			if (checkPassword)
			{
				Row passwordRow = accountId == null ? null : accountDO.getRow("AaaPassword", new Criteria(Column.getColumn("AaaPassword", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
				if (!AuthUtil.isPasswordMatching(passwordRow, password))
				{
					continue;
				}
			}
			Row userStatus = accountDO.getRow("AaaUserStatus", new Criteria(Column.getColumn("AaaUserStatus", "USER_ID"), userId, QueryConstants.EQUAL));
			if (userStatus != null && "DISABLED".equalsIgnoreCase(String.valueOf(userStatus.get("STATUS"))))
			{
				LOGGER.info("Sign-in refused: the user " + username + " is disabled");
				return null;
			}
			Row accountStatus = accountId == null ? null : accountDO.getRow("AaaAccountStatus", new Criteria(Column.getColumn("AaaAccountStatus", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
			if (accountStatus != null)
			{
				String status = String.valueOf(accountStatus.get("STATUS"));
				if ("LOCKED".equalsIgnoreCase(status) || "DEACTIVATED".equalsIgnoreCase(status))
				{
					LOGGER.info("Sign-in refused: the account of " + username + " is " + status);
					return null;
				}
			}
			List<String> roles = new ArrayList<String>();
			if (accountId != null)
			{
				try
				{
					roles = AuthDBUtil.getRoleNames(toLong(accountId));
				}
				catch (Exception e)
				{
					LOGGER.log(Level.FINE, "No roles read for " + username, e);
				}
			}
			String name = (String) login.get("NAME");
			Credential credential = new Credential(name, (String) login.get("DOMAINNAME"), toLong(userId), toLong(loginId), toLong(accountId), roles);
			return new GenericPrincipal(name, null, roles, credential);
		}
		return null;
	}

	private static Long toLong(Object value)
	{
		if (value == null)
		{
			return null;
		}
		return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : Long.valueOf(value.toString());
	}
}
