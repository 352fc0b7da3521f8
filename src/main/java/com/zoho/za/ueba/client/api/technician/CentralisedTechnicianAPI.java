/*
 * Handles create, delete, enable/disable and modify requests for technician accounts and answers
 * each with a JSON body holding STATUS plus ERROR_CODE or MESSAGE. The userDetails parameter is an
 * array of {domainName, userList} groups. getTechnicianDomainName resolves each group's domain,
 * and getuserDataObject turns all the groups into one AaaLogin lookup whose rows supply user IDs.
 * The work itself is passed to UEBATechnicianHandler, and setResponseErrorMessage groups per-user
 * failures from create and modify by domain. HDT004 means more than one role, HDT003 means an
 * exception escaped, and HDT001 marks a technician that already exists.
 */
package com.zoho.za.ueba.client.api.technician;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.common.i18n.I18NUtil;
import com.manageengine.ads.fw.common.util.JSONUtil;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.api.settings.technician.UEBATechnicianHandler;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.common.domain.GetDomainDetails;
import com.zoho.za.ueba.common.util.GeneralUtil;
import com.zoho.za.ueba.server.i18n.UEBAI18N;

import java.io.IOException;
import java.util.Iterator;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CentralisedTechnicianAPI {

	/**
	 * Created lazily once under the class lock; volatile makes the finished instance visible to
	 * threads that skip the lock.
	 */
	private static volatile CentralisedTechnicianAPI instance = null;

	public static CentralisedTechnicianAPI getInstance() {
		if (instance == null) {
			synchronized (CentralisedTechnicianAPI.class) {
				if (instance == null) {
					instance = new CentralisedTechnicianAPI();
				}
			}
		}
		return instance;
	}

	/**
	 * Creates one technician for each user name in each userDetails group, all with the single
	 * role named in roles.
	 */
	public void createTechnician(HttpServletRequest request, HttpServletResponse response) throws JSONException, IOException {
		JSONObject responseJSON = new JSONObject();
		responseJSON.put("STATUS", "SUCCESS");
		JSONArray statusData = new JSONArray();
		try {
			boolean isDomainUser = true;
			JSONArray rolesArray = new JSONArray(request.getParameter("roles"));
			// Only one role is accepted, so the reply is written and the method returns early,
			// skipping the final write; an empty roles array fails at getString(0) instead and
			// ends as HDT003.
			if(rolesArray.length() > 1) {
				responseJSON.put("STATUS", "FAILURE");
				responseJSON.put("ERROR_CODE", "HDT004");
				response.getWriter().write(responseJSON.toString());
				return;
			}
			Long roleId = GeneralUtil.getroleIdfromName(rolesArray.getString(0));

			HttpSession session = request.getSession();
			GeneralUtil.setSessionAndCredentials(session, request);
			String locale = request.getParameter("locale");
			ADSResourceBundle resourceBundle = UEBAI18N.getInstance().getBundle(I18NUtil.getLocale(locale));

			JSONArray userDataArray = new JSONArray(request.getParameter("userDetails"));
			for(int i = 0; i < userDataArray.length(); i++) {
				JSONObject userData = userDataArray.getJSONObject(i);
				String requestdomainName = userData.optString("domainName");
				String domainName = getTechnicianDomainName(requestdomainName);

				// A group whose resolved domain equals the application's own domain, ignoring
				// case, is created with isDomainUser false.
				isDomainUser = !domainName.equalsIgnoreCase(CommonUtil.getApplicationDomainName());
				JSONObject requestJSON = new JSONObject();
				// requestJSON is built once per group and reused for every user in it, with only
				// LOGIN_NAME overwritten, so those users share the same delegation and password.
				requestJSON.put("DELEGATED_DOMAINS", new JSONArray().put("ads.fw.delegation.all_domains"));

				String password = null;
				// The password is a request-level parameter; an absent or empty value leaves
				// PASSWORD out, and a given value applies to every created user.
				if(request.getParameter("PASSWORD") != null && !request.getParameter("PASSWORD").equals("")) {
					password = request.getParameter("PASSWORD");
					requestJSON.put("PASSWORD", password);
				}

				JSONArray userList = userData.getJSONArray("userList");
				String[] userArray = JSONUtil.getStringArray(userList);
				for(String userName : userArray) {
					requestJSON.put("LOGIN_NAME", userName);
					JSONObject status = UEBATechnicianHandler.createTechnician(request, domainName, isDomainUser, requestJSON, roleId, true);
					// Each result is recorded, and STATUS stays SUCCESS only while every user
					// succeeds.
					setResponseErrorMessage(userName, requestdomainName, statusData, status, responseJSON, resourceBundle);
				}
			}
		} catch(Exception e) {
			// responseJSON is not rebuilt here, so failures already gathered in MESSAGE are sent
			// along with HDT003.
			responseJSON.put("STATUS", "FAILURE");
			responseJSON.put("ERROR_CODE", "HDT003");
			LogWriter.GENERAL.log(Level.INFO, "Exception in create Technician", e);
		}
		response.getWriter().write(responseJSON.toString());
	}

	public void deleteTechnician(HttpServletRequest request, HttpServletResponse response) throws JSONException, IOException {
		JSONObject responseJSON = new JSONObject();
		responseJSON.put("STATUS", "SUCCESS");
		try {
			HttpSession session = request.getSession();
			GeneralUtil.setSessionAndCredentials(session, request);
			DataObject userDataObject = getuserDataObject(request);

			// When no rows match, no delete call is made and STATUS stays SUCCESS.
			if(userDataObject.size("AaaLogin") > 0) {
				int position = 0;
				Long[] userIdArray = new Long[userDataObject.size("AaaLogin")];
				Iterator iterator = userDataObject.getRows("AaaLogin");
				while(iterator.hasNext()) {
					Row userRow = (Row) iterator.next();
					// Fills the array, which is sized by the row count, with the USER_ID of each
					// matched row.
					userIdArray[position++] = (Long) userRow.get("USER_ID");
				}
				JSONObject status =  UEBATechnicianHandler.deleteTechnician(userIdArray, request, response, true);

				if(!status.optBoolean("isSuccess",false)) {
					responseJSON.put("STATUS", "FAILURE");
					// errMsg is sent exactly as the handler returned it, with no bundle lookup.
					responseJSON.put("MESSAGE", status.get("errMsg"));
				}
			}
		} catch(Exception e) {
			// The reply is rebuilt, so after an exception it carries only STATUS and ERROR_CODE.
			responseJSON = new JSONObject();
			responseJSON.put("STATUS", "FAILURE");
			responseJSON.put("ERROR_CODE", "HDT003");
			LogWriter.GENERAL.log(Level.INFO, "Exception in delete Technician", e);
		}
		response.getWriter().write(responseJSON.toString());
	}

	public void enableDisableTechnician(HttpServletRequest request, HttpServletResponse response) throws JSONException, IOException {
		JSONObject responseJSON = new JSONObject();
		responseJSON.put("STATUS", "SUCCESS");
		try {
			HttpSession session = request.getSession();
			GeneralUtil.setSessionAndCredentials(session, request);
			// Any action other than enable disables the users; a missing action parameter throws
			// and ends as HDT003.
			boolean userStatus = request.getParameter("action").equals("enable") ? true : false;
			DataObject userDataObject = getuserDataObject(request);

			Iterator iterator = userDataObject.getRows("AaaLogin");
			Long[] userIdArray = new Long[userDataObject.size("AaaLogin")];
			int position = 0;
			while(iterator.hasNext()) {
				Row userRow = (Row) iterator.next();
				userIdArray[position++] = (Long) userRow.get("USER_ID");
			}

			// Called even when no rows matched, in which case the ID array is empty.
			JSONObject status = UEBATechnicianHandler.enableDisableTechnician(request, userIdArray, userStatus, Boolean.TRUE);
			if(! status.optBoolean("isSuccess", false)) {
				responseJSON.put("STATUS", "FAILURE");
				responseJSON.put("MESSAGE", status.get("errMsg"));
			}

		} catch(Exception e) {
			responseJSON = new JSONObject();
			responseJSON.put("STATUS", "FAILURE");
			responseJSON.put("ERROR_CODE", "HDT003");
			LogWriter.GENERAL.log(Level.INFO, "Exception in delete Technician", e);
		}
		response.getWriter().write(responseJSON.toString());
	}

	public void modifyTechnician(HttpServletRequest request, HttpServletResponse response) throws JSONException, IOException {
		JSONObject responseJSON = new JSONObject();
		responseJSON.put("STATUS", "SUCCESS");
		JSONArray statusData = new JSONArray();
		try {
			JSONArray rolesArray = new JSONArray(request.getParameter("roles"));
			// Applies the same single-role rule as createTechnician.
			if(rolesArray.length() > 1) {
				responseJSON.put("STATUS", "FAILURE");
				responseJSON.put("ERROR_CODE", "HDT004");
				response.getWriter().write(responseJSON.toString());
				return;
			}
			Long roleId = GeneralUtil.getroleIdfromName(rolesArray.getString(0));
			String password = null;
			if(request.getParameter("PASSWORD") != null && !request.getParameter("PASSWORD").equals("")) {
				password = request.getParameter("PASSWORD");
			}

			String locale = request.getParameter("locale");
			ADSResourceBundle resourceBundle = UEBAI18N.getInstance().getBundle(I18NUtil.getLocale(locale));

			HttpSession session = request.getSession();
			GeneralUtil.setSessionAndCredentials(session, request);
			JSONObject requestJSON = new JSONObject();
			// One delgatedRoles object and one requestJSON are reused: each group overwrites
			// DOMAIN_NAME and replaces DELEGATED_DOMAIN_ROLES before its users are modified.
			JSONObject delgatedRoles = new JSONObject();
			delgatedRoles.put("ROLE_ID", roleId);

			JSONArray userDataArray = new JSONArray(request.getParameter("userDetails"));
			String domainName = null;
			for(int i = 0; i < userDataArray.length(); i++) {
				JSONObject userData = userDataArray.getJSONObject(i);
				String technicianDomainName = userData.optString("domainName");
				domainName = getTechnicianDomainName(technicianDomainName);
				delgatedRoles.put("DOMAIN_NAME", domainName);
				requestJSON.put("DELEGATED_DOMAIN_ROLES", new JSONArray().put(delgatedRoles));


				// The lookup covers all groups, so rows from other domains are skipped by the
				// check below; requested users with no matching row get no status entry.
				DataObject userDataObject = getuserDataObject(request);
				Iterator iterator = userDataObject.getRows("AaaLogin");
				while(iterator.hasNext()) {
					Row userRow = (Row) iterator.next();
					if(!domainName.equalsIgnoreCase((String) userRow.get("DOMAINNAME"))) {
						continue;
					}
					Long userId = (Long) userRow.get("USER_ID");
					String userName    = (String) userRow.get("NAME");     
					// The boolean tells the handler whether a non-empty password was supplied.
					JSONObject status = UEBATechnicianHandler.modifyTechnician(request, userId, password != null ? true : false, password, requestJSON, true);
					setResponseErrorMessage(userName, technicianDomainName, statusData, status, responseJSON, resourceBundle);
				}
			}
		} catch(Exception e) {
			responseJSON.put("STATUS", "FAILURE");
			responseJSON.put("ERROR_CODE", "HDT003");
			LogWriter.GENERAL.log(Level.INFO, "Exception in create Technician", e);
		}
		response.getWriter().write(responseJSON.toString());
	}

	/**
	 * Resolves each group's domain first, then builds the criteria; for example,
	 * [{domainName:A,userList:[u1,u2]},{domainName:B,userList:[u3]}] gives ((NAME u1 OR NAME u2)
	 * AND DOMAINNAME A) OR (NAME u3 AND DOMAINNAME B), and the matching AaaLogin rows are loaded.
	 */
	private DataObject getuserDataObject(HttpServletRequest request) throws Exception {
		JSONArray userDetails = new JSONArray(request.getParameter("userDetails"));
		Criteria cri = null;
		for(int i = 0; i < userDetails.length(); i ++) {
			JSONObject domainJSON = userDetails.getJSONObject(i);
			String domainName = domainJSON.optString("domainName");
			domainName = getTechnicianDomainName(domainName);
			JSONArray userList =  domainJSON.optJSONArray("userList");
			Criteria cri1 = null;
			for(int j = 0; j < userList.length(); j ++) {
				String userName = userList.optString(j);
				cri1 = DBUtil.combineCriteriaByOR(cri1, new Criteria(Column.getColumn("AaaLogin", "NAME"), userName, 0));
			}
			// Each group needs at least one user name, because with an empty userList cri1 is
			// still null at this point.
			cri1 = cri1.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, 0));
			cri = DBUtil.combineCriteriaByOR(cri, cri1);
		}
		DataObject dataObject = CommonUtil.getPersistence().get("AaaLogin", cri);
		return dataObject;
	}

	/**
	 * Does nothing when the status succeeded. A failure sets STATUS to FAILURE and adds {MESSAGE,
	 * userName, optional ERROR_CODE} to the MESSAGE array of the statusData group for this
	 * domainName, creating that group on first use.
	 */
	private void setResponseErrorMessage(String userName, String domainName, JSONArray statusData, JSONObject status, JSONObject responseJSON, ADSResourceBundle resourceBundle) throws JSONException {
		if(!status.optBoolean("isSuccess",false)) {
			JSONArray statusArray = new JSONArray();
			// Groups are keyed by the domain name as sent in the request, not by the resolved
			// name.
			JSONObject domainJSON = JSONUtil.getJSONObject(statusData, "domainName", domainName);
			if(domainJSON == null) {
				domainJSON = new JSONObject();
				domainJSON.put("domainName", domainName);
				domainJSON.put("MESSAGE", statusArray);
				statusData.put(domainJSON);
			} else {
				statusArray = domainJSON.getJSONArray("MESSAGE");
			}
			JSONObject statusJSON = new JSONObject();
			responseJSON.put("STATUS", "FAILURE");
			String errorMessage = status.optString("errMsg");
			// Only the already-exists key gets a code (HDT001); other failures carry only their
			// message.
			if(errorMessage.equals("ueba.technicians.technician_already_exists")) {
				statusJSON.put("ERROR_CODE", "HDT001");
			}
			// errMsg is treated as a bundle key and replaced with its localized text.
			errorMessage = resourceBundle.getString(errorMessage);
			statusJSON.put("MESSAGE", errorMessage);				
			statusJSON.put("userName", userName);
			statusArray.put(statusJSON);
			// The whole statusData array is stored again each time, so MESSAGE holds every group
			// collected so far.
			responseJSON.put("MESSAGE",statusData);
		}
	}

	// PRODUCT_AUTHENTICATION maps to the application's own domain; other names are resolved via the domain details
	private String getTechnicianDomainName(String domainName) throws JSONException {
		// Matched ignoring case; when the domain details come back empty, the name is returned
		// unchanged.
		if(domainName.equalsIgnoreCase("PRODUCT_AUTHENTICATION")) {
			domainName = CommonUtil.getApplicationDomainName();
		} else {
			JSONObject domainDetails = GetDomainDetails.getDomainDetailsObjByName(domainName);
			if(domainDetails.length() != 0) {
				domainName = domainDetails.getString("DOMAIN_NAME");
			}
		}
		return domainName;
	}
}
