/*
 * Reads and saves privacy settings (MeTracker status, a GDPR flag, a per-user export password and
 * the set of data-mask fields) and maps masked hash values back to plain text.
 * privacySettingsDetails gathers the current values into JSON. savePrivacySettings compares a
 * posted JSON with that snapshot: it toggles MeTracker or GDPR only when they differ, then writes
 * the password, the product-settings row and the mask fields. updateDataMaskFields rewrites both
 * the UEBADataMaskFields table and the shared static DataMaskUtil.maskedFields set, so the
 * in-memory list follows the table. Unmasking hashes candidate values with DataMaskUtil.getHash
 * and compares each with the given hash, scanning database tables or the ueba_datamask search
 * index.
 */
package com.zoho.za.ueba.client.api.settings;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.export.util.Utils;
import com.zoho.za.ueba.client.metracker.MeTrackerUtil;
import com.zoho.za.ueba.client.util.DataMaskUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.common.es.ESRetriever;
import com.zoho.za.ueba.common.util.GeneralUtil;
import com.zoho.za.ueba.common.util.JSONUtil;
import com.zoho.za.ueba.server.analytics.MLUtil;
import com.zoho.za.ueba.server.util.UEBAAuthUtil;

import java.net.URLDecoder;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.struts.actions.DispatchAction;
import org.elasticsearch.search.SearchHit;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members shown are static and use no instance state from the DispatchAction base.
 */
public class PrivacySettingsHandler extends DispatchAction {

    /**
     * Admin callers get the MeTracker status and the mask-field list, other callers get
     * passwordEnableDisableValue, and both get the GDPR and password flags. On an exception the
     * partly filled object is returned, so a caller reading a missing key with getBoolean will
     * throw.
     */
    public static JSONObject privacySettingsDetails(boolean isAdmin, ADSResourceBundle adsResourceBundle) {
        JSONObject privacySettings = new JSONObject();
        try {
            boolean isGDPREnabled = GeneralUtil.getSystemParam("IS_GDPR_ENABLED");
            // The password check reads the currently logged-in user through AuthUtil, not a user
            // passed in.
            boolean isPasswordEnabled = isPasswordEnabled();
            if (isAdmin) {
                privacySettings.put("isMeTrackerEnabled",MeTrackerUtil.getMeTrackerStatus());
                privacySettings.put("dataMaskFields",getDataMaskFields(adsResourceBundle));
            }
            else {
                // GDPR on gives -1 whatever the password state; otherwise a stored password gives
                // 0 and none gives 1. For example, GDPR off with a password set gives 0.
                privacySettings.put("passwordEnableDisableValue", isGDPREnabled ? -1 : (isPasswordEnabled ? 0 : 1));
            }

            privacySettings.put("isGDPREnabled", isGDPREnabled);
            privacySettings.put("isPasswordEnabled", isPasswordEnabled);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }

        return privacySettings;
    }

    /**
     * Returns dropdownList entries of id, localized value, FIELD_NAME and checked (only for
     * enabled rows), plus selectedvalues holding the ids of enabled rows and a fixed style string.
     * A failure on any row skips all three puts and leaves the object empty.
     */
    public static JSONObject getDataMaskFields(ADSResourceBundle rb) {
        JSONObject dataMaskFields = new JSONObject();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UEBADataMaskFields"));
            selectQuery.addSelectColumn(Column.getColumn("UEBADataMaskFields",  "*"));
            DataSet dataset = null;
            Connection connection = null;
            try {
            connection = RelationalAPI.getInstance().getConnection();
            dataset = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
            JSONArray dropDownList = new JSONArray();
            JSONArray selectedList = new JSONArray();
                while (dataset != null && dataset.next()) {
                    JSONObject dataFieldObject = new JSONObject();
                    Long uniqueId = dataset.getAsLong("UNIQUE_ID");
                    dataFieldObject.put("id", uniqueId);
                    // DISPLAY_NAME is used as a resource key into rb rather than shown directly.
                    dataFieldObject.put("value", rb.getString(dataset.getAsString("DISPLAY_NAME")));
                    dataFieldObject.put("FIELD_NAME", dataset.getAsString("FIELD_NAME"));
                    if(dataset.getAsBoolean("IS_ENABLED")) {
                        dataFieldObject.put("checked", "true");
                        selectedList.put(uniqueId);
                    }
                    dropDownList.put(dataFieldObject);
                }
                dataMaskFields.put("dropdownList", dropDownList);
                dataMaskFields.put("selectedvalues", selectedList);
                dataMaskFields.put("style", "width:300px;");
            } catch (Exception e) {
                LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            } finally {
                // Runs on success and failure alike, so the connection taken above is always
                // handed back.
                DBUtil.closeDataSetAndConnection(dataset, connection);
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return dataMaskFields;
    }

    /**
     * When ENABLE_PASSWORD_PROTECT is true, EXPORT_PASSWORD is resolved, character-replaced,
     * URL-decoded as UTF-8, then validated and stored for the requesting user; when false the
     * stored password is set to null. Any exception, including a rule failure thrown by
     * setExportPassword, yields status false with the exception message.
     */
    static JSONObject saveOperatorPrivacySettings(JSONObject newConfigDetails, ClientRequest cReq) {
        JSONObject status = new JSONObject();
        try {

            if (newConfigDetails.getBoolean("ENABLE_PASSWORD_PROTECT")) {
                GeneralUtil.resolveDefaultEncryptedFields(newConfigDetails, "EXPORT_PASSWORD");
                // URLDecoder turns %XX sequences and '+' back into characters, so "a%2Bb" is
                // stored as "a+b" and "a+b" as "a b".
                setExportPassword(cReq.getUserId(), URLDecoder.decode(GeneralUtil.replaceChar(newConfigDetails, "EXPORT_PASSWORD"), "utf-8"));
            } else {
                setExportPassword(cReq.getUserId(), null);
            }

            status.put("status", true);
        } catch (Exception e) {
            status.put("status", false);
            status.put("errMsg", e.getMessage());
            LogWriter.SERVEROUT.severe(LogWriter.getStackTrace(e));
        }
        return status;
    }

    /**
     * The snapshot taken first decides which toggles change, and its selected-field count is
     * compared after the new mask fields are written. It must therefore be read before any write
     * in this method.
     */
    static JSONObject savePrivacySettings(JSONObject newConfigDetails, ClientRequest cReq) {
        JSONObject status = new JSONObject();
        try {

            JSONObject currentConfigDetails = privacySettingsDetails(true, cReq.getRb());
            if (newConfigDetails.getBoolean("isMeTrackerEnabled") != currentConfigDetails.getBoolean("isMeTrackerEnabled")) {
                MeTrackerUtil.enableDisableMeTracker(newConfigDetails.getBoolean("isMeTrackerEnabled"));
            }

            if (newConfigDetails.getBoolean("isGDPREnabled") != currentConfigDetails.getBoolean("isGDPREnabled")) {
                GeneralUtil.setGDPRStats(newConfigDetails.getBoolean("isGDPREnabled"));
            }

            if (newConfigDetails.getBoolean("ENABLE_PASSWORD_PROTECT")) {
                // An empty EXPORT_PASSWORD with protection on leaves the stored password
                // unchanged.
                if(!newConfigDetails.getString("EXPORT_PASSWORD").equals("")) {
                	GeneralUtil.resolveDefaultEncryptedFields(newConfigDetails, "EXPORT_PASSWORD");
                	// A decoded value of ten asterisks is skipped too, so the stored password
                	// stays as it is.
                	if(!URLDecoder.decode(GeneralUtil.replaceChar(newConfigDetails, "EXPORT_PASSWORD"),"utf-8").equals("**********"))
                    setExportPassword(cReq.getUserId(), URLDecoder.decode(GeneralUtil.replaceChar(newConfigDetails, "EXPORT_PASSWORD"),"utf-8"));
                }
            } else {
                setExportPassword(cReq.getUserId(), null);
            }

            updateMETrackerADSProductSettingTable(newConfigDetails);
            // updateDataMaskFields matches ids with Integer equality, so an element counts as
            // selected only if the list holds it as an Integer.
            List dataFieldList = JSONUtil.JSONArrayToList(newConfigDetails.getJSONArray("dataMaskFields"));
            updateDataMaskFields(dataFieldList);

            // Fires only on the move from no selected fields to some. For example, old
            // selectedvalues [] and new [3] sets the flag, which unMask later reads and resets.
            if(currentConfigDetails.getJSONObject("dataMaskFields").getJSONArray("selectedvalues").length() == 0 && newConfigDetails.getJSONArray("dataMaskFields").length() > 0) {
                GeneralUtil.updateSystemParams("AnomalyIndiciesOfDataMasking", "true");
            }
            status.put("status", true);
        } catch (Exception e) {
            status.put("status", false);
            status.put("errMsg", e.getMessage());
            LogWriter.SERVEROUT.severe(LogWriter.getStackTrace(e));
        }
        return status;
    }

    /**
     * Loads every row, sets IS_ENABLED on each from membership in dataFieldList, and rebuilds the
     * static maskedFields set from the enabled FIELD_NAME values before one persistence update.
     */
    public static void updateDataMaskFields(List dataFieldList) {
        try {
            DataObject dataObject=CommonUtil.getPersistence().get("UEBADataMaskFields", (Criteria) null);
            Iterator iterator = dataObject.getRows("UEBADataMaskFields");
            // The set is cleared before the loop, so an exception partway leaves it partly rebuilt
            // while the table update below is never reached.
            DataMaskUtil.maskedFields.clear();
            while (iterator.hasNext()) {
                Row row = (Row)iterator.next();
                // UNIQUE_ID is parsed to int and boxed, so a row with id 5 matches an Integer 5 in
                // the list but not a Long 5.
                Boolean isEnabled = dataFieldList.contains(Integer.parseInt(row.get("UNIQUE_ID").toString()));
                if(isEnabled) {
                    DataMaskUtil.maskedFields.add(String.valueOf(row.get("FIELD_NAME")));
                }
                row.set("IS_ENABLED",isEnabled);
                dataObject.updateRow(row);
            }
            // related field names are masked together with the selected ones
            if(DataMaskUtil.maskedFields.contains("USERNAME")) {
                List<String> fields = Arrays.asList("User's Full Name","cs_username","User Name","CALLER");
                DataMaskUtil.maskedFields.addAll(fields);
            }
            if(DataMaskUtil.maskedFields.contains("requestParameters_bucketName")) {
                DataMaskUtil.maskedFields.add("resource_labels_bucket_name");
                DataMaskUtil.maskedFields.add("BUCKETNAME");
            }
            CommonUtil.getPersistence().update(dataObject);
            DataMaskUtil.getOtherFieldNameList();
        } catch ( Exception e ) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

	/**
	 * Appends a DATA_MASK_SALT row to the fetched data object and persists it with add; any
	 * failure is logged and not rethrown.
	 */
	public static void updateSalt(String salt) {
		try {
			DataObject dataObject = CommonUtil.getPersistence().get("UEBAPasswordAndSaltDetails", (Criteria)null);
			Row row = new Row("UEBAPasswordAndSaltDetails");
			row.set("PARAM_NAME", "DATA_MASK_SALT");
			row.set("PARAM_VALUE", salt);
			dataObject.addRow(row);
			CommonUtil.getPersistence().add(dataObject);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
    
    /**
     * Returns the PARAM_VALUE of the first row in UEBAPasswordAndSaltDetails without filtering by
     * PARAM_NAME, or "" when the table is empty or the read fails.
     */
    public static String getSaltValue() {
        String salt = "";
    	try {
			DataObject dataObject = CommonUtil.getPersistence().get("UEBAPasswordAndSaltDetails", (Criteria)null);
			if(!dataObject.isEmpty()) {
				salt = dataObject.getFirstValue("UEBAPasswordAndSaltDetails", "PARAM_VALUE").toString();
			}
			
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
    	return salt;
    }

    /**
     * True only when the stored value is non-null, not blank after trimming and not the text
     * "null" in any case. For example, " " and "NULL" both give false.
     */
    public static boolean isPasswordEnabled() {
        try {
            Long userId = AuthUtil.getUserCredential().getUserId();
            DataObject exportPasswordDO = Utils.getUserPersonalDO(userId);
            if (exportPasswordDO != null && exportPasswordDO.containsTable("UEBAUsersPersonal")) {
                String exportPasssword = (String) exportPasswordDO.getFirstValue("UEBAUsersPersonal", "EXPORT_PASSWORD");
                return exportPasssword != null && !"".equals(exportPasssword.trim()) && !"null".equalsIgnoreCase(exportPasssword);
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return false;
    }

    /**
     * A null password clears the stored value and skips validation. A non-null one must pass the
     * "Normal" AaaPasswordRule or the exception propagates to the caller. An existing
     * UEBAUsersPersonal row is updated in place; otherwise a new row keyed by the user's LOGIN_ID
     * is inserted.
     */
    public static void setExportPassword(Long userId, String password) throws Exception {

        if (password != null) {
            UEBAAuthUtil.validateForPasswordRule("", password, AuthDBUtil.getRowMatching("AaaPasswordRule", "NAME", "Normal"), 1);
        }
        DataObject exportPasswordDO = Utils.getUserPersonalDO(userId);
        if (exportPasswordDO != null && exportPasswordDO.containsTable("UEBAUsersPersonal")) {
            Row exportPasswordRow = exportPasswordDO.getFirstRow("UEBAUsersPersonal");
            exportPasswordRow.set("EXPORT_PASSWORD", password);
            exportPasswordDO.updateRow(exportPasswordRow);
            PersistenceUtil.getPersistence().update(exportPasswordDO);
        } else {
            // A null result and a data object without the table both lead to an insert, and only
            // the null case needs a fresh object.
            if (exportPasswordDO == null) {
                exportPasswordDO = PersistenceUtil.getPersistence().constructDataObject();
            }
            DataObject loginTableDO = PersistenceUtil.getPersistence().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, 0));
            Long loginId = (Long) loginTableDO.getFirstValue("AaaLogin", "LOGIN_ID");
            // With no AaaLogin row for the user, nothing is written and no error is raised.
            if (loginId != null) {
                Row exportPasswordRow = new Row("UEBAUsersPersonal");
                exportPasswordRow.set("LOGIN_ID", loginId);
                exportPasswordRow.set("EXPORT_PASSWORD", password);
                exportPasswordDO.addRow(exportPasswordRow);
                PersistenceUtil.getPersistence().add(exportPasswordDO);
            }

        }
    }

    /**
     * Copies isMeTrackerEnabled into ENABLE_METRACK on the first ADSProductSettings row. An empty
     * table is left untouched, and a missing key makes get throw, which is logged.
     */
    public static void updateMETrackerADSProductSettingTable(JSONObject newConfigDetails) {
        try {
            DataObject dataobject = CommonUtil.getPersistence().get("ADSProductSettings",(Criteria) null);
            if(!dataobject.isEmpty()) {
                Row row = dataobject.getFirstRow("ADSProductSettings");
                if (newConfigDetails.get("isMeTrackerEnabled") != null) {
                    row.set("ENABLE_METRACK", newConfigDetails.get("isMeTrackerEnabled"));
                }
                dataobject.updateRow(row);
                CommonUtil.getPersistence().update(dataobject);
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Hashes each ENTITY_NAME and compares it with the given hash; the first match wins and
     * "invalid" means none matched. An entityType of -1 searches all types.
     */
    public static String unmaskEntityField(int entityType, String hashingValue) {
        String unHash = "invalid";
        SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAUniqueEntitiesTable"));
        query.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable",  "ENTITY_ID"));
        query.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable",  "ENTITY_NAME"));
        if(entityType != -1) {
            Criteria crit = new Criteria(Column.getColumn("UEBAUniqueEntitiesTable",  "ENTITY_TYPE"), entityType, 0);
            query.setCriteria(crit);
        }
        DataSet dataSet = null;
        Connection connection = null;
        try {
            connection = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(query, connection);
            while ( dataSet != null && dataSet.next()) {
                String entityName = dataSet.getValue("ENTITY_NAME").toString();
                // Both the stored text and its lowercase form are tried, so a hash made from
                // "admin" resolves a row stored as "Admin".
                if(hashingValue.equals(DataMaskUtil.getHash(entityName)) || hashingValue.equals(DataMaskUtil.getHash(entityName.toLowerCase()))) {
                    unHash = entityName;
                    break;
                }
            }

            // For AWS
            if(unHash.equals("invalid") && entityType == 1) {
                query = new SelectQueryImpl(Table.getTable("UEBAUniqueEntitiesTable"));
                query.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable",  "DOMAIN_NAME"));
                query.setCriteria(new Criteria(Column.getColumn("UEBAUniqueEntitiesTable",  "SOURCE"), "AWS", 0, false));
                dataSet = RelationalAPI.getInstance().executeQuery(query, connection);
                while ( dataSet != null && dataSet.next()) {
                    String domainName = dataSet.getValue("DOMAIN_NAME").toString();
                    if(hashingValue.equals(DataMaskUtil.getHash(domainName)) || hashingValue.equals(DataMaskUtil.getHash(domainName.toLowerCase()))) {
                        unHash = domainName;
                        break;
                    }
                }
            }

            // Checked last, so a hash of "n/a" or "N/A" returns "n/a" even if an earlier pass set
            // a value.
            if(hashingValue.equals(DataMaskUtil.getHash("n/a")) || hashingValue.equals(DataMaskUtil.getHash("N/A"))) {
            	unHash = "n/a";
            }

        } catch ( Exception e ) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return unHash;
    }

    /**
     * Scans HOST_IPADDRESS of hosts joined to UEBAUniqueEntitiesTable by ENTITY_ID, matching on
     * the exact text with no lowercase retry, and returns "invalid" when nothing matches.
     */
    public static String unmaskEntityIPField(String hashingValue) {
        String unHash = "invalid";
        SelectQuery query = new SelectQueryImpl(Table.getTable("HostDetails"));
        query.addSelectColumn(Column.getColumn("HostDetails",  "HOST_IPADDRESS"));
        query.addJoin(new Join("HostDetails", "UEBAUniqueEntitiesTable", new String[] {"ENTITY_ID"}, new String[] {"ENTITY_ID"}, 1));
        DataSet dataSet = null;
        Connection connection = null;
        try {
            connection = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(query, connection);
            while ( dataSet != null && dataSet.next()) {
                String entityName = dataSet.getValue("HOST_IPADDRESS").toString();
                if(hashingValue.equals(DataMaskUtil.getHash(entityName))) {
                    unHash = entityName;
                    break;
                }
            }
        } catch ( Exception e ) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return unHash;
    }

    /**
     * If AnomalyIndiciesOfDataMasking is "true", the mask indices are restored once and the flag
     * reset to "false" before searching, so later calls skip the restore.
     */
    public static String unMask(String fieldName, String hashingValue) {
        if(GeneralUtil.getSysParams("AnomalyIndiciesOfDataMasking").equalsIgnoreCase("true")) {
            MLUtil.restoreDataMaskIndices(true);
            GeneralUtil.updateSystemParams("AnomalyIndiciesOfDataMasking", "false");
        }
        return unmaskOtherFields(fieldName, hashingValue);
    }

    /**
     * Pages through the ueba_datamask index 20000 hits at a time, fetching only the requested
     * field plus sourceIPAddress for "IP Address". It returns the first value whose hash equals
     * hashingValue, or "invalid" if none matches or the search fails.
     */
    private static String unmaskOtherFields(String fieldName, String hashingValue) {
        String unHash = "invalid";
        try {
            int from = 0;
            final int range = 20000;
            long size = 0L;
            String[] includeFields;
            if (fieldName.equals("IP Address")) {
                includeFields = new String[]{fieldName, "sourceIPAddress"};
            } else {
                includeFields = new String[]{fieldName};
            }
            do {
                // A new retriever is built for each page, and the total hit count is read again
                // every time.
                ESRetriever esRetriever = new ESRetriever("ueba_datamask");
                esRetriever.setIncludeAndExcludeFields(includeFields, null);
                esRetriever.setRange(from, range);
                size = esRetriever.getTotalHits();
                List<SearchHit> searchHits = esRetriever.executeAndRetrieveHits();
                for(SearchHit hit : searchHits) {
                    Map<String, Object> data = hit.getSourceAsMap();
                    for(String key : data.keySet()) {
                        try {
                            JSONArray arrayValue = new JSONArray(data.get(key).toString());
                            for(int i=0;i<arrayValue.length();i++) {
                                if(DataMaskUtil.getHash(arrayValue.get(i).toString()).equals(hashingValue)) {
                                    return arrayValue.get(i).toString();
                                }
                            }
                        } catch ( Exception e ) {
                            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
                        }
                    }
                }
                // The next window starts at from + range. For example, it goes 0, then 20000,
                // then 40000. The loop continues while the total hit count is at least that
                // offset.
                from = from + range;
            } while (size >= from);
        } catch ( Exception e ) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return unHash;
    }
}
