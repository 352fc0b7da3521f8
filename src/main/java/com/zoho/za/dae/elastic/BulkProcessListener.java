/*
 * Receives Elasticsearch BulkProcessor callbacks, logs each batch, and sends items that can be
 * retried into the disk-backed retry queue of BulkResponseHandler. Items rejected by the thread
 * pool are resent unchanged. Items blocked by a read-only index or by unavailable shards are first
 * pointed at a new index name, built by LogIndexer.getIndexName from the old name's prefix and
 * trailing seconds stamp, using one cluster-health snapshot per batch. Whole-batch failures from a
 * lost node, a closed client or a timeout requeue the request as it is, and the first two also
 * mark indexing not ready and call NodeConnectionHandler. After its own handling, each callback is
 * passed on to every listener registered in CONTAINER.
 */
package com.zoho.za.dae.elastic;

import com.zoho.za.dae.escluster.notifications.NodeConnectionHandler;
import com.zoho.za.dae.schedule.ESClusterStats;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.action.DocWriteRequest;
import org.elasticsearch.action.UnavailableShardsException;
import org.elasticsearch.action.admin.cluster.health.ClusterHealthResponse;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkProcessor;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.client.transport.NoNodeAvailableException;
import org.elasticsearch.cluster.block.ClusterBlockException;
import org.elasticsearch.common.util.concurrent.EsRejectedExecutionException;
import org.elasticsearch.transport.ReceiveTimeoutTransportException;

/**
 * This class handles the response for the bulk requests submitted to ES
 *
 */
public class BulkProcessListener implements BulkProcessor.Listener {

    /**
     * Logger
     */
    private static final Logger LOGGER = Logger.getLogger(BulkProcessListener.class.getName());

    /**
     * BulkProcessListener instance
     */
    private static final BulkProcessListener LISTENER = new BulkProcessListener();

    /**
     * Matched as a substring of a ClusterBlockException message to spot the read-only index block;
     * blocks with other messages fall through to the rejection and unknown-exception checks.
     */
    private static final String READ_ONLY_INDEX_EXCEPTION = "FORBIDDEN/12/index read-only / allow delete (api)";

    /**
     * to hold unknown exceptions which had already occurred
     */
    private static Set<String> setOfUnknownException = ConcurrentHashMap.newKeySet();

    /**
     * all the call backs will be hold here
     */
    private static final Map<BulkProcessor.Listener, Object> CONTAINER = new ConcurrentHashMap<>();


    // this call back will executes at first for the given request
    static BulkProcessListener get() {
        // Returns the single instance built when the class loads; being package-private, only
        // classes in this package can obtain it.
        return LISTENER;
    }

    // private constructor so that this cannot be instantiated by other classes
    private BulkProcessListener() {
    }

    /**
     * this method is used to register call back
     *
     * @param listener
     */
    public static void registerCallBack(BulkProcessor.Listener listener) {
        // The map acts as a concurrent set, with Boolean.TRUE as a placeholder value, so
        // registering the same listener twice still notifies it only once; ConcurrentHashMap
        // rejects a null key with a NullPointerException.
        CONTAINER.put(listener, Boolean.TRUE);
    }

    // This is used to remove already added callback from container
    public static void removeCallBack(BulkProcessor.Listener listener) {
        // Removing a listener that was never registered does nothing, and because keySet iteration
        // on ConcurrentHashMap is weakly consistent, it may run during a dispatch.
        CONTAINER.remove(listener);
    }

    /**
     * This method is called before the bulkRequest gets executed
     * can perform any operations before bulk request is submitted
     *
     * @param executionID
     * @param request
     */
    @Override
    public void beforeBulk(long executionID, BulkRequest request) {
        LOGGER.info("ExecutionID:" + executionID + ". indexing " + request.numberOfActions() + " logs through bulk index API...");
        // Registered listeners run after the log line; an exception thrown by one of them
        // propagates and skips the rest.
        CONTAINER.keySet().forEach(listener -> listener.beforeBulk(executionID, request));
    }

    /**
     * This method is called after the bulkRequest gets executed and return response
     * This method is used for exception or success handling.
     *
     * @param executionID
     * @param request
     * @param response
     */
    @Override
    public void afterBulk(long executionID, BulkRequest request, BulkResponse response) {
        LOGGER.info("ExecutionID:" + executionID + ". indexed " + request.numberOfActions() + " in " + response.getTookInMillis() + "ms for ES");
        // Added for every batch on a shared static counter, including batches where some items
        // failed.
        ESClusterStats.lastIndexedSizeTotal += request.estimatedSizeInBytes();
        boolean addedRequestToFailedQueue = false;
        if (response.hasFailures()) {
            LOGGER.info("ExecutionID:" + executionID + " Has failures");
            Iterator<BulkItemResponse> itr = response.iterator();
            // Item ids are positions in request.requests(), which the retry code below uses with
            // get(i); this set holds items that need a new index name, while the next set holds
            // items that are resent unchanged.
            Set<Integer> setOfFailedReq = new HashSet<>();
            Set<Integer> setOfRejectReq = new HashSet<>();
            while (itr.hasNext()) {
                BulkItemResponse respo = itr.next();
                try {
                    if (respo.isFailed()) {
                        Exception cause = respo.getFailure().getCause();
                        if (cause instanceof ClusterBlockException && cause.getMessage().contains(READ_ONLY_INDEX_EXCEPTION)) {
                            setOfFailedReq.add(respo.getItemId());
                            // Indexing is stopped only if it is not already disabled and every
                            // node's disk is full; otherwise the item is simply re-targeted and
                            // retried.
                            if (!LogIndexer.isIndexingDisabled() && ESDiskWatermarkMonitor.areAllNodesFull()) {
                                //If the index is in read only mode, then disable index after failing the bulk request
                                //Also check if all the disks in the Clusters are full
                                LogIndexer.stopIndexingIfRequired();
                            }
                            // Skips the rejection and unknown-exception checks, since the item is
                            // already classed.
                            continue;
                        } else if (cause instanceof UnavailableShardsException) {
                            setOfFailedReq.add(respo.getItemId());
                            if (!LogIndexer.isIndexingDisabled() && ESDiskWatermarkMonitor.areAllNodesFull()) {
                                //Disable index after failing the bulk request if all the disks in the Clusters are full
                                LogIndexer.stopIndexingIfRequired();
                            }
                            continue;
                        }
                        // Thread-pool rejection arrives as the cause of the failure's cause; the
                        // target index is fine, so these items keep their index name.
                        if (cause.getCause() instanceof EsRejectedExecutionException) {
                            setOfRejectReq.add(respo.getItemId());
                            continue;
                        }
                        String exceptionName = cause.getClass().getSimpleName();
                        // Set.add returns true only the first time a simple class name is seen, so
                        // each unknown failure type is logged at SEVERE once per JVM, and those
                        // items are not retried.
                        if(setOfUnknownException.add(exceptionName)) {
                            LOGGER.log(Level.SEVERE, "A Request failed with " + exceptionName, cause);
                        }
                    }
                } catch (Exception e) {
                    // An exception while classifying one item is logged and the loop goes on to
                    // the next item, which is then left out of both sets.
                    LOGGER.log(Level.SEVERE, "Exception occurred while handling Failed requests :: " + e.getMessage(), e);
                }
            }
            // Nothing here can be retried, so only the registered listeners are notified.
            if (setOfFailedReq.isEmpty() && setOfRejectReq.isEmpty()) {
                //No record in this particular Failure.
            } else {
                if (!setOfFailedReq.isEmpty()) {
                    LOGGER.info("Handling " + setOfFailedReq.size() + " UnavailableShard requests.");
                    // Index bookkeeping is refreshed before any new index name is chosen.
                    LogIndexer.updateLogIndicesSetAndMap();
                }
                if (!setOfRejectReq.isEmpty()) {
                    LOGGER.info("Handling " + setOfRejectReq.size() + " ESRejected requests.");
                }
                BulkRequest freshBulkReq = new BulkRequest();
                ClusterHealthResponse clusterHealth = null;
                try {
                    // Health is fetched once for the whole batch; if the call fails, null is
                    // wrapped and passed on, so getIndexName receives a container whose response
                    // is null.
                    clusterHealth = Node.getClient().admin().cluster().prepareHealth().get();
                } catch (Exception e) {
                    LOGGER.severe("Not able to get cluster health, node is down probably..., e: " + e.getMessage());
                }
                ClusterHealthResponseContainer clusterHealthResponse = new ClusterHealthResponseContainer(clusterHealth);
                // Rejected items go in first, in HashSet iteration order, so the retry batch may
                // not keep the original item order.
                setOfRejectReq.forEach(i -> freshBulkReq.add(request.requests().get(i)));
                setOfFailedReq.forEach(i -> {
                    DocWriteRequest<?> indexReq = request.requests().get(i);
                    if (indexReq instanceof IndexRequest) {
                        IndexRequest req = (IndexRequest) indexReq;
                        String indexName = req.index();
                        // Index names must end in "_<epoch seconds>"; for example "logs_main_1000"
                        // splits into ["logs","main","1000"], giving the prefix "logs_" (only the
                        // first segment is kept) and epochMillis 1000000.
                        String[] splits = indexName.split("_");
                        String originalTimeStamp = splits[splits.length - 1];
                        String indexPrefix = splits[0] + "_";
                        long epochMillis = Long.parseLong(originalTimeStamp) * 1000L;
                        // The original request object is changed in place and reused, so it now
                        // refers to the new index.
                        req.index(LogIndexer.getIndexName(epochMillis, indexPrefix, true, clusterHealthResponse));
                        freshBulkReq.add(req);
                    } else if (indexReq instanceof UpdateRequest) {
                        UpdateRequest req = (UpdateRequest) indexReq;
                        String indexName = req.index();
                        String[] splits = indexName.split("_");
                        String originalTimeStamp = splits[splits.length - 1];
                        String indexPrefix = splits[0] + "_";
                        long epochMillis = Long.parseLong(originalTimeStamp) * 1000L;
                        req.index(LogIndexer.getIndexName(epochMillis, indexPrefix, true, clusterHealthResponse));
                        freshBulkReq.add(req);
                    }
                });
                // adding the request to failed queue and execute
                try {
                    // Storing comes before scheduling the drain; if storing is interrupted,
                    // executeIfNeeded is skipped for this batch.
                    BulkResponseHandler.addReqToFailedQueue(freshBulkReq);
                    BulkResponseHandler.executeIfNeeded();
                } catch (InterruptedException e) {
                    LOGGER.log(Level.SEVERE, "Interrupted while adding failed requests to queue", e);
                }
                LOGGER.log(Level.INFO, "Sending Request to FailedQueue with Fresh Indexset");

            }

        }
        // Registered listeners see the response only after the failed items have been requeued.
        CONTAINER.keySet().forEach(listener -> listener.afterBulk(executionID, request, response));
    }


    /**
     * This method is called when the bulkRequest fails and raises the Throwable
     *
     * @param executionID
     * @param request
     * @param throwable
     */
    @Override
    public void afterBulk(long executionID, BulkRequest request, Throwable throwable) {
        LOGGER.log(Level.WARNING, "ExecutionID:" + executionID + ". exception while bulk indexing", throwable);
        boolean addedRequestToFailedQueue = false;
        // A lost node fails the whole batch, so the full request is queued with its index names
        // unchanged.
        if (throwable instanceof NoNodeAvailableException) {
            LOGGER.info("NoNodeAvailableException occurred while processing bulk requests. Adding to QUEUE, will try again after node recovery.");
            try {
                BulkResponseHandler.addReqToFailedQueue(request);
                addedRequestToFailedQueue = true;
            } catch (InterruptedException e) {
                LOGGER.log(Level.SEVERE, "Interrupted while adding failed requests to queue", e);
            }
            // If node is down, disabling indexing and handling the connection
            LOGGER.info("afterBulk() calling NodeConnectionHandler since NoNodeAvailableException");
            // Indexing is marked not ready before reconnection is handed to NodeConnectionHandler,
            // which receives null as its first argument.
            LogIndexer.setIsReadyToIndex(false);
            NodeConnectionHandler.handleConnection(null, (Exception) throwable);
        } else if (throwable instanceof IllegalStateException && (throwable.getMessage().contains("transport client is closed") || throwable.getMessage().contains("bulk request handler is closed"))) {
            LOGGER.info("transport client / handler is closed exception occurred while processing bulk requests. Adding to QUEUE, will try again after node recovery.");
            try {
                BulkResponseHandler.addReqToFailedQueue(request);
                addedRequestToFailedQueue = true;
            } catch (InterruptedException e) {
                LOGGER.log(Level.SEVERE, "Interrupted while adding failed requests to queue", e);
            }
            LOGGER.info("afterBulk() calling NodeConnectionHandler since client is closed");
            LogIndexer.setIsReadyToIndex(false);
            NodeConnectionHandler.handleConnection(null, (Exception) throwable);
        } else if (throwable instanceof ReceiveTimeoutTransportException) {
            LOGGER.info("ReceiveTimeoutTransportException occurred while processing bulk requests. Adding to QUEUE, will try again after node recovery.");
            try {
                BulkResponseHandler.addReqToFailedQueue(request);
                addedRequestToFailedQueue = true;
            } catch (InterruptedException e) {
                LOGGER.log(Level.SEVERE, "Interrupted while adding failed requests to queue", e);
            }
        } else if (throwable instanceof UnavailableShardsException) {
            BulkRequest freshBulkReq = new BulkRequest();
            List<DocWriteRequest> requests = request.requests();
            LOGGER.log(Level.SEVERE, "UnavailableShardsException Occurred");
            LogIndexer.updateLogIndicesSetAndMap();
            ClusterHealthResponse clusterHealth = null;
            try {
                clusterHealth = Node.getClient().admin().cluster().prepareHealth().get();
            } catch (Exception e) {
                LOGGER.severe("Not able to get cluster health, node is down probably..., e: " + e.getMessage());
            }
            ClusterHealthResponseContainer clusterHealthResponse = new ClusterHealthResponseContainer(clusterHealth);
            // The same name parsing as in the per-item path applies: a prefix from the first
            // segment and epoch seconds from the last, multiplied by 1000.
            for (DocWriteRequest indexReq : requests) {
                if (indexReq instanceof IndexRequest) {
                    IndexRequest indReq = (IndexRequest) indexReq;
                    //**As multiple indices exists, have to find each index exception and handled differently**
                    //for all the request in the bulk request the same exception will occur
                    String indexName = indReq.index();
                    String[] splits = indexName.split("_");
                    String originalTimeStamp = splits[splits.length - 1];
                    String indexPrefix = splits[0] + "_";
                    long epochMillis = Long.parseLong(originalTimeStamp) * 1000L;
                    indReq.index(LogIndexer.getIndexName(epochMillis, indexPrefix, true, clusterHealthResponse));
                    freshBulkReq.add(indReq);
                } else if (indexReq instanceof UpdateRequest) {
                    UpdateRequest indReq = (UpdateRequest) indexReq;
                    //**As multiple indices exists, have to find each index exception and handled differently**
                    //for all the request in the bulk request the same exception will occur
                    String indexName = indReq.index();
                    String[] splits = indexName.split("_");
                    String originalTimeStamp = splits[splits.length - 1];
                    String indexPrefix = splits[0] + "_";
                    long epochMillis = Long.parseLong(originalTimeStamp) * 1000L;
                    indReq.index(LogIndexer.getIndexName(epochMillis, indexPrefix, true, clusterHealthResponse));
                    freshBulkReq.add(indReq);
                }
            }
            try {
                BulkResponseHandler.addReqToFailedQueue(freshBulkReq);
                // The flag is set only after storeMessage returns, so an interrupted store does
                // not trigger a drain.
                addedRequestToFailedQueue = true;
            } catch (InterruptedException e) {
                LOGGER.log(Level.SEVERE, "Interrupted while adding failed requests to queue", e);
            }
            LOGGER.log(Level.INFO, "Sending Request to FailedQueue with Fresh Indexset");

        }
        // One drain is triggered for whichever branch stored a request; other throwables are only
        // logged and passed to the registered listeners.
        if (addedRequestToFailedQueue) {
            BulkResponseHandler.executeIfNeeded();
        }
        CONTAINER.keySet().forEach(listener -> listener.afterBulk(executionID, request, throwable));
    }

    /**
     * Holds the health snapshot, which is null when the health call failed; one instance is shared
     * by all items re-targeted from the same batch.
     */
    public static class ClusterHealthResponseContainer {
        public ClusterHealthResponse clusterHealthResponse;

        ClusterHealthResponseContainer(ClusterHealthResponse clusterHealthResponse) {
            this.clusterHealthResponse = clusterHealthResponse;
        }
    }
}
