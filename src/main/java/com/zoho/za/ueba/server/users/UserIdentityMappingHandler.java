/*
 * Serves the user identity mapping screens and the data behind them. It lists AD users with counts
 * of their verified and pending mapped identities, and it creates and edits mapping configurations
 * (UEBAUIMConfiguration), their per-user identifier rows (UEBAUIMDetails) and the links between
 * unique entities and AD users (UEBAUniqueEntityADEntityMapping). Identifier values are computed
 * from AD user columns and matched against anomaly documents in the ueba_anomalies_* Elasticsearch
 * indices; each match becomes a pending link with an anomaly count, written inline or on a
 * background thread. Approving a link marks the mapped unique entity deleted, rejects its other
 * pending links and regroups its anomalies for risk scoring. Most write paths call
 * UIMProcessor.updateUIMTable before changing the tables and reloadUIMConfigurationDetails in a
 * finally block afterwards. Most methods catch their own exceptions, log them and return whatever
 * default or partial result they had built.
 */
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
import com.zoho.za.ueba.client.ClientRequest;
import com.zoho.za.ueba.client.api.common.EmberTableConfig;
import com.zoho.za.ueba.client.api.dashboard.DashboardUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.db.DBRetriever;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.common.util.JSONUtil;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.common.util.CommonUtil;
import com.zoho.za.ueba.client.api.reports.ReportUtil;
import com.zoho.za.ueba.client.api.settings.technician.TechnicianAudit;
import com.zoho.za.ueba.client.util.AnomalyMessageUtil;
import com.zoho.za.ueba.client.util.DataObjectUtil;
import com.zoho.za.ueba.common.constants.UVHConstants;
import com.zoho.za.ueba.common.entities.EntitiesUtil;
import com.zoho.za.ueba.common.es.ESQueryUtil;
import com.zoho.za.ueba.common.es.ESRetriever;
import com.zoho.za.ueba.common.es.ESUtil;
import com.zoho.za.ueba.common.util.DateTimeUtil;
import com.zoho.za.ueba.common.util.GeneralUtil;
import com.zoho.za.ueba.server.alert.processmanager.AlertUtil;
import com.zoho.za.ueba.server.risk.riskhandler.AnomalyHandler;
import java.sql.Connection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import javax.servlet.http.HttpServletRequest;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.search.SearchHit;

/**
 * Has no fields and only static methods, so it keeps no state of its own. Everything shared lives
 * in the database tables, the Elasticsearch indices and the UIMProcessor singleton.
 */
public class UserIdentityMappingHandler
{
    /**
     * Builds the main identity mapping table page. It reads paging, sort and search parameters,
     * runs the AD users query for the given domains and turns the rows into display maps. It then
     * sets totalcount and hands everything to EmberTableConfig. Each domainDetails entry is a JSON
     * object with an id field. On any error the logged exception leaves the empty or partly filled
     * JSONObject as the result.
     */
    static JSONObject getUIMTableData(JSONObject inputJSONObject, JSONArray domainDetails,ClientRequest cReq)
    {
        JSONObject tableData = new JSONObject();
        
        try
        {
            // A missing tableparams or tablenavigate becomes an empty object instead of failing
            // here.
            JSONObject tableInputParams = inputJSONObject.has("tableparams") ? inputJSONObject.getJSONObject("tableparams") : new JSONObject(), tableNavigate = inputJSONObject.has("tablenavigate") ? inputJSONObject.getJSONObject("tablenavigate") : new JSONObject();
            
            String tableViewId = "UIMTable";
                        
            // This runs before the reads below. Those reads use org.json getters that throw when a
            // key is missing, so searchData, sortColumn, sortOrder, start and rangevalue must be
            // present after this call.
            EmberTableConfig.getInstance().buildTableBasicInputData(tableViewId, tableInputParams, tableNavigate);
            
            JSONArray searchData = tableInputParams.getJSONArray("searchData");
            String sortColumn = tableInputParams.getString("sortColumn"), sortOrder = tableInputParams.getString("sortOrder");
            
            // selectedList holds the ids the client has ticked. entitiesMappingDetailsList changes
            // this list, so its original size is taken first.
            List<Long> selectedUsersList = JSONUtil.arrayToListOfLong(tableInputParams.optJSONArray("selectedList"));
            int selectedUsersLength = selectedUsersList.size();
            
            SelectQuery query = UIMUsersListQuery(domainDetails, searchData, tableNavigate.getInt("start"), tableNavigate.getInt("rangevalue"), sortOrder, sortColumn);
            
            // selectedUsersList is passed in so the ids of hidden users found in this page's rows
            // can be removed from it. Afterwards its size counts the selected ids that were not
            // dropped.
            List<Map<String, Object>> uimDetailsArray = entitiesMappingDetailsList(query,selectedUsersList);
             
            // tableNavigate is passed to getEmberTableData below, so totalcount has to be set
            // before that call.
            tableNavigate.put("totalcount", DBUtil.countofQuery(query));
            
            // UEBA_USER_ID is the row key field. entitiesMappingDetailsList stores each row's
            // entity id under that name.
            tableData = EmberTableConfig.getInstance().getEmberTableData(tableViewId, uimDetailsArray, tableInputParams, tableNavigate,"UEBA_USER_ID",null,cReq,"",null);
            
            // Disables the show/hide actions when every selected user is hidden.
            uimTableNavigationChanges(tableData, selectedUsersLength, selectedUsersList.size());
        }
        catch(Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        
        return tableData;
    }
    
    /**
     * Builds the paged list query for the main table over UEBAUniqueEntitiesTable. It filters on
     * IS_DELETED false and ENTITY_TYPE 0 and keeps sources AD or DBSync. Each entity is joined to
     * its domain configuration by flat name, with email and image columns taken from each
     * requested domain's UEBAADUserDetails_<id> table where that table exists.
     * getADUsersDetailsQuery then adds the mapping counts and the sort. If construction fails, the
     * query is returned as far as it got, or null if it was never created.
     */
    private static SelectQuery UIMUsersListQuery(JSONArray domainDetails,JSONArray searchData, int start, int range, String sortOrder, String sortColumn)
    {
        SelectQuery query = null;
        
        try
        {
            Table uniqueEntitiesTable = Table.getTable("UEBAUniqueEntitiesTable","uniqueEntitiesTable");
            
            query = new SelectQueryImpl(uniqueEntitiesTable);
            
            query.addSelectColumn(Column.getColumn(uniqueEntitiesTable.getTableAlias(),"ENTITY_ID"));
            query.addSelectColumn(Column.getColumn(uniqueEntitiesTable.getTableAlias(),"ENTITY_NAME"));
            query.addSelectColumn(Column.getColumn(uniqueEntitiesTable.getTableAlias(),"DOMAIN_NAME"));
            query.addSelectColumn(Column.getColumn(uniqueEntitiesTable.getTableAlias(),"IS_WATCHLISTED"));
            query.addSelectColumn(Column.getColumn(uniqueEntitiesTable.getTableAlias(),"IS_HIDDEN"));
            
            Table domainConfigurationTable = Table.getTable("ADSDomainConfiguration","domainConfigurationTable");
            
            query.addSelectColumn(Column.getColumn(domainConfigurationTable.getTableAlias(),"DOMAIN_ID"));

            Criteria criteria = new Criteria(Column.getColumn(uniqueEntitiesTable.getTableAlias(),"IS_DELETED"),false,0);
            criteria = criteria.and(new Criteria(Column.getColumn(uniqueEntitiesTable.getTableAlias(),"ENTITY_TYPE"),0,0));
            
            // Only entities whose source is AD or DBSync
            Criteria sourceCriteria = new Criteria(Column.getColumn(uniqueEntitiesTable.getTableAlias(),"SOURCE"),"AD",0,false);//No i18n
            sourceCriteria = sourceCriteria.or(new Criteria(Column.getColumn(uniqueEntitiesTable.getTableAlias(),"SOURCE"),"DBSync",0,false));//No i18n

            criteria = criteria.and(sourceCriteria);
            
            // searchColumn from the request is used directly as a column name of
            // UEBAUniqueEntitiesTable. Each search entry is folded into the criteria in turn with
            // comparator 12.
            for(int searchRow = 0; searchRow < searchData.length(); searchRow++)
            {
                String searchColumn = searchData.getJSONObject(searchRow).getString("searchColumn");
                String searchValue = searchData.getJSONObject(searchRow).getString("searchValue");
                
                criteria = DBUtil.combineCriteria(criteria,new Criteria(Column.getColumn(uniqueEntitiesTable.getTableAlias(), searchColumn),searchValue,12,false));
            }
            
            // The entity's DOMAIN_NAME is matched to the configuration's DOMAIN_FLAT_NAME. The
            // DOMAIN_ID from this join is what entitiesMappingDetailsList uses to pick the
            // per-domain email and image columns.
            Criteria queryJoinCriteria = new Criteria(Column.getColumn(uniqueEntitiesTable.getTableAlias(),"DOMAIN_NAME"),Column.getColumn(domainConfigurationTable.getTableAlias(),"DOMAIN_FLAT_NAME"),0,false);
            Join queryJoin = new Join(uniqueEntitiesTable, domainConfigurationTable,queryJoinCriteria,2);
            
            query.addJoin(queryJoin);
            
            List<Object> domainIdArray = new ArrayList<>();
            Criteria domainCriteria = null;
            
            // For each requested domain, its AD details table is joined if it exists. The columns
            // get a domain suffix so that several domain tables can sit side by side in one row.
            // Example: domains 3 and 5 give EMAIL_ID_3, IMAGE_PATH_3, EMAIL_ID_5 and IMAGE_PATH_5.
            for(Object domainObject : domainDetails)
            {
                // Each entry is re-parsed from its string form, so it can arrive either as a
                // JSONObject or as JSON text.
                JSONObject domainValueObject = new JSONObject(domainObject.toString());
                
                Object domainID = domainValueObject.get("id");
                domainIdArray.add(domainID);
                
                // A domain whose table is missing still adds its id to domainIdArray, but it
                // contributes no columns, no join and no deleted-flag condition.
                String tableName = "UEBAADUserDetails_" + domainID;
                
                if(DBUtil.isTableExists(tableName))
                {
                    Table adUserDetailsTable = Table.getTable(tableName,"adUserDetailsTable_"+domainID);
                    
                    query.addSelectColumn(Column.getColumn(adUserDetailsTable.getTableAlias(), "EMAIL_ID", "EMAIL_ID_" + domainID));
                    query.addSelectColumn(Column.getColumn(adUserDetailsTable.getTableAlias(), "IMAGE_PATH", "IMAGE_PATH_" + domainID));
                   
                    // The IS_DELETED false conditions of the domain tables are merged with
                    // combineCriteriaByOR, starting from null for the first existing table.
                    domainCriteria = DBUtil.combineCriteriaByOR(domainCriteria, new Criteria(Column.getColumn(adUserDetailsTable.getTableAlias(), "IS_DELETED"),false,0));
                    
                    Criteria subQueryJoinCriteria = new Criteria(Column.getColumn(uniqueEntitiesTable.getTableAlias(), "ENTITY_ID"),Column.getColumn(adUserDetailsTable.getTableAlias(), "ENTITY_ID"),0);
                    Join subQueryJoin = new Join(uniqueEntitiesTable, adUserDetailsTable,subQueryJoinCriteria , 1);
                    
                    query.addJoin(subQueryJoin);
                }
            }
            
            // domainCriteria is still null when none of the domain tables exist, and it is passed
            // to combineCriteria in that state as well.
            criteria = DBUtil.combineCriteria(criteria, domainCriteria);
            
            // Rows are limited by the configuration's DOMAIN_ID against the ids collected from
            // domainDetails. An empty domainDetails gives an empty array here.
            criteria = criteria.and(new Criteria(Column.getColumn(domainConfigurationTable.getTableAlias(), "DOMAIN_ID"),domainIdArray.toArray(),8));
            
            query.setCriteria(criteria);
            
            // Adds the count columns, the derived-table joins and the sort. It joins from
            // uniqueEntitiesTable, which is already this query's base table.
            getADUsersDetailsQuery(query, uniqueEntitiesTable, sortOrder, sortColumn);
            
            // start and rangevalue come straight from the table navigation. Here they are used
            // unchanged, unlike the Elasticsearch path, which subtracts one from start.
            query.setRange(new Range(start,range));
        }
        catch(Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        
        return query;
    }
    
    /**
     * Adds per-user mapping figures to the main query through three derived tables keyed by the AD
     * user. identifierCount counts detail rows in UEBAUIMDetails. VERIFIED_USERS and
     * VERIFIED_ANOMALIES_COUNT count approved links and sum their anomaly counts. UNVERIFIED_USERS
     * counts pending links: not approved, not rejected, IS_MAPPING_USER true, and backed by a
     * detail row with the same identifier. The verified and unverified tables join to the
     * identifier-count table rather than to the base table, so a user without any detail row gets
     * none of these counts.
     */
    private static void getADUsersDetailsQuery(SelectQuery query, Table uniqueEntitiesTable, String sortOrder, String sortColumn)
    {
        try
        {
            Table uimDetailsTable = Table.getTable("UEBAUIMDetails","uimDetailsTable");
            
            SelectQuery uimDetailsQuery = new SelectQueryImpl(uimDetailsTable);
            
            uimDetailsQuery.addSelectColumn(Column.getColumn(uimDetailsTable.getTableAlias(),"ENTITY_ID"));
            
            // Counts IDENTIFIER_ID per ENTITY_ID, giving how many identifier rows a user has.
            // entitiesMappingDetailsList only checks whether this value reads "null" to choose
            // between Manage and Configure.
            Column identifierCount = Column.getColumn(uimDetailsTable.getTableAlias(),"IDENTIFIER_ID").count();
            identifierCount.setColumnAlias("identifierCount");

            uimDetailsQuery.addSelectColumn(identifierCount);
            
            List<Column> groupList = new ArrayList<>();
            groupList.add(Column.getColumn(uimDetailsTable.getTableAlias(),"ENTITY_ID"));
            uimDetailsQuery.setGroupByClause(new GroupByClause(groupList));
            
            // The grouped identifier counts become a derived table. It is joined to the base table
            // by ENTITY_ID, which is the AD side of the mapping.
            DerivedTable uimDetailsDerivedTable = new DerivedTable("uimDetailsDerivedTable", uimDetailsQuery);
            
            Table verifiedADUsersTable = Table.getTable("UEBAUniqueEntityADEntityMapping","verifiedADUsersTable");
        
            SelectQuery verifiedUsersQuery = new SelectQueryImpl(verifiedADUsersTable);

            verifiedUsersQuery.addSelectColumn(Column.getColumn(verifiedADUsersTable.getTableAlias(),"AD_ENTITY_ID"));

            Column verifiedUsers = Column.getColumn(verifiedADUsersTable.getTableAlias(), "ENTITY_ID").count();
            verifiedUsers.setColumnAlias("VERIFIED_USERS");

            verifiedUsersQuery.addSelectColumn(verifiedUsers);

            // Sums ANOMALY_COUNT over the user's approved links. entitiesMappingDetailsList adds
            // this sum to the user's own Elasticsearch count.
            Column verifiedAnomaliesCount = Column.getColumn(verifiedADUsersTable.getTableAlias(), "ANOMALY_COUNT").summation();
            verifiedAnomaliesCount.setColumnAlias("VERIFIED_ANOMALIES_COUNT");

            verifiedUsersQuery.addSelectColumn(verifiedAnomaliesCount);

            groupList = new ArrayList<>();
            groupList.add(Column.getColumn(verifiedADUsersTable.getTableAlias(),"AD_ENTITY_ID"));
            verifiedUsersQuery.setGroupByClause(new GroupByClause(groupList));
            
            // Only IS_APPROVED decides which links count as verified. Rejection and
            // IS_MAPPING_USER are not looked at here.
            Criteria criteria = new Criteria(Column.getColumn(verifiedADUsersTable.getTableAlias(),"IS_APPROVED"),true,0);
            verifiedUsersQuery.setCriteria(criteria);

            DerivedTable verifiedADUsersDerivedTable = new DerivedTable("verifiedADUsersDerivedTable",verifiedUsersQuery);
            
            
            // The same table is used under a second alias so that the verified and unverified
            // subqueries can sit in one statement.
            Table unVerifiedADUsersTable = Table.getTable("UEBAUniqueEntityADEntityMapping","unVerifiedADUsersTable");
        
            SelectQuery unVerifiedUsersQuery = new SelectQueryImpl(unVerifiedADUsersTable);

            unVerifiedUsersQuery.addSelectColumn(Column.getColumn(unVerifiedADUsersTable.getTableAlias(),"AD_ENTITY_ID"));

            Column unVerifiedUsers = Column.getColumn(unVerifiedADUsersTable.getTableAlias(), "ENTITY_ID").count();
            unVerifiedUsers.setColumnAlias("UNVERIFIED_USERS");

            unVerifiedUsersQuery.addSelectColumn(unVerifiedUsers);

            groupList = new ArrayList<>();
            groupList.add(Column.getColumn(unVerifiedADUsersTable.getTableAlias(),"AD_ENTITY_ID"));
            unVerifiedUsersQuery.setGroupByClause(new GroupByClause(groupList));

            criteria = new Criteria(Column.getColumn(unVerifiedADUsersTable.getTableAlias(),"IS_APPROVED"),false,0);
            criteria = criteria.and(new Criteria(Column.getColumn(unVerifiedADUsersTable.getTableAlias(),"IS_REJECTED"),false,0));
            criteria = criteria.and(new Criteria(Column.getColumn(unVerifiedADUsersTable.getTableAlias(),"IS_MAPPING_USER"),true,0));

            unVerifiedUsersQuery.setCriteria(criteria);
            
            // Pending links only count when a UEBAUIMDetails row exists with the same AD entity
            // and identifier. Links without such a row are left out of UNVERIFIED_USERS.
            Criteria unVerifiedQueryJoinCriteria = new Criteria(Column.getColumn(unVerifiedADUsersTable.getTableAlias(),"AD_ENTITY_ID"),Column.getColumn(uimDetailsTable.getTableAlias(), "ENTITY_ID"),0);
            unVerifiedQueryJoinCriteria = unVerifiedQueryJoinCriteria.and(new Criteria(Column.getColumn(unVerifiedADUsersTable.getTableAlias(), "IDENTIFIER_ID"),Column.getColumn(uimDetailsTable.getTableAlias(), "IDENTIFIER_ID"),0));
            
            unVerifiedUsersQuery.addJoin(new Join(unVerifiedADUsersTable,uimDetailsTable,unVerifiedQueryJoinCriteria,2));

            DerivedTable unVerifiedADUsersDerivedTable = new DerivedTable("unVerifiedADUsersDerivedTable",unVerifiedUsersQuery);

            query.addSelectColumn(Column.getColumn(uimDetailsDerivedTable.getTableAlias(), "identifierCount"));
            query.addSelectColumn(Column.getColumn(verifiedADUsersDerivedTable.getTableAlias(),"VERIFIED_USERS"));
            query.addSelectColumn(Column.getColumn(verifiedADUsersDerivedTable.getTableAlias(),"VERIFIED_ANOMALIES_COUNT"));
            query.addSelectColumn(Column.getColumn(unVerifiedADUsersDerivedTable.getTableAlias(),"UNVERIFIED_USERS"));
            
            Criteria mainQueryJoinCriteria = new Criteria(Column.getColumn(uniqueEntitiesTable.getTableAlias(), "ENTITY_ID"),Column.getColumn(uimDetailsDerivedTable.getTableAlias(), "ENTITY_ID"),0);
            Join mainQueryJoin = new Join(uniqueEntitiesTable, uimDetailsDerivedTable,mainQueryJoinCriteria , 1);
            query.addJoin(mainQueryJoin);
            
            Criteria queryJoinCriteria = new Criteria(Column.getColumn(uimDetailsDerivedTable.getTableAlias(), "ENTITY_ID"),Column.getColumn(verifiedADUsersDerivedTable.getTableAlias(), "AD_ENTITY_ID"),0);
            Join queryJoin = new Join(uimDetailsDerivedTable, verifiedADUsersDerivedTable,queryJoinCriteria , 1);
            query.addJoin(queryJoin);
            
            Criteria subQueryJoinCriteria = new Criteria(Column.getColumn(uimDetailsDerivedTable.getTableAlias(), "ENTITY_ID"),Column.getColumn(unVerifiedADUsersDerivedTable.getTableAlias(), "AD_ENTITY_ID"),0);
            Join subQueryJoin = new Join(uimDetailsDerivedTable, unVerifiedADUsersDerivedTable,subQueryJoinCriteria , 1);
            query.addJoin(subQueryJoin);
            
            // The ENTITY_NAME sort uses the requested direction alone. The two count sorts add
            // ENTITY_NAME ascending as a tie-breaker, so users with equal counts appear
            // alphabetically. Any other sortColumn leaves the query unsorted.
            if(sortColumn.equalsIgnoreCase("ENTITY_NAME"))
            {
                query.addSortColumn(new SortColumn(Column.getColumn(uniqueEntitiesTable.getTableAlias(),"ENTITY_NAME"),sortOrder.equalsIgnoreCase("ASC")));
            }
            else if(sortColumn.equalsIgnoreCase("UNVERIFIED_USERS"))
            {
                List<SortColumn> sortColumnsList = new ArrayList<>();
                sortColumnsList.add(new SortColumn(Column.getColumn(unVerifiedADUsersDerivedTable.getTableAlias(),"UNVERIFIED_USERS"),sortOrder.equalsIgnoreCase("ASC")));
                sortColumnsList.add(new SortColumn(Column.getColumn(uniqueEntitiesTable.getTableAlias(),"ENTITY_NAME"),true));
                query.addSortColumns(sortColumnsList);
            }
            else if(sortColumn.equalsIgnoreCase("VERIFIED_USERS"))
            {
                List<SortColumn> sortColumnsList = new ArrayList<>();
                sortColumnsList.add(new SortColumn(Column.getColumn(verifiedADUsersDerivedTable.getTableAlias(),"VERIFIED_USERS"),sortOrder.equalsIgnoreCase("ASC")));
                sortColumnsList.add(new SortColumn(Column.getColumn(uniqueEntitiesTable.getTableAlias(),"ENTITY_NAME"),true));
                query.addSortColumns(sortColumnsList);
            }
        }
        catch(Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }
    
    /**
     * Runs the main query and converts each row into the map shape the table expects, adding the
     * user's Elasticsearch anomaly count. Missing values are found by comparing the text form with
     * "null" and are replaced with "-" or another label. As a side effect, the ids of hidden users
     * in these rows are removed from selectedUsersList. On error the rows built so far are
     * returned.
     */
    private static List<Map<String,Object>> entitiesMappingDetailsList(SelectQuery query,List<Long> selectedUsersList)
    {
        List<Map<String,Object>> uimDetailsArray = new ArrayList<>();
        
        try
        {
            List<Map<String,Object>> returnList = new ArrayList<>();
            List<Long> entityList = new ArrayList<>();
            
            // Fills returnList and entityList in one run. entityList feeds the anomaly count
            // lookup below.
            DBRetriever.executeQueryCV(query,returnList, entityList, true);
            
            // Counts anomalies per entity over the span from time 0 to now. Entities missing from
            // the returned map count as 0 below.
            Map<Long,Long> entitiesAnomalyCount = DashboardUtil.entitiesAnomalyCountES(entityList,0L,System.currentTimeMillis());
            
            // Pads counts to at least two digits: 3 becomes "03", 12 stays "12", 120 stays "120".
            DecimalFormat formatter = new DecimalFormat("00");//No i18n
            
            for(Map<String, Object> adUserMap : returnList)
            {
                Map<String, Object> obj = new LinkedHashMap<>();
                
                long entityId = Long.parseLong(adUserMap.get("ENTITY_ID").toString());
                
                obj.put("UEBA_USER_ID", entityId);
                
                obj.put("USER_NAME", adUserMap.get("ENTITY_NAME").toString());
                
                // The IS_ENABLED field of the table row carries the IS_WATCHLISTED value.
                obj.put("IS_ENABLED", Boolean.parseBoolean(adUserMap.get("IS_WATCHLISTED").toString()));
                
                String value;
                
                boolean isHidden = Boolean.parseBoolean(adUserMap.get("IS_HIDDEN").toString());
                
                obj.put("IS_HIDDEN", isHidden);
                
                obj.put("DOMAIN_NAME", adUserMap.get("DOMAIN_NAME").toString());
                
                long domainId = Long.parseLong(adUserMap.get("DOMAIN_ID").toString());
                
                obj.put("DOMAIN_ID", domainId);
                
                // The email and image columns are read using the row's own domain id, which
                // matches the aliases added in UIMUsersListQuery. Example: DOMAIN_ID 5 reads
                // EMAIL_ID_5 and IMAGE_PATH_5.
                value = adUserMap.get("EMAIL_ID_" + domainId).toString();
                
                obj.put("EMAIL_ADDRESS", !value.equalsIgnoreCase("null") ? value : "-");
                
                value = adUserMap.get("IMAGE_PATH_" + domainId).toString();
                                
                // The literal text image_path, in any case, is treated as no image and sent as an
                // empty string.
                obj.put("IMAGE_PATH", value.equalsIgnoreCase("image_path") ? "" : value);

                // The entity's own anomaly count plus the anomalies of its verified mapped identities
                
                long anomalyCount = entitiesAnomalyCount.getOrDefault(entityId,0L);
                
                // Example: Elasticsearch reports 4 for the user and this column is 6, giving 10.
                // Without verified links the column reads "null" and the count stays 4. A total of
                // 0 is shown as "-".
                value = adUserMap.get("VERIFIED_ANOMALIES_COUNT").toString();
                
                if(!value.equalsIgnoreCase("null"))
                {
                    anomalyCount += Long.parseLong(value);
                }
                
                obj.put("ANOMALY_COUNT", anomalyCount != 0 ? anomalyCount : "-");
                
                value = adUserMap.get("UNVERIFIED_USERS").toString();
                
                // Unverified and verified link counts are padded to two digits. A user with no
                // such links shows "-".
                obj.put("UNVERIFIED_USERS", !value.equalsIgnoreCase("null") ? formatter.format(Long.parseLong(value)) : "-");
               
                value = adUserMap.get("VERIFIED_USERS").toString();
                
                obj.put("VERIFIED_USERS", !value.equalsIgnoreCase("null") ? formatter.format(Long.parseLong(value)) : "-");
                
                value = adUserMap.get("identifierCount").toString();
                
                // A user with at least one identifier row gets the Manage action; otherwise the
                // action is Configure.
                obj.put("CONFIGURE", !value.equalsIgnoreCase("null") ? "Manage" : "Configure");
                
                uimDetailsArray.add(obj);
                
                // entityId is a long, so this call boxes it and uses remove(Object). It drops that
                // id value from the list, not an element at that position.
                if(isHidden)
                {
                    selectedUsersList.remove(entityId);
                }
            }
        }
        catch(Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        
        return uimDetailsArray;
    }
    
    /**
     * Marks the show and hide actions in the left navigation with className disableDiv. It matches
     * the actions by their icon classes, compared in lower case.
     */
    private static void uimTableNavigationChanges(JSONObject returnData,int selectedUsersLength,int disabledSelectedUsersLength)
    {
        try
        {
            // Example: two users are selected and both are hidden on this page.
            // selectedUsersLength is 2 and the remaining count is 0, so both icons get disableDiv.
            // If one of them is visible, the remaining count is 1 and nothing changes.
            if(selectedUsersLength > 0 && disabledSelectedUsersLength == 0)
            {
                JSONArray leftNavigation = returnData.getJSONObject("tablenavigate").getJSONArray("navigateatleft");
                
                for(int action = 0; action < leftNavigation.length(); action++)
                {
                    JSONObject actionObject = leftNavigation.getJSONObject(action);
                    
                    JSONObject cellData = actionObject.getJSONObject("celldata");
                    
                    // The icon class is lower-cased before matching, so the match does not depend
                    // on letter case in the configured class string.
                    String iconClass = cellData.getString("iconClass").toLowerCase();
                    
                    // To disable the Enable/Disable identities button
                    if(iconClass.contains("icn-show ueba-mt-m2") || iconClass.contains("icn-hide ueba-mt-m2"))
                    {
                        cellData.put("className", "disableDiv");
                    }
                }
            }
        }
        catch(Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Sets IS_HIDDEN on the given unique entities, and when hiding also clears their watchlist
     * flag. It stores the change, passes the de-watchlisted users' AD groups to EntitiesUtil, and
     * records one success audit per changed entity. The result carries isSuccess and, when exactly
     * one entity was changed, its ENTITY_NAME. On failure it records one FAILED audit that carries
     * only the key.
     */
    public static JSONObject showOrHideADEntity(JSONArray entityIds, boolean isHideFromDashboard, HttpServletRequest request) {
        JSONObject returnObject = new JSONObject();
        returnObject.put("isSuccess", false);
        // The audit text key ends up as ueba.techAudit.details.user_hide or
        // ueba.techAudit.details.user_show.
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
            // The JSON array becomes an object array for the id lookup. Ids missing from the table
            // are not loaded and therefore get no audit entry.
            Criteria criteria = new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_ID"), entityIds.toList().toArray(), 8);
            DataObject dataObject = CommonUtil.getPersistence().get("UEBAUniqueEntitiesTable", criteria);
            List<Object> watchListedEntitiesList = new ArrayList<>();
            Map<Long, String> entitiesListMap = new HashMap<>();
            // Every loaded row gets the new IS_HIDDEN value, and its id and name are kept for the
            // audit entries below.
            Iterator iterator = dataObject.getRows("UEBAUniqueEntitiesTable");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                row.set("IS_HIDDEN", isHideFromDashboard);
                entitiesListMap.put(Long.parseLong(row.get("ENTITY_ID").toString()), row.get("ENTITY_NAME").toString());
                // Hiding a watchlisted entity also clears its watchlist flag and remembers its id
                // for the group update and the extra audit. Showing an entity does not change its
                // watchlist state.
                if (isHideFromDashboard && Boolean.parseBoolean(row.get("IS_WATCHLISTED").toString())) {
                    row.set("IS_WATCHLISTED", false);
                    watchListedEntitiesList.add(Long.parseLong(row.get("ENTITY_ID").toString()));
                }
                dataObject.updateRow(row);
            }
            // All row changes are written in one update, before any of the watchlist group calls.
            DataAccess.update(dataObject);
            if (!watchListedEntitiesList.isEmpty()) {
                // The groups found for the de-watchlisted users are passed to both EntitiesUtil
                // updates, first with false and then with true.
                List<Object> adGroupNames = EntitiesUtil.getWatchlistedADGroups(watchListedEntitiesList);
                EntitiesUtil.updateADGroupsWatchListStatus(adGroupNames, false);
                EntitiesUtil.updateADGroupUsersWatchListStatus(adGroupNames, true);

            }
            // Records one MANAGE_ENTITY success audit per changed entity. Entities whose watchlist
            // flag was cleared also get a REMOVE_FROM_WATCHLIST audit.
            for (Map.Entry<Long, String> entity : entitiesListMap.entrySet()) {
                TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.MANAGE_ENTITY, auditEvent, TechnicianAudit.TechinicianAuditStatus.SUCCESS, key, entity.getValue());
                if (watchListedEntitiesList.contains(entity.getKey())) {
                    TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.GNRL_SETTINGS, TechnicianAudit.TechinicianAuditActions.REMOVE_FROM_WATCHLIST, TechnicianAudit.TechinicianAuditStatus.SUCCESS, "ueba.techAudit.details.remove_user_from_watchlist", entity.getValue());
                }
                // ENTITY_NAME is only set when the map holds exactly one entity.
                if (entitiesListMap.size() == 1) {
                    returnObject.put("ENTITY_NAME", entity.getValue());
                }
            }

            returnObject.put("isSuccess", true);
        } catch (Exception e) {
            // The failure audit carries only the key and no entity names, because the names may
            // not have been read yet.
            TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.MANAGE_ENTITY, auditEvent, TechnicianAudit.TechinicianAuditStatus.FAILED, key);
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return returnObject;
    }

    /**
     * Chooses the table view for a mapping's user list. When isVerified reads true, the verified
     * table is used. Otherwise an AD entity id other than -1 selects the per-user unverified
     * table, and -1 selects the configuration-wide unverified table, which also needs the AD user
     * name column.
     */
    public static JSONObject getVerifiedOrUnVerifiedUsers(JSONObject inputJSONObject, long adEntityId, long mappingId, long categoryId, Object isVerified, ClientRequest cReq) {
        JSONObject resultObject = new JSONObject();
        try {
            // isVerified is compared by its text, so Boolean.TRUE and "true" in any case both
            // select the verified list. null selects the unverified lists.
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
     * Lists links from UEBAUniqueEntityADEntityMapping together with their identifier detail row
     * and the linked unique entity, filtered by approval state. Pending lists (isApproved false)
     * also exclude rejected links, and both kinds require IS_MAPPING_USER true. The result is
     * paged and sorted from the table parameters and keyed by MAP_ID. On error the empty or
     * partial table data is returned.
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
            // The join needs a UEBAUIMDetails row that matches the link on both AD entity and
            // identifier.
            Join mainQueryJoin = new Join(entityMappingTable, uimDetailsTable, mainQueryJoinCriteria, 2);
            query.addJoin(mainQueryJoin);

            Criteria queryJoinCriteria = new Criteria(Column.getColumn(entityMappingTable.getTableAlias(), "ENTITY_ID"), Column.getColumn(uniqueEntityTable.getTableAlias(), "ENTITY_ID"), 0);
            Join queryJoin = new Join(entityMappingTable, uniqueEntityTable, queryJoinCriteria, 2);
            query.addJoin(queryJoin);

            Criteria criteria = new Criteria(new Column(entityMappingTable.getTableAlias(), "IS_APPROVED"), isApproved, 0);
            criteria = !isApproved ? criteria.and(new Criteria(new Column(entityMappingTable.getTableAlias(), "IS_REJECTED"), false, 0)) : criteria;
            criteria = criteria.and(new Criteria(new Column(entityMappingTable.getTableAlias(), "IS_MAPPING_USER"), true, 0));
            // -1 means no filter: mappingId -1 lists links of every identifier, and adEntityId -1
            // lists links of every AD user.
            criteria = mappingId != -1 ? criteria.and(new Criteria(new Column(uimDetailsTable.getTableAlias(), "IDENTIFIER_ID"), mappingId, 0)) : criteria;
            criteria = (adEntityId != -1) ? criteria.and(new Criteria(new Column(uimDetailsTable.getTableAlias(), "ENTITY_ID"), adEntityId, 0)) : criteria;

            JSONArray searchData = tableInputParams.getJSONArray("searchData");
            String sortColumn = tableInputParams.getString("sortColumn");
            // Only the first search entry is used. Its value is matched against both ENTITY_NAME
            // and DOMAIN_NAME of the linked entity, and a match on either keeps the row.
            if (!searchData.isEmpty()) {
                Criteria searchCriteria = new Criteria(new Column(uniqueEntityTable.getTableAlias(), "ENTITY_NAME"), searchData.getJSONObject(0).getString("searchValue"), 12, false);
                searchCriteria = searchCriteria.or(new Criteria(new Column(uniqueEntityTable.getTableAlias(), "DOMAIN_NAME"), searchData.getJSONObject(0).getString("searchValue"), 12, false));
                criteria = criteria.and(searchCriteria);
            }

            query.setCriteria(criteria);
            query.setRange(new Range(tableNavigate.getInt("start"), tableNavigate.getInt("rangevalue")));
            List<SortColumn> sortColumnsList = new ArrayList<>();

            // The ENTITY_NAME sort orders by domain, then name, then MAP_ID, all in the same
            // direction. MAP_ID gives rows with equal names a fixed order across pages.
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

            // The configuration-wide view joins UEBAUniqueEntitiesTable again through a derived
            // table to add the AD side's name and domain as AD_USER and domainName. Sorting by
            // AD_USER is only possible here, because the column only exists in this case.
            if (isAdNameNeeded) {
                Table uniqueNameEntityTable = Table.getTable("UEBAUniqueEntitiesTable", "uniqueNameEntityTable");
                SelectQuery subQuery = new SelectQueryImpl(uniqueNameEntityTable);
                subQuery.addSelectColumn(Column.getColumn(uniqueNameEntityTable.getTableAlias(), "ENTITY_NAME", "AD_USER"));
                subQuery.addSelectColumn(Column.getColumn(uniqueNameEntityTable.getTableAlias(), "DOMAIN_NAME", "domainName"));
                subQuery.addSelectColumn(Column.getColumn(uniqueNameEntityTable.getTableAlias(), "ENTITY_ID"));
                DerivedTable uniqueNameEntityDerivedTable = new DerivedTable("uniqueNameEntityDerivedTable", subQuery);
                query.addSelectColumn(Column.getColumn(uniqueNameEntityDerivedTable.getTableAlias(), "AD_USER"));
                query.addSelectColumn(Column.getColumn(uniqueNameEntityDerivedTable.getTableAlias(), "domainName"));
                Criteria uniqueNameJoinCriteria = new Criteria(Column.getColumn(entityMappingTable.getTableAlias(), "AD_ENTITY_ID"), Column.getColumn(uniqueNameEntityDerivedTable.getTableAlias(), "ENTITY_ID"), 0);
                Join uniqueNameJoin = new Join(entityMappingTable, uniqueNameEntityDerivedTable, uniqueNameJoinCriteria, 2);
                query.addJoin(uniqueNameJoin);
                if (sortColumn.equalsIgnoreCase("AD_USER")) {
                    sortColumnsList.add(new SortColumn(Column.getColumn(uniqueNameEntityDerivedTable.getTableAlias(), "AD_USER"), tableInputParams.getString("sortOrder").equalsIgnoreCase("ASC")));
                    sortColumnsList.add(new SortColumn(Column.getColumn(entityMappingTable.getTableAlias(), "MAP_ID"), tableInputParams.getString("sortOrder").equalsIgnoreCase("ASC")));
                    query.addSortColumns(sortColumnsList);
                }
            }

            DBRetriever.executeQueryCV(query, verifiedUsers);

            // totalcount is set before the table data is built, because getEmberTableData receives
            // tableNavigate.
            tableNavigate.put("totalcount", DBUtil.countofQuery(query));
            tableData = EmberTableConfig.getInstance().getEmberTableData(tableViewId, verifiedUsers, tableInputParams, tableNavigate, "MAP_ID", null, cReq, "", null);

        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return tableData;
    }

    /**
     * Loads one link by MAP_ID together with its mapping configuration. It returns ENTITY_ID, the
     * link's identifier as MAPPING_ID, and ANOMALY_COUNT. MAPPING_CREATION_TIME is added only when
     * the configuration does not apply old events; getAnomaliesDetails then uses it as the lower
     * time bound of the search. On error the logged exception leaves a partly filled object.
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
            // MAPPING_ID in the result is the link's IDENTIFIER_ID, that is, the configuration the
            // link belongs to.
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

    /**
     * Lists the anomalies behind one link, where uniqueId is the MAP_ID. These are the unique
     * entity's anomalies that match the configuration's identifier value, category and start time,
     * one page at a time. The total hit count is compared with the stored ANOMALY_COUNT; when they
     * differ, the stored count is overwritten and isCountChanged is true.
     */
    public static JSONObject getAnomaliesDetails(JSONObject inputJSONObject, long uniqueId, ClientRequest cReq) {
        JSONObject tableData = new JSONObject();

        try {
            JSONObject tableInputParams = inputJSONObject.has("tableparams") ? inputJSONObject.getJSONObject("tableparams") : new JSONObject();
            JSONObject tableNavigate = inputJSONObject.has("tablenavigate") ? inputJSONObject.getJSONObject("tablenavigate") : new JSONObject();
            String tableViewId = "anomaliesDetailsTable";
            EmberTableConfig.getInstance().buildTableBasicInputData(tableViewId, tableInputParams, tableNavigate);
            List<Map<String, Object>> anomaliesDetailsList = new ArrayList<>();
            // Defaults to DESC, so the newest anomalies come first.
            String sortOrder = tableInputParams.optString("sortOrder", "DESC");
            JSONObject detailsObject = getMappingDetailsFromUniqueID(uniqueId);

            // optLong with -1 means no time bound, which is the case when MAPPING_CREATION_TIME
            // was left out because old events apply.
            ESRetriever esRetriever = getAnomalyDetailsQuery(detailsObject.getLong("ENTITY_ID"), detailsObject.getLong("MAPPING_ID"), uniqueId, detailsObject.optLong("MAPPING_CREATION_TIME", -1), tableNavigate, sortOrder);
            List<SearchHit> searchHits = esRetriever.executeAndRetrieveHits();
            ADSResourceBundle rb = cReq.getRb();
            for (SearchHit searchHit : searchHits) {
                Map<String, Object> source = searchHit.getSourceAsMap();
                Map<String, Object> anomalyDetailsMap = new HashMap<>();
                // Called before UEBA_ANOMALY_MESSAGE is read from source below, using the
                // request's time zone, resource bundle and role.
                AnomalyMessageUtil.prepareAnomalyMessageData(source, "UEBA_ANOMALY_MESSAGE", cReq.getTimeZone(), rb, cReq.getRoleName());
                String subcategory = source.get("UEBA_SUB_CATEGORY_NAME").toString();
                // A sub-category name that is a resource key is translated. Example:
                // ueba.sub_category.x shows the bundle text for
                // ueba.sub_category.x.sub_category_name. Other names are shown as stored.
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
            // getTotalHits is the full match count, not the page size. When it differs from the
            // stored count, the new count is written back to the link.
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
     * Writes a new ANOMALY_COUNT for the single link with this MAP_ID. Errors are only logged, so
     * getAnomaliesDetails still reports isCountChanged true.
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
     * Single-entity form of the query builder below.
     */
    private static ESRetriever getAnomalyDetailsQuery(long entityId, long mappingId, long mapId, long time, JSONObject tableNavigate, String sortOrder) {
        List<Long> entityIds = new ArrayList<>();
        entityIds.add(entityId);
        return getAnomalyDetailsQuery(entityIds, mappingId, mapId, time, tableNavigate, sortOrder);
    }

    /**
     * Builds an Elasticsearch search for anomalies of the given entities. With a mapping id other
     * than -1, a hit must also carry the identifier value in one of the target attribute columns
     * and belong to the target category or one of its sub-categories. With time other than -1,
     * UEBA_ANOMALY_TIME must be at least time multiplied by 10000. Results are sorted by TIME and
     * only paged when tableNavigate has a start value. On error the retriever is returned with
     * whatever parts were already set.
     */
    private static ESRetriever getAnomalyDetailsQuery (List<Long> entityIds, long mappingId, long mapId, long time, JSONObject tableNavigate, String sortOrder) {
        // Searches every index whose name matches ueba_anomalies_*.
        ESRetriever esRetriever = new ESRetriever("ueba_anomalies_*");
        try {
            //Anomalies of the given entities
            BoolQueryBuilder query = new BoolQueryBuilder();
            query.must(ESQueryUtil.getTermsQueryBuilder("UEBA_ENTITY_ID", entityIds));
            if (mappingId != -1) {
                // mapId narrows the configuration lookup to one link, so the identifier value used
                // is that of the link's AD user. -1 leaves the lookup open.
                JSONObject mappingDetails = getMappingConfigurationDetailsFromMappingId(mappingId, entityIds, mapId);
                JSONArray columnNames = mappingDetails.getJSONArray("COLUMN_NAME");
                BoolQueryBuilder columnQuery = new BoolQueryBuilder();
                // A manual value set for the user replaces the computed one.
                // getMappingConfigurationDetailsFromMappingId leaves that key out when the column
                // is null, because org.json drops keys that are put with null.
                String identifierValue = mappingDetails.has("MANUAL_TARGET_ACCOUNT_VALUE") ? mappingDetails.getString("MANUAL_TARGET_ACCOUNT_VALUE") : mappingDetails.getString("IDENTIFIER_VALUE");
                for (Object columnName : columnNames) {
                    // TIME gets a long term, built only when the identifier value parses as a
                    // long; every other column gets the value as text. Example: "jdoe" adds no
                    // TIME clause, while "1700" adds TIME = 1700.
                    if(columnName.equals("TIME")) {
                        try {
                            columnQuery = columnQuery.should(ESQueryUtil.getTermQueryBuilder(columnName.toString(), Long.parseLong(identifierValue)));
                        } catch (NumberFormatException e) {
                            //A non-numeric value is not matched against TIME
                        }
                    } else {
                        columnQuery = columnQuery.should(ESQueryUtil.getTermQueryBuilder(columnName.toString(), identifierValue));
                    }
                }
                // columnQuery holds only should clauses. Wrapped in must, it needs at least one of
                // them to match.
                query.must(columnQuery);
                BoolQueryBuilder categoryQuery = new BoolQueryBuilder();
                int categoryId = mappingDetails.getInt("CATEGORY_ID");
                // For the custom report category the category term is left out, so only the
                // sub-category ids decide. For other categories, either the category id or one of
                // the sub-category ids is enough.
                if( categoryId != UVHConstants.get("CATEGORY_CUSTOM_REPORT")) {
                    categoryQuery.should(ESQueryUtil.getTermQueryBuilder("UEBA_CATEGORY_ID", categoryId));
                }
                categoryQuery.should(ESQueryUtil.getTermsQueryBuilder("UEBA_SUB_CATEGORY_ID", mappingDetails.getJSONArray("SUB_CATEGORY_ID").toList()));
                query.must(categoryQuery);
            }
            if(time != -1) {
                // Adds a lower bound only. There is no upper time limit.
                query.must(ESQueryUtil.getGreaterThanOrEqualToRangeQueryBuilder("UEBA_ANOMALY_TIME", time * 10000));
            }
            esRetriever.setQuery(query);
            // The TIME sort is ascending only when sortOrder is ASC, in any case.
            esRetriever.addSortField("TIME", sortOrder.equalsIgnoreCase("ASC"));
            // opt returns null when start is missing, as with the empty JSONObject that
            // enableDisableMappingConfiguration passes, and then no range is set. The offset is
            // start - 1, so a table start of 1 fetches from the first hit.
            if(tableNavigate.opt("start") != null) {
            esRetriever.setRange(tableNavigate.getInt("start") - 1, tableNavigate.getInt("rangevalue"));
        }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return esRetriever;
    }

    /**
     * Reads a configuration with its detail rows and links, filtered to links whose unique side is
     * one of entityIds, and to the single link mapId when it is not -1. From the first matching
     * row it returns CATEGORY_ID (the target account), COLUMN_NAME, SUB_CATEGORY_ID and the
     * identifier values. An empty result leaves the object empty.
     */
    private static JSONObject getMappingConfigurationDetailsFromMappingId(long mappingId, List<Long> entityIds, long mapId) {
        Connection connection = null;
        DataSet dataSet = null;
        JSONObject returnObject = new JSONObject();
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAUIMConfiguration"));
            query.addSelectColumn(Column.getColumn("UEBAUIMConfiguration", "MAPPING_ID"));
            query.addSelectColumn(Column.getColumn("UEBAUIMConfiguration", "TARGET_ACCOUNT_ID"));
            query.addSelectColumn(Column.getColumn("UEBAUIMConfiguration", "TARGET_ATTRIBUTE_COLUMN_ID"));
            query.addSelectColumn(Column.getColumn("UEBAUIMConfiguration", "SOURCE_ATTRIBUTE_KEY"));
            query.addSelectColumn(Column.getColumn("UEBAUIMDetails", "ENTITY_ID"));
            query.addSelectColumn(Column.getColumn("UEBAUIMDetails", "IDENTIFIER_ID"));
            query.addSelectColumn(Column.getColumn("UEBAUIMDetails", "IDENTIFIER_VALUE"));
            query.addSelectColumn(Column.getColumn("UEBAUIMDetails", "MANUAL_TARGET_ACCOUNT_VALUE"));
            query.addSelectColumn(Column.getColumn("UEBAUniqueEntityADEntityMapping", "ENTITY_ID"));
            query.addSelectColumn(Column.getColumn("UEBAUniqueEntityADEntityMapping", "AD_ENTITY_ID"));
            Criteria criteria = new Criteria(Column.getColumn("UEBAUIMConfiguration","MAPPING_ID"),mappingId,QueryConstants.EQUAL);
            if(mapId != -1) {
                criteria = criteria.and(new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "MAP_ID"), mapId, QueryConstants.EQUAL));
            }
            // entityIds are matched on the link's unique side (ENTITY_ID), while the detail rows
            // join on the link's AD side.
            query.setCriteria(criteria.and(new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "ENTITY_ID"), entityIds.toArray(), QueryConstants.IN)));
            query.addJoin(new Join("UEBAUIMConfiguration","UEBAUIMDetails",new String[]{"MAPPING_ID"} , new String[]{"IDENTIFIER_ID"} , Join.INNER_JOIN));
            query.addJoin(new Join("UEBAUIMDetails","UEBAUniqueEntityADEntityMapping",new String[]{"ENTITY_ID"} , new String[]{"AD_ENTITY_ID"} , Join.INNER_JOIN));
            // The connection and data set are closed in finally by closeDataSetAndConnection, also
            // after an error.
            connection = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(query,connection);
            if (dataSet.next()) {
                returnObject.put("CATEGORY_ID", dataSet.getInt("TARGET_ACCOUNT_ID"));
                List<Long> subCategoryIds = new ArrayList<>();
                // subCategoryIds is passed to getColumnNamesFromId and stored afterwards, so
                // whatever that call adds to the list becomes SUB_CATEGORY_ID.
                returnObject.put("COLUMN_NAME", ReportUtil.getColumnNamesFromId(Long.parseLong(dataSet.getAsLong("TARGET_ATTRIBUTE_COLUMN_ID").toString()), returnObject.getInt("CATEGORY_ID"), subCategoryIds));
                returnObject.put("SUB_CATEGORY_ID", subCategoryIds);
                returnObject.put("IDENTIFIER_VALUE", dataSet.getAsString("IDENTIFIER_VALUE"));
                returnObject.put("MANUAL_TARGET_ACCOUNT_VALUE", dataSet.getValue("MANUAL_TARGET_ACCOUNT_VALUE"));
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        } finally {
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return returnObject;
    }

    /**
     * Builds a subquery of AD entity ids that have an approved link under this identifier and no
     * pending link under it, grouped so each id appears once. getUIMConfigurationDetailsQuery uses
     * it to split users into mapped and unmapped.
     */
    private static DerivedColumn getVerifiedEntityColumn(long mappingId){

        DerivedColumn verifiedDerivedColumn = null;
        try{

            SelectQuery mappedUsersQuery = new SelectQueryImpl(Table.getTable("UEBAUniqueEntityADEntityMapping"));
            mappedUsersQuery.addSelectColumn(Column.getColumn("UEBAUniqueEntityADEntityMapping" ,"AD_ENTITY_ID"));
            Criteria criteria = new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "IS_APPROVED"), true, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "AD_ENTITY_ID"), getUnVerifiedEntityColumn(mappingId), QueryConstants.NOT_IN));
            criteria = criteria.and(new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "IDENTIFIER_ID"), mappingId, QueryConstants.EQUAL));
            mappedUsersQuery.setCriteria(criteria);
            List<Column> groupList = new ArrayList<>();
            groupList.add(Column.getColumn("UEBAUniqueEntityADEntityMapping","AD_ENTITY_ID"));
            mappedUsersQuery.setGroupByClause(new GroupByClause(groupList));
            verifiedDerivedColumn = new DerivedColumn("verifiedDerivedColumn",mappedUsersQuery);

        }catch(Exception e){
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return verifiedDerivedColumn;
    }

    /**
     * Builds a subquery of AD entity ids with at least one pending link under this identifier (not
     * approved, not rejected, IS_MAPPING_USER true), one row per id.
     */
    private static DerivedColumn getUnVerifiedEntityColumn(long mappingId){

        DerivedColumn unVerifiedDerivedColumn =null;
        try{
            SelectQuery unMappedUsersQuery = new SelectQueryImpl(Table.getTable("UEBAUniqueEntityADEntityMapping"));
            unMappedUsersQuery.addSelectColumn(Column.getColumn("UEBAUniqueEntityADEntityMapping" ,"AD_ENTITY_ID"));
            Criteria criteria = new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "IS_APPROVED"), false, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "IS_REJECTED"), false, QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "IS_MAPPING_USER"), true, QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "IDENTIFIER_ID"), mappingId, QueryConstants.EQUAL));
            unMappedUsersQuery.setCriteria(criteria);
            List<Column> groupList = new ArrayList<>();
            groupList.add(Column.getColumn("UEBAUniqueEntityADEntityMapping","AD_ENTITY_ID"));
            unMappedUsersQuery.setGroupByClause(new GroupByClause(groupList));
            unVerifiedDerivedColumn = new DerivedColumn("unVerifiedDerivedColumn",unMappedUsersQuery);

        }catch(Exception e){
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return unVerifiedDerivedColumn;
    }

    /**
     * Lists a configuration's detail rows with the user's name for non-deleted unique entities,
     * sorted by name and paged. queryConstant sets how ENTITY_ID is compared with the verified-id
     * subquery: unMappedUsersList passes 9 and mappedUsersList passes 8. A null searchValue skips
     * the name search, and domainId -1 skips the domain filter.
     */
    private static SelectQuery getUIMConfigurationDetailsQuery(long mappingId, long domainId , String searchValue , int start , int range, String sortOrder, int queryConstant){

        SelectQuery query =null;
        try{
            Table configurationTable = Table.getTable("UEBAUIMConfiguration",  "configurationTable");
            query = new SelectQueryImpl(configurationTable);
            query.addSelectColumn(Column.getColumn(configurationTable.getTableAlias(), "MAPPING_ID"));
            Table detailsTable = Table.getTable("UEBAUIMDetails","uimDetailsTable");
            query.addSelectColumn(Column.getColumn(detailsTable.getTableAlias(), "ENTITY_ID"));
            query.addSelectColumn(Column.getColumn(detailsTable.getTableAlias(), "DOMAIN_ID"));
            query.addSelectColumn(Column.getColumn(detailsTable.getTableAlias(), "MANUAL_TARGET_ACCOUNT_VALUE"));
            query.addSelectColumn(Column.getColumn(detailsTable.getTableAlias(), "IDENTIFIER_VALUE"));
            Table uniqueEntitiesTable = Table.getTable("UEBAUniqueEntitiesTable","entitiesTable");
            query.addSelectColumn(Column.getColumn(uniqueEntitiesTable.getTableAlias(), "ENTITY_NAME"));
            Criteria joinCriteria =  new Criteria(Column.getColumn(configurationTable.getTableAlias(), "MAPPING_ID"), Column.getColumn(detailsTable.getTableAlias(), "IDENTIFIER_ID"), QueryConstants.EQUAL);
            // The configuration is left-joined to its details, but details must inner-join an
            // entity, so configurations without detail rows produce no rows.
            Join join =  new Join(configurationTable, detailsTable, joinCriteria,Join.LEFT_JOIN);
            query.addJoin(join);
            Criteria uniqueCriteria =  new Criteria(Column.getColumn(detailsTable.getTableAlias(), "ENTITY_ID"), Column.getColumn(uniqueEntitiesTable.getTableAlias(), "ENTITY_ID"), QueryConstants.EQUAL);
            Join uniqueJoin =  new Join(detailsTable, uniqueEntitiesTable, uniqueCriteria,Join.INNER_JOIN);
            query.addJoin(uniqueJoin);
            Criteria criteria = new Criteria(Column.getColumn(configurationTable.getTableAlias(), "MAPPING_ID"),mappingId,QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn(uniqueEntitiesTable.getTableAlias(), "IS_DELETED"),false,QueryConstants.EQUAL));
            // The subquery yields AD entity ids, which are compared with the detail row's
            // ENTITY_ID.
            criteria = criteria.and(new Criteria(Column.getColumn(detailsTable.getTableAlias(), "ENTITY_ID"),getVerifiedEntityColumn(mappingId),queryConstant));
            if(searchValue != null) {
                criteria = criteria.and(new Criteria(Column.getColumn(uniqueEntitiesTable.getTableAlias(), "ENTITY_NAME"),searchValue,QueryConstants.CONTAINS,false));
            }
            if(domainId != -1) {
                criteria = criteria.and(new Criteria(Column.getColumn(detailsTable.getTableAlias(), "DOMAIN_ID"),domainId,QueryConstants.EQUAL));
            }
            query.setCriteria(criteria);
            query.setRange(new Range(start, range));
            query.addSortColumn(new SortColumn(Column.getColumn(uniqueEntitiesTable.getTableAlias(), "ENTITY_NAME"),sortOrder.equalsIgnoreCase("ASC")));
        }catch(Exception e){
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }

        return query;
    }

    /**
     * Computes the identifier value of an AD user row from the source attribute key; see
     * getIdentifierValueMap. identifierValue is missing from that map only when the computation
     * threw, and then this call throws a NullPointerException.
     */
    public static String getIdentifierValue( String sourceAttributeKey, Row row){
        return getIdentifierValueMap(sourceAttributeKey, row, null).get("identifierValue").toString();
    }

    /**
     * Same computation, but reading the attributes from a JSON object instead of a row.
     */
    public static String getIdentifierValue( String sourceAttributeKey, JSONObject usersObject){
        return getIdentifierValueMap(sourceAttributeKey, null, usersObject).get("identifierValue").toString();
    }

    /**
     * sourceAttributeKey is a JSON array of {id, value} parts that are joined in order. id -1
     * means value is literal text; any other id means value is a column name whose value is read
     * from row first, or else from usersObject. Example:
     * [{"id":2,"value":"NAME"},{"id":-1,"value":"."},{"id":4,"value":"DISPLAY_NAME"}] with NAME jo
     * and DISPLAY_NAME Doe gives "jo.Doe". The map also holds each column value under its column
     * name.
     */
    private static Map<String, Object> getIdentifierValueMap( String sourceAttributeKey, Row row, JSONObject usersObject){

        Map<String, Object> identifierValueMap = new HashMap<>();
        StringBuilder identifierValue = new StringBuilder();
        try {
            // Invalid JSON throws here. The exception is logged and the map is returned without
            // identifierValue.
            JSONArray sourceColumnsArray = new JSONArray(sourceAttributeKey);
            Object value = "";
            for (int column = 0; column < sourceColumnsArray.length(); column++) {
                JSONObject sourceAttributeObject = sourceColumnsArray.getJSONObject(column);
                String key = sourceAttributeObject.getString("value");
                if (sourceAttributeObject.getLong("id") != -1) {
                    if (row != null) {
                        value = row.get(key).toString();
                    } else if (usersObject != null && !usersObject.isEmpty()) {
                        // Double quotes are stripped from JSON-supplied values, so "jo" in quotes
                        // becomes jo.
                        value = usersObject.getString(key).replace("\"", "");
                    }
                    identifierValue.append(value);
                    identifierValueMap.put(key, value);
                } else {
                    identifierValue.append(key);
                }
            }
            // A result of "null" or "-" (any case), or an empty result, falls back to
            // SAMACCOUNT_NAME. Example: a key with one column part whose value reads "-" returns
            // the account name instead.
            if(identifierValue.toString().equalsIgnoreCase("null") || identifierValue.toString().equalsIgnoreCase("-") || identifierValue.toString().isEmpty()) {
                identifierValue = new StringBuilder();
                if (row != null) {
                    identifierValue.append(row.get("SAMACCOUNT_NAME").toString());
                } else if (usersObject != null && !usersObject.isEmpty()) {
                    identifierValue.append(usersObject.getString("SAMACCOUNT_NAME"));
                }
            }
            identifierValueMap.put("identifierValue", identifierValue.toString());
        } catch (Exception ex) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
        }
        return identifierValueMap;
    }

    /**
     * Returns true as soon as one column part of the key has a value other than "-" in
     * usersObject. It returns false when every column part reads "-", when usersObject is null or
     * empty, or on error, for instance a missing key. Literal parts are ignored.
     */
    public static Boolean isIdentifierValueChanged( String sourceAttributeKey, JSONObject usersObject){
        try {
            JSONArray sourceColumnsArray = new JSONArray(sourceAttributeKey);
            for (int column = 0; column < sourceColumnsArray.length(); column++) {
                JSONObject sourceAttributeObject = sourceColumnsArray.getJSONObject(column);
                if (sourceAttributeObject.getLong("id") != -1) {
                    String key = sourceAttributeObject.getString("value");
                    if (usersObject != null && !usersObject.isEmpty() && !usersObject.getString(key).equalsIgnoreCase("-")) {
                        return true;
                    }
                }
            }
        } catch (Exception ex) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
        }
        return false;
    }

    /**
     * Returns the newest anomalies of an AD user together with those of the unique entities
     * approved as its identities, limited to the TIME and sub-category fields, starting at offset
     * from - 1 with range entries. Each entry gets its time formatted with the hh:mm a and dd-MMM
     * patterns, and the sub-category is translated when it is a resource key.
     */
    public static JSONArray getLatestEvents(long entityId, ADSResourceBundle rb, int from, int range) {
        JSONArray latestEventsArray = new JSONArray();
        try {
            JSONObject tableParams = new JSONObject();
            tableParams.put("start", from);
            tableParams.put("rangevalue", range);
            List<Long> entityIds = new ArrayList<>();
            // Approved links where this user is the AD side give the unique entity ids whose
            // anomalies are merged in.
            Criteria criteria = new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "AD_ENTITY_ID"), entityId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "IS_APPROVED"), true, QueryConstants.EQUAL));
            DataObject dataObject = CommonUtil.getPersistence().get("UEBAUniqueEntityADEntityMapping", criteria);
            if(!dataObject.isEmpty()) {
                Iterator iterator = dataObject.getRows("UEBAUniqueEntityADEntityMapping");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    entityIds.add(Long.parseLong(row.get("ENTITY_ID").toString()));
                }
            }
            // The user's own id is added after the mapped ids, so its own anomalies are included
            // even without approved links.
            entityIds.add(entityId);
            // Passing -1 for mapping id, map id and time turns off the identifier, link and time
            // filters, which leaves only the entity filter.
            ESRetriever esRetriever = getAnomalyDetailsQuery(entityIds, -1, -1, -1, tableParams, "DESC");
            esRetriever.setIncludeAndExcludeFields(new String[]{"TIME", "UEBA_SUB_CATEGORY_NAME"}, null);
            esRetriever.setSize(range);
            List<SearchHit> searchHits = esRetriever.executeAndRetrieveHits();
            for(SearchHit hit : searchHits) {
                Map<String, Object> source = hit.getSourceAsMap();
                source.put("ANOMALY_TIME", DateTimeUtil.formatDate(Long.parseLong(source.get("TIME").toString()), "hh:mm a"));
                source.put("ANOMALY_DAY_AND_MONTH", DateTimeUtil.formatDate(Long.parseLong(source.get("TIME").toString()), "dd-MMM"));
                String subcategory = source.get("UEBA_SUB_CATEGORY_NAME").toString();
                if(subcategory.startsWith("ueba.sub_category.")) {
                    subcategory = rb.getString(subcategory + ".sub_category_name");
                }
                source.put("UEBA_SUB_CATEGORY_NAME", subcategory);
                latestEventsArray.put(source);
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return latestEventsArray;
    }//getLatestEvents()

	/**
	 * Validates a new or edited mapping configuration before it is saved. status is true only when
	 * all checks pass; otherwise errMsg names the first failure and IS_AUDIT is true. The checks
	 * run in order: the name is used by another configuration; another shared configuration has
	 * the same source, target and attribute on one of the selected domains (reported with those
	 * domain ids and names); the name has special characters; no selected domain has users. An
	 * exception leaves status false with no errMsg.
	 */
	public static JSONObject preCheckMappingConfiguration(final JSONObject mappingDetails) {
		JSONObject returnObject = new JSONObject();
		returnObject.put("status", false);
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAUIMConfiguration"));
			query.addSelectColumn(Column.getColumn("UEBAUIMConfiguration", "MAPPING_ID"));
			query.addSelectColumn(Column.getColumn("UEBAUIMConfiguration", "MAPPING_NAME"));
			query.addSelectColumn(Column.getColumn("UEBAUIMConfiguration", "TARGET_ATTRIBUTE_COLUMN_ID"));
			query.addSelectColumn(Column.getColumn("UEBAUIMConfiguration", "SOURCE_ACCOUNT_ID"));
			query.addSelectColumn(Column.getColumn("UEBAUIMConfiguration", "TARGET_ACCOUNT_ID"));
			query.addSelectColumn(Column.getColumn("UEBAUIMConfiguration", "IS_USER_SPECIFIED_IDENTIFIER"));
			query.addSelectColumn(Column.getColumn("UEBAUIMDetails", "IDENTIFIER_ID"));
			query.addSelectColumn(Column.getColumn("UEBAUIMDetails", "ENTITY_ID"));
			query.addSelectColumn(Column.getColumn("UEBAUIMDetails", "DOMAIN_ID"));
			query.addSelectColumn(Column.getColumn("ADSDomainConfiguration", "DOMAIN_ID"));
			query.addSelectColumn(Column.getColumn("ADSDomainConfiguration", "DOMAIN_NAME"));

			Join join = new Join("UEBAUIMConfiguration", "UEBAUIMDetails", new String[] { "MAPPING_ID" },
					new String[] { "IDENTIFIER_ID" }, 2);
			query.addJoin(join);

			Join domainJoin = new Join("UEBAUIMDetails", "ADSDomainConfiguration", new String[] { "DOMAIN_ID" },
					new String[] { "DOMAIN_ID" }, 2);
			query.addJoin(domainJoin);

			// Another mapping (other id) already using this name
			Criteria mapperNameCriteria = new Criteria(Column.getColumn("UEBAUIMConfiguration", "MAPPING_NAME"), mappingDetails.get("MAPPING_NAME"), 0, false);
			mapperNameCriteria = mapperNameCriteria.and(new Criteria(Column.getColumn("UEBAUIMConfiguration", "MAPPING_ID"), mappingDetails.optLong("MAPPING_ID", -1), 1));

			Long[] domainIdsArray = JSONUtil.toLongArray(mappingDetails.getJSONArray("domainIds"));

			// Another mapping with the same source, target and attribute on any of the selected domains
			Criteria criteria = new Criteria(Column.getColumn("UEBAUIMConfiguration", "SOURCE_ACCOUNT_ID"), mappingDetails.getInt("SOURCE_ACCOUNT_ID"), 0);
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAUIMConfiguration", "TARGET_ACCOUNT_ID"), mappingDetails.getInt("TARGET_ACCOUNT_ID"), 0));
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAUIMConfiguration", "TARGET_ATTRIBUTE_COLUMN_ID"), mappingDetails.getLong("TARGET_ATTRIBUTE_COLUMN_ID"), 0));
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAUIMConfiguration", "MAPPING_ID"), mappingDetails.optLong("MAPPING_ID", -1), 1));
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAUIMConfiguration", "IS_USER_SPECIFIED_IDENTIFIER"), false, 0));
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAUIMDetails", "DOMAIN_ID"), domainIdsArray, 8));

			// One query fetches both kinds of conflict. The rows are told apart afterwards by
			// applying mapperNameCriteria again to the loaded data.
			query.setCriteria(mapperNameCriteria.or(criteria));

			// Configurations are loaded together with their detail rows and domain rows, so the
			// lookups below work on this DataObject without further queries.
			DataObject dataObject = CommonUtil.getPersistence().get(query);
			if (!dataObject.isEmpty()) {
				// When both a name clash and a domain clash exist, the name clash is reported.
				Row row = dataObject.getRow("UEBAUIMConfiguration", mapperNameCriteria);
				if (row != null) {
					returnObject.put("errMsg", "ueba.uim.duplicate_mapping_name");
					returnObject.put("IS_AUDIT", true);
					returnObject.put("value", mappingDetails.get("MAPPING_NAME"));
					return returnObject;
				} else {
					// Each domain's name is looked up once from the joined ADSDomainConfiguration
					// rows and appended with commas. Example: detail rows in domains 3, 3 and 5
					// give two names and the id set {3, 5}.
					criteria = new Criteria(Column.getColumn("UEBAUIMDetails", "DOMAIN_ID"), domainIdsArray, 8);
					Iterator entityIterator = dataObject.getRows("UEBAUIMDetails", criteria);
					Set<Long> domainSet = new HashSet<>();
					StringBuilder domainNames = new StringBuilder();
					while (entityIterator.hasNext()) {
						row = (Row) entityIterator.next();
						Long domainId = Long.parseLong(row.get("DOMAIN_ID").toString());
						if (!domainSet.contains(domainId)) {
							Criteria domainCriteria = new Criteria(Column.getColumn("ADSDomainConfiguration", "DOMAIN_ID"), domainId, 0);
							if (domainSet.size() == 0) {
								domainNames = new StringBuilder(dataObject.getValue("ADSDomainConfiguration", "DOMAIN_NAME", domainCriteria).toString());
							} else {
								domainNames.append(",").append(dataObject.getValue("ADSDomainConfiguration", "DOMAIN_NAME", domainCriteria).toString());
							}
						}
						domainSet.add(domainId);
					}
					if (domainSet.size() > 0) {
						returnObject.put("errMsg", "ueba.techAudit.details.uim.already_domain_mapping_with_target");
						returnObject.put("IS_AUDIT", true);
						returnObject.put("value", domainSet.toArray());
						returnObject.put("domainName", domainNames.toString());
						return returnObject;
					}
				}
			}
			// Special characters are checked only after the database checks, so a duplicate name
			// is reported first even when it also has special characters.
			if (GeneralUtil.containsSpecialCharacter(mappingDetails.getString("MAPPING_NAME"))) {
				returnObject.put("errMsg", "ueba.uim.mapping_configuration.no_special_char");
				returnObject.put("IS_AUDIT", true);
				return returnObject;
			}

			if (!checkDomainContainsUsers(domainIdsArray)) {
				returnObject.put("errMsg", "ueba.uim.domain_no_users");
				returnObject.put("IS_AUDIT", true);
				return returnObject;
			}

			returnObject.put("status", true);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return returnObject;

	}

	/**
	 * Returns true when at least one selected domain's AD table holds a non-deleted user linked to
	 * a unique entity. One query selects a count column count_<id> for each existing table.
	 * Example: domains 3 and 5 give count_3 and count_5; counts 0 and 12 return true. An exception
	 * returns true, so the configuration passes this check; a query without a result row returns
	 * false.
	 */
	private static boolean checkDomainContainsUsers(final Long[] domainIdsArray) {
		DataSet dataSet = null;
		Connection connection = null;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAUniqueEntitiesTable"));
			Column entityColumn;
			Criteria domainCriteria = null;
			for (final Long domainId : domainIdsArray) {
				String adDomainTableName = "UEBAADUserDetails_" + domainId;
				if (DBUtil.isTableExists(adDomainTableName)) {
					entityColumn = Column.getColumn(adDomainTableName, "ENTITY_ID").count();
					entityColumn.setColumnAlias("count_" + domainId);
					query.addSelectColumn(entityColumn);
					domainCriteria = DBUtil.combineCriteriaByOR(domainCriteria, new Criteria(Column.getColumn(adDomainTableName, "IS_DELETED"), false, 0));
					query.addJoin(new Join("UEBAUniqueEntitiesTable", adDomainTableName, new String[] { "ENTITY_ID" }, new String[] { "ENTITY_ID" }, 1));
				}
			}
			if (domainCriteria != null) {
				query.setCriteria(domainCriteria);
			}
			connection = RelationalAPI.getInstance().getConnection();
			dataSet = RelationalAPI.getInstance().executeQuery(query, connection);

			// The first non-zero domain count ends the check with true.
			if (dataSet.next()) {
				for (final Long domainId : domainIdsArray) {
					if (dataSet.getAsLong("count_" + domainId) > 0) {
						return true;
					}
				}
				return false;
			}
		} catch (final Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			return true;
		} finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return false;
	}

	/**
	 * Assembles the add/edit form. With a mappingId it loads the stored settings. For a mapping
	 * configuration (isIdentifier false) it lists source and target accounts and the domain
	 * checkboxes; for an identifier it sets the given category as the selected target. Source
	 * columns and the selected target's attribute columns are then always added, with the stored
	 * column marked as selected.
	 */
	public static JSONObject getMappingConfigurationFormData(final ClientRequest cReq, final Object mappingId, final boolean isIdentifier, final Object categoryId) {
		JSONObject returnObject = new JSONObject();
		try {
			JSONObject mappingDetails;
			ADSResourceBundle rb = cReq.getRb();
			// Without a mappingId the form starts empty, and the opt calls below fall back to -1
			// or null.
			mappingDetails = mappingId != null ? getMappingDetailsFromMappingId(Long.parseLong(mappingId.toString())) : new JSONObject();
			if (!isIdentifier) {
				returnObject = getSourceTargetAccounts(rb, mappingDetails.optLong("TARGET_ACCOUNT_ID", -1));
				returnObject.put("domainIds", getDomainDetails(mappingDetails.optJSONArray("domainIds"), false, rb));
			} else {
				returnObject.put("selectedTargetAccountId", categoryId);
			}
			returnObject.put("sourceAttributes", getSourceAttributeColumns(true));
			// selectedTargetAccountId has to be set by one of the branches above; its value
			// decides which target columns are listed.
			returnObject.put("targetAttributes", getTargetAttributeColumns(returnObject.getLong("selectedTargetAccountId"), cReq.languageSuffix(), mappingDetails.optLong("TARGET_ATTRIBUTE_COLUMN_ID", -1)));

			returnObject.put("selectedSourceAttributeKey", mappingDetails.optJSONArray("SOURCE_ATTRIBUTE_KEY"));
			if (mappingDetails.has("MAPPING_NAME")) {
				returnObject.put("MAPPING_NAME", mappingDetails.getString("MAPPING_NAME"));
			}
			if (mappingDetails.has("IS_OLD_EVENTS_APPLIED")) {
				returnObject.put("IS_OLD_EVENTS_APPLIED", mappingDetails.getBoolean("IS_OLD_EVENTS_APPLIED"));
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return returnObject;
	}

	/**
	 * Reads one configuration together with the domains of its detail rows. Grouping by all
	 * selected columns gives one row per domain. The configuration fields come from the first row,
	 * and each row adds its DOMAIN_ID to domainIds. An unknown id gives an object holding only an
	 * empty domainIds array.
	 */
	private static JSONObject getMappingDetailsFromMappingId(final long mappingId) {
		DataSet dataSet = null;
		Connection connection = null;
		JSONObject mappingDetails = new JSONObject();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAUIMConfiguration"));
			query.addSelectColumn(Column.getColumn("UEBAUIMConfiguration", "MAPPING_ID"));
			query.addSelectColumn(Column.getColumn("UEBAUIMConfiguration", "MAPPING_NAME"));
			query.addSelectColumn(Column.getColumn("UEBAUIMConfiguration", "SOURCE_ACCOUNT_ID"));
			query.addSelectColumn(Column.getColumn("UEBAUIMConfiguration", "TARGET_ACCOUNT_ID"));
			query.addSelectColumn(Column.getColumn("UEBAUIMConfiguration", "SOURCE_ATTRIBUTE_KEY"));
			query.addSelectColumn(Column.getColumn("UEBAUIMConfiguration", "TARGET_ATTRIBUTE_COLUMN_ID"));
			query.addSelectColumn(Column.getColumn("UEBAUIMConfiguration", "IS_OLD_EVENTS_APPLIED"));
			query.addSelectColumn(Column.getColumn("UEBAUIMDetails", "DOMAIN_ID"));

			List<Column> groupByList = new ArrayList<>();
			groupByList.add(Column.getColumn("UEBAUIMConfiguration", "MAPPING_ID"));
			groupByList.add(Column.getColumn("UEBAUIMConfiguration", "MAPPING_NAME"));
			groupByList.add(Column.getColumn("UEBAUIMConfiguration", "SOURCE_ACCOUNT_ID"));
			groupByList.add(Column.getColumn("UEBAUIMConfiguration", "TARGET_ACCOUNT_ID"));
			groupByList.add(Column.getColumn("UEBAUIMConfiguration", "SOURCE_ATTRIBUTE_KEY"));
			groupByList.add(Column.getColumn("UEBAUIMConfiguration", "TARGET_ATTRIBUTE_COLUMN_ID"));
			groupByList.add(Column.getColumn("UEBAUIMConfiguration", "IS_OLD_EVENTS_APPLIED"));
			groupByList.add(Column.getColumn("UEBAUIMDetails", "DOMAIN_ID"));
			query.setGroupByClause(new GroupByClause(groupByList));

			query.setCriteria(new Criteria(Column.getColumn("UEBAUIMConfiguration", "MAPPING_ID"), mappingId, 0));
			query.addJoin(new Join("UEBAUIMConfiguration", "UEBAUIMDetails", new String[] { "MAPPING_ID" }, new String[] { "IDENTIFIER_ID" }, 2));

			connection = RelationalAPI.getInstance().getConnection();
			dataSet = RelationalAPI.getInstance().executeQuery(query, connection);

			JSONArray domainIds = new JSONArray();

			// One row per domain; the mapping's own columns are taken from the first row
			while (dataSet.next()) {
				// length() is 0 only before the first row has been copied, so later rows only add
				// their domain.
				if (mappingDetails.length() == 0) {
					mappingDetails.put("MAPPING_NAME", dataSet.getAsString("MAPPING_NAME"));
					mappingDetails.put("SOURCE_ACCOUNT_ID", dataSet.getValue("SOURCE_ACCOUNT_ID"));
					mappingDetails.put("TARGET_ATTRIBUTE_COLUMN_ID", dataSet.getAsLong("TARGET_ATTRIBUTE_COLUMN_ID"));
					mappingDetails.put("TARGET_ACCOUNT_ID", dataSet.getValue("TARGET_ACCOUNT_ID"));

					// SOURCE_ATTRIBUTE_KEY is stored as JSON text and is parsed into an array for
					// the form.
					mappingDetails.put("SOURCE_ATTRIBUTE_KEY", new JSONArray(dataSet.getAsString("SOURCE_ATTRIBUTE_KEY")));
					mappingDetails.put("IS_OLD_EVENTS_APPLIED", dataSet.getAsBoolean("IS_OLD_EVENTS_APPLIED"));
				}

				domainIds.put(dataSet.getAsLong("DOMAIN_ID"));
			}
			mappingDetails.put("domainIds", domainIds);

		} catch (final Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		} finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return mappingDetails;
	}

	/**
	 * Lists the categories offered as source and target accounts. A category passes when it is not
	 * in hostCategoryArray under comparator 9, or when it is the custom report category with a
	 * report view whose CRITERIA_TYPE matches criteriaTypeArray. Rows of
	 * ueba.category.adap_reports become source accounts, and the last one seen is selected. All
	 * other rows become targets, and the first in MODULE_ID then PRIORITY order is the default
	 * target unless selectedTargetAccount is given.
	 */
	public static JSONObject getSourceTargetAccounts(final ADSResourceBundle rb, final long selectedTargetAccount) {
		JSONObject sourceTargetAccount = new JSONObject();
		DataSet dataset = null;
		Connection connection = null;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("CategoryTable"));
			query.addSelectColumn(Column.getColumn("CategoryTable", "CATEGORY_ID"));
			query.addSelectColumn(Column.getColumn("CategoryTable", "CATEGORY"));
			String customCategoryArray[] = { "ueba.category.custom_reports" };
			String hostCategoryArray[] = { "ueba.category.firepower", "ueba.category.non_ml" };
			int criteriaTypeArray[] = { 0, 2 };

			Criteria customCriteria = new Criteria(Column.getColumn("CategoryTable", "CATEGORY"), customCategoryArray, 8);
			customCriteria = customCriteria.and(new Criteria(Column.getColumn("UEBACVConfig", "CRITERIA_TYPE"), criteriaTypeArray, 8));

			Criteria criteria = new Criteria(Column.getColumn("CategoryTable", "CATEGORY"), hostCategoryArray, 9);

			query.setCriteria(criteria.or(customCriteria));

			List<SortColumn> sortColumnsList = new ArrayList<>();
			sortColumnsList.add(new SortColumn(Column.getColumn("CategoryTable", "MODULE_ID"), true));
			sortColumnsList.add(new SortColumn(Column.getColumn("CategoryTable", "PRIORITY"), true));
			query.addSortColumns(sortColumnsList);

			List<Column> groupByList = new ArrayList<>();
			groupByList.add(Column.getColumn("CategoryTable", "CATEGORY_ID"));
			groupByList.add(Column.getColumn("CategoryTable", "CATEGORY"));
			groupByList.add(Column.getColumn("CategoryTable", "MODULE_ID"));
			groupByList.add(Column.getColumn("CategoryTable", "PRIORITY"));
			query.setGroupByClause(new GroupByClause(groupByList));

			// Joins through sub-category groups and reports to the report view configuration, so
			// that CRITERIA_TYPE can be tested. The grouping then folds the several report rows of
			// a category back into one row.
			query.addJoin(new Join("CategoryTable", "SubCategoryGroup", new String[] { "CATEGORY_ID" }, new String[] { "CATEGORY_ID" }, 2));
			query.addJoin(new Join("SubCategoryGroup", "UEBAReports", new String[] { "GROUP_ID" }, new String[] { "REPORT_CATEGORY_ID" }, 2));
			query.addJoin(new Join("UEBAReports", "UEBACVConfig", new String[] { "UEBA_REPORT_ID" }, new String[] { "UEBA_REPORT_ID" }, 2));

			connection = RelationalAPI.getInstance().getConnection();
			dataset = RelationalAPI.getInstance().executeQuery(query, connection);

			JSONArray sourceAccountArray = new JSONArray();
			JSONArray targetAccountArray = new JSONArray();

			Object selectedCategoryId = null;

			JSONObject sourceTargetDetails;

			while (dataset.next()) {
				final String value = dataset.getAsString("CATEGORY");
				if (value.equalsIgnoreCase("ueba.category.adap_reports")) {
					sourceTargetDetails = new JSONObject();
					sourceTargetDetails.put("id", dataset.getValue("CATEGORY_ID"));
					sourceTargetDetails.put("value", rb.getString(value));
					sourceAccountArray.put(sourceTargetDetails);
					// sourceAccounts is written again on each source row, so after the loop it
					// holds every source row.
					sourceTargetAccount.put("selectedSourceAccountId", dataset.getValue("CATEGORY_ID"));
					sourceTargetAccount.put("sourceAccounts", sourceAccountArray);
					 continue;
				}
				sourceTargetDetails = new JSONObject();
				// The first non-source category in sort order becomes the default target.
				selectedCategoryId = selectedCategoryId == null ? dataset.getValue("CATEGORY_ID") : selectedCategoryId;
				sourceTargetDetails.put("id", dataset.getValue("CATEGORY_ID"));
				sourceTargetDetails.put("value", rb.getString(value));
				targetAccountArray.put(sourceTargetDetails);

			}
			sourceTargetAccount.put("targetAccounts", targetAccountArray);
			// A stored target account, when one is given, overrides the default.
			sourceTargetAccount.put("selectedTargetAccountId", selectedTargetAccount != -1 ? selectedTargetAccount : selectedCategoryId);
		} catch (final Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		} finally {
			DBUtil.closeDataSetAndConnection(dataset, connection);
		}
		return sourceTargetAccount;
	}

	/**
	 * Lists all configured domains as checkbox items. With a selection, the listed ids are
	 * checked; without one (null), the first domain returned is checked. isAllDomainAdded appends
	 * an All domains item with id -1. The inner try closes the connection in finally, and errors
	 * there are logged while the items built so far are still returned.
	 */
	public static JSONObject getDomainDetails(final JSONArray selectedDomainIds, final boolean isAllDomainAdded, final ADSResourceBundle rb) {
		JSONObject domainDetailsObject = new JSONObject();
		JSONArray domainDetailsArray = new JSONArray();
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSDomainConfiguration"));
			selectQuery.addSelectColumn(Column.getColumn("ADSDomainConfiguration", "DOMAIN_ID"));
			selectQuery.addSelectColumn(Column.getColumn("ADSDomainConfiguration", "DOMAIN_NAME"));
			JSONObject domainObject;
			Connection connection = null;
			DataSet dataset = null;
			List<Object> selectedDomains;
			boolean isFirstDomain;
			Object domainId;
			// Without a selection, only the first domain is checked
			if (selectedDomainIds != null) {
				selectedDomains = selectedDomainIds.toList();
				isFirstDomain = false;
			} else {
				selectedDomains = new ArrayList<>();
				isFirstDomain = true;
			}
			try {
				connection = RelationalAPI.getInstance().getConnection();
				dataset = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
				while (dataset.next()) {
					domainObject = new JSONObject();
					domainId = dataset.getValue("DOMAIN_ID");
					domainObject.put("id", domainId);
					domainObject.put("value", dataset.getAsString("DOMAIN_NAME"));
					// isFirstDomain is true only when no selection was given, and it is cleared
					// after the first checked item.
					if (selectedDomains.contains(domainId) || isFirstDomain) {
						domainObject.put("isChecked", true);
						isFirstDomain = false;
					}
					domainDetailsArray.put(domainObject);
				}
				if (isAllDomainAdded) {
					domainObject = new JSONObject();
					domainObject.put("id", -1);
					domainObject.put("value", rb.getString("ueba.common.all_domains"));
					domainDetailsArray.put(domainObject);
				}
			} catch (final Exception e) {
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			} finally {
				DBUtil.closeDataSetAndConnection(dataset, connection);
			}
			domainDetailsObject.put("domainDetailsArray", domainDetailsArray);
		} catch (final Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return domainDetailsObject;
	}

	/**
	 * Lists the pivot columns reachable from one target category through its sub-category groups,
	 * reports and sub-categories, with display names in the language given by i18Key, which is a
	 * column-name suffix. The column equal to columnId is flagged isSelected, and -1 selects none.
	 */
	public static JSONArray getTargetAttributeColumns(long accountId, String i18Key, long columnId) {
		JSONArray columns = new JSONArray();
		Connection con = null;
		DataSet ds = null;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("CategoryTable"));
			query.addSelectColumn(Column.getColumn("CategoryTable", "CATEGORY_ID"));
			query.addSelectColumn(Column.getColumn("UEBAPivotColumns", "COLUMN_ID"));
			query.addSelectColumn(Column.getColumn("UEBAColumns", "COLUMN_DISPLAY_NAME" + i18Key));
			String[] systemColumn = { "ueba.column_disply_name.time", "ueba.column_disply_name.message" };
			// join type 2 is an inner join
			query.addJoin(new Join("CategoryTable", "SubCategoryGroup", new String[] { "CATEGORY_ID" },
					new String[] { "CATEGORY_ID" }, 2));
			query.addJoin(new Join("SubCategoryGroup", "UEBAReports", new String[] { "GROUP_ID" },
					new String[] { "REPORT_CATEGORY_ID" }, 2));
			query.addJoin(new Join("UEBAReports", "UEBAReportSubCategoryMapping", new String[] { "UEBA_REPORT_ID" },
					new String[] { "UEBA_REPORT_ID" }, 2));
			query.addJoin(new Join("UEBAReportSubCategoryMapping", "SubCategory", new String[] { "SUB_CATEGORY_ID" },
					new String[] { "SUB_CATEGORY_ID" }, 2));
			query.addJoin(new Join("SubCategory", "UEBAPivotColumns", new String[] { "SUB_CATEGORY_ID" },
					new String[] { "SUB_CATEGORY_ID" }, 2));
			query.addJoin(new Join("UEBAPivotColumns", "UEBAColumns", new String[] { "COLUMN_ID" },
					new String[] { "COLUMN_ID" }, 2));
			// The filter below tests the unsuffixed COLUMN_DISPLAY_NAME against the keys in
			// systemColumn, while the text shown comes from the suffixed column.
			Criteria criteria = new Criteria(Column.getColumn("CategoryTable", "CATEGORY_ID"), Long.valueOf(accountId), 0);
			// comparator 9 excludes the listed system columns
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAColumns", "COLUMN_DISPLAY_NAME"), systemColumn,
					9));
			query.setCriteria(criteria);
			List<Column> groupByList = new ArrayList<>();
			groupByList.add(Column.getColumn("CategoryTable", "CATEGORY_ID"));
			groupByList.add(Column.getColumn("UEBAPivotColumns", "COLUMN_ID"));
			groupByList.add(Column.getColumn("UEBAColumns", "COLUMN_DISPLAY_NAME" + i18Key));
			query.setGroupByClause(new GroupByClause(groupByList));
			con = RelationalAPI.getInstance().getConnection();
			ds = RelationalAPI.getInstance().executeQuery(query, con);
			while (ds.next()) {
				JSONObject json = new JSONObject();
				Object colId = ds.getValue("COLUMN_ID");
				json.put("id", colId);
				json.put("value", (Object) ds.getValue("COLUMN_DISPLAY_NAME" + i18Key));
				// Column ids are compared as long values, so it does not matter which boxed number
				// type the data set returns.
				json.put("isSelected", Long.parseLong(colId.toString()) == columnId);
				columns.put(json);
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		} finally {
			DBUtil.closeDataSetAndConnection(ds, con);
		}
		return columns;
	}

	/**
	 * <strong>This method returns the source attribute columns</strong>
	 * 
	 * @param isIdNeeded {@link boolean}
	 * 
	 * @return columns {@link JSONArray}
	 */
	public static JSONArray getSourceAttributeColumns(boolean isIdNeeded) {
		// Reads TABLE_COLUMN_NAME from the first UEBAUsersLogTableColumnsMap row and splits it on
		// commas. Without ids the names come back as plain strings; with ids each name gets its
		// 1-based position as id.
		JSONArray columns = new JSONArray();
		try {
			Persistence per = CommonUtil.getPersistence();
			DataObject dob = per.get("UEBAUsersLogTableColumnsMap", (Criteria) null);
			String tableColumnName = dob.getFirstValue("UEBAUsersLogTableColumnsMap", "TABLE_COLUMN_NAME").toString();
			// Example: "NAME,SAMACCOUNT_NAME" with ids gives {id:1, value:NAME} and {id:2,
			// value:SAMACCOUNT_NAME}. Without ids it gives ["NAME","SAMACCOUNT_NAME"].
			String[] columnValues = tableColumnName.split(",");
			if (!isIdNeeded) {
				columns = JSONUtil.listToJSONArray(Arrays.asList(columnValues));
			} else {
				int colId = 0;
				for (String col : columnValues) {
					JSONObject json = new JSONObject();
					colId++;
					json.put("id", colId);
					json.put("value", col);
					columns.put(json);
				}
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return columns;
	}

	/**
	 * <strong>This method is used to save mapping configuration details</strong>
	 * 
	 * @param configObj    {@link JSONObject}
	 * @param resultEntity {@link JSONObject}
	 * @return resultEntity {@link JSONObject}
	 */
	public static JSONObject saveMappingConfiguration(JSONObject configObj, JSONObject resultEntity) {
		// Creates a mapping configuration row with a generated MAPPING_ID, plus one detail row for
		// each user of each selected domain. Users already covered by a user-specified identifier
		// with the same key and target are skipped. All rows are stored together, and when old
		// events apply a background search for matching anomalies is started. status becomes true
		// once the rows are stored and the search has been started, before that search finishes.
		resultEntity.put("status", false);
		try {
			LogWriter.GENERAL.info("saveMappingConfiguration method calls and inputParams->" + configObj.toString());
			// updateUIMTable runs before the write, and reloadUIMConfigurationDetails runs in
			// finally, so UIMProcessor is told about the change even when saving fails.
			UIMProcessor.getInstance().updateUIMTable();
			DataObject dob = new WritableDataObject();
			long targetAttributeId = configObj.getLong("TARGET_ATTRIBUTE_COLUMN_ID");
			int targetAccountId = configObj.getInt("TARGET_ACCOUNT_ID");
			String sourceAttributeKey = configObj.getString("SOURCE_ATTRIBUTE_KEY");
			boolean appliedToOldEvents = configObj.getBoolean("IS_OLD_EVENTS_APPLIED");
			Row row = new Row("UEBAUIMConfiguration");
			// generateValues assigns MAPPING_ID before the row is stored, so the id can be put
			// into the detail rows built below.
			DataAccess.generateValues(row);
			setUIMConfigurationTableValues(row, targetAccountId, targetAttributeId, appliedToOldEvents,
					sourceAttributeKey, configObj.getString("MAPPING_NAME"), configObj.getInt("SOURCE_ACCOUNT_ID"), false);
			dob.addRow(row);
			List<Long> domainIdsList = JSONUtil.arrayToListOfLong(configObj.getJSONArray("domainIds"));
			Map<String, List<Object>> entityIdentifierMap = new HashMap<>();
			Set<Object> existingEntityIds = getIdentifierExistingEntityList(sourceAttributeKey, targetAccountId,
					targetAttributeId);
			Object uimConfigId = row.get("MAPPING_ID");
			// entityIdentifierMap (lower-cased identifier value to entity ids) is only filled when
			// old events apply. It is the input of the anomaly search.
			createIdentifierDomainUsersMapping(dob, domainIdsList, uimConfigId, entityIdentifierMap, appliedToOldEvents,
					sourceAttributeKey, existingEntityIds, null);
			// The anomaly search only runs after this add succeeds. An exception here skips the
			// search and leaves status false.
			DataAccess.add(dob);
			if (appliedToOldEvents) {
				fetchAnomalyIdsFromESAndUpdateCount(entityIdentifierMap, targetAttributeId, targetAccountId, dob,
						uimConfigId);
			}
			resultEntity.put("status", true);
		} catch (Exception ex) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
		} finally {
			try {
				UIMProcessor.getInstance().reloadUIMConfigurationDetails();
			} catch (Exception e) {
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			}
		}
		return resultEntity;
	}

	/**
	 * Copies the settings into a configuration row and stamps MAPPING_CREATION_TIME with the
	 * current time. Updating an existing row through this method therefore also resets its
	 * creation time, which moves the start of its anomaly window when old events are not applied.
	 */
	private static void setUIMConfigurationTableValues(Row row, int targetAccountId, long targetAttributeId,
			boolean appliedToOldEvents, String sourceAttributeKey, String mappingName, int sourceAccountId,
			boolean isUserSpecified) {
		try {
			row.set("MAPPING_NAME", mappingName);
			row.set("TARGET_ACCOUNT_ID", Integer.valueOf(targetAccountId));
			row.set("SOURCE_ACCOUNT_ID", Integer.valueOf(sourceAccountId));
			row.set("TARGET_ATTRIBUTE_COLUMN_ID", Long.valueOf(targetAttributeId));
			row.set("IS_OLD_EVENTS_APPLIED", Boolean.valueOf(appliedToOldEvents));
			row.set("SOURCE_ATTRIBUTE_KEY", sourceAttributeKey);
			row.set("MAPPING_CREATION_TIME", Long.valueOf(System.currentTimeMillis()));
			row.set("IS_USER_SPECIFIED_IDENTIFIER", Boolean.valueOf(isUserSpecified));
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Adds a UEBAUIMDetails row for each user of each listed domain whose entity id is not in
	 * existingEntityIds, with the identifier value computed from sourceAttributeKey. Users come
	 * from identifierDobInput when it is given, and otherwise from getDomainUsers for these
	 * domains. When old events apply, each new row's value and entity are also added to
	 * entityIdentifierMap for the anomaly search.
	 */
	private static void createIdentifierDomainUsersMapping(DataObject dob, List<Long> domainIdsList,
			Object uimConfigId, Map<String, List<Object>> entityIdentifierMap, boolean appliedToOldEvents,
			String sourceAttributeKey, Set<Object> existingEntityIds, DataObject identifierDobInput) {
		try {
			DataObject identifierDob = identifierDobInput;
			// updateMappingConfiguration can pass the users it already loaded;
			// saveMappingConfiguration passes null, so users are loaded here.
			if (identifierDobInput == null) {
				identifierDob = getDomainUsers(domainIdsList);
			}
			for (Long domainId : domainIdsList) {
				String tableName = "UEBAADUserDetails_" + domainId;
				Iterator rowIterator = identifierDob.getRows(tableName);
				while (rowIterator.hasNext()) {
					Row row = (Row) rowIterator.next();
					Object entityId = row.get("ENTITY_ID");
					if (!existingEntityIds.contains(entityId)) {
						Row identifierRow = new Row("UEBAUIMDetails");
						identifierRow.set("ENTITY_ID", entityId);
						identifierRow.set("IDENTIFIER_ID", uimConfigId);
						identifierRow.set("DOMAIN_ID", domainId);
						String sourceIdentifierKeyValue = getIdentifierValue(sourceAttributeKey, row);
						identifierRow.set("IDENTIFIER_VALUE", sourceIdentifierKeyValue);
						dob.addRow(identifierRow);
						if (appliedToOldEvents) {
							loadEntityIdentifierDetails(entityIdentifierMap, sourceIdentifierKeyValue,
									row.get("ENTITY_ID"));
						}
					}
				}
			}
		} catch (Exception ex) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
		}
	}

	/**
	 * Returns the entity ids that already have a user-specified identifier with the same source
	 * key, target account and target column. saveMappingConfiguration and
	 * updateMappingConfiguration leave these users out of their detail rows. On error an empty set
	 * is returned, so no user is excluded.
	 */
	private static Set<Object> getIdentifierExistingEntityList(String sourceAttributeKey, int targetAccountId,
			long targetAttributeId) {
		Set<Object> entityIds = new HashSet<>();
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAUIMConfiguration"));
			query.addSelectColumn(Column.getColumn("UEBAUIMConfiguration", "MAPPING_ID"));
			query.addSelectColumn(Column.getColumn("UEBAUIMDetails", "ENTITY_ID"));
			query.addSelectColumn(Column.getColumn("UEBAUIMDetails", "IDENTIFIER_ID"));
			query.addJoin(new Join("UEBAUIMConfiguration", "UEBAUIMDetails", new String[] { "MAPPING_ID" },
					new String[] { "IDENTIFIER_ID" }, 2));
			Criteria criteria = new Criteria(Column.getColumn("UEBAUIMConfiguration", "IS_USER_SPECIFIED_IDENTIFIER"),
					Boolean.valueOf(true), 0);
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAUIMConfiguration", "SOURCE_ATTRIBUTE_KEY"),
					sourceAttributeKey, 0, false));
			criteria = criteria
					.and(new Criteria(Column.getColumn("UEBAUIMConfiguration", "TARGET_ACCOUNT_ID"), Integer.valueOf(targetAccountId), 0));
			criteria = criteria.and(
					new Criteria(Column.getColumn("UEBAUIMConfiguration", "TARGET_ATTRIBUTE_COLUMN_ID"), Long.valueOf(targetAttributeId), 0));
			query.setCriteria(criteria);
			DataObject dob = CommonUtil.getPersistence().get(query);
			if (!dob.isEmpty()) {
				Iterator rowIterator = dob.getRows("UEBAUIMDetails");
				while (rowIterator.hasNext()) {
					Row row = (Row) rowIterator.next();
					entityIds.add(row.get("ENTITY_ID"));
				}
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return entityIds;
	}

	/**
	 * Searches for anomalies where at least one target column holds one of the identifier values,
	 * where the category or a sub-category matches (the category is skipped for custom reports),
	 * and where UEBA_ENTITY_TYPE is 0. Results are sorted by TIME in descending order.
	 */
	private static ESRetriever esQueryBuilder(List<String> identifierValuesList, int targetAccountId,
			List<Long> subCategoryList, Set<String> subCategoryColumns) {
		ESRetriever esRetriever = new ESRetriever("ueba_anomalies_*");
		try {
			BoolQueryBuilder boolFilterQueryBuilderWrapper = new BoolQueryBuilder();
			BoolQueryBuilder boolFilterQueryBuilder = new BoolQueryBuilder();
			// Each target column adds one terms clause over all identifier values, so a hit needs
			// one value in one column.
			for (String columnName : subCategoryColumns) {
				boolFilterQueryBuilder = boolFilterQueryBuilder
						.should(ESQueryUtil.getTermsQueryBuilder(columnName, identifierValuesList));
			}
			boolFilterQueryBuilderWrapper.must(boolFilterQueryBuilder);
			BoolQueryBuilder boolFilterQueryBuilderInner = new BoolQueryBuilder();
			if (targetAccountId != UVHConstants.get("CATEGORY_CUSTOM_REPORT").intValue()) {
				boolFilterQueryBuilderInner.should(ESQueryUtil.getTermQueryBuilder("UEBA_CATEGORY_ID", targetAccountId));
			}
			boolFilterQueryBuilderInner.should(ESQueryUtil.getTermsQueryBuilder("UEBA_SUB_CATEGORY_ID", subCategoryList));
			boolFilterQueryBuilderWrapper.must(boolFilterQueryBuilderInner);
			boolFilterQueryBuilderWrapper.must(ESQueryUtil.getTermQueryBuilder("UEBA_ENTITY_TYPE", 0));
			esRetriever.setQuery(boolFilterQueryBuilderWrapper);
			esRetriever.addSortField("TIME", false);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return esRetriever;
	}

	/**
	 * Runs the anomaly search for a single identifier value and entity. The value is lower-cased,
	 * the same way map keys are compared with hit values. isThreadNeeded true runs the search on a
	 * new thread with IS_MAPPING_USER true; false runs it inline with the given isMappingUser.
	 */
	public static void fetchAnomalyIdsFromESAndUpdateCount(String identifierValue, long entityId,
			long targetAttributeId, int targetAccountId, DataObject dob, Long uimConfigId, boolean isThreadNeeded,
			boolean isMappingUser) {
		try {
			Map<String, List<Object>> entityIdentifierMap = new HashMap<>();
			List<Object> entityIds = new ArrayList<>();
			entityIds.add(Long.valueOf(entityId));
			entityIdentifierMap.put(identifierValue.toLowerCase(), entityIds);
			if (isThreadNeeded) {
				fetchAnomalyIdsFromESAndUpdateCount(entityIdentifierMap, targetAttributeId, targetAccountId, dob, uimConfigId);
			} else {
				fetchAnomalyIdsAndUpdateCount(entityIdentifierMap, targetAttributeId, targetAccountId, dob, uimConfigId,
						isMappingUser);
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Starts the anomaly search on a new thread and returns at once. synchronized only covers
	 * creating and starting the thread; the searches themselves run in their own threads without
	 * this lock. Each caller stores dob before handing it over.
	 */
	private static synchronized void fetchAnomalyIdsFromESAndUpdateCount(Map<String, List<Object>> entityIdentifierMap,
			long targetAttributeId, int accountId, DataObject dob, Object uimConfigId) {
		try {
			Thread currentThread = new Thread(() -> {
				LogWriter.GENERAL.info("Fetch events for mapping configuration mappingId->" + uimConfigId);
				try {
					fetchAnomalyIdsAndUpdateCount(entityIdentifierMap, targetAttributeId, accountId, dob, uimConfigId,
							true);
				} catch (Exception e) {
					LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
				}
				LogWriter.GENERAL.info("Fetch events completed for mapping configuration mappingId->" + uimConfigId);
			});
			currentThread.start();
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Finds anomalies whose target columns hold one of the identifier values and turns them into
	 * links. For each hit of a non-AD entity and each target column present, the count under the
	 * key entityId_value goes up by one, and the AD ids for that value are attached. Hits already
	 * listed in UIMProcessor's anomaliesList and hits from a configured AD domain are skipped. The
	 * links are then added or updated in dob and written with DataAccess.update. An empty map does
	 * nothing.
	 */
	private static void fetchAnomalyIdsAndUpdateCount(Map<String, List<Object>> entityIdentifierMap,
			long targetAttributeId, int accountId, DataObject dob, Object uimConfigId, boolean isMappingUser) {
		try {
			if (!entityIdentifierMap.isEmpty()) {
				ESUtil.restoreIndex(0L, System.currentTimeMillis());
				List<Long> subCategoryList = new ArrayList<>();
				// subCategoryList is passed in for getColumnNamesFromId to fill, and is then used
				// by the query builder.
				Set<String> subCategoryColumns = ReportUtil.getColumnNamesFromId(Long.valueOf(targetAttributeId), accountId,
						subCategoryList);
				List<String> identifierValuesList = new ArrayList<>(entityIdentifierMap.keySet());
				ESRetriever esRetriever = esQueryBuilder(identifierValuesList, accountId, subCategoryList,
						subCategoryColumns);
				List<SearchHit> searchHits = esRetriever.executeAndRetrieveHits();
				// Holds the configured domain names in lower case, in all three spellings, for the
				// skip checks below.
				Set<String> adDomainNames = getAllADDomainNames();
				Map<String, JSONObject> entityAnomalyCount = new HashMap<>();
				boolean isContinue = false;
				String domainValue = "";
				String colValue = "";
				UIMProcessor uimProcessor = UIMProcessor.getInstance();
				for (SearchHit hit : searchHits) {
					isContinue = false;
					Map<String, Object> docSource = hit.getSourceAsMap();
					// Hits already listed in UIMProcessor's anomaliesList are skipped. Hit ids are
					// parsed as longs for this check.
					if (uimProcessor.anomaliesList != null && !uimProcessor.anomaliesList.isEmpty()
							&& uimProcessor.anomaliesList.contains(Long.parseLong(hit.getId()))) {
						continue;
					}
					// skip events whose domain belongs to a configured AD domain
					for (String domainColumn : EventUserMapping.DOMAIN_ALIASES) {
						Object userDomainValue = docSource.getOrDefault(domainColumn, null);
						if (userDomainValue != null && !userDomainValue.toString().isEmpty()
								&& !userDomainValue.equals("null")
								&& adDomainNames.contains(userDomainValue.toString().toLowerCase())) {
							isContinue = true;
							break;
						}
					}
					if (!isContinue) {
						// UEBA_ENTITY_NAME is cut at the first backslash and compared in lower
						// case. Example: CORP\jdoe gives corp, while a name without a backslash is
						// compared whole.
						if (docSource.containsKey("UEBA_ENTITY_NAME")) {
							domainValue = docSource.get("UEBA_ENTITY_NAME").toString().toLowerCase();
							domainValue = domainValue.contains("\\")
									? domainValue.substring(0, domainValue.indexOf("\\"))
									: domainValue;
						}
						if (!adDomainNames.contains(domainValue)) {
							long entityId = Long.parseLong(docSource.get("UEBA_ENTITY_ID").toString());
							for (String colName : subCategoryColumns) {
								if (docSource.containsKey(colName)) {
									// Column values are lower-cased so they match the lower-cased
									// identifier keys.
									colValue = docSource.get(colName).toString().toLowerCase();
									JSONObject json = entityAnomalyCount
											.getOrDefault(entityId + "_" + colValue, new JSONObject());
									// Example: entity 42 with value JDoe in two hits gives key
									// 42_jdoe with ANOMALY_COUNT 2. ADUserIds is taken once, from
									// entityIdentifierMap under jdoe.
									json.put("ANOMALY_COUNT", json.optLong("ANOMALY_COUNT", 0L) + 1L);
									if (!json.has("ADUserIds")) {
										json.put("ADUserIds", entityIdentifierMap.get(colValue));
									}
									entityAnomalyCount.put(entityId + "_" + colValue, json);
								}
							}
						}
					}
				}
				// isMappingUser sets the IS_MAPPING_USER flag of new links; the thread path passes
				// true.
				addMappingForADAndUniqueEntity(dob, entityAnomalyCount, uimConfigId, isMappingUser);
				// dob is the caller's data object, which is already stored; this update writes the
				// links that were added or changed.
				DataAccess.update(dob);
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Returns the unique-side entity ids of every approved link. addMappingForADAndUniqueEntity
	 * uses them to create links of already approved entities as rejected.
	 */
	private static List<Long> getVerifiedUniqueEntities() {
		List<Long> verifiedUniqueEntities = new ArrayList<>();
		DataSet ds = null;
		Connection connection = null;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAUniqueEntityADEntityMapping"));
			query.addSelectColumn(Column.getColumn("UEBAUniqueEntityADEntityMapping", "ENTITY_ID"));
			query.setCriteria(new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "IS_APPROVED"),
					Boolean.valueOf(true), 0));
			connection = RelationalAPI.getInstance().getConnection();
			ds = RelationalAPI.getInstance().executeQuery(query, connection);
			while (ds.next()) {
				verifiedUniqueEntities.add(ds.getAsLong("ENTITY_ID"));
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		} finally {
			DBUtil.closeDataSetAndConnection(ds, connection);
		}
		return verifiedUniqueEntities;
	}

	/**
	 * Each configured domain adds its name, DNS name and flat name, lower-cased, to one set.
	 */
	private static Set<String> getAllADDomainNames() {
		Set<String> adDomainNames = new HashSet<>();
		DataSet ds = null;
		Connection connection = null;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("ADSDomainConfiguration"));
			query.addSelectColumn(Column.getColumn("ADSDomainConfiguration", "DOMAIN_NAME"));
			query.addSelectColumn(Column.getColumn("ADSDomainConfiguration", "DOMAIN_DNS_NAME"));
			query.addSelectColumn(Column.getColumn("ADSDomainConfiguration", "DOMAIN_FLAT_NAME"));
			connection = RelationalAPI.getInstance().getConnection();
			ds = RelationalAPI.getInstance().executeQuery(query, connection);
			while (ds.next()) {
				adDomainNames.add(ds.getAsString("DOMAIN_NAME").toLowerCase());
				adDomainNames.add(ds.getAsString("DOMAIN_DNS_NAME").toLowerCase());
				adDomainNames.add(ds.getAsString("DOMAIN_FLAT_NAME").toLowerCase());
			}
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		} finally {
			DBUtil.closeDataSetAndConnection(ds, connection);
		}
		return adDomainNames;
	}

	/**
	 * Add given entityId to entityIdentifierValueMap with centralizeIdentifierValue as key, It Will be used for get Anomalies count from ElasticSearch
	 * @param entityIdentifierValueMap - map with key = centralizeIdentifierValue, value = List of entityIds in String
	 * @param centralizeIdentifierValue
	 * @param entityId
	 */
	private static void loadEntityIdentifierDetails(Map<String, List<Object>> entityIdentifierValueMap, String centralizeIdentifierValue, Object entityId)
	{
		try
		{
			// Example: values "JDoe" and then "jdoe" for entities 7 and 9 both end up under the
			// key jdoe as [7, 9].
			List<Object> entityIds = entityIdentifierValueMap.get(centralizeIdentifierValue.toLowerCase());	//No I18N
			if(entityIds == null)
			{
				entityIds = new ArrayList<>();
			}
			entityIds.add(entityId);
			entityIdentifierValueMap.put(centralizeIdentifierValue.toLowerCase(), entityIds);	//No I18N
		}
		catch(Exception ex)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
		}
	}
	
	/**
	 * Wraps the id in a one-element array for getUserIdentifierDetailsFromMappingIds.
	 */
	private static DataObject getUserIdentifierDetailsFromMappingId(Object mappingId)
	{
		return getUserIdentifierDetailsFromMappingIds(new JSONArray().put(mappingId));
	}
	
	/**
	 * Loads configurations with all their detail rows, plus the links that match a detail row on
	 * both AD entity and identifier, into one DataObject. The update, delete and enable methods
	 * edit that object in place and then store it. If the query fails, an empty WritableDataObject
	 * is returned.
	 */
	private static DataObject getUserIdentifierDetailsFromMappingIds(JSONArray mappingIds)
	{
		DataObject dataObject = new WritableDataObject();
		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAUIMConfiguration"));	//No I18N
			query.addSelectColumn(Column.getColumn("UEBAUIMConfiguration", "*"));	//No I18N
			query.addSelectColumn(Column.getColumn("UEBAUIMDetails", "*"));	//No I18N
			query.addSelectColumn(Column.getColumn("UEBAUniqueEntityADEntityMapping", "*"));	//No I18N

			query.addJoin(new Join("UEBAUIMConfiguration", "UEBAUIMDetails", new String[]{"MAPPING_ID"}, new String[]{"IDENTIFIER_ID"}, 2));	//No I18N
			Criteria criteria = new Criteria(Column.getColumn("UEBAUIMDetails", "ENTITY_ID"), Column.getColumn("UEBAUniqueEntityADEntityMapping", "AD_ENTITY_ID"), 0);	//No I18N
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAUIMDetails", "IDENTIFIER_ID"), Column.getColumn("UEBAUniqueEntityADEntityMapping", "IDENTIFIER_ID"), 0));	//No I18N
			query.addJoin(new Join("UEBAUIMDetails", "UEBAUniqueEntityADEntityMapping", criteria, 1));	//No I18N

			criteria = new Criteria(Column.getColumn("UEBAUIMConfiguration", "MAPPING_ID"), JSONUtil.toLongArray(mappingIds), 8);	//No I18N
			query.setCriteria(criteria);
			dataObject = CommonUtil.getPersistence().get(query);
		}
		catch(Exception ex)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
		}
		return dataObject;
	}

	/**
	 * Updating existing user  identifier detail in database
	 * @param mappingDetails
	 * @param returnObject
	 */
	public static JSONObject updateMappingConfiguration(JSONObject mappingDetails, JSONObject returnObject)
	{
		// Applies edits to a mapping configuration in stages on one loaded DataObject, which is
		// stored at the end. It renames the configuration. For domains no longer selected, users
		// with an approved link move to a new user-specified copy and the rest are deleted. When
		// the identifier settings or the old-events flag changed, the remaining users' rows and
		// links are reworked. Detail rows are added for newly selected domains, and when old
		// events apply the anomaly search starts.
		returnObject.put("status", false);	//No I18N
		try
		{
			LogWriter.GENERAL.info("updateMappingConfiguration method calls and inputParams->"+mappingDetails.toString());	//No I18N
			UIMProcessor.getInstance().updateUIMTable();
			Object mappingId = mappingDetails.get("MAPPING_ID");
			DataObject dataObject = getUserIdentifierDetailsFromMappingId(mappingId);
			int targetAccountId = mappingDetails.getInt("TARGET_ACCOUNT_ID");
			long targetColumnId = mappingDetails.getLong("TARGET_ATTRIBUTE_COLUMN_ID");
			boolean isOldEventsApplied = mappingDetails.getBoolean("IS_OLD_EVENTS_APPLIED");
			String sourceAttributeKey = mappingDetails.getString("SOURCE_ATTRIBUTE_KEY");

			/*
			 * Update UEBAUIMConfiguration table related to mappingId
			 */
			Row row = dataObject.getRow("UEBAUIMConfiguration");	//No I18N
			row.set("MAPPING_NAME", mappingDetails.getString("MAPPING_NAME"));	//No I18N
			// The change flags are computed against the stored row before any of its fields are
			// overwritten below, with the stored IS_OLD_EVENTS_APPLIED passed in for comparison.
			JSONObject mappingParams = processMappingParams(row, mappingDetails, Boolean.parseBoolean(row.get("IS_OLD_EVENTS_APPLIED").toString()));	//No I18N

			/*
			 * Fetch entityIds and verified user's entity and mapping id from entityId
			 */
			Object newMapperId = null;
			DataObject domainDataObject = null;
			List<Long> domainIds = JSONUtil.arrayToListOfLong(mappingDetails.getJSONArray("domainIds"));	//No I18N
			// Selects detail rows of this configuration outside the new domain list. Each of them
			// is either moved to the new copy below or deleted.
			Criteria criteria = new Criteria(Column.getColumn("UEBAUIMDetails", "DOMAIN_ID"), domainIds.toArray(), 9);	//No I18N
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAUIMDetails", "IDENTIFIER_ID"), mappingId, 0));	//No I18N
			Iterator iterator = dataObject.getRows("UEBAUIMDetails", criteria);	//No I18N
			List<Row> entityRows = new ArrayList<>();
			while(iterator.hasNext())
			{
				Row entityRow = (Row) iterator.next();
				Criteria entityCriteria = new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "AD_ENTITY_ID"), entityRow.get("ENTITY_ID"), 0);	//No I18N
				entityCriteria = entityCriteria.and(new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "IS_APPROVED"), true, 0));	//No I18N
				Iterator mappingIterator = dataObject.getRows("UEBAUniqueEntityADEntityMapping", entityCriteria);	//No I18N
				Row mappingRow = null;
				while(mappingIterator.hasNext())
				{
					mappingRow = (Row) mappingIterator.next();	//Assuming only 1 mapping for an entity against verified mapping
					// newMapperId is created on first use, at most once per call, and shared by
					// every moved link, including those moved in the identifier-change stage
					// below.
					if(newMapperId == null)
					{
						newMapperId = addNewIdentifierFromExistingMapping(dataObject);
					}
					mappingRow.set("IDENTIFIER_ID", newMapperId);
					dataObject.updateRow(mappingRow);
				}

				/*
				 * Verified mapping was moved to the new identifier, so move the entity and its unverified mappings as well
				 */
				if(mappingRow != null)
				{
					entityRow.set("IDENTIFIER_ID", newMapperId);
					dataObject.updateRow(entityRow);
					updateNewMappingIdForUnverifiedUniqueUsersMapping(dataObject, newMapperId, entityRow.get("ENTITY_ID"));	//For unverified user entity if More than one mapping
				}

				/*
				 * No verified mapping for this entity, so it is deleted below along with its mappings
				 */
				else
				{
					entityRows.add(entityRow);
				}
			}
			
			/*
			 * Delete entities of removed domains that have no verified mapping
			 */
			for(Row entity : entityRows)
			{
				// Deleting a user's detail row also deletes every link of that AD user in the
				// loaded data, whatever their approval state.
				dataObject.deleteRow(entity);
				dataObject.deleteRows("UEBAUniqueEntityADEntityMapping", new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "AD_ENTITY_ID"), entity.get("ENTITY_ID"), 0));	//No I18N
			}

			/*
			 * Fetch already existing user identifier entity
			 */
			Set<Object> alreadyExistingEntityList = getIdentifierExistingEntityList(sourceAttributeKey, targetAccountId, targetColumnId);
			// alreadyExistingEntityList above is computed with the new key and target, so users
			// who now share settings with a user-specified identifier lose their row below.
			boolean isIdentifierChanged = mappingParams.getBoolean("isIdentifierChanged");	//No I18N
			boolean isOldEventsAppliedChanged = mappingParams.getBoolean("isOldEventsAppliedChanged");	//No I18N
			Map<String, List<Object>> entityIdentifierValueMap = new HashMap<>();
			if(isIdentifierChanged || isOldEventsAppliedChanged)
			{
				// Selects rows of the kept domains. Each domain seen here is removed from
				// domainIds, so afterwards domainIds lists the domains that had no detail row.
				criteria = new Criteria(Column.getColumn("UEBAUIMDetails", "DOMAIN_ID"), domainIds.toArray(), 8);	//No I18N
				iterator = dataObject.getRows("UEBAUIMDetails", criteria);	//No I18N		
				
				/**
				 * fetch domain users for updating mapping 
				 */
				domainDataObject = getDomainUsers(domainIds);
				
				/*
				 * Update remaining identifier's details, only when there is change in target column id OR Ignore Old Events updated
				 * 
				 * Senario1 : identifier change :- existing verified users' mappings are moved to a new identifier that keeps the previous settings,
				 * and the identifier value of each entity is recomputed from the domain users.
				 * 
				 * Senario2 : old events applied change : when old events applied is marked as false, we make all existing verified user's anomalies as approved by making their anomaly count as zero. 
				 */
				entityRows = new ArrayList<>();
				while(iterator.hasNext())
				{
					Row entityRow = (Row) iterator.next();
					long domainId = Long.parseLong(entityRow.get("DOMAIN_ID").toString());	//No I18N
					Object entityId = entityRow.get("ENTITY_ID");	//No I18N
					// The boxed long goes to remove(Object), which removes that domain id value,
					// not an index. Later rows of the same domain find nothing to remove.
					domainIds.remove(domainId);
					boolean isEntityCreated = false;
					List<Row> mappingRows = new ArrayList<>();
					String identifierValue = entityRow.get("IDENTIFIER_VALUE").toString();	//No I18N
					if(isIdentifierChanged)
					{
						Criteria entityCriteria = new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "AD_ENTITY_ID"), entityId, 0);	//No I18N
						// approvedRow decides how each of the user's links is treated. With an
						// approved link, all links move to the new copy, together with a duplicate
						// detail row. Without one, all links are collected for deletion.
						Row approvedRow = dataObject.getRow("UEBAUniqueEntityADEntityMapping", entityCriteria.and(new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "IS_APPROVED"), true, 0)));	//No I18N
						
								
						Iterator mappingIterator = dataObject.getRows("UEBAUniqueEntityADEntityMapping", entityCriteria);	//No I18N
						while(mappingIterator.hasNext())
						{
							Row mappingRow = (Row) mappingIterator.next();
							if(approvedRow != null)
							{
								if(!isEntityCreated)
								{
									if(newMapperId == null)
									{
										newMapperId = addNewIdentifierFromExistingMapping(dataObject);
									}
									Row newRow = new Row("UEBAUIMDetails");	//No I18N
									newRow.set("IDENTIFIER_ID", newMapperId);	//No I18N
									newRow.set("ENTITY_ID", entityId);	//No I18N
									newRow.set("DOMAIN_ID", domainId);	//No I18N
									newRow.set("MANUAL_TARGET_ACCOUNT_VALUE", entityRow.get("MANUAL_TARGET_ACCOUNT_VALUE"));	//No I18N
									newRow.set("IDENTIFIER_VALUE", entityRow.get("IDENTIFIER_VALUE"));	//No I18N
									dataObject.addRow(newRow);
									isEntityCreated = true;
								}
								mappingRow.set("IDENTIFIER_ID", newMapperId);	//No I18N
								dataObject.updateRow(mappingRow);
							}
							else
							{
								mappingRows.add(mappingRow);
							}
						}
						// The value is recomputed from the user's AD row with the new source key
						// and stored on the kept detail row, while the copied row keeps the old
						// value.
						Criteria filterByEntityId = new Criteria(Column.getColumn("UEBAADUserDetails_"+domainId, "ENTITY_ID"), entityId, 0);	//No I18N
						Row adRow = domainDataObject.getRow("UEBAADUserDetails_"+domainId, filterByEntityId);	//No I18N
						identifierValue = getIdentifierValue(sourceAttributeKey, adRow);
						entityRow.set("IDENTIFIER_VALUE", identifierValue);	//No I18N
					}
					else if(!isOldEventsApplied)
					{
						// Reached only without an identifier change, so the old-events flag has
						// changed. Switching old events off sets approved links' counts to zero
						// and collects pending links for deletion; switching them on leaves links
						// unchanged here.
						Criteria entityCriteria = new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "AD_ENTITY_ID"), entityId, 0);	//No I18N
						Iterator mappingIterator = dataObject.getRows("UEBAUniqueEntityADEntityMapping", entityCriteria);	//No I18N
						while(mappingIterator.hasNext())
						{
							Row mappingRow = (Row) mappingIterator.next();
							if(Boolean.parseBoolean(mappingRow.get("IS_APPROVED").toString()))	//No I18N
							{
								mappingRow.set("ANOMALY_COUNT", 0);
								dataObject.updateRow(mappingRow);
							}
							else
							{
								mappingRows.add(mappingRow);	
							}
						}
					}
					// The manual target value is cleared on each reworked detail row.
					entityRow.set("MANUAL_TARGET_ACCOUNT_VALUE", null);	//No I18N
					dataObject.updateRow(entityRow);
					// Users already covered by a user-specified identifier lose their detail row.
					// Other users feed the anomaly search when old events apply.
					if(alreadyExistingEntityList.contains(entityId))
					{
						entityRows.add(entityRow);
					}
					else if(isOldEventsApplied)
					{
						loadEntityIdentifierDetails(entityIdentifierValueMap, identifierValue, entityId);
					}
					for(Row entity : mappingRows)
					{
						dataObject.deleteRow(entity);
					}
				}
				if(isIdentifierChanged)
				{
					// New settings are written only after the loop. The copy made by
					// addNewIdentifierFromExistingMapping takes its settings from the first
					// configuration row, so they must still hold the old values when it runs; only
					// the name had already been changed.
					row.set("TARGET_ACCOUNT_ID", targetAccountId);	//No I18N
					row.set("TARGET_ATTRIBUTE_COLUMN_ID", targetColumnId);	//No I18N
					row.set("SOURCE_ATTRIBUTE_KEY", sourceAttributeKey);	//No I18N
				}
				for(Row entity : entityRows)
				{
					dataObject.deleteRow(entity);
				}
				// A new creation time moves the start of the anomaly window for configurations
				// that do not apply old events.
				row.set("MAPPING_CREATION_TIME", System.currentTimeMillis());	//No I18N
			}
			
			/*
			 * Updating is old events applied
			 */
			row.set("IS_OLD_EVENTS_APPLIED", isOldEventsApplied);	//No I18N
			// IS_OLD_EVENTS_APPLIED is written in every case, even when no stage above ran.
			dataObject.updateRow(row);
			
			// A domain counts as new when the loaded data has no detail row with that DOMAIN_ID.
			// Duplicate ids in the request are added once.
			List<Long> newDomainIds = new ArrayList<>();
			for(Long domainId : domainIds)
			{
				row = dataObject.getRow("UEBAUIMDetails",new Criteria(Column.getColumn("UEBAUIMDetails", "DOMAIN_ID"), domainId, 0));	//No I18N
				if(row == null && !newDomainIds.contains(domainId))
				{
					newDomainIds.add(domainId);
				}
			}
			// domainDataObject is null unless the change stage ran, and then
			// createIdentifierDomainUsersMapping loads the users itself. Passing mappingId adds
			// the new rows under the edited configuration, not under the copy.
			createIdentifierDomainUsersMapping(dataObject, newDomainIds, mappingId, entityIdentifierValueMap, isOldEventsApplied, sourceAttributeKey, alreadyExistingEntityList,domainDataObject);
			DataAccess.update(dataObject);
			
			/*
			 * Update anomaly counts from ES for the collected entities when old events are applied
			 */
			if(isOldEventsApplied)
			{
				// Runs after the data is stored, and the thread receives the same dataObject.
				fetchAnomalyIdsFromESAndUpdateCount(entityIdentifierValueMap, targetColumnId, targetAccountId, dataObject, mappingId);
			}
			returnObject.put("status", true);	//No I18N
		}
		catch(Exception ex)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
		}
		finally
		{
			try
			{
				UIMProcessor.getInstance().reloadUIMConfigurationDetails();
			}
			catch(Exception ex)
			{
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
			}
		}
		return returnObject;
	}

	/**
	 * Point the unverified mappings of the given entity to the new mapping id
	 * @param dataObject
	 * @param newMappingId
	 * @param adEntityId
	 */
	private static void updateNewMappingIdForUnverifiedUniqueUsersMapping(DataObject dataObject, Object newMappingId, Object adEntityId) {
		try {
			// Moves this AD user's links that are not approved to the new configuration id within
			// the loaded data. Nothing is stored here.
			Criteria entityCriteria = new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "AD_ENTITY_ID"), adEntityId, 0);	//No I18N
			entityCriteria = entityCriteria.and(new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "IS_APPROVED"), false, 0));	//No I18N
			Iterator mappingIterator = dataObject.getRows("UEBAUniqueEntityADEntityMapping", entityCriteria);	//No I18N
			while(mappingIterator.hasNext())
			{
				Row mappingRow = (Row) mappingIterator.next();
				mappingRow.set("IDENTIFIER_ID", newMappingId);	//No I18N
				dataObject.updateRow(mappingRow);
			}
		}
		catch(Exception ex)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
		}	
	}

	/**
	 * 
	 * @param domainIdsList
	 * @return - returns dataobject after combining all selected domains from users table
	 */
	
	private static DataObject getDomainUsers(List domainIdsList)
	{
		DataObject dataObject = null;
		try
		{
			// Builds one query joining UEBAUniqueEntitiesTable to each existing per-domain AD
			// table. It selects the name, account, GUID, email and deletion columns, with the
			// IS_DELETED false conditions merged by combineCriteriaByOR. Rows come back under each
			// domain table's name, which is how callers read them. Domains without a table are
			// left out, and null is returned if loading fails.
			SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAUniqueEntitiesTable"));	//No I18N
			query.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_ID"));	//No I18N
			query.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_NAME"));	//No I18N
			Criteria domainCriteria = null;
			for(Object domainId : domainIdsList)
			{
				String adDomainTableName = "UEBAADUserDetails_"+domainId;
				if(DBUtil.isTableExists(adDomainTableName))
				{
					query.addSelectColumn(Column.getColumn(adDomainTableName, "OBJECT_GUID"));	//No I18N
					query.addSelectColumn(Column.getColumn(adDomainTableName, "ENTITY_ID"));	//No I18N
					query.addSelectColumn(Column.getColumn(adDomainTableName, "NAME"));	//No I18N
					query.addSelectColumn(Column.getColumn(adDomainTableName, "USERPRINCIPAL_NAME"));	//No I18N
					query.addSelectColumn(Column.getColumn(adDomainTableName, "SAMACCOUNT_NAME"));	//No I18N
					query.addSelectColumn(Column.getColumn(adDomainTableName, "DISPLAY_NAME"));	//No I18N
					query.addSelectColumn(Column.getColumn(adDomainTableName, "DISTINGUISHED_NAME"));	//No I18N
					query.addSelectColumn(Column.getColumn(adDomainTableName, "EMAIL_ID"));	//No I18N
					query.addSelectColumn(Column.getColumn(adDomainTableName, "IS_DELETED"));	//No I18N
					domainCriteria = DBUtil.combineCriteriaByOR(domainCriteria, new Criteria(Column.getColumn(adDomainTableName, "IS_DELETED"), false, 0));	//No I18N
					query.addJoin(new Join("UEBAUniqueEntitiesTable",adDomainTableName,new String[]{"ENTITY_ID"},new String[]{"ENTITY_ID"}, 1));	//No I18N
				}
			}
			if(domainCriteria != null)
			{
				query.setCriteria(domainCriteria);
			}
			dataObject = CommonUtil.getPersistence().get(query);
		}
		catch(Exception ex)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
		}
		return dataObject;
	}
	
	/**
	 * 
	 * @param domainUsersListMap - map with key = domainId, value = List of userIds in Object
	 * @return - query fetching the given users from the selected domains
	 */
	private static SelectQuery getSelectedDomainUsers(Map<Long, List<Object>> domainUsersListMap)
	{
		SelectQuery query = null;
		try
		{
			// Works like getDomainUsers, but only for the given users of each domain and with
			// IMAGE_PATH instead of email. Table existence is not checked, so each key must be a
			// domain that has an AD table. The per-domain id lists are merged with
			// combineCriteriaByOR.
			query = new SelectQueryImpl(Table.getTable("UEBAUniqueEntitiesTable"));	//No I18N
			query.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_ID"));	//No I18N
			query.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_NAME"));	//No I18N
			Criteria domainCriteria = null;
			for(Map.Entry<Long, List<Object>> domainUsers : domainUsersListMap.entrySet())
			{
				String adDomainTableName = "UEBAADUserDetails_"+domainUsers.getKey();
				query.addSelectColumn(Column.getColumn(adDomainTableName, "ENTITY_ID"));	//No I18N
				query.addSelectColumn(Column.getColumn(adDomainTableName, "OBJECT_GUID"));	//No I18N
				query.addSelectColumn(Column.getColumn(adDomainTableName, "NAME"));	//No I18N
				query.addSelectColumn(Column.getColumn(adDomainTableName, "USERPRINCIPAL_NAME"));	//No I18N
				query.addSelectColumn(Column.getColumn(adDomainTableName, "SAMACCOUNT_NAME"));	//No I18N
				query.addSelectColumn(Column.getColumn(adDomainTableName, "DISPLAY_NAME"));	//No I18N
				query.addSelectColumn(Column.getColumn(adDomainTableName, "DISTINGUISHED_NAME"));	//No I18N
				query.addSelectColumn(Column.getColumn(adDomainTableName, "IMAGE_PATH"));	//No I18N
				Criteria deletedCriteria = new Criteria(Column.getColumn(adDomainTableName, "ENTITY_ID"), domainUsers.getValue().toArray() , 8);	//No I18N
				domainCriteria = DBUtil.combineCriteriaByOR(domainCriteria, deletedCriteria);
				query.addJoin(new Join("UEBAUniqueEntitiesTable",adDomainTableName,new String[]{"ENTITY_ID"},new String[]{"ENTITY_ID"},1));	//No I18N
			}
			if(domainCriteria != null)
			{
				query.setCriteria(domainCriteria);
			}
		}
		catch(Exception ex)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
		}
		return query;
	}


	/**
	 * Checks if identifier is changed or oldEventsApplied is changed and update boolean through JSONObject
	 * @param mappingRow - identifier details from DB in Row format
	 * @param mappingDetails - input request from user interface
	 * @param isOldEventsApplied 
	 * @return - JSONObject with boolean value changed or not
	 */
	private static JSONObject processMappingParams(Row mappingRow, JSONObject mappingDetails, boolean isOldEventsApplied) {
		JSONObject mappingParams = new JSONObject();
		try
		{
			// isIdentifierChanged is true when the target account, the target column or the source
			// key text differs from the stored row. Only reordering the key parts changes the
			// text, and that counts as a change too. isOldEventsAppliedChanged compares the
			// requested flag with the stored one passed in.
			mappingParams.put("isIdentifierChanged", (mappingDetails.getInt("TARGET_ACCOUNT_ID") != Long.parseLong(mappingRow.get("TARGET_ACCOUNT_ID").toString()) || mappingDetails.getLong("TARGET_ATTRIBUTE_COLUMN_ID") != Long.parseLong(mappingRow.get("TARGET_ATTRIBUTE_COLUMN_ID").toString()) || !mappingDetails.getString("SOURCE_ATTRIBUTE_KEY").equals(mappingRow.get("SOURCE_ATTRIBUTE_KEY").toString())));
			mappingParams.put("isOldEventsAppliedChanged", (mappingDetails.getBoolean("IS_OLD_EVENTS_APPLIED") != isOldEventsApplied));	
		}
		catch(Exception ex)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
		}
		return mappingParams;
	}

	/**
	 * Gets details from existing mapping and add it in another identifier to keep track of already approved users after change in identifier
	 * @param dataObject
	 * @return - returns mapping id from updated identifier details
	 */
	private static Object addNewIdentifierFromExistingMapping(DataObject dataObject) {
		try
		{
			// Copies the first loaded configuration's settings into a new user-specified row named
			// <name>_<new id> and stamps a fresh creation time. Example: HRMap with new id 58
			// becomes HRMap_58. The row is only added to dataObject and is stored with the
			// caller's update. Returns null if copying fails.
			Row row = dataObject.getFirstRow("UEBAUIMConfiguration");	//No I18N
			Row newRow = new Row("UEBAUIMConfiguration");	//No I18N
			DataAccess.generateValues(newRow);
			newRow.set("MAPPING_NAME", row.get("MAPPING_NAME") + "_" + newRow.get("MAPPING_ID"));	//No I18N		
			newRow.set("SOURCE_ACCOUNT_ID", row.get("SOURCE_ACCOUNT_ID"));	//No I18N
			newRow.set("TARGET_ACCOUNT_ID", row.get("TARGET_ACCOUNT_ID"));	//No I18N
			newRow.set("TARGET_ATTRIBUTE_COLUMN_ID", row.get("TARGET_ATTRIBUTE_COLUMN_ID"));	//No I18N
			newRow.set("IS_OLD_EVENTS_APPLIED", row.get("IS_OLD_EVENTS_APPLIED"));	//No I18N
			newRow.set("SOURCE_ATTRIBUTE_KEY", row.get("SOURCE_ATTRIBUTE_KEY"));	//No I18N
			newRow.set("MAPPING_CREATION_TIME", System.currentTimeMillis());	//No I18N
			newRow.set("IS_USER_SPECIFIED_IDENTIFIER", true);	//No I18N
			dataObject.addRow(newRow);
			return newRow.get("MAPPING_ID");
		}
		catch(Exception ex)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));			
		}
		return null;
	}
	/**
	 * Delete mapping for given mappingIds and then the AD users table of the given domain
	 * @param mappingIds
	 * @param domainId
	 */
	public static void deleteMappingConfigurations(Set<Long> mappingIds, long domainId)
	{
		try
		{
			// Each listed configuration is deleted through deleteMappingConfiguration, which
			// catches its own errors. After that, deleteADUsersTable removes the domain's pending
			// links.
			LogWriter.GENERAL.info("deleteMappingConfigurations calls and mappingIds size->"+mappingIds.size());	//No I18N
			for(long mappingId : mappingIds)
			{
				deleteMappingConfiguration(mappingId);
			}
			deleteADUsersTable(domainId);
		}
		catch(Exception ex)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(ex));
		}
	}


    /**
     * Removes a mapping configuration but keeps users whose link was approved: their detail rows
     * and links stay. The configuration row is then renamed <name>_<id> and turned into a
     * user-specified identifier, which leaves it out of getMappingConfigurationsList. Example:
     * configuration 17 named HRMap becomes HRMap_17. Without approved users the configuration row
     * itself is deleted. Returns status and the original MAPPING_NAME.
     */
    public static JSONObject deleteMappingConfiguration(long mappingId) {
        JSONObject returnObject = new JSONObject();
        returnObject.put("status", false);
        LogWriter.GENERAL.info("deleteMappingConfiguration calls and mappingId->" + mappingId);
        try {
            UIMProcessor.getInstance().updateUIMTable();
            DataObject dataObject = getUserIdentifierDetailsFromMappingId(mappingId);
            Set<Long> approvedEntityList = new HashSet<>();
            Iterator iterator = dataObject.getRows("UEBAUniqueEntityADEntityMapping", new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "IS_APPROVED"), true, 0));
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                approvedEntityList.add(Long.parseLong(row.get("AD_ENTITY_ID").toString()));
            }
            dataObject.deleteRows("UEBAUIMDetails", new Criteria(Column.getColumn("UEBAUIMDetails", "ENTITY_ID"), approvedEntityList.toArray(), 9));
            dataObject.deleteRows("UEBAUniqueEntityADEntityMapping", new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "AD_ENTITY_ID"), approvedEntityList.toArray(), 9));
            Row row = dataObject.getRow("UEBAUIMConfiguration");
            returnObject.put("MAPPING_NAME", row.get("MAPPING_NAME"));
            if (!approvedEntityList.isEmpty()) {
                row.set("MAPPING_NAME", row.get("MAPPING_NAME") + "_" + mappingId);
                row.set("IS_USER_SPECIFIED_IDENTIFIER", true);
                dataObject.updateRow(row);
            } else {
                dataObject.deleteRow(row);
            }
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
     * Deletes links, not a table: it removes the links that are not approved and whose AD entity
     * is in this domain's AD table, when that table exists.
     */
    private static void deleteADUsersTable(long domainId) {
        try {
            String tableName = "UEBAADUserDetails_" + domainId;
            if (DBUtil.isTableExists(tableName)) {
                DeleteQuery dq = new DeleteQueryImpl("UEBAUniqueEntityADEntityMapping");
                dq.addJoin(new Join("UEBAUniqueEntityADEntityMapping", tableName, new String[]{"AD_ENTITY_ID"}, new String[]{"ENTITY_ID"}, 2));
                dq.setCriteria(new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "IS_APPROVED"), false, 0));
                CommonUtil.getPersistence(new boolean[0]).delete(dq);
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Sets IS_ENABLED on the configurations listed in the MAPPING_ID request parameter, which is a
     * JSON array. Enabling also recounts each link's anomalies in Elasticsearch and writes the
     * count; each configuration gets a success audit. In finally, the configurations are reloaded
     * and FAILED audits are recorded for requested ids that were not processed.
     */
    public static JSONObject enableDisableMappingConfiguration(HttpServletRequest request, boolean isEnable) {
        JSONObject returnObject = new JSONObject();
        returnObject.put("status", false);
        List<Long> mappingIdList = new ArrayList<>();
        JSONArray mappingIds = null;
        DataObject dataObject = null;
        try {
            // A malformed parameter throws before any change. mappingIds then stays null, so no
            // failure audits are written.
            mappingIds = new JSONArray(request.getParameter("MAPPING_ID"));
            LogWriter.GENERAL.info("enableDisableMappingConfiguration method calls->" + mappingIds);
            UIMProcessor.getInstance().updateUIMTable();
            dataObject = getUserIdentifierDetailsFromMappingIds(mappingIds);
            Iterator iterator = dataObject.getRows("UEBAUIMConfiguration");
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                row.set("IS_ENABLED", isEnable);
                dataObject.updateRow(row);
                long time = -1;
                // Configurations that do not apply old events only count anomalies from
                // MAPPING_CREATION_TIME on. Otherwise time stays -1 and all anomalies are counted.
                if (!Boolean.parseBoolean(row.get("IS_OLD_EVENTS_APPLIED").toString())) {
                    time = Long.parseLong(row.get("MAPPING_CREATION_TIME").toString());
                }
                if (isEnable) {
                    Iterator mappingIterator = dataObject.getRows("UEBAUniqueEntityADEntityMapping", new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "IDENTIFIER_ID"), row.get("MAPPING_ID"), 0));
                    while (mappingIterator.hasNext()) {
                        Row mappingRow = (Row) mappingIterator.next();
                        // An empty JSONObject means no paging, and the stored count is the number
                        // of hits returned, not getTotalHits as in getAnomaliesDetails.
                        ESRetriever esRetriever = UserIdentityMappingHandler.getAnomalyDetailsQuery(Long.parseLong(mappingRow.get("ENTITY_ID").toString()), Long.parseLong(mappingRow.get("IDENTIFIER_ID").toString()), Long.parseLong(mappingRow.get("MAP_ID").toString()), time, new JSONObject(), "ASC");
                        List<SearchHit> searchHits = esRetriever.executeAndRetrieveHits();
                        mappingRow.set("ANOMALY_COUNT", searchHits.size());
                        dataObject.updateRow(mappingRow);
                    }
                    TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.USER_IDENTITY_MAPPING, TechnicianAudit.TechinicianAuditActions.ENABLE_MAPPING_CONFIGURATION, TechnicianAudit.TechinicianAuditStatus.SUCCESS, "ueba.techAudit.details.mapping_configuration_enable_success", row.get("MAPPING_NAME").toString());
                } else {
                    TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.USER_IDENTITY_MAPPING, TechnicianAudit.TechinicianAuditActions.DISABLE_MAPPING_CONFIGURATION, TechnicianAudit.TechinicianAuditStatus.SUCCESS, "ueba.techAudit.details.mapping_configuration_disable_success", row.get("MAPPING_NAME").toString());
                }
                mappingIdList.add(Long.parseLong(row.get("MAPPING_ID").toString()));
            }
            DataAccess.update(dataObject);
            returnObject.put("status", true);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        } finally {
            UIMProcessor.getInstance().reloadUIMConfigurationDetails();
            // Runs even when the update failed. Ids added to mappingIdList before the failure are
            // still treated as processed.
            setTechnicianAuditForFailedMapping(mappingIds, mappingIdList, dataObject, isEnable, request);
        }
        return returnObject;
    }

    /**
     * Records a FAILED audit for each requested id that is missing from mappingIdList, once per id
     * because the set removes duplicates, with names taken from the loaded data. Nothing is
     * recorded when the request could not be parsed or nothing was loaded.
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
     * Lists the domains used by a mapping's detail rows, one item per domain. The first is checked
     * and the rest are not, and an All domains item with id -1 closes the list.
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
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return returnData;
    }

    /**
     * Lists a configuration's users without a clean verification, where ENTITY_ID is compared with
     * the verified subquery using 9, for one domain or for all (-1). Name search and paging happen
     * in the first query. A second query loads those users' AD rows. Each row shows name, image,
     * computed identifier value and manual value, and users whose AD row is not found are left out
     * of the page.
     */
    public static JSONObject unMappedUsersList(ClientRequest clientRequest, JSONObject inputJSONObject) {
        JSONObject tableData = new JSONObject();
        try {
            JSONObject tableInputParams = inputJSONObject.has("tableparams") ? inputJSONObject.getJSONObject("tableparams") : new JSONObject();
            JSONObject tableNavigate = inputJSONObject.has("tablenavigate") ? inputJSONObject.getJSONObject("tablenavigate") : new JSONObject();
            String tableViewId = "unMappedUsersTable";
            EmberTableConfig.getInstance().buildTableBasicInputData(tableViewId, tableInputParams, tableNavigate);
            // domainId first serves as the filter and is then overwritten with each row's domain
            // while users are grouped by domain.
            long mappingId = inputJSONObject.getLong("MAPPING_ID");
            long domainId = inputJSONObject.getLong("DOMAIN_ID");
            String searchValue = null;
            JSONArray searchData = tableInputParams.getJSONArray("searchData");
            if (!searchData.isEmpty()) {
                searchValue = searchData.getJSONObject(0).getString("searchValue");
            }
            String sortOrder = tableInputParams.getString("sortOrder");
            SelectQuery query = getUIMConfigurationDetailsQuery(mappingId, domainId, searchValue, tableNavigate.getInt("start"), tableNavigate.getInt("rangevalue"), sortOrder, 9);
            tableNavigate.put("totalcount", DBUtil.countofQuery(query));
            // The same query is counted for totalcount and then read through DBUtil.cvtModel.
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
                    // Map keys use the column alias when one is set, and the underlying column's
                    // alias otherwise, so values can be read as DOMAIN_ID and ENTITY_ID.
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
            // One extra query per page fetches the AD rows of all listed users, grouped by domain
            // table.
            query = getSelectedDomainUsers(domainUsersListMap);
            DataObject dataObject = CommonUtil.getPersistence(new boolean[0]).get(query);
            for (Map.Entry<Long, JSONObject> users : usersMap.entrySet()) {
                JSONObject userObject = users.getValue();
                String tableName = "UEBAADUserDetails_" + userObject.get("DOMAIN_ID");
                Row row = dataObject.getRow(tableName, new Criteria(Column.getColumn(tableName, "ENTITY_ID"), users.getKey(), 0));
                if (row != null) {
                    Map<String, Object> entityIdentifierValue = new HashMap<>();
                    String imagePath = row.get("IMAGE_PATH").toString();
                    entityIdentifierValue.put("IMAGE_PATH", imagePath.equalsIgnoreCase("image_path") ? "" : imagePath);
                    entityIdentifierValue.put("NAME", row.get("NAME"));
                    entityIdentifierValue.put("identifierValue", userObject.get("IDENTIFIER_VALUE"));
                    entityIdentifierValue.put("ENTITY_ID", users.getKey());
                    // Defaults to the text "null" when the column was empty, because org.json
                    // drops keys put with null.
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
     * Counterpart of unMappedUsersList for verified users, with 8 used against the verified
     * subquery. Each row shows the AD name fields and IDENTIFIER_NAME, which is the manual value
     * when one is set and the computed IDENTIFIER_VALUE otherwise.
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
                // opt returns null when the manual value was null, because that put left no key.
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


    /**
     * Stores manual identifier values for users of one configuration. usrValueObject maps entity
     * id strings to values; a changed value is saved and queued for the anomaly search, and the
     * user's pending links are flagged IS_MAPPING_USER false. removeEntityManualTargetValues lists
     * entity ids whose manual value is cleared, whose pending mapping links are deleted and whose
     * remaining links are flagged IS_MAPPING_USER true. Returns false only on error.
     */
    public static boolean saveTargetValueForUnMappedUsers(JSONObject usrValueObject, long mappingId, JSONArray removeEntityManualTargetValues)
    {
        try
        {
            LogWriter.GENERAL.info("saveTargetValueForUnMappedUsers method called inputParams mappingId->" + mappingId + " usrValueObject->" + usrValueObject + " removeEntityManualTargetValues->" + removeEntityManualTargetValues);
            UIMProcessor.getInstance().updateUIMTable();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UEBAUIMConfiguration"));
            selectQuery.addSelectColumn(Column.getColumn("UEBAUIMConfiguration", "MAPPING_ID"));
            selectQuery.addSelectColumn(Column.getColumn("UEBAUIMConfiguration", "TARGET_ACCOUNT_ID"));
            selectQuery.addSelectColumn(Column.getColumn("UEBAUIMConfiguration", "TARGET_ATTRIBUTE_COLUMN_ID"));
            selectQuery.addSelectColumn(Column.getColumn("UEBAUIMConfiguration", "IS_OLD_EVENTS_APPLIED"));
            selectQuery.addSelectColumn(Column.getColumn("UEBAUIMDetails", "IDENTIFIER_ID"));
            selectQuery.addSelectColumn(Column.getColumn("UEBAUIMDetails", "ENTITY_ID"));
            selectQuery.addSelectColumn(Column.getColumn("UEBAUIMDetails", "MANUAL_TARGET_ACCOUNT_VALUE"));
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
                // Unchanged values, compared ignoring case, are skipped entirely, so they trigger
                // no search and no link change. Example: stored JDoe and new jdoe count as
                // unchanged.
                if (manualTargetValue != null && manualTargetValue.toString().equalsIgnoreCase(identifierValue))
                {
                    continue;
                }
                row.set("MANUAL_TARGET_ACCOUNT_VALUE", identifierValue);
                dataObject.updateRow(row);
                loadEntityIdentifierDetails(entityIdentifierValueMap, identifierValue, row.get("ENTITY_ID"));
                Criteria criteria = new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "AD_ENTITY_ID"), Long.parseLong(entityId), 0);
                criteria = criteria.and(new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "IS_MAPPING_USER"), true, 0));
                criteria = criteria.and(new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "IS_APPROVED"), false, 0));
                Iterator uebauniqueentityadentityIterator = dataObject.getRows("UEBAUniqueEntityADEntityMapping", criteria);
                while (uebauniqueentityadentityIterator.hasNext())
                {
                    row = (Row) uebauniqueentityadentityIterator.next();
                    // Existing pending links are flagged IS_MAPPING_USER false. Links that the
                    // search creates for the new value come with true.
                    row.set("IS_MAPPING_USER", false);
                    dataObject.updateRow(row);
                }
            }
            for (int i = 0; i < removeEntityManualTargetValues.length(); i++)
            {
                String entityId = removeEntityManualTargetValues.get(i).toString();
                Row row = dataObject.getRow("UEBAUIMDetails", new Criteria(Column.getColumn("UEBAUIMDetails", "ENTITY_ID"), Long.parseLong(entityId), 0));
                row.set("MANUAL_TARGET_ACCOUNT_VALUE", null);
                dataObject.updateRow(row);
                Criteria criteria = new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "AD_ENTITY_ID"), Long.parseLong(entityId), 0);
                Criteria unVerifiedCriteria = new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "IS_MAPPING_USER"), true, 0);
                unVerifiedCriteria = unVerifiedCriteria.and(new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "IS_APPROVED"), false, 0));
                // Pending mapping links are deleted first, so the loop then flags only the user's
                // remaining links as IS_MAPPING_USER true.
                dataObject.deleteRows("UEBAUniqueEntityADEntityMapping", criteria.and(unVerifiedCriteria));
                Iterator uebauniqueentityadentityIterator = dataObject.getRows("UEBAUniqueEntityADEntityMapping", criteria);
                while (uebauniqueentityadentityIterator.hasNext())
                {
                    row = (Row) uebauniqueentityadentityIterator.next();
                    row.set("IS_MAPPING_USER", true);
                    dataObject.updateRow(row);
                }
            }
            DataAccess.update(dataObject);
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
            UIMProcessor.getInstance().reloadUIMConfigurationDetails();
        }
        return true;
    }

    /**
     * Lists mapping configurations that are not user-specified identifiers, with target and source
     * category names and three counts per configuration. UNVERIFIED_USERS counts pending links;
     * unMappedUsers and mappedUsers count detail rows classified by their pending and approved
     * link counts. Search entries filter configuration columns by name, and sorting is supported
     * for MAPPING_NAME and UNVERIFIED_USERS.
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
                criteria = DBUtil.combineCriteria(criteria, new Criteria(Column.getColumn(uimConfigurationTable.getTableAlias(), searchColumn), searchValue, 12, false));
            }
            String sortColumn = tableInputParams.getString("sortColumn");
            String sortOrder = tableInputParams.getString("sortOrder");
            criteria = DBUtil.combineCriteria(criteria, new Criteria(Column.getColumn(uimConfigurationTable.getTableAlias(), "IS_USER_SPECIFIED_IDENTIFIER"), false, 0));
            query.setCriteria(criteria);
            query.setRange(new Range(tableNavigate.getInt("start"), tableNavigate.getInt("rangevalue")));
            // CategoryTable is joined twice under different aliases, to name the target account
            // and the source account.
            Table categoryTable = Table.getTable("CategoryTable", "categoryTable1");
            query.addSelectColumn(Column.getColumn(categoryTable.getTableAlias(), "CATEGORY", "targetAccountName"));
            Table categoryTable2 = Table.getTable("CategoryTable", "categoryTable2");
            query.addSelectColumn(Column.getColumn(categoryTable2.getTableAlias(), "CATEGORY", "sourceAccountName"));
            SelectQuery unVerifiedUsersQuery = new SelectQueryImpl(Table.getTable("UEBAUniqueEntityADEntityMapping"));
            unVerifiedUsersQuery.addSelectColumn(Column.getColumn("UEBAUniqueEntityADEntityMapping", "IDENTIFIER_ID"));
            Column unVerifiedUsersColumn = Column.getColumn("UEBAUniqueEntityADEntityMapping", "ENTITY_ID").count();
            unVerifiedUsersColumn.setColumnAlias("UNVERIFIED_USERS");
            unVerifiedUsersQuery.addSelectColumn(unVerifiedUsersColumn);
            // criteria now holds the pending-link filter. It is passed on to
            // getUIMDetailsDerivedTable below, so the unverifiedusers count there uses the same
            // definition.
            criteria = new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "IS_APPROVED"), false, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "IS_REJECTED"), false, 0));
            criteria = criteria.and(new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "IS_MAPPING_USER"), true, 0));
            unVerifiedUsersQuery.setCriteria(criteria);
            List<Column> groupList = new ArrayList<>();
            groupList.add(Column.getColumn("UEBAUniqueEntityADEntityMapping", "IDENTIFIER_ID"));
            unVerifiedUsersQuery.setGroupByClause(new GroupByClause(groupList));
            DerivedTable unVerifiedUsersDerivedTable = new DerivedTable("unVerifiedUsersDerivedTable", unVerifiedUsersQuery);
            DerivedTable uimDetailsDerivedTable = getUIMDetailsDerivedTable(criteria);
            SelectQuery unMappedUsersSubQuery = new SelectQueryImpl(uimDetailsDerivedTable);
            unMappedUsersSubQuery.addSelectColumn(Column.getColumn(uimDetailsDerivedTable.getTableAlias(), "IDENTIFIER_ID"));
            Column unMappedUsersColumn = Column.getColumn(uimDetailsDerivedTable.getTableAlias(), "ENTITY_ID").count();
            unMappedUsersColumn.setColumnAlias("unMappedUsers");
            unMappedUsersSubQuery.addSelectColumn(unMappedUsersColumn);
            // A detail row counts as unmapped when its unverifiedusers count passes comparator 4
            // against 1, or when it has no approved link (verifiedusers null). It counts as mapped
            // when it has no pending link and its verifiedusers count passes the same check.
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
            if (sortColumn.equalsIgnoreCase("MAPPING_NAME"))
            {
                query.addSortColumn(new SortColumn(Column.getColumn(uimConfigurationTable.getTableAlias(), "MAPPING_NAME"), sortOrder.equalsIgnoreCase("ASC")));
            }
            else if (sortColumn.equalsIgnoreCase("UNVERIFIED_USERS"))
            {
                query.addSortColumn(new SortColumn(Column.getColumn(unVerifiedUsersDerivedTable.getTableAlias(), "UNVERIFIED_USERS"), sortOrder.equalsIgnoreCase("ASC")));
            }
            Criteria categoryTargetCriteria = new Criteria(Column.getColumn(uimConfigurationTable.getTableAlias(), "TARGET_ACCOUNT_ID"), Column.getColumn(categoryTable.getTableAlias(), "CATEGORY_ID"), 0);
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
            tableNavigate.put("totalcount", DBUtil.countofQuery(query));
            tableData = EmberTableConfig.getInstance().getEmberTableData(tableViewId, mappingConfigurationList, tableInputParams, tableNavigate, "MAPPING_ID", null, clientRequest, "", null);
        }
        catch (Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return tableData;
    }

	/**
	 * This method is used to construct UIMDetails derived table
	 *
	 * @param criteria criteria applied to the unverified users sub query
	 * @return {@link DerivedTable}
	 */
	private static DerivedTable getUIMDetailsDerivedTable (Criteria criteria)
	{
		// Builds a derived table of detail rows for non-deleted unique entities. Each row carries
		// unverifiedusers (links matching the given criteria) and verifiedusers (approved links),
		// counted per identifier and AD entity. Both counts join on identifier and entity, so a
		// row only gets the counts of its own configuration.
		DerivedTable uimDetailsDerivedTable = null;

		try
		{
			Table uimDetailsTable = Table.getTable("UEBAUIMDetails", "uimDetailsTable");

			SelectQuery uimDetailsQuery = new SelectQueryImpl(uimDetailsTable);

			uimDetailsQuery.addSelectColumn(Column.getColumn(uimDetailsTable.getTableAlias(), "ENTITY_ID"));
			uimDetailsQuery.addSelectColumn(Column.getColumn(uimDetailsTable.getTableAlias(), "IDENTIFIER_ID"));

			/* Select users matching the given criteria */

			SelectQuery unMappedUsersQuery = new SelectQueryImpl(Table.getTable("UEBAUniqueEntityADEntityMapping"));

			unMappedUsersQuery.addSelectColumn(Column.getColumn("UEBAUniqueEntityADEntityMapping", "IDENTIFIER_ID"));
			unMappedUsersQuery.addSelectColumn(Column.getColumn("UEBAUniqueEntityADEntityMapping", "AD_ENTITY_ID"));

			Column unVerifiedUsersColumn = Column.getColumn("UEBAUniqueEntityADEntityMapping", "ENTITY_ID").count();
			unVerifiedUsersColumn.setColumnAlias("unverifiedusers");

			unMappedUsersQuery.addSelectColumn(unVerifiedUsersColumn);

			unMappedUsersQuery.setCriteria(criteria);

			List<Column> groupList = new ArrayList<>();

			groupList.add(Column.getColumn("UEBAUniqueEntityADEntityMapping", "IDENTIFIER_ID"));
			groupList.add(Column.getColumn("UEBAUniqueEntityADEntityMapping", "AD_ENTITY_ID"));

			unMappedUsersQuery.setGroupByClause(new GroupByClause(groupList));

			DerivedTable unMappedUsersDerivedTable = new DerivedTable("unMappedUsersDerivedTable", unMappedUsersQuery);

			uimDetailsQuery.addSelectColumn(Column.getColumn(unMappedUsersDerivedTable.getTableAlias(), "unverifiedusers"));

			/* Select Approved Users */

			SelectQuery mappedUsersQuery = new SelectQueryImpl(Table.getTable("UEBAUniqueEntityADEntityMapping"));

			mappedUsersQuery.addSelectColumn(Column.getColumn("UEBAUniqueEntityADEntityMapping", "IDENTIFIER_ID"));
			mappedUsersQuery.addSelectColumn(Column.getColumn("UEBAUniqueEntityADEntityMapping", "AD_ENTITY_ID"));

			Column verifiedUsersColumn = Column.getColumn("UEBAUniqueEntityADEntityMapping", "ENTITY_ID").count();
			verifiedUsersColumn.setColumnAlias("verifiedusers");

			mappedUsersQuery.addSelectColumn(verifiedUsersColumn);

			mappedUsersQuery.setCriteria(new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "IS_APPROVED"), true, 0));
			// The same groupList object is given to both group-by clauses, so both counts are
			// grouped by identifier and AD entity.
			mappedUsersQuery.setGroupByClause(new GroupByClause(groupList));

			DerivedTable mappedUsersDerivedTable = new DerivedTable("mappedUsersDerivedTable", mappedUsersQuery);

			uimDetailsQuery.addSelectColumn(Column.getColumn(mappedUsersDerivedTable.getTableAlias(), "verifiedusers"));

			/* UEBAUniqueEntitiesTable as Fact Table */

			Table uniqueEntitiesTable = Table.getTable("UEBAUniqueEntitiesTable", "uniqueEntitiesTable");

			uimDetailsQuery.setCriteria(new Criteria(Column.getColumn(uniqueEntitiesTable.getTableAlias(), "IS_DELETED"), false, 0));

			Criteria uniqueEntityCriteria = new Criteria(Column.getColumn(uimDetailsTable.getTableAlias(), "ENTITY_ID"), Column.getColumn(uniqueEntitiesTable.getTableAlias(), "ENTITY_ID"), 0);

			uimDetailsQuery.addJoin(new Join(uimDetailsTable, uniqueEntitiesTable, uniqueEntityCriteria, 2));

			Criteria joinCriteria = new Criteria(Column.getColumn(uimDetailsTable.getTableAlias(), "IDENTIFIER_ID"), Column.getColumn(unMappedUsersDerivedTable.getTableAlias(), "IDENTIFIER_ID"), 0);
			joinCriteria = joinCriteria.and(new Criteria(Column.getColumn(uimDetailsTable.getTableAlias(), "ENTITY_ID"), Column.getColumn(unMappedUsersDerivedTable.getTableAlias(), "AD_ENTITY_ID"), 0));

			Join join = new Join(uimDetailsTable, unMappedUsersDerivedTable, joinCriteria, 1);

			uimDetailsQuery.addJoin(join);

			Criteria subJoinCriteria = new Criteria(Column.getColumn(uimDetailsTable.getTableAlias(), "IDENTIFIER_ID"), Column.getColumn(mappedUsersDerivedTable.getTableAlias(), "IDENTIFIER_ID"), 0);
			subJoinCriteria = subJoinCriteria.and(new Criteria(Column.getColumn(uimDetailsTable.getTableAlias(), "ENTITY_ID"), Column.getColumn(mappedUsersDerivedTable.getTableAlias(), "AD_ENTITY_ID"), 0));

			Join subJoin = new Join(uimDetailsTable, mappedUsersDerivedTable, subJoinCriteria, 1);

			uimDetailsQuery.addJoin(subJoin);

			uimDetailsDerivedTable = new DerivedTable("uimDetailsDerivedTable", uimDetailsQuery);
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}

		return uimDetailsDerivedTable;
	}

	/**
	 * The method returns array of categories with mapping pending count
	 *
	 * @param rb
	 * @param entityId
	 * @return {@link JSONArray}
	 */
	public static JSONArray getCategoryWithPendingCount(ADSResourceBundle rb, long entityId)
	{
		// Lists target categories with pendingCount, which is the number of this user's pending
		// links under configurations targeting each category. The category filter follows
		// getSourceTargetAccounts, but hostCategoryArray here also lists
		// ueba.category.adap_reports. The first category is marked active and gets its identifier
		// list inline.
		JSONArray categoryDetailsArray = new JSONArray();

		try
		{
			/* CategoryTable as Fact Table */

			Table categoryTable = Table.getTable("CategoryTable", "categoryTable");

			SelectQuery query = new SelectQueryImpl(categoryTable);

			query.addSelectColumn(Column.getColumn(categoryTable.getTableAlias(), "CATEGORY_ID"));
			query.addSelectColumn(Column.getColumn(categoryTable.getTableAlias(), "CATEGORY"));

			String[] customCategoryArray = new String[] {"ueba.category.custom_reports"};
			String[] hostCategoryArray = new String[] {"ueba.category.firepower", "ueba.category.non_ml", "ueba.category.adap_reports"};
			int[] criteriaTypeArray = new int[] {0, 2};

			Table cvConfigTable = Table.getTable("UEBACVConfig", "cvConfigTable");

			Criteria customCriteria = new Criteria(Column.getColumn(categoryTable.getTableAlias(), "CATEGORY"), customCategoryArray, 8);
			customCriteria = customCriteria.and(new Criteria(Column.getColumn(cvConfigTable.getTableAlias(), "CRITERIA_TYPE"), criteriaTypeArray, 8));

			Criteria criteria = new Criteria(Column.getColumn(categoryTable.getTableAlias(), "CATEGORY"), hostCategoryArray, 9);

			query.setCriteria(criteria.or(customCriteria));

			/* Pending Count Mapping Table Derived */

			Table entityMappingTable = Table.getTable("UEBAUniqueEntityADEntityMapping", "entityMappingTable");

			SelectQuery subQuery = new SelectQueryImpl(entityMappingTable);

			Column entityCount = Column.getColumn(entityMappingTable.getTableAlias(), "ENTITY_ID").count();
			entityCount.setColumnAlias("count");

			subQuery.addSelectColumn(entityCount);

			Table uimConfigurationTable = Table.getTable("UEBAUIMConfiguration", "uimConfigurationTable");

			subQuery.addSelectColumn(Column.getColumn(uimConfigurationTable.getTableAlias(), "TARGET_ACCOUNT_ID"));

			Criteria entityCriteria = new Criteria(Column.getColumn(entityMappingTable.getTableAlias(), "AD_ENTITY_ID"), entityId, 0);
			entityCriteria = entityCriteria.and(new Criteria(Column.getColumn(entityMappingTable.getTableAlias(), "IS_APPROVED"), false, 0));
			entityCriteria = entityCriteria.and(new Criteria(Column.getColumn(entityMappingTable.getTableAlias(), "IS_REJECTED"), false, 0));

			subQuery.setCriteria(entityCriteria.and(new Criteria(Column.getColumn(entityMappingTable.getTableAlias(), "IS_MAPPING_USER"), true, 0)));

			Table uimDetailsTable = Table.getTable("UEBAUIMDetails", "uimDetailsTable");

			Criteria mainQueryJoinCriteria = new Criteria(Column.getColumn(entityMappingTable.getTableAlias(), "AD_ENTITY_ID"), Column.getColumn(uimDetailsTable.getTableAlias(), "ENTITY_ID"), 0);
			mainQueryJoinCriteria = mainQueryJoinCriteria.and(new Criteria(Column.getColumn(entityMappingTable.getTableAlias(), "IDENTIFIER_ID"), Column.getColumn(uimDetailsTable.getTableAlias(), "IDENTIFIER_ID"), 0));

			Join mainQueryJoin = new Join(entityMappingTable, uimDetailsTable, mainQueryJoinCriteria, 2);

			subQuery.addJoin(mainQueryJoin);

			Criteria queryCriteria = new Criteria(Column.getColumn(entityMappingTable.getTableAlias(), "IDENTIFIER_ID"), Column.getColumn(uimConfigurationTable.getTableAlias(), "MAPPING_ID"), 0);

			subQuery.addJoin(new Join(entityMappingTable, uimConfigurationTable, queryCriteria, 2));

			List<Column> groupList = new ArrayList<>();
			groupList.add(Column.getColumn(uimConfigurationTable.getTableAlias(), "TARGET_ACCOUNT_ID"));

			subQuery.setGroupByClause(new GroupByClause(groupList));

			DerivedTable entityMappingDerivedTable = new DerivedTable("entityMappingDerivedTable", subQuery);

			query.addSelectColumn(Column.getColumn(entityMappingDerivedTable.getTableAlias(), "count"));

			Table subCategoryGroup = Table.getTable("SubCategoryGroup", "subCategoryGroupTable");
			Table reportsTable = Table.getTable("UEBAReports", "reportsTable");

			groupList = new ArrayList<>();
			groupList.add(Column.getColumn(categoryTable.getTableAlias(), "CATEGORY_ID"));
			groupList.add(Column.getColumn(categoryTable.getTableAlias(), "CATEGORY"));
			groupList.add(Column.getColumn(categoryTable.getTableAlias(), "MODULE_ID"));
			groupList.add(Column.getColumn(categoryTable.getTableAlias(), "PRIORITY"));
			// count is part of the grouping, so each category row carries its own pending count
			// next to the category columns.
			groupList.add(Column.getColumn(entityMappingDerivedTable.getTableAlias(), "count"));

			query.setGroupByClause(new GroupByClause(groupList));

			List<SortColumn> sortColumnsList = new ArrayList<>();

			sortColumnsList.add(new SortColumn(Column.getColumn(categoryTable.getTableAlias(), "MODULE_ID"), true));
			sortColumnsList.add(new SortColumn(Column.getColumn(categoryTable.getTableAlias(), "PRIORITY"), true));

			query.addSortColumns(sortColumnsList);

			Criteria mainQueryCriteria = new Criteria(Column.getColumn(categoryTable.getTableAlias(), "CATEGORY_ID"), Column.getColumn(subCategoryGroup.getTableAlias(), "CATEGORY_ID"), 0);

			query.addJoin(new Join(categoryTable, subCategoryGroup, mainQueryCriteria, 2));

			mainQueryCriteria = new Criteria(Column.getColumn(subCategoryGroup.getTableAlias(), "GROUP_ID"), Column.getColumn(reportsTable.getTableAlias(), "REPORT_CATEGORY_ID"), 0);

			query.addJoin(new Join(subCategoryGroup, reportsTable, mainQueryCriteria, 2));

			mainQueryCriteria = new Criteria(Column.getColumn(reportsTable.getTableAlias(), "UEBA_REPORT_ID"), Column.getColumn(cvConfigTable.getTableAlias(), "UEBA_REPORT_ID"), 0);

			query.addJoin(new Join(reportsTable, cvConfigTable, mainQueryCriteria, 2));

			mainQueryCriteria = new Criteria(Column.getColumn(categoryTable.getTableAlias(), "CATEGORY_ID"), Column.getColumn(entityMappingDerivedTable.getTableAlias(), "TARGET_ACCOUNT_ID"), 0);

			query.addJoin(new Join(categoryTable, entityMappingDerivedTable, mainQueryCriteria, 1));

			query.setRange(new Range(1, -1));

			CVTableModel model = DBUtil.cvtModel(query);

			int rowCount = model.getRowCount();
			DecimalFormat formatter = new DecimalFormat("00");

			for(int row = 0; row < rowCount; row++)
			{
				JSONObject categoryObject = new JSONObject();

				// Values are read by position, in the order the select columns were added: 0 is
				// CATEGORY_ID, 1 is the CATEGORY key and 2 is the pending count.
				categoryObject.put("CATEGORY_ID", model.getValueAt(row, 0));
				categoryObject.put("VALUE", rb.getString(model.getValueAt(row, 1).toString()));

				if(model.getValueAt(row, 2) != null)
				{
					// pendingCount is left out for categories without pending links. Otherwise it
					// is padded to two digits, for example 4 becomes 04.
					categoryObject.put("pendingCount", formatter.format(Integer.parseInt(model.getValueAt(row, 2).toString())));
				}

				if (categoryDetailsArray.isEmpty())
				{
					categoryObject.put("class", "active");
					categoryObject.put("identifierList", getCategoryIdentifierList(entityId, Long.parseLong(model.getValueAt(row, 0).toString())));
				}

				categoryDetailsArray.put(categoryObject);
			}
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}

		return categoryDetailsArray;
	}

	/**
	 * This method is used to get category identifier list
	 *
	 * @param entityId
	 * @param categoryId
	 * @return {@link JSONArray}
	 */
	public static JSONArray getCategoryIdentifierList(long entityId, long categoryId)
	{
		// Lists the user's identifiers and mapping configurations for one target category, each
		// with a status based on the user's mapping links under it. It is verified when there are
		// links, at least one is approved, and all are approved or rejected. It is partially
		// verified when some are approved and others are pending. Otherwise it is not verified and
		// editable.
		JSONArray identifierListArray = new JSONArray();

		try
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAUIMConfiguration"));

			query.addSelectColumn(Column.getColumn("UEBAUIMConfiguration", "MAPPING_ID"));
			query.addSelectColumn(Column.getColumn("UEBAUIMConfiguration", "IS_USER_SPECIFIED_IDENTIFIER"));
			query.addSelectColumn(Column.getColumn("UEBAUIMConfiguration", "MAPPING_NAME"));
			query.addSelectColumn(Column.getColumn("UEBAUIMConfiguration", "TARGET_ACCOUNT_ID"));
			query.addSelectColumn(Column.getColumn("UEBAUIMConfiguration", "SOURCE_ATTRIBUTE_KEY"));
			query.addSelectColumn(Column.getColumn("UEBAUIMDetails", "ENTITY_ID"));
			query.addSelectColumn(Column.getColumn("UEBAUIMDetails", "IDENTIFIER_ID"));

			query.addSelectColumn(Column.getColumn("UEBAUniqueEntityADEntityMapping", "*"));

			Criteria criteria = new Criteria(Column.getColumn("UEBAUIMDetails", "ENTITY_ID"), entityId, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAUIMConfiguration", "TARGET_ACCOUNT_ID"), categoryId, 0));

			query.setCriteria(criteria);

			query.addJoin(new Join("UEBAUIMConfiguration", "UEBAUIMDetails", new String[] {"MAPPING_ID"}, new String[] {"IDENTIFIER_ID"}, 2));

			Criteria joinCriteria = new Criteria(Column.getColumn("UEBAUIMDetails", "ENTITY_ID"), Column.getColumn("UEBAUniqueEntityADEntityMapping", "AD_ENTITY_ID"), 0);
			joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("UEBAUIMDetails", "IDENTIFIER_ID"), Column.getColumn("UEBAUniqueEntityADEntityMapping", "IDENTIFIER_ID"), 0));

			query.addJoin(new Join("UEBAUIMDetails", "UEBAUniqueEntityADEntityMapping", joinCriteria, 1));

			DataObject dataObject = CommonUtil.getPersistence().get(query);

			Iterator iterator = dataObject.getRows("UEBAUIMConfiguration");

			while (iterator.hasNext())
			{
				Row mappingRow = (Row) iterator.next();

				JSONObject rowObject = new JSONObject();

				rowObject.put("MAPPING_NAME", mappingRow.get("MAPPING_NAME"));
				rowObject.put("MAPPING_ID", mappingRow.get("MAPPING_ID"));
				rowObject.put("SOURCE_ATTRIBUTE_KEY", new JSONArray(mappingRow.get("SOURCE_ATTRIBUTE_KEY").toString()));

				// User-specified rows are per-user identifiers, shown with a link icon. The other
				// rows are shared mapping configurations.
				if (Boolean.parseBoolean(mappingRow.get("IS_USER_SPECIFIED_IDENTIFIER").toString()))
				{
					rowObject.put("identifierType", "ueba.uim.identifier");
					rowObject.put("typeClassName", "ueba-inline-icon icn-link-black");
				}
				else
				{
					rowObject.put("identifierType", "ueba.uim.mapping_configuration");
					rowObject.put("typeClassName", "ueba-inline-icon icn-user2");
				}

				Criteria mappingCriteria = new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "IDENTIFIER_ID"), mappingRow.get("MAPPING_ID"), 0);
				mappingCriteria = mappingCriteria.and(new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "AD_ENTITY_ID"), entityId, 0));
				mappingCriteria = mappingCriteria.and(new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "IS_MAPPING_USER"), true, 0));

				Iterator mappingIterator = dataObject.getRows("UEBAUniqueEntityADEntityMapping", mappingCriteria);

				int totalSize = 0;
				int approvedIdentifierSize = 0;
				int rejectedIdentifierSize = 0;

				while (mappingIterator.hasNext())
				{
					Row adRow = (Row) mappingIterator.next();
					totalSize++;

					if (Boolean.parseBoolean(adRow.get("IS_APPROVED").toString()))
					{
						approvedIdentifierSize++;
					}
					else if (Boolean.parseBoolean(adRow.get("IS_REJECTED").toString()))
					{
						rejectedIdentifierSize++;
					}
				}

				// Example: 3 links with 2 approved and 1 rejected is verified. 2 approved and 1
				// pending is partially verified. 0 approved is not verified, even if some links
				// are rejected.
				if (totalSize > 0 && (approvedIdentifierSize > 0) && totalSize == (approvedIdentifierSize + rejectedIdentifierSize))
				{
					rowObject.put("className", "icn-verified");
					rowObject.put("text", "ueba.uim.verified");
					rowObject.put("isEditable", false);
					rowObject.put("heading", "ueba.uim.verified_users");
				}
				else if (approvedIdentifierSize > 0)
				{
					rowObject.put("className", "icn-partial");
					rowObject.put("text", "ueba.uim.partially_verified");
					rowObject.put("isEditable", false);
					rowObject.put("heading", "ueba.uim.pending_verification");
				}
				else
				{
					rowObject.put("className", "icn-verified-grey");
					rowObject.put("text", "ueba.uim.not_verified");
					rowObject.put("isEditable", true);
					rowObject.put("heading", "ueba.uim.pending_verification");
				}

				identifierListArray.put(rowObject);
			}
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}

		return identifierListArray;
	}

	/**
	 * Validates a per-user identifier before it is saved. It fails with
	 * ueba.uim.duplicate_mapping_name when another configuration has the name. It fails with
	 * ueba.uim.already_mapping_exists_with_target when another configuration with the same target
	 * column, account and source key already has a detail row for this user. status stays true
	 * when nothing is found or when an error occurs.
	 */
	public static JSONObject preCheckIdentifierDetails(JSONObject mappingDetails)
	{
		JSONObject returnObject = new JSONObject();
		returnObject.put("status", true);
		try
		{
			SelectQuery identifierQuery = new SelectQueryImpl(Table.getTable("UEBAUIMConfiguration"));
			identifierQuery.addSelectColumn(Column.getColumn("UEBAUIMConfiguration", "MAPPING_ID"));
			identifierQuery.addSelectColumn(Column.getColumn("UEBAUIMConfiguration", "MAPPING_NAME"));
			identifierQuery.addSelectColumn(Column.getColumn("UEBAUIMConfiguration", "TARGET_ATTRIBUTE_COLUMN_ID"));
			identifierQuery.addSelectColumn(Column.getColumn("UEBAUIMConfiguration", "TARGET_ACCOUNT_ID"));
			identifierQuery.addSelectColumn(Column.getColumn("UEBAUIMConfiguration", "SOURCE_ATTRIBUTE_KEY"));
			identifierQuery.addSelectColumn(Column.getColumn("UEBAUIMDetails", "ENTITY_ID"));
			identifierQuery.addSelectColumn(Column.getColumn("UEBAUIMDetails", "IDENTIFIER_ID"));

			identifierQuery.addJoin(new Join("UEBAUIMConfiguration", "UEBAUIMDetails", new String[] {"MAPPING_ID"}, new String[] {"IDENTIFIER_ID"}, Join.INNER_JOIN));
			Criteria mappingNameCriteria = new Criteria(Column.getColumn("UEBAUIMConfiguration", "MAPPING_NAME"), mappingDetails.getString("MAPPING_NAME"), QueryConstants.EQUAL, false);
			mappingNameCriteria = mappingNameCriteria.and(new Criteria(Column.getColumn("UEBAUIMConfiguration", "MAPPING_ID"), mappingDetails.optLong("MAPPING_ID", -1), QueryConstants.NOT_EQUAL));
				
			Criteria targetEntityCriteria = new Criteria(Column.getColumn("UEBAUIMConfiguration", "TARGET_ATTRIBUTE_COLUMN_ID"), mappingDetails.getLong("TARGET_ATTRIBUTE_COLUMN_ID"), QueryConstants.EQUAL);
			targetEntityCriteria = targetEntityCriteria.and(new Criteria(Column.getColumn("UEBAUIMConfiguration", "TARGET_ACCOUNT_ID"), mappingDetails.getLong("TARGET_ACCOUNT_ID"), QueryConstants.EQUAL));
			targetEntityCriteria = targetEntityCriteria.and(new Criteria(Column.getColumn("UEBAUIMConfiguration", "SOURCE_ATTRIBUTE_KEY"), mappingDetails.getString("SOURCE_ATTRIBUTE_KEY"), QueryConstants.EQUAL));
			targetEntityCriteria = targetEntityCriteria.and(new Criteria(Column.getColumn("UEBAUIMConfiguration", "MAPPING_ID"), mappingDetails.optLong("MAPPING_ID", -1), QueryConstants.NOT_EQUAL));
			targetEntityCriteria = targetEntityCriteria.and(new Criteria(Column.getColumn("UEBAUIMDetails", "ENTITY_ID"), mappingDetails.getLong("ENTITY_ID"), QueryConstants.EQUAL));
				
			identifierQuery.setCriteria(mappingNameCriteria.or(targetEntityCriteria));
			DataObject dataObject = CommonUtil.getPersistence().get(identifierQuery);
			
			if(dataObject.isEmpty())
			{
				return returnObject;
			}
			
			Row mapRow = dataObject.getRow("UEBAUIMConfiguration", mappingNameCriteria);
			if(mapRow != null)
			{
				returnObject.put("errMsg", "ueba.uim.duplicate_mapping_name");
				returnObject.put("IS_AUDIT", true);
				returnObject.put("value", mappingDetails.get("MAPPING_NAME"));
				returnObject.put("status", false);
				return returnObject;
			}
			
			// A remaining detail row here can only come from the settings condition, because name
			// matches returned above.
			mapRow = dataObject.getRow("UEBAUIMDetails");
			
			if(mapRow == null)
			{
				return returnObject;
			}

			returnObject.put("errMsg", "ueba.uim.already_mapping_exists_with_target");
			returnObject.put("IS_AUDIT", true);
			returnObject.put("value", mappingDetails.get("MAPPING_NAME"));
			returnObject.put("status", false);
			return returnObject;
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return returnObject;
	}

	/**
	 * Creates or edits a per-user identifier. A new one (MAPPING_ID absent) gets a configuration
	 * row and a detail row. Editing an existing user-specified identifier rewrites its settings.
	 * Editing from a shared mapping configuration instead creates a new identifier and moves the
	 * user's detail row to it. In both edit cases the user's links under the old id are deleted,
	 * the identifier value is computed from the user's AD row, and when old events apply a
	 * background search recreates links. Returns false only on error.
	 */
	public static boolean saveOrUpdateIdentifier(JSONObject mappingObject)
	{
		try
		{				
			LogWriter.GENERAL.info("saveOrUpdateIdentifier method calls and inputParams->"+mappingObject.toString());	
			UIMProcessor.getInstance().updateUIMTable();

			long mappingId = mappingObject.optLong("MAPPING_ID", -1), entityId, domainId;
			
			boolean isOldEventsApplied = mappingObject.getBoolean("IS_OLD_EVENTS_APPLIED"), isMappingInsert = true;

			int targetAccountId;
			
			long targetAttrColId;

			String sourceAttributeKey;

			domainId = mappingObject.getLong("DOMAIN_ID");
			
			entityId = mappingObject.getLong("ENTITY_ID");
			
			targetAccountId = mappingObject.getInt("TARGET_ACCOUNT_ID");
			
			targetAttrColId = mappingObject.getLong("TARGET_ATTRIBUTE_COLUMN_ID");

			sourceAttributeKey = mappingObject.getString("SOURCE_ATTRIBUTE_KEY");
			
			DataObject dataObject;
			Row detailsRow;
			if(mappingId != -1)
			{
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UEBAUIMConfiguration"));
				selectQuery.addSelectColumn(Column.getColumn("UEBAUIMConfiguration", "*"));
				selectQuery.addSelectColumn(Column.getColumn("UEBAUIMDetails", "IDENTIFIER_ID"));
				selectQuery.addSelectColumn(Column.getColumn("UEBAUIMDetails", "ENTITY_ID"));
				selectQuery.addSelectColumn(Column.getColumn("UEBAUniqueEntityADEntityMapping", "*"));
				
				selectQuery.addJoin(new Join("UEBAUIMConfiguration", "UEBAUIMDetails", new String[] {"MAPPING_ID"}, new String[] {"IDENTIFIER_ID"}, Join.INNER_JOIN));
				
				Criteria idDetailsCriteria = new Criteria(Column.getColumn("UEBAUIMDetails", "ENTITY_ID"), Column.getColumn("UEBAUniqueEntityADEntityMapping", "AD_ENTITY_ID"), QueryConstants.EQUAL);				
				idDetailsCriteria = idDetailsCriteria.and(new Criteria(Column.getColumn("UEBAUIMDetails", "IDENTIFIER_ID"), Column.getColumn("UEBAUniqueEntityADEntityMapping", "IDENTIFIER_ID"), QueryConstants.EQUAL));
				selectQuery.addJoin(new Join("UEBAUIMDetails", "UEBAUniqueEntityADEntityMapping", idDetailsCriteria, Join.LEFT_JOIN));

				selectQuery.setCriteria(new Criteria(Column.getColumn("UEBAUIMConfiguration", "MAPPING_ID"), mappingId, QueryConstants.EQUAL));
				
				dataObject = CommonUtil.getPersistence().get(selectQuery);				
				
				detailsRow = dataObject.getRow("UEBAUIMConfiguration");
				
				// A shared configuration is not edited here; the user is split off into a fresh
				// row instead.
				isMappingInsert = !Boolean.parseBoolean(detailsRow.get("IS_USER_SPECIFIED_IDENTIFIER").toString());
					
				if(isMappingInsert)
				{
					detailsRow = new Row("UEBAUIMConfiguration");
					DataAccess.generateValues(detailsRow);
					
					// Example: name Email and entity 42 give Email_42. The name is written back
					// into mappingObject so that setUIMConfigurationTableValues uses it.
					String mapName = mappingObject.getString("MAPPING_NAME") + "_" + entityId;
					mappingObject.put("MAPPING_NAME", mapName);
				}
			}
			else
			{
				dataObject = new WritableDataObject();
				detailsRow = new Row("UEBAUIMConfiguration");
				DataAccess.generateValues(detailsRow);
			}
			
			// The source account id comes from a UVH lookup, not from the request.
			Long accountId = DataObjectUtil.getUVHValues("CategoryTable", "CategoryTable:CATEGORY_ID:201");
			setUIMConfigurationTableValues(detailsRow, targetAccountId, targetAttrColId, isOldEventsApplied, sourceAttributeKey, mappingObject.getString("MAPPING_NAME"), Integer.parseInt(accountId.toString()), true);

			String domainTableName = "UEBAADUserDetails_"+domainId;
			Criteria criteria = new Criteria(Column.getColumn(domainTableName, "ENTITY_ID"), entityId, QueryConstants.EQUAL);
			DataObject domainDataObj = CommonUtil.getPersistence().get(domainTableName, criteria);
			// The user must exist in the AD table of DOMAIN_ID, because the identifier value is
			// computed from that row.
			Row row = domainDataObj.getRow(domainTableName);
			String identifierValue = UserIdentityMappingHandler.getIdentifierValue(sourceAttributeKey, row);
			
			if(mappingId != -1)
			{
				// Old links of this user under the old id are deleted in both edit cases. When old
				// events apply, the search recreates links under the final id.
				Criteria deleteCriteria = new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "IDENTIFIER_ID"), mappingId, QueryConstants.EQUAL);				
				deleteCriteria = deleteCriteria.and(new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "AD_ENTITY_ID"), entityId, QueryConstants.EQUAL));
				dataObject.deleteRows("UEBAUniqueEntityADEntityMapping", deleteCriteria);
				
				if(isMappingInsert)
				{
					dataObject.addRow(detailsRow);
					mappingId = Long.parseLong(detailsRow.get("MAPPING_ID").toString());
					
					// The detail row is found by ENTITY_ID alone among the rows loaded for the old
					// configuration.
					Row detailsRows = dataObject.getRow("UEBAUIMDetails", new Criteria(Column.getColumn("UEBAUIMDetails", "ENTITY_ID"), entityId, QueryConstants.EQUAL));
					detailsRows.set("IDENTIFIER_ID", mappingId);
					detailsRows.set("IDENTIFIER_VALUE", identifierValue);
					
					dataObject.updateRow(detailsRows);
				}
				else
				{
					dataObject.updateRow(detailsRow);
				}
			}
			else
			{
				dataObject.addRow(detailsRow);
				mappingId = Long.parseLong(detailsRow.get("MAPPING_ID").toString());
				
				detailsRow = new Row("UEBAUIMDetails");
				detailsRow.set("IDENTIFIER_ID", mappingId);
				detailsRow.set("ENTITY_ID", entityId);
				detailsRow.set("DOMAIN_ID", domainId);
				detailsRow.set("IDENTIFIER_VALUE", identifierValue);
				
				dataObject.addRow(detailsRow);
			}
			DataAccess.update(dataObject);
			if(isOldEventsApplied)
			{
				// Uses the thread path (isThreadNeeded true), so the method returns before the
				// search finishes.
				fetchAnomalyIdsFromESAndUpdateCount(identifierValue, entityId, targetAttrColId, targetAccountId, dataObject, mappingId, true, true);
			}
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			return false;
		}
		finally
		{
			try
			{
				UIMProcessor.getInstance().reloadUIMConfigurationDetails();
			}
			catch(Exception e)
			{
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			}
		}
		
		return true;
	}

	/**
	 * Removes a user from an identifier. If a shared mapping configuration with the same target,
	 * column and key covers the user's domain, the detail row and the user's links move to it;
	 * otherwise they are deleted. The identifier row is deleted when the loaded data reports a
	 * single detail row. Returns status and MAPPING_NAME.
	 */
	public static JSONObject deleteIdentifier(long mappingId, long entityId)
	{
		JSONObject returnObj = new JSONObject();
		returnObj.put("status", true);
		LogWriter.GENERAL.info("deleteIdentifier calls and mappingId->"+mappingId);
		
		try
		{
			UIMProcessor.getInstance().updateUIMTable();
			
			DataObject dataObject = getUserIdentifierDetailsFromMappingId(mappingId);
			
			Row userDetailsRow = dataObject.getRow("UEBAUIMDetails", new Criteria(Column.getColumn("UEBAUIMDetails", "ENTITY_ID"), entityId, QueryConstants.EQUAL));

			Row identifierRow = dataObject.getRow("UEBAUIMConfiguration");		
			
			returnObj.put("MAPPING_NAME", identifierRow.get("MAPPING_NAME"));
			
			Long uimId = -1L;
			if(userDetailsRow != null)
			{
				uimId = checkMappingConfigurationExistsForParams(identifierRow, Long.parseLong(userDetailsRow.get("DOMAIN_ID").toString()), mappingId);
				
				if(uimId == -1)
				{
					dataObject.deleteRow(userDetailsRow);
				}
				else
				{
					userDetailsRow.set("IDENTIFIER_ID", uimId);
					dataObject.updateRow(userDetailsRow);
				}
			}
			
			if(uimId == -1)
			{
				dataObject.deleteRows("UEBAUniqueEntityADEntityMapping", new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "AD_ENTITY_ID"), entityId, QueryConstants.EQUAL));
			}			
			else
			{
				Iterator iterator = dataObject.getRows("UEBAUniqueEntityADEntityMapping", new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "AD_ENTITY_ID"), entityId, QueryConstants.EQUAL));
				while(iterator.hasNext())
				{
					Row entityMappingRow = (Row) iterator.next();
					entityMappingRow.set("IDENTIFIER_ID", uimId);
					dataObject.updateRow(entityMappingRow);
				}
			}
			
			// The size is taken from the loaded data after the changes above and before they are
			// stored.
			if(dataObject.size("UEBAUIMDetails") == 1)
			{
				dataObject.deleteRow(identifierRow);
			}
			DataAccess.update(dataObject);			
		}
		catch(Exception e)
		{
			returnObj.put("status", false);
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		finally
		{
			try
			{
				UIMProcessor.getInstance().reloadUIMConfigurationDetails();
			}
			catch(Exception e)
			{
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			}
		}
		
		return returnObj;
	}

	private static Long checkMappingConfigurationExistsForParams(Row row, long domainId, long mappingID)
	{
		// Finds a shared configuration other than mappingID with the same target account, column
		// and source key and a detail row in this domain. Returns its id, or -1 when there is none
		// or on error.
		Long mappingId = -1L;
		try
		{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UEBAUIMConfiguration"));
			selectQuery.addSelectColumn(Column.getColumn("UEBAUIMConfiguration", "*"));
			selectQuery.addSelectColumn(Column.getColumn("UEBAUIMDetails", "*"));
			Criteria criteria = new Criteria(Column.getColumn("UEBAUIMConfiguration", "TARGET_ACCOUNT_ID"), row.get("TARGET_ACCOUNT_ID"), QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAUIMConfiguration", "TARGET_ATTRIBUTE_COLUMN_ID"), row.get("TARGET_ATTRIBUTE_COLUMN_ID"), QueryConstants.EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAUIMConfiguration", "SOURCE_ATTRIBUTE_KEY"), row.get("SOURCE_ATTRIBUTE_KEY"), QueryConstants.EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAUIMConfiguration", "IS_USER_SPECIFIED_IDENTIFIER"), false, QueryConstants.EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAUIMConfiguration", "MAPPING_ID"), mappingID, QueryConstants.NOT_EQUAL));
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAUIMDetails", "DOMAIN_ID"), domainId, QueryConstants.EQUAL));
			
			selectQuery.addJoin(new Join("UEBAUIMConfiguration", "UEBAUIMDetails", new String[] {"MAPPING_ID"}, new String[] {"IDENTIFIER_ID"}, Join.INNER_JOIN));
			selectQuery.setCriteria(criteria);

			DataObject dataObject = CommonUtil.getPersistence().get(selectQuery);
			
			if(dataObject.isEmpty())
			{
				return mappingId;
			}
			
			Row mappingConfigurationRow = dataObject.getFirstRow("UEBAUIMConfiguration");
			
			if(mappingConfigurationRow == null)
			{
				return mappingId;
			}
			
			mappingId = Long.parseLong(mappingConfigurationRow.get("MAPPING_ID").toString());	
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		
		return mappingId;
	}

	/**
	 * Approves the links named in entityArray; each item has MAPPING_ID and optionally
	 * AD_ENTITY_ID and ENTITY_ID. For each approved link the unique entity is marked deleted, and
	 * its other pending links (to a different AD user or under a different identifier) are
	 * rejected in one update. Afterwards the approved pairs' anomalies are regrouped for risk
	 * scoring and audits are written. Returns false when the database part fails.
	 */
	public static boolean approveIdentifier(JSONArray entityArray, HttpServletRequest request)
	{
			
		try
		{
			LogWriter.GENERAL.info("approveIdentifier inputArray->"+entityArray);
			
			Map<Long, Long> entityIdsMap = new HashMap<>();
			try
			{
				UIMProcessor.getInstance().updateUIMTable();
				
				DataObject dataObject = getUserDetailsFromMappingAndEntityId(entityArray);
				
				Iterator iterator = dataObject.getRows("UEBAUniqueEntityADEntityMapping");
				Criteria criteria = null;
				
				while(iterator.hasNext())
				{
					Row row = (Row) iterator.next();

					row.set("IS_APPROVED", true);
					long entityId = Long.parseLong(row.get("ENTITY_ID").toString());
					// entityIdsMap maps each unique entity to the AD entity it now belongs to. If
					// a unique entity appears twice, the later AD id wins.
					entityIdsMap.put(entityId, Long.parseLong(row.get("AD_ENTITY_ID").toString()));
	
					dataObject.updateRow(row);
					Row uniqueEntityRow = dataObject.getRow("UEBAUniqueEntitiesTable", new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_ID"), entityId, QueryConstants.EQUAL));
	
					// Approval folds the unique entity into the AD user, so it is flagged
					// IS_DELETED and drops out of the lists that filter on that flag.
					uniqueEntityRow.set("IS_DELETED", true);
					dataObject.updateRow(uniqueEntityRow);

					Criteria givenCriteria = new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "ENTITY_ID"), entityId, QueryConstants.EQUAL);
					givenCriteria = givenCriteria.and(new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "IS_APPROVED"), false, QueryConstants.EQUAL));
					
					// Rejects this unique entity's pending links unless they are the approved pair
					// itself, meaning the same AD entity and the same identifier. Example: entity
					// 9 approved to AD user 4 under identifier 2 rejects 9's pending links to AD
					// user 5, and to AD user 4 under identifier 3.
					Criteria nestedCriteria = new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "AD_ENTITY_ID"), row.get("AD_ENTITY_ID"), QueryConstants.NOT_EQUAL);
					nestedCriteria = nestedCriteria.or(new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "IDENTIFIER_ID"), row.get("IDENTIFIER_ID"), QueryConstants.NOT_EQUAL));
					
					givenCriteria = givenCriteria.and(nestedCriteria);
					criteria = DBUtil.combineCriteriaByOR(criteria, givenCriteria);
				}
				
				// Approval and deletion flags are stored first; the rejection runs as a separate
				// update afterwards.
				DataAccess.update(dataObject);
				
				// Without any approved mapping there is nothing to reject
				if(criteria != null)
				{
					UpdateQuery query = new UpdateQueryImpl("UEBAUniqueEntityADEntityMapping");
					query.setUpdateColumn("IS_REJECTED", true);
					query.setCriteria(criteria);
					
					CommonUtil.getPersistence().update(query);
				}
			}
			catch(Exception e)
			{
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
				return false;
			}
			finally
			{
				// The reload runs before risk scoring and auditing, which only go ahead when the
				// database step did not fail.
				UIMProcessor.getInstance().reloadUIMConfigurationDetails();		
			}
			
			if(!entityIdsMap.isEmpty())
			{
				calculateRiskScoreForUIMUsers(entityIdsMap);
			}
			
			setTechnicianAuditApproveDetails(entityIdsMap, entityArray, request);
			return true;
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		
		return false;
	}
	
	/**
	 * Writes a success audit for each approved pair, naming the unique entity and the AD user as
	 * DOMAIN\name, with both read in one query. It writes a failed audit for each requested item
	 * whose ENTITY_ID was not approved to the requested AD_ENTITY_ID.
	 */
	private static void setTechnicianAuditApproveDetails(Map<Long, Long> entityIdsMap, JSONArray entityArray, HttpServletRequest request)
	{
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_ID"), entityIdsMap.keySet().toArray(), QueryConstants.IN);
			criteria = criteria.or(new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_ID"), entityIdsMap.values().toArray(), QueryConstants.IN));

			DataObject dataObject = CommonUtil.getPersistence().get("UEBAUniqueEntitiesTable", criteria);
			
			if(!dataObject.isEmpty())
			{
				for(Map.Entry<Long, Long> entry : entityIdsMap.entrySet())
				{
					Row mappingRow = dataObject.getRow("UEBAUniqueEntitiesTable", new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_ID"), entry.getKey(), QueryConstants.EQUAL));
					String entityName = mappingRow.get("DOMAIN_NAME").toString() + "\\" + mappingRow.get("ENTITY_NAME").toString();
					
					mappingRow = dataObject.getRow("UEBAUniqueEntitiesTable", new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_ID"), entry.getValue(), QueryConstants.EQUAL));
					String mapEntityName = mappingRow.get("DOMAIN_NAME").toString() + "\\" + mappingRow.get("ENTITY_NAME").toString();
					
					TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.USER_IDENTITY_MAPPING, TechnicianAudit.TechinicianAuditActions.APPROVE_USER, TechnicianAudit.TechinicianAuditStatus.SUCCESS, "ueba.techAudit.details.uim_approve_user_success", entityName, mapEntityName);
				}
			
			}
			
			for(int i=0; i<entityArray.length(); i++)
			{
				JSONObject inputObject = entityArray.getJSONObject(i);
				
				// != between the map's Long and the long from getLong unboxes the Long and
				// compares values.
				if(!entityIdsMap.containsKey(inputObject.getLong("ENTITY_ID")) || entityIdsMap.get(inputObject.getLong("ENTITY_ID")) != inputObject.getLong("AD_ENTITY_ID"))
				{
					JSONObject domainObject = EntitiesUtil.getEntityAndDomainName(inputObject.getLong("ENTITY_ID"));
					
					TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.USER_IDENTITY_MAPPING, TechnicianAudit.TechinicianAuditActions.APPROVE_USER, TechnicianAudit.TechinicianAuditStatus.FAILED, "ueba.techAudit.details.uim_approve_user_failed", domainObject.getString("DOMAIN_NAME") + "\\" + domainObject.getString("ENTITY_NAME"));
				}
			}
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Flags the matching links IS_REJECTED in one update, using the same per-item criteria as
	 * approval, and then writes a success audit per item. IS_APPROVED and risk scoring are not
	 * touched here.
	 */
	public static boolean rejectIdentifier(JSONArray inputArray, HttpServletRequest request)
	{
		try
		{
			UpdateQuery updateQuery = new UpdateQueryImpl("UEBAUniqueEntityADEntityMapping");
			updateQuery.setUpdateColumn("IS_REJECTED", true);
			updateQuery.setCriteria(getMappingUsersCriteria(inputArray));
			CommonUtil.getPersistence().update(updateQuery);
			
			setTechnicianAuditRejectDetails(inputArray, request);
			return true;
		}
		catch(Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			return false;
		}
	}
	
	/**
	 * records a technician audit entry for every rejected identifier
	 * 
	 * @param inputArray
	 * @param request
	 */	
	private static void setTechnicianAuditRejectDetails(JSONArray inputArray, HttpServletRequest request) {
		try 
		{
			
			// Names come from AlertUtil.getEntitiesRow, and missing fields show as "-".
			for(int object = 0; object < inputArray.length(); object++)
			{
				JSONObject params = inputArray.getJSONObject(object);
				JSONObject entitiesDetails = AlertUtil.getEntitiesRow(params.optLong("ENTITY_ID", -1), params.optLong("AD_ENTITY_ID", -1));				
				
				TechnicianAudit.recordTechnicianAudit(request, TechnicianAudit.TechinicianAuditCategory.USER_IDENTITY_MAPPING,
						TechnicianAudit.TechinicianAuditActions.REJECT_USER, TechnicianAudit.TechinicianAuditStatus.SUCCESS,
						"ueba.techAudit.details.uim_reject_user_success", 
						entitiesDetails.optString("DOMAIN_NAME", "-") + "\\" + entitiesDetails.optString("ENTITY_NAME", "-"),
						entitiesDetails.optString("domainName", "-") + "\\" + entitiesDetails.optString("AD_USER", "-"));
			}	
		}
		catch (Exception e) 
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * fetch data based on mapping and entity id
	 * 
	 * @param inputArray
	 * @return
	 */
	private static DataObject getUserDetailsFromMappingAndEntityId(JSONArray inputArray)
	{
		DataObject dataObject = null;
		try {
			// Loads the matching links together with their detail rows and the unique entity rows
			// of their ENTITY_ID, so that approveIdentifier can flag both tables in one update.
			SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAUniqueEntityADEntityMapping"));
			query.addSelectColumn(Column.getColumn("UEBAUniqueEntityADEntityMapping", "MAP_ID"));
			query.addSelectColumn(Column.getColumn("UEBAUniqueEntityADEntityMapping", "ENTITY_ID"));
			query.addSelectColumn(Column.getColumn("UEBAUniqueEntityADEntityMapping", "AD_ENTITY_ID"));
			query.addSelectColumn(Column.getColumn("UEBAUniqueEntityADEntityMapping", "IDENTIFIER_ID"));
			query.addSelectColumn(Column.getColumn("UEBAUIMDetails", "ENTITY_ID"));
			query.addSelectColumn(Column.getColumn("UEBAUIMDetails", "IDENTIFIER_ID"));
			query.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_ID"));
			query.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable", "IS_DELETED"));
			query.setCriteria(getMappingUsersCriteria(inputArray));
			
			Criteria joinCriteria = new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "AD_ENTITY_ID"), Column.getColumn("UEBAUIMDetails", "ENTITY_ID"), 0);
			joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "IDENTIFIER_ID"), Column.getColumn("UEBAUIMDetails", "IDENTIFIER_ID"), 0));
			
			query.addJoin(new Join("UEBAUniqueEntityADEntityMapping", "UEBAUIMDetails", joinCriteria, 1));
			query.addJoin(new Join("UEBAUniqueEntityADEntityMapping", "UEBAUniqueEntitiesTable", new String[] {"ENTITY_ID"}, new String[] {"ENTITY_ID"}, 2));
			dataObject = CommonUtil.getPersistence().get(query);
			
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		
		return dataObject;

	}

	/**
	 * prepare criteria on user
	 * 
	 * @param inputArray
	 * @return
	 */
	private static Criteria getMappingUsersCriteria(JSONArray inputArray)
	{

		// Combines one condition per item with combineCriteriaByOR. Each condition uses
		// MAPPING_ID, plus AD_ENTITY_ID and ENTITY_ID when they are given (an absent value reads
		// as -1). Example: [{MAPPING_ID:2, ENTITY_ID:9}] matches all links of entity 9 under
		// identifier 2. An empty array leaves the result null.
		Criteria mainCriteria = null;
		try 
		{
			for( int object = 0; object < inputArray.length(); object++ )
			{
				JSONObject params = inputArray.getJSONObject(object);
				Criteria mappingCriteria = new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "IDENTIFIER_ID"), params.getLong("MAPPING_ID"), 0);

				long adEntityId = params.optLong("AD_ENTITY_ID", -1);
				if(adEntityId != -1)
				{
					mappingCriteria = mappingCriteria.and(new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "AD_ENTITY_ID"), adEntityId, 0));
				}
				
				long entityId = params.optLong("ENTITY_ID", -1);
				if(entityId != -1)
				{
					mappingCriteria = mappingCriteria.and(new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "ENTITY_ID"), entityId, 0));
				}
				
				mainCriteria = DBUtil.combineCriteriaByOR(mainCriteria, mappingCriteria);			
			}
			
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return mainCriteria;
	}

	/**
	 * return basic ad details
	 * 
	 * @param entityId
	 * @param domainId
	 * @param rb
	 * @return
	 */
	public static JSONArray getADInfo(long entityId, long domainId,ADSResourceBundle rb) {

		// Returns six label and value pairs for one AD user: name, display name, account name,
		// email, domain and distinguished name, with labels from the bundle. An unknown user gives
		// an empty array.
		DataSet dataSet = null;
		Connection connection = null;

		JSONArray adInfoArray = new JSONArray();

		try 
		{

			String tableName = "UEBAADUserDetails_"+domainId;
			SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
			query.addSelectColumn(Column.getColumn(tableName, "*"));
			query.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_ID"));
			query.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable", "DOMAIN_NAME"));
			Criteria userCriteria = new Criteria(Column.getColumn(tableName, "ENTITY_ID"), (Object) entityId, 0);

			query.setCriteria(userCriteria);
			query.addJoin(new Join(tableName, "UEBAUniqueEntitiesTable", new String[]{"ENTITY_ID"}, new String[]{"ENTITY_ID"}, 2));

			connection = RelationalAPI.getInstance().getConnection();
			dataSet = RelationalAPI.getInstance().executeQuery(query, connection);

			if(dataSet.next())
			{
				JSONObject adInfo = new JSONObject();
				adInfo.put("key", rb.getString("ueba.technician.column.name")).put("value", dataSet.getAsString("NAME"));
				adInfoArray.put(adInfo);

				adInfo = new JSONObject();
				adInfo.put("key", rb.getString("ueba.UEBAColumnConfiguration.displayname.display_name")).put("value", dataSet.getAsString("DISPLAY_NAME"));
				adInfoArray.put(adInfo);

				adInfo = new JSONObject();
				adInfo.put("key", rb.getString("ueba.UEBAColumnConfiguration.displayname.samaccount_name")).put("value", dataSet.getAsString("SAMACCOUNT_NAME"));
				adInfoArray.put(adInfo);

				adInfo = new JSONObject();
				adInfo.put("key", rb.getString("ueba.common.email_id")).put("value", dataSet.getAsString("EMAIL_ID"));
				adInfoArray.put(adInfo);

				adInfo = new JSONObject();
				adInfo.put("key", rb.getString("ueba.common.domain")).put("value", dataSet.getAsString("DOMAIN_NAME"));
				adInfoArray.put(adInfo);

				adInfo = new JSONObject();
				adInfo.put("key", rb.getString("ueba.UEBAColumnConfiguration.displayname.distinguished_name")).put("value", dataSet.getAsString("DISTINGUISHED_NAME"));
				adInfoArray.put(adInfo);

			}

			return adInfoArray;
		} 

		catch (Exception e) 
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}

		finally 
		{
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return adInfoArray;
	}

	/**
	 * return approved UIM mapping details grouped by category
	 * 
	 * @param entityId
	 * @param languageSuffix
	 * @return
	 */
	public static JSONArray getVerifiedIdentifierWithCategory(long entityId,String languageSuffix,ADSResourceBundle rb) 
	{
		// Groups the enabled configurations in which this AD user has an approved link by their
		// target category. Each category lists its configurations with the name, the parsed source
		// key and the target column's display name. The first category is expanded with openClass
		// in, and the others get class collapsed.
		JSONArray returnArray = new JSONArray();
		try 
		{
			SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAUIMConfiguration"));
			query.addSelectColumn(Column.getColumn("UEBAUIMConfiguration", "MAPPING_ID"));
			query.addSelectColumn(Column.getColumn("UEBAUIMConfiguration", "MAPPING_NAME"));
			query.addSelectColumn(Column.getColumn("UEBAUIMConfiguration", "SOURCE_ATTRIBUTE_KEY"));
			query.addSelectColumn(Column.getColumn("UEBAUIMConfiguration", "TARGET_ATTRIBUTE_COLUMN_ID"));
			query.addSelectColumn(Column.getColumn("UEBAUIMConfiguration", "TARGET_ACCOUNT_ID"));
			query.addSelectColumn(Column.getColumn("UEBAUniqueEntityADEntityMapping", "AD_ENTITY_ID"));
			query.addSelectColumn(Column.getColumn("UEBAUniqueEntityADEntityMapping", "ENTITY_ID"));
			query.addSelectColumn(Column.getColumn("UEBAUniqueEntityADEntityMapping", "IS_APPROVED"));
			query.addSelectColumn(Column.getColumn("UEBAUniqueEntityADEntityMapping", "IDENTIFIER_ID"));
			query.addSelectColumn(Column.getColumn("UEBAUniqueEntityADEntityMapping", "MAP_ID"));
			query.addSelectColumn(Column.getColumn("CategoryTable", "CATEGORY_ID"));
			query.addSelectColumn(Column.getColumn("CategoryTable", "CATEGORY"));
			query.addSelectColumn(Column.getColumn("UEBAColumns", "COLUMN_ID"));
			query.addSelectColumn(Column.getColumn("UEBAColumns", "COLUMN_DISPLAY_NAME"+languageSuffix));

			Criteria criteria = new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "AD_ENTITY_ID"), (Object)entityId, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "IS_APPROVED"),true, 0));
			// Disabled configurations are left out even when the link is approved.
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAUIMConfiguration", "IS_ENABLED"),true, 0));
			
			query.setCriteria(criteria);
			query.addJoin(new Join("UEBAUIMConfiguration","UEBAUniqueEntityADEntityMapping",new String[] {"MAPPING_ID"},new String[] {"IDENTIFIER_ID"}, 2));
			query.addJoin(new Join("UEBAUIMConfiguration","CategoryTable",new String[] {"TARGET_ACCOUNT_ID"},new String[] {"CATEGORY_ID"}, 1));
			query.addJoin(new Join("UEBAUIMConfiguration","UEBAColumns",new String[] {"TARGET_ATTRIBUTE_COLUMN_ID"},new String[] {"COLUMN_ID"}, 1));

			DataObject dataObject = CommonUtil.getPersistence().get(query);

			// Categories are walked in the loaded data, and each collects the configuration rows
			// whose TARGET_ACCOUNT_ID is that category.
			Iterator iterator = dataObject.getRows("CategoryTable");
			boolean isFirst = true;
			while( iterator.hasNext() )
			{
				Row row = (Row) iterator.next();
				JSONObject categoryIdentifierObject = new JSONObject();
				categoryIdentifierObject.put("CATEGORY", rb.getString(row.get("CATEGORY").toString()));
				categoryIdentifierObject.put("CATEGORY_ID",row.get("CATEGORY_ID"));
				if( isFirst ){
					categoryIdentifierObject.put("openClass", "in");
					isFirst = false;
				}
				else{
					categoryIdentifierObject.put("class", "collapsed");
				}
				JSONArray identifierArray = new JSONArray();
				Iterator identifierIterator = dataObject.getRows("UEBAUIMConfiguration", new Criteria(Column.getColumn("UEBAUIMConfiguration", "TARGET_ACCOUNT_ID"),row.get("CATEGORY_ID"), 0));
				while( identifierIterator.hasNext() ){
					Row identifierRow = (Row) identifierIterator.next();
					JSONObject identifierObject = new JSONObject();
					identifierObject.put("MAPPING_NAME", identifierRow.get("MAPPING_NAME").toString());
					identifierObject.put("SOURCE_ATTRIBUTE_KEY", new JSONArray(identifierRow.get("SOURCE_ATTRIBUTE_KEY").toString()));
					identifierObject.put("COLUMN_NAME",dataObject.getValue("UEBAColumns", "COLUMN_DISPLAY_NAME"+languageSuffix, new Criteria(Column.getColumn("UEBAColumns", "COLUMN_ID"), (Object)identifierRow.get("TARGET_ATTRIBUTE_COLUMN_ID"), 0)));
					identifierArray.put(identifierObject);
				}
				categoryIdentifierObject.put("identifierArray", identifierArray); 
				returnArray.put(categoryIdentifierObject);
			}
		} 
		catch (Exception e) 
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return returnArray;
	}

	/**
	 * groups the user card anomalies of the UIM mapped users into hourly sessions
	 * and hands them over for risk score calculation
	 *
	 * @param entityIdsMap
	 */
	public static void calculateRiskScoreForUIMUsers(Map<Long, Long> entityIdsMap) 
	{
		// Collects the anomalies recorded in user card history for the approved unique entities
		// and their AD users, and re-keys them to the AD user. It orders them by Elasticsearch
		// TIME and splits them into groups by one-day session and hour within that session. The
		// groups go to AnomalyHandler on a new thread together with the AD user ids.
		Connection connection = null;
		DataSet dataset = null;
		try 
		{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UEBAUserCardHistory"));
			selectQuery.addSelectColumn(Column.getColumn("UEBAUserCardHistory","ENTRY_ID"));
			Criteria criteria = new Criteria(Column.getColumn("UEBAUserCardHistory", "ENTITY_ID") , entityIdsMap.keySet().toArray(), 8);
			criteria = criteria.or(new Criteria(Column.getColumn("UEBAUserCardHistory", "ENTITY_ID") , entityIdsMap.values().toArray(), 8));
			selectQuery.setCriteria(criteria);
			
			// The select over UEBAUserCardHistory is turned into SQL and wrapped by the native
			// query implementation. The columns read below come from that wrapped query.
			String query = DBUtil.getNativeQueryImpl().entryAnomalyHistoryCardDetails(RelationalAPI.getInstance().getSelectSQL(selectQuery));
			connection = RelationalAPI.getInstance().getConnection();
			dataset = RelationalAPI.getInstance().executeQuery(query, connection);

			Map<Long, JSONObject> anomaliesList = new HashMap<>();
			long sessionStartDate = -1;
			long sessionCount = 1;
			long currentSessionCount = 1;
			int currentAnalyzeHour = -1;
			List<String> anomalyIds = new ArrayList<>();
			
			while(dataset.next())
			{
				JSONObject anomaliesDetails = new JSONObject();
				anomaliesDetails.put("UEBA_BASE_MODEL_ID", dataset.getAsLong("BASE_MODEL_ID"));
				anomaliesDetails.put("ANOMALY_ID", dataset.getAsLong("ANOMALY_ID"));
				
				long entityId = dataset.getAsLong("ENTITY_ID");
				// Anomalies of a mapped unique entity are attributed to its AD user, while ids not
				// in the map keep their own id.
				anomaliesDetails.put("UEBA_ENTITY_ID", entityIdsMap.getOrDefault(entityId, entityId));
				anomaliesDetails.put("UEBA_ENTITY_TYPE", (int) dataset.getValue("ENTITY_TYPE"));
				// ANOMALY_SCORE is divided by 100 as a float, for example 7550 gives 75.5.
				anomaliesDetails.put("UEBA_SCORE", (dataset.getAsLong("ANOMALY_SCORE") / 100F));
				anomaliesDetails.put("ANOMALY_ID", dataset.getAsLong("ANOMALY_ID"));
				anomaliesDetails.put("TIME", dataset.getAsLong("ENTRY_DATE"));
				
				anomalyIds.add(dataset.getAsString("ANOMALY_ID"));
				
				anomaliesList.put(dataset.getAsLong("ANOMALY_ID"), anomaliesDetails);
			}
			Map<String, Map<String, Object>> anomaliesDetailsFromES = getAnomalyTimeAndScoreFromId(anomalyIds);

			List<JSONObject> anomalyList = new ArrayList<>();
			List<List<JSONObject>> sessionAnomaliesList = new ArrayList<>();
			// Iterates in the order Elasticsearch returned, which is ascending TIME. Anomalies not
			// found in the index are dropped from scoring.
			for( Map.Entry<String, Map<String, Object>> anomalyDetails : anomaliesDetailsFromES.entrySet() ) 
			{
				String anomalyId  = anomalyDetails.getKey();
				Map<String, Object> value = anomalyDetails.getValue();
				JSONObject source = anomaliesList.get(Long.parseLong(anomalyId));
				
				// The index TIME is used when present; otherwise the card's ENTRY_DATE is kept.
				long entryDate = value.containsKey("TIME") ?  Long.parseLong(value.get("TIME").toString()) : source.getLong("TIME");
				source.put("TIME", entryDate);
				// Example: hits at 0 min, 30 min, 90 min and 25 h. The first two fall in session
				// 1, hour 1. The third is hour 2, so a new group starts. The fourth is at least a
				// day (86,400,000 ms) after the session start, which opens session 2 at hour 1.
				// The groups are [0, 30], [90] and [25 h].
				if(sessionStartDate == -1) 
				{
					sessionStartDate = entryDate;
				} 
				else if(entryDate - sessionStartDate >= 1 * 24 * 60 * 60 * 1000) 
				{
					sessionStartDate = entryDate;
					sessionCount++;
				}
				// analyzeHour is 1-based, so 0 to 59 minutes after the session start is hour 1.
				int analyzeHour = (int) ((entryDate - sessionStartDate)/ (60 * 60 * 1000)) + 1;
				
				currentAnalyzeHour = currentAnalyzeHour == -1 ? analyzeHour : currentAnalyzeHour;
				
				if(sessionCount > currentSessionCount || (sessionCount == currentSessionCount && analyzeHour != currentAnalyzeHour)) 
				{
					currentAnalyzeHour = analyzeHour;
					currentSessionCount = sessionCount;
					sessionAnomaliesList.add(anomalyList);
					anomalyList = new ArrayList<>();
				}
				anomalyList.add(source);
			} 
			// Groups are only closed when the next anomaly starts a new one, so the last group is
			// added here.
			if(!anomalyList.isEmpty()) 
			{
				sessionAnomaliesList.add(anomalyList);
			}
			if(!sessionAnomaliesList.isEmpty()) 
			{
				// Scoring runs on its own thread, and this method returns without waiting for it.
				Thread thread = new Thread(() -> AnomalyHandler.getInstance().initiateAnomalyHandlingForUIMUsers(sessionAnomaliesList, entityIdsMap.values().toArray()));
				thread.start();
			}			
		}
		catch (Exception e) 
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		finally 
		{
			DBUtil.closeDataSetAndConnection(dataset, connection);
		}
	}

	/**
	 * delete user card from DB
	 * 
	 * @param entityIds
	 */
	public static void deleteUserCardEntries(Object[] entityIds)
	{
		try {
			// Deletes all user card history rows of the given entity ids in one query.
			DeleteQuery deleteQuery = new DeleteQueryImpl("UEBAUserCardHistory");
			deleteQuery.setCriteria(new Criteria(Column.getColumn("UEBAUserCardHistory", "ENTITY_ID"), entityIds, 8));
			DataAccess.delete(deleteQuery);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * get the anomaly time and score details from ES, sorted by time
	 * 
	 * @param anomalyIdList
	 * @return
	 */
	private static Map<String, Map<String, Object>> getAnomalyTimeAndScoreFromId(List<String> anomalyIdList) 
	{
		// Looks up anomalies by document id, keeping only the base model, score and time fields,
		// sorted by TIME ascending. The LinkedHashMap keeps that order for the session grouping.
		// Ids missing from the index are absent from the result.
		Map<String, Map<String, Object>> returnObject = new LinkedHashMap<>();
	    try 
	    {
	        ESRetriever esRetriever = new ESRetriever("ueba_anomalies_*");
	        esRetriever.setQuery(new BoolQueryBuilder().must(ESQueryUtil.getIdsQueryBuilder(anomalyIdList.toArray(new String[0]))));
	        esRetriever.setIncludeAndExcludeFields(new String[] {"UEBA_BASE_MODEL_ID", "UEBA_SCORE", "TIME"}, null);
	        
	        esRetriever.addSortField("TIME", true);
	        
	        List<SearchHit> searchHits = esRetriever.executeAndRetrieveHits();
	        for(SearchHit hit : searchHits) {
	        	Map<String, Object> source = hit.getSourceAsMap();
	        	returnObject.put(hit.getId(), source);
	        }
	    } catch (Exception e) {
	        LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
	    }
	    return returnObject;
	}

	/**
	 * Turns counted hits into links in dataObject. For each key entityId_value and each AD id
	 * attached to it, an existing mapping link gets the new ANOMALY_COUNT. Otherwise a new link is
	 * added with that count, the configuration id and the given IS_MAPPING_USER flag, and with
	 * IS_REJECTED true when the unique entity already has an approved link anywhere. Nothing is
	 * stored here.
	 */
	private static void addMappingForADAndUniqueEntity(DataObject dataObject, Map<String, JSONObject> mappedADEntityId, Object mappingId, boolean isMappingUser) {
		try {
			List<Long> approvedEntityList = getVerifiedUniqueEntities();
			for(Map.Entry<String, JSONObject> ueaEntityIdDetails : mappedADEntityId.entrySet()) {
				JSONObject ueaUserDetails = ueaEntityIdDetails.getValue();
				JSONArray adEntityIdArray = ueaUserDetails.getJSONArray("ADUserIds");
				// The unique entity id is the text before the first underscore. The ids are
				// numeric, so an underscore inside the value does not matter; for example 42_j_doe
				// gives 42.
				long uniqueEntityId = Long.parseLong(ueaEntityIdDetails.getKey().substring(0, ueaEntityIdDetails.getKey().indexOf('_')));
				for(int i=0; i < adEntityIdArray.length(); i++) {
					Object adEntityId = adEntityIdArray.get(i);
					Row row = getExistingRow(uniqueEntityId, adEntityId, mappingId, dataObject);
					if(row == null) {
						row = new Row("UEBAUniqueEntityADEntityMapping");
						row.set("ENTITY_ID", uniqueEntityId);
						row.set("AD_ENTITY_ID", adEntityId);
						row.set("ANOMALY_COUNT", ueaUserDetails.getLong("ANOMALY_COUNT"));
						row.set("IDENTIFIER_ID", mappingId);
						row.set("IS_MAPPING_USER", isMappingUser);
						// Entities already folded into an AD user get new links that are already
						// rejected, so those links do not show as pending.
						row.set("IS_REJECTED", approvedEntityList.contains(uniqueEntityId));
						dataObject.addRow(row);
					} else {
						row.set("ANOMALY_COUNT", ueaUserDetails.getLong("ANOMALY_COUNT"));
						dataObject.updateRow(row);
					}
				}
			}
		} catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Finds the link with this unique entity, AD entity and configuration among mapping links
	 * (IS_MAPPING_USER true) in the given data. Returns null for a null or empty DataObject or
	 * when there is no match.
	 */
	private static Row getExistingRow(long uniqueEntityId, Object adEntityId, Object mappingId, DataObject dataObject) {
		Row row = null;
		try {
			if (dataObject != null && !dataObject.isEmpty()) {
				Criteria criteria = new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "AD_ENTITY_ID"), adEntityId, 0);
				criteria = criteria.and(new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "ENTITY_ID"), uniqueEntityId, 0));
				criteria = criteria.and(new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "IDENTIFIER_ID"), mappingId, 0));
				criteria = criteria.and(new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "IS_MAPPING_USER"), true, 0));
				row = dataObject.getRow( "UEBAUniqueEntityADEntityMapping", criteria);
			}
		} catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return row;
	}

	/**
	 * For a unique entity, returns details of the AD user from its first approved link that has a
	 * detail row: AD_ENTITY_ID, the AD user's name and domain, and the detail row's DOMAIN_ID. The
	 * result is empty when there is no such link.
	 */
	public static JSONObject getADEntityDetailsFromEntityId(long uniqueEntityId) {
		DataSet dataSet = null;
		Connection connection = null;
		JSONObject adEntityIdDetails = new JSONObject();
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UEBAUniqueEntityADEntityMapping"));
			selectQuery.addSelectColumn(Column.getColumn("UEBAUniqueEntityADEntityMapping", "ENTITY_ID"));
			selectQuery.addSelectColumn(Column.getColumn("UEBAUniqueEntityADEntityMapping", "AD_ENTITY_ID"));
			selectQuery.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable", "DOMAIN_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("UEBAUIMDetails", "DOMAIN_ID"));
			selectQuery.addJoin(new Join("UEBAUniqueEntityADEntityMapping", "UEBAUniqueEntitiesTable", new String[]{"AD_ENTITY_ID"}, new String[]{"ENTITY_ID"}, 2));
			Criteria joinCriteria = new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "AD_ENTITY_ID"), Column.getColumn("UEBAUIMDetails", "ENTITY_ID"), 0);
			joinCriteria = joinCriteria.and(new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "IDENTIFIER_ID"), Column.getColumn("UEBAUIMDetails", "IDENTIFIER_ID"), 0));
			selectQuery.addJoin(new Join("UEBAUniqueEntityADEntityMapping", "UEBAUIMDetails", joinCriteria, 2));
			Criteria criteria = new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "ENTITY_ID"), uniqueEntityId, 0);
			selectQuery.setCriteria(criteria.and(new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "IS_APPROVED"), true, 0)));
			connection = RelationalAPI.getInstance().getConnection();
			dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
			if(dataSet.next()) {
				adEntityIdDetails.put("AD_ENTITY_ID", dataSet.getAsLong("AD_ENTITY_ID"));
				adEntityIdDetails.put("ENTITY_NAME", dataSet.getAsString("ENTITY_NAME"));
				adEntityIdDetails.put("DOMAIN_NAME", dataSet.getAsString("DOMAIN_NAME"));
				adEntityIdDetails.put("DOMAIN_ID", dataSet.getAsLong("DOMAIN_ID"));
			}
		} catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		} finally{
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return adEntityIdDetails;
	}

	/**
	 * Falls back to the given id when the entity has no approved AD link, so an unmapped entity
	 * stands for itself.
	 */
	public static long getADEntityIdFromEntityId(long uniqueEntityId) {
		JSONObject adEntityIdDetails = getADEntityDetailsFromEntityId(uniqueEntityId);
		return adEntityIdDetails.optLong("AD_ENTITY_ID", uniqueEntityId);
	}

	/**
	 * optString gives an empty string when there is no approved link.
	 */
	public static String getADEntityNameFromEntityId(long uniqueEntityId) {
		JSONObject adEntityIdDetails = getADEntityDetailsFromEntityId(uniqueEntityId);
		return adEntityIdDetails.optString("ENTITY_NAME");
	}

	/**
	 * Returns the ids of configurations whose detail rows use this domain and no other. The outer
	 * query counts the distinct domains of each such identifier and keeps those with a count of 1.
	 * Example: identifier 4 with rows in domains 1 and 2 is not returned, while identifier 6 with
	 * rows only in domain 1 is.
	 */
	public static Set<Long> getMappingConfigurationIdsFromDeletedDomainId(long domainId) {
		Connection connection = null;
		DataSet dataSet = null;
		Set<Long> mappingIdSet = new HashSet<>();
		try {

			//SELECT deletedDomainTableDetails.`IDENTIFIER_ID`,COUNT(uimTableDetails.`DOMAIN_ID`) count FROM (SELECT `IDENTIFIER_ID` FROM `UEBAUIMDetails` WHERE `DOMAIN_ID` = 1 GROUP BY `IDENTIFIER_ID`) deletedDomainTableDetails INNER JOIN (SELECT `IDENTIFIER_ID`,`DOMAIN_ID` FROM `UEBAUIMDetails` GROUP BY `IDENTIFIER_ID`,`DOMAIN_ID`) uimTableDetails ON (deletedDomainTableDetails.`IDENTIFIER_ID` = uimTableDetails.`IDENTIFIER_ID`) GROUP BY deletedDomainTableDetails.`IDENTIFIER_ID`

			SelectQuery dataQuery = new SelectQueryImpl(Table.getTable("UEBAUIMDetails"));
			dataQuery.addSelectColumn(Column.getColumn("UEBAUIMDetails", "IDENTIFIER_ID"));
			dataQuery.setCriteria(new Criteria(Column.getColumn("UEBAUIMDetails", "DOMAIN_ID"), domainId, 0));
			List<Column> groupByColumnList = new ArrayList<>();
			groupByColumnList.add(Column.getColumn("UEBAUIMDetails", "IDENTIFIER_ID"));
			dataQuery.setGroupByClause(new GroupByClause(groupByColumnList));
			DerivedTable deletedDomainTableDetails = new DerivedTable("deletedDomainTableDetails", dataQuery);

			SelectQuery uimTableQuery = new SelectQueryImpl(Table.getTable("UEBAUIMDetails"));
			uimTableQuery.addSelectColumn(Column.getColumn("UEBAUIMDetails", "IDENTIFIER_ID"));
			uimTableQuery.addSelectColumn(Column.getColumn("UEBAUIMDetails", "DOMAIN_ID"));
			groupByColumnList.add(Column.getColumn("UEBAUIMDetails", "DOMAIN_ID"));
			uimTableQuery.setGroupByClause(new GroupByClause(groupByColumnList));
			DerivedTable uimTableDetails = new DerivedTable("uimTableDetails", uimTableQuery);

			SelectQuery selectQuery = new SelectQueryImpl(deletedDomainTableDetails);
			selectQuery.addSelectColumn(Column.getColumn(deletedDomainTableDetails.getTableAlias(), "IDENTIFIER_ID"));
			Column countColumn = Column.getColumn(uimTableDetails.getTableAlias(), "DOMAIN_ID").count();
			countColumn.setColumnAlias("count");
			selectQuery.addSelectColumn(countColumn);
		    Criteria joinCriteria = new Criteria(Column.getColumn(deletedDomainTableDetails.getTableAlias(), "IDENTIFIER_ID"), Column.getColumn(uimTableDetails.getTableAlias(), "IDENTIFIER_ID"), 0);
			selectQuery.addJoin(new Join(deletedDomainTableDetails, uimTableDetails, joinCriteria, 2));
			groupByColumnList = new ArrayList<>();
			groupByColumnList.add(Column.getColumn(deletedDomainTableDetails.getTableAlias(), "IDENTIFIER_ID"));
			selectQuery.setGroupByClause(new GroupByClause(groupByColumnList));
			connection = RelationalAPI.getInstance().getConnection();
			dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
			while(dataSet.next()) {
				if(dataSet.getAsLong("count") == 1) {
					mappingIdSet.add(dataSet.getAsLong("IDENTIFIER_ID"));
				}
			}
		} catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		} finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return mappingIdSet;
	}

	/**
	 * Deletes, through deleteMappingConfiguration, each configuration targeting the custom report
	 * category whose target column is in columnIdList. The query does not filter on
	 * IS_USER_SPECIFIED_IDENTIFIER, so identifiers are included.
	 */
	public static void deleteMappingConfigurationForDeletedModel(List<Long> columnIdList) {
		LogWriter.GENERAL.info("deleteMappingConfigurationForDeletedModel calls->"+columnIdList);
		DataSet dataSet = null;
		Connection connection = null;
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UEBAUIMConfiguration"));
			selectQuery.addSelectColumn(Column.getColumn("UEBAUIMConfiguration", "MAPPING_ID"));

			selectQuery.addJoin(new Join("UEBAUIMConfiguration", "CategoryTable", new String[] {"TARGET_ACCOUNT_ID"}, new String[] {"CATEGORY_ID"}, 2));

			Criteria criteria = new Criteria(Column.getColumn("UEBAUIMConfiguration", "TARGET_ATTRIBUTE_COLUMN_ID"), columnIdList.toArray(), 8);
			criteria = criteria.and(new Criteria(Column.getColumn("CategoryTable", "CATEGORY"), "ueba.category.custom_reports", 0));
			selectQuery.setCriteria(criteria);

			connection = RelationalAPI.getInstance().getConnection();
			dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
			while(dataSet.next()){
				deleteMappingConfiguration(dataSet.getAsLong("MAPPING_ID"));
			}
		} catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		} finally {
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
	}

	/**
	 * Collects TOP_ENTITIES_MODEL_ID and ENTITY_NAME (prefixed with 0-) of this entity and of the
	 * unique entities approved into it, skipping rows whose model id is "-" or whose name is
	 * empty. It fills entityDetailsMap under modelIds and ENTITY_NAME and returns the entity's own
	 * model id, or "-" when it has none or was skipped. Example: the name jdoe is stored as
	 * 0-jdoe.
	 */
	public static String getUniqueEntityDetails(long uniqueEntityId, Map<String, List<String>> entityDetailsMap) {
		Connection connection = null;
		DataSet dataSet = null;
		String topentitiesModelId = "-";
		try {
			//SELECT uniqueEntityTableDetails.`ENTITY_NAME`, uniqueEntityTableDetails.`TOP_ENTITIES_MODEL_ID`, uniqueEntityTableDetails.`ENTITY_ID` FROM `UEBAUniqueEntitiesTable` uniqueEntityTableDetails WHERE uniqueEntityTableDetails.`ENTITY_ID` IN (SELECT uniqueEntitiesADEntityMapping.`ENTITY_ID` FROM `UEBAUniqueEntityADEntityMapping` uniqueEntitiesADEntityMapping WHERE uniqueEntitiesADEntityMapping.`AD_ENTITY_ID` = 1 AND uniqueEntitiesADEntityMapping.`IS_APPROVED`= true) OR uniqueEntityTableDetails.`ENTITY_ID` = 1
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UEBAUniqueEntitiesTable"));
			selectQuery.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_NAME"));
			selectQuery.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable", "TOP_ENTITIES_MODEL_ID"));
			selectQuery.addSelectColumn(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_ID"));

			SelectQuery subQuery = new SelectQueryImpl(Table.getTable("UEBAUniqueEntityADEntityMapping"));
			subQuery.addSelectColumn(Column.getColumn("UEBAUniqueEntityADEntityMapping", "ENTITY_ID"));
			Criteria criteria = new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "AD_ENTITY_ID"), uniqueEntityId, 0);
			subQuery.setCriteria(criteria.and(new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "IS_APPROVED"), true, 0)));
			DerivedColumn derivedColumn = new DerivedColumn("derivedEntityIdColumn",subQuery);
			criteria = new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_ID"), derivedColumn, 8);
			selectQuery.setCriteria(criteria.or(new Criteria(Column.getColumn("UEBAUniqueEntitiesTable", "ENTITY_ID"), uniqueEntityId, 0)));

			connection = RelationalAPI.getInstance().getConnection();
			dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, connection);
			List<String> topEntitiesModelIdList = new ArrayList<>();
			List<String> entityNameList = new ArrayList<>();
			while(dataSet.next()){
				String topEntitiesModelId = dataSet.getAsString("TOP_ENTITIES_MODEL_ID");
				String entityName = dataSet.getAsString("ENTITY_NAME");
				if(!topEntitiesModelId.equals("-") && !entityName.equals("")) {
					topEntitiesModelIdList.add(topEntitiesModelId);
					entityNameList.add("0-"+entityName);
					if(dataSet.getAsLong("ENTITY_ID") == uniqueEntityId) {
						topentitiesModelId = topEntitiesModelId;
					}
				}
			}
			entityDetailsMap.put("modelIds", topEntitiesModelIdList);
			entityDetailsMap.put("ENTITY_NAME", entityNameList);
		} catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		} finally{
			DBUtil.closeDataSetAndConnection(dataSet, connection);
		}
		return topentitiesModelId;
	}

	/**
	 * Checks lengths before AD attributes are stored: NAME, DISPLAY_NAME, USERPRINCIPAL_NAME and
	 * EMAIL_ID may hold up to 255 characters, and SAMACCOUNT_NAME up to 1024. Example: a
	 * 256-character display name returns false. A missing key throws, is logged, and the method
	 * returns true.
	 */
	public static boolean checkADAttributeColumnSize(JSONObject jsonObject) {
		try {
			String checkColumnString [] = new String[] {"NAME", "DISPLAY_NAME", "USERPRINCIPAL_NAME", "EMAIL_ID"};
			for(String columnName : checkColumnString) {
				if(jsonObject.getString(columnName).length() > 255) {
					return false;
				}
			}
			if(jsonObject.getString("SAMACCOUNT_NAME").length() > 1024) {
				return false;
			}
			return true;
		} catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return true;
	}

	/**
	 * Picks the user card history entry an anomaly belongs to. With no row matching either
	 * candidate, entryId is returned. A row with this exact entryId wins when the session is not
	 * active. Otherwise a row of this entity and card whose span contains sessionStartTime is
	 * used, and entryId again when there is none. Example: active session, and entry 7 of the same
	 * entity and card spans the start, so 7 is returned.
	 */
	public static long getSessionIdForEntity(long entryId, long entityId, long sessionStartTime, boolean isActiveSession, long cardId) {
		try {
			Criteria entryIdCri = new Criteria(Column.getColumn("UEBAUserCardHistory","ENTRY_ID"), entryId, QueryConstants.EQUAL);
			Criteria entityIdCri = new Criteria(Column.getColumn("UEBAUserCardHistory","ENTITY_ID"), entityId, QueryConstants.EQUAL);
			entityIdCri = entityIdCri.and(new Criteria(Column.getColumn("UEBAUserCardHistory","ENTRY_DATE"), sessionStartTime, QueryConstants.LESS_EQUAL));
			entityIdCri = entityIdCri.and(new Criteria(Column.getColumn("UEBAUserCardHistory","LAST_UPDATE"), sessionStartTime, QueryConstants.GREATER_EQUAL));
			entityIdCri = entityIdCri.and(new Criteria(Column.getColumn("UEBAUserCardHistory","CARD_ID"), cardId, QueryConstants.EQUAL));
			// A single fetch gets both candidates: the row with this exact entry id, and any row
			// for the entity with the same card type whose date bounds match sessionStartTime as
			// ENTRY_DATE <= start and LAST_UPDATE >= start.
			Criteria criteria = entryIdCri.or(entityIdCri);
			DataObject dataObject = CommonUtil.getPersistence().get("UEBAUserCardHistory", criteria);
			if(dataObject.isEmpty()) {
				return entryId;
			}
			// An existing entry with this id only ends the lookup when the session is inactive;
			// for an active session the span match below is tried.
			Row row = dataObject.getRow("UEBAUserCardHistory", entryIdCri);
			if(row != null) {
				if(!isActiveSession) {
					return entryId;
				}
			}
			row = dataObject.getRow("UEBAUserCardHistory", entityIdCri);
			if(row == null) {
				return entryId;
			}
			return Long.parseLong(row.get("ENTRY_ID").toString());
		} catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return entryId;
	}

	/**
	 * Deletes links whose unique-side ENTITY_ID is in the list, whatever their approval state or
	 * AD user. An empty list does nothing.
	 */
	public static void deleteMappedADUser(List<Long> adUserIdList) {
		try {
			if (adUserIdList.size() > 0) {
				DeleteQuery deleteQuery = new DeleteQueryImpl("UEBAUniqueEntityADEntityMapping");
				deleteQuery.setCriteria(new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "ENTITY_ID"), adUserIdList.toArray(), 8));
				DataAccess.delete(deleteQuery);
			}
		} catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}
}
