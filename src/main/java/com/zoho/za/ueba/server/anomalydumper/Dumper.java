/*
 * Buffers JSON records in four bounded in-memory queues and indexes them into Elasticsearch. A
 * single monitor thread hands EventProcessor tasks for non-empty queues to a pool of 10 threads.
 * At class load it fills per-inner-model caches with the latest anomaly TIME per seasonal or count
 * kind. Later count-based and seasonal anomalies are enqueued only when their aggregation start
 * time is past the cached time. Nothing drains the queues until initiateQueueMonitoring is called;
 * stopDumper ends that loop, and the flush methods push pending bulk requests and wait for them.
 */
package com.zoho.za.ueba.server.anomalydumper;

import com.zlabs.ml.anomalydetection.ema.EMAParameters;
import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.es.ESIndexer;
import com.zoho.za.ueba.common.es.ESQueryUtil;
import com.zoho.za.ueba.common.es.ESRetriever;
import com.zoho.za.ueba.common.util.DateTimeOpertionsUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.max.Max;
import org.json.JSONObject;

public class Dumper
{

	private Dumper()
	{
		//no need to initialize the dumper
	}

	/**
	 * An array blocking queue instance to store the anomaly data temporarily until it is indexed
	 */
	private static ArrayBlockingQueue<JSONObject> anomaliesQueue = new ArrayBlockingQueue<>(1000);

	/**
	 * Like the anomalies queue, holds at most 1000 records. put blocks when it is full, and
	 * because the add methods are static synchronized, a blocked put holds the class lock and
	 * stalls every other add method too.
	 */
	private static ArrayBlockingQueue<JSONObject> reTrainEventsQueue = new ArrayBlockingQueue<>(1000);

	private static ArrayBlockingQueue<JSONObject> pgclusterAggEventsQueue = new ArrayBlockingQueue<>(1000);

	private static ArrayBlockingQueue<JSONObject> pgclusterTemplateEventsQueue = new ArrayBlockingQueue<>(1000);

	private static ESIndexer anomaliesIndexer = new ESIndexer("anomaliesIndexListener");

	private static ESIndexer reTrainIndexer = new ESIndexer("retrainIndexListener");

	private static ESIndexer pgclusterAggIndexer = new ESIndexer("pgclusterAggListener");

	private static ESIndexer pgclusterTemplateIndexer = new ESIndexer("pgclusterTemplateListener");

	private static ESIndexer dataMaskIndexer = new ESIndexer("dataMaskListener");

	/**
	 * Set by the first initiateQueueMonitoring call so that only one monitor thread is ever
	 * started; nothing here clears it.
	 */
	private static final AtomicBoolean INITIATED = new AtomicBoolean(false);

	/**
	 * Once set, the monitor loop exits after its current pass, and because INITIATED stays true no
	 * new monitor can be started.
	 */
	private static final AtomicBoolean STOP_DUMPER = new AtomicBoolean(false);

	/**
	 * MM-dd-yyyy text from the latest initiateQueueMonitoring call, appended to non-anomaly index
	 * names. It is null until that first call.
	 */
	private static String date = null;

	/**
	 * Each cache maps an inner model ID to the TIME of the last anomaly accepted for it. These
	 * plain HashMaps are touched only in the static initializer and in synchronized methods.
	 */
	private static HashMap<String, Long> monthlySeasonalityCache = new HashMap<>();
	private static HashMap<String, Long> dailySeasonalityCache = new HashMap<>();
	private static HashMap<String, Long> intervalSeasonalityCache = new HashMap<>();
	private static HashMap<String, Long> countBasedEventsCache = new HashMap<>();

	static
	{
		loadCountAndSeasonalityCache();
	}

	/**
	 * Queries all ueba_anomalies_* indices for UEBA_ANOMALY_TYPE 2 with size 0, so only
	 * aggregations come back. It buckets by UEBA_INNER_MODEL_ID and then by UEBA_SEASONAL_ANOMALY,
	 * taking the max TIME in each bucket. A failure is only logged and leaves the caches empty, so
	 * the first anomaly per model is then always accepted.
	 */
	private static void loadCountAndSeasonalityCache()
	{
		try
		{
			LogWriter.ML.info("Dumper loadCountAndSeasonalityCache started");

			ESRetriever retriever = new ESRetriever("ueba_anomalies_*");

			BoolQueryBuilder query = new BoolQueryBuilder();
			query.must(ESQueryUtil.getTermQueryBuilder("UEBA_ANOMALY_TYPE", 2));
			retriever.setQuery(query);
			TermsAggregationBuilder aggregation = ESQueryUtil.getTermsAggregationBuilder("InnerModelId_Based_Aggs", "UEBA_INNER_MODEL_ID", Integer.MAX_VALUE, "key", "DESC");

			// At most four sub-buckets per model, matching the four keys the switch below handles.
			aggregation.subAggregation(ESQueryUtil.getTermsAggregationBuilder("CountAndSeasonalType_Based_Aggs", "UEBA_SEASONAL_ANOMALY", 4, "key", "DESC", "Count").subAggregation(ESQueryUtil.getMaxAggregationBuilder("LastAnomalyTime", "TIME")));
			retriever.setAggregation(aggregation);
			retriever.setSize(0);
			retriever.executeWithRetry();

			if (retriever.getTotalHits() > 0L)
			{
				Aggregations aggregations = retriever.getAggregations();
				Terms termsAgg = (Terms) aggregations.get("InnerModelId_Based_Aggs");
				for (Terms.Bucket entry : termsAgg.getBuckets())
				{
					String innerModelId = entry.getKeyAsString();
					Terms termsSubAgg = (Terms) entry.getAggregations().get("CountAndSeasonalType_Based_Aggs");
					for (Terms.Bucket subentry : termsSubAgg.getBuckets())
					{
						String key = subentry.getKeyAsString();
						Max maxAgg = (Max) subentry.getAggregations().get("LastAnomalyTime");
						switch (key)
						{
							case "Count":
								// The max aggregation yields a double, truncated here to a long
								// time.
								countBasedEventsCache.put(innerModelId, (long) maxAgg.getValue());
								break;
							case "INTERVAL_ANOMALY":
								intervalSeasonalityCache.put(innerModelId, (long) maxAgg.getValue());
								break;
							case "DAILY_ANOMALY":
								dailySeasonalityCache.put(innerModelId, (long) maxAgg.getValue());
								break;
							case "MONTHLY_ANOMALY":
								monthlySeasonalityCache.put(innerModelId, (long) maxAgg.getValue());
								break;
							default:
								break;
						}
					}
				}
			}
			LogWriter.ML.info("Dumper loadCountAndSeasonalityCache completed");
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	public static synchronized void addToAnomaliesQueue(JSONObject eventData)
	{
		try
		{
			anomaliesQueue.put(eventData);
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	public static synchronized void addToRetrainQueue(JSONObject eventData)
	{
		try
		{
			reTrainEventsQueue.put(eventData);
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Rejects the event when its aggregation start is not after the cached time. Example: with a
	 * cached 1000, an aggStartTime of 1000 returns false and 1001 enqueues it. On acceptance the
	 * cache stores the event's own TIME, not aggStartTime. Exceptions are logged and give false.
	 */
	public static synchronized boolean addToCntBasedCache(String innerMdlId, JSONObject eventData, long aggStartTime)
	{
		try
		{
			Long previousAnomalyTime = countBasedEventsCache.get(innerMdlId);
			if (previousAnomalyTime != null && aggStartTime <= previousAnomalyTime)
			{
				return false;
			}
			else
			{
				anomaliesQueue.put(eventData);
				countBasedEventsCache.put(innerMdlId, eventData.getLong("TIME"));
				return true;
			}
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return false;
	}

	public static synchronized void addToPGClusterAggQueue(JSONObject eventData)
	{
		try
		{
			pgclusterAggEventsQueue.put(eventData);
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	public static synchronized void addToPGClusterTemplateQueue(JSONObject templateData)
	{
		try
		{
			pgclusterTemplateEventsQueue.put(templateData);
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Indexes one record synchronously. A one-slot queue is drained by an EventProcessor on a
	 * fresh thread, which is joined, and then the data mask indexer is flushed and awaited. A null
	 * date leaves the index name exactly ueba_datamask, and an empty object is skipped.
	 */
	public static void dumpDataMaskDetails(JSONObject data)
	{
		try
		{
			if (!data.isEmpty())
			{
				ArrayBlockingQueue<JSONObject> dataMaskEventsQueue = new ArrayBlockingQueue<>(1);
				dataMaskEventsQueue.put(data);
				EventProcessor processor = new EventProcessor(dataMaskEventsQueue, EsIndices.DATAMASK_INDEX, null, dataMaskIndexer);
				final Thread thread = new Thread(processor);
				thread.start();
				thread.join();
				flushBulkProcessor(dataMaskIndexer);
			}
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * MONTHLY uses the month floor of TIME and the monthly cache. DAILY and every other period use
	 * the day floor, but with separate caches. Example: a model's last accepted daily anomaly at
	 * 10:00 today rejects one at 15:00 today, since today's midnight is not after 10:00, but
	 * accepts one tomorrow. So each model gets at most one per day (or per month for MONTHLY).
	 */
	public static synchronized boolean addToSeasonalityCache(String innerMdlId, JSONObject anomaly, EMAParameters.Period period)
	{
		if (period == EMAParameters.Period.MONTHLY)
		{
			return addToSeasonalityCache(innerMdlId, anomaly, monthlySeasonalityCache, DateTimeOpertionsUtil.floorRoundOfMonth(anomaly.getLong("TIME")));
		}
		else if (period == EMAParameters.Period.DAILY)
		{
			return addToSeasonalityCache(innerMdlId, anomaly, dailySeasonalityCache, DateTimeOpertionsUtil.floorRoundOfDay(anomaly.getLong("TIME")));
		}
		else
		{
			return addToSeasonalityCache(innerMdlId, anomaly, intervalSeasonalityCache, DateTimeOpertionsUtil.floorRoundOfDay(anomaly.getLong("TIME")));
		}
	}

	public static synchronized boolean addToSeasonalityCache(String innerMdlId, JSONObject anomaly, Map<String, Long> seasonalityCache, long aggStartTime)
	{
		try
		{
			Long previousAnomalyTime = seasonalityCache.get(innerMdlId);
			if (previousAnomalyTime != null && aggStartTime <= previousAnomalyTime)
			{
				return false;
			}
			else
			{
				anomaliesQueue.put(anomaly);
				seasonalityCache.put(innerMdlId, anomaly.getLong("TIME"));
				return true;
			}
		}
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
		return false;
	}

	public static void stopDumper()
	{
		STOP_DUMPER.set(true);
	}

	/**
	 * The date is refreshed on every call, even when the monitor already runs. Processors are
	 * built each pass from the current date, so later calls move non-anomaly indexing to the new
	 * day's index.
	 */
	public static void initiateQueueMonitoring()
	{
		try
		{
			date = new SimpleDateFormat("MM-dd-yyyy").format(new Date());

			if (INITIATED.getAndSet(true))
			{
				return;
			}

			Thread thread = new Thread(() -> {
				try
				{

					ThreadPool threadPool = new ThreadPool(10);

					// Each pass sleeps 300 ms when all queues are empty. Otherwise it submits one
					// processor per non-empty queue and then sleeps 300 ms. A processor from an
					// earlier pass may still be running, but drainTo hands each processor disjoint
					// elements.
					while (!STOP_DUMPER.get())
					{
						if (anomaliesQueue.isEmpty() && reTrainEventsQueue.isEmpty() && pgclusterAggEventsQueue.isEmpty() && pgclusterTemplateEventsQueue.isEmpty())
						{
							Thread.sleep(300L);
							continue;
						}

						if (!anomaliesQueue.isEmpty())
						{
							EventProcessor processor = new EventProcessor(anomaliesQueue, EsIndices.ANOMALY_INDEX, date, anomaliesIndexer);
							threadPool.runTask(processor);
						}

						if (!reTrainEventsQueue.isEmpty())
						{
							EventProcessor processor = new EventProcessor(reTrainEventsQueue, EsIndices.RETRAIN_INDEX, date, reTrainIndexer);
							threadPool.runTask(processor);
						}

						if (!pgclusterAggEventsQueue.isEmpty())
						{
							EventProcessor processor = new EventProcessor(pgclusterAggEventsQueue, EsIndices.PG_CLUSTER_AGGREGATION_INDEX, date, pgclusterAggIndexer);
							threadPool.runTask(processor);
						}

						if (!pgclusterTemplateEventsQueue.isEmpty())
						{
							EventProcessor processor = new EventProcessor(pgclusterTemplateEventsQueue, EsIndices.PG_CLUSTER_TEMPLATES_INDEX, date, pgclusterTemplateIndexer);
							threadPool.runTask(processor);
						}

						Thread.sleep(300L);
					}
					// shutdown stops new submissions but lets already submitted processors finish.
					threadPool.shutDown();
				}
				catch (Exception e)
				{
					LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
				}
			});
			thread.start();
		} 
		catch (Exception e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Flushes and awaits each queue-backed indexer in turn. The data mask indexer is left out
	 * because dumpDataMaskDetails flushes it itself.
	 */
	public static void flushDumperIndexer()
	{
		flushBulkProcessor(anomaliesIndexer);
		flushBulkProcessor(reTrainIndexer);
		flushBulkProcessor(pgclusterAggIndexer);
		flushBulkProcessor(pgclusterTemplateIndexer);
	}

	public static void flushPGClusterAggIndexer()
	{
		flushBulkProcessor(pgclusterAggIndexer);
	}

	/**
	 * Builds the name from the prefix plus the current date string and refreshes it only if it
	 * exists, making recently indexed documents searchable.
	 */
	public static void refreshPGClusterAggIndex()
	{
		String indexName = EsIndices.PG_CLUSTER_AGGREGATION_INDEX.getIndexName() + date;

		if (ESIndexer.indexExits(indexName))
		{
			ESIndexer.refreshIndex(indexName);
		}
	}

	private static void flushBulkProcessor(ESIndexer indexer)
	{
		indexer.flush();
		indexer.waitForCompletion();
	}


}
