/*
 * Backs the ticketing-tool settings screen with a lazily created singleton. Each method wraps the
 * request in a ClientRequest, asks TicketingToolHandler for data or a save, and writes the result
 * as JSON. Failures are logged, and no response body is written for them. Saving alert profiles
 * also records a technician audit entry, whatever the outcome.
 */
package com.zoho.za.ueba.client.api.alerts.ticketingtool;

import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.settings.technician.TechnicianAudit;
import com.zoho.za.ueba.common.api.log.LogWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class TicketingToolAPI
{
    /**
     * The field is volatile so that the double-checked locking in getInstance never hands out a
     * half-built instance to another thread.
     */
    private static volatile TicketingToolAPI instance = null;
    // Technician Audit
    private static final String UPDATE_PROFILES_SUCCESS = "ueba.techAudit.details.update_ticketing_tool_alert_profiles_success";
    /**
     * The two audit detail keys are chosen in saveAlertProfiles, depending on whether the handler
     * reports success.
     */
    private static final String UPDATE_PROFILES_FAILED = "ueba.techAudit.details.update_ticketing_tool_alert_profiles_failed";

    /**
     * Checks once without the lock for speed, then again under the class lock, so only one
     * instance is ever created.
     */
    public static TicketingToolAPI getInstance()
    {
        if(instance == null)
        {
            synchronized(TicketingToolAPI.class)
            {
                if(instance == null)
                {
                    instance = new TicketingToolAPI();
                }
            }
        }
        return instance;
    }

    /**
     * Writes the tool configuration object; its isConfigured flag is false when no tool is set up.
     */
    public void getConfiguration(HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            ClientRequest clientRequest = new ClientRequest(request, response);
            JSONObject configuration = TicketingToolHandler.getConfiguration();
            clientRequest.writeResponse(configuration.toString());
        }
        catch(Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    public void getMacros(HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            ClientRequest clientRequest = new ClientRequest(request, response);
            JSONObject macros = new JSONObject();
            // Macro display names are localised with the request's resource bundle. The delimiter
            // tells the client how macros are wrapped in subject or message text.
            macros.put("macros", TicketingToolHandler.getMacros(clientRequest.getRb()));
            macros.put("delimiter", TicketingToolHandler.getMacroDelimiter());
            clientRequest.writeResponse(macros.toString());
        }
        catch(Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    public void getAlertProfiles(HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            ClientRequest clientRequest = new ClientRequest(request, response);
            JSONArray alertProfiles = TicketingToolHandler.getAlertProfiles(clientRequest.getRb());
            clientRequest.writeResponse(alertProfiles.toString());
        }
        catch(Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Expects "alertProfileIds" as a JSON array string and replies with {"status": true|false}.
     */
    public void saveAlertProfiles(HttpServletRequest request, HttpServletResponse response)
    {
        // Starts as FAILED so that any exception before the handler succeeds is audited as a
        // failure.
        TechnicianAudit.TechinicianAuditStatus technicianAuditStatus = TechnicianAudit.TechinicianAuditStatus.FAILED;
        String technicianAuditDetails = UPDATE_PROFILES_FAILED;
        try
        {
            ClientRequest clientRequest = new ClientRequest(request, response);
            String alertProfileIdsString = request.getParameter("alertProfileIds");
            // A missing or malformed parameter throws here. No response is written, and the audit
            // stays FAILED.
            JSONArray alertProfileIds = new JSONArray(alertProfileIdsString);
            boolean status = TicketingToolHandler.saveAlertProfiles(alertProfileIds);
            JSONObject message = new JSONObject();
            message.put("status", status);
            if(status)
            {
                technicianAuditStatus = TechnicianAudit.TechinicianAuditStatus.SUCCESS;
                technicianAuditDetails = UPDATE_PROFILES_SUCCESS;
            }
            clientRequest.writeResponse(message.toString());
        }
        catch(Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        finally
        {
            // Runs in finally, so every save attempt is audited, including ones that threw.
            TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.MANAGE_PROFILE, TechnicianAudit.TechinicianAuditActions.UPDATE_TICKETING_TOOL_ALERT_PROFILES, technicianAuditStatus, technicianAuditDetails);
        }
    }

    /**
     * Returns the OAuth redirect URI built from the current request's address.
     */
    public void getCustomToolData(HttpServletRequest request, HttpServletResponse response)
    {
        try
        {
            ClientRequest clientRequest = new ClientRequest(request, response);
            JSONObject customToolData = TicketingToolHandler.getCustomToolData(request);
            clientRequest.writeResponse(customToolData.toString());
        }
        catch(Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }
}
