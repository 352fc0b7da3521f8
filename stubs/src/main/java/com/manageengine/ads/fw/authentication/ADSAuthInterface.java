// Stand-in for the host framework's product hook into sign-in: which users may sign in, which factors
// apply at each level, and the account a directory user signs in as.
package com.manageengine.ads.fw.authentication;

import com.adventnet.persistence.DataObject;

import java.util.List;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

public interface ADSAuthInterface
{
	boolean isValidUser(String userLogin, String serverName) throws LoginException;

	/**
	 * The factors of the given level (ADSAuthenticatorUtil.FIRST_FACTOR_AUTH or SECOND_FACTOR_AUTH)
	 * that apply to the user, out of authDOs.
	 */
	List<ADSAuthDO> getAuthenticatorsList(Long authFactorLevel, List<ADSAuthDO> authDOs, String loginName, String serverName);

	DataObject createUserPrincipal(HttpServletRequest request, String userName, String serviceName, String serverName) throws LoginException;
}
