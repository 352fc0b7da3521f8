/*
 * Queues Elasticsearch write requests into one shared BulkProcessor and resolves the index each
 * record goes to. init must build the processor, and initIndexNameProvider must set up the
 * IndexNameProvider, before records are indexed or index names are asked for. Every write goes
 * through addReqToBulkIndexer, which holds callers back until the isReadyToIndex flag is set. That
 * flag is set only after the index template update succeeds and not all nodes are out of disk
 * space. Separately, a cache maps each index type to its index names from the cluster, refreshed
 * at most every five minutes. The stop/startIndexingIfRequired pair toggles indexingDisabled when
 * disk space crosses or clears the threshold.
 */
package com.zoho.za.dae.elastic;

import com.zoho.za.commons.data.DAEJSONObject;
import com.zoho.za.dae.ingest.IndexNameProvider;
import com.zoho.za.dae.migration.ReIndexingUtil;
import com.zoho.za.dae.service.StandaloneService;
import com.zoho.za.dae.utils.DAEUtils;
import com.zoho.za.dae.utils.ElasticUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.action.DocWriteRequest;
import org.elasticsearch.action.admin.cluster.health.ClusterHealthResponse;
import org.elasticsearch.action.bulk.BackoffPolicy;
import org.elasticsearch.action.bulk.BulkProcessor;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.client.Client;
import org.elasticsearch.cluster.health.ClusterHealthStatus;
import org.elasticsearch.cluster.health.ClusterIndexHealth;
import org.elasticsearch.common.unit.ByteSizeUnit;
import org.elasticsearch.common.unit.ByteSizeValue;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentType;
import org.json.JSONException;
import org.json.JSONObject;

public class LogIndexer {

    private static Logger logger = Logger.getLogger(LogIndexer.class.getName());
    /**
     * Shared by every caller and null until init(Client) runs; flush skips flushing while it is
     * null.
     */
    private static BulkProcessor bulkProcessor = null;

    static byte[] data = null;

    /**
     * Gate for addReqToBulkIndexer. updateReadyToIndex sets it only when the template is updated
     * and not all nodes are full; destroy, setAnalyzerType and stopIndexingIfRequired clear it.
     */
    private static AtomicBoolean isReadyToIndex = new AtomicBoolean(false);
    /**
     * While true, updateReadyToIndex returns false without trying anything, so writers stay
     * blocked in addReqToBulkIndexer until startIndexingIfRequired clears it.
     */
    private static AtomicBoolean indexingDisabled = new AtomicBoolean(false);

    /**
     * Held by addReqToBulkIndexer while it waits, so only one thread at a time retries the
     * template update and disk check.
     */
    public static Object logIndexerLock = new Object();

    /**
     * Read once at class load from index.overflow_size, with a default of 25, and handed to
     * IndexNameProvider. A non-numeric value makes Long.parseLong throw during class
     * initialisation.
     */
    private static final long OVERFLOW_SIZE = Long.parseLong(Node.getDaeProperties().getProperty("index.overflow_size", "25"));

    private static IndexNameProvider indexNameProvider = null;

    public static void init() {
        init(Node.getClient());
    }

    public static void initIndexNameProvider() {
        // Hands the provider a reference to Node.getClient, not a client instance.
        indexNameProvider = new IndexNameProvider(Node::getClient, OVERFLOW_SIZE);
        logger.info("Initialized IndexNameProvider");
        indexNameProvider.updateEpochMap();
        logger.info("Updated epoch map");
        // Each call registers another JVM shutdown hook that runs the provider's
        // shutdownAndAwaitTermination.
        Runtime.getRuntime().addShutdownHook(new Thread(indexNameProvider::shutdownAndAwaitTermination));
    }

    public static void init(Client client) {
        // The map must hold all four keys; a missing key yields null, and unboxing it into int
        // throws NullPointerException.
        Map<String, Integer> settings = ElasticUtils.getBulkProcessorSettings();
        int bulkActions = settings.get("bulk_actions");
        int bulkSize = settings.get("bulk_size");
        int flushInterval = settings.get("flush_interval");
        int concurrentRequest = settings.get("concurrent_request");
        // A bulk is sent when the action count, the size in MB or the interval in seconds is
        // reached, whichever comes first. With noBackoff the processor does not retry rejected
        // bulks, and results go to BulkProcessListener.
        bulkProcessor = BulkProcessor.builder(client,
                        BulkProcessListener.get())
                .setBulkActions(bulkActions)
                .setBulkSize(new ByteSizeValue(bulkSize, ByteSizeUnit.MB))
                .setFlushInterval(TimeValue.timeValueSeconds(flushInterval))
                .setConcurrentRequests(concurrentRequest)
                .setBackoffPolicy(BackoffPolicy.noBackoff())
                .build();
        logger.info("created bulkProcessor with bulk count: " + bulkActions + ", bulk size: " + bulkSize
                + ", flush interval: " + flushInterval + " and concurrent_request: " + concurrentRequest);
        logger.info("Going to start ES Recovery Status Polling");
        ElasticUtils.startPollingESForRecoveryStatus();
    }

    public static void setIsReadyToIndex(boolean value) {
        setIsReadyToIndex(value, true);
    }

    /**
     * compareAndSet(!value, value) succeeds only when the flag really flips, so the log and the
     * reset run once per transition. For example, asking for false while it is already false tries
     * CAS(true, false), which fails and does nothing. On a flip to false, reset decides whether ES
     * recovery flags are cleared; stopIndexingIfRequired passes false to keep them.
     */
    private static void setIsReadyToIndex(boolean value, boolean reset) {
        if (isReadyToIndex.compareAndSet(!value, value)) {
            logger.info("Setting isreadytoIndex " + value+" old value "+!value);
            if (!value && reset) {
                ElasticUtils.resetESRecoveryFlags();
            }
        }
    }

    public static boolean isReadyToIndex() {
        return isReadyToIndex.get();
    }

    public static void destroy() {
        logger.info("destroying log indexer...");
        // Clearing readiness first makes new writers block instead of adding to a processor that
        // is being torn down.
        setIsReadyToIndex(false);
        try {
            logger.info("destroying bulkRequestHandler");
            bulkProcessor.destroy();
            logger.info("bulkRequestHandler destroyed");

            logger.info("closing bulkProcessor");
            bulkProcessor.close();
            logger.info("bulkProcessor stopped");
        } catch (Exception e) {
            logger.severe("Failed to close bulkprocessor :: " + e.getMessage());
        }

    }

    private static DAEUtils.AnalyzerType analyzerType = DAEUtils.AnalyzerType.PER_FIELD_ANALYZER;

    /**
     * A changed type clears readiness and rewrites the template before the field is assigned.
     * Passing the current type only reassigns the same value.
     */
    public static void setAnalyzerType(DAEUtils.AnalyzerType analyzerType) {
        if (analyzerType != LogIndexer.analyzerType) {
            setIsReadyToIndex(false);
            ElasticUtils.updateIndicesTemplate();
        }

        LogIndexer.analyzerType = analyzerType;
    }

    public static DAEUtils.AnalyzerType getAnalyzerType() {
        return analyzerType;
    }

    public static void flush() {
        logger.info("Flushing Bulkprocessor");
        try {
            // If the connection test throws, the method logs and returns without flushing, so
            // queued requests stay in the processor.
            Elasticsearch.testTransportClientConnection();
        } catch (Exception e) {
            logger.severe("Flushing Bulkprocessor cannot be complete as Client is not connected");
            return;
        }
        if (bulkProcessor != null) {
            bulkProcessor.flush();
        }
        logger.info("Flushing Bulkprocessor done");
    }

    /**
     * Cache of index type to index names. The timestamp starts at -1, so the first lookup always
     * refreshes.
     */
    private static final Map<DAEUtils.IndexType, HashSet<String>> ALL_INDICES_MAP = new HashMap<>();
    private static long logIndicesLastUpdateMills = -1;

    private static final Map<DAEUtils.IndexType, Set<String>> ALL_SEARCH_INDICES_MAP = new HashMap<>();

    /**
     * Union of the archive, log and dark web index names, taken through the cache.
     */
    public synchronized static HashSet<String> getLogIndicesSet() {
        HashSet<DAEUtils.IndexType> indexTypeSet = new HashSet<>();
        indexTypeSet.add(DAEUtils.IndexType.ARCHIVEINDEX);
        indexTypeSet.add(DAEUtils.IndexType.LOGINDEX);
        indexTypeSet.add(DAEUtils.IndexType.DARKWEBINDEX);
        return getAllIndicesSet(indexTypeSet);
    }

    public synchronized static HashSet<String> getIndicesSet(String indexTypes) {
        if (indexTypes == null) {
            return getLogIndicesSet();
        }
        // Type names must match enum constants exactly. For "LOGINDEX,foo", only LOGINDEX is kept
        // and "foo" is logged. " LOGINDEX" with a leading space also fails valueOf, and an
        // all-invalid list gives an empty result.
        String[] indexTypeList = indexTypes.split(",");
        HashSet<DAEUtils.IndexType> indexTypeSet = new HashSet<>();
        for (String indexType : indexTypeList) {
            try {
                indexTypeSet.add(DAEUtils.IndexType.valueOf(indexType));
            } catch (Exception e) {
                logger.log(Level.SEVERE, "{0} invalid index type , Exception {1}", new Object[]{indexType, e});
            }
        }
        return getAllIndicesSet(indexTypeSet);
    }

    public synchronized static HashSet<String> getAllIndicesSet(HashSet<DAEUtils.IndexType> indexTypeSet) {
        boolean searchMapUpdated = false;
        for (DAEUtils.IndexType tempIndexType : indexTypeSet) {
            HashSet<String> tempIndicesSet = ALL_INDICES_MAP.get(tempIndexType);
            // Refreshes when any requested type is missing or the cache is older than 5*60*1000 =
            // 300000 ms. One refresh reloads every type, so the loop breaks after the first hit.
            if (tempIndicesSet == null || ((System.currentTimeMillis() - logIndicesLastUpdateMills) > 5 * 60 * 1000)) {
                updateLogIndicesSetAndMap();
                break;
            }
        }
        // A new set is built on each call, so callers can change the result without touching the
        // cache.
        HashSet<String> tempIndicesSet = new HashSet<>();
        for (DAEUtils.IndexType tempIndexType : indexTypeSet) {
            tempIndicesSet.addAll(ALL_INDICES_MAP.get(tempIndexType));
        }
        // Indices that ReIndexingUtil reports as unmapped are dropped from the result, never from
        // the cache.
        if (ReIndexingUtil.getUnMappedIndices().size() > 0) {
            tempIndicesSet.removeAll(ReIndexingUtil.getUnMappedIndices());
            logger.info("Removed Unmapped indices from operating indices set : " + ReIndexingUtil.getUnMappedIndices());
        }
        return tempIndicesSet;
    }

    /**
     * With a null type no enum value matches, so this refresh returns an empty set; only the side
     * effect on the cache matters.
     */
    public synchronized static HashSet<String> updateLogIndicesSetAndMap() {
        return updateLogIndicesSetAndMap(null, Node.getClient());
    }

    synchronized private static HashSet<String> updateLogIndicesSetAndMap(DAEUtils.IndexType indexType) {
        return updateLogIndicesSetAndMap(indexType, Node.getClient());
    }

    public synchronized static HashSet<String> updateLogIndicesSetAndMap(DAEUtils.IndexType indexType, Client client) {
        logger.info("Updating LogIndicesSetAndMap");
        HashSet<String> tempIndicesSet = new HashSet<>();
        Map<DAEUtils.IndexType, HashSet<String>> allIndicesSetTemp = new HashMap<>();
        // Locks the map itself as well as the class, since the refresh replaces its contents.
        synchronized (ALL_INDICES_MAP) {
            for (DAEUtils.IndexType indexItr : DAEUtils.IndexType.values()) {
                // Queries ES by each type's default prefix. If a query throws partway through, the
                // map holds only the types fetched so far and the timestamp stays old, so the next
                // lookup refreshes again.
                HashSet<String> newLogIndicesSet = ElasticUtils.getIndicesSet(client, indexItr.defaultPrefix());
                allIndicesSetTemp.put(indexItr, newLogIndicesSet);
                // The map is cleared and refilled from the growing temp map on each pass, so it is
                // complete only after the last type.
                ALL_INDICES_MAP.clear();
                ALL_INDICES_MAP.putAll(allIndicesSetTemp);

                if (indexItr.equals(indexType)) {
                    tempIndicesSet = newLogIndicesSet;
                }
            }
            // Stamped only after every type has been fetched, which starts the next five-minute
            // window.
            logIndicesLastUpdateMills = System.currentTimeMillis();
        }
        logger.info("Updating LogIndicesSetAndMap done");
        return tempIndicesSet;
    }

    public static String getIndexName(Object timeFieldValue) {
        return getIndexName(DAEUtils.IndexType.LOGINDEX, null, timeFieldValue);
    }

    public static String getIndexName(DAEUtils.IndexType indexType, String extendedIndexPrefix, Object timeFieldValue) {
        // A Long is used as is; anything else is parsed from toString. A String "1000" gives 1000,
        // while a Double prints with a '.' and makes parseLong throw NumberFormatException.
        long epochTime = (timeFieldValue instanceof Long) ? (long) timeFieldValue : Long.parseLong(timeFieldValue.toString());
        return getIndexName(epochTime, indexType, extendedIndexPrefix);
    }

    public static String getIndexName(Long epochTime) {
        return indexNameProvider.getIndexName(epochTime);
    }

    /**
     * With createNewIfRequired and a health response, the resolved index is checked. If it is
     * absent from the response or RED, the provider is asked again with createNew true. A YELLOW
     * or GREEN index keeps the original name.
     */
    static String getIndexName(Long epochTime, String prefix, boolean createNewIfRequired, ClusterHealthResponse clusterHealth) {
        String indexName = indexNameProvider.getIndexName(epochTime, DAEUtils.IndexType.getIndexType(prefix), null);
        if (createNewIfRequired && clusterHealth != null) {
            ClusterIndexHealth indexHealth = clusterHealth.getIndices().get(indexName);
            if (indexHealth == null || indexHealth.getStatus().equals(ClusterHealthStatus.RED)) {
                return indexNameProvider.getIndexName(epochTime, DAEUtils.IndexType.getIndexType(prefix), null, true);
            }
        }
        return indexName;
    }

    /**
     * Same rule as the variant above, but the response lives in a shared container.
     */
    static String getIndexName(Long epochTime, String prefix, boolean createNewIfRequired, BulkProcessListener.ClusterHealthResponseContainer clusterHealth) {
        String indexName = indexNameProvider.getIndexName(epochTime, DAEUtils.IndexType.getIndexType(prefix), null);
        if (createNewIfRequired && clusterHealth.clusterHealthResponse != null) {
            ClusterIndexHealth indexHealth = clusterHealth.clusterHealthResponse.getIndices().get(indexName);
            if (indexHealth == null) {
                // refresh the cached cluster health and look the index up again
                try {
                    logger.info("creating new cluster response as the indexhealth can't be found");
                    // Stores the fresh response back into the container, so later lookups that
                    // share it see the new cluster state. If the request throws, indexHealth stays
                    // null and a new index is requested.
                    clusterHealth.clusterHealthResponse = Node.getClient().admin().cluster().prepareHealth().get();
                    indexHealth = clusterHealth.clusterHealthResponse.getIndices().get(indexName);
                } catch (Exception e) {
                    logger.severe("Not able to get cluster health, node is down probably..., e: " + e.getMessage());
                }
            }
            if (indexHealth == null || indexHealth.getStatus().equals(ClusterHealthStatus.RED)) {
                return indexNameProvider.getIndexName(epochTime, DAEUtils.IndexType.getIndexType(prefix), null, true);
            }
        }
        return indexName;
    }

    public static String getIndexName(long epochTime, DAEUtils.IndexType indexType, String extendedIndexPrefix) {
        return indexNameProvider.getIndexName(epochTime, indexType, extendedIndexPrefix);
    }

    public static String getIndexName(long epochTime, DAEUtils.IndexType indexType, String extendedIndexPrefix, boolean createNew) {
        return indexNameProvider.getIndexName(epochTime, indexType, extendedIndexPrefix, createNew);
    }

    /**
     * Returns true at once when already ready. Here the flag is false, so setIsReadyToIndex(false)
     * fails its CAS(true, false) and does not reset recovery flags. The flag passed in only damps
     * repeated warnings.
     */
    private static boolean updateReadyToIndex(boolean isExceptionPrinted) {
        if (!isReadyToIndex.get()) {
            if (isIndexingDisabled()) {
                return false;
            }
            boolean isTemplateUpdated = ElasticUtils.updateIndicesTemplate(isExceptionPrinted);
            boolean areAllNodesFull = ESDiskWatermarkMonitor.areAllNodesFull();
            logger.info("isTemplateUpdated : " + isTemplateUpdated + " areAllNodesFull : " + areAllNodesFull);
            boolean readyForIndexing = isTemplateUpdated && !areAllNodesFull;
            if (readyForIndexing) {
                logger.info("Ready for indexing!");
            } else if (!isExceptionPrinted) {
                logger.warning("Printing the Exception!");
                logger.warning("Not ready for indexing!");
            }
            setIsReadyToIndex(readyForIndexing);
            return readyForIndexing;
        }
        return true;
    }

    /**
     * Blocks the caller while the indexer is not ready, retrying every 3 seconds under
     * logIndexerLock so only one thread at a time runs the template update and disk check. An
     * interrupt, or any exception during shutdown, is rethrown to the caller; any other exception
     * is logged and swallowed, so the request is then not added.
     */
    public static void addReqToBulkIndexer(DocWriteRequest req) {
        try {
            // Fast path: a ready indexer adds without taking the lock.
            if (!isReadyToIndex.get()) {
                synchronized (logIndexerLock) {
                    boolean isExceptionPrinted = false;
                    // Checked again inside the lock because another thread may have made the
                    // indexer ready while this one waited.
                    while (!isReadyToIndex.get()) {
                        if (!updateReadyToIndex(isExceptionPrinted)) {
                            // After the first failure, later retries in this wait skip the warning
                            // logs.
                            isExceptionPrinted = true;
                            Thread.sleep(3000);
                        }
                        // Checked on every pass, even right after a successful readiness update,
                        // so shutdown aborts the add.
                        if (StandaloneService.IS_SHUTTING_DOWN.get()) {
                            throw new RuntimeException("Shutdown Hook Received, Returning to flush failed bulk requests to Disk");
                        }
                    }
                }
            }
            bulkProcessor.add(req);
        } catch (InterruptedException e) {
            // Restores the interrupt status that Thread.sleep cleared before wrapping the
            // exception.
            Thread.currentThread().interrupt();
            throw new RuntimeException("Interrupted while waiting to index", e);
        } catch (Exception e) {
            logger.severe("Exception while processing addReqtoBulkIndexer " + e.getMessage());
            if (StandaloneService.IS_SHUTTING_DOWN.get()) {
                throw e;
            }
        }
    }

    /**
     * Uses the default type "logs" and no log id.
     */
    public static ESDocument indexRecord(String indexName, String logSource) {
        return indexRecord(indexName, "logs", null, logSource);
    }

    public static ESDocument indexRecord(String indexName, String logSource, String logId) {
        return indexRecord(indexName, "logs", logId, logSource);
    }

    public static ESDocument indexRecord(String indexName, XContentBuilder contentBuilder, String logId) {
        return indexRecord(indexName, "logs", logId, contentBuilder);
    }

    /**
     * Reads control keys from the record: $in$ gives the exact index, $eip$ an extended prefix,
     * $it$ the type and $id$ the log id. $in$, $it$ and $id$ are removed before the record is
     * written.
     */
    public static ESDocument indexRecord(JSONObject jsonObject) throws JSONException {
        Object timeFieldValue = null;
        // TIME stays in the document; without it, the current time in milliseconds picks the
        // index.
        if (jsonObject.has("TIME")) {
            timeFieldValue = jsonObject.get("TIME");
        } else {
            timeFieldValue = System.currentTimeMillis();
        }
        String extendedIndexPrefix = null;
        String indexName = null;
        if (jsonObject.has("$in$")) {
            indexName = jsonObject.getString("$in$");
            jsonObject.remove("$in$");
        } else if (jsonObject.has("$eip$")) {
            // Unlike the other control keys, $eip$ is not removed, so it is written with the
            // document.
            extendedIndexPrefix = jsonObject.getString("$eip$");
            indexName = getIndexName(DAEUtils.getIndexType(extendedIndexPrefix), extendedIndexPrefix, timeFieldValue);
        }
        // Falls back to the log index for the record's time when neither $in$ nor $eip$ is
        // present.
        if (indexName == null) {
            indexName = getIndexName(DAEUtils.IndexType.LOGINDEX, null, timeFieldValue);
        }
        String indexType = null;
        if (jsonObject.has("$it$")) {
            indexType = jsonObject.getString("$it$");
            jsonObject.remove("$it$");
        } else {
            indexType = "logs";
        }
        String logId = null;
        // The log id goes only into the returned ESDocument; the IndexRequests built below are
        // given just index and type.
        if (jsonObject.has("$id$")) {
            logId = jsonObject.getString("$id$");
            jsonObject.remove("$id$");
        }
        // A DAEJSONObject is serialised to JSON bytes; any other JSONObject goes through toString.
        if (jsonObject instanceof DAEJSONObject) {
            return indexRecord(indexName, indexType, logId, ((DAEJSONObject) jsonObject).toByteArray(), XContentType.JSON);
        } else {
            return indexRecord(indexName, indexType, logId, jsonObject.toString());
        }
    }

    /**
     * Updates pass through the same readiness gate as new records.
     */
    public static void updateIndexedRecord(UpdateRequest updateRequest) {
        addReqToBulkIndexer(updateRequest);
    }

    /**
     * The returned ESDocument describes what was queued; the bulk processor sends it later.
     */
    private static ESDocument indexRecord(String indexName, String indexType, String logId, String logSource) {
        IndexRequest indexRequest = new IndexRequest(indexName, indexType).source(logSource, XContentType.JSON);
        addReqToBulkIndexer(indexRequest);
        return new ESDocument(indexName, indexType, logId, logSource);
    }

    private static ESDocument indexRecord(String indexName, String indexType, String logId, byte[] logSource, XContentType contentType) {
        IndexRequest indexRequest = new IndexRequest(indexName, indexType).source(logSource, contentType);
        addReqToBulkIndexer(indexRequest);
        return new ESDocument(indexName, indexType, logId, logSource);
    }

    public static ESDocument indexRecord(String indexName, String indexType, String logId, XContentBuilder contentBuilder) {
        IndexRequest indexRequest = new IndexRequest(indexName, indexType).source(contentBuilder);
        addReqToBulkIndexer(indexRequest);
        return new ESDocument(indexName, indexType, logId, contentBuilder.toString());
    }

    /**
     * CAS from !value to value makes setting the current value a no-op.
     */
    public static void setIndexingDisabled(boolean value) {
        indexingDisabled.compareAndSet(!value, value);
    }

    public static boolean isIndexingDisabled() {
        return indexingDisabled.get();
    }

    /**
     * Acts only outside the parent product and only once per outage. It clears readiness without
     * resetting recovery flags, then disables indexing and sends the threshold notification.
     */
    public static synchronized void stopIndexingIfRequired() {
        if (!DAEUtils.isParentProduct && !LogIndexer.isIndexingDisabled()) {
            LogIndexer.logger.info("All Nodes Disk Space were beyond threshold, Stopping Indexer");
            LogIndexer.setIsReadyToIndex(false, false);
            LogIndexer.setIndexingDisabled(true);
            ElasticUtils.sendESDiskThresholdNotification("es.indexing_stopped_disk_threshold_limit_crossed.subject",
                    "es.indexing_stopped_disk_threshold_limit_crossed.body", String.valueOf(20));
        }
    }

    /**
     * Re-enabling runs init() again, which builds a new bulk processor and restarts recovery
     * polling. Readiness stays false until the next write succeeds in updateReadyToIndex.
     */
    public static synchronized void startIndexingIfRequired() {
        if (!DAEUtils.isParentProduct && LogIndexer.isIndexingDisabled()) {
            LogIndexer.logger.info("One or All Node's Disk Space is free Now, Starting Indexer");
            LogIndexer.setIndexingDisabled(false);
            LogIndexer.init();
        }
    }

    /**
     * Holds either a String or a byte source, depending on which constructor ran; only the index
     * name and log id are exposed.
     */
    public static class ESDocument {

        private String indexName;
        private String indexType;
        private String logId;
        private String logSource;
        private byte[] byteLogSource;

        private ESDocument(String indexName, String indexType, String logId, String logSource) {
            this.indexName = indexName;
            this.indexType = indexType;
            this.logId = logId;
            this.logSource = logSource;
        }

        private ESDocument(String indexName, String indexType, String logId, byte[] byteLogSource) {
            this.indexName = indexName;
            this.indexType = indexType;
            this.logId = logId;
            this.byteLogSource = byteLogSource;
        }

        public String getIndexName() {
            return indexName;
        }

        public String getLogId() {
            return logId;
        }

    }

    /**
     * Deletion goes through the provider; any failure is logged and not passed to the caller.
     */
    public static void deleteIndex(String indexName) {
        try {
            logger.log(Level.INFO, "Deleting index {0} from ES", indexName);
            indexNameProvider.deleteIndex(indexName);
        } catch (Exception e) {
            logger.severe("Failed to delete index " + indexName + ", e: " + e.getMessage());
        }
    }
}
