/*
 * Runs the configured actions for a batch of alerts. run hands each alert to a shared pool, where
 * doActions checks that the alert's profile still exists and runs every action
 * ActionProfileManager maps to it. It then stores one combined status row for the alert. A failure
 * in one alert's work is logged and does not stop the other alerts.
 */
package com.zoho.za.ueba.server.alert.alertaction;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.server.alert.processmanager.AlertMap;
import com.zoho.za.ueba.server.alert.profilemanager.AlertProfileManager;
import com.zoho.za.ueba.server.general.SingletonThreadPool;

import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import org.json.JSONObject;

public class AlertActionProcessor implements Runnable {

    private final List<AlertMap> alertMapList;
    /**
     * Captured once, so log lines from run and from the pooled doActions calls can be tied to the
     * processor that queued them.
     */
    private final int hashCode;

    public AlertActionProcessor(List<AlertMap> alertMapList) {
        this.alertMapList = alertMapList;
        this.hashCode = this.hashCode();
    }

    @Override
    public void run() {
        LogWriter.ALERT.log(Level.FINE, "Starting AlertActionProcessor [{0}] -> Alerts Count: {1}", new Object[]{String.valueOf(this.hashCode), alertMapList.size()});
        try {
            SingletonThreadPool threadPool = AlertActionThreadProvider.getThreadPool();
            for (AlertMap alertMap : alertMapList) {
                // Only queues the work; run returns without waiting, and doActions executes later
                // on pool threads.
                threadPool.runTask(() -> doActions(alertMap));
            }
        } catch (Throwable e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    private void doActions(AlertMap alertMap) {
        LogWriter.ALERT.info("Running AlertActionProcessor::doActions");
        try {
            Long alertProfileId = alertMap.getProfileId();
            if(AlertProfileManager.getInstance().getAlertProfile(alertProfileId) == null) {
                LogWriter.ALERT.log(Level.WARNING, "Alert profile not found for alert with profile ID: {0}", alertProfileId);
                return;
            }
            Set<AlertAction> alertActions = ActionProfileManager.getInstance().getAlertActions(alertProfileId);
            // Null or empty means no action is configured, and in that case no status row is
            // written.
            if (alertActions == null || alertActions.isEmpty()) {
                LogWriter.ALERT.log(Level.WARNING, "Alert actions not found for alert with profile ID: {0}", alertProfileId);
                return;
            }
            boolean status = true;
            JSONObject actionStatusObject = new JSONObject();
            for (AlertAction alertAction : alertActions) {
                boolean actionStatus = alertAction.doAction(alertMap);
                LogWriter.ALERT.log(Level.FINE, "AlertAction [{0}] -> Alert ID: {1} | Action Processor: {2} | Status: {3}", new Object[]{alertAction.getClass().getSimpleName(), alertMap.get("ALERT_ID"), String.valueOf(this.hashCode), actionStatus});

                // The overall status is true only if every action succeeded: mail true and SMS
                // false gives false.
                status &= actionStatus;
                // Called after doAction so that each action records its own result in the shared
                // object, which is stored once after the loop.
                alertAction.updateActionStatus(alertMap, actionStatusObject, actionStatus);
            }
            dumpAlertActionStatus(alertMap, status, actionStatusObject);
        } catch (Throwable e) {
            LogWriter.EXCEPTION.severe("Exception in AlertActionProcessor::doActions: " + LogWriter.getStackTrace(e));
        }
    }

    private static void dumpAlertActionStatus(AlertMap alertMap, boolean status, JSONObject actionStatusObject) {
        try {
            // Stores the combined status and the per-action JSON under the alert ID, profile ID
            // and alert index. A failure here is only logged.
            Row row = new Row("UEBAAlertActionStatus");
            row.set("ALERT_ID", alertMap.get("ALERT_ID"));
            row.set("ALERT_PROFILE_ID", alertMap.getProfileId());
            row.set("ALERT_INDEX", alertMap.getAlertIndex());
            row.set("ACTION_STATUS", status);
            row.set("ACTION_STATUS_OBJECT", actionStatusObject.toString());
            DataObject dObj = new WritableDataObject();
            dObj.addRow(row);
            DataAccess.add(dObj);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }
}
