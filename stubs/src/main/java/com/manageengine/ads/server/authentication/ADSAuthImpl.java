// Stand-in for the host framework's default sign-in hook (ADSAuthInterface): every directory user may
// sign in, first-factor modules all apply, no second factor is offered, and a directory user signs in
// as the product account of the same name (added on first sign-in).
package com.manageengine.ads.server.authentication;

import com.adventnet.persistence.DataObject;
import com.manageengine.ads.fw.authentication.ADSAuthDO;
import com.manageengine.ads.fw.authentication.ADSAuthInterface;
import com.manageengine.ads.fw.authentication.ADSAuthenticatorUtil;
import com.manageengine.ads.server.authentication.user.UserHandler;

import java.util.ArrayList;
import java.util.List;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

public class ADSAuthImpl implements ADSAuthInterface
{
	@Override
	public boolean isValidUser(String userLogin, String serverName) throws LoginException
	{
		return userLogin != null && !userLogin.trim().isEmpty();
	}

	@Override
	public List<ADSAuthDO> getAuthenticatorsList(Long authFactorLevel, List<ADSAuthDO> authDOs, String loginName, String serverName)
	{
		return ADSAuthenticatorUtil.FIRST_FACTOR_AUTH.equals(authFactorLevel) ? new ArrayList<ADSAuthDO>(authDOs) : new ArrayList<ADSAuthDO>();
	}

	@Override
	public DataObject createUserPrincipal(HttpServletRequest request, String userName, String serviceName, String serverName) throws LoginException
	{
		try
		{
			DataObject accountDO = UserHandler.getAccountDO(userName, serviceName, serverName);
			if (accountDO.isEmpty())
			{
				UserHandler.addADUser(serverName, userName, false);
				accountDO = UserHandler.getAccountDO(userName, serviceName, serverName);
			}
			return accountDO;
		}
		catch (Exception e)
		{
			throw new LoginException(e.getMessage());
		}
	}
}
