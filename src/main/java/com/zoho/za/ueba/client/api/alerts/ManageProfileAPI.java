/*
 * Servlet-facing entry points for managing alert profiles. Each public method builds a
 * ClientRequest from the request and response, parses its parameters, delegates to
 * ManageProfileHandler, DomainHandler or ManageAlertHandler, and writes the resulting JSON through
 * ClientRequest.writeResponse. Methods that read or change specific profiles first ask
 * ManageProfileUtil whether the current user is authorized for those ids. On refusal they record a
 * FAILED technician audit entry and write a status-false UnAuthorized object. Every method catches
 * Exception and logs it, and the String-returning methods all return null, so the response body is
 * the only output.
 */
package com.zoho.za.ueba.client.api.alerts;

import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.alerts.managealert.ManageAlertHandler;
import com.zoho.za.ueba.client.api.domain.DomainHandler;
import com.zoho.za.ueba.client.api.settings.technician.TechnicianAudit;
import com.zoho.za.ueba.common.api.log.LogWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManageProfileAPI {
	
	/**
	 * volatile makes sure that a thread reading a non-null instance in getInstance sees a fully
	 * constructed object under double-checked locking.
	 */
	private static volatile ManageProfileAPI instance = null;
	
	public static ManageProfileAPI getInstance()
	{
		// The outer check avoids taking the lock once the instance exists. The inner check stops
		// two threads that both saw null from each creating an instance.
		if(null == instance)
		{
            synchronized(ManageProfileAPI.class)
            {
                if(instance == null)
                    instance = new ManageProfileAPI();
            }
        }
        return instance;
	}
	
	/**
	 * Method to get all Alert Profiles Table Data
	 */
	public String getAlertProfiles(HttpServletRequest request,HttpServletResponse response){
			try {
				ClientRequest cReq = new ClientRequest(request, response);
				// startTime and endTime are required. A missing or non-numeric value makes
				// parseLong throw, which is only logged, so no response body is written.
				long startTime = Long.parseLong(request.getParameter("startTime"));
				long endTime = Long.parseLong(request.getParameter("endTime"));
				// An absent tableparams or tablenavigate becomes an empty object. Malformed JSON
				// throws and falls into the catch block.
				JSONObject tableInputParams = (request.getParameter("tableparams") != null) ? new JSONObject(request.getParameter("tableparams")) : new JSONObject();
				JSONObject tableNavigate = (request.getParameter("tablenavigate") != null) ? new JSONObject(request.getParameter("tablenavigate")) : new JSONObject();
				JSONObject resultObject = ManageProfileHandler.getAlertProfileTableData(startTime,endTime,tableInputParams,tableNavigate,cReq);
				cReq.writeResponse(resultObject.toString());
			} catch (Exception e) {
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			}
		return null;
	}
	
	
	/**
	 * Method to get Alert Profile Form Data
	 */
	public String getAlertProfileFormData(HttpServletRequest request,HttpServletResponse response){
		try {
			ClientRequest cReq = new ClientRequest(request, response);
			JSONObject resultObject = ManageProfileHandler.alertProfileFormData(cReq);
			cReq.writeResponse(resultObject.toString());
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return null;
	}
	
	/**
	 * Method to get Alert Profile Data
	 */
	public String getAlertProfileData(HttpServletRequest request,HttpServletResponse response){
		try {
			ClientRequest cReq = new ClientRequest(request, response);
			Long profileId = Long.parseLong(request.getParameter("alertProfileId"));
			// Authorization runs before any profile data is loaded. On refusal, the audit detail
			// names the profile, with "-" as the fallback name.
			if(ManageProfileUtil.isProfileAuthorizedToUser(profileId, cReq.getUserId()))
			{
				JSONObject resultObject = ManageProfileHandler.alertProfileData(profileId,cReq);			
				cReq.writeResponse(resultObject.toString());
			}
			else
			{
				TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.MANAGE_PROFILE, TechnicianAudit.TechinicianAuditActions.GET_ALERT_PROFILE_DATA, TechnicianAudit.TechinicianAuditStatus.FAILED,
						"ueba.techAudit.details.unauthorized_access_to_profile",ManageProfileUtil.getProfileName(profileId,"-"));
				JSONObject resultObject = new JSONObject();
				// The chained put produces {"status":false,"errMsg":"UnAuthorized"}. The other
				// refusal branches in this class write the same object.
				resultObject.put("status", false).put("errMsg", "UnAuthorized");
				cReq.writeResponse(resultObject.toString());
			}
			
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return null;
	}
	
	/**
	 * Method to save Alert Profile
	 */
	public String saveAlertProfile(HttpServletRequest request,HttpServletResponse response){
		// Starts as "" so the audit in the catch block still has a value when parsing fails before
		// the name is read.
		String profileName = "";
		try {
			ClientRequest cReq = new ClientRequest(request, response);
			JSONObject profileData = new JSONObject(request.getParameter("alertProfileData"));
			// Becomes null when the profile data has no alertProfileName.
			profileName = profileData.optString("alertProfileName", null);
			JSONObject resultObject = ManageProfileHandler.saveAlertProfile(profileData,cReq);			
			// The handler's result must hold a boolean status. When it is false, errMsg is used as
			// the audit detail key. getString throws if errMsg is absent, which sends control to
			// the catch block.
			if(resultObject.getBoolean("status")){	
				TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.MANAGE_PROFILE, TechnicianAudit.TechinicianAuditActions.ADD_ALERT_PROFILE, TechnicianAudit.TechinicianAuditStatus.SUCCESS,
						"ueba.techAudit.details.alert_profile_create_success", profileName);
			}
			else{
				TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.MANAGE_PROFILE, TechnicianAudit.TechinicianAuditActions.ADD_ALERT_PROFILE, TechnicianAudit.TechinicianAuditStatus.FAILED,
						resultObject.getString("errMsg"), profileName);
			}
			cReq.writeResponse(resultObject.toString());
		} catch (Exception e) {
			// Any exception, including a missing or malformed alertProfileData parameter, is
			// audited as FAILED with whatever profileName was read so far. No response is written
			// on this path.
			TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.MANAGE_PROFILE, TechnicianAudit.TechinicianAuditActions.ADD_ALERT_PROFILE, TechnicianAudit.TechinicianAuditStatus.FAILED,
					"ueba.techAudit.details.alert_profile_create_failed", profileName);
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return null;
	}
	
	/**
	 * Method to Update Alert Profile
	 */
	public String updateAlertProfile(HttpServletRequest request,HttpServletResponse response){
		String profileName ="";
		try {
			ClientRequest cReq = new ClientRequest(request, response);
			JSONObject profileData = new JSONObject(request.getParameter("alertProfileData"));
			// The profile id comes from the JSON body. getLong throws when it is absent, and
			// control reaches the catch block with profileName still "".
			if(ManageProfileUtil.isProfileAuthorizedToUser(profileData.getLong("alertProfileId"), cReq.getUserId())){
			// The audit detail uses alertProfileNameSource, not the alertProfileName key read by
			// saveAlertProfile.
			profileName = profileData.optString("alertProfileNameSource", null);
			JSONObject resultObject = new JSONObject();
			resultObject.put("status", ManageProfileHandler.updateAlertProfile(profileData,cReq));			
			// A SUCCESS audit is recorded whenever updateAlertProfile returns without throwing.
			// The client sees the returned boolean only as status.
			TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.MANAGE_PROFILE, TechnicianAudit.TechinicianAuditActions.UPDATE_ALERT_PROFILE, TechnicianAudit.TechinicianAuditStatus.SUCCESS,
					"ueba.techAudit.details.alert_profile_update_success",profileName);
			cReq.writeResponse(resultObject.toString());
			}
			else
			{
				
				TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.MANAGE_PROFILE, TechnicianAudit.TechinicianAuditActions.UPDATE_ALERT_PROFILE, TechnicianAudit.TechinicianAuditStatus.FAILED,
						"ueba.techAudit.details.unauthorized_access_to_profile",ManageProfileUtil.getProfileName(profileData.getLong("alertProfileId"),"-"));
				JSONObject resultObject = new JSONObject();
				resultObject.put("status", false).put("errMsg", "UnAuthorized");
				cReq.writeResponse(resultObject.toString());
			}
		} catch (Exception e) {
			TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.MANAGE_PROFILE, TechnicianAudit.TechinicianAuditActions.UPDATE_ALERT_PROFILE, TechnicianAudit.TechinicianAuditStatus.FAILED,
					"ueba.techAudit.details.alert_profile_update_failed",profileName);
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return null;
	}

	/**
	 * Method to enable Alert Profile
	 */
	public String enableAlertProfile(HttpServletRequest request,HttpServletResponse response){
		try {
			ClientRequest cReq = new ClientRequest(request, response);
			// alertProfileIds must be a JSON array string. The whole array is checked in one call,
			// so the batch is processed or refused as a unit.
			JSONArray profileIds = new JSONArray(request.getParameter("alertProfileIds"));
			if(ManageProfileUtil.isProfilesAuthorizedToUser(profileIds, cReq.getUserId())){
			JSONObject resultObject = new JSONObject();
			// true enables. disableAlertProfile calls the same handler with false.
			resultObject.put("status", ManageProfileHandler.enableDisableAlertProfile(profileIds, true));			
			TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.MANAGE_PROFILE, TechnicianAudit.TechinicianAuditActions.ENABLE_ALERT_PROFILE, TechnicianAudit.TechinicianAuditStatus.SUCCESS,
					"ueba.techAudit.details.alert_profile_enable_success");
			cReq.writeResponse(resultObject.toString());
			}
			else
			{
				
				TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.MANAGE_PROFILE, TechnicianAudit.TechinicianAuditActions.ENABLE_ALERT_PROFILE, TechnicianAudit.TechinicianAuditStatus.FAILED,
						"ueba.techAudit.details.unauthorized_access_to_profiles");
				JSONObject resultObject = new JSONObject();
				resultObject.put("status", false).put("errMsg", "UnAuthorized");
				cReq.writeResponse(resultObject.toString());
			}
		} catch (Exception e) {
			TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.MANAGE_PROFILE, TechnicianAudit.TechinicianAuditActions.ENABLE_ALERT_PROFILE, TechnicianAudit.TechinicianAuditStatus.FAILED,
					"ueba.techAudit.details.alert_profile_enable_failed");
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return null;
	}
	
	/**
	 * Method to disable Alert Profile
	 */
	public String disableAlertProfile(HttpServletRequest request,HttpServletResponse response){
		try {
			ClientRequest cReq = new ClientRequest(request, response);
			
			JSONArray profileIds = new JSONArray(request.getParameter("alertProfileIds"));
			if(ManageProfileUtil.isProfilesAuthorizedToUser(profileIds, cReq.getUserId())){
			JSONObject resultObject = new JSONObject();
			// Same handler as enableAlertProfile, called with false to disable.
			resultObject.put("status", ManageProfileHandler.enableDisableAlertProfile(profileIds, false));			
			TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.MANAGE_PROFILE, TechnicianAudit.TechinicianAuditActions.DISABLE_ALERT_PROFILE, TechnicianAudit.TechinicianAuditStatus.SUCCESS,
					"ueba.techAudit.details.alert_profile_disable_success");
			cReq.writeResponse(resultObject.toString());
			}
			else
			{
				TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.MANAGE_PROFILE, TechnicianAudit.TechinicianAuditActions.DISABLE_ALERT_PROFILE, TechnicianAudit.TechinicianAuditStatus.FAILED,
						"ueba.techAudit.details.unauthorized_access_to_profiles");
				JSONObject resultObject = new JSONObject();
				resultObject.put("status", false).put("errMsg", "UnAuthorized");
				cReq.writeResponse(resultObject.toString());
			}
		} catch (Exception e) {
			TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.MANAGE_PROFILE, TechnicianAudit.TechinicianAuditActions.DISABLE_ALERT_PROFILE, TechnicianAudit.TechinicianAuditStatus.FAILED,
					"ueba.techAudit.details.alert_profile_disable_failed");
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return null;
	}
	
	/**
	 * Method to delete Alert Profile
	 */
	public String deleteAlertProfile(HttpServletRequest request,HttpServletResponse response){
		try {
			ClientRequest cReq = new ClientRequest(request, response);
			JSONArray profileIds = new JSONArray(request.getParameter("alertProfileIds"));
			if(ManageProfileUtil.isProfilesAuthorizedToUser(profileIds, cReq.getUserId())){
			// parseBoolean is true only for "true" in any letter case, so a missing parameter
			// keeps the profiles' alerts.
			boolean deleteAlerts = Boolean.parseBoolean(request.getParameter("deleteAlerts"));
			boolean status = ManageProfileHandler.deleteAlertProfile(profileIds);
			// Alerts are deleted only after profile deletion reports success. The final status
			// then comes from the alert deletion. For example, profile delete true and alert
			// delete false gives status false.
			if(deleteAlerts && status)
				status = ManageAlertHandler.deleteProfileAlerts(profileIds);
			JSONObject resultObject = new JSONObject();
			resultObject.put("status", status);			
			// This audit is recorded as SUCCESS whatever status holds. The outcome reaches the
			// client only through the response.
			TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.MANAGE_PROFILE, TechnicianAudit.TechinicianAuditActions.DELETE_ALERT_PROFILE, TechnicianAudit.TechinicianAuditStatus.SUCCESS,
					"ueba.techAudit.details.alert_profile_delete_success");
			cReq.writeResponse(resultObject.toString());
			}
			else
			{
				TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.MANAGE_PROFILE, TechnicianAudit.TechinicianAuditActions.DELETE_ALERT_PROFILE, TechnicianAudit.TechinicianAuditStatus.FAILED,
						"ueba.techAudit.details.unauthorized_access_to_profiles");
				JSONObject resultObject = new JSONObject();
				resultObject.put("status", false).put("errMsg", "UnAuthorized");
				cReq.writeResponse(resultObject.toString());
			}
		} catch (Exception e) {
			TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.MANAGE_PROFILE, TechnicianAudit.TechinicianAuditActions.DELETE_ALERT_PROFILE, TechnicianAudit.TechinicianAuditStatus.FAILED,
					"ueba.techAudit.details.alert_profile_delete_failed");
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return null;
	}
	
	/**
	 * Table request for selecting user entities. Missing table parameters default to empty
	 * objects, and the handler's result is written unchanged.
	 */
	public String entitySelectUserTableData(HttpServletRequest request,HttpServletResponse response)
	{
		try {
			ClientRequest cReq = new ClientRequest(request, response);
			JSONObject tableInputParams = (request.getParameter("tableparams") != null) ? new JSONObject(request.getParameter("tableparams")) : new JSONObject();
			JSONObject tableNavigate = (request.getParameter("tablenavigate") != null) ? new JSONObject(request.getParameter("tablenavigate")) : new JSONObject();

			JSONObject resultObject = ManageProfileHandler.entitySelectUserTableData(tableInputParams, tableNavigate, cReq);
			cReq.writeResponse(resultObject.toString());
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return null;
	}
	
	/**
	 * Same flow as entitySelectUserTableData, delegating to the host table handler instead.
	 */
	public String entitySelectHostTableData(HttpServletRequest request,HttpServletResponse response)
	{
		try {
			ClientRequest cReq = new ClientRequest(request, response);
			JSONObject tableInputParams = (request.getParameter("tableparams") != null) ? new JSONObject(request.getParameter("tableparams")) : new JSONObject();
			JSONObject tableNavigate = (request.getParameter("tablenavigate") != null) ? new JSONObject(request.getParameter("tablenavigate")) : new JSONObject();

			JSONObject resultObject = ManageProfileHandler.entitySelectHostTableData(tableInputParams, tableNavigate, cReq);
			cReq.writeResponse(resultObject.toString());
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return null;
	}
	
	public String getADGroupTableData(HttpServletRequest request, HttpServletResponse response){
		try{
			ClientRequest cReq = new ClientRequest(request, response);
			JSONObject returnObject = new JSONObject();
			JSONObject tableInputParams = (request.getParameter("tableparams") != null) ? new JSONObject(request.getParameter("tableparams")) : new JSONObject();
			JSONObject tableNavigate = (request.getParameter("tablenavigate") != null) ? new JSONObject(request.getParameter("tablenavigate")) : new JSONObject();
			// domainId is passed on as a raw String and is null when the parameter is absent.
			// getDomainGroupUsers instead parses its domainId as a number.
			String domainId = request.getParameter("domainId");
			// The handler's result is wrapped under a tableData key, unlike the other table
			// methods, which write the handler's object directly.
			returnObject.put("tableData", ManageProfileHandler.getADGroupAlertTableData(tableInputParams, tableNavigate, domainId, cReq));
			cReq.writeResponse(returnObject.toString());
		}catch(Exception e){
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return null; 
	}
	
	/**
	 * Returns void, unlike the other entry points, and likewise writes its output only through
	 * writeResponse.
	 */
	public void getDomainGroupUsers(HttpServletRequest request, HttpServletResponse response)
	{
		try {
		    ClientRequest cReq = new ClientRequest(request, response);
		    JSONObject tableInputParams = (request.getParameter("tableparams") != null) ? new JSONObject(request.getParameter("tableparams")) : new JSONObject();
		    JSONObject tableNavigate = (request.getParameter("tablenavigate") != null) ? new JSONObject(request.getParameter("tablenavigate")) : new JSONObject();
		    // Both domainId and groupId are required numbers. A missing or non-numeric value
		    // throws before DomainHandler is called.
		    Long domainId = Long.parseLong(request.getParameter("domainId"));
			Long groupId = Long.parseLong(request.getParameter("groupId"));
		    JSONObject returnObject = DomainHandler.getDomainGroupUsersTableData(tableInputParams, tableNavigate, domainId, groupId, cReq, "USERNAME");
		    cReq.writeResponse(returnObject.toString());
		} catch (Exception e) {
		    LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
}
