// Stand-in for the product framework's ServerHandler: the server's notification settings (IS_ENABLED,
// ENABLE_LICENSE_EXPIRY, kept as "true"/"false" text), stored as product parameters
// SERVER_NOTIFICATION_<name>.
package com.manageengine.ads.server.admin;

import com.manageengine.ads.fw.util.CommonUtil;

import org.json.JSONObject;

public class ServerHandler
{
	private static final String[] SETTINGS = { "IS_ENABLED", "ENABLE_LICENSE_EXPIRY" };

	public static JSONObject getNotificationSettings()
	{
		JSONObject settings = new JSONObject();
		for (String name : SETTINGS)
		{
			String value = CommonUtil.getProductParamValue("SERVER_NOTIFICATION_" + name);
			settings.put(name, value == null ? "false" : value);
		}
		return settings;
	}

	public static boolean updateNotificationSettings(JSONObject settings)
	{
		boolean done = true;
		String productId = String.valueOf(CommonUtil.getProductId());
		for (String name : SETTINGS)
		{
			if (settings.has(name))
			{
				done &= CommonUtil.setProductParamValue(productId, "SERVER_NOTIFICATION_" + name, settings.get(name).toString());
			}
		}
		return done;
	}
}
