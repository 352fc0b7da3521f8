// Stand-in for the host framework's mail server settings: keeps the SMTP settings the server settings
// page saves (SERVER_NAME, PORT, USER_NAME, PASSWORD, CONNECTION_SECURITY_ID, FROM_MAIL_ID,
// ADMIN_MAIL_ID, ENABLE_HTML_FORMAT) in the single row of table ADSMailSettings, and answers them in
// the shape the readers use.
package com.manageengine.ads.fw.mail;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MailHandler
{
	private static final Logger LOGGER = Logger.getLogger(MailHandler.class.getName());

	static final String TABLE = "ADSMailSettings";
	private static final Long SETTINGS_ID = 1L;

	/** Connection security choices: id and name. "NONE" (plain SMTP) is the absence of an id. */
	private static final String[][] CONNECTION_SECURITIES = { { "1", "SSL" }, { "2", "TLS" } };

	private MailHandler()
	{
	}

	/**
	 * The stored settings, or an empty object when none are saved or they cannot be read. Text
	 * fields come back as strings (PORT too); flags as booleans; CONNECTION_SECURITY_ID as a long
	 * with its CONNECTION_SECURITY name beside it.
	 */
	public static JSONObject getMailSettings()
	{
		JSONObject settings = new JSONObject();
		try
		{
			DataObject dataObject = DataAccess.get(TABLE, (Criteria) null);
			if (dataObject.isEmpty())
			{
				return settings;
			}
			Row row = dataObject.getFirstRow(TABLE);
			putString(settings, "SERVER_NAME", row.get("SERVER_NAME"));
			putString(settings, "PORT", row.get("PORT"));
			putString(settings, "USER_NAME", row.get("USER_NAME"));
			putString(settings, "PASSWORD", row.get("PASSWORD"));
			putString(settings, "FROM_MAIL_ID", row.get("FROM_MAIL_ID"));
			putString(settings, "ADMIN_MAIL_ID", row.get("ADMIN_MAIL_ID"));
			Object type = row.get("MAIL_SETTING_TYPE");
			settings.put("MAIL_SETTING_TYPE", type == null ? "SMTP" : type.toString());
			settings.put("ENABLE_HTML_FORMAT", toBoolean(row.get("ENABLE_HTML_FORMAT")));
			settings.put("IS_MODERN_SMTP_AUTH", false);
			settings.put("IS_TLS_VERSION_ENABLED", false);
			String userName = settings.optString("USER_NAME", "");
			settings.put("IS_AUTHENTICATION_REQUIRED", !userName.trim().isEmpty());
			Object securityId = row.get("CONNECTION_SECURITY_ID");
			if (securityId != null)
			{
				String name = getConnectionSecurityName(securityId.toString());
				if (name != null)
				{
					settings.put("CONNECTION_SECURITY_ID", Long.parseLong(securityId.toString()));
					settings.put("CONNECTION_SECURITY", name);
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot read mail settings", e);
		}
		return settings;
	}

	/**
	 * Replaces the stored settings with the given ones. SERVER_NAME, PORT and FROM_MAIL_ID are
	 * required; a CONNECTION_SECURITY_ID must be one of getConnectionSecurity().
	 */
	public static void setMailSettings(JSONObject mailSettings) throws Exception
	{
		String serverName = mailSettings.optString("SERVER_NAME", "").trim();
		String port = mailSettings.optString("PORT", "").trim();
		String fromMailId = mailSettings.optString("FROM_MAIL_ID", "").trim();
		if (serverName.isEmpty() || port.isEmpty() || fromMailId.isEmpty())
		{
			throw new Exception("Mail server name, port and sender address are required");
		}
		int portNumber = Integer.parseInt(port);
		if (portNumber <= 0 || portNumber > 65535)
		{
			throw new Exception("Invalid mail server port " + port);
		}
		String securityId = mailSettings.optString("CONNECTION_SECURITY_ID", "").trim();
		if (!securityId.isEmpty() && getConnectionSecurityName(securityId) == null)
		{
			throw new Exception("Unknown connection security " + securityId);
		}

		DataObject dataObject = DataAccess.get(TABLE, (Criteria) null);
		boolean isNew = dataObject.isEmpty();
		Row row = isNew ? new Row(TABLE) : dataObject.getFirstRow(TABLE);
		row.set("MAIL_SETTINGS_ID", SETTINGS_ID);
		row.set("SERVER_NAME", serverName);
		row.set("PORT", portNumber);
		row.set("USER_NAME", mailSettings.optString("USER_NAME", ""));
		row.set("PASSWORD", mailSettings.optString("PASSWORD", ""));
		row.set("FROM_MAIL_ID", fromMailId);
		row.set("ADMIN_MAIL_ID", mailSettings.optString("ADMIN_MAIL_ID", ""));
		row.set("CONNECTION_SECURITY_ID", securityId.isEmpty() ? null : Long.valueOf(securityId));
		row.set("MAIL_SETTING_TYPE", "SMTP");
		row.set("ENABLE_HTML_FORMAT", toBoolean(mailSettings.opt("ENABLE_HTML_FORMAT")));
		if (isNew)
		{
			DataObject toAdd = new WritableDataObject();
			toAdd.addRow(row);
			DataAccess.add(toAdd);
		}
		else
		{
			dataObject.updateRow(row);
			DataAccess.update(dataObject);
		}
		LOGGER.log(Level.INFO, "Mail settings saved: {0}:{1}", new Object[] { serverName, portNumber });
	}

	/**
	 * The connection security choices as [{CONNECTION_SECURITY_ID, CONNECTION_SECURITY}].
	 */
	public static JSONArray getConnectionSecurity()
	{
		JSONArray securities = new JSONArray();
		for (String[] security : CONNECTION_SECURITIES)
		{
			securities.put(new JSONObject().put("CONNECTION_SECURITY_ID", Long.parseLong(security[0])).put("CONNECTION_SECURITY", security[1]));
		}
		return securities;
	}

	static String getConnectionSecurityName(String id)
	{
		for (String[] security : CONNECTION_SECURITIES)
		{
			if (security[0].equals(id.trim()) || security[1].equalsIgnoreCase(id.trim()))
			{
				return security[1];
			}
		}
		return null;
	}

	private static void putString(JSONObject target, String key, Object value)
	{
		if (value != null)
		{
			target.put(key, value.toString());
		}
	}

	static boolean toBoolean(Object value)
	{
		if (value instanceof Boolean)
		{
			return (Boolean) value;
		}
		return value != null && (value.toString().equalsIgnoreCase("true") || value.toString().equals("1"));
	}
}
