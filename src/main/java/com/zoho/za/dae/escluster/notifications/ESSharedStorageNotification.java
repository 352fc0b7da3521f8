/*
 * Watches a configured shared location and reports when it cannot be reached. If
 * checkSharedLocationAccess finds it inaccessible, it stores a critical, non-dismissable
 * notification under key "0". It also mails once per outage when mail is configured, with
 * notifiedByMail guarding repeats. When the location becomes reachable again, the notification is
 * removed and the mail flag is reset, so a later outage sends mail again. All state is static and
 * shared by every caller.
 */
package com.zoho.za.dae.escluster.notifications;

import com.manageengine.ads.fw.common.notifications.NotificationConstants;
import com.manageengine.ads.fw.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.i18n.I18N;
import com.manageengine.ads.fw.i18n.I18NUtil;
import com.manageengine.ads.fw.mail.MailAction;
import com.manageengine.ads.fw.mail.MailHandler;
import com.zoho.za.dae.utils.ESClusterUtil;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ESSharedStorageNotification {

    private static JSONObject notification = new JSONObject();
    private static Logger logger = Logger.getLogger(ESNodeDownNotification.class.getName());
    private static String sharedStorageNotificationName = "NODE_SHARED_STORAGE_NOTIFIER";
    /**
     * True after a mail has been sent for the current outage. It is cleared only through
     * removeNotification or a successful access check.
     */
    private static AtomicBoolean notifiedByMail = new AtomicBoolean(false);

    public ESSharedStorageNotification() {
    }

    public static Boolean isNotificationAvailable(Long userId) throws Exception {
        boolean isenabled = false;
        try {
            isenabled = notification.getJSONObject("0").getBoolean("IS_ENABLED");
        } catch (Exception e) {
            logger.fine("Notification not available for SharedLocation.");
        }
        return isenabled;
    }

    public static JSONArray getNotification(Long userId) throws Exception {
        I18N.getInstance().getBundle(I18NUtil.getLocale(userId));
        JSONArray arr = new JSONArray();
        JSONObject notificationObj = notification.getJSONObject("0");
        arr.put(notificationObj);
        // Only dismissable notifications are removed on read. The one built by
        // setNodeStorageNotification sets IS_DISMISSABLE false, so it stays until
        // removeNotification runs. A stored object without IS_DISMISSABLE makes getBoolean throw.
        if (notificationObj.getBoolean("IS_DISMISSABLE")) {
            notification.remove("0");
        }
        return arr;
    }

    public JSONObject notificationAction(JSONObject notification) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public static Boolean setNotification(JSONObject obj) throws Exception {
        notification.put("0", obj);
        return true;
    }

    public static Boolean removeNotification() {
        try {
            notification.remove("0");
            notifiedByMail.set(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    public static boolean setNodeStorageNotification() {
        JSONObject obj = new JSONObject();
        StringBuffer content = new StringBuffer();
        // MESSAGE and ACTION_TEXT hold resource keys, not display text.
        content.append("ads.notification_center.shared_location_not_accessible");
        try {
            obj.put("ICON", NotificationConstants.Icon.CRITICAL);
            obj.put("MESSAGE", content.toString());
            obj.put("ACTION_TEXT", "ads.notification_center.troubleshoot");
            obj.put("ACTION", "redirectToSharedLocHelpDoc");
            obj.put("NOTIFICATION_NAME", sharedStorageNotificationName);
            obj.put("NOTIFICATION_ID", Integer.parseInt("0"));// notification id is 0 since only one shared storage notification is kept
            obj.put("IS_ENABLED", true);
            obj.put("IS_DISMISSABLE", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // flag is never changed, so the method returns true even when building or storing the
        // notification fails.
        boolean flag = true;
        try {
            setNotification(obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }

    public static boolean checkSharedLocationAccess(String sharedLocation) {
        // A null or empty location returns false without touching the notification or the mail
        // state.
        if (sharedLocation != null && !sharedLocation.equalsIgnoreCase("")) // Shared location configured
        {
            boolean response = ESClusterUtil.checkSharedLocation(sharedLocation);
            if (response) // Accessible shared location
            {
                removeNotification(); // Deleting earlier notification if any
                notifiedByMail.set(false);
                return true;
            } else // Unaccessible shared location
            {
                logger.severe("Shared location not accessible");
                ESSharedStorageNotification.setNodeStorageNotification(); // Notification set
                try {
                    // Mail is attempted only when a mail server is configured. Any failure is
                    // logged, and the method still returns false.
                    if (MailHandler.isMailConfigured()) // Mail Notification
                    {
                        sendMailNotification(sharedLocation);
                    }
                } catch (Exception ex) {
                    logger.info("Sending Mail Failed for Unaccessible shared location. Reason: " + ex.getMessage());
                }
                return false;
            }

        } else {
            return false; // Shared location is not configured/given
        }
    }

    private static void sendMailNotification(String sharedLocation) {
        try {
            // Stops repeat mails while the same outage continues.
            if (notifiedByMail.get()) {
                logger.info("Already notified by mail for Unaccessible shared location");
                return;
            }
            ADSResourceBundle rb = I18N.getInstance().getBundle();
            JSONObject mailprops = new JSONObject();
            mailprops.put("SUBJECT", rb.getString("ads.admin.serchenginemgmt.MAIL_SHARED_STORAGE_SUBJECT"));
            // The body is the two resource strings with the location between them, joined by
            // single spaces.
            mailprops.put("MESSAGE", String.format("%s %s %s", rb.getString("ads.admin.serchenginemgmt.MAIL_SHARED_STORAGE_MESSAGE_PART1"),sharedLocation,rb.getString("ads.admin.serchenginemgmt.MAIL_SHARED_STORAGE_MESSAGE_PART2")));
            MailAction.sendMail(mailprops);
            // Set only after sendMail returns without an exception, so a failed send is tried
            // again on the next failed check.
            notifiedByMail.set(true);
        } catch (JSONException ex) {
            logger.info("Sending Mail Failed for Unaccessible shared location. Reason: " + ex.getMessage());
        } catch (Exception ex) {
            logger.info("Sending Mail Failed for Unaccessible shared location. Reason: " + ex.getMessage());
        }
    }
}
