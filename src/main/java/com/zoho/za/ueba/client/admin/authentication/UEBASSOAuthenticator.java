/*
 * Implements cookie-ticket single sign-on through the accountDO, domainName and request fields
 * inherited from CookieSSOAuthenticator. init rewrites a domain ticket's domain name from the
 * stored domain details, or loads a non-domain account under the default authentication domain.
 * isValidAccount resolves and checks the account and writes a logon audit, and postAuthenticate
 * copies the account into the session. init must run first, because both later methods read the
 * stored ticket.
 */
package com.zoho.za.ueba.client.admin.authentication;

import com.adventnet.authentication.util.AuthDBUtil;
import com.manageengine.ads.fw.authentication.ADSDefaultAuthenticator;
import com.manageengine.ads.fw.common.domain.ADSDomainHandler;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.sso.cookie.CookieSSOAuthenticator;
import com.manageengine.ads.fw.sso.cookie.Ticket;
import com.zoho.za.ueba.client.api.settings.technician.TechnicianAudit;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.domain.GetDomainDetails;
import com.zoho.za.ueba.server.i18n.UEBAI18N;

import javax.security.auth.login.LoginException;

import org.json.JSONObject;

public class UEBASSOAuthenticator extends CookieSSOAuthenticator {
	/**
	 * Set at the end of init; stays null if init threw first.
	 */
	private Ticket ticketObj;

	
	public void init(Ticket ticketObj) {
		try {
		     String domainName=ADSDefaultAuthenticator.ADS_AUTHENTICATION;
            if(ticketObj.isDomainAuthentication){
                JSONObject domainData = ADSDomainHandler.getDomainDetails(ticketObj.domainName);
                // When no details come back, the ticket keeps the name it arrived with.
                if(domainData.length() != 0){
                    ticketObj.domainName = domainData.optString("DOMAIN_NAME");
                }
            }else{
                // Non-domain tickets load their account here, while domain accounts are looked up
                // in isValidAccount.
                this.accountDO = AuthDBUtil.getAccountDO(ticketObj.loginName, ticketObj.serviceName, domainName);
            }
				this.ticketObj = ticketObj;
			}
		 catch (Exception exp) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(exp));
		}        
	}

	public boolean isValidAccount() throws LoginException {
            // Left at 1 in the audit when the failure happens before USER_ID is parsed.
            Long userId = 1L;
            try{
            	 ADSResourceBundle rb = UEBAI18N.getInstance().getBundle();
			
                if(ticketObj.isDomainAuthentication){  
					String domainName = ticketObj.domainName;
					// Uses the name that init may have rewritten; no details means an
					// invalid-domain failure.
					JSONObject domainDetails = GetDomainDetails.getDomainDetailsObjByName(domainName);
					if(domainDetails == null || domainDetails.length() == 0){
					    throw new LoginException(rb.getString("ueba.login.common.error.invalid_domain"));
					}
					// The resolved DOMAIN_NAME also becomes the domain handed to the session in
					// postAuthenticate.
					this.domainName = domainDetails.optString("DOMAIN_NAME", null );
					this.accountDO = AuthDBUtil.getAccountDO(ticketObj.loginName, ticketObj.serviceName, this.domainName);
				} 
                UEBAAuthHandler.isValidAccount(this.accountDO);
               String userStatus= (String) this.accountDO.getFirstValue("AaaUserStatus", "STATUS");
                userId = Long.parseLong(accountDO.getFirstValue("AaaLogin", "USER_ID").toString());
               if("DISABLED".equalsIgnoreCase(userStatus)){
                       throw new LoginException("rmp.login.common.error.user_disabled_in_rmp");
               }else{
                   String accountStatus=(String)this.accountDO.getFirstValue("AaaAccountStatus", "STATUS");
                   if("DEACTIVATED".equals(accountStatus)){
                         throw new LoginException("rmp.login.common.error.user_accnt_disabled_in_rmp");
                    }else if("LOCKED".equals(accountStatus)){
                         throw new LoginException("rmp.login.common.error.user_accnt_locked_in_rmp");
                    }
               }
		}
		catch(Exception e){
			// All errors above, the status exceptions included, are audited as FAILED and replaced
			// by the generic invalid_login key.
			TechnicianAudit.recordTechnicianLogonAudit(userId, ticketObj.loginName, ticketObj.ipAddress, TechnicianAudit.TechinicianAuditCategory.LOGON, TechnicianAudit.TechinicianAuditActions.LOGON_lOGIN, TechnicianAudit.TechinicianAuditStatus.FAILED, "ueba.techAudit.details.noSuchProductUser", ticketObj.loginName );
            throw new LoginException("ueba.login.common.error.invalid_login");
            
        }
			TechnicianAudit.recordTechnicianLogonAudit(userId, ticketObj.loginName, ticketObj.ipAddress, TechnicianAudit.TechinicianAuditCategory.LOGON, TechnicianAudit.TechinicianAuditActions.LOGON_lOGIN, TechnicianAudit.TechinicianAuditStatus.SUCCESS, "ueba.techAudit.details.userLoggedIn", ticketObj.loginName);  
			return true;
	}

	public void postAuthenticate() throws Exception {
		try {                        
                    UEBAADAuthentication.setSessionAttributes(this.accountDO, request, this.domainName);
			request.getSession().setAttribute("isLogin", "true");
			request.getSession().setAttribute("IS_RELOAD",false);
			request.getSession().setAttribute("isDomainUser", String.valueOf(ticketObj.isDomainAuthentication));
		}
		catch(Exception ex){
			// Session setup errors are logged and not rethrown, so postAuthenticate itself does
			// not fail because of them.
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
		}

	}
}
