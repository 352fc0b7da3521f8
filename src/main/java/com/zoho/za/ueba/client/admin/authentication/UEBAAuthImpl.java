/*
 * Provides login hooks: a user check, the choice of second-factor authenticators, and creation of
 * the session principal. Authenticators are filtered against the enabled two-factor modes and the
 * user's saved mode. The principal is an AuthObject built from the account's login id and stored
 * in the HTTP session.
 */
package com.zoho.za.ueba.client.admin.authentication;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.authentication.ADSAuthDO;
import com.manageengine.ads.fw.authentication.ADSAuthInterface;
import com.manageengine.ads.fw.authentication.ADSAuthenticatorUtil;
import com.manageengine.ads.fw.authentication.AuthObject;
import com.manageengine.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.manageengine.ads.server.authentication.ADSAuthImpl;
import com.manageengine.ads.server.authentication.user.UserHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class UEBAAuthImpl implements ADSAuthInterface {

	private static Logger logger = Logger.getLogger(ADSAuthImpl.class.getName());

	/**
	 * Accepts every login and server name without any lookup.
	 */
	public boolean isValidUser(String userLogin, String serverName) throws LoginException {
		return true;
	}

	public List<ADSAuthDO> getAuthenticatorsList(Long authFactorLevel, List<ADSAuthDO> authDOs, String loginName, String serverName) {
		List<ADSAuthDO> enabledAuthDOs = new ArrayList<ADSAuthDO>();
		try {
			// Any other factor level, or two-factor turned off, gives an empty list; a null level
			// throws inside the try and is caught, with the same result.
			if (authFactorLevel.equals(ADSAuthenticatorUtil.SECOND_FACTOR_AUTH) && ADSTwoFactorHandler.isTwoFactorAuthEnabled()) {
				List<Long> tfaConfigList = ADSTwoFactorHandler.getEnabledTFAModes();
				JSONObject tfaUserDetails = ADSTwoFactorHandler.getTwoFactorAuthUserDetails(loginName, serverName);
				Long selectedPAM = null;
				if (tfaUserDetails.has("PAMMODULE_ID")) {
					selectedPAM = tfaUserDetails.getLong("PAMMODULE_ID");
					// A saved module that is no longer enabled is dropped, so the user falls back
					// to the full enabled list below.
					if (!tfaConfigList.contains(selectedPAM)) {
						selectedPAM = null;
					}
				}
				// With enabled modes 1 and 3 and saved mode 3, the result is only the id-3
				// authenticator; if no authenticator has that id, the list is empty.
				if (selectedPAM != null) {
					for (int i = 0; i < authDOs.size(); i++) {
						ADSAuthDO auth = authDOs.get(i);
						if (auth.getId().equals(selectedPAM)) {
							enabledAuthDOs.add(auth);
							return enabledAuthDOs;
						}
					}
					return enabledAuthDOs;
				}
				// Keeps each enabled authenticator in input order, so in the example above a saved
				// mode of 2 yields ids 1 and 3.
				for (int i = 0; i < authDOs.size(); i++) {
					ADSAuthDO auth = authDOs.get(i);
					if (tfaConfigList.contains(auth.getId())) {
						enabledAuthDOs.add(auth);
					}
				}
			}
		} catch (Exception e) {
			logger.log( Level.INFO, "Exception in getAuthenticatorsList", e);
		}
		return enabledAuthDOs;
	}

	public DataObject createUserPrincipal(HttpServletRequest request, String userName, String serviceName, String serverName) throws LoginException {
		DataObject accountDO = null;
		try {
			accountDO = UserHandler.getAccountDO(userName, serviceName, serverName);
			// A user with no stored account is added and then read again, so the AaaLogin lookup
			// below works on the new record.
			if (accountDO.isEmpty()) {
				UserHandler.addADUser(serverName, userName, false);
				accountDO = UserHandler.getAccountDO(userName, serviceName, serverName);
			}
			Row loginRow = accountDO.getRow("AaaLogin");
			Long loginId = (Long) loginRow.get("LOGIN_ID");
			AuthObject authObject = new AuthObject(loginId);
			request.getSession().setAttribute("AUTH_OBJECT", authObject);
		} catch (Exception e) {
			throw new LoginException(e.getMessage());
		}
		return accountDO;
	}

}
