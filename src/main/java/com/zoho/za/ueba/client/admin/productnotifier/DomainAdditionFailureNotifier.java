/*
 * Notification provider that raises a critical, dismissable notice while the
 * UEBAUnConfiguredDomains table holds rows. isNotificationAvailable rebuilds or disables the
 * single entry "0" in a static map shared by all instances. getNotification returns only enabled
 * entries, so what it reports depends on the most recent isNotificationAvailable call.
 * setNotification and notificationAction always throw UnsupportedOperationException.
 */
package com.zoho.za.ueba.client.admin.productnotifier;

import com.manageengine.ads.fw.common.notifications.NotificationConstants;
import com.manageengine.ads.fw.common.notifications.NotificationInterface;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.common.domain.DomainHandler;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DomainAdditionFailureNotifier implements NotificationInterface, NotificationConstants
{
  private static final String DOMAIN_ADDITION_FAILURE_NOTIFIER = "0";
  /**
   * The constructor seeds id "0" with an empty object so the disable branch can find it even
   * before any notice has been built.
   */
  private static JSONObject notifications = new JSONObject();
  private static String notificationName = "DOMAIN_ADDITION_FAILURE_NOTIFIER";
  private static Logger logger = Logger.getLogger("ADSLogger");
  
  public DomainAdditionFailureNotifier()
  {
    try
    {
      notifications.put("0", new JSONObject());
    }
    catch (Exception e)
    {
      logger.log(Level.INFO, "Exception in instantiating class: DomainAdditionFailureNotifier " + e.getMessage());
    }
  }


  public Boolean isNotificationAvailable(Long userId) throws Exception
  {
    Boolean isNotificationAvailable = Boolean.valueOf(false);
    JSONObject obj = new JSONObject();
    try
    {
      // A non-empty table means at least one domain could not be added.
      boolean tableCheck = DBUtil.isTableEmpty("UEBAUnConfiguredDomains");
      if (!tableCheck)
      {
        obj.put("ICON", NotificationConstants.Icon.CRITICAL);
        obj.put("MESSAGE", "ueba.notification.domain_addition_failed");
        // The message arguments are a one-element array holding whatever
        // DomainHandler.getFailedDomains returns.
        obj.put("NOTIFICATION_MSG_ARGS", new JSONArray().put(DomainHandler.getFailedDomains()));
        obj.put("NOTIFICATION_NAME", notificationName);
        obj.put("NOTIFICATION_ID", "0");
        obj.put("IS_ENABLED", true);
        obj.put("IS_DISMISSABLE", true);
        obj.put("ACTION", "gotoTroubleshoot");
        obj.put("ACTION_TEXT", "ads.notification_center.troubleshoot");
        notifications.put("0", obj);
        isNotificationAvailable = Boolean.valueOf(true);
      }
      else
      {
        // The entry is disabled rather than removed, so it stays in the map while getNotification
        // skips it.
        notifications.getJSONObject("0").put("IS_ENABLED", false);
      }

    }
    catch (Exception e)
    {
      // On failure the method returns false and the map keeps its previous state.
      logger.log(Level.INFO, "Exception in DomainAdditionFailureNotifier.isNotificationAvailable(" + userId + ")", e);
    }
    return isNotificationAvailable;
  }

  public JSONArray getNotification(Long userId) throws Exception
  {
    // An entry without IS_ENABLED, such as the seeded empty object, counts as disabled for
    // optBoolean and is never returned.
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

  public Boolean setNotification(JSONObject obj) throws Exception
  {
    throw new UnsupportedOperationException("Not supported yet.");
  }

  public JSONObject notificationAction(JSONObject params) throws Exception
  {
    throw new UnsupportedOperationException("Not supported yet.");
  }
}
