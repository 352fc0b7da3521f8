// Stand-in for the product framework's NotificationInterface: a product notifier. The notifiers are
// registered as the "notifiers" plug-ins (ADSPlugins) and asked by NotificationHandler.
package com.manageengine.ads.fw.common.notifications;

import org.json.JSONArray;
import org.json.JSONObject;

public interface NotificationInterface
{
	/** Whether the user has something to see now (the notifier refreshes its notifications). */
	Boolean isNotificationAvailable(Long userId) throws Exception;

	/** The notifications to show: [{ICON, MESSAGE, NOTIFICATION_NAME, NOTIFICATION_ID, ...}]. */
	JSONArray getNotification(Long userId) throws Exception;

	Boolean setNotification(JSONObject obj) throws Exception;

	JSONObject notificationAction(JSONObject params) throws Exception;
}
