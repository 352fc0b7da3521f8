package com.zoho.za.ueba.server.users;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.common.i18n.ADSResourceBundle;
import com.manageengine.ads.fw.common.util.CommonUtil;
import com.zoho.za.ueba.client.api.settings.technician.TechnicianAudit;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.common.es.ESQueryUtil;
import com.zoho.za.ueba.common.es.ESRetriever;
import com.zoho.za.ueba.server.alert.processmanager.AlertUtil;
import com.zoho.za.ueba.server.risk.riskhandler.AnomalyHandler;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.json.JSONArray;
import org.json.JSONObject;

public class UserIdentityMappingHandler {


	public static boolean rejectIdentifier(JSONArray inputArray, HttpServletRequest request)
	{
		try
		{
			// IS_REJECTED is set on every mapping row matching any input object in a single
			// update. The audit entries are written only after the update succeeds.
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
			
			// One audit entry is written per input object. A failure stops the remaining entries
			// but does not undo the rejection.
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
			
			// Mapping rows are joined to UEBAUIMDetails on both the AD entity and the identifier.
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

		Criteria mainCriteria = null;
		try 
		{
			for( int object = 0; object < inputArray.length(); object++ )
			{
				JSONObject params = inputArray.getJSONObject(object);
				// MAPPING_ID is required for every input object, and a missing key throws.
				// AD_ENTITY_ID and ENTITY_ID narrow the match only when present and not -1.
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
				
				// The conditions of the objects are joined with OR, so one statement covers every
				// object. An empty array leaves the criteria null.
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

		DataSet dataSet = null;
		Connection connection = null;

		JSONArray adInfoArray = new JSONArray();

		try 
		{

			// Each domain has its own AD user details table, named with the domain id as a suffix.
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

			// Only the first matching row is used. When there is no match, an empty array is
			// returned.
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
			criteria = criteria.and(new Criteria(Column.getColumn("UEBAUIMConfiguration", "IS_ENABLED"),true, 0));
			
			query.setCriteria(criteria);
			query.addJoin(new Join("UEBAUIMConfiguration","UEBAUniqueEntityADEntityMapping",new String[] {"MAPPING_ID"},new String[] {"IDENTIFIER_ID"}, 2));
			query.addJoin(new Join("UEBAUIMConfiguration","CategoryTable",new String[] {"TARGET_ACCOUNT_ID"},new String[] {"CATEGORY_ID"}, 1));
			query.addJoin(new Join("UEBAUIMConfiguration","UEBAColumns",new String[] {"TARGET_ATTRIBUTE_COLUMN_ID"},new String[] {"COLUMN_ID"}, 1));

			DataObject dataObject = CommonUtil.getPersistence().get(query);

			// Categories are read from the fetched data object, so only categories that have a
			// matching enabled, approved mapping are listed.
			Iterator iterator = dataObject.getRows("CategoryTable");
			boolean isFirst = true;
			while( iterator.hasNext() )
			{
				Row row = (Row) iterator.next();
				JSONObject categoryIdentifierObject = new JSONObject();
				categoryIdentifierObject.put("CATEGORY", rb.getString(row.get("CATEGORY").toString()));
				categoryIdentifierObject.put("CATEGORY_ID",row.get("CATEGORY_ID"));
				// Only the first category is marked to render open, and all later ones are marked
				// collapsed.
				if( isFirst ){
					categoryIdentifierObject.put("openClass", "in");
					isFirst = false;
				}
				else{
					categoryIdentifierObject.put("class", "collapsed");
				}
				JSONArray identifierArray = new JSONArray();
				// Identifiers are grouped under a category by matching TARGET_ACCOUNT_ID to
				// CATEGORY_ID.
				Iterator identifierIterator = dataObject.getRows("UEBAUIMConfiguration", new Criteria(Column.getColumn("UEBAUIMConfiguration", "TARGET_ACCOUNT_ID"),row.get("CATEGORY_ID"), 0));
				while( identifierIterator.hasNext() ){
					Row identifierRow = (Row) identifierIterator.next();
					JSONObject identifierObject = new JSONObject();
					identifierObject.put("MAPPING_NAME", identifierRow.get("MAPPING_NAME").toString());
					// SOURCE_ATTRIBUTE_KEY is stored as JSON array text. A value that does not
					// parse aborts the whole listing, which leaves only the categories built
					// before it.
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
		Connection connection = null;
		DataSet dataset = null;
		try 
		{
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UEBAUserCardHistory"));
			selectQuery.addSelectColumn(Column.getColumn("UEBAUserCardHistory","ENTRY_ID"));
			// Card history rows are selected for both sides of every mapping, the keys and the
			// values of entityIdsMap.
			Criteria criteria = new Criteria(Column.getColumn("UEBAUserCardHistory", "ENTITY_ID") , entityIdsMap.keySet().toArray(), 8);
			criteria = criteria.or(new Criteria(Column.getColumn("UEBAUserCardHistory", "ENTITY_ID") , entityIdsMap.values().toArray(), 8));
			selectQuery.setCriteria(criteria);
			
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
				// Entries of a key entity are reported under the entity it maps to. Entity ids
				// that are not keys are kept unchanged.
				anomaliesDetails.put("UEBA_ENTITY_ID", entityIdsMap.getOrDefault(entityId, entityId));
				anomaliesDetails.put("UEBA_ENTITY_TYPE", (int) dataset.getValue("ENTITY_TYPE"));
				// The stored anomaly score is divided by 100. For example, 4550 becomes 45.5.
				anomaliesDetails.put("UEBA_SCORE", (dataset.getAsLong("ANOMALY_SCORE") / 100F));
				anomaliesDetails.put("ANOMALY_ID", dataset.getAsLong("ANOMALY_ID"));
				anomaliesDetails.put("TIME", dataset.getAsLong("ENTRY_DATE"));
				
				anomalyIds.add(dataset.getAsString("ANOMALY_ID"));
				
				anomaliesList.put(dataset.getAsLong("ANOMALY_ID"), anomaliesDetails);
			}
			Map<String, Map<String, Object>> anomaliesDetailsFromES = getAnomalyTimeAndScoreFromId(anomalyIds);

			List<JSONObject> anomalyList = new ArrayList<>();
			List<List<JSONObject>> sessionAnomaliesList = new ArrayList<>();
			// Sessions are built in the order the search returns the hits, which is ascending
			// TIME, so the day and hour buckets assume non-decreasing entry dates. Anomalies
			// missing from the search result are never grouped.
			for( Map.Entry<String, Map<String, Object>> anomalyDetails : anomaliesDetailsFromES.entrySet() ) 
			{
				String anomalyId  = anomalyDetails.getKey();
				Map<String, Object> value = anomalyDetails.getValue();
				JSONObject source = anomaliesList.get(Long.parseLong(anomalyId));
				
				// The time from the search result wins over the database entry date. It is written
				// back so the handed-over details carry the time actually used for grouping.
				long entryDate = value.containsKey("TIME") ?  Long.parseLong(value.get("TIME").toString()) : source.getLong("TIME");
				source.put("TIME", entryDate);
				if(sessionStartDate == -1) 
				{
					sessionStartDate = entryDate;
				} 
				else if(entryDate - sessionStartDate >= 1 * 24 * 60 * 60 * 1000) 
				{
					sessionStartDate = entryDate;
					sessionCount++;
				}
				// This is the 1-based hour within the session. For example, 0 to 3,599,999 ms
				// after the start gives hour 1, and 3,600,000 ms gives hour 2.
				int analyzeHour = (int) ((entryDate - sessionStartDate)/ (60 * 60 * 1000)) + 1;
				
				// The first entry sets the current hour, so the check below does not split off an
				// empty group before it.
				currentAnalyzeHour = currentAnalyzeHour == -1 ? analyzeHour : currentAnalyzeHour;
				
				// The group collected so far is closed when the session changes or the hour within
				// the session changes. Each inner list therefore holds the anomalies of one hour
				// of one session.
				if(sessionCount > currentSessionCount || (sessionCount == currentSessionCount && analyzeHour != currentAnalyzeHour)) 
				{
					currentAnalyzeHour = analyzeHour;
					currentSessionCount = sessionCount;
					sessionAnomaliesList.add(anomalyList);
					anomalyList = new ArrayList<>();
				}
				anomalyList.add(source);
			} 
			// The last group is never closed inside the loop, so it is added here.
			if(!anomalyList.isEmpty()) 
			{
				sessionAnomaliesList.add(anomalyList);
			}
			if(!sessionAnomaliesList.isEmpty()) 
			{
				// Anomaly handling runs on a separate thread, so this method returns before risk
				// scores are calculated. Exceptions thrown there are not caught by the surrounding
				// catch.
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
			DeleteQuery deleteQuery = new DeleteQueryImpl("UEBAUserCardHistory");
			// Every card history row of the given entity ids is removed. Errors are only logged.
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
		// A LinkedHashMap keeps the hits in the TIME order requested below, which the session
		// grouping relies on.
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


}
