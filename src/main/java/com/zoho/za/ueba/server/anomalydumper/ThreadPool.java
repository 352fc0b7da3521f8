/*
 * Wraps a fixed-size executor for the dumper's processors. runTask submits a task after installing
 * a rejection handler that blocks by putting the task straight into the executor's work queue.
 * shutDown stops new tasks while queued ones still run.
 */
package com.zoho.za.ueba.server.anomalydumper;

import com.zoho.za.ueba.common.api.log.LogWriter;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class ThreadPool
{

	private ExecutorService executorService;

	public ThreadPool(int threadCount)
	{
		executorService = Executors.newFixedThreadPool(threadCount);
	}

	/**
	 * Reinstalls the same handler on every call under the instance lock before executing.
	 * Submission errors are logged, not thrown.
	 */
	public synchronized void runTask(Runnable task)
	{
		try
		{
			((ThreadPoolExecutor) executorService).setRejectedExecutionHandler((r, executor) -> {
				try
				{
					executor.getQueue().put(r); // keeping a thread waiting for a vacant thread pool slot.
				} 
				catch (InterruptedException e)
				{
					LogWriter.EXCEPTION.severe("Exception Stack Trace : " + LogWriter.getStackTrace(e));
				}
			});
			executorService.execute(task);
		}
		catch (Exception ex)
		{
			LogWriter.EXCEPTION.severe("Exception Stack Trace : " + LogWriter.getStackTrace(ex));
		}

	}

	/**
	 * Counts only tasks waiting in the work queue, not those already running.
	 */
	public synchronized int getQueueSize()
	{
		BlockingQueue<Runnable> queue = ((ThreadPoolExecutor) executorService).getQueue();
		return queue.size();
	}

	public void shutDown()
	{
		executorService.shutdown();
	}

	public boolean isTerminated()
	{
		return executorService.isTerminated();
	}

}
