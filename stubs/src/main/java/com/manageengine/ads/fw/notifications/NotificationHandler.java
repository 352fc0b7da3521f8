// Stand-in for the product framework's NotificationHandler: collects the notifications of every
// registered notifier (the "notifiers" plug-ins of ADSPlugins, in registration order) for a user.
package com.manageengine.ads.fw.notifications;

import com.manageengine.ads.fw.common.notifications.NotificationInterface;
import com.manageengine.ads.fw.util.ADSPlugins;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class NotificationHandler
{
	private static final Logger LOGGER = Logger.getLogger("ADSLogger");

	/**
	 * The notifications of the notifiers that have one for the user; a notifier that fails is
	 * logged and skipped.
	 */
	public static JSONArray getAllNotifications(Long userId)
	{
		JSONArray all = new JSONArray();
		for (Object plugin : ADSPlugins.getPlugins("notifiers"))
		{
			try
			{
				NotificationInterface notifier = (NotificationInterface) plugin;
				if (Boolean.TRUE.equals(notifier.isNotificationAvailable(userId)))
				{
					JSONArray notifications = notifier.getNotification(userId);
					for (int i = 0; notifications != null && i < notifications.length(); i++)
					{
						all.put(notifications.get(i));
					}
				}
			}
			catch (Exception e)
			{
				LOGGER.log(Level.WARNING, "Notifier " + plugin.getClass().getName() + " failed", e);
			}
		}
		return all;
	}
}
