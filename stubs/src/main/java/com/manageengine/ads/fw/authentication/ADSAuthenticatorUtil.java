// Stand-in for the host framework's sign-in bookkeeping: counts failed logins per user and domain and
// locks a user out per the block user settings (AuthConfigHandler). The counts live in
// <server.home>/conf/login-attempts.json so that a separate tool (the password reset) can unblock.
package com.manageengine.ads.fw.authentication;

import com.manageengine.ads.fw.util.CommonUtil;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class ADSAuthenticatorUtil
{
	private static final Logger LOGGER = Logger.getLogger(ADSAuthenticatorUtil.class.getName());

	public static final Long FIRST_FACTOR_AUTH = 1L;
	public static final Long SECOND_FACTOR_AUTH = 2L;

	private ADSAuthenticatorUtil()
	{
	}

	private static File getFile()
	{
		return new File(System.getProperty("server.home") + File.separator + "conf" + File.separator + "login-attempts.json");
	}

	private static String key(String loginName, String domainName)
	{
		return (domainName == null ? "" : domainName.toLowerCase()) + "\\" + (loginName == null ? "" : loginName.toLowerCase());
	}

	/**
	 * "success" clears the user's failures; any other status counts one failure, and the
	 * BAD_LOGIN_COUNT-th failure within RESET_COUNT_AFTER minutes locks the user for
	 * LOCKOUT_DURATION minutes.
	 */
	public static synchronized void updateLoginStatus(String loginName, String domainName, HttpServletRequest request, String status)
	{
		try
		{
			JSONObject attempts = AuthConfigHandler.readJSON(getFile());
			String key = key(loginName, domainName);
			if ("success".equalsIgnoreCase(status))
			{
				if (attempts.has(key))
				{
					attempts.remove(key);
					AuthConfigHandler.writeJSON(getFile(), attempts);
				}
				return;
			}
			JSONObject settings = AuthConfigHandler.getBlockUserSettings();
			long now = System.currentTimeMillis();
			JSONObject record = attempts.optJSONObject(key);
			if (record == null || now - record.optLong("FIRST_FAILURE", now) > settings.getLong("RESET_COUNT_AFTER") * 60000L)
			{
				record = new JSONObject().put("COUNT", 0).put("FIRST_FAILURE", now);
			}
			record.put("COUNT", record.getInt("COUNT") + 1);
			record.put("LAST_FAILURE", now);
			if (request != null)
			{
				record.put("LAST_ADDRESS", request.getRemoteAddr());
			}
			if (settings.getBoolean("IS_ENABLED") && record.getInt("COUNT") >= settings.getInt("BAD_LOGIN_COUNT"))
			{
				record.put("BLOCKED_UNTIL", now + settings.getLong("LOCKOUT_DURATION") * 60000L);
				LOGGER.log(Level.INFO, "User {0} blocked after {1} failed logins", new Object[] { key, record.getInt("COUNT") });
			}
			attempts.put(key, record);
			AuthConfigHandler.writeJSON(getFile(), attempts);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Login status of " + loginName + " not recorded", e);
		}
	}

	public static synchronized boolean isUserBlocked(String loginName, String domainName)
	{
		JSONObject record = AuthConfigHandler.readJSON(getFile()).optJSONObject(key(loginName, domainName));
		return record != null && AuthConfigHandler.getBlockUserSettings().getBoolean("IS_ENABLED") && record.optLong("BLOCKED_UNTIL", 0) > System.currentTimeMillis();
	}

	/**
	 * Failed logins counted for the user in the current window.
	 */
	public static synchronized int getFailedLoginCount(String loginName, String domainName)
	{
		JSONObject record = AuthConfigHandler.readJSON(getFile()).optJSONObject(key(loginName, domainName));
		if (record == null || System.currentTimeMillis() - record.optLong("FIRST_FAILURE", 0) > AuthConfigHandler.getBlockUserSettings().getLong("RESET_COUNT_AFTER") * 60000L)
		{
			return 0;
		}
		return record.optInt("COUNT", 0);
	}

	/**
	 * Clears the failures and lock of the product's own "admin" account.
	 */
	public static synchronized void unblockAdminAccount() throws Exception
	{
		JSONObject attempts = AuthConfigHandler.readJSON(getFile());
		String key = key("admin", CommonUtil.getApplicationDomainName());
		if (attempts.remove(key) != null)
		{
			AuthConfigHandler.writeJSON(getFile(), attempts);
		}
		LOGGER.log(Level.INFO, "admin account unblocked");
	}
}
