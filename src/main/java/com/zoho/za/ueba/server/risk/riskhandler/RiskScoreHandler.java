/*
 * Turns the anomalies queued in AnomalyHandler.userCardAnomMapping into per-entity session risk
 * scores for parent cards. The scores are held in the static caches cardLatestList and
 * cardAnomMapList. On the first anomaly for an entity and parent card, the latest
 * UEBAUserCardHistory row is read. That session is then closed once its period has run out, or
 * otherwise decayed by the time since its last update. Group cards keep the highest weighted
 * anomaly score, while other cards add weighted score changes per child card, with merge rules
 * deciding whether a repeat anomaly replaces the earlier one. cardsAsAnomalies then rewrites the
 * same mapping with the resulting session scores for the cards that depend on each scored card, so
 * a following computeRisk call scores those in turn; clearStaticFields resets all shared state
 * between runs.
 */
package com.zoho.za.ueba.server.risk.riskhandler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.util.GeneralUtil;
import com.zoho.za.ueba.server.risk.riskutil.AnomalyMergeUtil;
import com.zoho.za.ueba.server.risk.riskutil.CardDetails;
import com.zoho.za.ueba.server.risk.riskutil.CardUtils;
import com.zoho.za.ueba.server.risk.riskutil.ContextualRiskScoreUtil;
import com.zoho.za.ueba.server.risk.riskutil.SessionDetails;
import com.zoho.za.ueba.server.risk.riskutil.SessionKeyClass;
import com.zoho.za.ueba.server.risk.riskutil.UserRiskKeyClass;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * this class calculates the risk score for entities based on the anomaly generated
 */
public class RiskScoreHandler
{
    /**
     * Every member is static, so the class is used without instances.
     */
    private RiskScoreHandler()
    {
        
    }
    /**
     * Session state per entity and parent card, keyed without the child card so every child card
     * under one parent feeds the same entry. Each SessionDetails holds the history entry ID, the
     * latest anomaly time, the running risk score and the decay factor.
     */
    public static Map<UserRiskKeyClass,SessionDetails> cardLatestList = new ConcurrentHashMap<>();
    /**
     * Anomalies counted in each session, keyed "entryID_cardID" (for example "501_12"). The stored
     * SCORE is what a later anomaly for the same card is merged against, and MAPPER_ID is present
     * for entries loaded from a mapper table.
     */
    public static Map<String,JSONObject> cardAnomMapList = new ConcurrentHashMap<>();
    /**
     * Keys already emitted by cardsAsAnomalies. They are kept until clearStaticFields, so each
     * session is turned into anomalies only once even though cardLatestList keeps holding it.
     */
    private static List<UserRiskKeyClass> userCardList = new ArrayList<>();
    /**
     * Sessions closed because their period ran out, each with its old entry ID, the time of the
     * anomaly that found it expired, and its stored risk score. expiredSessionsId receives the
     * same entry IDs in the same order.
     */
    public static List<SessionDetails> expiredSessions = new ArrayList<>();
    /**
     * When true, earlier contributions are read from UEBACardCardMapper with CHILD_ENTRY_ID as the
     * anomaly ID; otherwise from UEBACardAnomalyMapper with ANOMALY_ID.
     */
    public static boolean computeCards = false;
    public static List<Long> expiredSessionsId = new ArrayList<>();
    /**
     * Shared lookup for card configuration: details by card and index, group flag, session period,
     * weight, decay factor and score denominator.
     */
    public static CardUtils cardUtilInstance = CardUtils.getInstance();
    private static UserRiskKeyClass currentUIMUserSession = null;

    /**
     * computes the risk score based on the card
     * @return true if successful else false
     */
    public static boolean computeRisk()
    {
        try
        {
            // Read once per call, so every anomaly in this pass sees the same setting.
            boolean isContextualEnabled = GeneralUtil.getSystemParam("IS_CONTEXTUAL_ENABLED");
            // Each value carries ID, SCORE, TIME and CARD_INDEX; CARD_INDEX picks which of the
            // child card's configured cards applies.
            for(Entry<SessionKeyClass,JSONObject> anomaly :AnomalyHandler.userCardAnomMapping.entrySet())
            {
                SessionKeyClass anomalyKeyValues=anomaly.getKey();
                JSONObject anomalyValues = anomaly.getValue();
                CardDetails currentCard = cardUtilInstance.getCardDetails((long)anomalyKeyValues.getChildCardID(), anomalyValues.getInt("CARD_INDEX"));
                // An anomaly with no matching card configuration is skipped without touching any
                // cache.
                if(currentCard == null)
                {
                    continue;
                }
                LogWriter.RISK.fine("RiskScoreHandler computeRisk "+anomaly.toString());
                // The parent card's group flag picks the formula: group cards keep the highest
                // weighted score, other cards sum weighted score changes.
                if(cardUtilInstance.getCardValues(currentCard.getParentCardID()).getIsCardGroup())
                {
                    computeRiskForCardGroup(anomalyKeyValues,anomalyValues,currentCard);
                }
                else
                {
                    computeRiskForCard(anomalyKeyValues,anomalyValues,currentCard);
                }
                // Contextual scoring runs only after the session caches reflect this anomaly.
                if(isContextualEnabled)
                {
                    ContextualRiskScoreUtil.computeContextualRiskScoreForExpiredSessions(anomalyKeyValues,anomalyValues,currentCard);
                }
            }
            LogWriter.RISK.finest("RiskScoreHandler computeRisk returning ->"+cardLatestList.toString()+"<->"+cardAnomMapList.toString());
            return true;
        }
        catch(Exception e)
        {
            // Only failures outside the two scoring methods reach here, since each catches its
            // own. Entries processed before the failure keep their cache changes.
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            return false;
        }
    }

    /**
     * function to compute the risk score for a card group
     */
    @SuppressWarnings("LoggerStringConcat")
    private static  void computeRiskForCardGroup(SessionKeyClass anomalyKeyValues, JSONObject value,CardDetails currentCard) {
        // The group session score is a maximum. It is the larger of the stored score, decayed to
        // this anomaly's time, and this anomaly's weighted score. Within one run a cached session
        // is only raised, never decayed.
        try
        {
            // A fresh copy holding only the stored fields, so adding MAPPER_ID later leaves the
            // caller's object unchanged.
            JSONObject anomalyValues = new JSONObject().put("ID",value.get("ID")).put("SCORE" ,value.get("SCORE")).put("TIME",value.get("TIME"));
            if(value.has("CARD_INDEX"))
            {
                anomalyValues.put("CARD_INDEX", value.get("CARD_INDEX"));
            }
            long entryID;
            float sessionRiskScore = 0;
            // The child card ID is not part of the key, so anomalies from different child cards of
            // one parent land in one session.
            UserRiskKeyClass userRiskKeyClass=new UserRiskKeyClass((long)anomalyKeyValues.getEntityID(),(int)anomalyKeyValues.getEntityType(),(long)anomalyKeyValues.getParentCardID(),(long)anomalyKeyValues.getChildEntityId());
            // First anomaly for this key in the run, so session state comes from the database.
            if(!cardLatestList.containsKey(userRiskKeyClass))
            {
                // The period is in hours, the unit checkSessionExpiry compares against.
                long sessionPeriod = cardUtilInstance.getCardValues((long) anomalyKeyValues.getParentCardID()).getsessionPeriod();
                Row row = getLatestSessionUserRow(anomalyKeyValues);
                if(row != null)
                {
                    LogWriter.RISK.finer("RiskScoreHandler computeRiskForCardGroup dobj wasnt empty");
                    long entryDate = Long.parseLong(row.get("ENTRY_DATE").toString());
                    // Remaining whole hours of the stored session; zero or less means it has
                    // expired.
                    long hoursLapsed = checkSessionExpiry(entryDate,sessionPeriod,anomalyValues.getLong("TIME"));
                    if(hoursLapsed <= 0)
                    {
                        // The old session is queued for closing. Its score is not carried over, so
                        // the new group session starts from this anomaly alone.
                        expiredSessions.add(new SessionDetails(Long.parseLong(row.get("ENTRY_ID").toString()),anomalyValues.getLong("TIME"),Double.valueOf((double)row.get("RISK_SCORE")).floatValue(),currentCard.getDecayFactor()));
                        Row subRow = new Row("UEBAUserCardHistory");
                        // generateValues fills ENTRY_ID on an unsaved row, which yields the new
                        // session's ID before anything is written.
                        DataAccess.generateValues(subRow);
                        entryID = Long.parseLong(subRow.get("ENTRY_ID").toString());
                        userRiskKeyClass.setEntryDate(anomalyValues.getLong("TIME"));
                        expiredSessionsId.add(Long.parseLong(row.get("ENTRY_ID").toString()));
                    }
                    else 
                    {
                        long lastUpdate = Long.parseLong(row.get("LAST_UPDATE").toString());
                        // Uses the larger of the stored and configured decay factors.
                        float decayFactor = Double.valueOf((double)row.get("DECAY_FACTOR")).floatValue()<currentCard.getDecayFactor()?currentCard.getDecayFactor():Double.valueOf((double)row.get("DECAY_FACTOR")).floatValue();
                        // The exponent is fractional hours since the last update. For example,
                        // stored 0.8 with decay 0.9 two hours later gives 0.8 × 0.9² = 0.648.
                        sessionRiskScore += Double.valueOf((double)row.get("RISK_SCORE")).floatValue()*(float)(Math.pow(decayFactor,Math.abs(anomalyValues.getLong("TIME")-lastUpdate)/(60*60*1000.0)));
                        LogWriter.RISK.finer("RiskScoreHandler computeRiskForCardGroup decay "+row.get("RISK_SCORE")+"<->"+decayFactor+"<->"+anomalyValues.getLong("TIME")+"<->"+lastUpdate);
                        userRiskKeyClass.setEntryDate(entryDate);
                        LogWriter.RISK.finer("RiskScoreHandler computeRiskForCardGroup userRiskKeyClass setting update");
                        entryID = Long.parseLong(row.get("ENTRY_ID").toString());
                        String cardMapperTable = computeCards?"UEBACardCardMapper":"UEBACardAnomalyMapper";
                        // Marks the key as continuing a stored session rather than opening a new
                        // one.
                        userRiskKeyClass.setIsUpdate(true);
                        Criteria criteria = new Criteria(Column.getColumn(cardMapperTable, "ENTRY_ID"), entryID,QueryConstants.EQUAL);
                        DataObject obj = CommonUtil.getPersistence().get(cardMapperTable, criteria);
                        // No mapper rows means there is nothing to merge against, so scoring
                        // continues with the decayed score.
                        if(obj.isEmpty())
                        {
                            LogWriter.RISK.finer("RiskScoreHandler computeRiskForCardGroup session was created without appropriate entry in child table");
                        }
                        else
                        {
                            LogWriter.RISK.finer("RiskScoreHandler computeRiskForCardGroup obj wasnt empty");
                            // Puts this entry's stored contributions into cardAnomMapList so the
                            // merge check below can find the same card's earlier anomaly.
                            if(loadCardAnomMap(obj,entryID,cardMapperTable))
                            {
                               if(cardAnomMapList.containsKey(entryID +"_"+anomalyKeyValues.getChildCardID()))
                                {
                                    JSONObject prevAnom = cardAnomMapList.get(entryID +"_"+anomalyKeyValues.getChildCardID());
                                    float prevScore = Double.valueOf(prevAnom.getDouble("SCORE")).floatValue();
                                    LogWriter.RISK.finer("RiskScoreHandler computeRiskForCardGroup prevScore->"+prevAnom.toString());
                                    // If applyMerge rejects the new score, the session is cached
                                    // with its decayed score only, and this anomaly is not
                                    // recorded.
                                    if(!AnomalyMergeUtil.applyMerge(currentCard.getMergeLogic(), Double.valueOf(anomalyValues.getDouble("SCORE")).floatValue(), prevScore))
                                    {
                                        cardLatestList.put(userRiskKeyClass, new SessionDetails(entryID, anomalyValues.getLong("TIME"), sessionRiskScore, currentCard.getDecayFactor()));
                                        return;
                                    }
                                    // Reuses the MAPPER_ID of the stored row for this card,
                                    // keeping the new anomaly tied to that row.
                                    if(prevAnom.has("MAPPER_ID"))
                                        anomalyValues.put("MAPPER_ID", prevAnom.get("MAPPER_ID"));
                                }
                            }
                        }
                    }
                    // Weighted score. For example, SCORE 80 with weight 0.5 and denominator 100
                    // gives 0.4; against a decayed 0.648 the session keeps 0.648.
                    float currentRiskScore = Double.valueOf(anomalyValues.getDouble("SCORE")).floatValue()*currentCard.getWeight()/cardUtilInstance.getCardValues(currentCard.getParentCardID()).getriskScoreDenom();
                    LogWriter.RISK.finest("RiskScoreHandler computeRiskForCardGroup score "+Double.valueOf(anomalyValues.getDouble("SCORE")).floatValue()+"<->"+currentCard.getWeight()+"<->"+cardUtilInstance.getCardValues(currentCard.getParentCardID()).getriskScoreDenom());
                    if(sessionRiskScore < currentRiskScore)
                    {
                        sessionRiskScore = currentRiskScore;
                    }
                    LogWriter.RISK.finer("RiskScoreHandler computeRiskForCardGroup if "+sessionRiskScore);
                }
                else
                {
                    // No stored session exists, so a new entry ID is generated and the session
                    // starts at this anomaly's weighted score.
                    Row subRow = new Row("UEBAUserCardHistory");
                    DataAccess.generateValues(subRow);
                    LogWriter.RISK.finer("RiskScoreHandler computeRiskForCardGroup new entryID ->" + subRow.get("ENTRY_ID").toString());
                    entryID = Long.parseLong(subRow.get("ENTRY_ID").toString());
                    sessionRiskScore = Double.valueOf(anomalyValues.getDouble("SCORE")).floatValue()*currentCard.getWeight()/cardUtilInstance.getCardValues(currentCard.getParentCardID()).getriskScoreDenom();
                    userRiskKeyClass.setEntryDate(anomalyValues.getLong("TIME"));
                }
                // Recorded for expired, continued and new sessions alike, under whichever entry ID
                // was chosen above.
                cardAnomMapList.put(entryID +"_"+anomalyKeyValues.getChildCardID(), anomalyValues);
                LogWriter.RISK.finer("RiskScoreHandler computeRiskForCardGroup else "+sessionRiskScore);
                cardLatestList.put(userRiskKeyClass,new SessionDetails(entryID,anomalyValues.getLong("TIME"),sessionRiskScore,currentCard.getDecayFactor()));
            }
            else
            {
                // The session is already cached this run; the database is not read again and no
                // decay is applied.
                float prevScore = 0.0f;
                SessionDetails sessionDetails = cardLatestList.get(userRiskKeyClass);
                LogWriter.RISK.finer("RiskScoreHandler computeRiskForCardGroup already in cache "+sessionDetails.toString());
                // An earlier anomaly from the same child card within this session.
                if(cardAnomMapList.containsKey(sessionDetails.getEntryID() +"_"+anomalyKeyValues.getChildCardID()))//ANOM MERGE
                {
                    JSONObject prevAnom = cardAnomMapList.get(sessionDetails.getEntryID() +"_"+anomalyKeyValues.getChildCardID());
                    prevScore = Double.valueOf(prevAnom.getDouble("SCORE")).floatValue();
                    LogWriter.RISK.finer("RiskScoreHandler computeRiskForCardGroup prevScore->"+prevAnom.toString());
                    // A rejected merge leaves both the cached session and the stored anomaly
                    // untouched.
                    if(!AnomalyMergeUtil.applyMerge(currentCard.getMergeLogic(), Double.valueOf(anomalyValues.getDouble("SCORE")).floatValue(), prevScore))
                    {
                        return;
                    }
                    if(prevAnom.has("MAPPER_ID"))
                        anomalyValues.put("MAPPER_ID", prevAnom.get("MAPPER_ID"));
                    cardAnomMapList.replace(sessionDetails.getEntryID() +"_"+anomalyKeyValues.getChildCardID(), anomalyValues);
                }
                else
                {
                    cardAnomMapList.put(sessionDetails.getEntryID() +"_"+anomalyKeyValues.getChildCardID(), anomalyValues);
                }
                // The score only rises. For example, cached 0.6 and new 0.4 stays 0.6.
                float currentRiskScore = Double.valueOf(anomalyValues.getDouble("SCORE")).floatValue()*currentCard.getWeight()/cardUtilInstance.getCardValues(currentCard.getParentCardID()).getriskScoreDenom();
                if(sessionDetails.getRiskScore()<currentRiskScore)
                {
                    LogWriter.RISK.finer("RiskScoreHandler computeRiskForCardGroup currentRiskScore "+currentRiskScore+" previous score "+prevScore);                    
                    sessionDetails.updateRiskScore(currentRiskScore);
                }
                // Decay factor and last update only move upward, so an older anomaly processed
                // later does not move the time back.
                if(sessionDetails.getDecayFactor()<currentCard.getDecayFactor())
                {
                    sessionDetails.updateDecayFactor(currentCard.getDecayFactor());
                }
                if(sessionDetails.getLastUpDate()<anomalyValues.getLong("TIME"))
                {
                    sessionDetails.updateLastUpDate(anomalyValues.getLong("TIME"));            
                }
            }
        }
        catch(Exception e)
        {
            // The error is logged and this anomaly skipped; computeRisk carries on with the next
            // entry.
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }
    
    /**
     * function to compute the risk score for a card
     */
    @SuppressWarnings("LoggerStringConcat")
    private static  void computeRiskForCard(SessionKeyClass anomalyKeyValues, JSONObject value,CardDetails currentCard) {
        // The non-group session score is a running sum. Each child card adds its weighted SCORE,
        // and an accepted newer anomaly for the same card swaps its old contribution for the new
        // one. The result is never below 0.
        try
        {
            JSONObject anomalyValues = new JSONObject().put("ID",value.get("ID")).put("SCORE" ,value.get("SCORE")).put("TIME",value.get("TIME"));
            if(value.has("CARD_INDEX"))
            {
                anomalyValues.put("CARD_INDEX", value.get("CARD_INDEX"));
            }
            float sessionRiskScore = 0;
            // Same key shape as the group path, so all child cards of one parent share the sum.
            UserRiskKeyClass userRiskKeyClass=new UserRiskKeyClass((long)anomalyKeyValues.getEntityID(),(int)anomalyKeyValues.getEntityType(),(long)anomalyKeyValues.getParentCardID(),(long)anomalyKeyValues.getChildEntityId());
            long entryID;
            if(!cardLatestList.containsKey(userRiskKeyClass))
            {
                LogWriter.RISK.finer("RiskScoreHandler computeRiskForCard parentcardID->"+anomalyKeyValues.getParentCardID());
                long sessionPeriod = cardUtilInstance.getCardValues((long) anomalyKeyValues.getParentCardID()).getsessionPeriod();
                Row row = getLatestSessionUserRow(anomalyKeyValues);
                // Score of the anomaly this one replaces. It stays 0 when there is none, so the
                // full weighted score is added.
                float prevScore = 0;
                if(row != null)
                {
                    LogWriter.RISK.finer("RiskScoreHandler computeRiskForCard dobj wasnt empty");
                    long entryDate = Long.parseLong(row.get("ENTRY_DATE").toString());
                    long hoursLapsed = checkSessionExpiry(entryDate,sessionPeriod,anomalyValues.getLong("TIME"));
                    // The stored session has run out; a new entry replaces it.
                    if(hoursLapsed <= 0)
                    {
                        expiredSessions.add(new SessionDetails(Long.parseLong(row.get("ENTRY_ID").toString()),anomalyValues.getLong("TIME"),Double.valueOf((double)row.get("RISK_SCORE")).floatValue(),currentCard.getDecayFactor()));
                        Row subRow = new Row("UEBAUserCardHistory");
                        DataAccess.generateValues(subRow);
                        entryID = Long.parseLong(subRow.get("ENTRY_ID").toString());
                        // The new anomaly is recorded straight away under the new entry.
                        cardAnomMapList.put(entryID +"_"+anomalyKeyValues.getChildCardID(), anomalyValues);
                        // With a heuristic card configured, the old session's score carries into
                        // the new one. For example, stored 0.5 with heuristic weight 0.2 and
                        // denominator 100 gives 0.5 × 0.2 × 100 / 100 = 0.1. Without one, the new
                        // session starts from zero.
                        CardDetails cardDetails = cardUtilInstance.getHeuristicCardDetails(currentCard.getParentCardID()); 
                        if(cardDetails != null)
                        {
                            sessionRiskScore += Double.valueOf((double)row.get("RISK_SCORE")).floatValue()*cardDetails.getWeight()*100/cardUtilInstance.getCardValues(currentCard.getParentCardID()).getriskScoreDenom();
                            // A pseudo-anomaly with ID 0 holds the old raw score under the
                            // heuristic ID, so it counts as a contribution of the new entry.
                            cardAnomMapList.put(entryID +"_"+cardUtilInstance.getHeuristicID(),new JSONObject().put("ID",0).put("SCORE",Double.valueOf((double)row.get("RISK_SCORE")).floatValue()));
                        }
                        userRiskKeyClass.setEntryDate(anomalyValues.getLong("TIME"));
                        expiredSessionsId.add(Long.parseLong(row.get("ENTRY_ID").toString()));
                    }
                    else 
                    {
                        long lastUpdate = Long.parseLong(row.get("LAST_UPDATE").toString());
                        float decayFactor = Double.valueOf((double)row.get("DECAY_FACTOR")).floatValue()<currentCard.getDecayFactor()?currentCard.getDecayFactor():Double.valueOf((double)row.get("DECAY_FACTOR")).floatValue();
                        // Unlike the group path, the exponent uses whole-hour integer division, so
                        // partial hours are dropped. Ninety minutes gives decay¹, and 59 minutes
                        // gives decay⁰, meaning no decay.
                        sessionRiskScore = Double.valueOf((double)row.get("RISK_SCORE")).floatValue()*(float)(Math.pow(decayFactor,Math.abs((anomalyValues.getLong("TIME")-lastUpdate)/(60*60*1000))));
                        LogWriter.RISK.finest("RiskScoreHandler computeRiskForCard decay "+row.get("RISK_SCORE")+"<->"+decayFactor+"<->"+anomalyValues.getLong("TIME")+"<->"+lastUpdate);
                        userRiskKeyClass.setEntryDate(entryDate);
                        LogWriter.RISK.finer("RiskScoreHandler computeRiskForCard userRiskKeyClass setting update");
                        entryID = Long.parseLong(row.get("ENTRY_ID").toString());
                        String cardMapperTable = computeCards?"UEBACardCardMapper":"UEBACardAnomalyMapper";
                        userRiskKeyClass.setIsUpdate(true);
                        Criteria criteria = new Criteria(Column.getColumn(cardMapperTable, "ENTRY_ID"), entryID,QueryConstants.EQUAL);
                        DataObject obj = CommonUtil.getPersistence().get(cardMapperTable, criteria);
                        // With no mapper rows, the anomaly is recorded and the session cached with
                        // the decayed score alone; this anomaly's weighted score is not added.
                        if(obj.isEmpty())
                        {
                            cardAnomMapList.put(entryID +"_"+anomalyKeyValues.getChildCardID(), anomalyValues);
                            cardLatestList.put(userRiskKeyClass,new SessionDetails(entryID,anomalyValues.getLong("TIME"),sessionRiskScore,currentCard.getDecayFactor()));
                            return;
                        }
                        else
                        {
                            LogWriter.RISK.finer("RiskScoreHandler computeRiskForCard obj wasnt empty");
                            if(loadCardAnomMap(obj,entryID,cardMapperTable))
                            {
                               if(cardAnomMapList.containsKey(entryID +"_"+anomalyKeyValues.getChildCardID()))//ANOM MERGE
                                {
                                    JSONObject prevAnom = cardAnomMapList.get(entryID +"_"+anomalyKeyValues.getChildCardID());
                                    prevScore = Double.valueOf(prevAnom.getDouble("SCORE")).floatValue();
                                    LogWriter.RISK.finer("RiskScoreHandler computeRiskForCard prevScore->"+prevAnom.toString());
                                    // On a rejected merge, the session is cached at its decayed
                                    // score and the card's old contribution stays in place.
                                    if(!AnomalyMergeUtil.applyMerge(currentCard.getMergeLogic(), Double.valueOf(anomalyValues.getDouble("SCORE")).floatValue(), prevScore))
                                    {
                                        cardLatestList.put(userRiskKeyClass, new SessionDetails(entryID, anomalyValues.getLong("TIME"), sessionRiskScore, currentCard.getDecayFactor()));
                                        return;
                                    }
                                    if(prevAnom.has("MAPPER_ID"))
                                        anomalyValues.put("MAPPER_ID", prevAnom.get("MAPPER_ID"));
                                    cardAnomMapList.replace(entryID +"_"+anomalyKeyValues.getChildCardID(), anomalyValues);
                                }
                                else
                                {
                                   cardAnomMapList.put(entryID +"_"+anomalyKeyValues.getChildCardID(), anomalyValues); 
                                }
                            }
                        }
                    }
                    // Adds the change for this card. For example, previous 60, new 80, weight 0.5
                    // and denominator 100 adds 0.1; an accepted lower score subtracts.
                    sessionRiskScore += (Double.valueOf(anomalyValues.getDouble("SCORE")).floatValue() - prevScore)*currentCard.getWeight()/cardUtilInstance.getCardValues(currentCard.getParentCardID()).getriskScoreDenom();
                    LogWriter.RISK.finest("RiskScoreHandler computeRiskForCard score "+Double.valueOf(anomalyValues.getDouble("SCORE")).floatValue()+"<->"+currentCard.getWeight()+"<->"+cardUtilInstance.getCardValues(currentCard.getParentCardID()).getriskScoreDenom());
                    // Subtracting a replaced score cannot push the session below zero.
                    sessionRiskScore = sessionRiskScore > 0 ? sessionRiskScore : 0;
                    LogWriter.RISK.fine("RiskScoreHandler computeRiskForCard is "+sessionRiskScore+" previous score = "+prevScore);
                }
                else
                {
                    // No stored session exists: a new entry ID is generated and the sum starts
                    // with this anomaly's weighted score.
                    Row subRow = new Row("UEBAUserCardHistory");
                    DataAccess.generateValues(subRow);
                    LogWriter.RISK.finer("RiskScoreHandler computeRiskForCard new entryID ->"+subRow.get("ENTRY_ID").toString());
                    entryID = Long.parseLong(subRow.get("ENTRY_ID").toString());
                    sessionRiskScore = Double.valueOf(anomalyValues.getDouble("SCORE")).floatValue()*currentCard.getWeight()/cardUtilInstance.getCardValues(currentCard.getParentCardID()).getriskScoreDenom();
                    cardAnomMapList.put(entryID +"_"+anomalyKeyValues.getChildCardID(), anomalyValues);
                    LogWriter.RISK.finer("RiskScoreHandler computeRiskForCard else "+sessionRiskScore);
                    userRiskKeyClass.setEntryDate(anomalyValues.getLong("TIME"));
                }
                // Cached for the expired, continued and new cases; later anomalies for this key in
                // the run take the branch below.
                cardLatestList.put(userRiskKeyClass,new SessionDetails(entryID,anomalyValues.getLong("TIME"),sessionRiskScore,currentCard.getDecayFactor()));
            }
            else
            {
                float prevScore = 0.0f;
                // The session is already cached this run; the same delta rule is applied without
                // decay.
                SessionDetails sessionDetails = cardLatestList.get(userRiskKeyClass);
                LogWriter.RISK.finer("RiskScoreHandler computeRiskForCard already in cache "+sessionDetails.toString());
                if(cardAnomMapList.containsKey(sessionDetails.getEntryID() +"_"+anomalyKeyValues.getChildCardID()))//ANOM MERGE
                {
                    JSONObject prevAnom = cardAnomMapList.get(sessionDetails.getEntryID() +"_"+anomalyKeyValues.getChildCardID());
                    prevScore = Double.valueOf(prevAnom.getDouble("SCORE")).floatValue();
                    LogWriter.RISK.finer("RiskScoreHandler computeRiskForCard prevScore->"+prevAnom.toString());
                    if(!AnomalyMergeUtil.applyMerge(currentCard.getMergeLogic(), Double.valueOf(anomalyValues.getDouble("SCORE")).floatValue(), prevScore))
                    {
                        return;
                    }
                    if(prevAnom.has("MAPPER_ID"))
                        anomalyValues.put("MAPPER_ID", prevAnom.get("MAPPER_ID"));
                    cardAnomMapList.replace(sessionDetails.getEntryID() +"_"+anomalyKeyValues.getChildCardID(),anomalyValues);
                }
                else
                {
                    cardAnomMapList.put(sessionDetails.getEntryID() +"_"+anomalyKeyValues.getChildCardID(), anomalyValues);
                }
                // For example, cached 0.3, previous 80, new 50, weight 0.5 and denominator 100
                // gives 0.3 − 0.15 = 0.15.
                sessionRiskScore = sessionDetails.getRiskScore()+ (Double.valueOf(anomalyValues.getDouble("SCORE")).floatValue() - prevScore)*currentCard.getWeight()/cardUtilInstance.getCardValues(currentCard.getParentCardID()).getriskScoreDenom();
                LogWriter.RISK.finest("RiskScoreHandler computeRiskForCardGroup 3 "+sessionDetails.getRiskScore()+"<->"+Double.valueOf(anomalyValues.getDouble("SCORE")).floatValue()+"<->"+currentCard.getWeight()+"<->"+cardUtilInstance.getCardValues(currentCard.getParentCardID()).getriskScoreDenom());
                LogWriter.RISK.fine("RiskScoreHandler computeRiskForCard "+sessionRiskScore+" prevscore "+prevScore);                    
                sessionRiskScore = sessionRiskScore > 0 ? sessionRiskScore : 0;
                sessionDetails.updateRiskScore(sessionRiskScore);
                if(sessionDetails.getDecayFactor()<currentCard.getDecayFactor())
                {
                    sessionDetails.updateDecayFactor(currentCard.getDecayFactor());
                }
                if(sessionDetails.getLastUpDate()<anomalyValues.getLong("TIME"))
                {
                    sessionDetails.updateLastUpDate(anomalyValues.getLong("TIME"));            
                }
            }
        }
        catch(Exception e)
        {
            // The error is logged and this anomaly skipped; computeRisk carries on with the next
            // entry.
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * load the card anom map list
     */
    private static boolean loadCardAnomMap(DataObject obj, long entryID,String cardMapperTable) {
        // Copies every mapper row of the entry into cardAnomMapList under "entryID_CARD_ID",
        // overwriting any cached value for that key, with SCORE taken from ANOMALY_SCORE. It
        // returns false on any error, possibly after some rows have already been loaded.
        try
        {
            Iterator<Row> iter= obj.getRows(cardMapperTable);
            String columnName = "ANOMALY_ID";
            // Rows of the card mapper point at child history entries rather than anomalies.
            if(cardMapperTable.equals("UEBACardCardMapper"))
            {
               columnName = "CHILD_ENTRY_ID"; 
            }
            while(iter.hasNext())
            {
                Row row = iter.next();
                cardAnomMapList.put(entryID +"_" + row.get("CARD_ID"),new JSONObject().put("ID",row.get(columnName)).put("SCORE",row.get("ANOMALY_SCORE")).put("MAPPER_ID",Long.parseLong(row.get("MAPPER_ID").toString())));
            }
            return true;
        }
        catch(Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            return false;
        }
    }
    

    /**
     * function to check if the session has expired or not
     */
    private static long checkSessionExpiry(long timeInMillis, long sessionPeriod, long anomalyTime) {
        // Returns the session period minus the whole hours elapsed since the entry date. With a
        // 24-hour period, 23.9 h elapsed gives 24 − 23 = 1 (still open), and exactly 24 h gives 0
        // (expired). An anomaly earlier than the entry date yields more than the period.
        long diff = anomalyTime - timeInMillis;
        return sessionPeriod-(diff/(1000*60*60));
    }

    /**
     * finds the cards which have become an anomaly based on the risk score generated
     */
    public static boolean cardsAsAnomalies()
    {
        // Turns each newly cached session score into anomalies for the cards that
        // getAllCardsForAnomaly lists for its parent card. The results are written into a fresh
        // userCardAnomMapping, which the next computeRisk call consumes.
        try
        {
            // Replaces the mapping, so anomalies already scored are not processed again.
            // LinkedHashMap keeps the insertion order for the next pass.
            AnomalyHandler.userCardAnomMapping = new LinkedHashMap<>();
            for(Entry<UserRiskKeyClass,SessionDetails> mE:cardLatestList.entrySet())
            {
               // Membership is checked with UserRiskKeyClass equality, so a session already
               // emitted earlier in the run is skipped.
               if(userCardList.contains(mE.getKey()))
               {
                   continue;
               }
                userCardList.add(mE.getKey());
                List<CardDetails> allCardsForAnomaly = cardUtilInstance.getAllCardsForAnomaly((long) mE.getKey().getParentCardID());
                // Null means no card takes this card's score as input.
                if(allCardsForAnomaly == null)
                {
                    LogWriter.RISK.finer("RiskScoreHandler computeRiskForCards allCardsForAnomaly was empty "+(long) mE.getKey().getParentCardID());
                    continue;
                }
                for(int cardItr=0;cardItr<allCardsForAnomaly.size();cardItr++)
                {
                    CardDetails currentCard = allCardsForAnomaly.get(cardItr);
                    // The entity fields come from the session key, paired with the dependent
                    // card's parent ID and the ID of the card just scored.
                    SessionKeyClass sessKey = new SessionKeyClass((long) mE.getKey().getEntityID(), (int) mE.getKey().getEntityType(),(long) currentCard.getParentCardID(), (long)mE.getKey().getParentCardID(),(long) mE.getKey().getChildEntityId());
                    // The risk score is multiplied by 100, so 0.648 becomes 64.8 as SCORE.
                    // CARD_INDEX is the position in the list, which computeRisk hands back to
                    // getCardDetails, and TIME is the session's last update.
                    AnomalyHandler.userCardAnomMapping.put(sessKey,new JSONObject().put("ID",mE.getValue().getEntryID()).put("SCORE",mE.getValue().getRiskScore()*100).put("CARD_INDEX", cardItr).put("TIME", mE.getValue().getLastUpDate()));
                }
            }
            return true;
        }
        catch(Exception e)
        {
            // Returns false without logging; the mapping may already hold some entries.
            return false;
        }
    }

    /**
     * returns the latest session of the user
     */
    public static Row getLatestSessionUserRow(SessionKeyClass anomalyKeyValues) {
        // Filters by entity ID, entity type, parent card ID and IS_LATEST; the child entity ID is
        // not part of the filter. It returns the first matching row, or null when there is none or
        // the query fails, and callers treat null as having no stored session.
        try
        {
            Criteria criteria = new Criteria(Column.getColumn("UEBAUserCardHistory", "ENTITY_ID"), anomalyKeyValues.getEntityID(),QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("UEBAUserCardHistory", "CARD_ID"), anomalyKeyValues.getParentCardID(),QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("UEBAUserCardHistory", "ENTITY_TYPE"), anomalyKeyValues.getEntityType(),QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("UEBAUserCardHistory","IS_LATEST"),true,QueryConstants.EQUAL));
            DataObject dataObject = CommonUtil.getPersistence().get("UEBAUserCardHistory",criteria);
            if(dataObject.isEmpty()){
                return null;
            }     
            Row userRow = dataObject.getFirstRow("UEBAUserCardHistory");
            return userRow;
        }
        catch(Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            return null;
        }
    }

    /**
     * Assigns new collections rather than clearing the old ones, so any reference taken earlier
     * still sees the old contents. It also resets computeCards to false, which selects the anomaly
     * mapper until it is set again.
     */
    public static void clearStaticFields() {
        cardLatestList = new ConcurrentHashMap<>();
        cardAnomMapList = new ConcurrentHashMap<>();
        userCardList = new ArrayList<>();
        expiredSessions = new ArrayList<>();
        expiredSessionsId = new ArrayList<>();
        computeCards = false;
        currentUIMUserSession = null;
    }
}
