/*
 * Serves two servlet endpoints for the signed-in user's business hours through one lazily created
 * shared instance. The read path loads the user's stored hours and adds the selectable start
 * times, end times and localized weekday list before writing them under a "businessHours" key. The
 * write path parses the "req" JSON parameter and tags it with the user id. It then saves it,
 * stores the chosen days and the last of them as system parameters, updates the manager for that
 * user, records a technician audit entry and replies with a status flag.
 */
package com.zoho.za.ueba.client.api.settings;

import com.adventnet.authentication.util.AuthUtil;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.util.BusinessHoursHandler;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.settings.technician.TechnicianAudit;
import com.zoho.za.ueba.client.util.SchedulerUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.util.GeneralUtil;
import com.zoho.za.ueba.server.bussiness.BusinessHourManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusinessHoursAPI {
	// instance variable
	private static volatile BusinessHoursAPI instance = null;
	
	// get BusinessHoursAPI instance
	public static BusinessHoursAPI getInstance() {
		// double-checked locking for thread safety
		if (instance == null) {
			synchronized (BusinessHoursAPI.class) {
				// Checked again inside the lock because another thread may have created the
				// instance between the first check and taking the lock.
				if (instance == null) {
					instance = new BusinessHoursAPI();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Retrieve business hours settings
	 * @param request
	 * @param response
	 */
	public void getBusinessHoursSettings(HttpServletRequest request, HttpServletResponse response) {
		try {
			ClientRequest cReq = new ClientRequest(request, response);
			ADSResourceBundle rb = cReq.getRb();
			JSONObject result = new JSONObject();
			// The settings are looked up by the id of the credential bound to the current request,
			// not by any request parameter.
			Long userId = AuthUtil.getUserCredential().getUserId();
			JSONObject businessHours = BusinessHourManager.getBusinessHours(userId);
			// The option lists are added to the stored settings object, so one response carries
			// both the saved values and the choices.
			businessHours.put("from_times", SchedulerUtil.timeArray());
			businessHours.put("to_times", SchedulerUtil.hoursArray());
			businessHours.put("avail_days", SchedulerUtil.daysArray(rb));
			result.put("businessHours", businessHours);
			cReq.writeResponse(result.toString());
		} catch (Exception e) {
			// Failures are only logged and no body is written, so the client receives no JSON on
			// error.
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
	
	/**
	 * Save business hours details
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void setBusinessHoursDetails(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject status = new JSONObject();
		try {
			ClientRequest cReq = new ClientRequest(request, response);
			JSONObject businessSettings=new JSONObject(request.getParameter("req"));
			Long userId = AuthUtil.getUserCredential().getUserId();
			// JSONObject.put replaces any USER_ID the client sent, so the saved record carries the
			// caller's id.
			businessSettings.put("USER_ID", userId);
			JSONArray days=businessSettings.getJSONArray("DAYS");
			// DAYS must be a JSON array of day numbers; a missing key, or an empty list that has no
			// last day, throws here before anything is saved, and the catch block then reports failure.
			String lastDay = SchedulerUtil.getDayString(days.getInt(days.length()-1));
			// Each following step takes effect on its own, so if a later one throws, the catch
			// reports false even though the earlier ones have already run.
			BusinessHoursHandler.setBusinessHours(businessSettings);
			GeneralUtil.updateSystemParams("WEEKENDS",SchedulerUtil.getDaysStringArray(days));
			//changing week end dates
			GeneralUtil.updateSystemParams("LAST_DAY", lastDay);
			BusinessHourManager.getInstance().updateBussinessHour(userId);
			status.put("status", true);
			TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.GNRL_SETTINGS, TechnicianAudit.TechinicianAuditActions.CONFIGURE_BUSINESS_HOUR, TechnicianAudit.TechinicianAuditStatus.SUCCESS, "ueba.techAudit.details.business_hour_settings_saved");
			
			cReq.writeResponse(status.toString());
		}
		catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			// The status object is created before the try so that the catch can still reply with
			// false.
			status.put("status", false);
			TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.GNRL_SETTINGS, TechnicianAudit.TechinicianAuditActions.CONFIGURE_BUSINESS_HOUR, TechnicianAudit.TechinicianAuditStatus.FAILED, "ueba.techAudit.details.business_hour_settings_failed");
			// A new ClientRequest is built because cReq is scoped to the try block and may never
			// have been created if its constructor threw.
			new ClientRequest(request, response).writeResponse(status.toString());
		}
	}
	
}
