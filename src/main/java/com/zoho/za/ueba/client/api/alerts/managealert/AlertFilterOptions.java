/*
 * Builds the option lists for the alert table's filter controls as JSON arrays of objects with
 * key, title, name, selected and display fields. Technician options start with an unassigned entry
 * followed by users from ManageProfileUtil. Profile options come from the user's alert profiles.
 * Severity and status options are read from the ADSUITableFilters table as children of a named
 * parent filter. getAlertToolData joins the technician, severity and status lists into one
 * response object, and every option starts unselected.
 */
package com.zoho.za.ueba.client.api.alerts.managealert;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.common.response.ResponseBuilder;
import com.manageengine.ads.fw.common.table.filter.ADSUITableFilterDataProviderOptions;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.alerts.ManageProfileUtil;
import com.zoho.za.ueba.client.api.settings.technician.UEBATechnicianHandler;
import com.zoho.za.ueba.server.i18n.UEBAI18N;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertFilterOptions extends ADSUITableFilterDataProviderOptions {

	/**
	 * Returns the unassigned option followed by the users that ManageProfileUtil.usersList appends
	 * for the caller. requestObj must hold a userId and a Locale under conversionLocale.
	 */
	public static JSONArray getTechnicianFilterOptions(JSONObject requestObj) throws Exception{

		Long userId = requestObj.getLong("userId");
		boolean isAdmin = UEBATechnicianHandler.isAdministrator();
		JSONArray resultArr = new JSONArray();

		ADSResourceBundle rb = UEBAI18N.getInstance().getBundle((Locale)requestObj.get("conversionLocale"));

		//Option for alerts not assigned to any technician
		JSONObject unassigned = new JSONObject();
		unassigned.put("key", -1);
		unassigned.put("title", rb.getString("ueba.alerts.unassigned"));
		// Copies the localized title just stored, so name and title hold the same text.
		unassigned.put("name", unassigned.optString("title", null));
		unassigned.put("selected", false);
		unassigned.put("display", true);
		resultArr.put(unassigned);
		
		
		// usersList appends to the same array, so the unassigned entry stays first. The users it
		// lists depend on the user id and on the administrator flag taken from
		// UEBATechnicianHandler.
		ManageProfileUtil.usersList(userId, isAdmin, resultArr);

		return resultArr;
	}

	/**
	 * Turns each alert profile returned for the user into an option keyed by ALERT_PROFILE_ID, in
	 * the order ManageProfileUtil returns them.
	 */
	public static JSONArray getProfileFilterOptions(JSONObject requestObj) throws Exception{

		JSONArray resultArray=new JSONArray();

		Long userId = requestObj.getLong("userId");
		boolean isAdmin = UEBATechnicianHandler.isAdministrator();
		ADSResourceBundle rb = UEBAI18N.getInstance().getBundle((Locale)requestObj.get("conversionLocale"));

		JSONArray profiles = ManageProfileUtil.alertProfiles(userId, isAdmin, true);
		for(int i=0;i<profiles.length();i++){
			JSONObject object = new JSONObject();
			JSONObject profile=profiles.getJSONObject(i);
			object.put("key", profile.get("ALERT_PROFILE_ID"));
			// The stored profile name is used as a resource bundle key, so the title is the
			// localized text for that key.
			object.put("title", rb.getString(profile.get("ALERT_PROFILE_NAME").toString()));
			object.put("name", object.get("title"));
			object.put("selected", false);
			object.put("display", true);
			resultArray.put(object);
		}
		return resultArray;
	}
	
	/**
	 * Does two lookups: first the row whose FILTER_NAME equals key, then every row whose PARENT_ID
	 * is that row's TABLE_FILTER_ID, and each child row becomes one option. For "ALERT_SEVERITY",
	 * the severity filter row supplies the id and its child rows supply the severity choices.
	 */
	public static JSONArray getFilterOptionFromDB( String key, ADSResourceBundle rb) throws JSONException, DataAccessException {
		
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSUITableFilters"));
		selectQuery.addSelectColumn(Column.getColumn("ADSUITableFilters", "*"));
		selectQuery.setCriteria(new Criteria(Column.getColumn("ADSUITableFilters", "FILTER_NAME"), key, QueryConstants.EQUAL));
		DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
		// Only the first matching row is used, so if several rows share the name, the rest are
		// passed over.
		Long filterId = Long.parseLong(dataObject.getFirstRow("ADSUITableFilters").get("TABLE_FILTER_ID").toString());
		
		SelectQuery selectQuery1 = new SelectQueryImpl(Table.getTable("ADSUITableFilters"));
		selectQuery1.addSelectColumn(Column.getColumn("ADSUITableFilters", "*"));
		selectQuery1.setCriteria(new Criteria(Column.getColumn("ADSUITableFilters", "PARENT_ID"), filterId, QueryConstants.EQUAL));
		JSONArray resultArr = new JSONArray();
		DataObject dataObject1 = CommonUtil.getPersistence().get(selectQuery1);
		Iterator<Row> it = dataObject1.getRows("ADSUITableFilters");

		   while (it.hasNext()) {
			   Row row = it.next();
			   JSONObject job = new JSONObject();

			   job.put("key", row.get("FILTER_NAME"));
			   // Unlike the other option builders, title keeps the raw DISPLAY_NAME key while name
			   // holds its localized text, and display comes from the DISPLAY column instead of
			   // being fixed to true.
			   job.put("title", row.get("DISPLAY_NAME"));
			   job.put("name", rb.getString(row.get("DISPLAY_NAME").toString()));
			   job.put("selected", false);
			   job.put("display", row.get("DISPLAY"));
			   resultArr.put(job);
		   }

		return resultArr;
	}

	/**
	 * Gathers the three filter lists for the alert toolbar and sets them as the response under
	 * USER, SEVERITY and STATUS. Technician labels use the ClientRequest locale passed in the
	 * request object, while severity and status labels use its resource bundle.
	 */
	public static void getAlertToolData(boolean isAdmin, Long userId, ClientRequest cReq, ResponseBuilder responseBuilder) throws Exception {
		JSONObject req  = new JSONObject(); 
		req.put("userId", userId);
		req.put("isAdmin", isAdmin);
		req.put("conversionLocale", cReq.getLocale());
		JSONArray userList = AlertFilterOptions.getTechnicianFilterOptions(req);
		JSONArray severityList = AlertFilterOptions.getFilterOptionFromDB("ALERT_SEVERITY", cReq.getRb());
		JSONArray statusList = AlertFilterOptions.getFilterOptionFromDB("ALERT_STATUS", cReq.getRb());
		
		JSONObject responseObj = new JSONObject();
		
		responseObj.put("USER", userList);
		responseObj.put("SEVERITY", severityList);
		responseObj.put("STATUS", statusList);
		responseBuilder.setResponse(responseObj);
	
	}
	
}
