/*
 * Reads and updates login-protection settings (captcha and user blocking) for servlet requests
 * through one shared, lazily created instance. Both methods write their result straight into the
 * response and return null, so callers must read the response body.
 */
package com.zoho.za.ueba.client.admin;

import com.manageengine.ads.fw.authentication.AuthConfigHandler;
import com.manageengine.ads.fw.captcha.CaptchaHandler;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.api.settings.technician.TechnicianAudit;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Reads and updates logon settings
 */
public class LogonSettings 
{
	public static Logger logger = Logger.getLogger("ADSLogger");
	/**
	 * volatile makes the fully built instance visible to other threads once assigned, which the
	 * unlocked first check in getInstance relies on.
	 */
	private static volatile LogonSettings instance = null;

	private LogonSettings()
	{
		
	}

	/**
	 * Retrieves logon settings instance
	 * @return LogonSettings instance
	 */
	public static LogonSettings getInstance()
	{
		// The first check skips locking once the instance exists; the second check inside the lock
		// stops two threads that both saw null from each creating one.
		if(instance == null)
		{
			synchronized (LogonSettings.class)
			{
				if(instance == null)
				{
					instance = new LogonSettings();
				}
			}
		}
		
		return instance;
	}
	
	/**
	 * Retrieves logon settings
	 * @param request HttpServletRequest
	 * @param aResponse HttpServletResponse
	 * @return null
	 */
	public String getLogonSettings(HttpServletRequest request,HttpServletResponse aResponse) 
	{
		try
		{
			JSONObject logonSettings = new JSONObject();
			
			logonSettings.put("CAPTCHA_SETTINGS", CaptchaHandler.getLogonCaptchaSettings());
			logonSettings.put("BLOCKUSER_SETTINGS", AuthConfigHandler.getBlockUserSettings());
			
			CommonUtil.setResponseText(aResponse, logonSettings.toString());
		}
		catch(Exception e)
		{
			// Any failure in either settings lookup replaces the whole body with this single error
			// key.
			CommonUtil.setResponseText(aResponse,"{\"eSTATUS\":\"ads.admin.logonsettings.get.error\"}" );
			logger.log(Level.INFO, "Exception while getting logon settings", e);
		}
		return null;
	}
	
	/**
	 * Updates logon settings
	 * @param request HttpServletRequest
	 * @param aResponse HttpServletResponse
	 * @return null
	 */
	public String updateLogonSettings(HttpServletRequest request,HttpServletResponse aResponse) 
	{
		try
		{
			TechnicianAudit.TechinicianAuditStatus techinicianAuditStatus = null;
			String details = "";
			// A missing parameter becomes an empty object, which skips the updates and the audit
			// and writes "{}".
			String logonDetails = (request.getParameter("logonDetails")!=null)?request.getParameter("logonDetails"):new JSONObject().toString();
			JSONObject logonSettings = new JSONObject(logonDetails);
			JSONObject status = new JSONObject();
			
			if(logonSettings.length()!=0)
			{
				JSONObject captchaResponse = CaptchaHandler.updateLogonCaptchaSettings(logonSettings.getJSONObject("CAPTCHA_SETTINGS"));
				// getJSONObject throws if a section is absent, ending in the catch with no audit
				// entry; when only BLOCKUSER_SETTINGS is absent, the captcha update has already
				// run.
				JSONObject blockUserResponse = AuthConfigHandler.updateBlockUserSettings(logonSettings.getJSONObject("BLOCKUSER_SETTINGS"));
				
				// Each handler signals success with an sSTATUS key: both present gives success,
				// neither gives an error, and exactly one gives a warning that is still audited as
				// FAILED.
				if(captchaResponse.has("sSTATUS") && blockUserResponse.has("sSTATUS"))
				{
					techinicianAuditStatus = TechnicianAudit.TechinicianAuditStatus.SUCCESS;
					status.put("sSTATUS", "ads.admin.logonsettings.success");
					details = "ads.admin.logonsettings.success";
				}
				else if(!captchaResponse.has("sSTATUS") && !blockUserResponse.has("sSTATUS"))
				{
					techinicianAuditStatus = TechnicianAudit.TechinicianAuditStatus.FAILED;
					status.put("eSTATUS", "ads.admin.logonsettings.error");
					details = "ads.admin.logonsettings.error";
				}
				else
				{
					techinicianAuditStatus = TechnicianAudit.TechinicianAuditStatus.FAILED;
					status.put("wSTATUS", "ads.admin.logonsettings.warning");
					details = "ads.admin.logonsettings.warning";
				}
				
				TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.GENERAL_SETTINGS, TechnicianAudit.TechinicianAuditActions.GENERAL_SETTINGS_MODIFICATION, techinicianAuditStatus, details);
			}
			
			CommonUtil.setResponseText(aResponse, status.toString());
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "Exception while updating logon deatils",e);
		}
		
		return null;
	}
}
