/*
 * Rescores a parent card's earlier session entries in UEBAUserCardHistory when a child card's
 * anomaly arrives, buffering the results until dumpContextualRiskScore writes them.
 * computeContextualRiskScoreForExpiredSessions loads an entity's rows for the parent card once per
 * SessionKeyClass and passes each session to mapExpiredSessionsWithCardAnomalyValues. That method
 * uses AnomalyMergeUtil.applyMerge to decide whether a repeat anomaly for the same entry and child
 * card counts, scores it with computeContextualRiskScore, and keeps the highest score per entry.
 * clearStaticFields swaps in empty maps, discarding scores not yet dumped.
 */
package com.zoho.za.ueba.server.risk.riskutil;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.server.risk.riskhandler.RiskScoreHandler;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContextualRiskScoreUtil {

	/**
	 * Keyed by SessionKeyClass, whose equals ignores childEntityId, so keys that differ only in
	 * child entity share one cached array.
	 */
	private static Map<SessionKeyClass, JSONArray> expiredSessionsList =new ConcurrentHashMap<SessionKeyClass, JSONArray>();
	
	/**
	 * Written only for the first anomaly of an entry and child card; later anomalies are compared
	 * against that stored score.
	 */
	private static Map<String, Float> childCardAnomalyExpiredMapList = new ConcurrentHashMap<String, Float>();//entryId + "_" + childCardId

	private static Map<Long, Float> expiredSessionsContextualRiskScoreMap = new ConcurrentHashMap<Long, Float>(); //The entries which are retrieved from db for contextual risk score updation

	public static void computeContextualRiskScoreForExpiredSessions(SessionKeyClass sessionKeyClass, JSONObject anomalyValues, CardDetails currentCard) {
		
		try {			
		JSONArray entitySessionsArray=new JSONArray();//expired entries for a particular entityId and card id
		
		// Only the first call for a key reads the table; later calls reuse the cached array, so
		// rows added since are not seen until clearStaticFields.
		if(!expiredSessionsList.containsKey(sessionKeyClass))		
		{
			Iterator iterator = getExpiredSessionRows(sessionKeyClass);
			if(iterator!=null)
			{
				while(iterator.hasNext()) {
				
					Row row = (Row) iterator.next();
					JSONObject sessionEntryValues = new JSONObject();
					
					sessionEntryValues.put("RISK_SCORE", row.get("RISK_SCORE"));
					sessionEntryValues.put("ENTRY_ID", row.get("ENTRY_ID"));
					sessionEntryValues.put("ENTRY_DATE", row.get("ENTRY_DATE"));
					
					// Rows flagged IS_LATEST count only when their ENTRY_ID is in
					// RiskScoreHandler.expiredSessionsId; other rows always count.
					if((Boolean)row.get("IS_LATEST"))
					{
						if(RiskScoreHandler.expiredSessionsId.contains(Long.parseLong(row.get("ENTRY_ID").toString())))
						{
							entitySessionsArray.put(sessionEntryValues);
							mapExpiredSessionsWithCardAnomalyValues(sessionEntryValues,sessionKeyClass,anomalyValues, currentCard);
						}
					}
					else
					{
						entitySessionsArray.put(sessionEntryValues);
						mapExpiredSessionsWithCardAnomalyValues(sessionEntryValues,sessionKeyClass,anomalyValues, currentCard);
					}
				}
				// Cached only when rows were found, so an entity with no qualifying rows is
				// queried again on every call.
				expiredSessionsList.put(sessionKeyClass, entitySessionsArray);	
			}				
		}
		else
		{
			entitySessionsArray = expiredSessionsList.get(sessionKeyClass);
			//For getting ENTRY_ID, RISK_SCORE, ENTRY_DATE using JSONArray
			for(int session=0; session<entitySessionsArray.length(); session++)
			{	
				mapExpiredSessionsWithCardAnomalyValues(entitySessionsArray.getJSONObject(session), sessionKeyClass, anomalyValues, currentCard);
			} 
			
		}		
		}catch(Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
				
	}

	private static void mapExpiredSessionsWithCardAnomalyValues(JSONObject sessionEntryValues, SessionKeyClass sessionKeyClass, JSONObject anomalyValues, CardDetails currentCard) {
		
    	try
    	{
			float contextualRiskScore = 0;
			Long entryId = sessionEntryValues.getLong("ENTRY_ID");
			
			LogWriter.RISK.info("entryId->"+entryId+" childCardId->"+sessionKeyClass.getChildCardID()+" parentCardId->"+sessionKeyClass.getParentCardID());
			
			// The key joins entry and child card, for example "42_7" for entry 42 and child card
			// 7.
			if(childCardAnomalyExpiredMapList.containsKey(entryId+"_"+sessionKeyClass.getChildCardID()))
			{    	
				Float previousScore = childCardAnomalyExpiredMapList.get(entryId+"_"+sessionKeyClass.getChildCardID());

				// When the merge rule rejects the new score, contextualRiskScore stays 0, which
				// cannot raise an existing maximum.
				if(AnomalyMergeUtil.applyMerge(currentCard.getMergeLogic(), Double.valueOf(anomalyValues.getDouble("SCORE")).floatValue(), previousScore))
				{
					contextualRiskScore = computeContextualRiskScore(anomalyValues, sessionEntryValues, currentCard.getBoostValue());
				}
			}
    		else
    		{
    			childCardAnomalyExpiredMapList.put(entryId+"_"+sessionKeyClass.getChildCardID(), anomalyValues.getFloat("SCORE"));
    			contextualRiskScore = computeContextualRiskScore(anomalyValues, sessionEntryValues, currentCard.getBoostValue());
    		}
    		// Keeps the maximum per entry across anomalies and child cards; for example, a stored
    		// 0.4 stays when 0.3 arrives.
    		if(expiredSessionsContextualRiskScoreMap.containsKey(entryId))
    		{
    			Float previousContextualScore = expiredSessionsContextualRiskScoreMap.get(entryId);
    			if(contextualRiskScore>previousContextualScore)
    			{
    				expiredSessionsContextualRiskScoreMap.put(entryId,contextualRiskScore);
    			}
    		}
    		else
    		{
    			expiredSessionsContextualRiskScoreMap.put(entryId,contextualRiskScore);
    		}
    	}catch(Exception e) {
    		LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
    	}	
    	
	}

	/**
	 * Returns 0 when the anomaly is not later than the session entry or on any failure.
	 */
	private static float computeContextualRiskScore(JSONObject anomalyValues, JSONObject sessionEntryValues, float boostValue) {
		
		float contextualRiskScore=0; 
		float timePeriod=0,newRiskScore=0;
		// Read outside the try, so a missing RISK_SCORE throws to the caller, which logs it.
		float riskScore = sessionEntryValues.getFloat("RISK_SCORE");
		
		try
    	{
			if(anomalyValues.getLong("TIME") <= sessionEntryValues.getLong("ENTRY_DATE"))
			{
				return contextualRiskScore;
			}
			
			// elapsed time in days
			timePeriod = (anomalyValues.getLong("TIME") - sessionEntryValues.getLong("ENTRY_DATE")) / 8.64E07F;
			
			// getLong truncates a fractional SCORE. Worked example: risk 0.5, score 80, 2 days
			// gives 0.5 / ((0.5 + 0.2) * 2) ≈ 0.357.
			newRiskScore = (riskScore / ((riskScore +(1 - anomalyValues.getLong("SCORE")/(float) 100) ) * timePeriod));
			
			// Continuing the example with boost 0.25: 0.357 + 0.643 * 0.5 * (0.25 / √2) ≈ 0.414.
			contextualRiskScore = (float) (newRiskScore + 
					(1 - newRiskScore) * riskScore * (boostValue / Math.sqrt(timePeriod)));
			
			LogWriter.RISK.info(" TimePeriod -> "+timePeriod+" RiskScore -> "+riskScore+" anomalyScore -> "+anomalyValues.getLong("SCORE")+" newRiskScore -> "+newRiskScore+" contextualRiskScore ->"+contextualRiskScore);
    	
    	}catch(Exception e) {
    		LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
    	}
		return contextualRiskScore;
	}
	
	/**
	 * Loads every ENTRY_ID and CONTEXTUAL_RISK_SCORE row of the table, sets the buffered scores on
	 * the matching rows and commits them with one DataAccess.update; the buffer is not cleared
	 * here.
	 */
	public static void dumpContextualRiskScore() {
		
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("UEBAUserCardHistory"));
			query.addSelectColumn(Column.getColumn("UEBAUserCardHistory", "ENTRY_ID"));
			query.addSelectColumn(Column.getColumn("UEBAUserCardHistory", "CONTEXTUAL_RISK_SCORE"));
			
			DataObject dataObject = CommonUtil.getPersistence().get(query);
						
				for(Map.Entry<Long, Float> expiredSessions:expiredSessionsContextualRiskScoreMap.entrySet()){
					
					Criteria criteria = new Criteria(Column.getColumn("UEBAUserCardHistory", "ENTRY_ID"), expiredSessions.getKey(), 0);
					
					Row row = dataObject.getRow("UEBAUserCardHistory", criteria);
					row.set("CONTEXTUAL_RISK_SCORE", expiredSessions.getValue());
					dataObject.updateRow(row);
				}
				DataAccess.update(dataObject);
				
			
		}catch(Exception e) { 
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}		
	}

	/**
	 * Replaces rather than clears the maps, so loops already iterating the old maps finish on the
	 * old contents.
	 */
	public static void clearStaticFields()
    {
		try
		{
			expiredSessionsList =new ConcurrentHashMap<SessionKeyClass, JSONArray>();
			childCardAnomalyExpiredMapList = new ConcurrentHashMap<String, Float>();
			expiredSessionsContextualRiskScoreMap = new ConcurrentHashMap<Long, Float>();

		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
    }
	
	/**
	 * Returns null when nothing matches or the query fails, which callers must check.
	 */
	public static Iterator getExpiredSessionRows(SessionKeyClass sessionKeyClass) {
    	
		Iterator iterator = null;
    	try
    	{
	    	// Matches rows equal to this entity, parent card and entity type.
	    	Criteria criteria = new Criteria(Column.getColumn("UEBAUserCardHistory", "ENTITY_ID"), sessionKeyClass.getEntityID(), 0);
	    	
	    	criteria = criteria.and(new Criteria(Column.getColumn("UEBAUserCardHistory", "CARD_ID"), sessionKeyClass.getParentCardID(), 0)); 
	    	
	    	criteria = criteria.and(new Criteria(Column.getColumn("UEBAUserCardHistory", "ENTITY_TYPE"), sessionKeyClass.getEntityType(), 0)); 
	    	// comparator 5: RISK_SCORE greater than 0
	    	criteria = criteria.and(new Criteria(Column.getColumn("UEBAUserCardHistory", "RISK_SCORE"), 0, 5)); 
	    	
	    	DataObject dataObject = CommonUtil.getPersistence().get("UEBAUserCardHistory", criteria);	    	
	    	
	    	if(!dataObject.isEmpty()) {
	    		
	    		iterator = dataObject.getRows("UEBAUserCardHistory");
	    	}
    	}
    	catch (Exception e)
    	{
    		LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
    	}
        return iterator;
    }
}
