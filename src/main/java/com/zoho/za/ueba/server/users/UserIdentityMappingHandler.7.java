package com.zoho.za.ueba.server.users;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.common.util.CommonUtil;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.common.EmberTableConfig;
import com.zoho.za.ueba.client.api.settings.technician.TechnicianAudit;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.common.es.ESRetriever;
import com.zoho.za.ueba.common.util.JSONUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import org.elasticsearch.search.SearchHit;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handlers for user identity mapping configurations and their mapped and unmapped users. Every
 * public method catches its own exceptions and logs them, so a failure comes back as a default
 * result rather than a thrown exception.
 */
public class UserIdentityMappingHandler {

    /**
     * Returns a JSON object whose "status" stays false unless the whole change is committed by
     * DataAccess.update. The UIM configuration cache is reloaded in the finally block, so it is
     * refreshed even when the delete fails part way.
     */
    public static JSONObject deleteMappingConfiguration(long mappingId) {
        JSONObject returnObject = new JSONObject();
        returnObject.put("status", false);
        LogWriter.GENERAL.info("deleteMappingConfiguration calls and mappingId->" + mappingId);
        try {
            // The UIM table is refreshed before the mapping rows are read, so the data object is
            // built from current mapping data.
            UIMProcessor.getInstance().updateUIMTable();
            DataObject dataObject = getUserIdentifierDetailsFromMappingId(mappingId);
            Set<Long> approvedEntityList = new HashSet<>();
            // Only approved mappings are collected here. Their AD entity ids drive the deletes
            // below and decide whether the configuration row is kept.
            Iterator iterator = dataObject.getRows("UEBAUniqueEntityADEntityMapping", new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "IS_APPROVED"), true, 0));
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                approvedEntityList.add(Long.parseLong(row.get("AD_ENTITY_ID").toString()));
            }
            // Operator 9 matches against the whole id array. The same id set is removed from both
            // tables, so no detail row is left behind for a mapping row that is deleted.
            dataObject.deleteRows("UEBAUIMDetails", new Criteria(Column.getColumn("UEBAUIMDetails", "ENTITY_ID"), approvedEntityList.toArray(), 9));
            dataObject.deleteRows("UEBAUniqueEntityADEntityMapping", new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "AD_ENTITY_ID"), approvedEntityList.toArray(), 9));
            Row row = dataObject.getRow("UEBAUIMConfiguration");
            returnObject.put("MAPPING_NAME", row.get("MAPPING_NAME"));
            // If any approved mappings existed, the configuration row is kept and renamed with a
            // suffix. For example, mapping 12 named "HR" becomes "HR_12". With no approved
            // mappings the row is deleted outright.
            if (!approvedEntityList.isEmpty()) {
                row.set("MAPPING_NAME", row.get("MAPPING_NAME") + "_" + mappingId);
                row.set("IS_USER_SPECIFIED_IDENTIFIER", true);
                dataObject.updateRow(row);
            } else {
                dataObject.deleteRow(row);
            }
            // All row deletes and updates made on the data object are committed together here.
            // Nothing is written before this call.
            DataAccess.update(dataObject);
            returnObject.put("status", true);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        } finally {
            UIMProcessor.getInstance().reloadUIMConfigurationDetails();
        }
        return returnObject;
    }

    /**
     * Removes only the unapproved mapping rows whose AD entity is in the per-domain user table.
     * When that table does not exist for the domain, nothing is done. Failures are logged and
     * swallowed.
     */
    private static void deleteADUsersTable(long domainId) {
        try {
            String tableName = "UEBAADUserDetails_" + domainId;
            if (DBUtil.isTableExists(tableName)) {
                DeleteQuery dq = new DeleteQueryImpl("UEBAUniqueEntityADEntityMapping");
                // The join to the per-domain table limits the delete to entities of this domain.
                // For domain 5, the table is UEBAADUserDetails_5.
                dq.addJoin(new Join("UEBAUniqueEntityADEntityMapping", tableName, new String[]{"AD_ENTITY_ID"}, new String[]{"ENTITY_ID"}, 2));
                dq.setCriteria(new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "IS_APPROVED"), false, 0));
                CommonUtil.getPersistence(new boolean[0]).delete(dq);
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Reads the MAPPING_ID request parameter as a JSON array of ids. Every configuration found for
     * those ids has IS_ENABLED set to the given flag. Each id that is handled gets a success
     * audit, and every other requested id gets a failure audit in the finally block.
     */
    public static JSONObject enableDisableMappingConfiguration(HttpServletRequest request, boolean isEnable) {
        JSONObject returnObject = new JSONObject();
        returnObject.put("status", false);
        List<Long> mappingIdList = new ArrayList<>();
        JSONArray mappingIds = null;
        DataObject dataObject = null;
        try {
            mappingIds = new JSONArray(request.getParameter("MAPPING_ID"));
            LogWriter.GENERAL.info("enableDisableMappingConfiguration method calls->" + mappingIds);
            UIMProcessor.getInstance().updateUIMTable();
            dataObject = getUserIdentifierDetailsFromMappingIds(mappingIds);
            Iterator iterator = dataObject.getRows("UEBAUIMConfiguration");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                row.set("IS_ENABLED", isEnable);
                dataObject.updateRow(row);
                // A time of -1 is passed on when old events were already applied. Otherwise the
                // mapping creation time is used as the lower bound for the anomaly query.
                long time = -1;
                if (!Boolean.parseBoolean(row.get("IS_OLD_EVENTS_APPLIED").toString())) {
                    time = Long.parseLong(row.get("MAPPING_CREATION_TIME").toString());
                }
                if (isEnable) {
                    // Anomaly counts are recounted only on enable, once per mapping row of this
                    // configuration. Each count is the number of hits the retriever returns.
                    Iterator mappingIterator = dataObject.getRows("UEBAUniqueEntityADEntityMapping", new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "IDENTIFIER_ID"), row.get("MAPPING_ID"), 0));
                    while (mappingIterator.hasNext()) {
                        Row mappingRow = (Row) mappingIterator.next();
                        ESRetriever esRetriever = UserIdentityMappingHandler.getAnomalyDetailsQuery(Long.parseLong(mappingRow.get("ENTITY_ID").toString()), Long.parseLong(mappingRow.get("IDENTIFIER_ID").toString()), Long.parseLong(mappingRow.get("MAP_ID").toString()), time, new JSONObject(), "ASC");
                        List<SearchHit> searchHits = esRetriever.executeAndRetrieveHits();
                        mappingRow.set("ANOMALY_COUNT", searchHits.size());
                        dataObject.updateRow(mappingRow);
                    }
                    TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.USER_IDENTITY_MAPPING, TechnicianAudit.TechinicianAuditActions.ENABLE_MAPPING_CONFIGURATION, TechnicianAudit.TechinicianAuditStatus.SUCCESS, "ueba.techAudit.details.mapping_configuration_enable_success", row.get("MAPPING_NAME").toString());
                } else {
                    TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.USER_IDENTITY_MAPPING, TechnicianAudit.TechinicianAuditActions.DISABLE_MAPPING_CONFIGURATION, TechnicianAudit.TechinicianAuditStatus.SUCCESS, "ueba.techAudit.details.mapping_configuration_disable_success", row.get("MAPPING_NAME").toString());
                }
                // An id is added only after its row is fully processed. If an exception is thrown
                // before the commit, ids that are already listed are still audited as successes,
                // and only the rest are audited as failures.
                mappingIdList.add(Long.parseLong(row.get("MAPPING_ID").toString()));
            }
            DataAccess.update(dataObject);
            returnObject.put("status", true);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        } finally {
            UIMProcessor.getInstance().reloadUIMConfigurationDetails();
            // This runs even after an exception, so ids that were requested but never reached
            // still get a failure audit. If the parameter could not be parsed, mappingIds is null
            // and no audit is written.
            setTechnicianAuditForFailedMapping(mappingIds, mappingIdList, dataObject, isEnable, request);
        }
        return returnObject;
    }

    /**
     * Audits as failed each requested id that is missing from mappingIdList. Duplicate ids are
     * audited only once. A requested id with no configuration row in the data object gives a null
     * row, and the resulting exception is logged and ends the loop.
     */
    private static void setTechnicianAuditForFailedMapping(JSONArray mappingIds, List<Long> mappingIdList, DataObject dataObject, boolean isEnable, HttpServletRequest request) {
        try {
            if (mappingIds != null) {
                List<Long> allMappingIdList = JSONUtil.arrayToListOfLong(mappingIds);
                allMappingIdList.removeAll(mappingIdList);
                Set<Long> mappingIdSet = new HashSet<>(allMappingIdList);
                if (dataObject != null) {
                    for (Long mappingId : mappingIdSet) {
                        Row row = dataObject.getRow("UEBAUIMConfiguration", new Criteria(Column.getColumn("UEBAUIMConfiguration", "MAPPING_ID"), mappingId, 0));
                        if (isEnable) {
                            TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.USER_IDENTITY_MAPPING, TechnicianAudit.TechinicianAuditActions.ENABLE_MAPPING_CONFIGURATION, TechnicianAudit.TechinicianAuditStatus.FAILED, "ueba.techAudit.details.mapping_configuration_enable_failure", row.get("MAPPING_NAME").toString());
                        } else {
                            TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.USER_IDENTITY_MAPPING, TechnicianAudit.TechinicianAuditActions.DISABLE_MAPPING_CONFIGURATION, TechnicianAudit.TechinicianAuditStatus.FAILED, "ueba.techAudit.details.mapping_configuration_disable_failure", row.get("MAPPING_NAME").toString());
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }

    }

    /**
     * Lists the distinct domains that hold details for the mapping. The first domain is marked
     * checked, and the rest are not. An "all domains" entry with id -1 is always appended last,
     * unless an exception is thrown before it is added.
     */
    public static JSONArray getDomainDetailsForMappingId(long mappingId, ADSResourceBundle rb) {
        JSONArray returnData = new JSONArray();
        DataSet dataSet = null;
        Connection connection = null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAUIMDetails"));
            query.addSelectColumn(new Column("UEBAUIMDetails", "DOMAIN_ID"));
            query.addSelectColumn(new Column("ADSDomainConfiguration", "DOMAIN_NAME"));
            query.addJoin(new Join("UEBAUIMDetails", "ADSDomainConfiguration", new String[]{"DOMAIN_ID"}, new String[]{"DOMAIN_ID"}, 2));
            query.setCriteria(new Criteria(Column.getColumn("UEBAUIMDetails", "IDENTIFIER_ID"), mappingId, 0));
            List<Column> groupList = new ArrayList<>();
            groupList.add(Column.getColumn("UEBAUIMDetails", "DOMAIN_ID"));
            groupList.add(Column.getColumn("ADSDomainConfiguration", "DOMAIN_NAME"));
            // Grouping by both columns yields one entry per domain, even when many detail rows
            // share that domain.
            query.setGroupByClause(new GroupByClause(groupList));
            connection = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(query, connection);
            boolean isFirstDomain = false;
            while (dataSet.next()) {
                JSONObject domainDetailsObject = new JSONObject();
                domainDetailsObject.put("id", dataSet.getAsLong("DOMAIN_ID"));
                domainDetailsObject.put("value", dataSet.getAsString("DOMAIN_NAME"));
                domainDetailsObject.put("isChecked", !isFirstDomain);
                if (!isFirstDomain) {
                    isFirstDomain = true;
                }
                returnData.put(domainDetailsObject);
            }
            JSONObject domainDetailsObject = new JSONObject();
            domainDetailsObject.put("id", -1);
            domainDetailsObject.put("value", rb.getString("ueba.common.all_domains"));
            returnData.put(domainDetailsObject);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        } finally {
            // The data set and connection are closed on every path, including when the query
            // fails.
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return returnData;
    }

    /**
     * Builds one page of the unmapped users table for a mapping. Operator 9 is passed to the query
     * builder, while the mapped users list passes 8. Users with no row in their domain's AD user
     * table are left out, so a page can hold fewer entries than totalcount suggests.
     */
    public static JSONObject unMappedUsersList(ClientRequest clientRequest, JSONObject inputJSONObject) {
        JSONObject tableData = new JSONObject();
        try {
            JSONObject tableInputParams = inputJSONObject.has("tableparams") ? inputJSONObject.getJSONObject("tableparams") : new JSONObject();
            JSONObject tableNavigate = inputJSONObject.has("tablenavigate") ? inputJSONObject.getJSONObject("tablenavigate") : new JSONObject();
            String tableViewId = "unMappedUsersTable";
            EmberTableConfig.getInstance().buildTableBasicInputData(tableViewId, tableInputParams, tableNavigate);
            long mappingId = inputJSONObject.getLong("MAPPING_ID");
            long domainId = inputJSONObject.getLong("DOMAIN_ID");
            String searchValue = null;
            JSONArray searchData = tableInputParams.getJSONArray("searchData");
            if (!searchData.isEmpty()) {
                searchValue = searchData.getJSONObject(0).getString("searchValue");
            }
            String sortOrder = tableInputParams.getString("sortOrder");
            SelectQuery query = getUIMConfigurationDetailsQuery(mappingId, domainId, searchValue, tableNavigate.getInt("start"), tableNavigate.getInt("rangevalue"), sortOrder, 9);
            // The total count is taken before the query is run, so it reflects the full filtered
            // result rather than just the page.
            tableNavigate.put("totalcount", DBUtil.countofQuery(query));
            CVTableModel model = DBUtil.cvtModel(query);
            int rowCount = model.getRowCount();
            Column[] columns = model.getColumns();
            HashMap map;
            Map<Long, List<Object>> domainUsersListMap = new HashMap<>();
            List<Map<String, Object>> allUsersList = new ArrayList<>();
            Map<Long, JSONObject> usersMap = new LinkedHashMap<>();
            for (int i = 0; i < rowCount; i++) {
                map = (HashMap) model.getRow(i);
                JSONObject userObject = new JSONObject();
                for (Column column : columns) {
                    String colName = column.getColumnAlias() != null ? column.getColumnAlias() : column.getColumn().getColumnAlias();
                    userObject.put(colName, map.get(column));
                }
                // Each row carries its own domain, so the domainId from the input is overwritten
                // and users are grouped per domain. The AD detail lookup below can then read each
                // per-domain table.
                domainId = userObject.getLong("DOMAIN_ID");
                List<Object> usersList = domainUsersListMap.get(domainId);
                if (usersList == null) {
                    usersList = new ArrayList<>();
                }
                usersList.add(userObject.get("ENTITY_ID"));
                domainUsersListMap.put(domainId, usersList);
                // LinkedHashMap keeps the rows in the order the query returned them. If an
                // ENTITY_ID appears twice, the later row replaces the earlier one.
                usersMap.put(Long.parseLong(userObject.get("ENTITY_ID").toString()), userObject);
            }
            query = getSelectedDomainUsers(domainUsersListMap);
            DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).get(query);
            for (Map.Entry<Long, JSONObject> users : usersMap.entrySet()) {
                JSONObject userObject = users.getValue();
                String tableName = "UEBAADUserDetails_" + userObject.get("DOMAIN_ID");
                Row row = dataObject.getRow(tableName, new Criteria(Column.getColumn(tableName, "ENTITY_ID"), users.getKey(), 0));
                if (row != null) {
                    Map<String, Object> entityIdentifierValue = new HashMap<>();
                    String imagePath = row.get("IMAGE_PATH").toString();
                    // A stored IMAGE_PATH equal to "image_path", ignoring case, is treated as no
                    // image and sent as an empty string.
                    entityIdentifierValue.put("IMAGE_PATH", imagePath.equalsIgnoreCase("image_path") ? "" : imagePath);
                    entityIdentifierValue.put("NAME", row.get("NAME"));
                    entityIdentifierValue.put("identifierValue", userObject.get("IDENTIFIER_VALUE"));
                    entityIdentifierValue.put("ENTITY_ID", users.getKey());
                    // A missing manual target value is sent as the text "null", not a JSON null.
                    entityIdentifierValue.put("MANUAL_TARGET_ACCOUNT_VALUE", userObject.optString("MANUAL_TARGET_ACCOUNT_VALUE", "null"));
                    allUsersList.add(entityIdentifierValue);
                }
            }
            tableData = EmberTableConfig.getInstance().getEmberTableData(tableViewId, allUsersList, tableInputParams, tableNavigate, "ENTITY_ID", null, clientRequest, "", null);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return tableData;
    }

    /**
     * Builds one page of the mapped users table. Unlike the unmapped list, every user is expected
     * to have a row in its domain's AD user table. A missing row makes row.get throw, and the
     * whole table then comes back empty.
     */
    public static JSONObject mappedUsersList(ClientRequest clientRequest, JSONObject inputJSONObject) {
        JSONObject tableData = new JSONObject();
        try {
            JSONObject tableInputParams = inputJSONObject.has("tableparams") ? inputJSONObject.getJSONObject("tableparams") : new JSONObject();
            JSONObject tableNavigate = inputJSONObject.has("tablenavigate") ? inputJSONObject.getJSONObject("tablenavigate") : new JSONObject();
            String tableViewId = "mappedUsersTable";
            EmberTableConfig.getInstance().buildTableBasicInputData(tableViewId, tableInputParams, tableNavigate);
            long mappingId = inputJSONObject.getLong("MAPPING_ID");
            long domainId = inputJSONObject.getLong("DOMAIN_ID");
            String searchValue = null;
            JSONArray searchData = tableInputParams.getJSONArray("searchData");
            if (!searchData.isEmpty()) {
                searchValue = searchData.getJSONObject(0).getString("searchValue");
            }
            String sortOrder = tableInputParams.getString("sortOrder");
            SelectQuery query = getUIMConfigurationDetailsQuery(mappingId, domainId, searchValue, tableNavigate.getInt("start"), tableNavigate.getInt("rangevalue"), sortOrder, 8);
            tableNavigate.put("totalcount", DBUtil.countofQuery(query));
            Map<Long, List<Object>> domainUsersListMap = new HashMap<>();
            CVTableModel model = DBUtil.cvtModel(query);
            int rowCount = model.getRowCount();
            Column[] columns = model.getColumns();
            List<Map<String, Object>> allUsersList = new ArrayList<>();
            Map<Long, JSONObject> usersMap = new LinkedHashMap<>();
            for (int i = 0; i < rowCount; i++) {
                HashMap map = (HashMap) model.getRow(i);
                JSONObject userObject = new JSONObject();
                for (Column column : columns) {
                    String colName = column.getColumnAlias() != null ? column.getColumnAlias() : column.getColumn().getColumnAlias();
                    userObject.put(colName, map.get(column));
                }
                domainId = userObject.getLong("DOMAIN_ID");
                List<Object> usersList = domainUsersListMap.get(domainId);
                if (usersList == null) {
                    usersList = new ArrayList<>();
                }
                usersList.add(userObject.get("ENTITY_ID"));
                domainUsersListMap.put(domainId, usersList);
                usersMap.put(Long.parseLong(userObject.get("ENTITY_ID").toString()), userObject);
            }
            query = getSelectedDomainUsers(domainUsersListMap);
            DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).get(query);
            for (Map.Entry<Long, JSONObject> users : usersMap.entrySet()) {
                JSONObject usersObject = users.getValue();
                String tableName = "UEBAADUserDetails_" + usersObject.get("DOMAIN_ID");
                Row row = dataObject.getRow(tableName, new Criteria(Column.getColumn(tableName, "ENTITY_ID"), users.getKey(), 0));
                // The manual target account value takes precedence. IDENTIFIER_VALUE is used only
                // when the manual value is absent from the row object.
                Object identifierValue = usersObject.opt("MANUAL_TARGET_ACCOUNT_VALUE");
                Map<String, Object> entityIdentifierValue = new HashMap<>();
                if (identifierValue == null) {
                    identifierValue = usersObject.getString("IDENTIFIER_VALUE");
                }
                String imagePath = row.get("IMAGE_PATH").toString();
                entityIdentifierValue.put("IMAGE_PATH", imagePath.equalsIgnoreCase("image_path") ? "" : imagePath);
                entityIdentifierValue.put("NAME", row.get("NAME"));
                entityIdentifierValue.put("DISPLAY_NAME", row.get("DISPLAY_NAME"));
                entityIdentifierValue.put("SAMACCOUNT_NAME", row.get("SAMACCOUNT_NAME"));
                entityIdentifierValue.put("DISTINGUISHED_NAME", row.get("DISTINGUISHED_NAME"));
                entityIdentifierValue.put("USERPRINCIPAL_NAME", row.get("USERPRINCIPAL_NAME"));
                entityIdentifierValue.put("IDENTIFIER_NAME", identifierValue);
                entityIdentifierValue.put("ENTITY_ID", users.getKey());
                allUsersList.add(entityIdentifierValue);
            }
            tableData = EmberTableConfig.getInstance().getEmberTableData(tableViewId, allUsersList, tableInputParams, tableNavigate, "ENTITY_ID", null, clientRequest, "", null);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return tableData;
    }

}
