// Stand-in for the host framework's low disk space alert: the settings are the single row of
// ADSDiskSpaceAlertSettings (IS_ALERT_ENABLED, FREE_SPACE_LIMIT in bytes; the alert mail goes with the
// alert, so IS_EMAIL_ALERT_ENABLED follows IS_ALERT_ENABLED); the check compares the usable space of
// the drive holding the server with the limit and, when it is lower, logs it and mails the
// administrator address of the mail settings.
package com.manageengine.ads.fw.diskspace;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.manageengine.ads.fw.mail.MailAction;
import com.manageengine.ads.fw.mail.MailHandler;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class DiskSpaceHandler
{
	private static final Logger LOGGER = Logger.getLogger(DiskSpaceHandler.class.getName());

	private static final String TABLE = "ADSDiskSpaceAlertSettings";
	private static final long DEFAULT_LIMIT = 5L * 1024 * 1024 * 1024;

	private DiskSpaceHandler()
	{
	}

	/**
	 * IS_ALERT_ENABLED, IS_EMAIL_ALERT_ENABLED and FREE_SPACE_LIMIT; defaults (off, 5 GB) when
	 * nothing is saved.
	 */
	public static JSONObject getDiskSpaceAlertConfig()
	{
		JSONObject config = new JSONObject();
		config.put("IS_ALERT_ENABLED", false);
		config.put("IS_EMAIL_ALERT_ENABLED", false);
		config.put("FREE_SPACE_LIMIT", DEFAULT_LIMIT);
		try
		{
			DataObject dataObject = DataAccess.get(TABLE, (Criteria) null);
			if (!dataObject.isEmpty())
			{
				Row row = dataObject.getFirstRow(TABLE);
				boolean enabled = toBoolean(row.get("IS_ALERT_ENABLED"));
				config.put("IS_ALERT_ENABLED", enabled);
				config.put("IS_EMAIL_ALERT_ENABLED", enabled);
				Object limit = row.get("FREE_SPACE_LIMIT");
				if (limit != null)
				{
					config.put("FREE_SPACE_LIMIT", Long.parseLong(limit.toString()));
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot read disk space alert settings", e);
		}
		return config;
	}

	public static void configureFreeSpaceAlert(JSONObject config) throws Exception
	{
		long limit = Long.parseLong(String.valueOf(config.get("FREE_SPACE_LIMIT")).trim());
		if (limit < 0)
		{
			throw new Exception("The free space limit cannot be negative");
		}
		DataObject dataObject = DataAccess.get(TABLE, (Criteria) null);
		boolean isNew = dataObject.isEmpty();
		Row row = isNew ? new Row(TABLE) : dataObject.getFirstRow(TABLE);
		row.set("IS_ALERT_ENABLED", toBoolean(config.opt("IS_ALERT_ENABLED")));
		row.set("FREE_SPACE_LIMIT", limit);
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
	}

	/**
	 * Checks the free space now; never throws.
	 */
	public static void executeDiskSpaceTask()
	{
		try
		{
			JSONObject config = getDiskSpaceAlertConfig();
			if (!config.getBoolean("IS_ALERT_ENABLED"))
			{
				return;
			}
			String home = System.getProperty("server.home", System.getProperty("user.dir"));
			File drive = new File(home).getAbsoluteFile();
			long free = drive.getUsableSpace();
			long limit = config.getLong("FREE_SPACE_LIMIT");
			if (free >= limit)
			{
				LOGGER.log(Level.FINE, "Free space {0} bytes, limit {1}", new Object[] { free, limit });
				return;
			}
			LOGGER.log(Level.WARNING, "Low disk space: {0} bytes free on the drive of {1}, below the limit of {2} bytes", new Object[] { free, drive, limit });
			if (!config.getBoolean("IS_EMAIL_ALERT_ENABLED"))
			{
				return;
			}
			JSONObject mailSettings = MailHandler.getMailSettings();
			String admin = mailSettings.optString("ADMIN_MAIL_ID", "").trim();
			if (admin.isEmpty() || mailSettings.optString("SERVER_NAME", "").isEmpty())
			{
				LOGGER.log(Level.INFO, "Low disk space mail not sent: no mail server or administrator address");
				return;
			}
			JSONObject mail = new JSONObject();
			mail.put("TO_ADDRESSES", admin);
			mail.put("SUBJECT", "Low disk space on the server");
			mail.put("MESSAGE", "Only " + toGB(free) + " GB is free on the drive of " + drive + ", below the configured limit of " + toGB(limit) + " GB.");
			mail.put("ENABLE_HTML_FORMAT", false);
			MailAction.sendMail(mail, mailSettings);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Disk space check failed", e);
		}
	}

	private static String toGB(long bytes)
	{
		return String.format("%.1f", bytes / 1073741824.0);
	}

	private static boolean toBoolean(Object value)
	{
		if (value instanceof Boolean)
		{
			return (Boolean) value;
		}
		return value != null && (value.toString().equalsIgnoreCase("true") || value.toString().equals("1"));
	}
}
