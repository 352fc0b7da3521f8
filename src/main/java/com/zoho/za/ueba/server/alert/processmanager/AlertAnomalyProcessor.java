package com.zoho.za.ueba.server.alert.processmanager;

import com.zoho.za.ueba.common.api.log.LogWriter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * Queues the dumped anomalies and has one background thread test each against the anomaly alert
 * profiles through AlertAnomalyParser.
 */
public class AlertAnomalyProcessor {

	/**
	 * volatile makes the instance set by one thread visible to others.
	 */
	private static volatile AlertAnomalyProcessor instance = null;

	private ArrayBlockingQueue<JSONObject> anomalyQueue;
	private final AtomicBoolean stopSignal = new AtomicBoolean(false);
	private final AtomicBoolean isProcessCompleted = new AtomicBoolean(true);

	/**
	 * The check and set are not synchronized, like the other alert singletons.
	 */
	public static AlertAnomalyProcessor getInstance() {
		if (instance == null) {
			instance = new AlertAnomalyProcessor();
		}
		return instance;
	}

	private AlertAnomalyProcessor() {
	}

	/**
	 * Makes a new queue and starts the parsing thread. A run still in progress is waited for
	 * first, so two threads never parse at once.
	 */
	public void startProcessing() {
		waitForCompletion();
		LogWriter.ALERT.info("AlertAnomalyProcessor startProcessing");
		// Holds at most 1000 anomalies; addAnomaly blocks while it is full.
		this.anomalyQueue = new ArrayBlockingQueue<>(1000);
		this.stopSignal.set(false);
		// Set before the thread starts, so a waiter cannot see completion before any work.
		this.isProcessCompleted.set(false);
		// The thread keeps its own reference, so it drains this queue even after
		// stopProcessingAndWait clears the field or a later start replaces it.
		final ArrayBlockingQueue<JSONObject> queue = this.anomalyQueue;
		new Thread(() -> {
			try {
				// A stop request is honoured only once the queue is empty, so anomalies queued
				// before it are still parsed.
				while (!queue.isEmpty() || !stopSignal.get()) {
					if (!queue.isEmpty()) {
						List<JSONObject> anomalies = new ArrayList<>();
						// drainTo takes everything available at once, which frees room for a
						// producer blocked in put.
						queue.drainTo(anomalies);
						for (JSONObject anomaly : anomalies) {
							// An exception from any anomaly ends the thread. The rest of the
							// drained batch is not parsed and the statistics are not logged.
							AlertAnomalyParser.getInstance().parseAnomaly(anomaly);
						}
					} else {
						// Polling every 100 ms means a new anomaly waits at most about that long,
						// and a stop is seen within the same time.
						Thread.sleep(100);
					}
				}
				logStatistics();
			} catch (Exception e) {
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			}
			// Set outside the try block, so waiters are released even after a failure.
			isProcessCompleted.set(true);
		}, "AlertAnomalyProcessor").start();
	}

	/**
	 * Anomalies given before startProcessing, or after the queue was dropped, are not alerted on.
	 */
	public void addAnomaly(JSONObject anomaly) {
		// The field is read once, so the null check and the put use the same queue even if a stop
		// clears it meanwhile.
		ArrayBlockingQueue<JSONObject> queue = this.anomalyQueue;
		if (queue == null) {
			LogWriter.ALERT.log(Level.FINE, "AlertAnomalyProcessor not started, anomaly {0} skipped", anomaly.opt("ANOMALY_ID"));
			return;
		}
		try {
			queue.put(anomaly);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Asks the thread to stop once the queue is drained and returns when it has finished; the
	 * queue is then dropped.
	 */
	public void stopProcessingAndWait() {
		// The stop flag is set before waiting, because the thread leaves its loop only when the
		// queue is empty and the flag is set.
		this.stopSignal.set(true);
		waitForCompletion();
		// From here on, addAnomaly skips anomalies until the next start.
		this.anomalyQueue = null;
	}

	public boolean isProcessCompleted() {
		return this.isProcessCompleted.get();
	}

	private void waitForCompletion() {
		while (!isProcessCompleted.get()) {
			try {
				LogWriter.ALERT.info("Waiting for AlertAnomalyProcessor to complete");
				Thread.sleep(300);
			} catch (InterruptedException e) {
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
				// On interrupt the wait returns early, so the caller goes on while the thread may
				// still be running.
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	/**
	 * getAndSet resets each parser counter after logging, so the statistics cover one run.
	 */
	private void logStatistics() {
		AlertAnomalyParser parser = AlertAnomalyParser.getInstance();
		long parseTime = parser.getParseTime().getAndSet(0L);
		LogWriter.ALERT.log(Level.INFO, "AlertAnomalyParser completed. Triggerd Anomaly Alerts count : {0}", parser.getAnomalyAlertsCount().getAndSet(0L));
		LogWriter.ALERT.log(Level.INFO, "AlertAnomalyParser Statistics. Anomalies to Profile Count:{0} parsing time:{1} ns", new Object[] { parser.getAnomaliesToProfileCount().getAndSet(0L), parseTime });
	}
}
