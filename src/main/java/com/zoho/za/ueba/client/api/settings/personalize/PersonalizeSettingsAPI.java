/*
 * Servlet-facing entry points for the personalize settings screen. Each one wraps the request in a
 * ClientRequest and writes a JSON or plain-text reply. The format endpoints delegate to
 * PersonalizeHandler, and the profile endpoints work with the session's USER_ID through
 * UEBATechnicianHandler and I18NUtil. updatePersonalizeSettings also writes a technician audit
 * entry.
 */
package com.zoho.za.ueba.client.api.settings.personalize;

import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.common.i18n.I18NUtil;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.settings.technician.TechnicianAudit;
import com.zoho.za.ueba.client.api.settings.technician.UEBATechnicianHandler;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.server.i18n.UEBAI18N;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class PersonalizeSettingsAPI {

	/**
	 * volatile makes the double-checked locking in getInstance publish a fully built instance to
	 * other threads.
	 */
	private static volatile PersonalizeSettingsAPI instance = null;

	public static PersonalizeSettingsAPI getInstance() {
		if (instance == null) {
			synchronized (PersonalizeSettingsAPI.class) {
				if (instance == null) {
					instance = new PersonalizeSettingsAPI();
				}
			}
		}
		return instance;
	}

	/**
	 * Replies with the available formats and the current format. If building the reply fails, the
	 * error is logged and nothing is written.
	 */
	public void getPersonalizeSettings(HttpServletRequest request, HttpServletResponse response) {
		try {
			ClientRequest cReq = new ClientRequest(request, response);
			JSONObject personalizeSettings = PersonalizeHandler.getPersonalizeSettings(request);
			cReq.writeResponse(personalizeSettings.toString());
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Puts a localized message under sSTATUS on success and under eSTATUS on rejection or error,
	 * and always writes the reply. The audit status is SUCCESS whenever no exception is thrown,
	 * including when the format is rejected.
	 */
	public void updatePersonalizeSettings(HttpServletRequest request, HttpServletResponse response) throws Exception {
		ClientRequest cReq=new ClientRequest(request,response);
		JSONObject personalizeSettings = new JSONObject();
		ADSResourceBundle rb = UEBAI18N.getInstance().getBundle(request);
		try {
			if (PersonalizeHandler.updateSettings(request)) {
				personalizeSettings.put("sSTATUS", rb.getString("ads.admin.personalize.message.success"));
			} else {
				personalizeSettings.put("eSTATUS", rb.getString("ads.admin.personalize.message.fail_to_save"));
			}
			TechnicianAudit.recordTechnicianAudit(request,TechnicianAudit.TechinicianAuditCategory.GNRL_SETTINGS,TechnicianAudit.TechinicianAuditActions.PERSONALIZE_SETTINGS, TechnicianAudit.TechinicianAuditStatus.SUCCESS,"ueba.techAudit.details.personalize_settings_success");
		} catch (Exception e) {
			personalizeSettings.put("eSTATUS", rb.getString("ads.admin.personalize.message.fail_to_save"));
			TechnicianAudit.recordTechnicianAudit(request,TechnicianAudit.TechinicianAuditCategory.GNRL_SETTINGS,TechnicianAudit.TechinicianAuditActions.PERSONALIZE_SETTINGS, TechnicianAudit.TechinicianAuditStatus.FAILED,"ueba.techAudit.details.personalize_settings_failed");
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		cReq.writeResponse(personalizeSettings.toString());
	}

	/**
	 * Replies with the session user's profile and the list of languages taken from the request's
	 * resource bundle.
	 */
	public void userPersonalize(HttpServletRequest request, HttpServletResponse response) {
		try {
			ClientRequest cReq=new ClientRequest(request,response);
			ADSResourceBundle rb=cReq.getRb();
			JSONObject resObj = new JSONObject();
			resObj.put("userProfile",UEBATechnicianHandler.userProfile((Long) request.getSession().getAttribute("USER_ID")));
			resObj.put("languages",UEBAI18N.languageList(rb));
			cReq.writeResponse(resObj.toString());
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
	
	/**
	 * Saves the chosen locale for the session user and sets LOAD_USER_PROFILE in the session. The
	 * reply "true" is written only on success. On an error, such as a missing or non-numeric
	 * localeId, the error is logged and no reply is written.
	 */
	public void updateUserProfile(HttpServletRequest request, HttpServletResponse response) {
		String result="false";
		try {
			ClientRequest cReq=new ClientRequest(request,response);
			Long localeId=Long.parseLong(request.getParameter("localeId"));
			I18NUtil.setUserLocale((Long)request.getSession().getAttribute("USER_ID"), localeId);
			request.getSession().setAttribute("LOAD_USER_PROFILE", true);
			result = "true";	
			cReq.writeResponse(result);
		} catch (Exception e) {
			result = "false";	
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}


}
