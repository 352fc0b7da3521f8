package com.zoho.za.ueba.server.users;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.common.util.CommonUtil;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.common.EmberTableConfig;
import com.zoho.za.ueba.client.api.settings.technician.TechnicianAudit;
import com.zoho.za.ueba.client.util.AnomalyMessageUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.db.DBRetriever;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.common.entities.EntitiesUtil;
import com.zoho.za.ueba.common.es.ESRetriever;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import org.elasticsearch.search.SearchHit;
import org.json.JSONArray;
import org.json.JSONObject;

public class UserIdentityMappingHandler {

    /**
     * Sets IS_HIDDEN on every given entity in a single update. It returns isSuccess false if any
     * step throws; in that case no success audit is recorded.
     */
    public static JSONObject showOrHideADEntity(JSONArray entityIds, boolean isHideFromDashboard, HttpServletRequest request) {
        JSONObject returnObject = new JSONObject();
        returnObject.put("isSuccess", false);
        // The key takes a _hide or _show suffix, e.g. "ueba.techAudit.details.user_hide". The same
        // key is used for the success and failure audits below.
        String key = "ueba.techAudit.details." + "user".toLowerCase();
        TechnicianAudit.TechinicianAuditActions auditEvent;
        if (isHideFromDashboard) {
            key = key + "_hide";
            auditEvent = TechnicianAudit.TechinicianAuditActions.HIDE_ENTITY;
        } else {
            key = key + "_show";
            auditEvent = TechnicianAudit.TechinicianAuditActions.SHOW_ENTITY;
        }

        try {
            Criteria criteria = new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_ID"), entityIds.toList().toArray(), 8);
            DataObject dataObject = CommonUtil.getPersistence().get("UEBAUniqueEntitiesTable", criteria);
            List<Object> watchListedEntitiesList = new ArrayList<>();
            Map<Long, String> entitiesListMap = new HashMap<>();
            Iterator iterator = dataObject.getRows("UEBAUniqueEntitiesTable");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                row.set("IS_HIDDEN", isHideFromDashboard);
                // Entities are keyed by numeric id, so a duplicate id in the input yields a single
                // audit entry. An id that matches no row gives no entry at all.
                entitiesListMap.put(Long.parseLong(row.get("ENTITY_ID").toString()), row.get("ENTITY_NAME").toString());
                // Hiding also takes the entity off the watchlist. Showing never puts it back, so a
                // hide followed by a show leaves IS_WATCHLISTED false.
                if (isHideFromDashboard && Boolean.parseBoolean(row.get("IS_WATCHLISTED").toString())) {
                    row.set("IS_WATCHLISTED", false);
                    watchListedEntitiesList.add(Long.parseLong(row.get("ENTITY_ID").toString()));
                }
                dataObject.updateRow(row);
            }
            DataAccess.update(dataObject);
            // The AD group watchlist changes run only after the entity rows have been written, and
            // only for entities that were watchlisted before this call. The groups come from
            // getWatchlistedADGroups on those entity ids; the groups are then set off the
            // watchlist while their users are set on it.
            if (!watchListedEntitiesList.isEmpty()) {
                List<Object> adGroupNames = EntitiesUtil.getWatchlistedADGroups(watchListedEntitiesList);
                EntitiesUtil.updateADGroupsWatchListStatus(adGroupNames, false);
                EntitiesUtil.updateADGroupUsersWatchListStatus(adGroupNames, true);

            }
            for (Map.Entry<Long, String> entity : entitiesListMap.entrySet()) {
                TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.MANAGE_ENTITY, auditEvent, TechnicianAudit.TechinicianAuditStatus.SUCCESS, key, entity.getValue());
                if (watchListedEntitiesList.contains(entity.getKey())) {
                    // Each entity dropped from the watchlist gets a second audit entry, in the
                    // settings category, besides the hide or show entry recorded just above.
                    TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.GNRL_SETTINGS, TechnicianAudit.TechinicianAuditActions.REMOVE_FROM_WATCHLIST, TechnicianAudit.TechinicianAuditStatus.SUCCESS, "ueba.techAudit.details.remove_user_from_watchlist", entity.getValue());
                }
                // ENTITY_NAME is returned only when exactly one matching row was found, so a
                // single-entity request can name that entity in its response. With several
                // entities the key is absent.
                if (entitiesListMap.size() == 1) {
                    returnObject.put("ENTITY_NAME", entity.getValue());
                }
            }

            returnObject.put("isSuccess", true);
        } catch (Exception e) {
            // The failure audit carries no entity name, since the names may not have been read yet
            // when the exception occurs. It is recorded once per call, not once per entity.
            TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.MANAGE_ENTITY, auditEvent, TechnicianAudit.TechinicianAuditStatus.FAILED, key);
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return returnObject;
    }

    /**
     * A non-null isVerified whose text parses as true lists approved mappings. Anything else,
     * including null, lists pending ones. An adEntityId of -1 means no single AD entity is fixed,
     * so the AD user's name is added as a column.
     */
    public static JSONObject getVerifiedOrUnVerifiedUsers(JSONObject inputJSONObject, long adEntityId, long mappingId, long categoryId, Object isVerified, ClientRequest cReq) {
        JSONObject resultObject = new JSONObject();
        try {
            if (isVerified != null && Boolean.parseBoolean(isVerified.toString())) {
                String tableViewId = "verifiedUsersTable";
                resultObject = getUsersList(tableViewId, inputJSONObject, adEntityId, mappingId, true, false, cReq);
            } else {
                boolean isAdNameNeeded = false;
                String tableViewId;
                if (adEntityId != -1) {
                    tableViewId = "uimUnVerifiedUsersTable";
                } else {
                    isAdNameNeeded = true;
                    tableViewId = "mappingConfigurationUnVerifiedUsersTable";
                }


                resultObject = getUsersList(tableViewId, inputJSONObject, adEntityId, mappingId, false, isAdNameNeeded, cReq);
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }

        return resultObject;
    }


    /**
     * Builds one page of entity-to-AD-entity mappings for the table view. Errors are logged and an
     * empty object is returned. An id of -1 for either adEntityId or mappingId drops that filter.
     */
    private static JSONObject getUsersList(String tableViewId, JSONObject inputJSONObject, long adEntityId, long mappingId, boolean isApproved, boolean isAdNameNeeded, ClientRequest cReq) {
        JSONObject tableData = new JSONObject();
        try {
            JSONObject tableInputParams = inputJSONObject.has("tableparams") ? inputJSONObject.getJSONObject("tableparams") : new JSONObject();
            JSONObject tableNavigate = inputJSONObject.has("tablenavigate") ? inputJSONObject.getJSONObject("tablenavigate") : new JSONObject();

            EmberTableConfig.getInstance().buildTableBasicInputData(tableViewId, tableInputParams, tableNavigate);

            List<Map<String, Object>> verifiedUsers = new ArrayList<>();

            Table entityMappingTable = Table.getTable("UEBAUniqueEntityADEntityMapping", "entityMappingTable");
            SelectQuery query = new SelectQueryImpl(entityMappingTable);
            query.addSelectColumn(Column.getColumn(entityMappingTable.getTableAlias(), "MAP_ID"));
            query.addSelectColumn(Column.getColumn(entityMappingTable.getTableAlias(), "AD_ENTITY_ID"));
            query.addSelectColumn(Column.getColumn(entityMappingTable.getTableAlias(), "ENTITY_ID"));
            query.addSelectColumn(Column.getColumn(entityMappingTable.getTableAlias(), "IDENTIFIER_ID"));
            query.addSelectColumn(Column.getColumn(entityMappingTable.getTableAlias(), "ANOMALY_COUNT"));

            Table uimDetailsTable = Table.getTable("UEBAUIMDetails", "uimDetailsTable");
            query.addSelectColumn(Column.getColumn(uimDetailsTable.getTableAlias(), "IDENTIFIER_VALUE"));
            query.addSelectColumn(Column.getColumn(uimDetailsTable.getTableAlias(), "MANUAL_TARGET_ACCOUNT_VALUE"));

            Table uniqueEntityTable = Table.getTable("UEBAUniqueEntitiesTable", "uniqueEntityTable");
            query.addSelectColumn(Column.getColumn(uniqueEntityTable.getTableAlias(), "ENTITY_NAME"));
            query.addSelectColumn(Column.getColumn(uniqueEntityTable.getTableAlias(), "DOMAIN_NAME"));

            Criteria mainQueryJoinCriteria = new Criteria(Column.getColumn(entityMappingTable.getTableAlias(), "AD_ENTITY_ID"), Column.getColumn(uimDetailsTable.getTableAlias(), "ENTITY_ID"), 0);
            mainQueryJoinCriteria = mainQueryJoinCriteria.and(new Criteria(Column.getColumn(entityMappingTable.getTableAlias(), "IDENTIFIER_ID"), Column.getColumn(uimDetailsTable.getTableAlias(), "IDENTIFIER_ID"), 0));
            Join mainQueryJoin = new Join(entityMappingTable, uimDetailsTable, mainQueryJoinCriteria, 2);
            query.addJoin(mainQueryJoin);

            Criteria queryJoinCriteria = new Criteria(Column.getColumn(entityMappingTable.getTableAlias(), "ENTITY_ID"), Column.getColumn(uniqueEntityTable.getTableAlias(), "ENTITY_ID"), 0);
            Join queryJoin = new Join(entityMappingTable, uniqueEntityTable, queryJoinCriteria, 2);
            query.addJoin(queryJoin);

            Criteria criteria = new Criteria(new Column(entityMappingTable.getTableAlias(), "IS_APPROVED"), isApproved, 0);
            // Pending rows must also be unrejected; approved rows are not checked for IS_REJECTED.
            criteria = !isApproved ? criteria.and(new Criteria(new Column(entityMappingTable.getTableAlias(), "IS_REJECTED"), false, 0)) : criteria;
            criteria = criteria.and(new Criteria(new Column(entityMappingTable.getTableAlias(), "IS_MAPPING_USER"), true, 0));
            criteria = mappingId != -1 ? criteria.and(new Criteria(new Column(uimDetailsTable.getTableAlias(), "IDENTIFIER_ID"), mappingId, 0)) : criteria;
            criteria = (adEntityId != -1) ? criteria.and(new Criteria(new Column(uimDetailsTable.getTableAlias(), "ENTITY_ID"), adEntityId, 0)) : criteria;

            // tableparams must contain searchData and sortColumn after buildTableBasicInputData,
            // or getJSONArray and getString throw and an empty result is returned. Only the first
            // search entry is applied, matched against either the entity name or the domain name.
            JSONArray searchData = tableInputParams.getJSONArray("searchData");
            String sortColumn = tableInputParams.getString("sortColumn");
            if (!searchData.isEmpty()) {
                Criteria searchCriteria = new Criteria(new Column(uniqueEntityTable.getTableAlias(), "ENTITY_NAME"), searchData.getJSONObject(0).getString("searchValue"), 12, false);
                searchCriteria = searchCriteria.or(new Criteria(new Column(uniqueEntityTable.getTableAlias(), "DOMAIN_NAME"), searchData.getJSONObject(0).getString("searchValue"), 12, false));
                criteria = criteria.and(searchCriteria);
            }

            query.setCriteria(criteria);
            query.setRange(new Range(tableNavigate.getInt("start"), tableNavigate.getInt("rangevalue")));
            List<SortColumn> sortColumnsList = new ArrayList<>();

            // MAP_ID is added last in each sort so that rows with equal sort values keep a stable
            // order across pages. A sortColumn other than the ones handled here leaves the query
            // unsorted.
            if (sortColumn.equalsIgnoreCase("ENTITY_NAME")) {
                boolean isAsc = tableInputParams.getString("sortOrder").equalsIgnoreCase("ASC");
                sortColumnsList.add(new SortColumn(Column.getColumn(uniqueEntityTable.getTableAlias(), "DOMAIN_NAME"), isAsc));
                sortColumnsList.add(new SortColumn(Column.getColumn(uniqueEntityTable.getTableAlias(), "ENTITY_NAME"), isAsc));
                sortColumnsList.add(new SortColumn(Column.getColumn(entityMappingTable.getTableAlias(), "MAP_ID"), isAsc));
                query.addSortColumns(sortColumnsList);
            } else if (sortColumn.equalsIgnoreCase("ANOMALY_COUNT")) {
                sortColumnsList.add(new SortColumn(Column.getColumn(entityMappingTable.getTableAlias(), "ANOMALY_COUNT"), tableInputParams.getString("sortOrder").equalsIgnoreCase("ASC")));
                sortColumnsList.add(new SortColumn(Column.getColumn(entityMappingTable.getTableAlias(), "MAP_ID"), tableInputParams.getString("sortOrder").equalsIgnoreCase("ASC")));
                query.addSortColumns(sortColumnsList);
            }

            if (isAdNameNeeded) {
                Table uniqueNameEntityTable = Table.getTable("UEBAUniqueEntitiesTable", "uniqueNameEntityTable");
                SelectQuery subQuery = new SelectQueryImpl(uniqueNameEntityTable);
                // The derived table aliases ENTITY_NAME and DOMAIN_NAME as AD_USER and domainName,
                // so they do not collide with the mapped entity's ENTITY_NAME and DOMAIN_NAME in
                // the same row.
                subQuery.addSelectColumn(Column.getColumn(uniqueNameEntityTable.getTableAlias(), "ENTITY_NAME", "AD_USER"));
                subQuery.addSelectColumn(Column.getColumn(uniqueNameEntityTable.getTableAlias(), "DOMAIN_NAME", "domainName"));
                subQuery.addSelectColumn(Column.getColumn(uniqueNameEntityTable.getTableAlias(), "ENTITY_ID"));
                DerivedTable uniqueNameEntityDerivedTable = new DerivedTable("uniqueNameEntityDerivedTable", subQuery);
                query.addSelectColumn(Column.getColumn(uniqueNameEntityDerivedTable.getTableAlias(), "AD_USER"));
                query.addSelectColumn(Column.getColumn(uniqueNameEntityDerivedTable.getTableAlias(), "domainName"));
                Criteria uniqueNameJoinCriteria = new Criteria(Column.getColumn(entityMappingTable.getTableAlias(), "AD_ENTITY_ID"), Column.getColumn(uniqueNameEntityDerivedTable.getTableAlias(), "ENTITY_ID"), 0);
                Join uniqueNameJoin = new Join(entityMappingTable, uniqueNameEntityDerivedTable, uniqueNameJoinCriteria, 2);
                query.addJoin(uniqueNameJoin);
                // This adds a second sort list; it applies only when none of the earlier sort
                // branches matched.
                if (sortColumn.equalsIgnoreCase("AD_USER")) {
                    sortColumnsList.add(new SortColumn(Column.getColumn(uniqueNameEntityDerivedTable.getTableAlias(), "AD_USER"), tableInputParams.getString("sortOrder").equalsIgnoreCase("ASC")));
                    sortColumnsList.add(new SortColumn(Column.getColumn(entityMappingTable.getTableAlias(), "MAP_ID"), tableInputParams.getString("sortOrder").equalsIgnoreCase("ASC")));
                    query.addSortColumns(sortColumnsList);
                }
            }

            DBRetriever.executeQueryCV(query, verifiedUsers);

            // The total count comes from the same query object, which carries the page range, so
            // it is computed separately from the page rows.
            tableNavigate.put("totalcount", DBUtil.countofQuery(query));
            tableData = EmberTableConfig.getInstance().getEmberTableData(tableViewId, verifiedUsers, tableInputParams, tableNavigate, "MAP_ID", null, cReq, "", null);

        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return tableData;
    }

    /**
     * Looks up a single mapping row by MAP_ID, together with its mapping configuration.
     * MAPPING_CREATION_TIME is included only when IS_OLD_EVENTS_APPLIED is false. If no row
     * matches, the exception is logged and a partial or empty object is returned.
     */
    private static JSONObject getMappingDetailsFromUniqueID(long uniqueId) {
        JSONObject returnObject = new JSONObject();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAUniqueEntityADEntityMapping"));
            query.addSelectColumn(Column.getColumn("UEBAUniqueEntityADEntityMapping", "ENTITY_ID"));
            query.addSelectColumn(Column.getColumn("UEBAUniqueEntityADEntityMapping", "IDENTIFIER_ID"));
            query.addSelectColumn(Column.getColumn("UEBAUniqueEntityADEntityMapping", "MAP_ID"));
            query.addSelectColumn(Column.getColumn("UEBAUniqueEntityADEntityMapping", "ANOMALY_COUNT"));
            query.addSelectColumn(Column.getColumn("UEBAUIMConfiguration", "IS_OLD_EVENTS_APPLIED"));
            query.addSelectColumn(Column.getColumn("UEBAUIMConfiguration", "MAPPING_CREATION_TIME"));
            query.addSelectColumn(Column.getColumn("UEBAUIMConfiguration", "MAPPING_ID"));
            Criteria criteria = new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "MAP_ID"), uniqueId, 0);
            query.setCriteria(criteria);
            query.addJoin(new Join("UEBAUniqueEntityADEntityMapping", "UEBAUIMConfiguration", new String[]{"IDENTIFIER_ID"}, new String[]{"MAPPING_ID"}, 2));

            DataObject dataObject = CommonUtil.getPersistence().get(query);
            Row row = dataObject.getFirstRow("UEBAUniqueEntityADEntityMapping");
            returnObject.put("ENTITY_ID", row.get("ENTITY_ID"));
            returnObject.put("MAPPING_ID", row.get("IDENTIFIER_ID"));
            returnObject.put("ANOMALY_COUNT", row.get("ANOMALY_COUNT"));
            Row mappingRow = dataObject.getFirstRow("UEBAUIMConfiguration");
            if (!Boolean.parseBoolean(mappingRow.get("IS_OLD_EVENTS_APPLIED").toString())) {
                returnObject.put("MAPPING_CREATION_TIME", mappingRow.get("MAPPING_CREATION_TIME"));
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return returnObject;
    }

    public static JSONObject getAnomaliesDetails(JSONObject inputJSONObject, long uniqueId, ClientRequest cReq) {
        JSONObject tableData = new JSONObject();

        try {
            JSONObject tableInputParams = inputJSONObject.has("tableparams") ? inputJSONObject.getJSONObject("tableparams") : new JSONObject();
            JSONObject tableNavigate = inputJSONObject.has("tablenavigate") ? inputJSONObject.getJSONObject("tablenavigate") : new JSONObject();
            String tableViewId = "anomaliesDetailsTable";
            EmberTableConfig.getInstance().buildTableBasicInputData(tableViewId, tableInputParams, tableNavigate);
            List<Map<String, Object>> anomaliesDetailsList = new ArrayList<>();
            String sortOrder = tableInputParams.optString("sortOrder", "DESC");
            JSONObject detailsObject = getMappingDetailsFromUniqueID(uniqueId);

            // When MAPPING_CREATION_TIME is absent, -1 is passed as the time. A missing ENTITY_ID
            // or MAPPING_ID makes getLong throw, and then an empty table is returned.
            ESRetriever esRetriever = getAnomalyDetailsQuery(detailsObject.getLong("ENTITY_ID"), detailsObject.getLong("MAPPING_ID"), uniqueId, detailsObject.optLong("MAPPING_CREATION_TIME", -1), tableNavigate, sortOrder);
            List<SearchHit> searchHits = esRetriever.executeAndRetrieveHits();
            ADSResourceBundle rb = cReq.getRb();
            for (SearchHit searchHit : searchHits) {
                Map<String, Object> source = searchHit.getSourceAsMap();
                Map<String, Object> anomalyDetailsMap = new HashMap<>();
                AnomalyMessageUtil.prepareAnomalyMessageData(source, "UEBA_ANOMALY_MESSAGE", cReq.getTimeZone(), rb, cReq.getRoleName());
                String subcategory = source.get("UEBA_SUB_CATEGORY_NAME").toString();
                // Sub-category names stored as resource keys are translated. Any other value is
                // shown as it is, above the message and separated by a line break.
                if(subcategory.startsWith("ueba.sub_category.")){
                    subcategory = rb.getString(subcategory + ".sub_category_name");
                }
                anomalyDetailsMap.put("UEBA_ANOMALY_MESSAGE", subcategory + "<br>" + source.get("UEBA_ANOMALY_MESSAGE"));
                anomalyDetailsMap.put("TIME", source.get("TIME"));

                anomaliesDetailsList.add(anomalyDetailsMap);
            }

            long count = esRetriever.getTotalHits();
            tableNavigate.put("totalcount", count);

            tableData = EmberTableConfig.getInstance().getEmberTableData(tableViewId, anomaliesDetailsList, tableInputParams, tableNavigate, null, null, cReq, "", null);
            // The stored ANOMALY_COUNT is overwritten with the live search total whenever the two
            // differ. isCountChanged tells the caller to refresh any count it is showing.
            if (count != detailsObject.getLong("ANOMALY_COUNT")) {
                updateAnomalyCountForMapping(uniqueId, count);
                tableData.put("isCountChanged", true);
            } else {
                tableData.put("isCountChanged", false);
            }

        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return tableData;
    }

    /**
     * Failures are logged and swallowed, so the caller still reports isCountChanged true even if
     * the write failed.
     */
    private static void updateAnomalyCountForMapping(long uniqueId, long count) {
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl("UEBAUniqueEntityADEntityMapping");
            updateQuery.setUpdateColumn("ANOMALY_COUNT", count);
            updateQuery.setCriteria(new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "MAP_ID"), uniqueId, 0));
            DataAccess.update(updateQuery);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Wraps the single entity id in a list and delegates to the list form of this method.
     */
    private static ESRetriever getAnomalyDetailsQuery(long entityId, long mappingId, long mapId, long time, JSONObject tableNavigate, String sortOrder) {
        List<Long> entityIds = new ArrayList<>();
        entityIds.add(entityId);
        return getAnomalyDetailsQuery(entityIds, mappingId, mapId, time, tableNavigate, sortOrder);
    }
}
