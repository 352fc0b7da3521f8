/*
 * Serves the server-settings screen's mail and notification endpoints. Each save endpoint builds a
 * ClientRequest and hands the servlet request to ServerSettingsHandler, which reads the JSON in
 * the "req" parameter. It then records a technician audit entry and writes back a JSON object
 * holding either an "sSTATUS" or an "eSTATUS" message. Successful saves also update state read
 * elsewhere: the persisted IS_MAIL_CONFIGURED system parameter and the matching in-memory flags on
 * ProductConstants. The two getters return the stored settings, reshaped for the client.
 */
package com.zoho.za.ueba.client.api.settings;

import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.diskspace.DiskSpaceHandler;
import com.manageengine.ads.fw.mail.MailAction;
import com.manageengine.ads.fw.mail.MailHandler;
import com.manageengine.ads.server.admin.ServerHandler;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.settings.technician.TechnicianAudit;
import com.zoho.za.ueba.client.api.settings.technician.TechnicianAudit.TechinicianAuditActions;
import com.zoho.za.ueba.client.api.settings.technician.TechnicianAudit.TechinicianAuditStatus;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.constants.ProductConstants;
import com.zoho.za.ueba.common.util.GeneralUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class ServerSettingsAPI {

	/**
	 * Volatile so the double-checked locking in getInstance never hands another thread a reference
	 * to a half-constructed instance.
	 */
	private static volatile ServerSettingsAPI instance = null;

	/**
	 * The first check skips locking once the instance exists. The second check, inside the lock,
	 * stops two threads that both saw null from each creating an instance.
	 */
	public static ServerSettingsAPI getInstance() {
		if (instance == null) {
			synchronized (ServerSettingsAPI.class) {
				if (instance == null) {
					instance = new ServerSettingsAPI();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Saves mail and then notification settings inside one try. If the notification step throws,
	 * the mail step's changes are not undone here, yet the reply and the audit entry both report a
	 * mail-settings failure and IS_MAIL_CONFIGURED is left unchanged.
	 */
	public void saveServerSettings(HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		ClientRequest cReq = new ClientRequest(request,response);
		ADSResourceBundle rb = cReq.getRb();
		JSONObject mailStatus = new JSONObject();

		try
		{
			ServerSettingsHandler.saveMailSettings(request);

			ServerSettingsHandler.saveNotificationSettings(request);

			mailStatus.put("sSTATUS", rb.getString("ads.admin.server_settings.mail_settings.success"));//No I18N

			TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.GNRL_SETTINGS, TechinicianAuditActions.MAIL_SERVER, TechinicianAuditStatus.SUCCESS, "ueba.techAudit.details.mail_settings_saved");//No I18n

			// Runs only after both saves succeed. The persisted parameter and the in-memory flag
			// are set together so that a running server and a restarted one agree.
			GeneralUtil.updateSystemParams("IS_MAIL_CONFIGURED", "true");//No I18n
			ProductConstants.getInstance().isMailConfigured = true;
		}
		catch(Exception e)
		{
			// Plain string concatenation with no separator. An exception with a null message
			// appends the text "null".
			mailStatus.put("eSTATUS", rb.getString("ads.admin.server_settings.mail_settings.fail") + e.getMessage());	//No I18N

			TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.GNRL_SETTINGS, TechinicianAuditActions.MAIL_SERVER, TechinicianAuditStatus.FAILED, "ueba.techAudit.details.mail_settings_failed", e.getMessage());	//No I18n
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		// Reached on both paths, so the client always gets a body. Only an exception thrown inside
		// the catch block itself escapes this method.
		cReq.writeResponse(mailStatus.toString());
	}
	
	/**
	 * Same flow as saveServerSettings but with the notification step left out. Mail is marked
	 * configured as soon as the mail save alone succeeds.
	 */
	public void saveMailSettings(HttpServletRequest request, HttpServletResponse response) throws Exception {
		ClientRequest cReq = new ClientRequest(request,response);
		ADSResourceBundle rb = cReq.getRb();
		JSONObject mailStatus = new JSONObject();

		try
		{
			ServerSettingsHandler.saveMailSettings(request);

			mailStatus.put("sSTATUS", rb.getString("ads.admin.server_settings.mail_settings.success"));//No I18N

			TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.GNRL_SETTINGS, TechinicianAuditActions.MAIL_SERVER, TechinicianAuditStatus.SUCCESS, "ueba.techAudit.details.mail_settings_saved");//No I18n

			GeneralUtil.updateSystemParams("IS_MAIL_CONFIGURED", "true");//No I18n
			ProductConstants.getInstance().isMailConfigured = true;
		}
		catch(Exception e)
		{
			mailStatus.put("eSTATUS", rb.getString("ads.admin.server_settings.mail_settings.fail") + e.getMessage());	//No I18N

			TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.GNRL_SETTINGS, TechinicianAuditActions.MAIL_SERVER, TechinicianAuditStatus.FAILED, "ueba.techAudit.details.mail_settings_failed", e.getMessage());	//No I18n
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}

		cReq.writeResponse(mailStatus.toString());

	}

	/**
	 * Unlike the mail saves, this never touches IS_MAIL_CONFIGURED. On success it also starts a
	 * disk-space check so the newly saved limit is acted on.
	 */
	public void saveNotificationSettings(HttpServletRequest request, HttpServletResponse response) throws Exception {

		ClientRequest cReq = new ClientRequest(request,response);
		ADSResourceBundle rb = cReq.getRb();
		JSONObject mailStatus = new JSONObject();

		try {
			ServerSettingsHandler.saveNotificationSettings(request);

			mailStatus.put("sSTATUS", rb.getString("ueba.server_settings.notification_settings.success"));//No I18N

			TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.GNRL_SETTINGS, TechinicianAuditActions.NOTIFICATION_SETTINGS, TechinicianAuditStatus.SUCCESS, "ueba.techAudit.details.notification_settings_saved");//No I18n

			// Runs after the success audit. Because the check runs on its own thread, any failure
			// inside it never reaches the catch below and never changes the reply.
			lowDiskSpaceAlert();
		} catch(Exception e) {
			mailStatus.put("eSTATUS", rb.getString("ueba.server_settings.notification_settings.failed") + e.getMessage());	//No I18N

			TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.GNRL_SETTINGS, TechinicianAuditActions.NOTIFICATION_SETTINGS, TechinicianAuditStatus.FAILED, "ueba.techAudit.details.notification_settings_failed", e.getMessage());	//No I18n
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		cReq.writeResponse(mailStatus.toString());
	}

	/**
	 * Each call starts a new thread and returns at once without waiting. An exception in
	 * DiskSpaceHandler.executeDiskSpaceTask stays on that thread.
	 */
	private void lowDiskSpaceAlert() {
		Thread thread = new Thread(() -> {
			DiskSpaceHandler.executeDiskSpaceTask();
		});

		thread.start();
	}

	/**
	 * Sends with the settings in this request, not the stored ones, so a form can be tested before
	 * saving. A request parseRequest rejects is answered as a failed send.
	 */
	public void sendTestMail(HttpServletRequest request, HttpServletResponse response) throws Exception {

		ClientRequest cReq = new ClientRequest(request,response);

		ADSResourceBundle rb = cReq.getRb();
		JSONObject mailSettings = new JSONObject();
		JSONObject mailStatus = new JSONObject();
		// Starts as "" rather than null so the catch can call isEmpty() even when parseRequest
		// throws before a user name is read.
		String userName = "";

		try {
			JSONObject serverProps = ServerSettingsHandler.parseRequest(request);
			// optString yields "" when the key is absent, which the catch treats the same as no
			// user name.
			userName = serverProps.optString("USER_NAME");

			// If ADMIN_MAIL_ID is absent, org.json's put with a null value leaves TO_ADDRESSES out
			// entirely.
			mailSettings.put("TO_ADDRESSES",serverProps.optString("ADMIN_MAIL_ID",null));//No I18N
			mailSettings.put("SUBJECT",rb.getString("ads.admin.server_settings.mail_settings.subject"));//No I18N
			mailSettings.put("MESSAGE",rb.getString("ads.admin.server_settings.mail_settings.message"));//No I18N

			MailAction.sendMail(mailSettings, serverProps);

			mailStatus.put("sSTATUS", rb.getString("ads.admin.server_settings.mail_settings.sent_success")); //No I18N

			TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.GNRL_SETTINGS, TechinicianAuditActions.MAIL_SERVER, TechinicianAuditStatus.SUCCESS, "ueba.techAudit.details.test_mail_success");//No I18N
		} catch (Exception e) {
			// Only an exception whose message equals the localized unknown-exception text gets a
			// hint. With no user name it points to an invalid mail setting; with one it asks the
			// user to check the settings. Any other message is shown after the send-failure text.
			if(rb.getString("ueba.server_settings.unknown_exeption").equals(e.getMessage())){
				if(userName.isEmpty()){
					mailStatus.put("eSTATUS", rb.getString("ads.admin.server_settings.mail_settings.send_fail") + " "+ rb.getString("ads.admin.server_settings.mail_settings_excep.invalid_mail"));
				}else{
					mailStatus.put("eSTATUS", rb.getString("ads.admin.server_settings.mail_settings.send_fail") + " " + rb.getString("ueba.server_settings.check"));
				}
			}else{
				mailStatus.put("eSTATUS", rb.getString("ads.admin.server_settings.mail_settings.send_fail") + " " + e.getMessage()); //No I18N
			}

			// Unlike the save endpoints, the failure audit carries no exception detail.
			TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.GNRL_SETTINGS, TechinicianAuditActions.MAIL_SERVER, TechinicianAuditStatus.FAILED, "ueba.techAudit.details.test_mail_fail");//No I18N
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}

		cReq.writeResponse(mailStatus.toString());
	}

	/**
	 * Never throws. On any exception it only logs and writes no body.
	 */
	public void getMailSettings(HttpServletRequest request, HttpServletResponse response) {
		JSONObject mailSettings = new JSONObject();
		try {
			ClientRequest cReq = new ClientRequest(request, response);
			JSONObject settings = MailHandler.getMailSettings();
			// The stored password is removed before anything reaches the client. parseRequest can
			// still reuse it when the form sends a blank password for the same user and server.
			settings.remove("PASSWORD");
			// The value comes from the in-memory flag that saveHTMLFormatUEBA keeps, not from the
			// mail settings themselves.
			settings.put("ENABLE_HTML_FORMAT_UEBA", ProductConstants.getInstance().isHtmlFormat);
			mailSettings.put("MAIL_SETTINGS", settings);
			mailSettings.put("IS_GDPR_ENABLED", GeneralUtil.getSystemParam("IS_GDPR_ENABLED"));
			mailSettings.put("CONNECTION_SECURITIES",MailHandler.getConnectionSecurity());

			cReq.writeResponse(mailSettings.toString());
		}
		catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Turns stored string flags into JSON booleans for the client. Like getMailSettings, an
	 * exception leaves the response without a body.
	 */
	public void getNotificationSettings(HttpServletRequest request, HttpServletResponse response) {
		JSONObject notificationSettingsObject = new JSONObject();

		try {
			ClientRequest clientRequest = new ClientRequest(request, response);

			JSONObject notificationSettings = ServerHandler.getNotificationSettings();
			JSONObject diskSpaceAlertConfig = DiskSpaceHandler.getDiskSpaceAlertConfig();
			notificationSettings.put("ENABLE_LICENSE_EXPIRY", notificationSettings.optString("ENABLE_LICENSE_EXPIRY", null).equals("true"));
			notificationSettings.put("IS_DOWNTIME_NOTIFIER_ENABLED", Boolean.parseBoolean(GeneralUtil.getSysParams("IS_DOWNTIME_NOTIFIER_ENABLED")));
			// String.valueOf accepts a stored Boolean or a stored String: both Boolean.TRUE and
			// "true" give true, and anything else gives false.
			notificationSettings.put("IS_DISK_SPACE_LIMIT_ENABLED", String.valueOf(diskSpaceAlertConfig.get("IS_ALERT_ENABLED")).equals("true"));
			// An empty string means no free-space limit is configured.
			notificationSettings.put("DISK_SPACE_LIMIT", diskSpaceAlertConfig.optString("FREE_SPACE_LIMIT", ""));
			notificationSettingsObject.put("NOTIFICATION_SETTINGS", notificationSettings);

			clientRequest.writeResponse(notificationSettingsObject.toString());
		} catch (Exception exception) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(exception));
		}
	}

	/**
	 * Acts only when the request's IS_MAIL_CONFIGURED is true. When it is false the reply is an
	 * empty object "{}" with neither status key. When the key is missing, getBoolean throws and
	 * the reply carries eSTATUS. No audit entry is recorded on any path.
	 */
	public void updateMailSettingsRelatedProperties(HttpServletRequest request, HttpServletResponse response) throws Exception {
		JSONObject mailStatus = new JSONObject();
		ClientRequest clientRequest = new ClientRequest(request, response);
		ADSResourceBundle rb = clientRequest.getRb();

		try {
			JSONObject mailProperties = new JSONObject(request.getParameter("req"));
			boolean isMailConfigured = mailProperties.getBoolean("IS_MAIL_CONFIGURED");
			if (isMailConfigured) {
				ServerSettingsHandler.updateMailSettingsRelatedProperties(mailProperties);
				mailStatus.put("sSTATUS", rb.getString("ads.admin.server_settings.mail_settings.success"));
				GeneralUtil.updateSystemParams("IS_MAIL_CONFIGURED", "true");
				ProductConstants.getInstance().isMailConfigured = true;
			}
		} catch (Exception exception) {
			mailStatus.put("eSTATUS", rb.getString("ads.admin.server_settings.mail_settings.fail") + exception.getMessage());
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(exception));
		}

		clientRequest.writeResponse(mailStatus.toString());
	}
}
