/*
 * Holds per-instance analytics counters, with event and anomaly counts kept in atomic longs. It
 * also holds two static values shared by all instances: a risk table update flag, and a map of
 * models waiting to be synced, which addToModelsToSyncMap fills and getAndSetModelsToSyncMap
 * drains.
 */
package com.zoho.za.ueba.server.analytics;

import com.zoho.za.ueba.server.analytics.ml.UEBAModelObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class AnalyticsInfo 
{
	/**
	 * A plain ArrayList; setQueryList replaces it outright, and addToQueryList appends to it
	 * without removing repeats.
	 */
	private List<Long> queryList = new ArrayList<>();
	private AtomicLong eventsCount = new AtomicLong(0);
	private AtomicLong anomaliesCount= new AtomicLong(0);
	private static AtomicBoolean riskTablesUpdate = new AtomicBoolean(false);
	private static Map<String,UEBAModelObject> modelsToSyncMap = new ConcurrentHashMap<>();
	
	public List<Long> getQueryList() 
	{
		return queryList;
	}
	public void setQueryList(List<Long> queryList) 
	{
		this.queryList = queryList;
	}
	public void addToQueryList(Long productId) 
	{
		this.queryList.add(productId);
	}
	public long getEventsCount() 
	{
		return eventsCount.get();
	}
	public void setEventsCount(long scheduleEventsCount) 
	{
		this.eventsCount.set(scheduleEventsCount);
	}
	public void addEventsCount(long scheduleEventsCount) 
	{
		this.eventsCount.addAndGet(scheduleEventsCount);
	}	
	/**
	 * Hands out the counter itself rather than its value, so callers can update it in place.
	 */
	public AtomicLong getAnomaliesCount() 
	{
		return anomaliesCount;
	}
	public void setAnomaliesCount(long anomaliesCount) 
	{
		this.anomaliesCount.set(anomaliesCount);
	}
	public static boolean isRiskTablesUpdate() 
	{
		return riskTablesUpdate.get();
	}
	public static void setRiskTablesUpdate(boolean riskTablesUpdate) 
	{
		AnalyticsInfo.riskTablesUpdate.set(riskTablesUpdate);
	}
	
	/**
	 * Hands back a snapshot of pending models and starts a fresh map. Puts are serialised with the
	 * copy and the swap, so none lands in the old map.
	 */
	public static synchronized Map<String, UEBAModelObject> getAndSetModelsToSyncMap() 
	{
		Map<String, UEBAModelObject> localModelsMap = new HashMap<>(modelsToSyncMap);
		modelsToSyncMap = new ConcurrentHashMap<>();
		return localModelsMap;
	}
	/**
	 * Synchronized on the class along with the drain, so a put goes into the map that the next
	 * drain returns. A second put under the same model id replaces the first.
	 */
	public static synchronized void addToModelsToSyncMap(String modelId,UEBAModelObject object) 
	{
		AnalyticsInfo.modelsToSyncMap.put(modelId, object);
	}
}
