/*
 * Collects anomaly records, groups them by entity, card and anomaly value, and hands the grouped
 * results to RiskScoreHandler for risk scoring and committing. Scheduled runs use a background
 * thread. It drains a bounded queue that addAnomaly fills, feeds each record to storeAnomaly, and
 * calls storeCards once STOP is set and the queue is empty. UIM runs go through the same
 * storeAnomaly and storeCards steps synchronously, one batch per session list. All batch state is
 * static and shared. IS_RISK_CALCULATION_COMPLETE, checked under LOCK, keeps a new run from
 * starting until the previous one has finished and cleared that state.
 */
package com.zoho.za.ueba.server.risk.riskhandler;

import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.util.GeneralUtil;
import com.zoho.za.ueba.server.risk.riskutil.AnomalyMergeUtil;
import com.zoho.za.ueba.server.risk.riskutil.CardDetails;
import com.zoho.za.ueba.server.risk.riskutil.CardUtils;
import com.zoho.za.ueba.server.risk.riskutil.ContextualRiskScoreUtil;
import com.zoho.za.ueba.server.risk.riskutil.SessionKeyClass;
import com.zoho.za.ueba.server.users.UserIdentityMappingHandler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class AnomalyHandler {

    /**
     * Holds one entry per session key, valued as JSON with ID, SCORE, CARD_INDEX and TIME. It is
     * read during risk computation and reset by clearStaticFields.
     */
    public static Map<SessionKeyClass, JSONObject> userCardAnomMapping = new LinkedHashMap<>();
    /**
     * Distinct entity IDs seen in this batch; an ID is added only when a new session key is
     * created.
     */
    private static ArrayList<Long> userList = new ArrayList<>();
    public static Map<String, JSONObject> anomMapList = new ConcurrentHashMap<>();
    public static Map<String, JSONObject> cardMapList = new ConcurrentHashMap<>();

    private ArrayBlockingQueue<JSONObject> anomalyQueue;
    private List<JSONObject> anomaliesList  = new ArrayList<>();

    private static final AtomicBoolean STOP = new AtomicBoolean(false);
    /**
     * Starts true, so the first run does not wait in checkAndWaitIfAlreadyProcessInitiated.
     */
    private static final AtomicBoolean IS_RISK_CALCULATION_COMPLETE = new AtomicBoolean(true);

    private static AnomalyHandler anomObject;

    private static final Object LOCK = new Object();

    public static synchronized boolean storeAnomaly(JSONObject anomDetails) {
        try {
            // UEBA_BASE_MODEL_ID may arrive as any type whose string form parses as a long; it is
            // then narrowed to an int.
            Long modelIDLong = Long.parseLong(anomDetails.get("UEBA_BASE_MODEL_ID").toString());
            int modelID = modelIDLong.intValue();
            long anomalyID = (Long) anomDetails.get("ANOMALY_ID");
            // Uses AD_ENTITY_ID when present and otherwise falls back to UEBA_ENTITY_ID, which is
            // also kept separately as the child entity.
            long entityID = anomDetails.optLong("AD_ENTITY_ID", anomDetails.getLong("UEBA_ENTITY_ID"));
            int entityType = (int) (Integer) anomDetails.get("UEBA_ENTITY_TYPE");
            // Scales the score by 100, so a UEBA_SCORE of 0.42 is stored as 42.0.
            float anomalyScore = anomDetails.getFloat("UEBA_SCORE") * 100;
            long anomalyTime = Long.parseLong(anomDetails.get("TIME").toString());
            long childEntityId = anomDetails.getLong("UEBA_ENTITY_ID");

            LogWriter.RISK.finer("AnomalyHandler storeAnomaly (" + modelID + "," + anomalyID + "," + entityID + "," + entityType + "," + anomalyScore + "," + anomalyTime + "," + childEntityId + ")");

            if (entityID == -1) {
                LogWriter.RISK.finer("AnomalyHandler storeAnomaly entityID was -1");
                return false;
            }

            long anomalyValue = CardUtils.getInstance().getAnomalyValue(modelID);
            if (anomalyValue == -1) {
                LogWriter.RISK.finer("AnomalyHandler storeAnomaly anomalyValues was empty");
                return false;
            }

            // One anomaly can feed several cards. Each card gets its own session key, keyed by
            // parent card ID, so entries for different cards never overwrite each other.
            List<CardDetails> allCardsForAnomaly = CardUtils.getInstance().getAllCardsForAnomaly(anomalyValue);
            if (allCardsForAnomaly == null) {
                LogWriter.RISK.info("RiskScoreHandler storeAnomaly allCardsForAnomaly was empty");
                return false;
            }

            for (int cardItr = 0; cardItr < allCardsForAnomaly.size(); cardItr++) {
                CardDetails currentCard = allCardsForAnomaly.get(cardItr);

                SessionKeyClass sessionKey = new SessionKeyClass(entityID, entityType, currentCard.getParentCardID(), anomalyValue, childEntityId);

                if (userCardAnomMapping.containsKey(sessionKey)) {            //checks if this session key already has an entry
                    JSONObject prevAnomEntry = userCardAnomMapping.get(sessionKey);
                    // The card's merge logic decides whether the new score replaces the stored
                    // one. When it does, the whole entry is replaced, including ID, TIME and
                    // CARD_INDEX; otherwise the earlier entry is kept.
                    if (AnomalyMergeUtil.applyMerge(currentCard.getMergeLogic(), anomalyScore, Double.valueOf(prevAnomEntry.getDouble("SCORE")).floatValue())) {
                        userCardAnomMapping.replace(sessionKey, new JSONObject()
                            .put("ID", anomalyID)
                            .put("SCORE", anomalyScore)
                            .put("CARD_INDEX", cardItr)
                            .put("TIME", anomalyTime));
                    }
                } else {
                    if (!userList.contains(entityID)) {
                        userList.add(entityID);
                    }
                    userCardAnomMapping.put(sessionKey, new JSONObject().put("ID", anomalyID)
                        .put("SCORE", anomalyScore)
                        .put("CARD_INDEX", cardItr)
                        .put("TIME", anomalyTime));
                }
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            return false;
        }
        return true;
    }

    /**
     * Replaces every shared collection and drops the singleton, so the next getInstance call
     * builds a fresh handler.
     */
    public static void clearStaticFields() {
        userCardAnomMapping = new LinkedHashMap<>();
        userList = new ArrayList<>();
        cardMapList = new ConcurrentHashMap<>();
        anomMapList = new ConcurrentHashMap<>();
        anomObject = null;
    }

    private static void storeCards() {
        if (userCardAnomMapping.isEmpty()) {
            LogWriter.RISK.info("AnomalyHandler storeCards retutning for userCardAnomMapping was empty");
            return;
        }
        LogWriter.RISK.info("AnomalyHandler storeCards called");

        long starttime = System.currentTimeMillis();

        boolean isContextualEnabled = GeneralUtil.getSystemParam("IS_CONTEXTUAL_ENABLED");
        LogWriter.RISK.info((isContextualEnabled ? "Contextual Risk Score Enabled" : "Contextual Risk Score not Enabled"));

        // Only if the first risk computation succeeds are its card results moved into anomMapList
        // and RiskScoreHandler's map reset. After that, computeCards is set and computation
        // repeats while cardsAsAnomalies holds, the mapping is non-empty and each pass still
        // succeeds.
        if (RiskScoreHandler.computeRisk()) {
            anomMapList = RiskScoreHandler.cardAnomMapList;
            RiskScoreHandler.cardAnomMapList = new ConcurrentHashMap<>();
            RiskScoreHandler.computeCards = true;
            while (RiskScoreHandler.cardsAsAnomalies() == true && !userCardAnomMapping.isEmpty()) {
                if (RiskScoreHandler.computeRisk() == false) {
                    break;
                }
            }
            cardMapList = RiskScoreHandler.cardAnomMapList;
        } else {
            LogWriter.RISK.info("AnomalyHandler computeRiskForAnom returned false");
        }
        // Commits whatever risks were produced, even when computeRisk returned false.
        RiskDumper.commitRisks();
        
        if (isContextualEnabled) {
            ContextualRiskScoreUtil.dumpContextualRiskScore();
            ContextualRiskScoreUtil.clearStaticFields();
        }
        
        // State in this class, RiskScoreHandler and CardUtils is cleared after committing. This
        // lets the next batch, or the next UIM session list, start empty.
        clearStaticFields();
        RiskScoreHandler.clearStaticFields();
        CardUtils.clearCardLists();
        
        long endtime = System.currentTimeMillis();
        LogWriter.RISK.info("AnomalyHandler storeCards return time taken->" + (endtime - starttime));
        LogWriter.RISK.fine("fine log-> AnomalyHandler storeCards return time taken->" + (endtime - starttime));
        LogWriter.RISK.finer("finer log -> AnomalyHandler storeCards return time taken->" + (endtime - starttime));
        LogWriter.RISK.finest("finest log -> AnomalyHandler storeCards return time taken->" + (endtime - starttime));
    }

    /**
     * Holding LOCK while waiting keeps a UIM run from starting at the same time. The lock is
     * released once the worker thread starts, and the method returns without waiting for the
     * worker.
     */
    public void initiateAnomalyHandling() {
        synchronized (LOCK) {
            checkAndWaitIfAlreadyProcessInitiated();
            // Each run gets a new queue of capacity 1000, so records added before this point are
            // not carried over.
            anomalyQueue = new ArrayBlockingQueue<>(1000);
            STOP.set(false);
            riskScoreProcessor();
        }
    }

    /**
     * Created lazily on first call.
     */
    public static AnomalyHandler getInstance() {
        if (anomObject == null) {
            anomObject = new AnomalyHandler();
        }
        return anomObject;
    }

    public void addAnomaly(JSONObject anomaly) {
        try {
            // put blocks while the queue holds 1000 records, slowing producers until the worker
            // drains it.
            anomalyQueue.put(anomaly);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }
    
    /**
     * The worker still processes everything left in the queue and then runs storeCards; it does
     * not stop at once.
     */
    public void stopRiskProcessor() {
        STOP.set(true);
    }

    public void stopRiskProcessorAndWait() throws InterruptedException {
        STOP.set(true);
        LogWriter.ML.info("Waiting for Risk Scoring module to complete");
        // Polls every 3 seconds until the worker or UIM run marks the calculation complete.
        while (!IS_RISK_CALCULATION_COMPLETE.get()) {
            LogWriter.ML.info("Waiting for Risk Scoring module");
            Thread.sleep(3000);
        }
        LogWriter.ML.info("Waiting for Risk Scoring module completed");
    }
    
    public void riskScoreProcessor() {
        try {
            // Marked incomplete before the thread starts, so a waiter that checks right after this
            // call cannot see a stale true.
            IS_RISK_CALCULATION_COMPLETE.set(false);
            Thread thread = new Thread(() -> {
            	try {
                    LogWriter.RISK.info("AnomalyHandler riskScoreProcessor thread started");
                    // Keeps looping until STOP is set and the queue is empty, so records queued
                    // before the stop are still stored.
                    while (!anomalyQueue.isEmpty() || !STOP.get()) {
                        if (!anomalyQueue.isEmpty()) {
                            ArrayList<JSONObject> anomalies = new ArrayList<>();
                            // drainTo moves all records currently queued into a local batch in one
                            // step; new arrivals wait for the next 300 ms pass.
                            anomalyQueue.drainTo(anomalies);
                            LogWriter.RISK.finest("AnomalyHandler riskScoreProcessor anomalies.size->" + anomalies.size());                            
                            anomalies.forEach(AnomalyHandler::storeAnomaly);
                        }
                        Thread.sleep(300);
                    }
                    LogWriter.RISK.info("AnomalyHandler riskScoreProcessor calling storeCards");
                    storeCards();
            	}
            	catch (Exception e) {
            		LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            	}
                // Runs after storeCards or after an exception, so waiters are released either way.
                IS_RISK_CALCULATION_COMPLETE.set(true);
            });
            thread.start();
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }
    
    /**
     * Runs on the caller's thread and calls storeCards only when the current list is non-empty.
     * The finally block always replaces the list, so a failed batch is not reprocessed.
     */
    private void uimRiskScoreProcessor() {
    	try {
            LogWriter.RISK.info("AnomalyHandler UIM riskScoreProcessor thread started");
            if (!anomaliesList.isEmpty()) {
                LogWriter.RISK.finest("AnomalyHandler riskScoreProcessor for UIM User anomalies.size->" + anomaliesList.size());  
                anomaliesList.forEach(AnomalyHandler::storeAnomaly);
                LogWriter.RISK.finer("AnomalyHandler UIM riskScoreProcessor calling storeCards");
                storeCards();
            }
    	}
    	catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
    	finally {
    		anomaliesList = new ArrayList<>();
		}
    }
    
    public synchronized void initiateAnomalyHandlingForUIMUsers(List<List<JSONObject>> sessionAnomaliesList, Object[] entityIds) {
    	try {
    		synchronized (LOCK) {
    			LogWriter.RISK.info("initiateAnomalyHandlingForUIMUsers method called");
    			checkAndWaitIfAlreadyProcessInitiated();
    			IS_RISK_CALCULATION_COMPLETE.set(false);
    			// Card entries for the given entities are deleted before any of their sessions are
    			// re-scored.
    			UserIdentityMappingHandler.deleteUserCardEntries(entityIds);
    			// Each session list is scored and committed as a separate batch, because
    			// storeCards clears all shared state at its end.
    			for (List<JSONObject> anomaliesList : sessionAnomaliesList) {
    				this.anomaliesList = anomaliesList;
    				uimRiskScoreProcessor();
    			}
    			IS_RISK_CALCULATION_COMPLETE.set(true);
    		}
		} 
    	catch (Exception e) {
    		// Resets the flag on failure so later runs waiting in
    		// checkAndWaitIfAlreadyProcessInitiated are not blocked forever.
    		IS_RISK_CALCULATION_COMPLETE.set(true);
    		LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
    }
    
    public void checkAndWaitIfAlreadyProcessInitiated() {
    	try {
			LogWriter.RISK.info("Waiting for call Risk Processor method ,Already Risk score calculation occurs for analyze schedule anomalies");
			// Polls once a second. If the thread is interrupted, the exception is logged and the
			// method returns without waiting further.
			while (!IS_RISK_CALCULATION_COMPLETE.get()) {
				Thread.sleep(1000);
			}
			LogWriter.RISK.info("UserIdentityMappingHandler calculateRiskScoreForUIMUsers method called.");
		} 
    	catch (Exception e) {
    		LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
    }
    
}
