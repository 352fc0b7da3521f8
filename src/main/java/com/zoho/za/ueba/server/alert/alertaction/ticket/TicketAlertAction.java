/*
 * Raises a helpdesk ticket for an alert. doAction looks up the role name of the alert profile's
 * owner and builds a ticketing macro map from the alert. It then sets the ticketing tool's macro
 * delimiters and asks IncidentManagementUtil to create the ticket, returning that ticket's status.
 * updateActionStatus records the outcome against the configured ticketing server under
 * TICKET_NOTIFICATION_STATUS. Any exception in doAction is logged and reported as false rather
 * than thrown.
 */
package com.zoho.za.ueba.server.alert.alertaction.ticket;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.incident.IncidentManagementUtil;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.api.alerts.ticketingtool.TicketingToolHandler;
import com.zoho.za.ueba.client.api.settings.technician.UEBATechnicianHandler;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.server.alert.alertaction.AlertAction;
import com.zoho.za.ueba.server.alert.processmanager.AlertMap;
import com.zoho.za.ueba.server.alert.processmanager.AlertUtil;
import com.zoho.za.ueba.server.notification.NotificationSettings;

import org.json.JSONObject;

/**
 * Ticket Action class for Alerts.
 *
 */
public class TicketAlertAction implements AlertAction {

    @Override
    public boolean doAction(AlertMap alertMap) {
        try {
            JSONObject macroMap  = AlertUtil.getMacroMapForTicketingTool(alertMap, getUserRoleName(alertMap.getProfileId()));
            // The delimiters are set just before createTicket so that the call reads macros in the
            // map with the ticketing tool's own delimiter.
            IncidentManagementUtil.setMacroStartAndEndDelimiter(TicketingToolHandler.getMacroDelimiter());
            return IncidentManagementUtil.createTicket(macroMap, 2).getStatus();
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        // Reached only when building or sending the ticket threw.
        return false;
    }

    @Override
    public void updateActionStatus(AlertMap alertMap, JSONObject actionStatusObject, boolean status) {
        String serverName = NotificationSettings.getInstance().getTicketingToolServerName();
        // The server name is read from the notification settings at call time, so the status is
        // filed under whichever ticketing server is configured then.
        AlertUtil.setActionStatusToAlert(new String[] {serverName}, actionStatusObject, "TICKET_NOTIFICATION_STATUS", status);
    }

    /**
     * Method to get user role name
     * 
     * @param alertProfileId - Id of the alert profile
     * @return role name of the user
     * @throws DataAccessException
     */
    private static String getUserRoleName(Long alertProfileId) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("UEBAAlertProfile", "ALERT_PROFILE_ID"), alertProfileId, 0);
        DataObject dataObject = CommonUtil.getPersistence().get("UEBAAlertProfile", criteria);
        if (!dataObject.isEmpty()) {
            Row row = dataObject.getFirstRow("UEBAAlertProfile");
            // USER_ID is read through toString and parsed, so a non-numeric value throws
            // NumberFormatException, which doAction logs and turns into false.
            return UEBATechnicianHandler.getUserRoleName(Long.parseLong(row.get("USER_ID").toString()));
        }
        //Default role name
        return "admin";
    }
}
