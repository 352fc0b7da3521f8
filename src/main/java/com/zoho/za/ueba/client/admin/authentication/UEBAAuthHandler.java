package com.zoho.za.ueba.client.admin.authentication;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.jni.ADSNativeHandler;
import com.zoho.za.ueba.common.api.log.LogWriter;

import java.util.ArrayList;
import java.util.Properties;

import javax.naming.AuthenticationException;
import javax.security.auth.login.LoginException;

/**
 * Sign-in checks shared by the login form and the single sign-on authenticators: reading a
 * product account (the Aaa* tables), checking that it may sign in, finding a directory user by
 * its user principal name, and checking a domain user's password against a domain controller.
 */
public class UEBAAuthHandler
{
	/**
	 * These are the keys of each entry that getLoginUserDetails returns.
	 */
	private static final String[] USER_ATTRIBUTES = { "sAMAccountName", "userPrincipalName", "distinguishedName" };

	private UEBAAuthHandler()
	{
	}

	/**
	 * The account's rows (AaaLogin, AaaUser, AaaUserStatus, AaaAccount, AaaAccountStatus,
	 * AaaPassword, AaaPasswordStatus); empty when no such login exists in the domain.
	 */
	public static DataObject getAccountDO(String loginName, String serviceName, String domainName) throws DataAccessException
	{
		return AuthDBUtil.getAccountDO(loginName, serviceName, domainName);
	}

	/**
	 * True when the account exists and may sign in; otherwise a LoginException whose message is
	 * the reason's resource key: no login, no user, no account, the user disabled, or the account
	 * deactivated or locked.
	 */
	public static boolean isValidAccount(DataObject accountDO) throws LoginException
	{
		try
		{
			// The order of these checks decides which reason is reported. A missing login is
			// reported before a missing user or account, and those before any status.
			if (accountDO == null || accountDO.isEmpty() || !accountDO.containsTable("AaaLogin"))
			{
				throw new LoginException("ueba.login.common.error.no_such_user_configured");
			}
			if (!accountDO.containsTable("AaaUser"))
			{
				throw new LoginException("ueba.login.common.error.no_such_user_account_configured");
			}
			if (!accountDO.containsTable("AaaAccount"))
			{
				throw new LoginException("ueba.login.common.error.no_such_accnt_configured");
			}
			// A missing status row does not block sign-in; only a stored DISABLED does.
			// String.valueOf turns a null STATUS into "null", which matches no status.
			Row userStatus = accountDO.containsTable("AaaUserStatus") ? accountDO.getFirstRow("AaaUserStatus") : null;
			if (userStatus != null && "DISABLED".equalsIgnoreCase(String.valueOf(userStatus.get("STATUS"))))
			{
				throw new LoginException("ueba.login.common.error.user_status_is_disabled");
			}
			Row accountStatus = accountDO.containsTable("AaaAccountStatus") ? accountDO.getFirstRow("AaaAccountStatus") : null;
			if (accountStatus != null)
			{
				String status = String.valueOf(accountStatus.get("STATUS"));
				// Any status other than DEACTIVATED or LOCKED, in any case, lets the account sign
				// in.
				if ("DEACTIVATED".equalsIgnoreCase(status))
				{
					throw new LoginException("ueba.login.common.error.user_disabled");
				}
				if ("LOCKED".equalsIgnoreCase(status))
				{
					throw new LoginException("ueba.login.common.error.user_locked");
				}
			}
			return true;
		}
		catch (DataAccessException e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			throw new LoginException("ueba.login.common.error.dataaccess_exception");
		}
	}

	/**
	 * The directory users whose userPrincipalName is the login name (user@domain), searched in the
	 * domain the details describe. Each entry maps sAMAccountName, userPrincipalName and
	 * distinguishedName to an ArrayList of values. Empty when none matches or the search fails.
	 */
	public static ArrayList<Properties> getLoginUserDetails(String loginName, Properties domainDetails)
	{
		ArrayList<Properties> users = new ArrayList<Properties>();
		// A missing login name or domain gives the empty list without a directory search.
		if (loginName == null || loginName.isEmpty() || domainDetails == null)
		{
			return users;
		}
		try
		{
			// The escaping keeps a login name from widening the filter. For example, "a*@x"
			// becomes "a\2a@x", which matches only a literal asterisk and not every name that
			// starts with "a".
			String filter = "(&(objectCategory=person)(objectClass=user)(userPrincipalName=" + escapeFilterValue(loginName) + "))";
			users = ADSNativeHandler.executeADQuery(domainDetails, USER_ATTRIBUTES, filter, null);
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return users;
	}

	/**
	 * Checks the user's password by binding to the domain controller as user@domain.
	 *
	 * @param serverName the domain controller (host or host:port)
	 * @param useSSL "true" to connect over LDAPS
	 * @return "success"; "ads.login.common.error.invalid_login" for a wrong user name or password
	 *         (these count as failed attempts); "ueba.login.common.error.invalid_login" when the
	 *         check could not be made
	 */
	public static String authenticateUser(String serverName, String domainName, String loginName, String password, String useSSL)
	{
		if (loginName == null || loginName.isEmpty() || password == null || password.isEmpty())
		{
			// An empty password would be an unauthenticated bind, which a directory accepts.
			return "ads.login.common.error.invalid_login";
		}
		try
		{
			Properties settings = new Properties();
			try
			{
				// Stored domain settings are the base; a domain without them goes on with only the
				// values set below.
				settings.putAll(ADSNativeHandler.getDomainSettings(domainName));
			}
			catch (Exception e)
			{
				LogWriter.GENERAL.fine("No stored settings for domain " + domainName + ": " + e.getMessage());
			}
			settings.setProperty("DOMAIN_NAME", domainName);
			// The stored controller list is dropped. The server comes from DC_NAME, which is set
			// from serverName when one is given.
			settings.remove("DOMAIN_CONTROLLER_LIST");
			if (serverName != null && !serverName.trim().isEmpty())
			{
				settings.setProperty("DC_NAME", serverName.trim());
			}
			// The stored user DN is dropped so the bind uses the signing-in user's name below and
			// not a stored identity.
			settings.remove("USER_DISTINGUISHED_NAME");
			settings.setProperty("USER_NAME", loginName.indexOf('@') < 0 && loginName.indexOf('\\') < 0 ? loginName + "@" + domainName : loginName);
			settings.setProperty("PASSWORD", password);
			// A null useSSL keeps the stored setting. Any text other than "true", in any case,
			// sets IS_SSL to false.
			if (useSSL != null)
			{
				settings.setProperty("IS_SSL", String.valueOf(Boolean.parseBoolean(useSSL)));
			}
			// Reading the root DSE proves the bound connection works. A refused bind arrives as
			// AuthenticationException and is reported as a wrong name or password.
			ADSNativeHandler.readRootDSE(ADSNativeHandler.getConnection(settings), new String[] { "defaultNamingContext" });
			return "success";
		}
		catch (AuthenticationException e)
		{
			LogWriter.GENERAL.info("Domain sign-in refused for " + loginName + "@" + domainName);
			return "ads.login.common.error.invalid_login";
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			return "ueba.login.common.error.invalid_login";
		}
	}

	/**
	 * Escapes an LDAP filter value (RFC 4515).
	 */
	private static String escapeFilterValue(String value)
	{
		StringBuilder escaped = new StringBuilder();
		for (char c : value.toCharArray())
		{
			// Only these five characters change; "a(b)" becomes "a\28b\29". Every other character,
			// including non-ASCII ones, is copied unchanged.
			switch (c)
			{
				case '\\':
					escaped.append("\\5c");
					break;
				case '*':
					escaped.append("\\2a");
					break;
				case '(':
					escaped.append("\\28");
					break;
				case ')':
					escaped.append("\\29");
					break;
				case '\0':
					escaped.append("\\00");
					break;
				default:
					escaped.append(c);
			}
		}
		return escaped.toString();
	}
}
