/*
 * Installs or uninstalls the application as an operating-system service for a signed-in
 * technician. Each outcome, success or failure, is recorded as a GNRL_SETTINGS technician audit
 * entry tied to the session's LOGIN_ID. The result is then written back through ClientRequest.
 * Exceptions are logged, and nothing is written in that case. The class is a lazily created
 * singleton shared by callers.
 */
package com.zoho.za.ueba.client.api.ntservice;

import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.settings.technician.TechnicianAudit;
import com.zoho.za.ueba.client.util.WrapperUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.util.GeneralUtil;

import java.io.UnsupportedEncodingException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class NTServiceAPI {

	/**
	 * volatile lets the double-checked lock in getInstance hand other threads a fully built
	 * instance.
	 */
	private static volatile NTServiceAPI instance = null;

	public static NTServiceAPI getInstance() {
		if (instance == null) {
			synchronized (NTServiceAPI.class) {
				if (instance == null) {
					instance = new NTServiceAPI();
				}
			}
		}
		return instance;
	}

	/**
	 * Replies with the plain text "true" or "false" from the uninstall result, after auditing it
	 * with a matching success or failure status and message key.
	 */
	public void uninstallService(HttpServletRequest request, HttpServletResponse response) {
		try {
			ClientRequest cReq = new ClientRequest(request, response);
			Boolean isServiceUninstalled = WrapperUtil.uninstallAsService();
			HttpSession session = request.getSession();
			// The cast requires the session to store LOGIN_ID as a Long. The same id supplies the
			// user name for the audit.
			Long loginId = (Long) session.getAttribute("LOGIN_ID");
			if (isServiceUninstalled ) {
				TechnicianAudit.recordTechnicianLogonAudit(loginId, GeneralUtil.getUserName(loginId),
						GeneralUtil.getClientIpAddress(request), TechnicianAudit.TechinicianAuditCategory.GNRL_SETTINGS,
						TechnicianAudit.TechinicianAuditActions.NTSERVICE_UNINSTALLATION, TechnicianAudit.TechinicianAuditStatus.SUCCESS, "ueba.techAudit.details.service_uninstallation_success");
			} else {
				TechnicianAudit.recordTechnicianLogonAudit(loginId, GeneralUtil.getUserName(loginId),
						GeneralUtil.getClientIpAddress(request), TechnicianAudit.TechinicianAuditCategory.GNRL_SETTINGS,
						TechnicianAudit.TechinicianAuditActions.NTSERVICE_UNINSTALLATION, TechnicianAudit.TechinicianAuditStatus.FAILED, "ueba.techAudit.details.service_uninstallation_failed");
			}
			cReq.writeResponse(isServiceUninstalled.toString());
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Expects a JSON string in the req parameter with ACCOUNT_NAME, DOMAIN and PASSWORD. The
	 * account name and password are decrypted first. The name and domain are trimmed, while the
	 * password is passed on exactly as decrypted.
	 */
	public void installService(HttpServletRequest request, HttpServletResponse response)
			throws UnsupportedEncodingException {
		try {
			ClientRequest cReq = new ClientRequest(request, response);
			boolean isServiceInstalled = false;
			JSONObject inputJSONObject = new JSONObject(request.getParameter("req"));
			String userName = GeneralUtil
					.decryptRequestString(inputJSONObject.optString("ACCOUNT_NAME", null)).trim();
			String domain = inputJSONObject.optString("DOMAIN", null).trim();
			String password = GeneralUtil
					.decryptRequestString(inputJSONObject.optString("PASSWORD", null));
			JSONObject credential = new JSONObject();
			credential.put("ACCOUNT_NAME", userName);
			credential.put("DOMAIN", domain);
			credential.put("PASSWORD", password);
			// The literal text "null" counts as missing. For example, a DOMAIN of "null" skips
			// installation, so isServiceInstalled stays false and a failure reply and audit
			// follow.
			if (userName != null && password != null && domain != null && !userName.equals("null")
					&& !password.equals("null") && !domain.equals("null")) {
				// The fully qualified name picks the framework's WrapperUtil rather than the
				// imported client WrapperUtil used by uninstallService.
				isServiceInstalled = com.manageengine.ads.fw.util.WrapperUtil
						.installServiceWithCredentials(credential);
			}
			JSONObject retObject = new JSONObject();
			HttpSession session = request.getSession();
			Long loginId = (Long) session.getAttribute("LOGIN_ID");
			// Success and failure use different keys, sSTATUS and eSTATUS, each holding a message
			// key. The client can tell the outcome by which key is present.
			if (isServiceInstalled == true) {
				retObject.put("sSTATUS", "ads.notification_center.service_intallation_success");
				TechnicianAudit.recordTechnicianLogonAudit(loginId, GeneralUtil.getUserName(loginId),
						GeneralUtil.getClientIpAddress(request), TechnicianAudit.TechinicianAuditCategory.GNRL_SETTINGS,
						TechnicianAudit.TechinicianAuditActions.NTSERVICE_INSTALLATION, TechnicianAudit.TechinicianAuditStatus.SUCCESS, "ueba.techAudit.details.service_installation_success");
			} else {
				retObject.put("eSTATUS", "ads.notification_center.service_installation.failure");
				TechnicianAudit.recordTechnicianLogonAudit(loginId, GeneralUtil.getUserName(loginId),
						GeneralUtil.getClientIpAddress(request), TechnicianAudit.TechinicianAuditCategory.GNRL_SETTINGS,
						TechnicianAudit.TechinicianAuditActions.NTSERVICE_INSTALLATION, TechnicianAudit.TechinicianAuditStatus.FAILED, "ueba.techAudit.details.service_installation_failed");
			}
			cReq.writeResponse(retObject.toString());
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
}
