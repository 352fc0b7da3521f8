/*
 * Listens for the saving of an incident-tool configuration. On a successful save it refreshes the
 * ticketing-tool server name in the notification settings. It then logs the saved subject and
 * message formats and records a technician audit entry with the outcome and tool name.
 */
package com.zoho.za.ueba.client.api.alerts.ticketingtool;

import com.manageengine.ads.fw.common.incident.IncidentManagementListener;
import com.zoho.za.ueba.client.api.settings.technician.TechnicianAudit;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.server.notification.NotificationSettings;

import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class TicketingToolListenerImpl implements IncidentManagementListener
{
    @Override
    public void onSave(HttpServletRequest request, String toolName, boolean status)
    {
        try
        {
            if(status)
            {
                // Runs only when the save succeeded, so a failed save leaves the stored server
                // name unchanged.
                NotificationSettings.getInstance().setTicketingToolServerName();
            }
            // "REQUEST" must be a JSON object holding SUBJECT and MESSAGE. If it is missing, or
            // lacks either key, the call throws and is logged, and the audit below is never
            // recorded.
            JSONObject requestJSON = new JSONObject(request.getParameter("REQUEST"));
            LogWriter.ALERT.log(Level.INFO, "Save ticketing tool configuration -> Status: {0} | Subject Format: {1} | Message Format: {2}", new Object[]{status, requestJSON.getString("SUBJECT"), requestJSON.getString("MESSAGE")});
            TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.MANAGE_PROFILE, TechnicianAudit.TechinicianAuditActions.SAVE_TICKETING_TOOL_CONFIGURATION, status ? TechnicianAudit.TechinicianAuditStatus.SUCCESS : TechnicianAudit.TechinicianAuditStatus.FAILED,
                    status ? "ueba.techAudit.details.save_ticketing_tool_configuration_success" : "ueba.techAudit.details.save_ticketing_tool_configuration_failed", toolName);
        }
        catch(Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }
}
