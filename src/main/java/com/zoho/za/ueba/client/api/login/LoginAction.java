/*
 * Servlet for logout, the default-password query and password changes, plus a static
 * password-expiry check. Each branch is chosen by the type request parameter. The session
 * attributes LOGIN_ID, LOGIN_NAME and DOMAIN_NAME identify the technician. The SYSTEMPARAMS row
 * IS_DEFAULT_PASSWORD ties the methods together: getDefaultPassword and checkPasswordExpiry read
 * it, and an admin password change clears it. JSON replies go through getResponseStream and
 * writeResponse.
 */
package com.zoho.za.ueba.client.api.login;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.admin.authentication.UEBAAuthHandler;
import com.zoho.za.ueba.client.api.settings.technician.TechnicianAudit;
import com.zoho.za.ueba.client.api.settings.technician.UEBATechnicianHandler;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.general.AppData;
import com.zoho.za.ueba.common.util.DateTimeUtil;
import com.zoho.za.ueba.common.util.GeneralUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginAction extends HttpServlet {

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) {
		try {
			// A type with no matching branch writes nothing. A request with no type parameter
			// throws here, and the exception is only logged.
			if (request.getParameter("type").equals("LOGOUT")) {
				HttpSession session = request.getSession();
				String userName = GeneralUtil.getLoginName(request);
				// The audit runs before session.invalidate() because it reads LOGIN_ID from the
				// session. An invalidated session throws IllegalStateException on getAttribute.
				TechnicianAudit.recordTechnicianLogonAudit(
						Long.valueOf(Long.parseLong(session.getAttribute("LOGIN_ID").toString())), userName,
						GeneralUtil.getClientIpAddress(request), TechnicianAudit.TechinicianAuditCategory.LOGON,
						TechnicianAudit.TechinicianAuditActions.LOGON_LOGOUT, TechnicianAudit.TechinicianAuditStatus.SUCCESS, "ueba.techAudit.details.UserLoggedout_user", userName);
				session.invalidate();
				writeResponse(response, "true");
			} else if (request.getParameter("type").equals("GET_DEFAULT_PASSWORD")) {
				getDefaultPassword(request, response);
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) {
		try {
			if (request.getParameter("type").equals("CHANGE_PASSWORD")) {
				if (!CommonUtil.isDemo()) {
					changePassword(request, response);
				} else {
					JSONObject jsonObj = new JSONObject();
					jsonObj.put("isSuccess", "false");
					jsonObj.put("errorMsg", "ueba.common.functionality_disabled_demo");
					writeResponse(response, getResponseStream(jsonObj));
				}
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Returns true only for an account on the local "Log360 UEBA Authentication" domain whose
	 * password was last updated before the cutoff. Admin counts as local unless
	 * IS_DEFAULT_PASSWORD is "true", in which case the result is false. Example: an update 30 days
	 * ago is before the 25-day cutoff, so the result is true. An update 10 days ago gives false.
	 * Any exception also yields false.
	 */
	public static Boolean checkPasswordExpiry(Long userId) {
		try {
			if (GeneralUtil.getUserName(userId).equalsIgnoreCase("admin")) {
				if (GeneralUtil.checkSystemParams("IS_DEFAULT_PASSWORD", "true").equalsIgnoreCase("true")) {
					return false;
				}
			} else if (!UEBATechnicianHandler.getDomainNamefromID(userId,
					"USER_ID").equalsIgnoreCase("Log360 UEBA Authentication")) {
				return false;
			}
			DataObject accountDobj = UEBAAuthHandler.getAccountDO(GeneralUtil.getUserName(userId), "System",
					"Log360 UEBA Authentication");
			// UPDATEDTIME is read as epoch milliseconds, since it is passed straight to new
			// Date(long).
			Long passwordUpdateTime = Long.parseLong(
					accountDobj.getFirstValue("AaaPasswordStatus", "UPDATEDTIME").toString());
			Date passwordCreationDate = new Date(passwordUpdateTime);
			Timestamp passwordCreationTime = DateTimeUtil.getTimestampFromDate(passwordCreationDate);
			// The password counts as expiring once it was last changed more than 25 days ago
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DATE, -25);
			Date endDate = cal.getTime();
			Timestamp startTime = DateTimeUtil.getTimestampFromDate(endDate);
			if (passwordCreationTime.before(startTime)) {
				return true;
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return false;
	}

	/**
	 * Both passwords arrive encrypted and are decrypted with GeneralUtil.decryptRequestString.
	 * AuthUtil.changePassword then changes the password for the session's login name under service
	 * "System" and the session's DOMAIN_NAME.
	 */
	private void changePassword(HttpServletRequest request, HttpServletResponse response)
			throws IOException, JSONException {
		JSONObject jsonObj = new JSONObject();
		try {
			response.setContentType("application/json;charset=utf-8");
			String oldPwd = request.getParameter("oldPwd");
			String newPwd = request.getParameter("newPwd");
			HttpSession session = request.getSession();
			String loginName = session.getAttribute("LOGIN_NAME").toString();
			AuthUtil.changePassword(loginName, "System", GeneralUtil.decryptRequestString(oldPwd),
					GeneralUtil.decryptRequestString(newPwd), session.getAttribute("DOMAIN_NAME").toString());
			// For admin, the flag is cleared both in the database and in the AppData cache, so
			// later reads agree that the default password is gone.
			if (loginName.equalsIgnoreCase("admin")) {
				Criteria criteria = new Criteria(Column.getColumn("SYSTEMPARAMS", "PARAM_NAME"),
						"IS_DEFAULT_PASSWORD", QueryConstants.EQUAL, false);
				DataObject dataObject = CommonUtil.getPersistence().get("SYSTEMPARAMS", criteria);
				Row row = dataObject.getFirstRow("SYSTEMPARAMS");
				// updateRow only marks the change in the DataObject. The persistence update on the
				// following lines is what stores it.
				row.set("PARAM_VALUE", false);
				dataObject.updateRow(row);
				CommonUtil.getPersistence().update(dataObject);
				AppData.getInstance().isDefaultPassword = "false";
			}
			jsonObj.put("isSuccess", "true");
			TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.TECH_MGMT,
					TechnicianAudit.TechinicianAuditActions.TECH_MGMT_CHNGE_PWD,
					TechnicianAudit.TechinicianAuditStatus.SUCCESS, "ueba.techAudit.details.techPwdChanged", loginName);
			writeResponse(response, getResponseStream(jsonObj));
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			jsonObj.put("isSuccess", "false");
			// The class is matched by name, so only password-policy errors reach the client with
			// their own message. Every other failure becomes "Unknown_Exception".
			if (e.getClass().getName().equals("com.adventnet.authentication.PasswordException"))
				jsonObj.put("errorMsg", e.getMessage());
			else
				jsonObj.put("errorMsg", "Unknown_Exception");
			writeResponse(response, getResponseStream(jsonObj));
		}
	}

	/**
	 * Wraps the payload under a "d" key, e.g. {"isSuccess":"true"} becomes {"d":
	 * {"isSuccess":"true"}}.
	 */
	public static String getResponseStream(JSONObject jsonObj) {
		return "{\"d\": " + jsonObj.toString() + "}";
	}

	/**
	 * Adds a password field only while the IS_DEFAULT_PASSWORD row has value true. Otherwise, or
	 * on a query error, the reply is {"d": {}}, because the write sits outside the try.
	 */
	private void getDefaultPassword(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject jsonObj = new JSONObject();
		try {
			Criteria criteria = new Criteria(Column.getColumn("SYSTEMPARAMS", "PARAM_NAME"), "IS_DEFAULT_PASSWORD",
					QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("SYSTEMPARAMS", "PARAM_VALUE"), true,
					QueryConstants.EQUAL));
			DataObject dataObject = CommonUtil.getPersistence().get("SYSTEMPARAMS", criteria);
			if (!dataObject.isEmpty()) {
				jsonObj.put("password", "admin");
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		writeResponse(response, getResponseStream(jsonObj));
	}

	/**
	 * The writer is closed after one print, so each request gets a single write through this
	 * method.
	 */
	private void writeResponse(HttpServletResponse response, String value) {
		try {
			PrintWriter printWriter = response.getWriter();
			printWriter.print(value);
			printWriter.close();
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
}
