/*
 * Keeps one process-wide copy of the outgoing mail configuration and the ticketing tool's server
 * name. getInstance creates the object lazily with double-checked locking on the volatile field.
 * init then loads both values, while updateMailServerSettings reloads only the mail part. A reload
 * builds a new map and swaps the field, so callers that kept an earlier map from
 * getMailServerSettings keep the old values. The server name is cached after the first non-null
 * lookup through TicketUtil.
 */
package com.zoho.za.ueba.server.notification;

import com.manageengine.ads.fw.mail.MailHandler;
import com.zoho.za.ueba.common.api.log.LogWriter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.json.JSONObject;

public class NotificationSettings
{

	/**
	 * Volatile so a thread that skips the synchronized block still sees a fully constructed
	 * instance.
	 */
	private static volatile NotificationSettings instance = null;
	private Map<String, Object> mailServerSettings = new ConcurrentHashMap<>();
	private boolean isMailServerConfigured = false;
	private String ticketingToolServerName;

	public static NotificationSettings getInstance()
	{
		if (instance == null)
		{
			synchronized (NotificationSettings.class)
			{
				if (instance == null)
				{
					instance = new NotificationSettings();
				}
			}
		}

		return instance;
	}

	public void init()
	{
		setMailServerSettings();
		setTicketingToolServerName();
	}
	
	public void updateMailServerSettings()
	{
		setMailServerSettings();
	}

	/**
	 * A fresh map replaces the old one before reading, so keys from an earlier configuration (for
	 * example SMTP credentials) do not survive a switch to another type. A missing required key
	 * throws, is logged, and leaves the new map partly filled; the configured flag stays false
	 * in that case.
	 */
	private void setMailServerSettings()
	{
		// The flag is cleared first, so during and after a failed reload the settings report as
		// not configured.
		isMailServerConfigured = false;
		mailServerSettings = new ConcurrentHashMap<>();
		JSONObject mailSettings = MailHandler.getMailSettings();

		try
		{
			String serverName = mailSettings.optString("SERVER_NAME", null);
			String fromMailId = mailSettings.optString("FROM_MAIL_ID", null);
			// Both a server name and a sender address must be present and non-empty for any mail
			// type; otherwise the new map stays empty and the flag stays false.
			if (serverName != null && !serverName.isEmpty() && fromMailId != null && !fromMailId.isEmpty())
			{
				mailServerSettings.put("MAIL_SETTING_TYPE", mailSettings.getString("MAIL_SETTING_TYPE"));
				mailServerSettings.put("IS_MODERN_SMTP_AUTH", mailSettings.getBoolean("IS_MODERN_SMTP_AUTH"));
				mailServerSettings.put("IS_TLS_VERSION_ENABLED", mailSettings.getBoolean("IS_TLS_VERSION_ENABLED"));
				mailServerSettings.put("ENABLE_HTML_FORMAT", mailSettings.getBoolean("ENABLE_HTML_FORMAT"));
				mailServerSettings.put("FROM_MAIL_ID", fromMailId);
				mailServerSettings.put("ADMIN_MAIL_ID", mailSettings.getString("ADMIN_MAIL_ID"));
				// Any type other than the exact string SMTP takes the provider-credential branch
				// below.
				if (mailSettings.optString("MAIL_SETTING_TYPE").equals("SMTP"))
				{
					mailServerSettings.put("SERVER_NAME", serverName);
					mailServerSettings.put("PORT", mailSettings.getString("PORT"));
					if(mailSettings.has("CONNECTION_SECURITY")) {
						mailServerSettings.put("CONNECTION_SECURITY", mailSettings.getString("CONNECTION_SECURITY"));
						mailServerSettings.put("CONNECTION_SECURITY_ID", mailSettings.getLong("CONNECTION_SECURITY_ID"));
					}
					// Without modern authentication, the username and password are copied only
					// when IS_AUTHENTICATION_REQUIRED is present and true. With it, the provider
					// credential fields are required instead, alongside the host and port already
					// stored.
					if(!mailSettings.optBoolean("IS_MODERN_SMTP_AUTH", false)) {
						if(mailSettings.has("IS_AUTHENTICATION_REQUIRED")) {
							mailServerSettings.put("IS_AUTHENTICATION_REQUIRED", mailSettings.getBoolean("IS_AUTHENTICATION_REQUIRED"));
							if(mailSettings.getBoolean("IS_AUTHENTICATION_REQUIRED")) {
								mailServerSettings.put("USER_NAME", mailSettings.getString("USER_NAME"));
								mailServerSettings.put("PASSWORD", mailSettings.getString("PASSWORD"));
							}
						}
						LogWriter.GENERAL.log(Level.INFO, "EmailSettings initialized ServerSettings {0}, {1}, {2}, {3}", new Object[] {mailServerSettings.get("MAIL_SETTING_TYPE"), mailServerSettings.get("SERVER_NAME"), mailServerSettings.get("PORT"), mailServerSettings.get("FROM_MAIL_ID")});
					} else {
						mailServerSettings.put("AUTH_CREDENTIAL_ID", mailSettings.getLong("AUTH_CREDENTIAL_ID"));
						mailServerSettings.put("MAIL_PROVIDER", mailSettings.getString("MAIL_PROVIDER"));
						mailServerSettings.put("USER_NAME", mailSettings.getString("USER_NAME"));
						mailServerSettings.put("CREDENTIAL", mailSettings.getJSONObject("CREDENTIAL"));
						mailServerSettings.put("ENVIRONMENT", mailSettings.getString("ENVIRONMENT"));
						// The comparison with Google is exact and case-sensitive; for every other
						// provider the optional ADDITIONAL_PARAMS object is also stored.
						if(!mailSettings.getString("MAIL_PROVIDER").equals("Google")) {
							mailServerSettings.put("ADDITIONAL_PARAMS", mailSettings.optJSONObject("ADDITIONAL_PARAMS"));
						}
						LogWriter.GENERAL.log(Level.INFO, "EmailSettings initialized ServerSettings {0}, {1}, {2}, {3}, {4}", new Object[] {mailServerSettings.get("MAIL_SETTING_TYPE"), mailServerSettings.get("SERVER_NAME"), mailServerSettings.get("PORT"), mailServerSettings.get("MAIL_PROVIDER"), mailServerSettings.get("FROM_MAIL_ID")});
					}
				}
				else
				{
					mailServerSettings.put("AUTH_CREDENTIAL_ID", mailSettings.getLong("AUTH_CREDENTIAL_ID"));
					mailServerSettings.put("MAIL_PROVIDER", mailSettings.getString("MAIL_PROVIDER"));
					mailServerSettings.put("CREDENTIAL", mailSettings.getJSONObject("CREDENTIAL"));
					mailServerSettings.put("ENVIRONMENT", mailSettings.getString("ENVIRONMENT"));
					if(!mailSettings.getString("MAIL_PROVIDER").equals("Google")) {
						mailServerSettings.put("ADDITIONAL_PARAMS", mailSettings.optJSONObject("ADDITIONAL_PARAMS"));
					}
					LogWriter.GENERAL.log(Level.INFO, "EmailSettings initialized ServerSettings {0}, {1}, {2}", new Object[] { mailServerSettings.get("MAIL_SETTING_TYPE"), mailServerSettings.get("MAIL_PROVIDER"), mailServerSettings.get("FROM_MAIL_ID") });
				}
				// Reached only when every required get call above succeeded; any thrown exception
				// skips this and lands in the catch.
				isMailServerConfigured = true;
			}
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Returns the field itself rather than a copy, so changes by a caller are visible to every
	 * other reader until the next reload replaces it.
	 */
	public Map<String, Object> getMailServerSettings()
	{
		return mailServerSettings;
	}
	
	public boolean isMailServerConfigured()
	{
		return isMailServerConfigured;
	}

	/**
	 * Overrides the flag without touching the map; the next setMailServerSettings call recomputes
	 * it.
	 */
	public void setMailServerConfigured(boolean mailServerConfigured)
	{
		isMailServerConfigured = mailServerConfigured;
	}

	public String getTicketingToolServerName()
	{
		// A null result from the lookup is not cached, so while no tool is configured every call
		// queries again.
		if (ticketingToolServerName == null)
		{
			setTicketingToolServerName();
		}
		return ticketingToolServerName;
	}

	public void setTicketingToolServerName()
	{
		this.ticketingToolServerName = TicketUtil.fetchServerName();
	}
}
