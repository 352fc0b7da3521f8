package com.zoho.za.ueba.server.alert.processmanager;

import com.zoho.za.ueba.common.api.log.LogWriter;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Starts and stops the alert pipeline for one detection run: anomalies go through
 * AlertAnomalyProcessor, buffered cards through AlertCardParser, and the alerts of both through
 * AlertProcessor, which dumps them and runs their actions.
 */
public class AlertProcessorHandler {

	private static final AtomicBoolean IS_RUNNING = new AtomicBoolean(false);

	private AlertProcessorHandler() {
	}

	/**
	 * The alert processor is started before the anomaly processor, so no alert is added before
	 * its queue exists. A second call while running does nothing.
	 */
	public static synchronized void initiateAlertProcess() {
		if (IS_RUNNING.get()) {
			LogWriter.ALERT.info("AlertProcessorHandler alert process already running");
			return;
		}
		AlertProcessor alertProcessor = AlertProcessor.getInstance();
		// init comes before startProcessing, so the thread starts with its state ready.
		alertProcessor.init();
		alertProcessor.startProcessing();
		AlertAnomalyProcessor.getInstance().startProcessing();
		// The flag is set only after both processors have started. If a start throws, it stays
		// false and the next call tries again.
		IS_RUNNING.set(true);
		LogWriter.ALERT.info("AlertProcessorHandler alert process initiated");
	}

	/**
	 * Tests the cards buffered by the risk dump against the card profiles. Runs only while the
	 * alert processor is up, since the alerts found go to its queue.
	 */
	public static synchronized void doCardAlertProcess() {
		if (!IS_RUNNING.get()) {
			LogWriter.ALERT.info("AlertProcessorHandler card alerts skipped, alert process not running");
			return;
		}
		try {
			// Because the method is synchronized with stopAlertProcess, cards are never parsed
			// while the pipeline is stopping.
			AlertCardParser.parseCards();
		} catch (Exception e) {
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
		}
	}

	/**
	 * Drains the anomaly queue first, then lets the alert processor dump what is left and flush,
	 * and returns only when both have finished.
	 */
	public static synchronized void stopAlertProcess() {
		if (!IS_RUNNING.get()) {
			return;
		}
		// The anomaly processor is stopped first, since its parser feeds alerts into
		// AlertProcessor. Stopping AlertProcessor first would leave those alerts without a
		// consumer.
		AlertAnomalyProcessor.getInstance().stopProcessingAndWait();
		AlertProcessor alertProcessor = AlertProcessor.getInstance();
		alertProcessor.stopProcessing();
		while (!alertProcessor.isProcessCompleted()) {
			try {
				LogWriter.ALERT.info("Waiting for AlertProcessor to complete");
				Thread.sleep(300);
			} catch (InterruptedException e) {
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
				Thread.currentThread().interrupt();
				// On interrupt the wait ends, and the completion check below decides whether the
				// queue is dropped.
				break;
			}
		}
		// The queue is dropped only once the thread is done with it.
		if (alertProcessor.isProcessCompleted()) {
			alertProcessor.destroy();
		}
		// The flag is cleared even when the wait was interrupted.
		IS_RUNNING.set(false);
		LogWriter.ALERT.info("AlertProcessorHandler alert process stopped");
	}
}
