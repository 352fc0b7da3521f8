package com.zoho.za.ueba.server.users;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.util.CommonUtil;
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.common.EmberTableConfig;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.db.DBRetriever;
import com.zoho.za.ueba.common.db.DBUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles saving and clearing manually chosen target values for mapping entities, and builds the
 * paged list of mapping configurations with per-mapping user counts.
 */
public class UserIdentityMappingHandler
{
    /**
     * Keys of usrValueObject are entity ids as decimal strings and values are the manual target
     * values; every key and every entry of removeEntityManualTargetValues must match a
     * UEBAUIMDetails row of this mapping, or getRow yields null and the whole call returns false.
     * Returns true only when every step succeeded.
     */
    public static boolean saveTargetValueForUnMappedUsers(JSONObject usrValueObject, long mappingId, JSONArray removeEntityManualTargetValues)
    {
        try
        {
            LogWriter.GENERAL.info("saveTargetValueForUnMappedUsers method called inputParams mappingId->" + mappingId + " usrValueObject->" + usrValueObject + " removeEntityManualTargetValues->" + removeEntityManualTargetValues);
            // Runs before the query so the rows read below reflect the latest mapping state.
            UIMProcessor.getInstance().updateUIMTable();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UEBAUIMConfiguration"));
            selectQuery.addSelectColumn(Column.getColumn("UEBAUIMConfiguration", "MAPPING_ID"));
            selectQuery.addSelectColumn(Column.getColumn("UEBAUIMConfiguration", "TARGET_ACCOUNT_ID"));
            selectQuery.addSelectColumn(Column.getColumn("UEBAUIMConfiguration", "TARGET_ATTRIBUTE_COLUMN_ID"));
            selectQuery.addSelectColumn(Column.getColumn("UEBAUIMConfiguration", "IS_OLD_EVENTS_APPLIED"));
            selectQuery.addSelectColumn(Column.getColumn("UEBAUIMDetails", "IDENTIFIER_ID"));
            selectQuery.addSelectColumn(Column.getColumn("UEBAUIMDetails", "ENTITY_ID"));
            selectQuery.addSelectColumn(Column.getColumn("UEBAUIMDetails", "MANUAL_TARGET_ACCOUNT_VALUE"));
            // The AD mapping table is left-joined on both entity and identifier, so details rows
            // without a mapping still come back and the first getFirstValue calls stay valid.
            selectQuery.addSelectColumn(Column.getColumn("UEBAUniqueEntityADEntityMapping", "*"));
            selectQuery.addJoin(new Join("UEBAUIMConfiguration", "UEBAUIMDetails", new String[]
            {
                "MAPPING_ID"
            }, new String[]
            {
                "IDENTIFIER_ID"
            }, 2));
            Criteria joinCriteria = new Criteria(Column.getColumn("UEBAUIMDetails", "ENTITY_ID"), Column.getColumn("UEBAUniqueEntityADEntityMapping", "AD_ENTITY_ID"), 0);
            joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("UEBAUIMDetails", "IDENTIFIER_ID"), Column.getColumn("UEBAUniqueEntityADEntityMapping", "IDENTIFIER_ID"), 0));
            selectQuery.addJoin(new Join("UEBAUIMDetails", "UEBAUniqueEntityADEntityMapping", joinCriteria, 1));
            selectQuery.setCriteria(new Criteria(Column.getColumn("UEBAUIMConfiguration", "MAPPING_ID"), mappingId, 0));
            DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
            // Throws if the mapping id has no configuration row, since getFirstValue then yields
            // null; the catch turns that into a false result.
            int targetAccountId = Integer.parseInt(dataObject.getFirstValue("UEBAUIMConfiguration", "TARGET_ACCOUNT_ID").toString());
            long targetColumnId = Long.parseLong(dataObject.getFirstValue("UEBAUIMConfiguration", "TARGET_ATTRIBUTE_COLUMN_ID").toString());
            Iterator keysIterator = usrValueObject.keys();
            Map<String, List<Object>> entityIdentifierValueMap = new HashMap<>();
            while (keysIterator.hasNext())
            {
                String entityId = (String) keysIterator.next();
                String identifierValue = usrValueObject.getString(entityId);
                Row row = dataObject.getRow("UEBAUIMDetails", new Criteria(Column.getColumn("UEBAUIMDetails", "ENTITY_ID"), Long.parseLong(entityId), 0));
                Object manualTargetValue = row.get("MANUAL_TARGET_ACCOUNT_VALUE");
                // A value equal to the stored one, ignoring case, is skipped entirely, so
                // unchanged entries neither touch the mapping rows nor feed the anomaly recount.
                if (manualTargetValue != null && manualTargetValue.toString().equalsIgnoreCase(identifierValue))
                {
                    continue;
                }
                row.set("MANUAL_TARGET_ACCOUNT_VALUE", identifierValue);
                dataObject.updateRow(row);
                // Only entities whose value actually changed are collected here; this map is the
                // sole input to the later recount of old events.
                loadEntityIdentifierDetails(entityIdentifierValueMap, identifierValue, row.get("ENTITY_ID"));
                Criteria criteria = new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "AD_ENTITY_ID"), Long.parseLong(entityId), 0);
                // Only suggested mappings that are still unapproved lose their mapping flag;
                // approved rows stay as they are, so a manual value overrides pending suggestions
                // but not approved ones.
                criteria = criteria.and(new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "IS_MAPPING_USER"), true, 0));
                criteria = criteria.and(new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "IS_APPROVED"), false, 0));
                Iterator uebauniqueentityadentityIterator = dataObject.getRows("UEBAUniqueEntityADEntityMapping", criteria);
                while (uebauniqueentityadentityIterator.hasNext())
                {
                    row = (Row) uebauniqueentityadentityIterator.next();
                    row.set("IS_MAPPING_USER", false);
                    dataObject.updateRow(row);
                }
            }
            // Clearing runs after setting, so an entity listed in both inputs ends with no manual
            // value.
            for (int i = 0; i < removeEntityManualTargetValues.length(); i++)
            {
                String entityId = removeEntityManualTargetValues.get(i).toString();
                Row row = dataObject.getRow("UEBAUIMDetails", new Criteria(Column.getColumn("UEBAUIMDetails", "ENTITY_ID"), Long.parseLong(entityId), 0));
                row.set("MANUAL_TARGET_ACCOUNT_VALUE", null);
                dataObject.updateRow(row);
                Criteria criteria = new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "AD_ENTITY_ID"), Long.parseLong(entityId), 0);
                Criteria unVerifiedCriteria = new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "IS_MAPPING_USER"), true, 0);
                unVerifiedCriteria = unVerifiedCriteria.and(new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "IS_APPROVED"), false, 0));
                // Unapproved suggestions are deleted before the remaining rows are read, so the
                // loop below only re-flags rows that survived, that is the approved or already
                // unflagged ones, making them mapping users again.
                dataObject.deleteRows("UEBAUniqueEntityADEntityMapping", criteria.and(unVerifiedCriteria));
                Iterator uebauniqueentityadentityIterator = dataObject.getRows("UEBAUniqueEntityADEntityMapping", criteria);
                while (uebauniqueentityadentityIterator.hasNext())
                {
                    row = (Row) uebauniqueentityadentityIterator.next();
                    row.set("IS_MAPPING_USER", true);
                    dataObject.updateRow(row);
                }
            }
            // All row changes are held in the data object until this single update writes them
            // together.
            DataAccess.update(dataObject);
            // Recounting is done only when the configuration has been applied to past events, and
            // it uses the data object after the update so it sees the new manual values.
            if (Boolean.parseBoolean(dataObject.getFirstValue("UEBAUIMConfiguration", "IS_OLD_EVENTS_APPLIED").toString()))
            {
                fetchAnomalyIdsFromESAndUpdateCount(entityIdentifierValueMap, targetColumnId, targetAccountId, dataObject, Long.valueOf(mappingId));
            }
        }
        catch (Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            return false;
        }
        finally
        {
            // Runs on success and failure alike, so the in-memory configuration is reloaded even
            // when the save threw part way.
            UIMProcessor.getInstance().reloadUIMConfigurationDetails();
        }
        return true;
    }

    /**
     * Returns an empty object when anything fails, since the exception is only logged. Only
     * configurations with IS_USER_SPECIFIED_IDENTIFIER false are listed.
     */
    public static JSONObject getMappingConfigurationsList(JSONObject inputJSONObject, ClientRequest clientRequest)
    {
        JSONObject tableData = new JSONObject();
        try
        {
            JSONObject tableInputParams = inputJSONObject.has("tableparams") ? inputJSONObject.getJSONObject("tableparams") : new JSONObject();
            JSONObject tableNavigate = inputJSONObject.has("tablenavigate") ? inputJSONObject.getJSONObject("tablenavigate") : new JSONObject();
            String tableViewId = "mappingConfigurationTable";
            EmberTableConfig.getInstance().buildTableBasicInputData(tableViewId, tableInputParams, tableNavigate);
            // buildTableBasicInputData is expected to have filled searchData, sortColumn and
            // sortOrder; getJSONArray and getString throw if they are absent.
            JSONArray searchData = tableInputParams.getJSONArray("searchData");
            Criteria criteria = null;
            Table uimConfigurationTable = Table.getTable("UEBAUIMConfiguration", "uimConfigurationTable");
            SelectQuery query = new SelectQueryImpl(uimConfigurationTable);
            query.addSelectColumn(Column.getColumn(uimConfigurationTable.getTableAlias(), "MAPPING_ID"));
            query.addSelectColumn(Column.getColumn(uimConfigurationTable.getTableAlias(), "MAPPING_NAME"));
            query.addSelectColumn(Column.getColumn(uimConfigurationTable.getTableAlias(), "IS_ENABLED"));
            query.addSelectColumn(Column.getColumn(uimConfigurationTable.getTableAlias(), "IS_USER_SPECIFIED_IDENTIFIER"));
            for (int searchRow = 0; searchRow < searchData.length(); searchRow++)
            {
                String searchColumn = searchData.getJSONObject(searchRow).getString("searchColumn");
                String searchValue = searchData.getJSONObject(searchRow).getString("searchValue");
                // Each search entry adds one more condition on the configuration table, all
                // combined with the fixed filter added below.
                criteria = DBUtil.combineCriteria(criteria, new Criteria(Column.getColumn(uimConfigurationTable.getTableAlias(), searchColumn), searchValue, 12, false));
            }
            String sortColumn = tableInputParams.getString("sortColumn");
            String sortOrder = tableInputParams.getString("sortOrder");
            criteria = DBUtil.combineCriteria(criteria, new Criteria(Column.getColumn(uimConfigurationTable.getTableAlias(), "IS_USER_SPECIFIED_IDENTIFIER"), false, 0));
            query.setCriteria(criteria);
            query.setRange(new Range(tableNavigate.getInt("start"), tableNavigate.getInt("rangevalue")));
            Table categoryTable = Table.getTable("CategoryTable", "categoryTable1");
            query.addSelectColumn(Column.getColumn(categoryTable.getTableAlias(), "CATEGORY", "targetAccountName"));
            Table categoryTable2 = Table.getTable("CategoryTable", "categoryTable2");
            query.addSelectColumn(Column.getColumn(categoryTable2.getTableAlias(), "CATEGORY", "sourceAccountName"));
            SelectQuery unVerifiedUsersQuery = new SelectQueryImpl(Table.getTable("UEBAUniqueEntityADEntityMapping"));
            unVerifiedUsersQuery.addSelectColumn(Column.getColumn("UEBAUniqueEntityADEntityMapping", "IDENTIFIER_ID"));
            Column unVerifiedUsersColumn = Column.getColumn("UEBAUniqueEntityADEntityMapping", "ENTITY_ID").count();
            unVerifiedUsersColumn.setColumnAlias("UNVERIFIED_USERS");
            unVerifiedUsersQuery.addSelectColumn(unVerifiedUsersColumn);
            // Unverified means suggested as mapping user and neither approved nor rejected; counts
            // are grouped per identifier, which is the mapping id.
            criteria = new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "IS_APPROVED"), false, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "IS_REJECTED"), false, 0));
            criteria = criteria.and(new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "IS_MAPPING_USER"), true, 0));
            unVerifiedUsersQuery.setCriteria(criteria);
            List<Column> groupList = new ArrayList<>();
            groupList.add(Column.getColumn("UEBAUniqueEntityADEntityMapping", "IDENTIFIER_ID"));
            unVerifiedUsersQuery.setGroupByClause(new GroupByClause(groupList));
            DerivedTable unVerifiedUsersDerivedTable = new DerivedTable("unVerifiedUsersDerivedTable", unVerifiedUsersQuery);
            // The same unverified criteria object is passed on, so the details derived table is
            // built from those exact conditions.
            DerivedTable uimDetailsDerivedTable = getUIMDetailsDerivedTable(criteria);
            SelectQuery unMappedUsersSubQuery = new SelectQueryImpl(uimDetailsDerivedTable);
            unMappedUsersSubQuery.addSelectColumn(Column.getColumn(uimDetailsDerivedTable.getTableAlias(), "IDENTIFIER_ID"));
            Column unMappedUsersColumn = Column.getColumn(uimDetailsDerivedTable.getTableAlias(), "ENTITY_ID").count();
            unMappedUsersColumn.setColumnAlias("unMappedUsers");
            unMappedUsersSubQuery.addSelectColumn(unMappedUsersColumn);
            // An entity counts as unmapped when it has at least one unverified suggestion or no
            // verified one at all.
            Criteria unMappedUsersCriteria = new Criteria(Column.getColumn(uimDetailsDerivedTable.getTableAlias(), "unverifiedusers"), 1, 4);
            unMappedUsersCriteria = unMappedUsersCriteria.or(new Criteria(Column.getColumn(uimDetailsDerivedTable.getTableAlias(), "verifiedusers"), null, 0));
            unMappedUsersSubQuery.setCriteria(unMappedUsersCriteria);
            groupList = new ArrayList<>();
            groupList.add(Column.getColumn(uimDetailsDerivedTable.getTableAlias(), "IDENTIFIER_ID"));
            unMappedUsersSubQuery.setGroupByClause(new GroupByClause(groupList));
            DerivedTable unMappedUsersDerivedSubTable = new DerivedTable("unMappedUsersDerivedSubTable", unMappedUsersSubQuery);
            SelectQuery mappedUsersSubQuery = new SelectQueryImpl(uimDetailsDerivedTable);
            mappedUsersSubQuery.addSelectColumn(Column.getColumn(uimDetailsDerivedTable.getTableAlias(), "IDENTIFIER_ID"));
            Column mappedUsersColumn = Column.getColumn(uimDetailsDerivedTable.getTableAlias(), "ENTITY_ID").count();
            mappedUsersColumn.setColumnAlias("mappedUsers");
            mappedUsersSubQuery.addSelectColumn(mappedUsersColumn);
            // An entity counts as mapped only with no unverified suggestion and at least one
            // verified one, so no entity falls in both counts.
            Criteria mappedUsersCriteria = new Criteria(Column.getColumn(uimDetailsDerivedTable.getTableAlias(), "unverifiedusers"), null, 0);
            mappedUsersCriteria = mappedUsersCriteria.and(new Criteria(Column.getColumn(uimDetailsDerivedTable.getTableAlias(), "verifiedusers"), 1, 4));
            mappedUsersSubQuery.setCriteria(mappedUsersCriteria);
            groupList = new ArrayList<>();
            groupList.add(Column.getColumn(uimDetailsDerivedTable.getTableAlias(), "IDENTIFIER_ID"));
            mappedUsersSubQuery.setGroupByClause(new GroupByClause(groupList));
            DerivedTable mappedUsersDerivedSubTable = new DerivedTable("mappedUsersDerivedSubTable", mappedUsersSubQuery);
            query.addSelectColumn(Column.getColumn(unVerifiedUsersDerivedTable.getTableAlias(), "UNVERIFIED_USERS"));
            query.addSelectColumn(Column.getColumn(unMappedUsersDerivedSubTable.getTableAlias(), "unMappedUsers"));
            query.addSelectColumn(Column.getColumn(mappedUsersDerivedSubTable.getTableAlias(), "mappedUsers"));
            // Only MAPPING_NAME and UNVERIFIED_USERS are sortable; any other sort column leaves
            // the database order. Any order other than ASC sorts descending.
            if (sortColumn.equalsIgnoreCase("MAPPING_NAME"))
            {
                query.addSortColumn(new SortColumn(Column.getColumn(uimConfigurationTable.getTableAlias(), "MAPPING_NAME"), sortOrder.equalsIgnoreCase("ASC")));
            }
            else if (sortColumn.equalsIgnoreCase("UNVERIFIED_USERS"))
            {
                query.addSortColumn(new SortColumn(Column.getColumn(unVerifiedUsersDerivedTable.getTableAlias(), "UNVERIFIED_USERS"), sortOrder.equalsIgnoreCase("ASC")));
            }
            Criteria categoryTargetCriteria = new Criteria(Column.getColumn(uimConfigurationTable.getTableAlias(), "TARGET_ACCOUNT_ID"), Column.getColumn(categoryTable.getTableAlias(), "CATEGORY_ID"), 0);
            // All joins are left joins, so a configuration with no category match or no users of a
            // kind is still listed, with null in that column.
            query.addJoin(new Join(uimConfigurationTable, categoryTable, categoryTargetCriteria, 1));
            Criteria categorySourceCriteria = new Criteria(Column.getColumn(uimConfigurationTable.getTableAlias(), "SOURCE_ACCOUNT_ID"), Column.getColumn(categoryTable2.getTableAlias(), "CATEGORY_ID"), 0);
            query.addJoin(new Join(uimConfigurationTable, categoryTable2, categorySourceCriteria, 1));
            Criteria mainUnVerifiedUserCriteria = new Criteria(Column.getColumn(uimConfigurationTable.getTableAlias(), "MAPPING_ID"), Column.getColumn(unVerifiedUsersDerivedTable.getTableAlias(), "IDENTIFIER_ID"), 0);
            Join mainUnVerifiedUserJoin = new Join(uimConfigurationTable, unVerifiedUsersDerivedTable, mainUnVerifiedUserCriteria, 1);
            query.addJoin(mainUnVerifiedUserJoin);
            Criteria mainUnMappedUserCriteria = new Criteria(Column.getColumn(uimConfigurationTable.getTableAlias(), "MAPPING_ID"), Column.getColumn(unMappedUsersDerivedSubTable.getTableAlias(), "IDENTIFIER_ID"), 0);
            Join mainUnMappedUserJoin = new Join(uimConfigurationTable, unMappedUsersDerivedSubTable, mainUnMappedUserCriteria, 1);
            query.addJoin(mainUnMappedUserJoin);
            Criteria mainMappedUserCriteria = new Criteria(Column.getColumn(uimConfigurationTable.getTableAlias(), "MAPPING_ID"), Column.getColumn(mappedUsersDerivedSubTable.getTableAlias(), "IDENTIFIER_ID"), 0);
            Join mainMappedUserJoin = new Join(uimConfigurationTable, mappedUsersDerivedSubTable, mainMappedUserCriteria, 1);
            query.addJoin(mainMappedUserJoin);
            List<Map<String, Object>> mappingConfigurationList = new ArrayList<>();
            DBRetriever.executeQueryCV(query, mappingConfigurationList);
            // The total is counted from the same query, including its search criteria, so the
            // table can page through the filtered rows.
            tableNavigate.put("totalcount", DBUtil.countofQuery(query));
            tableData = EmberTableConfig.getInstance().getEmberTableData(tableViewId, mappingConfigurationList, tableInputParams, tableNavigate, "MAPPING_ID", null, clientRequest, "", null);
        }
        catch (Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return tableData;
    }
}
