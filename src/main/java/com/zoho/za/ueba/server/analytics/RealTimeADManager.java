/*
 * Runs real-time anomaly detection. init works through a chain of configuration and readiness
 * checks, then starts the catcher and the event receiver and sets the static running flag.
 * Incoming event batches are routed by component parser id to query ids and queued on a pool of at
 * most five RealTimeMLAnalytics workers, each bound to one query at a time. startRealTime
 * registers a query with its product over REST, and updateRealTimeMLObject matches the running
 * queries against configuration, removing dropped ones and catching new ones. One scheduler thread
 * created in the constructor runs the ML refresh, the mapping dumps and the hourly aggregated
 * cluster training.
 */
package com.zoho.za.ueba.server.analytics;

import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.common.util.ProductsManager;
import com.zoho.za.ueba.server.analytics.ml.ClusterModelObject;
import com.zoho.za.ueba.server.analytics.ml.CollectionManager;
import com.zoho.za.ueba.server.analytics.ml.DBServerUtil;
import com.zoho.za.ueba.server.analytics.ml.QueryMapping;
import com.zoho.za.ueba.server.analytics.peergroups.ClusterTrainer;
import com.zoho.za.ueba.server.analytics.peergroups.EntityClusterHandler;
import com.zoho.za.ueba.server.anomalydumper.ThreadPool;
import com.zoho.za.ueba.server.util.RestAPIUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class RealTimeADManager {
    /**
     * Keyed by query id, this holds the report of each query currently running in real time.
     * startRealTime adds entries, updateRealTimeMLObject removes them, and pushIntoQueue and
     * trainAggregatedClustersRealTime only read them.
     */
    public static final Map<Long, AnalyticsReport> REAL_TIME_ML_OBJECT_MAP = new ConcurrentHashMap<>();
    /**
     * The worker pool grows lazily up to REAL_TIME_ANALYTICS_THREAD_COUNT and is never shrunk
     * here. Workers are reused across queries, and every access goes through the class lock in
     * getAnalyticsThreadObject.
     */
    private static final List<RealTimeMLAnalytics> REAL_TIME_ML_ANALYTICS_THREAD_OBJECTS = new ArrayList<>();
    /**
     * Maps a component parser id, as it appears in an event's UNIQUE_IDS, to its query id. The
     * constructor seeds it, updateComponentToPush adds to it and updateComponentToRemove prunes
     * it.
     */
    private static final Map<Long, Long> PARSER_ID_VS_QUERY_ID_MAP = new HashMap<>();
    /**
     * Caps both the number of worker objects and the size of the pool used for aggregated cluster
     * training.
     */
    private static final int REAL_TIME_ANALYTICS_THREAD_COUNT = 5;
    private static volatile RealTimeADManager instance;
    private AnalyticsInfo analyticsInfo = new AnalyticsInfo();
    /**
     * Set to true only at the end of a fully successful init. update and the scheduled tasks read
     * it to decide whether to run init again instead of their normal work.
     */
    public static boolean isRealTimeADRunning = false;
    private final ScheduledFuture<?> periodicMLUpdateSchedule;
    private final ScheduledFuture<?> periodicUpdateSchedule;
    private final ScheduledFuture<?> periodicAggrClusterTrainSchedule;
    /**
     * Replaced with a new map on every pushIntoQueue call, so it only holds the most recent batch.
     */
    Map<Long, List<JSONObject>> eventsListMap;

    /**
     * All three tasks share one scheduler thread, so a long run of one task delays the others.
     * With a fixed delay, each next run is timed from the end of the previous one, for example
     * every 30 seconds after a mapping dump finishes.
     */
    private RealTimeADManager () {
        final ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
        periodicMLUpdateSchedule = executorService.scheduleWithFixedDelay(this::periodicMLUpdateSchedule, 10,
                10, TimeUnit.MINUTES);
        periodicUpdateSchedule = executorService.scheduleWithFixedDelay(this::periodicUpdateSchedule, 30, 30, TimeUnit.SECONDS);
        periodicAggrClusterTrainSchedule = executorService.scheduleWithFixedDelay(this::trainAggregatedClustersRealTime,
                1, 1, TimeUnit.HOURS);
        RealTimeADUtil.loadComponentParserIdsMap(PARSER_ID_VS_QUERY_ID_MAP);
    }

    /**
     * Creating the instance also starts the scheduled tasks and loads the parser-to-query map.
     */
    public static RealTimeADManager getInstance () {
        if (instance == null) {
            instance = new RealTimeADManager();
        }
        return instance;
    }

    public AnalyticsInfo getAnalyticsInfo () {
        return analyticsInfo;
    }

    /**
     * Each failed check logs and returns early, leaving isRealTimeADRunning false, so the
     * ten-minute periodicMLUpdateSchedule retries init on its next run. Exceptions are logged and
     * not rethrown.
     */
    public void init () {
        try {
            LogWriter.ML_RT.info("Real time anomaly detection init called");
            if (!RealTimeADUtil.realTimeADConfigured()) {
                LogWriter.ML_RT.info("Real time anomaly detection not configured");
                return;
            }
            List<Long> queryMapIds = RealTimeADUtil.realTimeADConfiguredQueryIds();
            if (queryMapIds.isEmpty()) {
                LogWriter.ML_RT.info("Real time anomaly detection not configured for any Subcategories");
                return;
            }
            // Passing null asks for the products of every configured query, whereas
            // updateRealTimeMLObject passes only the new query ids.
            List<Integer> productIds = RealTimeADUtil.realTimeADConfiguredProductIds(null);

            Status.getInstance().updateStatus();

            LogWriter.ML_RT.info("Real time anomaly detection status checks");
            if (!MLPreProcessor.getInstance().statusCheck(productIds)) {
                LogWriter.ML_RT.info("Real time anomaly detection statusChecks failed.");
                return;
            }

            LogWriter.ML_RT.info("Real time anomaly detection pre checks");
            if (!MLPreProcessor.getInstance().preCheck()) {
                LogWriter.ML_RT.info("Real time anomaly detection pre checks failed.");
                return;
            }
            if (!MLPreProcessor.getInstance().init()) {
                LogWriter.ML_RT.info("Real time anomaly detection MLPreProcessor init failed.");
                return;
            }
            // The running flag is set only after the catcher and the event receiver both start, so
            // an exception in either leaves init to be retried later.
            RealTimeCatcher.getInstance().initialize();
            RealTimeCatcher.getInstance().catchRealTime(productIds, queryMapIds);
            EventReceiver.getInstance().init();
            isRealTimeADRunning = true;
        } catch (Exception e) {
            LogWriter.ML_RT.severe("Unable to initiate Real time anomaly detection");
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * When init has not yet succeeded, this retries it. Otherwise it dumps the mapping details and
     * matches the running queries against the current configuration.
     */
    public void update () {
        if (!isRealTimeADRunning) {
            init();
        } else {
            RealTimeADUtil.dumpQueryMappingDetails();
            updateRealTimeMLObject();
        }
    }

    /**
     * While not running, this retries init and does nothing else. Once running, it logs the event
     * and anomaly counters and then resets them, so each log line covers about one ten-minute
     * window.
     */
    private void periodicMLUpdateSchedule () {
        try {
            if (!isRealTimeADRunning) {
                init();
                return;
            }
            LogWriter.ML_RT.info("RealTimeADManager periodicMLUpdateSchedule called");
            MLPreProcessor.getInstance().pauseAndUpdateML();
            LogWriter.ML_RT.info("RealTimeADManager Events count : " + analyticsInfo.getEventsCount());
            LogWriter.ML_RT.info("RealTimeADManager Anomalies count : " + analyticsInfo.getAnomaliesCount().get());
            analyticsInfo.setQueryList(new ArrayList<>());
            analyticsInfo.setEventsCount(0L);
            analyticsInfo.setAnomaliesCount(0L);

            // The catcher's refresh runs only after the ML update and the counter reset have
            // finished.
            RealTimeCatcher.getInstance().periodicMLUpdateSchedule();
        } catch (Exception e) {
            LogWriter.SERVEROUT.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * cancel(false) lets a task that is already running finish, but stops any further runs. The ML
     * data is updated last, after all three schedules are cancelled.
     */
    public void stop () {
        try {
            LogWriter.ML_RT.info("RealTimeADManager stop");
            if (periodicMLUpdateSchedule != null) {
                periodicMLUpdateSchedule.cancel(false);
            }
            if (periodicUpdateSchedule != null) {
                periodicUpdateSchedule.cancel(false);
            }
            if (periodicAggrClusterTrainSchedule != null) {
                periodicAggrClusterTrainSchedule.cancel(false);
            }
            MLPreProcessor.getInstance().stopAndUpdateML();
        } catch (Exception e) {
            LogWriter.SERVEROUT.severe(LogWriter.getStackTrace(e));
        }
    }

    private void periodicUpdateSchedule () {
        try {
            if (!isRealTimeADRunning) {
                return;
            }
            LogWriter.ML_RT.info("RealTimeADManager periodicUpdateSchedule called");
            RealTimeADUtil.dumpQueryMappingDetails();
        } catch (Exception e) {
            LogWriter.SERVEROUT.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * An event is added once for each of its parser ids that maps to a query. For example, with
     * UNIQUE_IDS "7,9", where 7 maps to query 100 and 9 is unmapped, the event goes only into
     * query 100's list. A parser id that is not numeric throws from parseLong outside the
     * per-entry try, which ends the whole call.
     */
    public void pushIntoQueue (JSONArray events) {
        eventsListMap = new HashMap<>();
        for (Object event : events) {
            JSONObject obj = (JSONObject) event;
            String[] parserIds = obj.getString("UNIQUE_IDS").split(",");
            for (int i = 0; i < parserIds.length; i++) {
                Long uebaUniqueId = PARSER_ID_VS_QUERY_ID_MAP.get(Long.parseLong(parserIds[i]));
                if (uebaUniqueId != null) {
                    List<JSONObject> list = eventsListMap.computeIfAbsent(uebaUniqueId, k -> new ArrayList<>());
                    list.add(obj.getJSONObject("event"));
                }
            }
        }
        for (Map.Entry<Long, List<JSONObject>> entry : eventsListMap.entrySet()) {
            try {
                AnalyticsReport analyticsReport = REAL_TIME_ML_OBJECT_MAP.get(entry.getKey());
                // Events for a query that has no running report cause its component to be
                // deregistered from the product, and that query's events are dropped.
                if (analyticsReport == null) {
                    updateComponentToRemove(entry.getKey());
                    continue;
                }
                if (!RealTimeMLAnalytics.isStopped()) {
                    RealTimeMLAnalytics analyticsObject = getAnalyticsThreadObject(analyticsReport);
                    // The worker returned may be one that served another query, so the report is
                    // rebound before the events are queued.
                    if (analyticsObject.getQueryMapId() != analyticsReport.queryMappingReport.getQueryId()) {
                        analyticsObject.setRealTimeAnalyticsReport(analyticsReport);
                    }
                    analyticsObject.addToQueue(entry.getValue());
                }
            } catch (Exception e) {
                LogWriter.SERVEROUT.severe(LogWriter.getStackTrace(e));
            }
        }
    }


    /**
     * Registration must succeed before any backlog events are queued. The report is put into
     * REAL_TIME_ML_OBJECT_MAP only after both steps, so pushIntoQueue treats the query as running
     * only from that point.
     */
    protected void startRealTime (AnalyticsReport analyticsReport, List<JSONObject> bottleNeckEvents) throws Exception {
        LogWriter.ML_RT.info("RealTimeADManager startRealTime called");
        if (!updateComponentToPush(analyticsReport.queryMappingReport)) {
            throw new Exception("Triggering component for real time failed");
        }
        if (!bottleNeckEvents.isEmpty()) {
            RealTimeMLAnalytics analyticsObject = getAnalyticsThreadObject(analyticsReport);
            analyticsObject.setRealTimeAnalyticsReport(analyticsReport);
            analyticsObject.addToQueue(bottleNeckEvents);
        }
        LogWriter.ML_RT.info("RealTimeADManager realTime Started");
        REAL_TIME_ML_OBJECT_MAP.put(analyticsReport.queryMappingReport.getQueryId(), analyticsReport);
    }

    private boolean updateComponentToPush (QueryMapping queryMapping) throws Exception {
        // -1 is sent when no parser configuration is stored for the query.
        long parserId = RealTimeADUtil.getComponentParserConf(queryMapping.getQueryId()).optLong("COMPONENT_PARSER_ID", -1);
        Properties properties = new Properties();
        properties.put("params", URLEncoder.encode(queryMapping.getParams(), "UTF-8"));
        properties.put("uebaUniqueId", URLEncoder.encode(String.valueOf(queryMapping.getQueryId()), "UTF-8"));
        properties.put("componentParserId", URLEncoder.encode(String.valueOf(parserId), "UTF-8"));

        String response = RestAPIUtil.executeWithRetry(queryMapping.getProductId(), "UEBA_ADD_REAL_TIME_ML", properties);

        JSONObject resObj = new JSONObject(response);
        LogWriter.ML_RT.info("RealTimeADManager updateComponentToPush response : " + resObj);
        boolean status = resObj.optBoolean("status");
        if (status) {
            // When the product answers with updateParserId, its componentParserId replaces the
            // local value and is saved to the table before it is mapped. Otherwise the id that was
            // sent is mapped. A response without status counts as false, and no mapping is added.
            if (resObj.has("updateParserId")) {
                parserId = resObj.getLong("componentParserId");
                RealTimeADUtil.addOrUpdateToComponentParserTable(queryMapping.getQueryId(), queryMapping.getProductId(), parserId);
            }
            PARSER_ID_VS_QUERY_ID_MAP.put(parserId, queryMapping.getQueryId());
        }
        return status;
    }

    /**
     * Search order: a worker already bound to this query, then a completed worker (the last one in
     * list order), then a new worker if fewer than five exist. Failing all three, it sleeps 100 ms
     * and scans again while still holding the class lock, so callers block until a worker
     * completes. For example, with five busy workers bound to queries 1 to 5, a request for query
     * 6 waits.
     */
    private synchronized RealTimeMLAnalytics getAnalyticsThreadObject (AnalyticsReport analyticsReport) {
        LogWriter.ML_RT.info("RealTimeADManager getAnalyticsThreadObject called");
        synchronized (RealTimeADManager.class) {
            while (true) {
                long queryId = analyticsReport.queryMappingReport.getQueryId();
                RealTimeMLAnalytics realTimeMLAnalyticsObject = null;

                for (RealTimeMLAnalytics analyticsObject : REAL_TIME_ML_ANALYTICS_THREAD_OBJECTS) {
                    if (analyticsObject.getQueryMapId() == queryId) {
                        LogWriter.ML_RT.info("RealTimeADManager getAnalyticsThreadObject got existing object, "
                                + analyticsObject.getThreadId());
                        return analyticsObject;
                    }
                    if (analyticsObject.isCompleted()) {
                        realTimeMLAnalyticsObject = analyticsObject;
                    }
                }
                if (realTimeMLAnalyticsObject != null) {
                    LogWriter.ML_RT.info("RealTimeADManager getAnalyticsThreadObject got existing object, "
                            + realTimeMLAnalyticsObject.getThreadId());
                    return realTimeMLAnalyticsObject;
                }
                if (REAL_TIME_ML_ANALYTICS_THREAD_OBJECTS.size() < REAL_TIME_ANALYTICS_THREAD_COUNT) {
                    RealTimeMLAnalytics freeObject = new RealTimeMLAnalytics(analyticsReport);
                    REAL_TIME_ML_ANALYTICS_THREAD_OBJECTS.add(freeObject);
                    Thread thread = new Thread(freeObject);
                    // The thread id is recorded before start so the log line and later lookups see
                    // it straight away.
                    freeObject.setThreadId(thread.getId());
                    thread.start();
                    LogWriter.ML_RT.info("RealTimeADManager getAnalyticsThreadObject created new object, "
                            + freeObject.getThreadId());
                    return freeObject;
                }
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
                }
            }
        }
    }

    /**
     * Brings the running set in line with configuration: running queries no longer configured are
     * deregistered and dropped, and configured queries not yet running are handed to the catcher.
     */
    public void updateRealTimeMLObject () {
        LogWriter.ML_RT.info("RealTimeADManager updateRealTimeMLObject");
        List<Long> queryMapIds = RealTimeADUtil.realTimeADConfiguredQueryIds();
        /* Identifying and removing deleted subcategories */
        for (Map.Entry<Long, AnalyticsReport> entry : REAL_TIME_ML_OBJECT_MAP.entrySet()) {
            if (!queryMapIds.contains(entry.getKey())) {
                AnalyticsReport analyticsReport = entry.getValue();
                updateComponentToRemove(Long.valueOf(analyticsReport.queryMappingReport.getQueryId()));
                // ConcurrentHashMap allows removing an entry while iterating over its entry set.
                REAL_TIME_ML_OBJECT_MAP.remove(entry.getKey());
            }
        }

        /* Update for new subcategories */
        queryMapIds.removeIf(REAL_TIME_ML_OBJECT_MAP::containsKey);
        if (!queryMapIds.isEmpty()) {
            List<Integer> productIds = RealTimeADUtil.realTimeADConfiguredProductIds(queryMapIds);
            try {
                // Product statuses are refreshed before catching. A failure here is logged, and
                // catching still goes ahead.
                for (Integer productId : productIds) {
                    ProductsManager.updateProductsStatus(ProductsManager.getProduct(productId.intValue()));
                }
            } catch (Exception e) {
                LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            }
            RealTimeCatcher.getInstance().catchRealTime(productIds, queryMapIds);
        }
    }

    /**
     * An empty configuration means nothing was registered, so nothing is done. If the remote call
     * throws, the exception is caught here before the map and table entries are cleared, so they
     * are kept.
     */
    private void updateComponentToRemove (Long queryId) {
        try {
            JSONObject configuration = RealTimeADUtil.getComponentParserConf(queryId);
            if (!configuration.isEmpty()) {
                updateComponentToRemove(configuration.getInt("PRODUCT_ID"), configuration.getLong("COMPONENT_PARSER_ID"));
                PARSER_ID_VS_QUERY_ID_MAP.remove(Long.valueOf(configuration.getLong("COMPONENT_PARSER_ID")));
                RealTimeADUtil.deleteComponentParserConf(queryId);
            }
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }

    /**
     * Logs the failure and rethrows it, so the single-argument caller skips its local cleanup.
     */
    private void updateComponentToRemove (int productId, long parserId) throws Exception {
        try {
            LogWriter.ML_RT.info("RealTimeADManager updateComponentToRemove for productId :" + productId + ", componentParserId:"
                    + parserId);
            Properties properties = new Properties();
            properties.put("componentParserId", URLEncoder.encode(String.valueOf(parserId), "UTF-8"));
            String response = RestAPIUtil.executeWithRetry(productId, "UEBA_REMOVE_REAL_TIME_ML", properties);
            JSONObject resObj = new JSONObject(response);
            LogWriter.ML_RT.info("RealTimeADManager updateComponentToRemove response : " + resObj);
            resObj.optBoolean("status");
            LogWriter.ML_RT.info("RealTimeADManager updateComponentToRemove success");
        } catch (Exception e) {
            LogWriter.ML_RT.info("RealTimeADManager updateComponentToRemove failed");
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
            throw e;
        }
    }

    /**
     * For each running query whose subcategory has cluster models, one task is submitted to a new
     * pool of five. Only aggregation models are trained, split into static and dynamic by
     * isDynamicPGModel. When several models of the same kind exist, the last one iterated is used.
     */
    public void trainAggregatedClustersRealTime () {
        try {
            if (REAL_TIME_ML_OBJECT_MAP.isEmpty()) {
                LogWriter.ML_RT.info("Real time not configured, skipping aggregated cluster training");
                return;
            }
            LogWriter.ML_RT.info("Real time aggregated cluster training starts");
            // One start time is shared by every subcategory trained in this run.
            Long scheduleStartTime = System.currentTimeMillis();
            ThreadPool threadPool = new ThreadPool(REAL_TIME_ANALYTICS_THREAD_COUNT);
            for (AnalyticsReport analyticsReport : REAL_TIME_ML_OBJECT_MAP.values()) {
                int subCategoryId = analyticsReport.queryMappingReport.getSubCategoryId();
                Collection<ClusterModelObject> clusterModelObjects = CollectionManager.getInstance().getSubcategory(subCategoryId).
                        getClusterModelMap().values();
                // Subcategories with no cluster models submit no task.
                if (clusterModelObjects.isEmpty()) {
                    continue;
                }
                Thread thread = new Thread(() -> {
                    String staticModelFileName = null;
                    String dynamicModelFileName = null;
                    ClusterModelObject dynamicClusterModelObject = null;
                    ClusterModelObject staticClusterModelObject = null;
                    EntityClusterHandler staticClusterHandler = null;
                    EntityClusterHandler dynamicClusterHandler = null;
                    ClusterTrainer clusterTrainer = new ClusterTrainer(subCategoryId, LogWriter.ML_RT, scheduleStartTime);
                    for (ClusterModelObject clusterModelObject : clusterModelObjects) {
                        if (clusterModelObject.isAggregationModel()) {
                            if (clusterModelObject.isDynamicPGModel()) {
                                dynamicClusterModelObject = clusterModelObject;
                                long dynamicPGModelId = clusterModelObject.getPGModelId();
                                dynamicModelFileName = DBServerUtil.getClusterModelFileName(dynamicPGModelId);
                                dynamicClusterHandler = new EntityClusterHandler(dynamicPGModelId);
                                dynamicClusterHandler.setRealTimeProcess(true);
                            } else {
                                staticClusterModelObject = clusterModelObject;
                                long staticPGModelId = clusterModelObject.getPGModelId();
                                staticModelFileName = DBServerUtil.getClusterModelFileName(staticPGModelId);
                                staticClusterHandler = new EntityClusterHandler(staticPGModelId);
                                staticClusterHandler.setRealTimeProcess(true);
                            }
                        }
                    }
                    // Static training runs before dynamic training, and dumping afterwards runs in
                    // the reverse order, dynamic before static.
                    if (staticClusterHandler != null) {
                        clusterTrainer.trainAggregatedEvents(staticClusterModelObject, staticModelFileName, staticClusterHandler);
                    }
                    if (dynamicClusterHandler != null) {
                        clusterTrainer.trainAggregatedEvents(dynamicClusterModelObject, dynamicModelFileName, dynamicClusterHandler);
                    }

                    if (dynamicClusterHandler != null) {
                        // Each handler's real-time data is dumped before its dumpers are deleted.
                        dynamicClusterHandler.dumpRealTimeClusterData();
                        dynamicClusterHandler.deleteRealTimeDumpers();
                    }
                    if (staticClusterHandler != null) {
                        staticClusterHandler.dumpRealTimeClusterData();
                        staticClusterHandler.deleteRealTimeDumpers();
                    }
                });
                threadPool.runTask(thread);
            }
        } catch (Exception e) {
            // One exception ends the loop, so any remaining subcategories get no task in this run.
            LogWriter.ML_RT.severe("Exception in real time aggregated cluster training : " + LogWriter.getStackTrace(e));
        }
    }
}
