/*
 * Reads and writes the peer grouping settings: two on/off switches held as system parameters, and
 * the UEBAStaticGroupByAttributes table, which has one row per attribute per domain.
 * addStaticGroupAttributes seeds that table with disabled rows. enableSelectedAttributes and
 * savePGSettings switch rows on, while disableAllAttributes and enableDisablePeerGrouping can
 * switch them off. getPGStatus combines a switch with isDomainConfigured, so the static switch
 * reads true only once a configured domain exists. Failures inside the query and update methods
 * are logged and turned into a default or failure return value rather than thrown.
 */
package com.zoho.za.ueba.client.api.settings.peergroups;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.util.GeneralUtil;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class PeerGroupsHandler {

    /**
     * Fixed table of sub-category keys, each paired with a comma-separated priorities string and a
     * comma-separated removed-indices string. The strings are stored and returned exactly as
     * written; nothing here parses them.
     */
    public enum RemovedDynamicPGFeatures {

        APPLICATION_WHITELISTING_FILE_ALLOWED_TO_RUN("ueba.sub_category.windows_exe_dll_file_allowed_to_run","1,3,2","1"),
        APPLICATION_WHITELISTING_FILE_NOT_ALLOWED_DUE_TO_ENFORCEDRULES("ueba.sub_category.windows_exe_dll_files_not_allowed_to_run_due_to_enforced_rules","1,3,2","1"),
        APPLICATION_WHITELISTING_FILE_NOT_ALLOWED_TO_RUN("ueba.sub_category.windows_exe_dll_file_not_allowed_to_rrun","1,3,2","1"),

        WINDOWS_LOGONS("ueba.sub_category.windows_logon", "3,4,2,5,4,1", "2"),
        WINDOWS_LOGONS_FAILURE("ueba.sub_category.windows_logon_failure", "3,4,5,2,4,1", "2");

        String subCategoryKeyIdentifier;
        String updatedPriorities;
        String removedFieldIndices;

        RemovedDynamicPGFeatures(String key, String priorities, String removedFieldIndices) {
            this.subCategoryKeyIdentifier = key;
            this.updatedPriorities = priorities;
            this.removedFieldIndices = removedFieldIndices;
        }

        public String getRemovedFieldIndices() {
            return removedFieldIndices;
        }

        public String getUpdatedPriorities() {
            return updatedPriorities;
        }

        public String getSubCategoryKeyIdentifier() {
            return subCategoryKeyIdentifier;
        }
    }

    /**
     * Boolean.valueOf is true only for "true" in any letter case, so a stored "TRUE" gives true
     * and "yes" or an empty value gives false. For IS_STATIC_PG_ENABLED, the result is also ANDed
     * with isDomainConfigured.
     */
    public static boolean getPGStatus(String paramKey) {
        boolean pgStatus = false;
        String paramValue = GeneralUtil.getSysParams(paramKey);
        if(!paramValue.isEmpty()) {
            pgStatus = Boolean.valueOf(paramValue);
        }
        if(paramKey.equals("IS_STATIC_PG_ENABLED")) {
            pgStatus = pgStatus && isDomainConfigured();
        }
        return pgStatus;
    }

    /**
     * Any row at all in UEBAConfiguredDomains counts as configured. If the query fails, the error
     * is logged and the method reports false.
     */
    public static boolean isDomainConfigured(){
        boolean isDomainImported = false;
        try{
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UEBAConfiguredDomains"));
            selectQuery.addSelectColumn(Column.getColumn("UEBAConfiguredDomains", "DOMAIN_ID"));
            DataObject dataObject = CommonUtil.getPersistenceLite().get(selectQuery);
            if(!dataObject.isEmpty()) {
                isDomainImported=true;
            }
        }catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return isDomainImported;
    }

    /**
     * Queues one row per StaticGroupAttributes constant, seven in all, each disabled and tagged
     * with domainId, then stores them with a single add call.
     */
    public static void addStaticGroupAttributes(Long domainId) {
        try {
            DataObject dObj = CommonUtil.getPersistence().constructDataObject();
            EnumSet<StaticGroupAttributes> attributes = EnumSet.allOf(StaticGroupAttributes.class);
            attributes.forEach(attribute -> {
                Row row = new Row("UEBAStaticGroupByAttributes");
                row.set("ATTRIBUTE_NAME", attribute.getLdapName());
                row.set("DISPLAY_NAME", attribute.getDisplayName());
                row.set("IS_LINKED_ATTRIBUTE", attribute.isLinkedAttribute());
                row.set("IS_ENABLED", false);
                row.set("DOMAIN_ID", domainId);
                // The lambda is a Consumer, which cannot throw the checked DataAccessException. A
                // row that fails is logged and skipped, and the remaining rows still go into the
                // add.
                try {
                    dObj.addRow(row);
                } catch (DataAccessException e1) {
                    LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e1));
                }
            });
            CommonUtil.getPersistence().add(dObj);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Enable default attributes for Static PG
     *
     * @param attributes
     */
    public static void selectDefaultDomainAttributes(JSONArray attributes) {
        // Elements are matched by their toString form against DISPLAY_NAME, such as "Department".
        // Duplicates collapse in the set, and an empty array enables nothing.
        Set<String> defaultAttributes = new HashSet<>();
        for (int i = 0; i < attributes.length(); i++) {
            defaultAttributes.add(attributes.get(i).toString());
        }
        enableSelectedAttributes(defaultAttributes);
    }

    /**
     * Loads every row of the table for all domains, with no domain filter. Rows whose display name
     * is in the set are switched on; all other rows are left as they are. Matching is exact and
     * case-sensitive.
     */
    public static void enableSelectedAttributes(Set<String> defaultAttributes) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAStaticGroupByAttributes"));
            query.addSelectColumn(Column.getColumn("UEBAStaticGroupByAttributes", "*"));
            DataObject dObj = CommonUtil.getPersistence().get(query);
            if (!dObj.isEmpty()) {
                Iterator it = dObj.getRows("UEBAStaticGroupByAttributes");
                while (it.hasNext()) {
                    Row updateRow = (Row) it.next();
                    if (defaultAttributes.contains(updateRow.get("DISPLAY_NAME").toString())) {
                        updateRow.set("IS_ENABLED", true);
                        dObj.updateRow(updateRow);
                    }
                }
            }
            // The update runs after the loop. An exception inside the loop, such as a null
            // DISPLAY_NAME, skips it, so no row is written.
            DataAccess.update(dObj);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * A single bulk update that sets IS_ENABLED to false on the rows selected by the IS_ENABLED
     * criterion, across every domain.
     */
    public static void disableAllAttributes() {
        try {
            Criteria updateCriteria = new Criteria(Column.getColumn("UEBAStaticGroupByAttributes", "IS_ENABLED"), true, 0);
            UpdateQuery upquery = new UpdateQueryImpl("UEBAStaticGroupByAttributes");
            upquery.setUpdateColumn("IS_ENABLED", false);
            upquery.setCriteria(updateCriteria);
            CommonUtil.getPersistence().update(upquery);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * The raw request value is stored as the system parameter text. The returned status is a
     * message key chosen by Boolean.parseBoolean, so any value other than "true" picks the disable
     * key.
     */
    public static JSONObject enableDisablePeerGrouping(JSONObject requestJson, boolean isDynamicPg){
        JSONObject result = new JSONObject();
        try{
            if(isDynamicPg){
                GeneralUtil.updateSystemParams("IS_DYNAMIC_PG_ENABLED",requestJson.get("IS_DYNAMIC_PG_ENABLED").toString());
                result.put("status", Boolean.parseBoolean(requestJson.get("IS_DYNAMIC_PG_ENABLED").toString()) ? "ueba.peer_groups.enable_dynamic_pg" : "ueba.peer_groups.disable_dynamic_pg");
            }else{
                GeneralUtil.updateSystemParams("IS_STATIC_PG_ENABLED",requestJson.get("IS_STATIC_PG_ENABLED").toString());
                result.put("status", Boolean.parseBoolean(requestJson.get("IS_STATIC_PG_ENABLED").toString()) ? "ueba.peer_groups.enable_static_pg" : "ueba.peer_groups.disable_static_pg");
                // getBoolean also accepts the strings "true" and "false". For a value such as
                // "yes", the parameter has already been stored, and this throws, so the status
                // becomes failed_to_save. Errors inside disableAllAttributes are logged there and
                // still leave a success status.
                if(!requestJson.getBoolean("IS_STATIC_PG_ENABLED")){
                    disableAllAttributes();
                }
            }
        }catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            result.put("status", "ueba.peer_groups.failed_to_save");
        }
        return result;
    }

    /**
     * When static grouping is on, sets IS_ENABLED for the single row that matches both domainId
     * and attributeId. A missing or non-numeric key throws, and the method returns false.
     */
    public static boolean savePGSettings(JSONObject requestJson) {
        boolean isSuccess = false;
        try {
            boolean isStaticPgEnabled = requestJson.getBoolean("IS_STATIC_PG_ENABLED");
            if (isStaticPgEnabled) {
                List<UpdateQuery> updateQueryList = new ArrayList<>();
                Long domainId = requestJson.getLong("domainId");
                Long attributeId = requestJson.getLong("attributeId");
                Boolean  isEnabled = requestJson.getBoolean("isEnabled");
                UpdateQuery query = new UpdateQueryImpl("UEBAStaticGroupByAttributes");
                Criteria criteria = new Criteria(Column.getColumn("UEBAStaticGroupByAttributes", "DOMAIN_ID"), domainId, 0);
                criteria = criteria.and(new Criteria(Column.getColumn("UEBAStaticGroupByAttributes", "ATTRIBUTE_ID"), attributeId, 0));
                query.setCriteria(criteria);
                query.setUpdateColumn("IS_ENABLED", isEnabled);
                updateQueryList.add(query);
                if (updateQueryList.size() > 0) {
                    DataAccess.update(updateQueryList);
                }
            }
            // This is also reached when IS_STATIC_PG_ENABLED is false, in which case nothing is
            // written but true is still returned.
            isSuccess = true;
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return isSuccess;
    }

    /**
     * Counts the matching rows across all domains. A return of -1 means the query failed, which is
     * distinct from a real count of zero.
     */
    public static int noOfAttributesEnabled() {
        try {
            Criteria crit = new Criteria(Column.getColumn("UEBAStaticGroupByAttributes", "IS_ENABLED"),true,0);
            DataObject dataObject = CommonUtil.getPersistence().get("UEBAStaticGroupByAttributes", crit);
            return dataObject.size("UEBAStaticGroupByAttributes");
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return -1;
    }

}
