/*
 * Warns when free space on the drive that holds the working directory drops below the limit
 * configured in ADSDiskSpaceAlertSettings. isNotificationAvailable calls getFreeSpaceDetails,
 * which compares the measured space with the first settings row. When the space is low, it stores
 * a warning built with getFreeSpaceWithUnit under id "0" in a static map shared by all instances;
 * otherwise it disables that entry. getNotification returns the enabled entries, and the other two
 * interface methods always throw.
 */
package com.zoho.za.ueba.client.admin.productnotifier;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.common.notifications.NotificationConstants;
import com.manageengine.ads.fw.common.notifications.NotificationInterface;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.server.i18n.UEBAI18N;

import java.io.IOException;
import java.util.Iterator;

import org.apache.commons.io.FileSystemUtils;
import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class FreeSpaceNotifier implements NotificationInterface,NotificationConstants {

    private static final String LOW_FREE_SPACE = "0";
    /**
     * Seeded with an empty entry by the constructor so the disable branch in
     * isNotificationAvailable always finds id "0".
     */
    private static JSONObject notifications = new JSONObject();
    private static final String NOTIFICATION_NAME = "FREE_SPACE_NOTIFIER";

    public FreeSpaceNotifier() {
        try {
            notifications.put("0", new JSONObject());
        } catch (Exception exception) {
        LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(exception));
        }
    }

    @Override
    public Boolean isNotificationAvailable(Long userId) throws Exception {
        boolean isNotificationAvailable = false;
        JSONObject jsonObject = new JSONObject();
        try {
            JSONObject freeSpaceDetails = getFreeSpaceDetails();
            ADSResourceBundle resourceBundle = UEBAI18N.getInstance().getBundle(userId);

            // If getFreeSpaceDetails failed it returns an empty object, getBoolean throws, and the
            // catch returns false with the map unchanged.
            if (freeSpaceDetails.getBoolean("IS_FREE_SPACE_LOW")) {
                jsonObject.put("ICON", NotificationConstants.Icon.WARNING);
                jsonObject.put("NOTIFICATION_ID", LOW_FREE_SPACE);
                jsonObject.put("NOTIFICATION_NAME", NOTIFICATION_NAME);
                jsonObject.put("MESSAGE","ueba.notification.low_free_space");
                // The message shows the configured limit, not the measured free space.
                long freeSpace = freeSpaceDetails.getLong("FREE_SPACE_LIMIT");
                jsonObject.put("NOTIFICATION_MSG_ARGS", getFreeSpaceWithUnit(freeSpace, resourceBundle));
                jsonObject.put("IS_ENABLED", true);
                jsonObject.put("IS_DISMISSABLE", true);
                notifications.put(LOW_FREE_SPACE, jsonObject);
                isNotificationAvailable = true;

            } else {
                notifications.getJSONObject(LOW_FREE_SPACE).put("IS_ENABLED", false);
            }
        } catch (Exception exception) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(exception));
        }
        return isNotificationAvailable;
    }

    private JSONObject getFreeSpaceDetails() {
        JSONObject freeSpaceDetails = new JSONObject();
        try {
            Long freeSpaceAvailable = getFreeSpaceAvailable();
            JSONObject freeSpaceConfiguration = getFreeSpaceConfiguration();
            // Low space needs all three checks: a settings row exists, alerts are enabled, and
            // available space is strictly below the limit. The isEmpty check short-circuits so a
            // missing row never reaches getBoolean.
            if (!freeSpaceConfiguration.isEmpty() && freeSpaceConfiguration.getBoolean("IS_ALERT_ENABLED") && freeSpaceAvailable < freeSpaceConfiguration.getLong("FREE_SPACE_LIMIT")) {
                freeSpaceDetails.put("IS_FREE_SPACE_LOW", true);
                freeSpaceDetails.put("FREE_SPACE_LIMIT", freeSpaceConfiguration.getLong("FREE_SPACE_LIMIT"));
            } else {
                freeSpaceDetails.put("IS_FREE_SPACE_LOW", false);
            }
        } catch (Exception exception) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(exception));
        }
        return freeSpaceDetails;
    }

    private Long getFreeSpaceAvailable() throws IOException {
        // getPrefix reduces the working directory to its root, for example "C:\" on Windows or "/"
        // on Unix, so the whole volume is measured.
        return FileSystemUtils.freeSpace(FilenameUtils.getPrefix(System.getProperty("user.dir")));
    }

    private JSONObject getFreeSpaceConfiguration() throws DataAccessException {
        JSONObject freeSpaceConfiguration = new JSONObject();
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSDiskSpaceAlertSettings"));
        selectQuery.addSelectColumn(Column.getColumn("ADSDiskSpaceAlertSettings", "*"));
        // Loads every settings row, but getFreeSpaceConfiguration reads only the first.
        DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).get(selectQuery);
        if (!dataObject.isEmpty()) {
            Row row = dataObject.getFirstRow("ADSDiskSpaceAlertSettings");
            freeSpaceConfiguration.put("FREE_SPACE_LIMIT", (Object) row.get("FREE_SPACE_LIMIT"));
            freeSpaceConfiguration.put("IS_ALERT_ENABLED", (Object) row.get("IS_ALERT_ENABLED"));
        }
        return freeSpaceConfiguration;
    }

    @Override
    public JSONArray getNotification(Long userId) throws Exception {
        // The local array shadows the static map's name, so the map is reached through the class
        // name.
        JSONArray notifications = new JSONArray();
        Iterator<?> iterator = FreeSpaceNotifier.notifications.keys();
        while (iterator.hasNext()) {
            JSONObject notification = FreeSpaceNotifier.notifications.getJSONObject((String) iterator.next());
            if (notification.optBoolean("IS_ENABLED")) {
                notifications.put(notification);
            }
        }
        return notifications;
    }

    /**
     * Treats the value as bytes and picks MB below 1073741824 (one GiB), otherwise GB, rounding to
     * one decimal with round(x*10)/10. For example, 536870912 gives 512.0 MB and 1610612736 gives
     * 1.5 GB. The unit text comes from the user's resource bundle.
     */
    private JSONArray getFreeSpaceWithUnit(Long freeSpace, ADSResourceBundle resourceBundle) {
        JSONArray thresholdUnits = new JSONArray();
        thresholdUnits.put(freeSpace / 1073741824L < 1 ? Math.round((freeSpace / 1048576.0) * 10) / 10.0 : Math.round((freeSpace / 1073741824.0) * 10) / 10.0);
        thresholdUnits.put(resourceBundle.getString(freeSpace / 1073741824.0 < 1 ? "ueba.common.mb" : "ueba.common.gb"));
        return thresholdUnits;
    }

    @Override
	public Boolean setNotification(JSONObject obj) throws Exception {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public JSONObject notificationAction(JSONObject params) throws Exception {
		throw new UnsupportedOperationException("Not supported yet.");

	}

}
