/*
 * Static helpers that read and write product settings spread across server.xml, web.xml, the
 * ADSProductSettings table, system parameters and the product and search memory settings.
 * productConfigurationDetails gathers them into one JSON object for the settings API.
 * updateADSProductSettingTable and updateLoggerSetting apply the client's "req" JSON to the table
 * and to the logger levels, and setADSProductSettings seeds a default row and base logger levels.
 * Exceptions are logged and swallowed, so callers get null, false, or an empty or partly filled
 * object instead of an exception.
 */
package com.zoho.za.ueba.client.api.settings;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.logging.LoggerUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.manageengine.ads.fw.util.CommonUtil;
import com.manageengine.ads.fw.util.XMLHandler;
import com.zoho.za.ueba.client.util.DerivedXMLHandler;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.es.ESUtil;
import com.zoho.za.ueba.common.util.GeneralUtil;
import com.zoho.za.ueba.server.memory.MemoryConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class ProductSettingsHandler {
    /**
     * Its name also appears in the core logger list below, so its level follows every log-level
     * change made by updateLoggerSetting.
     */
    private static Logger out = Logger.getLogger("ADSLogger");

    /**
     * Returns the timeout text read from web.xml, or null when the read fails.
     */
    public static String getSessionTimeout() {
        try {
            DerivedXMLHandler xmlHandler = new DerivedXMLHandler("web.xml");
            return xmlHandler.getSessionTimeOut();
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return null;
    }

    /**
     * Returns false both when the read fails and when the SSL value is anything other than "true".
     */
    public static boolean checkSSLPortEnabled() {
        boolean isSSlPortEnabled = false;
        try {
            JSONObject productSettingsServerXml = new XMLHandler("server.xml").getConnectionSettings();
            isSSlPortEnabled = Boolean.parseBoolean(productSettingsServerXml.get("SSL").toString());
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return isSSlPortEnabled;
    }
    /**
     * Only the first row is read, and each value goes through String.valueOf, so a null column
     * becomes the text "null". An empty table gives an empty object.
     */
    public static JSONObject getProductSettings() {
        JSONObject productSettings = null;
        try {
            productSettings = new JSONObject();
            DataObject dataObject = CommonUtil.getPersistence().get("ADSProductSettings", (Criteria) null);
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("ADSProductSettings");
                List<String> columns = row.getColumns();
                for (String col : columns) {
                    productSettings.put(col, String.valueOf(row.get(col)));
                }
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return productSettings;
    }
    /**
     * Core loggers (first list) and module loggers (second list) get separate levels, and each
     * call reapplies every level in both lists.
     */
    public static void updateLoggerSetting(HttpServletRequest request) {
        LogWriter.EXCEPTION.log(Level.INFO, "changing the logger level");
    List<String> loggerNames = new ArrayList<String>();
        loggerNames.add("exception");
        loggerNames.add("ADSLogger");
        loggerNames.add("INCIDENT_MANAGEMENT_LOGGER");
        loggerNames.add("serverout");
        List<String> loggerNameslist = new ArrayList<String>();
        loggerNameslist.add("report");
        loggerNameslist.add("alert");
        loggerNameslist.add("general");
        loggerNameslist.add("adsync");
        loggerNameslist.add("es");
        loggerNameslist.add("ml");
        loggerNameslist.add("risk");
        loggerNameslist.add("ADSDBSyncLogger");
        loggerNameslist.add("native");
        loggerNameslist.add("mlrt");
        try {
            JSONObject jsonObject = new JSONObject(request.getParameter("req"));
            String logLevelName = jsonObject.optString("LOG_LEVEL", null);
            // The UI name is mapped to a java.util.logging level: "Fine" gives ALL, "Debug" gives
            // INFO, and any other value, such as "Normal", gives SEVERE.
            String LOG_LEVEL = logLevelName.equalsIgnoreCase("Fine")
                    ? "ALL" : logLevelName.equalsIgnoreCase("Debug") ?"INFO" :"SEVERE";
            LogWriter.EXCEPTION.info("Log Level :" + LOG_LEVEL);
            LogWriter.EXCEPTION.severe("Log Level :" + LOG_LEVEL);
            LogWriter.EXCEPTION.fine("Log Level :" + LOG_LEVEL);
            LogWriter.EXCEPTION.log(java.util.logging.Level.ALL, "Log Level :" + LOG_LEVEL);
            if (loggerNames != null) {
                Level level = java.util.logging.Level.parse(LOG_LEVEL);
                for (String loggerName : loggerNames) {
                    LoggerUtil.setLoggerLevel(loggerName, level, true);
                }
                // Module loggers get ALL only when "Fine" was chosen and INFO otherwise. So
                // "Normal" leaves the core loggers at SEVERE and the module loggers at INFO.
                if (!LOG_LEVEL.equalsIgnoreCase("ALL")) {
                    level = java.util.logging.Level.parse("INFO");
                }
                for (String loggerName : loggerNameslist) {
                    LoggerUtil.setLoggerLevel(loggerName, level, true);
                }
                // Messages from SEVERE down to FINEST go through both loggers, so the log itself
                // shows which levels the new setting lets through.
                LogWriter.EXCEPTION.info("Log - info ");
                LogWriter.EXCEPTION.severe("Log - severe");
                LogWriter.EXCEPTION.fine("Log - Fine");
                LogWriter.EXCEPTION.finer("Log - Finer");
                LogWriter.EXCEPTION.finest("Log - Finest");
                out.log(java.util.logging.Level.SEVERE, "ADS log severe");
                out.log(java.util.logging.Level.INFO, "ADS log info ");
                out.log(java.util.logging.Level.FINE, "ADS log fine");
            } else {
                LogWriter.EXCEPTION.info("logger names are empty");
            }

        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            LogWriter.EXCEPTION.log(java.util.logging.Level.INFO, "Error while setting the log level");
        }

    }
    /**
     * Copies only the "req" keys that match a column name onto the first row, so unknown keys are
     * ignored. UNIQUE_ID is forced to 1 and sessionTimeout is copied into SESSION_EXPIRY_TIME
     * first. Nothing is written when the table is empty.
     */
    static void updateADSProductSettingTable(HttpServletRequest request) {
        try {
            JSONObject oldConfigDetails = new JSONObject(request.getParameter("req"));
            DataObject dataobject = CommonUtil.getPersistence().get("ADSProductSettings", (Criteria) null);
            if (!dataobject.isEmpty()) {
                Row row = dataobject.getFirstRow("ADSProductSettings");
                List<String> columns = row.getColumns();
                oldConfigDetails.put("UNIQUE_ID", 1);
                oldConfigDetails.put("SESSION_EXPIRY_TIME", oldConfigDetails.get("sessionTimeout"));
                for (String col : columns) {
                    if (oldConfigDetails.opt(col) != null) {
                        row.set(col, oldConfigDetails.get(col));
                    }
                }
                dataobject.updateRow(row);
                CommonUtil.getPersistence().update(dataobject);
            }

        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }
    /**
     * Adds a default row only when the table has none: a 10-minute session expiry, level "Normal"
     * and ENABLE_METRACK true. On every call it sets the exception, ADSLogger and serverout
     * loggers to SEVERE, the same level that "Normal" maps to for core loggers.
     */
    public static void setADSProductSettings(){
        try {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("ADSProductSettings"));
            sql.addSelectColumn(Column.getColumn("ADSProductSettings", "UNIQUE_ID"));
            DataObject dataObject = CommonUtil.getPersistence().get(sql);
            if(dataObject.isEmpty()) {
                Row row = new Row("ADSProductSettings");
                row.set("SESSION_EXPIRY_TIME",10);
                row.set("LOG_LEVEL","Normal");
                row.set("ENABLE_METRACK",true);
                DataObject dobj = new WritableDataObject();
                dobj.addRow(row);
                CommonUtil.getPersistence().add(dobj);
                LogWriter.EXCEPTION.info("successfully added the row in to the ADSProductsettings table");
            }
            List<String> loggerNames = new ArrayList<String>();
            loggerNames.add("exception");
            loggerNames.add("ADSLogger");
            loggerNames.add("serverout");
            Level level = java.util.logging.Level.parse("SEVERE");
            for(String loggerName : loggerNames){
                LoggerUtil.setLoggerLevel(loggerName,level,true);
            }
            LogWriter.EXCEPTION.log(java.util.logging.Level.INFO,"the logger level is severe");
            LogWriter.EXCEPTION.log(java.util.logging.Level.SEVERE,"Set the sever log level ");
        }catch(Exception e){
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }
    /**
     * Returns an empty object when isAdmin is false. The ports come back as raw server.xml values,
     * which the save path may find set to "NOT_SET". Product memory is divided by 1024 using long
     * division, so 4096 becomes 4, and LOG_LEVEL defaults to "Normal" when no row exists. A
     * failure partway leaves only the keys put before it.
     */
    public static JSONObject productConfigurationDetails(boolean isAdmin) {
        JSONObject productSettings = new JSONObject();
        try {
            if (isAdmin) {
                JSONObject productSettingsServerXml = new XMLHandler("server.xml").getConnectionSettings();
                productSettings.put("port", productSettingsServerXml.get("HTTP"));
                productSettings.put("httpsPort", productSettingsServerXml.get("HTTPS"));
                productSettings.put("SSL", Boolean.parseBoolean(productSettingsServerXml.get("SSL").toString()));
                productSettings.put("sessionTimeout", getSessionTimeout());
                productSettings.put("LOG_LEVEL", getProductSettings().optString("LOG_LEVEL", "Normal"));
                productSettings.put("maxExportCount", GeneralUtil.getSysParams("MAX_EXPORT_COUNT"));
                productSettings.put("uebaMemory",MemoryConfig.getCurrentProductMemory() / 1024L);
                productSettings.put("uebaEsMemory", ESUtil.getUebaEsMemory());
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return productSettings;
    }

}
