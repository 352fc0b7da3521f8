// Stand-in for the host framework's two-factor authentication: no second factor (mail or SMS codes,
// authenticator apps) can be offered here, so two-factor authentication is never enabled and no user
// is enrolled; removing enrollments has nothing to remove.
package com.manageengine.ads.fw.authentication.twofactor;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADSTwoFactorHandler
{
	private static final Logger LOGGER = Logger.getLogger(ADSTwoFactorHandler.class.getName());

	private ADSTwoFactorHandler()
	{
	}

	public static boolean isTwoFactorAuthEnabled()
	{
		return false;
	}

	/**
	 * The enabled second-factor modules (PAM module ids): none.
	 */
	public static List<Long> getEnabledTFAModes()
	{
		return new ArrayList<Long>();
	}

	/**
	 * IS_ENROLLED (false) and, for an enrolled user, PAMMODULE_ID.
	 */
	public static JSONObject getTwoFactorAuthUserDetails(String loginName, String domainName)
	{
		return new JSONObject().put("IS_ENROLLED", false).put("LOGIN_NAME", loginName).put("DOMAIN_NAME", domainName);
	}

	public static boolean isUserEnrolledInTFA(String loginName, String domainName)
	{
		return false;
	}

	public static void deleteUserEnrollment(JSONArray userIds)
	{
		LOGGER.log(Level.INFO, "No two-factor enrollment to remove for users {0}", userIds);
	}
}
