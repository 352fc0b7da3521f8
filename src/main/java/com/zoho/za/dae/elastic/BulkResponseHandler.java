/*
 * Keeps bulk requests that need retrying in a disk-backed ObjectMessenger queue under
 * server.home/data/es/failedrequests, and replays their items into LogIndexer's bulk indexer on
 * one background thread. executeIfNeeded creates the directory and the queue lazily and submits a
 * drain task, and the executingRequests flag keeps a second task from being submitted while one is
 * pending. The queue exists only after executeIfNeeded has run once, so addReqToFailedQueue must
 * not be called before that.
 */
package com.zoho.za.dae.elastic;

import com.manageengine.ads.fw.util.queue.ObjectMessenger;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.elasticsearch.action.DocWriteRequest;
import org.elasticsearch.action.bulk.BulkRequest;

/**
 * Handles failed bulk requests
 *
 */
public class BulkResponseHandler {

    /**
     * Logger
     */
    private static Logger logger = Logger.getLogger(BulkResponseHandler.class.getName());

    /**
     * Single thread Executor to process failed requests
     */
    private static final ExecutorService BULK_RESPONSE_HANDLER_SERVICE = Executors.newFixedThreadPool(1);

    /**
     * Directory where disk queue is stored
     */
    private static final String FAILED_REQUESTS_DIR = System.getProperty("server.home") + File.separator + "data" + File.separator + "es" + File.separator + "failedrequests";

    /**
     * Disk Queue of bulk requests
     */
    private static ObjectMessenger<BulkRequest> failedBulkRequestsQueue;

    /**
     * To ensure only one task processes the failed requests at a time
     */
    private static AtomicBoolean executingRequests = new AtomicBoolean(false);

    /**
     * @param request
     * @throws InterruptedException
     */
    public static void addReqToFailedQueue(BulkRequest request) throws InterruptedException {
        // failedBulkRequestsQueue is assigned only in executeIfNeeded, so calling this first
        // dereferences null.
        failedBulkRequestsQueue.storeMessage(request);
    }

    /**
     * Executes failed requests if needed
     */
    public static void executeIfNeeded() {
        File failedrequestsfolder = new File(FAILED_REQUESTS_DIR);
        if(!failedrequestsfolder.exists()){
            failedrequestsfolder.mkdirs();
        }
        if (failedBulkRequestsQueue == null) {
            // The queue is created on the first call and then reused by later calls.
            failedBulkRequestsQueue = new ObjectMessenger<>(FAILED_REQUESTS_DIR, "failed_req.dmp", 1000);
        }
        if (failedBulkRequestsQueue.size() > 0) {
            // Only the caller that flips the flag from false to true submits a task; other callers
            // just log.
            if (executingRequests.compareAndSet(false, true)) {
                logger.info("Adding task for Failed request execution ");
                // The Thread object is used only as a Runnable: the pool's own worker calls its
                // run(), and the Thread is never started.
                BULK_RESPONSE_HANDLER_SERVICE.execute(getExecutionThread());
                logger.info("Task added for Failed request execution ");
            } else {
                logger.info("Failed request execution Already started");
            }
        }
    }

    /**
     * Helper method to process failed requests using executor
     */
    private synchronized static void processFailedRequest() {
        boolean processingNeeded = false;
        if(!failedBulkRequestsQueue.isEmpty()) {
            logger.info("Going to process [" + failedBulkRequestsQueue.size() + "] failed bulk requests");
            processingNeeded = true;
        }
        while (!failedBulkRequestsQueue.isEmpty()) {
            BulkRequest bulkRequest = failedBulkRequestsQueue.getMessage();
            logger.info("Adding [" + bulkRequest.requests().size() + "] failed requests to bulk processor");
            try {
                for(DocWriteRequest<?> request : bulkRequest.requests()) {
                    // Each item goes back through the bulk processor, so BulkProcessListener
                    // handles it again and may requeue it if it fails.
                    LogIndexer.addReqToBulkIndexer(request);
                }
            } catch (RuntimeException e) {
                logger.log(Level.SEVERE, "Failed to add failed requests to bulk processor", e);
                //If bulkprocessor was closed,close failedBulkRequestsQueue too.
                failedBulkRequestsQueue.shutdown();
                executingRequests.set(false);
                break;
            }
            if (failedBulkRequestsQueue.isEmpty()) {
                // The flag is cleared once the queue is empty, so the next executeIfNeeded can
                // submit a new task.
                executingRequests.compareAndSet(true, false);
            }
        }
        if(processingNeeded) {
            logger.info("Finished processing failed bulk requests");
        }
    }

    /**
     * return the thread for processing failed requests
     */
    private static Thread getExecutionThread() {
        return new Thread(() -> processFailedRequest());
    }

    /**
     * Stops the ExecutorService
     */
    public static void stopExecutorService() {
        // New tasks are refused and the queue is shut down, then a running drain gets five seconds
        // before shutdownNow interrupts it.
        BULK_RESPONSE_HANDLER_SERVICE.shutdown();
        failedBulkRequestsQueue.shutdown();
        try {
            if (!BULK_RESPONSE_HANDLER_SERVICE.awaitTermination(5, TimeUnit.SECONDS)) {
                List<Runnable> failedTasks = BULK_RESPONSE_HANDLER_SERVICE.shutdownNow();
                logger.log(Level.SEVERE, "Failed to stop {0} ", new Object[]{failedTasks.size()});
            } else {
                logger.log(Level.INFO, "BULK_RESPONSE_HANDLER_SERVICE safely shut-down");
            }
        } catch (InterruptedException iE) {
            List<Runnable> failedTasks = BULK_RESPONSE_HANDLER_SERVICE.shutdownNow();
            logger.log(Level.SEVERE, "Interrupted {0} tasks", new Object[]{failedTasks.size()});
        }
    }
}
