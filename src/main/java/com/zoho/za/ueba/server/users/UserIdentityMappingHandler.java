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

/**
 * Builds the data for the user identity mapping table. Each row is an AD or DBSync user with its
 * mapped identifiers, verified and unverified mapping counts, and anomaly count.
 */
public class UserIdentityMappingHandler
{
    /**
     * Reads paging from "tablenavigate" and search, sort and selection from "tableparams". Both
     * default to empty objects before buildTableBasicInputData fills them.
     */
    static JSONObject getUIMTableData(JSONObject inputJSONObject, JSONArray domainDetails,ClientRequest cReq)
    {
        JSONObject tableData = new JSONObject();
        
        try
        {
            JSONObject tableInputParams = inputJSONObject.has("tableparams") ? inputJSONObject.getJSONObject("tableparams") : new JSONObject(), tableNavigate = inputJSONObject.has("tablenavigate") ? inputJSONObject.getJSONObject("tablenavigate") : new JSONObject();
            
            String tableViewId = "UIMTable";
                        
            EmberTableConfig.getInstance().buildTableBasicInputData(tableViewId, tableInputParams, tableNavigate);
            
            JSONArray searchData = tableInputParams.getJSONArray("searchData");
            String sortColumn = tableInputParams.getString("sortColumn"), sortOrder = tableInputParams.getString("sortOrder");
            
            List<Long> selectedUsersList = JSONUtil.arrayToListOfLong(tableInputParams.optJSONArray("selectedList"));
            // The size is captured here because entitiesMappingDetailsList removes hidden users
            // from selectedUsersList. The size before and after that call is what drives the later
            // check.
            int selectedUsersLength = selectedUsersList.size();
            
            SelectQuery query = UIMUsersListQuery(domainDetails, searchData, tableNavigate.getInt("start"), tableNavigate.getInt("rangevalue"), sortOrder, sortColumn);
            
            // This call changes selectedUsersList. Every selected user found hidden on the fetched
            // page is removed, so it must run after selectedUsersLength is read.
            List<Map<String, Object>> uimDetailsArray = entitiesMappingDetailsList(query,selectedUsersList);
             
            tableNavigate.put("totalcount", DBUtil.countofQuery(query));
            
            // If any step throws, the catch below logs it and the method returns whatever
            // tableData holds. That is an empty JSONObject when the failure comes before this
            // assignment.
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
     * Builds the paged list query. If anything throws, the exception is only logged and the query
     * may come back null or partly built.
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

            // Keeps non-deleted entities of type 0 only. The search filters below are ANDed onto
            // this base.
            Criteria criteria = new Criteria(Column.getColumn(uniqueEntitiesTable.getTableAlias(),"IS_DELETED"),false,0);
            criteria = criteria.and(new Criteria(Column.getColumn(uniqueEntitiesTable.getTableAlias(),"ENTITY_TYPE"),0,0));
            
            // Only entities whose source is AD or DBSync
            Criteria sourceCriteria = new Criteria(Column.getColumn(uniqueEntitiesTable.getTableAlias(),"SOURCE"),"AD",0,false);//No i18n
            sourceCriteria = sourceCriteria.or(new Criteria(Column.getColumn(uniqueEntitiesTable.getTableAlias(),"SOURCE"),"DBSync",0,false));//No i18n

            criteria = criteria.and(sourceCriteria);
            
            // Each search row adds one more filter on the column it names, so multiple rows narrow
            // the result together.
            for(int searchRow = 0; searchRow < searchData.length(); searchRow++)
            {
                String searchColumn = searchData.getJSONObject(searchRow).getString("searchColumn");
                String searchValue = searchData.getJSONObject(searchRow).getString("searchValue");
                
                criteria = DBUtil.combineCriteria(criteria,new Criteria(Column.getColumn(uniqueEntitiesTable.getTableAlias(), searchColumn),searchValue,12,false));
            }
            
            Criteria queryJoinCriteria = new Criteria(Column.getColumn(uniqueEntitiesTable.getTableAlias(),"DOMAIN_NAME"),Column.getColumn(domainConfigurationTable.getTableAlias(),"DOMAIN_FLAT_NAME"),0,false);
            Join queryJoin = new Join(uniqueEntitiesTable, domainConfigurationTable,queryJoinCriteria,2);
            
            query.addJoin(queryJoin);
            
            List<Object> domainIdArray = new ArrayList<>();
            Criteria domainCriteria = null;
            
            // Each domain adds its own per-domain user table, when that table exists. Its columns
            // get aliases suffixed with the domain id, for example EMAIL_ID_7 and IMAGE_PATH_7.
            // entitiesMappingDetailsList reads them back under the row's DOMAIN_ID.
            for(Object domainObject : domainDetails)
            {
                JSONObject domainValueObject = new JSONObject(domainObject.toString());
                
                Object domainID = domainValueObject.get("id");
                domainIdArray.add(domainID);
                
                String tableName = "UEBAADUserDetails_" + domainID;
                
                if(DBUtil.isTableExists(tableName))
                {
                    Table adUserDetailsTable = Table.getTable(tableName,"adUserDetailsTable_"+domainID);
                    
                    query.addSelectColumn(Column.getColumn(adUserDetailsTable.getTableAlias(), "EMAIL_ID", "EMAIL_ID_" + domainID));
                    query.addSelectColumn(Column.getColumn(adUserDetailsTable.getTableAlias(), "IMAGE_PATH", "IMAGE_PATH_" + domainID));
                   
                    // The not-deleted conditions of the per-domain tables are ORed. A row passes
                    // if the user is live in any one of the joined domain tables.
                    domainCriteria = DBUtil.combineCriteriaByOR(domainCriteria, new Criteria(Column.getColumn(adUserDetailsTable.getTableAlias(), "IS_DELETED"),false,0));
                    
                    Criteria subQueryJoinCriteria = new Criteria(Column.getColumn(uniqueEntitiesTable.getTableAlias(), "ENTITY_ID"),Column.getColumn(adUserDetailsTable.getTableAlias(), "ENTITY_ID"),0);
                    Join subQueryJoin = new Join(uniqueEntitiesTable, adUserDetailsTable,subQueryJoinCriteria , 1);
                    
                    query.addJoin(subQueryJoin);
                }
            }
            
            criteria = DBUtil.combineCriteria(criteria, domainCriteria);
            
            // Limits rows to the domains passed in domainDetails, including domains whose
            // per-domain table was not found.
            criteria = criteria.and(new Criteria(Column.getColumn(domainConfigurationTable.getTableAlias(), "DOMAIN_ID"),domainIdArray.toArray(),8));
            
            query.setCriteria(criteria);
            
            getADUsersDetailsQuery(query, uniqueEntitiesTable, sortOrder, sortColumn);
            
            // Paging is applied last, after criteria, joins and sort order are all in place.
            query.setRange(new Range(start,range));
        }
        catch(Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        
        return query;
    }
    
    /**
     * Adds three grouped subqueries to the main query, with their columns and joins, and then the
     * sort order. The subqueries give identifiers per entity, approved mappings with their summed
     * anomaly counts, and pending mappings.
     */
    private static void getADUsersDetailsQuery(SelectQuery query, Table uniqueEntitiesTable, String sortOrder, String sortColumn)
    {
        try
        {
            Table uimDetailsTable = Table.getTable("UEBAUIMDetails","uimDetailsTable");
            
            SelectQuery uimDetailsQuery = new SelectQueryImpl(uimDetailsTable);
            
            uimDetailsQuery.addSelectColumn(Column.getColumn(uimDetailsTable.getTableAlias(),"ENTITY_ID"));
            
            // Counts the configured identifiers of each entity. The "Manage"/"Configure" label
            // relies on whether this count is present.
            Column identifierCount = Column.getColumn(uimDetailsTable.getTableAlias(),"IDENTIFIER_ID").count();
            identifierCount.setColumnAlias("identifierCount");

            uimDetailsQuery.addSelectColumn(identifierCount);
            
            List<Column> groupList = new ArrayList<>();
            groupList.add(Column.getColumn(uimDetailsTable.getTableAlias(),"ENTITY_ID"));
            uimDetailsQuery.setGroupByClause(new GroupByClause(groupList));
            
            DerivedTable uimDetailsDerivedTable = new DerivedTable("uimDetailsDerivedTable", uimDetailsQuery);
            
            Table verifiedADUsersTable = Table.getTable("UEBAUniqueEntityADEntityMapping","verifiedADUsersTable");
        
            SelectQuery verifiedUsersQuery = new SelectQueryImpl(verifiedADUsersTable);

            verifiedUsersQuery.addSelectColumn(Column.getColumn(verifiedADUsersTable.getTableAlias(),"AD_ENTITY_ID"));

            Column verifiedUsers = Column.getColumn(verifiedADUsersTable.getTableAlias(), "ENTITY_ID").count();
            verifiedUsers.setColumnAlias("VERIFIED_USERS");

            verifiedUsersQuery.addSelectColumn(verifiedUsers);

            Column verifiedAnomaliesCount = Column.getColumn(verifiedADUsersTable.getTableAlias(), "ANOMALY_COUNT").summation();
            verifiedAnomaliesCount.setColumnAlias("VERIFIED_ANOMALIES_COUNT");

            verifiedUsersQuery.addSelectColumn(verifiedAnomaliesCount);

            groupList = new ArrayList<>();
            groupList.add(Column.getColumn(verifiedADUsersTable.getTableAlias(),"AD_ENTITY_ID"));
            verifiedUsersQuery.setGroupByClause(new GroupByClause(groupList));
            
            // Only approved mappings count as verified. Their ANOMALY_COUNT values are summed per
            // AD entity.
            Criteria criteria = new Criteria(Column.getColumn(verifiedADUsersTable.getTableAlias(),"IS_APPROVED"),true,0);
            verifiedUsersQuery.setCriteria(criteria);

            DerivedTable verifiedADUsersDerivedTable = new DerivedTable("verifiedADUsersDerivedTable",verifiedUsersQuery);
            
            
            Table unVerifiedADUsersTable = Table.getTable("UEBAUniqueEntityADEntityMapping","unVerifiedADUsersTable");
        
            SelectQuery unVerifiedUsersQuery = new SelectQueryImpl(unVerifiedADUsersTable);

            unVerifiedUsersQuery.addSelectColumn(Column.getColumn(unVerifiedADUsersTable.getTableAlias(),"AD_ENTITY_ID"));

            Column unVerifiedUsers = Column.getColumn(unVerifiedADUsersTable.getTableAlias(), "ENTITY_ID").count();
            unVerifiedUsers.setColumnAlias("UNVERIFIED_USERS");

            unVerifiedUsersQuery.addSelectColumn(unVerifiedUsers);

            groupList = new ArrayList<>();
            groupList.add(Column.getColumn(unVerifiedADUsersTable.getTableAlias(),"AD_ENTITY_ID"));
            unVerifiedUsersQuery.setGroupByClause(new GroupByClause(groupList));

            // A pending mapping is one that is neither approved nor rejected and is flagged as a
            // mapping user.
            criteria = new Criteria(Column.getColumn(unVerifiedADUsersTable.getTableAlias(),"IS_APPROVED"),false,0);
            criteria = criteria.and(new Criteria(Column.getColumn(unVerifiedADUsersTable.getTableAlias(),"IS_REJECTED"),false,0));
            criteria = criteria.and(new Criteria(Column.getColumn(unVerifiedADUsersTable.getTableAlias(),"IS_MAPPING_USER"),true,0));

            unVerifiedUsersQuery.setCriteria(criteria);
            
            // Pending mappings are counted only when their identifier matches one configured for
            // that same entity in UEBAUIMDetails.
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
            
            // Both mapping subqueries are joined on the entity id from the identifier subquery,
            // not on the base entity table.
            Criteria queryJoinCriteria = new Criteria(Column.getColumn(uimDetailsDerivedTable.getTableAlias(), "ENTITY_ID"),Column.getColumn(verifiedADUsersDerivedTable.getTableAlias(), "AD_ENTITY_ID"),0);
            Join queryJoin = new Join(uimDetailsDerivedTable, verifiedADUsersDerivedTable,queryJoinCriteria , 1);
            query.addJoin(queryJoin);
            
            Criteria subQueryJoinCriteria = new Criteria(Column.getColumn(uimDetailsDerivedTable.getTableAlias(), "ENTITY_ID"),Column.getColumn(unVerifiedADUsersDerivedTable.getTableAlias(), "AD_ENTITY_ID"),0);
            Join subQueryJoin = new Join(uimDetailsDerivedTable, unVerifiedADUsersDerivedTable,subQueryJoinCriteria , 1);
            query.addJoin(subQueryJoin);
            
            // Sorting happens only for these three column names; any other sortColumn leaves the
            // query unsorted. For the two count sorts, ENTITY_NAME ascending breaks ties, so rows
            // with equal counts keep a fixed order across pages.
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
     * Turns the query rows into table row maps and removes hidden users from selectedUsersList.
     * The list is changed in place. Any rows built before an exception are still returned.
     */
    private static List<Map<String,Object>> entitiesMappingDetailsList(SelectQuery query,List<Long> selectedUsersList)
    {
        List<Map<String,Object>> uimDetailsArray = new ArrayList<>();
        
        try
        {
            List<Map<String,Object>> returnList = new ArrayList<>();
            List<Long> entityList = new ArrayList<>();
            
            // Fills returnList with the rows and entityList with the entity ids used for the
            // anomaly lookup below.
            DBRetriever.executeQueryCV(query,returnList, entityList, true);
            
            // Anomaly counts are taken over all time, from 0 up to now.
            Map<Long,Long> entitiesAnomalyCount = DashboardUtil.entitiesAnomalyCountES(entityList,0L,System.currentTimeMillis());
            
            // Pads counts to at least two digits: 5 becomes "05", while 123 stays "123".
            DecimalFormat formatter = new DecimalFormat("00");//No i18n
            
            for(Map<String, Object> adUserMap : returnList)
            {
                Map<String, Object> obj = new LinkedHashMap<>();
                
                long entityId = Long.parseLong(adUserMap.get("ENTITY_ID").toString());
                
                obj.put("UEBA_USER_ID", entityId);
                
                obj.put("USER_NAME", adUserMap.get("ENTITY_NAME").toString());
                
                obj.put("IS_ENABLED", Boolean.parseBoolean(adUserMap.get("IS_WATCHLISTED").toString()));
                
                String value;
                
                boolean isHidden = Boolean.parseBoolean(adUserMap.get("IS_HIDDEN").toString());
                
                obj.put("IS_HIDDEN", isHidden);
                
                obj.put("DOMAIN_NAME", adUserMap.get("DOMAIN_NAME").toString());
                
                long domainId = Long.parseLong(adUserMap.get("DOMAIN_ID").toString());
                
                obj.put("DOMAIN_ID", domainId);
                
                // A missing value comes through as the text "null". It is shown as "-".
                value = adUserMap.get("EMAIL_ID_" + domainId).toString();
                
                obj.put("EMAIL_ADDRESS", !value.equalsIgnoreCase("null") ? value : "-");
                
                value = adUserMap.get("IMAGE_PATH_" + domainId).toString();
                                
                // The literal value "image_path" is treated as no image and sent as an empty
                // string.
                obj.put("IMAGE_PATH", value.equalsIgnoreCase("image_path") ? "" : value);

                // The entity's own anomaly count plus the anomalies of its verified mapped identities
                
                long anomalyCount = entitiesAnomalyCount.getOrDefault(entityId,0L);
                
                value = adUserMap.get("VERIFIED_ANOMALIES_COUNT").toString();
                
                if(!value.equalsIgnoreCase("null"))
                {
                    // For example, 3 anomalies of the entity itself plus 4 from verified mappings
                    // gives 7. A total of 0 is shown as "-".
                    anomalyCount += Long.parseLong(value);
                }
                
                obj.put("ANOMALY_COUNT", anomalyCount != 0 ? anomalyCount : "-");
                
                value = adUserMap.get("UNVERIFIED_USERS").toString();
                
                obj.put("UNVERIFIED_USERS", !value.equalsIgnoreCase("null") ? formatter.format(Long.parseLong(value)) : "-");
               
                value = adUserMap.get("VERIFIED_USERS").toString();
                
                obj.put("VERIFIED_USERS", !value.equalsIgnoreCase("null") ? formatter.format(Long.parseLong(value)) : "-");
                
                value = adUserMap.get("identifierCount").toString();
                
                // Entities with identifiers already configured get "Manage"; the rest get
                // "Configure".
                obj.put("CONFIGURE", !value.equalsIgnoreCase("null") ? "Manage" : "Configure");
                
                uimDetailsArray.add(obj);
                
                if(isHidden)
                {
                    // entityId is a long. It boxes to Long, so this removes by value and not by
                    // index. Ids not in the list are left alone.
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
     * Acts only when users were selected and none of them is still left in the list. That happens
     * when every selected user was found hidden on this page.
     */
    private static void uimTableNavigationChanges(JSONObject returnData,int selectedUsersLength,int disabledSelectedUsersLength)
    {
        try
        {
            if(selectedUsersLength > 0 && disabledSelectedUsersLength == 0)
            {
                JSONArray leftNavigation = returnData.getJSONObject("tablenavigate").getJSONArray("navigateatleft");
                
                for(int action = 0; action < leftNavigation.length(); action++)
                {
                    JSONObject actionObject = leftNavigation.getJSONObject(action);
                    
                    JSONObject cellData = actionObject.getJSONObject("celldata");
                    
                    // Matching is done on the lowercased icon class, so the show and hide actions
                    // are found whatever their case.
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

}
