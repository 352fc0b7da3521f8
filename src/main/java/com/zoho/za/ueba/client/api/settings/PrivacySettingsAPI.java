/*
 * Serves servlet endpoints for privacy settings through one lazily created shared instance. The
 * read endpoint returns details built from the caller's administrator check and resource bundle.
 * Both save endpoints parse the "req" JSON parameter and hand it to PrivacySettingsHandler. They
 * record a success or failed technician audit from the returned "status" flag and echo the
 * handler's result. A fourth endpoint turns a masked value back into plain text by trying lookups
 * in turn until one does not return "invalid", then replies with {"result": value}. Every endpoint
 * only logs its errors and writes no response in that case.
 */
package com.zoho.za.ueba.client.api.settings;

import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.settings.technician.TechnicianAudit;
import com.zoho.za.ueba.client.api.settings.technician.UEBATechnicianHandler;
import com.zoho.za.ueba.client.util.DataMaskUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class PrivacySettingsAPI {
	// instance variable
	private static volatile PrivacySettingsAPI instance = null;
	
	// get PrivacySettingsAPI instance
	public static PrivacySettingsAPI getInstance() {
		// double-checked locking for thread safety
		if (instance == null) {
			synchronized (PrivacySettingsAPI.class) {
				// Checked again inside the lock because another thread may have created the
				// instance between the first check and acquiring the lock.
				if (instance == null) {
					instance = new PrivacySettingsAPI();
				}
			}
		}
		return instance;
	}
	
	/**
	 * get Privacy Settings details
	 * @param request
	 * @param response
	 */
	public void getPrivacySettings(HttpServletRequest request,HttpServletResponse response){
		try{
			ClientRequest cReq=new ClientRequest(request, response);
			// The handler receives the result of the administrator check and the request's
			// resource bundle, and its output is written as-is.
			cReq.writeResponse(
					PrivacySettingsHandler.privacySettingsDetails(UEBATechnicianHandler.isAdministrator(), cReq.getRb()).toString());
		}catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * save Operator Privacy Settings
	 * @param request
	 * @param response
	 * @throws IOException
	 * @throws JSONException
	 */
	public void saveOperatorPrivacySettings(HttpServletRequest request, HttpServletResponse response) throws IOException, JSONException{
		try{
			ClientRequest cReq=new ClientRequest(request, response);
			JSONObject newConfigDetails=new JSONObject(request.getParameter("req"));
			JSONObject result=PrivacySettingsHandler.saveOperatorPrivacySettings(newConfigDetails, cReq);
			// getBoolean throws if the result has no "status" key; then no audit is recorded and
			// nothing is written, since the catch only logs.
			if(result.getBoolean("status")) {
				TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.GNRL_SETTINGS, TechnicianAudit.TechinicianAuditActions.PRIVACY_SETTINGS, TechnicianAudit.TechinicianAuditStatus.SUCCESS, "ueba.techAudit.details.privacy_setting_updated");
			} else {
				TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.GNRL_SETTINGS, TechnicianAudit.TechinicianAuditActions.PRIVACY_SETTINGS, TechnicianAudit.TechinicianAuditStatus.FAILED, "ueba.techAudit.details.privacy_setting_failed");
			}
			cReq.writeResponse(result.toString());
		}catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
	
	/**
	 * save Privacy Settings
	 * @param request
	 * @param response
	 * @throws IOException
	 * @throws JSONException
	 */
	public void savePrivacySettings(HttpServletRequest request, HttpServletResponse response) throws IOException, JSONException{
		try{
			ClientRequest cReq=new ClientRequest(request, response);
			JSONObject newConfigDetails=new JSONObject(request.getParameter("req"));
			// Same flow as saveOperatorPrivacySettings, but the handler's savePrivacySettings does
			// the saving.
			JSONObject result=PrivacySettingsHandler.savePrivacySettings(newConfigDetails, cReq);
			if(result.getBoolean("status")) {
				TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.GNRL_SETTINGS, TechnicianAudit.TechinicianAuditActions.PRIVACY_SETTINGS, TechnicianAudit.TechinicianAuditStatus.SUCCESS, "ueba.techAudit.details.privacy_setting_updated");
			} else {
				TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.GNRL_SETTINGS, TechnicianAudit.TechinicianAuditActions.PRIVACY_SETTINGS, TechnicianAudit.TechinicianAuditStatus.FAILED, "ueba.techAudit.details.privacy_setting_failed");
			}
			cReq.writeResponse(result.toString());
		}catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
	
	/**
	 * resolve masked data field
	 * @param request
	 * @param response
	 * @throws IOException
	 * @throws JSONException
	 */
	public void resolveMaskedData(HttpServletRequest request, HttpServletResponse response) throws IOException, JSONException{
		try{
			ClientRequest cReq=new ClientRequest(request, response);
			// A missing FIELD_NAME or hashingValue makes getParameter return null, so the trim or
			// equalsIgnoreCase call throws and the catch only logs.
			String fieldName=request.getParameter("FIELD_NAME");
			String hashingValue=request.getParameter("hashingValue").trim();
			String unhashValue="";
			// USERNAME and HOSTNAME match in any letter case and map to entity field index 0 and 1
			// respectively.
			if(fieldName.equalsIgnoreCase("USERNAME") || fieldName.equalsIgnoreCase("HOSTNAME")){
				unhashValue=PrivacySettingsHandler.unmaskEntityField(fieldName.equalsIgnoreCase("USERNAME")?0:1, hashingValue);
				// Only USERNAME has fallbacks, tried in order: UEBA_ENTITY_NAME, then "User's Full
				// Name", then CALLER, and the first result that is not "invalid" wins. For
				// example, if the entity and UEBA_ENTITY_NAME lookups fail but the full-name
				// lookup matches, that value is returned and CALLER is never tried.
				if(unhashValue.equals("invalid") && fieldName.equalsIgnoreCase("USERNAME")){
					unhashValue=PrivacySettingsHandler.unMask("UEBA_ENTITY_NAME", hashingValue);
					if(unhashValue.equals("invalid"))
						unhashValue=PrivacySettingsHandler.unMask("User's Full Name", hashingValue);
					if(unhashValue.equals("invalid"))
						unhashValue=PrivacySettingsHandler.unMask("CALLER", hashingValue);
				}
			}else if(fieldName.equals("ENTITY_IP")){
				unhashValue=PrivacySettingsHandler.unmaskEntityIPField(hashingValue);
			}else{
				unhashValue=PrivacySettingsHandler.unMask(fieldName, hashingValue);
				if(unhashValue.equals("invalid")){
					// If the general lookup fails, the value is compared with the hash of "-", so
					// a masked dash placeholder comes back as "-".
					if(DataMaskUtil.getHash("-").equals(hashingValue))
						unhashValue="-";
				}
			}
			// The reply is always {"result": value}, and that value may be the literal "invalid"
			// when no lookup matched.
			cReq.writeResponse(new JSONObject().put("result", unhashValue).toString());
		}catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
}
