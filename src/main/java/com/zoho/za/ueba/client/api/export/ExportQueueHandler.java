/*
 * Singleton that owns one export queue backed by a LinkedBlockingDeque. On first creation it
 * starts six worker threads, named ExportQueue-0 to ExportQueue-5, from a single ExportQueue
 * sharing that queue. Callers enqueue ExportDetails through add, which logs the queue size and
 * sends any exception to the exception log instead of throwing.
 */
package com.zoho.za.ueba.client.api.export;

import com.zoho.za.ueba.common.api.log.LogWriter;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.logging.Logger;

public class ExportQueueHandler {

    private ConcurrentQueue<ExportDetails> queue = new CommonQueueImpl<>(new LinkedBlockingDeque<>());
    private static ExportQueueHandler instance = null;
    private static final Logger LOGGER = Logger.getLogger(ExportQueueHandler.class.getName());
    private static final int MAX_THREADS = 6;

    /**
     * Created on first call, so that first call also starts the worker threads.
     */
    public static ExportQueueHandler getInstance() {
        if (ExportQueueHandler.instance == null) {
            ExportQueueHandler.instance = new ExportQueueHandler();
        }
        return ExportQueueHandler.instance;
    }

    private ExportQueueHandler() {
        final ExportQueue queueProcessor = new ExportQueue(this.queue);
        for (int threads = 0; threads < 6; ++threads) {
            final Thread thread = queueProcessor.start();
            thread.setName("ExportQueue-" + threads);
        }
    }

    public void add(final ExportDetails queueObj) {
        try {
            LOGGER.info("Existing exports in Queue : " + queue.size());
            LOGGER.info("Adding export in Queue : " + queueObj.getReportScheduleName());
            this.queue.add(queueObj);
        } catch (Exception e) {
            LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
        }
    }
}
