/*
 * Turns the JSON in a request's "req" parameter into stored mail, notification and disk-space
 * settings, for ServerSettingsAPI's package-private calls. Mail saves first parse the request into
 * a new object holding only the expected keys. They then store it, sync, refresh
 * NotificationSettings and apply the HTML-format flag. Because parsing comes first, a malformed
 * request fails before anything is stored. Notification saves write through three stores in turn:
 * ServerHandler, DiskSpaceHandler and a system parameter plus its ProductConstants flag.
 */
package com.zoho.za.ueba.client.api.settings;

import com.manageengine.ads.fw.diskspace.DiskSpaceHandler;
import com.manageengine.ads.fw.mail.MailHandler;
import com.manageengine.ads.server.admin.ServerHandler;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.constants.ProductConstants;
import com.zoho.za.ueba.common.util.GeneralUtil;
import com.zoho.za.ueba.server.dbsync.handler.DBSyncHandler;
import com.zoho.za.ueba.server.notification.NotificationSettings;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class ServerSettingsHandler {

	static void saveMailSettings(HttpServletRequest request) throws Exception
	{
		JSONObject parsedReq = parseRequest(request);

		MailHandler.setMailSettings(parsedReq);

		// Runs only after MailHandler.setMailSettings has returned. Any exception from the
		// settings step stops the sync and the refresh.
		DBSyncHandler.synchronizeNow("Save mail settings",false);

		//Notification
		NotificationSettings.getInstance().updateMailServerSettings();
		// Last step, and its own errors are only logged, so a missing ENABLE_HTML_FORMAT_UEBA
		// never fails a mail save.
		saveHTMLFormatUEBA(parsedReq);
	}

	/**
	 * Each get throws when its key is missing. Keys are read in step order, so a request lacking
	 * IS_DOWNTIME_NOTIFIER_ENABLED or a disk-space key fails only after the general notification
	 * flags were already updated.
	 */
	static void saveNotificationSettings(HttpServletRequest request) throws Exception
	{
		JSONObject reqObject = new JSONObject(request.getParameter("req"));

		JSONObject notificationSettings = new JSONObject();

		// toString stores a JSON boolean true as the string "true", which getNotificationSettings
		// later compares against.
		notificationSettings.put("IS_ENABLED", reqObject.get("IS_ENABLED").toString());
		notificationSettings.put("ENABLE_LICENSE_EXPIRY", reqObject.get("ENABLE_LICENSE_EXPIRY").toString());
		ServerHandler.updateNotificationSettings(notificationSettings);

		String isDowntimeNotifierEnabled = reqObject.get("IS_DOWNTIME_NOTIFIER_ENABLED").toString();
		JSONObject diskSpaceAlertConfig = DiskSpaceHandler.getDiskSpaceAlertConfig();

		diskSpaceAlertConfig.put("IS_ALERT_ENABLED", reqObject.get("ENABLE_DISK_SPACE_CHECK"));
		// One request flag drives both the disk-space check and its e-mail alert, so they are
		// always switched on or off together.
		diskSpaceAlertConfig.put("IS_EMAIL_ALERT_ENABLED", reqObject.get("ENABLE_DISK_SPACE_CHECK"));
		diskSpaceAlertConfig.put("FREE_SPACE_LIMIT", reqObject.get("DISK_SPACE"));
		DiskSpaceHandler.configureFreeSpaceAlert(diskSpaceAlertConfig);

		GeneralUtil.updateSystemParams("IS_DOWNTIME_NOTIFIER_ENABLED", isDowntimeNotifierEnabled);
		// parseBoolean gives true only for "true" in any case. Any other text, such as "yes",
		// stores false.
		ProductConstants.getInstance().isDowntimeNotifierEnabled = Boolean.parseBoolean(isDowntimeNotifierEnabled);

	}

	/**
	 * getBoolean accepts a boolean or the strings "true" and "false". For a missing or other value
	 * it throws, the error is logged, and both the parameter and the flag keep their old values.
	 */
	private static void saveHTMLFormatUEBA(JSONObject request) {
		try {
			boolean htmlFormatUeba = request.getBoolean("ENABLE_HTML_FORMAT_UEBA");
			GeneralUtil.updateSystemParams("IS_HTML_FORMAT", String.valueOf(htmlFormatUeba));
			ProductConstants.getInstance().isHtmlFormat = htmlFormatUeba;
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}

	}

	/**
	 * Never returns null. On any error it throws an IllegalArgumentException instead of returning partial fields.
	 */
	static JSONObject parseRequest(HttpServletRequest request)
	{
		JSONObject mailSetting = new JSONObject();
		try{
			JSONObject reqObject = new JSONObject(request.getParameter("req"));

			mailSetting.put("SERVER_NAME", reqObject.get("SERVER_NAME"));
			mailSetting.put("PORT",reqObject.get("PORT"));

			// The stored settings are read before the request's credentials are merged, so the
			// password check below compares against what was saved.
			final JSONObject currentMailSettings = MailHandler.getMailSettings();

			mailSetting.put("USER_NAME",reqObject.get("USER_NAME"));
			mailSetting.put("PASSWORD",reqObject.get("PASSWORD"));
			// Runs before the blank-password check, so that check sees the resolved USER_NAME and
			// PASSWORD.
			GeneralUtil.resolveDefaultEncryptedFields(mailSetting,"PASSWORD","USER_NAME");

			final String userName = mailSetting.optString("USER_NAME",null);
			final String serverName = mailSetting.optString("SERVER_NAME",null);

			// Keep the stored password when none is given for the same user on the same server
			if( mailSetting.optString("PASSWORD").isEmpty() && userName!=null && userName.equals(currentMailSettings.optString("USER_NAME",null))
					&& serverName!=null && serverName.equalsIgnoreCase(currentMailSettings.optString("SERVER_NAME",null)))
			{
				// For example, with USER_NAME "ops", SERVER_NAME "MAIL1" and a blank password,
				// while the stored values are "ops" and "mail1", the stored password is used. A
				// user name of "Ops" would not match, because only the server name is compared
				// ignoring case.
				mailSetting.put("PASSWORD",currentMailSettings.optString("PASSWORD",null));
			}

			String connectionSecurityId = reqObject.getString("CONNECTION_SECURITY_ID");
			// "NONE" in any case leaves CONNECTION_SECURITY_ID out of the result.
			if(connectionSecurityId != null && !connectionSecurityId.equalsIgnoreCase("NONE")) {
				mailSetting.put("CONNECTION_SECURITY_ID", connectionSecurityId);
			}

			if(reqObject.get("CONNECTION_SECURITY") != null) {
				mailSetting.put("CONNECTION_SECURITY",reqObject.get("CONNECTION_SECURITY"));
			}

			mailSetting.put("FROM_MAIL_ID",reqObject.get("FROM_MAIL_ID"));
			mailSetting.put("ADMIN_MAIL_ID",reqObject.get("ADMIN_MAIL_ID"));
			mailSetting.put("ENABLE_HTML_FORMAT",reqObject.get("ENABLE_HTML_FORMAT"));
			mailSetting.put("ENABLE_HTML_FORMAT_UEBA",reqObject.get("ENABLE_HTML_FORMAT_UEBA"));

		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			// The fixed message replaces the original one, so callers' e.getMessage() shows this
			// text. The cause is kept for the stack trace.
			throw new IllegalArgumentException("Invalid mail settings request", e);
		}

		return mailSetting;
	}


	/**
	 * Unlike saveMailSettings, this stores no mail server settings itself. It calls
	 * NotificationSettings.init rather than updateMailServerSettings, and only the HTML-format
	 * flag is read from the given properties.
	 */
	static void updateMailSettingsRelatedProperties(JSONObject mailProperties) {
		DBSyncHandler.synchronizeNow("Save mail settings",false);
		NotificationSettings.getInstance().init();
		saveHTMLFormatUEBA(mailProperties);
	}
}
