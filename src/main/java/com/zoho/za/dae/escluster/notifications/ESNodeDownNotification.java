/*
 * Holds at most one node-down notification, stored under key "0" of a static JSONObject.
 * setNotification replaces it, isNotificationAvailable reads its IS_ENABLED flag, getNotification
 * returns it wrapped in an array and leaves it in place, and removeNotification clears it.
 */
package com.zoho.za.dae.escluster.notifications;

import com.manageengine.ads.fw.i18n.I18N;
import com.manageengine.ads.fw.i18n.I18NUtil;

import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ESNodeDownNotification {

    private static JSONObject notification = new JSONObject();
    private static Logger logger = Logger.getLogger(ESNodeDownNotification.class.getName());

    public static Boolean isNotificationAvailable(Long userId) throws Exception {
        boolean isEnabled = false;
        try {
            // If nothing is stored, or IS_ENABLED is missing, the lookup throws and the method
            // returns false.
            isEnabled = notification.getJSONObject("0").getBoolean("IS_ENABLED");
        } catch (Exception e) {
            logger.fine("Notification not available. Checking again");
        }
        return isEnabled;
    }

    public static JSONArray getNotification(Long userId) throws Exception {
        I18N.getInstance().getBundle(I18NUtil.getLocale(userId));
        JSONArray arr = new JSONArray();
        // Throws when no notification is stored, so callers check isNotificationAvailable first.
        JSONObject notificationObj = notification.getJSONObject("0");
        arr.put(notificationObj);
        return arr;
    }

    public JSONObject notificationAction(JSONObject notification) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public static Boolean setNotification(JSONObject obj) {
        try {
            // Replaces any earlier notification. The method returns true even if the put fails.
            notification.put("0", obj);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return true;
    }

    public static void removeNotification() {
        try {
            notification.remove("0");

        } catch (Exception ex) {
            logger.warning("Exception while removing notification: " + ex.getMessage());
        }
    }
}
