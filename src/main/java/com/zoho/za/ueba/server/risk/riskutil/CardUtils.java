/*
 * Caches card catalog data in four static maps, read from UEBACardCatalog left-joined to
 * UEBACardBaseModelMapping, plus parent-card links from UEBACardDetails. Each synchronized getter
 * checks only its own map; if that map is empty, it calls populateStaticFields, which clears all
 * maps, waits out any risk-table update and refills them in one pass. A row with no base model
 * becomes a catalog entry, base model 0 marks the heuristic card, and any other base model maps
 * that model to the card. clearCardLists swaps in empty maps, so the next getter call reloads
 * everything.
 */
package com.zoho.za.ueba.server.risk.riskutil;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.db.DBUtil;
import com.zoho.za.ueba.server.analytics.AnalyticsInfo;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CardUtils {

	private CardUtils() {}

    private static CardUtils instance=null;
    
    /**
     * The check-then-create is synchronized, so concurrent first calls share one instance; only
     * heuristicID lives per instance.
     */
    public static synchronized CardUtils getInstance() 
    {
		if (instance==null) 
		{
			instance=new CardUtils();
		}
		return instance;
	}
      
    /**
     * Base model ID to card ID, filled from rows whose BASE_MODEL_ID is neither null nor 0.
     */
    private static HashMap<Integer, Long> anomalyCatalogList = new HashMap<>();
    
    /**
     * Cards with no base-model mapping, keyed by card ID. It is replaced rather than cleared on
     * reload, so a caller holding the old reference keeps the old contents.
     */
    public static Map<Long, CardCatalog> cardCatalogList = new HashMap<>();
    
    /**
     * Child card ID to its parent links; for the heuristic card the list stays empty because its
     * links go to heuristicCardMap.
     */
    private static HashMap<Long, ArrayList<CardDetails> > cardDetailsList = new HashMap<>();
    
    /**
     * Parent card ID to the link from the heuristic card.
     */
    private static HashMap<Long, CardDetails> heuristicCardMap = new HashMap<>();
    
    /**
     * Set to the card whose base model is 0 during a load; it stays 0 until some getter has
     * triggered a load, since getHeuristicID does not load.
     */
    private long heuristicID;

    public long getHeuristicID()
    {
        return heuristicID;
    }      

	/**
	 * Returns -1 when the model has no card or the load fails.
	 */
	public synchronized long getAnomalyValue(int modelID){

		long anomalyValue = -1;

		try
        {
            // The load runs only when this map is empty, and it refills every map, so a map that
            // stays empty after a successful load (no base-model rows) sends every call back to
            // the database.
            if(anomalyCatalogList.isEmpty() && !populateStaticFields())
            {
                return anomalyValue;
            }

            if(anomalyCatalogList.containsKey(modelID)) {

                anomalyValue = anomalyCatalogList.get(modelID);
            }
        }
        catch (Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }

        return anomalyValue;
    }
    
    public synchronized CardCatalog getCardValues(long cardID){

		CardCatalog cardValues = null;

		try
        {
            if(cardCatalogList.isEmpty() && !populateStaticFields())
            {
                return null;
            }

            if(cardCatalogList.containsKey(cardID)) {

                cardValues = cardCatalogList.get(cardID);
            }
        }
        catch (Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }

        return cardValues;
    }

	/**
	 * Returns the cached list itself, so a caller that changes it changes the cache.
	 */
	public synchronized List<CardDetails> getAllCardsForAnomaly(long cardID) {

		ArrayList<CardDetails> allCardsForAnomaly = null;

		try
        {
            if(cardDetailsList.isEmpty() && !populateStaticFields())
            {
                return null;
            }

            if(cardDetailsList.containsKey(cardID)) {

                allCardsForAnomaly = cardDetailsList.get(cardID);
            }
        }
        catch (Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }

        return allCardsForAnomaly;
	}
	
	/**
	 * An index outside the list throws IndexOutOfBoundsException, which is logged, and null is
	 * returned; for example, index 2 on a two-element list gives null.
	 */
	public synchronized CardDetails getCardDetails(long cardID, int arrayIndex){

		CardDetails cardForIndex = null;
		
		try
        {
            if(cardDetailsList.isEmpty() && !populateStaticFields())
            {
                return null;
            }

            if(cardDetailsList.containsKey(cardID)) {

                ArrayList<CardDetails> anomalyCardsList = cardDetailsList.get(cardID);
                cardForIndex = anomalyCardsList.get(arrayIndex);
            }
        }
        catch (Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }

        return cardForIndex;
	}

	/**
	 * Keyed by parent card ID, not by the heuristic card's own ID; unlike the other getters, a
	 * failure returns null without logging.
	 */
	public synchronized CardDetails getHeuristicCardDetails(long cardID)
	{
	    CardDetails card = null;

	    try
        {
            if(heuristicCardMap.isEmpty() && !populateStaticFields())
            {
                return null;
            }

            if(heuristicCardMap.containsKey(cardID))
            {
                card = heuristicCardMap.get(cardID);
            }
            return card;
        }
        catch (Exception exception)
        {
            return null;
        }
    }

	/**
	 * Rebuilds every cache from the database; returns false when loading fails, after
	 * clearing the maps again.
	 */
	private boolean populateStaticFields()
    {
        // Clearing first means the reload never mixes new rows with stale ones.
        clearCardLists();
        try
        {
            LogWriter.GENERAL.info("Inside CardUtils.populateStaticFields()");
            // Polls in 100 ms steps until the risk-table update finishes; an interrupt is only
            // logged and the wait goes on.
            while(AnalyticsInfo.isRiskTablesUpdate())
            {
                try
                {
                    Thread.sleep(100);
                    LogWriter.RISK.info("Waiting for RiskTablesUpdate");
                }
                catch(InterruptedException interruptedException)
                {
                    LogWriter.RISK.info("populateStaticFields InterruptedException");
                }
            }

            SelectQuery query = new SelectQueryImpl(Table.getTable("UEBACardCatalog"));
            query.addSelectColumn(Column.getColumn("UEBACardCatalog", "*"));
            // A card with several base-model mappings yields several rows, one per model ID, so
            // each of its models lands in anomalyCatalogList.
            query.addSelectColumn(Column.getColumn("UEBACardBaseModelMapping", "BASE_MODEL_ID"));
            // join type 1: cards without a base model mapping are kept
            query.addJoin(new Join("UEBACardCatalog", "UEBACardBaseModelMapping",new String[] {"CARD_ID"}, new String[] {"CARD_ID"}, 1));
            Connection connection = null;
            DataSet dataset=null;


            try
            {
                connection = RelationalAPI.getInstance().getConnection();
                dataset = RelationalAPI.getInstance().executeQuery(query,connection);
                if(dataset!=null) {

                    while (dataset.next()) {

                        boolean isHeuristic = false;
                        long cardID = dataset.getAsLong("CARD_ID");

                        // A null BASE_MODEL_ID makes a catalog entry; the containsKey check keeps
                        // the first row seen for that card.
                        if(dataset.getValue("BASE_MODEL_ID") == null && !cardCatalogList.containsKey(cardID)) {

                            // A null IS_CARD_GROUP counts as false.
                            CardCatalog card = new CardCatalog(cardID, ((Double)dataset.getValue("DECAY_FACTOR")).floatValue(), (Long)dataset.getValue("SESSION_PERIOD"), ((Double)dataset.getValue("SESSION_DECAY_FACTOR")).floatValue(), ((Double)dataset.getValue("RISK_SCORE_DENOM")).floatValue(), (dataset.getValue("IS_CARD_GROUP") != null) && (boolean)dataset.getValue("IS_CARD_GROUP"), (boolean)dataset.getValue("TO_DISPLAY"));

                            cardCatalogList.put(cardID, card);
                        }
                        else if(((int)dataset.getValue("BASE_MODEL_ID")) == 0) {

                            isHeuristic = true;
                            // If several rows have base model 0, the last one read sets
                            // heuristicID.
                            heuristicID = cardID;

                        }
                        else
                        {
                            int modelID = (int) dataset.getValue("BASE_MODEL_ID");
                            anomalyCatalogList.put(modelID, dataset.getAsLong("CARD_ID"));
                        }

                        // Parent links are fetched once per card, however many joined rows the
                        // card has.
                        if (!cardDetailsList.containsKey(cardID)) {

                            // Selects the detail rows whose CHILD_CARD_ID equals this card.
                            Criteria crit = new Criteria(Column.getColumn("UEBACardDetails", "CHILD_CARD_ID"), cardID, 0);

                            DataObject obj = CommonUtil.getPersistence().get("UEBACardDetails", crit);

                            ArrayList<CardDetails> parentCardsList;

                            // A card with no detail rows gets no entry, so getAllCardsForAnomaly
                            // returns null for it rather than an empty list.
                            if (!obj.isEmpty()) {

                                parentCardsList = new ArrayList<>();

                                Iterator<Row> childRows = obj.getRows("UEBACardDetails");

                                while (childRows.hasNext()) {

                                    Row childRow = childRows.next();
                                    CardDetails parentCard = new CardDetails(((Double) childRow.get("WEIGHT")).floatValue(), ((Double) childRow.get("DECAY_FACTOR")).floatValue(), (Integer) childRow.get("MERGE_LOGIC"), (Long) childRow.get("PARENT_CARD_ID"));

                                    if (isHeuristic) {
                                        heuristicCardMap.put((Long) childRow.get("PARENT_CARD_ID"), parentCard);
                                    } else {
                                        parentCardsList.add(parentCard);
                                    }

                                }

                                cardDetailsList.put(cardID, parentCardsList);

                            }
                        }
                    }
                }

            }

            catch (Exception exception)
            {
                LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(exception));
                // An inner failure clears the maps and reports failure, so a later call reloads.
                clearCardLists();
                return false;
            }
            finally
            {
                // Runs on every path, including the early return after an inner failure.
                DBUtil.closeDataSetAndConnection(dataset, connection);
            }
        }
        catch (Exception e)
        {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            clearCardLists();
            return false;
        }

        return true;
        
    }
	
    /**
     * Because this method is static and not synchronized, it does not take the instance lock that
     * the getters hold while loading.
     */
    public static void clearCardLists() {
    	try {
    		anomalyCatalogList = new HashMap<>();
            cardDetailsList = new HashMap<>();
            cardCatalogList = new HashMap<>();
    		heuristicCardMap = new HashMap<>();
    	}
    	catch (Exception e)
    	{
    		LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
    	}
		
	}
}
