package com.zoho.za.ueba.server.dump;

import com.zoho.za.ueba.common.api.log.LogWriter;

import java.util.LinkedList;
import java.util.List;

/**
 * Hands batches from a producer to one dump thread. Each entry is a list whose first element is
 * the writer to dump. The consumer loops on isEmpty, waitQueue and remove; the producer adds and,
 * when done, sets its stop flag and calls notifyQueue.
 */
public class DumpQueue
{
	/**
	 * Longest single wait in waitQueue. A notify that comes between the consumer's isEmpty check
	 * and its wait is not lost for longer than this.
	 */
	private static final long MAX_WAIT_MILLIS = 1000L;

	private final LinkedList<List<?>> queue = new LinkedList<>();

	/**
	 * Appends a batch and wakes a waiting consumer.
	 */
	public synchronized void add(List<?> batch)
	{
		// New batches go at the tail and remove takes from the head, so batches are dumped in
		// order of adding.
		queue.addLast(batch);
		notifyAll();
	}

	/**
	 * Takes the oldest batch, or null when the queue is empty.
	 */
	public synchronized List<?> remove()
	{
		// pollFirst gives null on an empty queue instead of throwing, so a consumer woken with
		// nothing queued just loops.
		return queue.pollFirst();
	}

	public synchronized boolean isEmpty()
	{
		return queue.isEmpty();
	}

	/**
	 * Blocks while the queue is empty until add or notifyQueue is called, or MAX_WAIT_MILLIS
	 * passes, so the caller can check its stop flag again. An interrupt ends the wait.
	 */
	public synchronized void waitQueue()
	{
		// This check holds the same lock as add, so a batch added before this point is seen and no
		// wait happens.
		if (!queue.isEmpty())
		{
			return;
		}
		try
		{
			// wait releases the lock while blocked, which lets add and notifyQueue run. It returns
			// when woken or after MAX_WAIT_MILLIS.
			wait(MAX_WAIT_MILLIS);
		}
		catch (InterruptedException e)
		{
			LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			// The interrupt flag is set again so the consumer's loop can see the interrupt after
			// this returns.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Wakes the consumer, e.g. after its stop flag was set.
	 */
	public synchronized void notifyQueue()
	{
		notifyAll();
	}
}
