package com.zoho.za.ueba.server.analytics.ml;

import com.zoho.za.ueba.common.api.log.LogWriter;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;

/**
 * Fixed pool that runs the analyze or training task of each query mapping; one pool serves one
 * scheduled run and is shut down when all its queries are submitted.
 */
public class MLThreadPool {

	private final ThreadPoolExecutor executorService;

	public MLThreadPool(int threadCount) {
		// The cast holds because newFixedThreadPool builds a ThreadPoolExecutor. getQueueInfo
		// needs its queue and counters.
		executorService = (ThreadPoolExecutor) Executors.newFixedThreadPool(threadCount);
	}

	public void runTask(Runnable task) {
		try {
			// After shutDown, execute throws RejectedExecutionException. Here that is only logged,
			// so the task is dropped without running.
			executorService.execute(task);
		} catch (Exception ex) {
			LogWriter.EXCEPTION.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
		}
	}

	/**
	 * Tasks already submitted still run; no new ones are accepted.
	 */
	public void shutDown() {
		executorService.shutdown();
	}

	/**
	 * True only after shutDown and once every submitted task has finished.
	 */
	public boolean isTerminated() {
		return executorService.isTerminated();
	}

	/**
	 * Progress of the pool for the wait log: tasks waiting, tasks running and tasks finished.
	 */
	public JSONObject getQueueInfo() {
		JSONObject queueInfo = new JSONObject();
		// The three counts are read one after another while tasks move, so they need not add up to
		// the number submitted.
		queueInfo.put("QUEUED", executorService.getQueue().size());
		queueInfo.put("ACTIVE", executorService.getActiveCount());
		queueInfo.put("COMPLETED", executorService.getCompletedTaskCount());
		return queueInfo;
	}
}
