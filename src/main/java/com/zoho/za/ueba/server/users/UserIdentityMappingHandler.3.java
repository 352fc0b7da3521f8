package com.zoho.za.ueba.server.users;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.common.util.CommonUtil;
import com.zoho.za.ueba.client.api.reports.ReportUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.constants.UVHConstants;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.common.es.ESQueryUtil;
import com.zoho.za.ueba.common.es.ESRetriever;
import com.zoho.za.ueba.common.util.DateTimeUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.json.JSONArray;
import org.json.JSONObject;

public class UserIdentityMappingHandler {

    /**
     * Builds an anomaly search over the given entities, optionally narrowed by a mapping's
     * columns, category and a start time; -1 disables mappingId and time. Any failure is logged
     * and the retriever is returned with whatever was set before the error.
     */
    private static ESRetriever getAnomalyDetailsQuery (List<Long> entityIds, long mappingId, long mapId, long time, JSONObject tableNavigate, String sortOrder) {
        ESRetriever esRetriever = new ESRetriever("ueba_anomalies_*");
        try {
            //Anomalies of the given entities
            BoolQueryBuilder query = new BoolQueryBuilder();
            query.must(ESQueryUtil.getTermsQueryBuilder("UEBA_ENTITY_ID", entityIds));
            if (mappingId != -1) {
                // If no configuration row matches, the returned object is empty and the
                // getJSONArray call below throws, which leaves the query without its term filter
                // set.
                JSONObject mappingDetails = getMappingConfigurationDetailsFromMappingId(mappingId, entityIds, mapId);
                JSONArray columnNames = mappingDetails.getJSONArray("COLUMN_NAME");
                BoolQueryBuilder columnQuery = new BoolQueryBuilder();
                // A manually entered target account value takes precedence over the computed
                // identifier value when both are present.
                String identifierValue = mappingDetails.has("MANUAL_TARGET_ACCOUNT_VALUE") ? mappingDetails.getString("MANUAL_TARGET_ACCOUNT_VALUE") : mappingDetails.getString("IDENTIFIER_VALUE");
                for (Object columnName : columnNames) {
                    if(columnName.equals("TIME")) {
                        try {
                            // TIME columns hold numbers, so the identifier is matched only when it
                            // parses as a long; otherwise the column adds no clause to the should
                            // list.
                            columnQuery = columnQuery.should(ESQueryUtil.getTermQueryBuilder(columnName.toString(), Long.parseLong(identifierValue)));
                        } catch (NumberFormatException e) {
                            //A non-numeric value is not matched against TIME
                        }
                    } else {
                        columnQuery = columnQuery.should(ESQueryUtil.getTermQueryBuilder(columnName.toString(), identifierValue));
                    }
                }
                // The column clauses are should clauses inside one must, so an anomaly matches
                // when any mapped column equals the identifier value.
                query.must(columnQuery);
                BoolQueryBuilder categoryQuery = new BoolQueryBuilder();
                int categoryId = mappingDetails.getInt("CATEGORY_ID");
                // Custom report mappings are matched by sub category alone; other categories also
                // match on the category id itself.
                if( categoryId != UVHConstants.get("CATEGORY_CUSTOM_REPORT")) {
                    categoryQuery.should(ESQueryUtil.getTermQueryBuilder("UEBA_CATEGORY_ID", categoryId));
                }
                categoryQuery.should(ESQueryUtil.getTermsQueryBuilder("UEBA_SUB_CATEGORY_ID", mappingDetails.getJSONArray("SUB_CATEGORY_ID").toList()));
                query.must(categoryQuery);
            }
            if(time != -1) {
                // UEBA_ANOMALY_TIME is compared against time scaled by 10000, so the caller's time
                // must be in the unit that product matches; -1 skips the lower bound.
                query.must(ESQueryUtil.getGreaterThanOrEqualToRangeQueryBuilder("UEBA_ANOMALY_TIME", time * 10000));
            }
            esRetriever.setQuery(query);
            esRetriever.addSortField("TIME", sortOrder.equalsIgnoreCase("ASC"));
            if(tableNavigate.opt("start") != null) {
            // The start offset in tableNavigate is 1-based, so it is shifted down by one before
            // use, e.g. start 1 with rangevalue 10 reads hits 0 to 9.
            esRetriever.setRange(tableNavigate.getInt("start") - 1, tableNavigate.getInt("rangevalue"));
        }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
        return esRetriever;
    }

    /**
     * Reads the mapping configuration joined to its details and entity mapping rows; only the
     * first matching row is used, and an empty object is returned when none match or the query
     * fails.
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
            // mapId of -1 means the entity mapping table is not filtered by MAP_ID.
            if(mapId != -1) {
                criteria = criteria.and(new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "MAP_ID"), mapId, QueryConstants.EQUAL));
            }
            query.setCriteria(criteria.and(new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "ENTITY_ID"), entityIds.toArray(), QueryConstants.IN)));
            query.addJoin(new Join("UEBAUIMConfiguration","UEBAUIMDetails",new String[]{"MAPPING_ID"} , new String[]{"IDENTIFIER_ID"} , Join.INNER_JOIN));
            query.addJoin(new Join("UEBAUIMDetails","UEBAUniqueEntityADEntityMapping",new String[]{"ENTITY_ID"} , new String[]{"AD_ENTITY_ID"} , Join.INNER_JOIN));
            connection = RelationalAPI.getInstance().getConnection();
            dataSet = RelationalAPI.getInstance().executeQuery(query,connection);
            if (dataSet.next()) {
                // The category id is taken from the TARGET_ACCOUNT_ID column.
                returnObject.put("CATEGORY_ID", dataSet.getInt("TARGET_ACCOUNT_ID"));
                List<Long> subCategoryIds = new ArrayList<>();
                // getColumnNamesFromId is given an empty list to fill with sub category ids, which
                // are stored under SUB_CATEGORY_ID after the call.
                returnObject.put("COLUMN_NAME", ReportUtil.getColumnNamesFromId(Long.parseLong(dataSet.getAsLong("TARGET_ATTRIBUTE_COLUMN_ID").toString()), returnObject.getInt("CATEGORY_ID"), subCategoryIds));
                returnObject.put("SUB_CATEGORY_ID", subCategoryIds);
                returnObject.put("IDENTIFIER_VALUE", dataSet.getAsString("IDENTIFIER_VALUE"));
                returnObject.put("MANUAL_TARGET_ACCOUNT_VALUE", dataSet.getValue("MANUAL_TARGET_ACCOUNT_VALUE"));
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        } finally {
            // The data set and connection are closed on every path, including after an exception.
            DBUtil.closeDataSetAndConnection(dataSet, connection);
        }
        return returnObject;
    }

    /**
     * Builds a subquery of approved entity ids for the mapping, excluding any id that also appears
     * in the unverified set; null if construction fails.
     */
    private static DerivedColumn getVerifiedEntityColumn(long mappingId){

        DerivedColumn verifiedDerivedColumn = null;
        try{

            SelectQuery mappedUsersQuery = new SelectQueryImpl(Table.getTable("UEBAUniqueEntityADEntityMapping"));
            mappedUsersQuery.addSelectColumn(Column.getColumn("UEBAUniqueEntityADEntityMapping" ,"AD_ENTITY_ID"));
            Criteria criteria = new Criteria(Column.getColumn("UEBAUniqueEntityADEntityMapping", "IS_APPROVED"), true, QueryConstants.EQUAL);
            // An entity with both an approved row and a pending mapping row counts as unverified,
            // not verified.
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
     * Builds a subquery of entity ids for the mapping whose rows are neither approved nor rejected
     * and are flagged as mapping users; null if construction fails.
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
     * queryConstant decides whether entities inside or outside the verified subquery are listed;
     * domainId of -1 and a null searchValue skip their filters. Returns null if building fails.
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
            // A left join keeps the configuration row even when it has no details, though the
            // inner join and criteria that follow on the details columns still require a match.
            Join join =  new Join(configurationTable, detailsTable, joinCriteria,Join.LEFT_JOIN);
            query.addJoin(join);
            Criteria uniqueCriteria =  new Criteria(Column.getColumn(detailsTable.getTableAlias(), "ENTITY_ID"), Column.getColumn(uniqueEntitiesTable.getTableAlias(), "ENTITY_ID"), QueryConstants.EQUAL);
            Join uniqueJoin =  new Join(detailsTable, uniqueEntitiesTable, uniqueCriteria,Join.INNER_JOIN);
            query.addJoin(uniqueJoin);
            Criteria criteria = new Criteria(Column.getColumn(configurationTable.getTableAlias(), "MAPPING_ID"),mappingId,QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn(uniqueEntitiesTable.getTableAlias(), "IS_DELETED"),false,QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn(detailsTable.getTableAlias(), "ENTITY_ID"),getVerifiedEntityColumn(mappingId),queryConstant));
            if(searchValue != null) {
                // The name search is a case-insensitive substring match.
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
     * Throws a NullPointerException if the identifier could not be built, since the map then lacks
     * the identifierValue key.
     */
    public static String getIdentifierValue( String sourceAttributeKey, Row row){
        return getIdentifierValueMap(sourceAttributeKey, row, null).get("identifierValue").toString();
    }

    public static String getIdentifierValue( String sourceAttributeKey, JSONObject usersObject){
        return getIdentifierValueMap(sourceAttributeKey, null, usersObject).get("identifierValue").toString();
    }

    /**
     * sourceAttributeKey is a JSON array of objects with id and value; id -1 marks a literal
     * appended as is, any other id names a field read from the row or, when row is null, from
     * usersObject. Parts are concatenated in array order.
     */
    private static Map<String, Object> getIdentifierValueMap( String sourceAttributeKey, Row row, JSONObject usersObject){

        Map<String, Object> identifierValueMap = new HashMap<>();
        StringBuilder identifierValue = new StringBuilder();
        try {
            JSONArray sourceColumnsArray = new JSONArray(sourceAttributeKey);
            // value is declared outside the loop, so when neither row nor usersObject is usable
            // the previous field's value is appended again.
            Object value = "";
            for (int column = 0; column < sourceColumnsArray.length(); column++) {
                JSONObject sourceAttributeObject = sourceColumnsArray.getJSONObject(column);
                String key = sourceAttributeObject.getString("value");
                if (sourceAttributeObject.getLong("id") != -1) {
                    if (row != null) {
                        value = row.get(key).toString();
                    } else if (usersObject != null && !usersObject.isEmpty()) {
                        // Double quotes are removed from values taken from usersObject.
                        value = usersObject.getString(key).replace("\"", "");
                    }
                    identifierValue.append(value);
                    identifierValueMap.put(key, value);
                } else {
                    identifierValue.append(key);
                }
            }
            // An identifier that is empty, "-" or "null" in any case falls back to
            // SAMACCOUNT_NAME.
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
     * Returns true as soon as any non-literal source field in usersObject holds something other
     * than "-"; false otherwise, including on a missing key or a parse error.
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
     * Returns the latest anomalies, newest first, for the entity and every entity approved as
     * mapped to it; from is 1-based. Errors are logged and the events gathered so far are
     * returned.
     */
    public static JSONArray getLatestEvents(long entityId, ADSResourceBundle rb, int from, int range) {
        JSONArray latestEventsArray = new JSONArray();
        try {
            JSONObject tableParams = new JSONObject();
            tableParams.put("start", from);
            tableParams.put("rangevalue", range);
            List<Long> entityIds = new ArrayList<>();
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
            // The entity's own id is always searched, even when it has no approved mappings.
            entityIds.add(entityId);
            ESRetriever esRetriever = getAnomalyDetailsQuery(entityIds, -1, -1, -1, tableParams, "DESC");
            esRetriever.setIncludeAndExcludeFields(new String[]{"TIME", "UEBA_SUB_CATEGORY_NAME"}, null);
            // The page size is set again here because it must equal range even without the
            // navigation object.
            esRetriever.setSize(range);
            List<SearchHit> searchHits = esRetriever.executeAndRetrieveHits();
            for(SearchHit hit : searchHits) {
                Map<String, Object> source = hit.getSourceAsMap();
                source.put("ANOMALY_TIME", DateTimeUtil.formatDate(Long.parseLong(source.get("TIME").toString()), "hh:mm a"));
                source.put("ANOMALY_DAY_AND_MONTH", DateTimeUtil.formatDate(Long.parseLong(source.get("TIME").toString()), "dd-MMM"));
                String subcategory = source.get("UEBA_SUB_CATEGORY_NAME").toString();
                // Only names carrying the resource key prefix are localised; other sub category
                // names are shown as stored.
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

}
