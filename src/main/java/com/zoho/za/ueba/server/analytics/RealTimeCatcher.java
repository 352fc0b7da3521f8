/*
 * Singleton that starts catch-up analytics passes for query mappings on a pool of five worker
 * threads. catchRealTime loads the mappings and per-product configuration. For each mapping not
 * already busy in scheduled analytics or an earlier catch-up pass, it builds a
 * RealTimeCatcherAnalytics, registers it and its report in shared maps, and submits it. initialize
 * must run before catchRealTime, because threadPool stays null until then. Every
 * RealTimeCatcherAnalytics shares one AnalyticsInfo for its counts, which periodicMLUpdateSchedule
 * logs and resets.
 */
package com.zoho.za.ueba.server.analytics;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.server.analytics.ml.QueryMapping;
import com.zoho.za.ueba.server.anomalydumper.ThreadPool;
import com.zoho.za.ueba.server.datafetcher.AnalyticsTask;
import com.zoho.za.ueba.server.datafetcher.AnalyticsUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RealTimeCatcher
{
	/**
	 * volatile makes the double-checked locking in getInstance publish a fully constructed
	 * instance to other threads.
	 */
	private static volatile RealTimeCatcher instance = null;
	/**
	 * Holds the latest catcher per query id. Entries are replaced, never removed here, so the
	 * isInProgress flag of the stored object decides whether a new pass may start.
	 */
	private static final Map<Long, RealTimeCatcherAnalytics> CATCHER_ANALYTICS_MAP = new ConcurrentHashMap<>();

	private ThreadPool threadPool;
	private AnalyticsInfo analyticsInfo = new AnalyticsInfo();

	public static RealTimeCatcher getInstance()
	{
		if (instance == null)
		{
			synchronized (RealTimeCatcher.class)
			{
				if (instance == null)
				{
					instance = new RealTimeCatcher();
				}
			}
		}
		return instance;
	}

	private RealTimeCatcher()
	{
	}

	public AnalyticsInfo getAnalyticsInfo()
	{
		return analyticsInfo;
	}

	public void initialize()
	{
		threadPool = new ThreadPool(5);
	}

	void catchRealTime(List<Integer> productIds, List<Long> queryIds)
	{
		// Both lists must be non-null: toArray is called here, outside the try, and would throw on
		// null.
		LogWriter.ML_RT.info("RealTimeCatcher catchRealTime started for products :" + Arrays.toString(productIds.toArray()) + ", QueryIds:"
				+ Arrays.toString(queryIds.toArray()));
		Map<Integer, Map<String, Object>> productsAnalyticsConf = AnalyticsUtil.getAnalyticsConfigurations(productIds);
		SelectQuery query = AnalyticsUtil.getQueryMappingsQuery(queryIds);
		try
		{
			DataObject dobj = CommonUtil.getPersistence().get(query);
			if (!dobj.isEmpty())
			{
				QueryMapping queryMapping;
				Row queryMapRow;
				Iterator<?> itr = dobj.getRows("QueryMapping");
				while (itr.hasNext())
				{
					queryMapRow = (Row) itr.next();
					Long queryId = (Long) queryMapRow.get("QUERY_ID");
					// The configuration map is keyed by int product id. It yields null for a
					// product that was not in productIds.
					Map<String, Object> productAnalyticsConf = productsAnalyticsConf.get(((Long)queryMapRow.get("PRODUCT_ID")).intValue());
					// Locking makes the busy check and the registration one step, so two
					// concurrent calls cannot start two passes for the same query id.
					synchronized (CATCHER_ANALYTICS_MAP)
					{
						RealTimeCatcherAnalytics rtcaObject = CATCHER_ANALYTICS_MAP.get(queryId);
						if (!AnalyticsTask.getInstance().isScheduleAnalyticsRunning(queryId)
								&& (rtcaObject == null || !rtcaObject.isInProgress()))
						{
							queryMapping = new QueryMapping(queryMapRow);
							AnalyticsUtil.QUERY_MAPPING_MAP.put(queryMapping.getQueryId(), queryMapping);
							LogWriter.ML_RT.fine(queryMapping.toString());
							// The constructor can throw. The exception leaves the loop through the
							// outer catch, and the remaining rows are not processed.
							rtcaObject = new RealTimeCatcherAnalytics(queryMapping, productAnalyticsConf, AnalyticsUtil.getFields(dobj, queryMapRow));
							// The flag is set before submission so that a later call sees the
							// query as busy even before a worker thread picks up the task.
							rtcaObject.setInProgress();
							CATCHER_ANALYTICS_MAP.put(queryMapping.getQueryId(), rtcaObject);
							RealTimeADManager.REAL_TIME_ML_OBJECT_MAP.put(queryMapping.getQueryId(), rtcaObject.getAnalyticsReport());
							threadPool.runTask(rtcaObject);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	void periodicMLUpdateSchedule()
	{
		LogWriter.ML_RT.info("RealTimeCatcher Events count : " + analyticsInfo.getEventsCount());
		LogWriter.ML_RT.info("RealTimeCatcher Anomalies count : " + analyticsInfo.getAnomaliesCount().get());
		// After logging, the query list and both counts start over for the next period.
		analyticsInfo.setQueryList(new ArrayList<>());
		analyticsInfo.setEventsCount(0l);
		analyticsInfo.setAnomaliesCount(0l);
	}
}
