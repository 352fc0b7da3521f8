// Stand-in for the host framework's logon settings: the bad-login lockout ("block user") settings,
// kept in <server.home>/conf/block-user-settings.json:
//   IS_ENABLED (default true), BAD_LOGIN_COUNT (failures that lock, default 5),
//   RESET_COUNT_AFTER (minutes after which failures are forgotten, default 30),
//   LOCKOUT_DURATION (minutes a lock lasts, default 30).
package com.manageengine.ads.fw.authentication;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AuthConfigHandler
{
	private static final Logger LOGGER = Logger.getLogger(AuthConfigHandler.class.getName());

	private AuthConfigHandler()
	{
	}

	public static synchronized JSONObject getBlockUserSettings()
	{
		JSONObject settings = new JSONObject();
		settings.put("IS_ENABLED", true);
		settings.put("BAD_LOGIN_COUNT", 5);
		settings.put("RESET_COUNT_AFTER", 30);
		settings.put("LOCKOUT_DURATION", 30);
		JSONObject stored = readJSON(getFile());
		for (String key : stored.keySet())
		{
			settings.put(key, stored.get(key));
		}
		return settings;
	}

	/**
	 * Saves the given settings over the current ones; answers {"sSTATUS": key} or {"eSTATUS": key}.
	 */
	public static synchronized JSONObject updateBlockUserSettings(JSONObject blockUserSettings)
	{
		JSONObject status = new JSONObject();
		try
		{
			JSONObject settings = getBlockUserSettings();
			if (blockUserSettings.has("IS_ENABLED"))
			{
				settings.put("IS_ENABLED", blockUserSettings.getBoolean("IS_ENABLED"));
			}
			for (String key : new String[] { "BAD_LOGIN_COUNT", "RESET_COUNT_AFTER", "LOCKOUT_DURATION" })
			{
				if (blockUserSettings.has(key))
				{
					int value = blockUserSettings.getInt(key);
					if (value < 1)
					{
						throw new IllegalArgumentException(key + " must be at least 1");
					}
					settings.put(key, value);
				}
			}
			writeJSON(getFile(), settings);
			status.put("sSTATUS", "ads.admin.logonsettings.blockuser.success");
		}
		catch (Exception e)
		{
			LOGGER.log(Level.INFO, "Block user settings not saved", e);
			status.put("eSTATUS", "ads.admin.logonsettings.blockuser.error");
		}
		return status;
	}

	private static File getFile()
	{
		return new File(System.getProperty("server.home") + File.separator + "conf" + File.separator + "block-user-settings.json");
	}

	static JSONObject readJSON(File file)
	{
		try
		{
			if (file.isFile())
			{
				return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot read " + file, e);
		}
		return new JSONObject();
	}

	static void writeJSON(File file, JSONObject content) throws Exception
	{
		file.getParentFile().mkdirs();
		File temp = new File(file.getPath() + ".tmp");
		Files.write(temp.toPath(), content.toString(2).getBytes(StandardCharsets.UTF_8));
		Files.move(temp.toPath(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
	}
}
