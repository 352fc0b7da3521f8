package com.zoho.za.ueba.client.api.export;

import com.zoho.za.ueba.common.api.log.LogWriter;

import java.util.logging.Logger;

/**
 * Drains a ConcurrentQueue on worker threads: every thread made by start() takes items one at a
 * time and hands each to process, until the thread is interrupted. Several threads may be started
 * over one processor and queue; each item goes to exactly one of them. A failure in process is
 * logged and the thread goes on with the next item.
 */
public abstract class CommonQueueProcessor<T> implements Runnable
{
	private static final Logger LOGGER = Logger.getLogger(CommonQueueProcessor.class.getName());

	private final ConcurrentQueue<T> queue;

	public CommonQueueProcessor(final ConcurrentQueue<T> queue) throws IllegalArgumentException
	{
		if (queue == null)
		{
			throw new IllegalArgumentException("The processor needs a queue");
		}
		this.queue = queue;
	}

	/**
	 * Handles one item taken from the queue.
	 */
	public abstract void process(T item);

	/**
	 * Starts a new daemon worker thread over the queue and returns it.
	 */
	public Thread start()
	{
		Thread thread = new Thread(this);
		// Daemon, so workers that wait in take forever do not keep the JVM from exiting.
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	@Override
	public void run()
	{
		while (!Thread.currentThread().isInterrupted())
		{
			T item;
			try
			{
				item = this.queue.take();
			}
			catch (InterruptedException e)
			{
				LOGGER.info(Thread.currentThread().getName() + " stopped");
				Thread.currentThread().interrupt();
				return;
			}
			try
			{
				process(item);
			}
			catch (Throwable e)
			{
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			}
		}
	}
}
