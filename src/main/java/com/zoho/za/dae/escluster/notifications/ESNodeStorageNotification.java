/*
 * Holds a single storage notification under key "0" of a static JSONObject. Unlike the node-down
 * holder, getNotification removes the notification once it has been read, so each one is handed
 * out only once. isNotificationAvailable returns false when nothing is stored.
 */
package com.zoho.za.dae.escluster.notifications;

import com.manageengine.ads.fw.i18n.I18N;
import com.manageengine.ads.fw.i18n.I18NUtil;

import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ESNodeStorageNotification {

    private static JSONObject notification = new JSONObject();
    private static Logger logger = Logger.getLogger(ESNodeDownNotification.class.getName());

    public ESNodeStorageNotification() {
    }

    public static Boolean isNotificationAvailable(Long userId) throws Exception {
        boolean isenabled = false;
        try {
            // A missing entry or a missing IS_ENABLED field is caught, and false is returned.
            isenabled = notification.getJSONObject("0").getBoolean("IS_ENABLED");
        } catch (Exception e) {
            logger.fine("Notification not available for storage.Checking again");
        }
        return isenabled;
    }

    public static JSONArray getNotification(Long userId) throws Exception {
        I18N.getInstance().getBundle(I18NUtil.getLocale(userId));
        JSONArray arr = new JSONArray();
        JSONObject notificationObj = notification.getJSONObject("0");
        arr.put(notificationObj);
        // Removed after reading, so a second call before the next setNotification throws.
        notification.remove("0");
        return arr;
    }

    public JSONObject notificationAction(JSONObject notification) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public static Boolean setNotification(JSONObject obj) throws Exception {
        // Here a JSONException from put propagates to the caller rather than being caught.
        notification.put("0", obj);
        return true;
    }

}
