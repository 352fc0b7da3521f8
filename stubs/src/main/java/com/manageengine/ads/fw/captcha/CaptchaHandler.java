// Stand-in for the host framework's logon captcha settings, kept in
// <server.home>/conf/captcha-settings.json: IS_ENABLED (default false) and BAD_LOGIN_COUNT (failed
// logins after which the login form must carry the captcha text, default 3).
package com.manageengine.ads.fw.captcha;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class CaptchaHandler
{
	private static final Logger LOGGER = Logger.getLogger(CaptchaHandler.class.getName());

	private CaptchaHandler()
	{
	}

	private static File getFile()
	{
		return new File(System.getProperty("server.home") + File.separator + "conf" + File.separator + "captcha-settings.json");
	}

	public static synchronized JSONObject getLogonCaptchaSettings()
	{
		JSONObject settings = new JSONObject().put("IS_ENABLED", false).put("BAD_LOGIN_COUNT", 3);
		File file = getFile();
		try
		{
			if (file.isFile())
			{
				JSONObject stored = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
				for (String key : stored.keySet())
				{
					settings.put(key, stored.get(key));
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot read " + file, e);
		}
		return settings;
	}

	/**
	 * Saves the given settings over the current ones; answers {"sSTATUS": key} or {"eSTATUS": key}.
	 */
	public static synchronized JSONObject updateLogonCaptchaSettings(JSONObject captchaSettings)
	{
		JSONObject status = new JSONObject();
		try
		{
			JSONObject settings = getLogonCaptchaSettings();
			if (captchaSettings.has("IS_ENABLED"))
			{
				settings.put("IS_ENABLED", captchaSettings.getBoolean("IS_ENABLED"));
			}
			if (captchaSettings.has("BAD_LOGIN_COUNT"))
			{
				int count = captchaSettings.getInt("BAD_LOGIN_COUNT");
				if (count < 0)
				{
					throw new IllegalArgumentException("BAD_LOGIN_COUNT must not be negative");
				}
				settings.put("BAD_LOGIN_COUNT", count);
			}
			File file = getFile();
			file.getParentFile().mkdirs();
			File temp = new File(file.getPath() + ".tmp");
			Files.write(temp.toPath(), settings.toString(2).getBytes(StandardCharsets.UTF_8));
			Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			status.put("sSTATUS", "ads.admin.logonsettings.captcha.success");
		}
		catch (Exception e)
		{
			LOGGER.log(Level.INFO, "Captcha settings not saved", e);
			status.put("eSTATUS", "ads.admin.logonsettings.captcha.error");
		}
		return status;
	}
}
