/*
 * Handles ticket-based single sign-on for local and domain accounts. init stores the ticket and,
 * for non-domain tickets, loads the account under a fixed authentication domain name.
 * isValidAccount resolves the account for domain tickets, checks user and account status, and
 * records a success or failure logon audit. setSessionAttributes then fills the session from the
 * loaded account. The ticket, account and domain name fields are shared across these calls, so
 * init must run before the others.
 */
package com.zoho.za.ueba.client.admin.authentication;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.persistence.DataObject;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.sso.CustomSSOAuthenticator;
import com.manageengine.ads.fw.sso.cookie.Ticket;
import com.zoho.za.ueba.client.api.settings.technician.TechnicianAudit;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.domain.GetDomainDetails;
import com.zoho.za.ueba.server.i18n.UEBAI18N;

import java.util.Properties;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class UEBACustomSSOAuthenticator implements CustomSSOAuthenticator {
    private Ticket ticketObj = null;
    /**
     * Loaded in init for non-domain tickets or in isValidAccount for domain tickets; null until
     * then.
     */
    private DataObject accountDO = null;
    private String domainName=null;

    public boolean authenticate() {
        try {
            // If init failed before storing the ticket, the field is null and the caught exception
            // makes this return false.
            return this.ticketObj.isValidTicket;
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            return false;
        }
    }

    public DataObject getDataObject() {
        return this.accountDO;
    }

    public void init(Properties prop) {
    }

    public void init(Ticket ticketObj) {
        try {
             String domainName = null;
        if(!ticketObj.isDomainAuthentication){
            domainName = "Log360 UEBA Authentication";
        }else{
            domainName = ticketObj.domainName;
        }            
        // Domain tickets defer the account lookup to isValidAccount, where the domain is first
        // checked against the stored domain details.
        if(!ticketObj.isDomainAuthentication){                
            this.accountDO = AuthDBUtil.getAccountDO(ticketObj.loginName,ticketObj.serviceName, domainName);
            this.domainName=domainName;
        }
           // Reached only when the lookup above did not throw; otherwise the ticket field stays
           // null.
           this.ticketObj = ticketObj;
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }

    }

    public boolean isValidAccount() throws LoginException {
       
        // Stays 1 in the audit record when a failure happens before USER_ID is read.
        Long userId = 1L;
        try {
             ADSResourceBundle rb = UEBAI18N.getInstance().getBundle();
            if(ticketObj.isDomainAuthentication){  
                String domainName = ticketObj.domainName;
                JSONObject domainDetails = GetDomainDetails.getDomainDetailsObjByName(domainName);
                if(domainDetails == null || domainDetails.length() == 0){
                    throw new LoginException(rb.getString("ueba.login.common.error.invalid_domain"));
                }
                // The stored DOMAIN_NAME, not the ticket's text, is used for the account lookup
                // and later for the session.
                this.domainName = domainDetails.optString("DOMAIN_NAME", null );  
                this.accountDO = AuthDBUtil.getAccountDO(ticketObj.loginName,ticketObj.serviceName, this.domainName);
            } 
             UEBAAuthHandler.isValidAccount(this.accountDO);
            String userStatus = (String)this.accountDO.getFirstValue("AaaUserStatus", "STATUS");
            userId = Long.parseLong(this.accountDO.getFirstValue("AaaLogin", "USER_ID").toString());
            if("DISABLED".equalsIgnoreCase(userStatus)) {
                throw new LoginException("rmp.login.common.error.user_disabled_in_rmp");
            } else {
                String accountStatus = (String)this.accountDO.getFirstValue("AaaAccountStatus", "STATUS");
                if("DEACTIVATED".equals(accountStatus)) {
                    throw new LoginException("rmp.login.common.error.user_accnt_disabled_in_rmp");
                } else if("LOCKED".equals(accountStatus)) {
                    throw new LoginException("rmp.login.common.error.user_accnt_locked_in_rmp");
                }
            }
        } catch (Exception e) {
            // Every failure above, the specific status exceptions included, ends here: it is
            // audited as FAILED and rethrown as the generic invalid_login key, which hides which
            // check failed.
            TechnicianAudit.recordTechnicianLogonAudit(userId, this.ticketObj.loginName, this.ticketObj.ipAddress, TechnicianAudit.TechinicianAuditCategory.LOGON, TechnicianAudit.TechinicianAuditActions.LOGON_lOGIN, TechnicianAudit.TechinicianAuditStatus.FAILED, "ueba.techAudit.details.noSuchProductUser", new Object[]{this.ticketObj.loginName});
            throw new LoginException("ueba.login.common.error.invalid_login");    
        }
        // Success is audited only after every status check has passed.
        TechnicianAudit.recordTechnicianLogonAudit(userId, this.ticketObj.loginName, this.ticketObj.ipAddress, TechnicianAudit.TechinicianAuditCategory.LOGON, TechnicianAudit.TechinicianAuditActions.LOGON_lOGIN, TechnicianAudit.TechinicianAuditStatus.SUCCESS, "ueba.techAudit.details.userLoggedIn", new Object[]{this.ticketObj.loginName});
        return true;
    }

    public boolean ntlmAuthenticate() {
        return false;
    }

    public void setSessionAttributes(HttpServletRequest request) {
        try {
          UEBAADAuthentication.setSessionAttributes(this.accountDO, request, this.domainName);
            // These flags mark a completed login; isDomainUser is stored as the text "true" or
            // "false".
            request.getSession().setAttribute("isLogin", "true");
            request.getSession().setAttribute("IS_RELOAD", false);
            request.getSession().setAttribute("isDomainUser", String.valueOf(this.ticketObj.isDomainAuthentication));
        } catch (Exception e) {
            // Errors while filling the session are logged and not rethrown.
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        

    }
}
