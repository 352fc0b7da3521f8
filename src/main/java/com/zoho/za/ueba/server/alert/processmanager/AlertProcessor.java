/*
 * Runs alerts through a bounded queue drained by one background thread. Callers use getInstance,
 * init and startProcessing, then addAlert for each alert. The worker drains all queued alerts at
 * once, dumps each through AlertDumper and hands the batch to AlertActionProcessor on a thread
 * pool. stopProcessing only raises a flag; the worker exits once the queue is empty, flushing the
 * indexer and setting the flag that isProcessCompleted reports.
 */
package com.zoho.za.ueba.server.alert.processmanager;

import com.zoho.za.ueba.common.api.log.LogWriter;
import com.zoho.za.ueba.server.alert.alertaction.AlertActionProcessor;
import com.zoho.za.ueba.server.general.SingletonThreadPool;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

public class AlertProcessor {

	private ArrayBlockingQueue<AlertMap> alertQueue;
	private AtomicBoolean isAlertProcessorCompleted = new AtomicBoolean(false);
	private AtomicBoolean stopSignal = new AtomicBoolean(false);
	private static volatile AlertProcessor instance = null;

	public static AlertProcessor getInstance() {
		if (instance == null) {
			instance = new AlertProcessor();
		}
		return instance;
	}

	private AlertProcessor() {
		// Macros are loaded once, on the first getInstance call.
		AlertUtil.populateAlertMacros();
	}
	
	public void init() {
		LogWriter.ALERT.info("AlertProcessor initiated");
		this.stopSignal.set(false);
		// A capacity of 1000 makes addAlert block when the worker falls behind. Each init creates
		// a new queue, dropping anything left from an earlier run.
		this.alertQueue = new ArrayBlockingQueue<>(1000);
		AlertDumper.init();
	}
	
	public void startProcessing() {
		LogWriter.ALERT.info("AlertProcessor startProcessing");
		isAlertProcessorCompleted.set(false);
			new Thread(() -> {
				SingletonThreadPool threadPool = SingletonThreadPool.getInstance("AlertActionProcessor",1);
				while (true) {
					if (!alertQueue.isEmpty()) {
						List<AlertMap> alertMapList = new ArrayList<>();
						// drainTo takes everything queued at that moment, so one batch can hold up
						// to 1000 alerts.
						alertQueue.drainTo(alertMapList);

						for (AlertMap alertMap : alertMapList) {
							AlertDumper.dump(alertMap);
						}
						// Actions are scheduled only after the whole batch is dumped, so each map
						// already carries its ALERT_ID and other dumped keys.
						AlertActionProcessor processor=new AlertActionProcessor(alertMapList);
						threadPool.runTask(processor);
					} 
					else if (stopSignal.get()) {
						// stop only once the queue has been drained
						AlertDumper.flushBulkProcessor();
						isAlertProcessorCompleted.set(true);
						LogWriter.ALERT.log(Level.INFO, "AlertProcessor completed. Dumped Alerts count : {0}",
								AlertDumper.dumpedAlertsCount.getAndSet(0));
						break;
					} else {
						try {
							// While idle, the loop polls every 100 ms instead of blocking on the
							// queue, so the stop flag is seen promptly.
							Thread.sleep(100);
						} catch (Exception e) {
							LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
						}
					}
				}
			}).start();
	}


	public void addAlert(AlertMap alertMap) {
		try {
			// Blocks while the queue is full. If interrupted, or called when no queue exists, the
			// exception is logged and the alert is dropped.
			this.alertQueue.put(alertMap);
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	public void stopProcessing() {
		this.stopSignal.set(true);
	}

	public boolean isProcessCompleted() {
		return this.isAlertProcessorCompleted.get();
	}
	
	public void destroy() {
		// The worker reads the queue on every pass, so call this only after isProcessCompleted
		// returns true.
		alertQueue=null;	
	}
}
