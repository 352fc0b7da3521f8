/*
 * Notification provider that raises a critical, dismissable notice while CommonUtil reports that a
 * fixed product name is not integrated. isNotificationAvailable rebuilds or disables the single
 * entry in a static map shared by every instance. getNotification returns the enabled entries, so
 * it reflects the last availability check. setNotification and notificationAction always throw
 * UnsupportedOperationException.
 */
package com.zoho.za.ueba.client.admin.productnotifier;

import com.manageengine.ads.fw.common.notifications.NotificationConstants;
import com.manageengine.ads.fw.common.notifications.NotificationInterface;
import com.manageengine.ads.fw.util.CommonUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class IntegrationNotifier implements NotificationInterface, NotificationConstants
{

	private static final String PRODUCT_INREGRATED = "0";
	/**
	 * Keyed by notification id; the constructor seeds the only key with an empty object so the
	 * disable branch can find it.
	 */
	private static JSONObject notifications = new JSONObject();
	private static String notificationName = "INTEGRATION_NOTIFIER";
	private static Logger logger = Logger.getLogger("ADSLogger");

	public IntegrationNotifier()
	{
		try
		{
			notifications.put(PRODUCT_INREGRATED, new JSONObject());
		}
		catch (Exception e)
		{
			logger.log(Level.INFO, "Exception in instantiating class: IntegrationNotifier " + e.getMessage());
		}
	}

	/**
	 * Returns true if integration is not done to Log360
	 */
	@Override
	public Boolean isNotificationAvailable(Long userId) throws Exception
	{
		Boolean isNotificationAvailable = false;
		JSONObject obj = new JSONObject();
		try
		{
			if (!CommonUtil.isProductIntegrated("ManageEngine Log360"))
			{
				obj.put("ICON", NotificationConstants.Icon.CRITICAL);
				obj.put("MESSAGE", "ueba.notification.not_integrated");
				obj.put("NOTIFICATION_NAME", notificationName);
				obj.put("NOTIFICATION_ID", PRODUCT_INREGRATED);
				obj.put("IS_ENABLED", true);
				obj.put("IS_DISMISSABLE", true);
				notifications.put(PRODUCT_INREGRATED, obj);
				isNotificationAvailable = true;
			}
			else
			{
				// Once the product is integrated the entry is kept but disabled, so
				// getNotification skips it.
				notifications.getJSONObject(PRODUCT_INREGRATED).put("IS_ENABLED", false);
			}

		}
		catch (Exception e)
		{
			// On failure the method returns false and the map keeps its previous state.
			logger.log(Level.INFO, "Exception in SSLPortNotifier.isNotificationAvailable(" + userId + ")", e);
		}
		return isNotificationAvailable;
	}

	@Override
	public JSONArray getNotification(Long userId) throws Exception
	{
		// Keys whose object lacks IS_ENABLED, like the seeded entry, are skipped because
		// optBoolean returns false for them.
		JSONArray arr = new JSONArray();
		Iterator iterator = notifications.keys();
		while (iterator.hasNext())
		{
			JSONObject obj = notifications.getJSONObject((String) iterator.next());
			if (obj.optBoolean("IS_ENABLED"))
			{
				arr.put(obj);
			}
		}
		return arr;
	}

	@Override
	public Boolean setNotification(JSONObject obj) throws Exception
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public JSONObject notificationAction(JSONObject params) throws Exception
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}
}
