/*
 * Authenticates a login request either against a directory domain or against locally stored
 * credentials, then fills the HTTP session with login, user, domain, role and locale attributes.
 * authenticate takes the directory path when the form names a domain or the login name contains a
 * backslash or @, and the local path otherwise. Both paths update login status through
 * ADSAuthenticatorUtil and audit the outcome through TechnicianAudit. On success a shared tail
 * writes the session, calls setRoles and registers the session with SessionListener. The locale
 * helpers read USER_ID from the session, so they must run after it is stored.
 */
package com.zoho.za.ueba.client.admin.authentication;

import com.adventnet.authentication.PAMException;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.authentication.ADSAuthenticator;
import com.manageengine.ads.fw.authentication.ADSAuthenticatorUtil;
import com.manageengine.ads.fw.captcha.CaptchaUtil;
import com.manageengine.ads.fw.common.i18n.I18NUtil;
import com.manageengine.ads.fw.domain.ADSDomainHandler;
import com.manageengine.ads.fw.onpremise.delegation.TechnicianHandler;
import com.zoho.za.ueba.client.admin.session.SessionListener;
import com.zoho.za.ueba.client.api.reports.ReportUtil;
import com.zoho.za.ueba.client.api.settings.technician.TechnicianAudit;
import com.zoho.za.ueba.client.api.settings.technician.TechnicianAudit.TechinicianAuditActions;
import com.zoho.za.ueba.client.api.settings.technician.TechnicianAudit.TechinicianAuditCategory;
import com.zoho.za.ueba.client.api.settings.technician.TechnicianAudit.TechinicianAuditStatus;
import com.zoho.za.ueba.client.metracker.MeTrackerUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.domain.GetDomainDetails;
import com.zoho.za.ueba.common.util.GeneralUtil;
import com.zoho.za.ueba.server.i18n.UEBAI18N;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class UEBAADAuthentication extends ADSAuthenticator {
	
	@Override
	public boolean authenticate() throws LoginException {
		HttpSession session = request.getSession();
		String domainName = null, serverName = null;
		boolean result = false, isDefaultAdmin = false;
		String statusMsg = null;
		long loginId = -1L;
		List dcList = null;
		String pwdFromLoginForm = this.password;
		String ip = GeneralUtil.getClientIpAddress(request);
		try {
			// Without a domainName parameter the local-authentication constant is used, which
			// selects the local path unless the login name itself carries a domain.
			domainName = (String) request.getParameter("domainName");
			if(domainName==null){
				domainName = "Log360 UEBA Authentication";	
			}
			// The captcha is checked before the login name is parsed or any account is read.
			CaptchaUtil.verifyCaptchaOnLogin(loginName, this.domainName, request);
			int backSlashindex = this.loginName.lastIndexOf('\\');
			int atIndex = this.loginName.lastIndexOf("@");
			if (!(domainName.equals("Log360 UEBA Authentication")) || (backSlashindex != -1) || atIndex != -1) {//domain
				// A backslash takes precedence over @ when both are present.
				if (backSlashindex != -1) {// DOMAIN\\user format - authenticate with the given domain
					domainName = this.loginName.substring(0, backSlashindex);				
					this.loginName = this.loginName.substring(backSlashindex + 1);
					JSONObject domainDetails = ADSDomainHandler.getDomainDetails(domainName);
					// An unknown domain returns empty details and is reported as a plain invalid
					// login.
					if (domainDetails.length() == 0) {
						throw new LoginException("ueba.login.common.error.invalid_login");
					} else {
						dcList = ADSDomainHandler.getDCList(domainName);
						// Precondition: the domain has at least one domain controller listed, and
						// the first one is the server contacted.
						serverName = dcList.get(0).toString();
						// The typed name is replaced by the stored DOMAIN_NAME, so every later
						// lookup uses the stored form.
						domainName = domainDetails.get("DOMAIN_NAME").toString();
					}
				} 
				else if(atIndex != -1) { //UPN format
					final String upnDomain = this.loginName.substring(atIndex + 1);
					Properties domainDetails = GetDomainDetails.getDomainDetailsByName(upnDomain);
					// If the UPN suffix is not a known domain, the domain chosen in the form is
					// tried instead; a known suffix overrides the form's choice.
					if (domainDetails == null) { //UPN domain not found - try with the selected domain
						domainDetails = GetDomainDetails.getDomainDetailsByName(domainName);
						if (domainDetails == null) { //selected domain not found either - invalid login
							throw new LoginException("ueba.login.common.error.invalid_login");
						}
					} else {
						domainName = upnDomain; //UPN domain is known - log in to that domain
					}

					// searching login name with upn domain
					ArrayList<Properties> loginUserProp = UEBAAuthHandler.getLoginUserDetails(loginName, domainDetails);
					String samAccountName = "";						
					if (!loginUserProp.isEmpty()) {
						// Takes the first value of the first match's sAMAccountName list, or an
						// empty string when that attribute is missing.
						samAccountName = loginUserProp.get(0).containsKey("sAMAccountName") ? (String) ((ArrayList) loginUserProp.get(0).get("sAMAccountName")).get(0) : "";                           
					}

					if(samAccountName.equalsIgnoreCase("")){
						this.loginName = this.loginName.substring(0, atIndex); //fallback if no user is found for loginName with given domain - use loginName as such
					} else {
						this.loginName = samAccountName;
					}				
					
					dcList = ADSDomainHandler.getDCList(domainName);
					serverName = dcList.get(0).toString();
					domainName = domainDetails.getProperty("DOMAIN_NAME");
				}
				else {
					// Reached only when the form chose a domain and the login name has no
					// separator.
					if((domainName !=null) && (!domainName.equals("Log360 UEBA Authentication"))){
						JSONObject domainDetails = ADSDomainHandler.getDomainDetails(domainName);
						dcList = ADSDomainHandler.getDCList(domainName);
						serverName = dcList.get(0).toString();
						domainName = domainDetails.get("DOMAIN_NAME").toString();
					}
					
				}
				try {
					// The account is looked up with the bare login name and the resolved domain
					// name.
					accountDO = UEBAAuthHandler.getAccountDO(this.loginName, this.serviceName, domainName);
					if (accountDO != null && accountDO.containsTable("AaaAccount")) {
						Row login = accountDO.getRow("AaaLogin");
						// loginId is captured before validation so that later failures can be
						// audited against this account.
						loginId = (Long) login.get("LOGIN_ID");
					}
					if (UEBAAuthHandler.isValidAccount(accountDO)) {
						// A domain whose ADMIN_STATUS is 0 is rejected before the directory is
						// contacted.
						int domainStatus = (Integer) GetDomainDetails.getDomainDetailsByName(domainName).get("ADMIN_STATUS");
						if (domainStatus == 0) {
							throw new LoginException("ueba.login.common.domain_is_disabled");
						}
						String status = UEBAAuthHandler.authenticateUser(serverName, domainName, loginName, pwdFromLoginForm, "false");

						// A null result from the directory check is treated as an invalid login.
						if (status == null) {
							status = "ueba.login.common.error.invalid_login";
						}
						String authenticationStatus = status;
						// Only these two outcomes are recorded. A null status, which is mapped to
						// the ueba key above, does not match the ads key and is not recorded.
						if (authenticationStatus.equals("ads.login.common.error.invalid_login") || authenticationStatus.equalsIgnoreCase("success")) {
							ADSAuthenticatorUtil.updateLoginStatus(loginName, domainName, request, authenticationStatus);
						}					
						// The block check runs after this attempt is recorded, so a blocked user
						// is rejected even when the directory accepted the password.
						if (ADSAuthenticatorUtil.isUserBlocked(loginName, domainName)) {
							throw new LoginException("ads.login.common.error.user_blocked");
						}					
						if (!status.equalsIgnoreCase("success")) {
							throw new LoginException(status);
						} else {
							result = true;
						}
					}
				} catch (DataAccessException dae) {
					// No account was read at this point, so the failure is audited with login id
					// -1.
					TechnicianAudit.recordTechnicianLogonAudit(-1L, loginName, ip, TechinicianAuditCategory.LOGON, TechinicianAuditActions.LOGON_lOGIN, TechinicianAuditStatus.FAILED, "ueba.techAudit.details.noSuchProductUser", loginName);
					throw new PAMException("ueba.login.common.error.dataaccess_exception", (Exception) dae);
				} catch (LoginException e) {
					// Only the message is carried over, so the outer handler can map and audit it.
					throw new LoginException(e.getMessage());
				} catch (Exception e) {
					LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
					result = false;
					// Other errors become a LoginException, so the outer handler audits them as
					// failed logons.
					throw new LoginException(e.getMessage());
				}
			}//domain
			else {
				Row passwordRow = null, userStatusRow = null, accountStatusRow =null;

				try {
					// The local path reads the account under the local-authentication constant as
					// the domain.
					accountDO = UEBAAuthHandler.getAccountDO(this.loginName, this.serviceName, domainName);
					/**
					 * Stores loginId for audit module
					 */
					Row login = accountDO.getRow("AaaLogin");
					if (login != null) {
						loginId = (Long) login.get("LOGIN_ID");
					}
					// The return value is ignored here; only the exceptions this call raises stop
					// the login.
					UEBAAuthHandler.isValidAccount(accountDO);
					passwordRow = accountDO.getFirstRow("AaaPassword");
					userStatusRow = accountDO.getFirstRow("AaaUserStatus");
					accountStatusRow = accountDO.getFirstRow("AaaAccountStatus");
				} catch (final DataAccessException dae) {
					throw new PAMException("ueba.login.common.error.dataaccess_exception", (Exception) dae);
				} catch (final LoginException loginException) {
					throw new LoginException(loginException.getMessage());
				}
				// Checks run in this order: user status DISABLED (any case), then account
				// DEACTIVATED, then LOCKED.
				final String userStatus = (String) userStatusRow.get("STATUS");
				if ("DISABLED".equalsIgnoreCase(userStatus)) {
					throw new LoginException("ueba.login.common.error.user_disabled");
				}
				final String accountStatus = (String) accountStatusRow.get("STATUS");
				if ("DEACTIVATED".equals(accountStatus)) {
					throw new LoginException("ueba.login.common.error.user_disabled");
				}
				if ("LOCKED".equals(accountStatus)) {
					throw new LoginException("ueba.login.common.error.user_locked");
				}
				final String passwordFromDb = (String) passwordRow.get("PASSWORD");
				final String salt = (String) passwordRow.get("SALT");
				final String algorithm = (String) passwordRow.get("ALGORITHM");
				// Only MD5 and bcrypt hashes are accepted.
				if (algorithm == null || (!algorithm.equals("MD5") && !algorithm.equals("bcrypt"))) {
					throw new PAMException("ueba.login.common.error.unknown_algorithm");
				}
				// The submitted password is hashed with the stored salt and algorithm, then
				// compared as a string with the stored hash.
				final String encPassword = AuthUtil.getEncryptedPassword(pwdFromLoginForm, salt, algorithm);
				result = passwordFromDb.equals(encPassword);
                String loginStatus = result?"success": "failure";
				// Unlike the directory path, the block check comes before the status update, so
				// attempts by a blocked user are not recorded.
				if (ADSAuthenticatorUtil.isUserBlocked(loginName, domainName)) {
					throw new LoginException("ads.login.common.error.user_blocked");
				} else {
					ADSAuthenticatorUtil.updateLoginStatus(loginName, domainName, request, loginStatus);
				}					
				if (!result) {
					throw new LoginException("ueba.login.common.error.invalid_login");
				}				
				// The login name "admin" in any case is flagged as the default admin for login
				// tracking.
				if(this.loginName.equalsIgnoreCase("admin")){
					isDefaultAdmin	      = true;
				}
			}
			// Success tail shared by both paths. LOGIN_ID is read again because the directory path
			// sets it only when AaaAccount is present.
			Row login = accountDO.getRow("AaaLogin");
			Row user = accountDO.getRow("AaaUser");
			String aaaLoginName = (String) login.get("NAME");
			loginId = (Long) login.get("LOGIN_ID");
			Long userId = (Long) user.get("USER_ID");
			TechnicianAudit.recordTechnicianLogonAudit(loginId, loginName, ip, TechinicianAuditCategory.LOGON, TechinicianAuditActions.LOGON_lOGIN, TechinicianAuditStatus.SUCCESS, "ueba.techAudit.details.userLoggedIn", loginName);
			session.setAttribute("LOGIN_NAME", aaaLoginName);
			session.setAttribute("DOMAIN_NAME", domainName);
			// isDomainUser is stored as the string "true" or "false", not as a Boolean.
			if(domainName.equals("Log360 UEBA Authentication")){
				session.setAttribute("isDomainUser","false");
			} else {
				session.setAttribute("isDomainUser","true");
			}
			session.setAttribute("LOGIN_ID", loginId);
			session.setAttribute("USER_ID", userId);
			session.setAttribute("isLicenseApplied",false);
			// Must follow the USER_ID attribute, because the locale lookup reads it.
			setI18nSessionAttributes(request);
			ReportUtil.updateReportIds(request,new JSONObject());
			// setRoles also rewrites DOMAIN_NAME in the session.
			this.setRoles(session, domainName, loginId);
			SessionListener.updateLoginIdMapping(loginId, session);
			SessionListener.updateSessionMetadata(session.getId(),request,aaaLoginName);
			Row accountRow = accountDO.getFirstRow("AaaAccount");
			Long accountId = (Long) accountRow.get("ACCOUNT_ID");
			MeTrackerUtil.updateLoginTrackInfo(accountId, isDefaultAdmin);
			session.setAttribute("IS_RELOAD", false);
		} catch (LoginException loginException) {
			// The attempted name and domain stay in the session even when the login fails.
			session.setAttribute("LOGIN_NAME", loginName);
			session.setAttribute("DOMAIN_NAME", domainName);
			statusMsg = loginException.getMessage();
			if ((statusMsg == "ueba.login.common.error.no_such_account_for_choosen_domain") || (statusMsg == "ueba.login.common.error.no_such_user_configured") || (statusMsg == "ueba.login.common.error.no_such_accnt_configured")
					|| (statusMsg == "ueba.login.common.error.no_such_user_account_configured") || (statusMsg == "ueba.login.common.error.invalid_login")) {
				statusMsg = "ueba.login.common.error.invalid_login";
			}
			// The blocked-user key is translated into the audit's own key before auditing.
			if (statusMsg.equalsIgnoreCase("ads.login.common.error.user_blocked")) {
				statusMsg = "ueba.techAudit.details.account_blocked";
			}
			// The login id is kept only for disabled or blocked outcomes; all other failures are
			// audited with -1.
			if(!statusMsg.equalsIgnoreCase("ueba.login.common.error.user_disabled") && !statusMsg.equalsIgnoreCase("ueba.login.common.error.user_status_is_disabled") 
					&& !statusMsg.equalsIgnoreCase("ueba.techAudit.details.account_blocked")) {
				loginId = -1L;
			}
			TechnicianAudit.recordTechnicianLogonAudit(loginId, loginName, ip, TechinicianAuditCategory.LOGON, TechinicianAuditActions.LOGON_lOGIN, TechinicianAuditStatus.FAILED, statusMsg, loginName);
			// The caller receives the original message, not the remapped statusMsg.
			throw new LoginException(loginException.getMessage());
		}
		catch (Exception e) {
			// Exceptions other than LoginException are logged and not rethrown.
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return result;
	}

	/**
	 * Repeats authenticate's success tail for a caller that already holds the account DataObject.
	 * It sets the login, user and domain attributes, locale, roles and session registration, but
	 * writes no audit, isDomainUser, license or tracking data. Any failure becomes a
	 * LoginException with the original message.
	 */
	public static void setSessionAttributes(final DataObject accountDO,final HttpServletRequest request, String domainName) throws LoginException {
		try {
			final HttpSession session = request.getSession();
			final Row row = accountDO.getRow("AaaLogin");
			final Row userRow = accountDO.getRow("AaaUser");
			final Long loginId = (Long) row.get("LOGIN_ID");
			final String loginName = (String) row.get("NAME");
			final Long userId = (Long) userRow.get("USER_ID");
			session.setAttribute("LOGIN_ID", (Object) loginId);
			session.setAttribute("LOGIN_NAME", (Object) loginName);
			session.setAttribute("DOMAIN_NAME", (Object) domainName);
			session.setAttribute("USER_ID", (Object) userId);
			// Runs after USER_ID is stored, which the locale lookup needs.
			setI18nSessionAttributes(request);
			ReportUtil.updateReportIds(request,new JSONObject());
			// setRoles is an instance method, so a new instance is created only to call it.
			final UEBAADAuthentication auth = new UEBAADAuthentication();
			auth.setRoles(session, domainName, loginId);
			SessionListener.updateLoginIdMapping(loginId, session);
			SessionListener.updateSessionMetadata(session.getId(),request,loginName);
		}catch(Exception e){
			throw new LoginException(e.getMessage());
		}
	}

	/**
	 * Builds userRoles, a list of role ids, and domainVsRoles, a map from domain name to role id,
	 * from the login's delegated roles. Any error is logged, which can leave the session with only
	 * some of these attributes.
	 */
	public void setRoles(HttpSession session,String domainName,Long loginId){
		try{
			JSONArray delegatedDomainRoles = TechnicianHandler.getDelegatedDomainRoles(loginId);
			List<Long> roleList =new ArrayList<Long>();
			Long loginDomainRole=new Long(0);
			// A single entry marked for all domains grants its role everywhere. With role 5 and
			// two domains, domainVsRoles gets three keys all mapped to 5 (the local constant and
			// both domains), and userRoles is [5, 5] because roles are added only per domain.
			if(delegatedDomainRoles.length() == 1 && delegatedDomainRoles.getJSONObject(0).get("DOMAIN_NAME").equals("ads.fw.delegation.all_domains")){
				JSONObject allDomainsRole = new JSONObject();
				ArrayList<Properties> domains = GetDomainDetails.getUEBADomainDetails();
				JSONObject domainRole = delegatedDomainRoles.getJSONObject(0);
				allDomainsRole.put("Log360 UEBA Authentication",domainRole.getLong("ROLE_ID"));
				loginDomainRole = domainRole.getLong("ROLE_ID");
				for(int i = 0; i< domains.size(); i++){
					Properties domainDetails = domains.get(i);
					allDomainsRole.put(((String)domainDetails.get("DOMAIN_NAME")),domainRole.getLong("ROLE_ID"));
					roleList.add(domainRole.getLong("ROLE_ID"));
				}
				session.setAttribute("allDomainsDelegated",true);
				session.setAttribute("userRoles",roleList);
				session.setAttribute("domainVsRoles",allDomainsRole);
			}else{
				JSONObject domainRole = null, domainVsRoles = new JSONObject();
				// Otherwise there is one entry per delegated domain. A repeated domain name keeps
				// the last role in the map, while the list keeps every role.
				for(int i = 0 ;i < delegatedDomainRoles.length(); i++){
					domainRole = (JSONObject) delegatedDomainRoles.getJSONObject(i);
					roleList.add((Long) domainRole.get("ROLE_ID"));
					domainVsRoles.put((domainRole.get("DOMAIN_NAME")).toString(),domainRole.getLong("ROLE_ID"));
					if(domainName.equals((domainRole.get("DOMAIN_NAME")).toString())){
						loginDomainRole = domainRole.getLong("ROLE_ID");
					}
				}
				session.setAttribute("allDomainsDelegated",false);
				session.setAttribute("userRoles",roleList);
				session.setAttribute("domainVsRoles",domainVsRoles);
			}
			session.setAttribute("DOMAIN_NAME",domainName);
		}catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

   /**
    * Looks up the locale id stored for the session's USER_ID and passes it to I18NUtil together
    * with the browser's locale. Errors are logged, not thrown.
    */
   public static void setI18nSessionAttributes(final HttpServletRequest request){
		try {
			final HttpSession session = request.getSession();
			Long userId = (Long)session.getAttribute("USER_ID");
			Long localeId = I18NUtil.getLocaleId(userId);
			Locale locale =I18NUtil.getLocale(localeId,request.getLocale());
			setI18nSessionAttributes(session,locale);
		}
		catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

   /**
    * Stores the locale under USER_LOCALE inside AAA_SYSTEM_SETTINGS. LANGUAGE_SUFFIX is set to an
    * underscore followed by UEBAI18N's string for that locale.
    */
   public static void setI18nSessionAttributes(final HttpSession session, Locale locale){
       try
	   {
		  JSONObject  aaaSysSettings = new JSONObject();
		  aaaSysSettings.put("USER_LOCALE",locale);
		  String localeStr = UEBAI18N.getLocaleString(locale);
		  session.setAttribute("LANGUAGE_SUFFIX","_"+localeStr);
		  session.setAttribute("AAA_SYSTEM_SETTINGS",aaaSysSettings);
	 	  }
      catch(Exception e)
	  { 
		 LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
	  }
   }

   /**
    * Recomputes the locale attributes only when LOAD_USER_PROFILE is true. The flag is cleared
    * first, so later requests skip the lookup.
    */
   public static void setI18nSessionAttributesonReload(final HttpServletRequest request){
		
	    HttpSession session = request.getSession();
        Object loadUserProfile =    session.getAttribute("LOAD_USER_PROFILE");
        if(loadUserProfile!=null && (boolean)loadUserProfile){
            session.setAttribute("LOAD_USER_PROFILE",false);
            setI18nSessionAttributes(request);
        }
   }

}
