/*
 * Holds the data logic behind the ticketing-tool settings API. It reads which incident tool is
 * configured, using inner joins from the tool table through the tool-to-config link table to the
 * configuration table. It also lists the enabled, undeleted alert profiles and flags those linked
 * in TicketingToolAlertProfiles. Saving replaces the links for enabled profiles with the submitted
 * ids. It also supplies the alert macros, their delimiter and the OAuth redirect URI. Most methods
 * log failures and return a default value instead of throwing.
 */
package com.zoho.za.ueba.client.api.alerts.ticketingtool;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.server.alert.processmanager.AlertUtil;
import com.zoho.za.ueba.server.notification.TicketUtil;

import java.sql.Connection;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class TicketingToolHandler
{
    /**
     * Sent to the client next to the macro list, so the client knows how macros are marked in
     * text.
     */
    private static final String MACRO_DELIMITER = "%";

    static JSONObject getConfiguration() {
        JSONObject configuration = new JSONObject();
        // Set to false first, so an empty result or any failure still yields a valid object
        // reporting an unconfigured tool.
        configuration.put("isConfigured", false);
        try {
            DataObject dataObject = CommonUtil.getPersistence().get(getSelectQuery());
            // The inner joins in getSelectQuery mean a tool with no configuration row returns
            // nothing, which leads here.
            if (dataObject == null || dataObject.isEmpty() || !dataObject.containsTable("ADSIncidentManagementCenter") || !dataObject.containsTable("ADSIncidentToolConfiguration")) {
                return configuration;
            }

            // Only the first row of each table is read, so just one configured tool is reported.
            Row toolRow = dataObject.getFirstRow("ADSIncidentManagementCenter");
            Row configurationRow = dataObject.getFirstRow("ADSIncidentToolConfiguration");
            String serverName = TicketUtil.extractServerNameFromURL((String) configurationRow.get("SERVER_NAME"));


            configuration.put("toolId", toolRow.get("TOOL_NAME"));
            configuration.put("toolKey", toolRow.get("TOOL_DISPLAY_KEY"));
            configuration.put("serverName", serverName);
            // A null CONNECTION_STATUS throws here. The keys already added stay in the object, but
            // isConfigured stays false because it is set last.
            configuration.put("connectionStatus", ((Boolean) configurationRow.get("CONNECTION_STATUS")).booleanValue());
            configuration.put("isConfigured", true);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return configuration;
    }

    /**
     * Turns each macro name into a {name, displayName} pair, resolving the display name as a
     * resource-bundle key. The order follows the iteration order of the map that AlertUtil
     * returns.
     */
    static JSONArray getMacros(ADSResourceBundle rb)
    {
        JSONArray macros = new JSONArray();
        Map<String, String> macrosMap = AlertUtil.getAllAlertMacros();
        macrosMap.forEach((name, displayName) -> {
            JSONObject macro = new JSONObject();
            macro.put("name", name);
            macro.put("displayName", rb.getString(displayName));
            macros.put(macro);
        });
        return macros;
    }

    /**
     * Left-joins every alert profile to its ticketing-tool link and keeps only enabled, undeleted
     * rows. Deleted and disabled profiles are filtered in Java, not in the query.
     */
    static JSONArray getAlertProfiles(ADSResourceBundle rb) throws Exception
    {
        JSONArray alertProfiles = new JSONArray();
        SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAAlertProfile"));
        query.addSelectColumn(Column.getColumn("UEBAAlertProfile", "ALERT_PROFILE_ID"));
        query.addSelectColumn(Column.getColumn("UEBAAlertProfile", "ALERT_PROFILE_NAME"));
        query.addSelectColumn(Column.getColumn("UEBAAlertProfile", "SEVERITY"));
        query.addSelectColumn(Column.getColumn("UEBAAlertProfile", "IS_DELETED"));
        query.addSelectColumn(Column.getColumn("UEBAAlertProfile", "IS_ENABLED"));
        query.addSelectColumn(Column.getColumn("UEBAAlertProfile", "IS_CUSTOM_PROFILE"));
        query.addSelectColumn(Column.getColumn("TicketingToolAlertProfiles", "UNIQUE_ID"));

        Join join = new Join("UEBAAlertProfile", "TicketingToolAlertProfiles", new String[]{"ALERT_PROFILE_ID"}, new String[]{"ALERT_PROFILE_ID"}, Join.LEFT_JOIN);
        query.addJoin(join);

        // Try-with-resources closes both the data set and the connection, even when reading a row
        // throws.
        try(Connection connection = RelationalAPI.getInstance().getConnection(); DataSet dataSet = RelationalAPI.getInstance().executeQuery(query, connection))
        {
            while(dataSet.next())
            {
                if(!dataSet.getAsBoolean("IS_DELETED") && dataSet.getAsBoolean("IS_ENABLED"))
                {
                    JSONObject alertProfile = new JSONObject();
                    // The stored profile name is a resource key, so the name shown depends on the
                    // bundle passed in.
                    String alertProfileName = rb.getString(dataSet.getAsString("ALERT_PROFILE_NAME"));
                    alertProfile.put("id", dataSet.getAsLong("ALERT_PROFILE_ID"));
                    alertProfile.put("name", alertProfileName);
                    alertProfile.put("severity", dataSet.getValue("SEVERITY"));
                    // Profiles with no link row get no UNIQUE_ID from the left join. Only a value
                    // above zero marks the ticketing action as configured.
                    alertProfile.put("isActionConfigured", dataSet.getAsLong("UNIQUE_ID") > 0);
                    alertProfiles.put(alertProfile);
                }
            }
        }
        return alertProfiles;
    }

    /**
     * Removes the links of enabled profiles, then adds one TicketingToolAlertProfiles row per
     * submitted id. Returns true only when both steps finish. An empty array just clears the links
     * for enabled profiles.
     */
    static boolean saveAlertProfiles(JSONArray alertProfileIds)
    {
        try
        {
            DataObject dataObject= CommonUtil.getPersistence().constructDataObject();
            // The delete runs as its own call before the add. If adding then fails, the old links
            // are already removed and false is returned.
            deleteAllEnabledTicketingToolAlertProfiles ();
            for(Object alertProfileId : alertProfileIds)
            {
                Row row = new Row("TicketingToolAlertProfiles");
                row.set("ALERT_PROFILE_ID", alertProfileId);
                dataObject.addRow(row);
            }
            CommonUtil.getPersistence().add(dataObject);
            LogWriter.ALERT.info("Ticketing Tool Alert Profiles Saved. Alert Profiles: "+alertProfileIds);
            return true;
        }
        catch(Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return false;
    }

    /**
     * Joins the request's scheme, server name and port with "/oauth/callback". The port is always
     * written, even a default one such as 443.
     */
    static JSONObject getCustomToolData(HttpServletRequest request)
    {
        JSONObject customData = new JSONObject();
        String redirectURI = request.getScheme()+"://"+request.getServerName()+":"+request.getServerPort()+"/oauth/callback";
        customData.put("redirectURI", redirectURI);
        return customData;
    }

    /**
     * Only link rows whose profile IS_ENABLED is true are deleted, so links for disabled profiles
     * remain after a save.
     */
    private static void deleteAllEnabledTicketingToolAlertProfiles() throws DataAccessException
    {
        DeleteQuery deleteQuery = new DeleteQueryImpl("TicketingToolAlertProfiles");
        Join join = new Join("TicketingToolAlertProfiles", "UEBAAlertProfile", new String[]{"ALERT_PROFILE_ID"}, new String[]{"ALERT_PROFILE_ID"}, Join.LEFT_JOIN);
        deleteQuery.addJoin(join);
        deleteQuery.setCriteria(new Criteria(Column.getColumn("UEBAAlertProfile", "IS_ENABLED"), true, QueryConstants.EQUAL));
        CommonUtil.getPersistence().delete(deleteQuery);
    }

    /**
     * Both joins are inner joins, so only a tool with a linked configuration row is returned. That
     * lets getConfiguration treat an empty result as "not configured".
     */
    private static SelectQuery getSelectQuery()
    {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ADSIncidentManagementCenter"));
        query.addSelectColumn(Column.getColumn("ADSIncidentManagementCenter", "TOOL_ID"));
        query.addSelectColumn(Column.getColumn("ADSIncidentManagementCenter", "TOOL_NAME"));
        query.addSelectColumn(Column.getColumn("ADSIncidentManagementCenter", "TOOL_DISPLAY_KEY"));
        query.addSelectColumn(Column.getColumn("ADSIncidentToolVsConfig", "*"));
        query.addSelectColumn(Column.getColumn("ADSIncidentToolConfiguration", "CONFIG_ID"));
        query.addSelectColumn(Column.getColumn("ADSIncidentToolConfiguration", "CONNECTION_STATUS"));
        query.addSelectColumn(Column.getColumn("ADSIncidentToolConfiguration", "SERVER_NAME"));
        query.addJoin(new Join("ADSIncidentManagementCenter", "ADSIncidentToolVsConfig", new String[]{"TOOL_ID"}, new String[] { "TOOL_ID" } ,Join.INNER_JOIN));
        query.addJoin(new Join("ADSIncidentToolVsConfig", "ADSIncidentToolConfiguration", new String[]{"CONFIG_ID"}, new String[] { "CONFIG_ID" } ,Join.INNER_JOIN));
        return query;
    }

    /**
     * Returns the configured tool's localised display name, or null when no tool is configured.
     * Also returns null when a data access error is caught and logged.
     */
    public static String getConfiguredToolName(ADSResourceBundle rb)
    {
        String toolName = null;
        try
        {
            DataObject dataObject = CommonUtil.getPersistence().get(getToolNameQuery());
            if(dataObject.isEmpty())
            {
                return null;
            }
            Row row = dataObject.getFirstRow("ADSIncidentManagementCenter");
            toolName = rb.getString((String) row.get("TOOL_DISPLAY_KEY"));
        }
        catch(DataAccessException e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return toolName;
    }

    /**
     * Uses the same joins as getSelectQuery, but selects only what is needed for the display key.
     */
    private static SelectQuery getToolNameQuery()
    {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ADSIncidentManagementCenter"));
        query.addSelectColumn(Column.getColumn("ADSIncidentManagementCenter", "TOOL_ID"));
        query.addSelectColumn(Column.getColumn("ADSIncidentManagementCenter", "TOOL_DISPLAY_KEY"));
        query.addSelectColumn(Column.getColumn("ADSIncidentToolVsConfig", "*"));
        query.addSelectColumn(Column.getColumn("ADSIncidentToolConfiguration", "CONFIG_ID"));
        query.addJoin(new Join("ADSIncidentManagementCenter", "ADSIncidentToolVsConfig", new String[]{"TOOL_ID"}, new String[] { "TOOL_ID" } ,Join.INNER_JOIN));
        query.addJoin(new Join("ADSIncidentToolVsConfig", "ADSIncidentToolConfiguration", new String[]{"CONFIG_ID"}, new String[] { "CONFIG_ID" } ,Join.INNER_JOIN));
        return query;
    }

    public static String getMacroDelimiter()
    {
        return MACRO_DELIMITER;
    }
}
