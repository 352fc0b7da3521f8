package com.zoho.za.ueba.server.queue;

import com.zoho.za.ueba.common.api.log.LogWriter;

import java.util.ArrayList;
import java.util.List;

/**
 * Buffers the rows a directory sync reads and hands them to a popper in batches, on the caller's
 * thread: when the buffer reaches its capacity on insert, and once more for the rest when the
 * sync empties it.
 */
public class UEBASyncQueue<T>
{
	/**
	 * Receives each buffered row, in the order inserted. R is the type of the popper's own result,
	 * not used by the queue.
	 */
	public interface SyncQueuePopper<T, R>
	{
		/**
		 * Runs while the queue's lock is held, so a slow handler holds up every other insert and
		 * empty.
		 */
		public void queuePopHandler(T item);
	}

	private final int capacity;
	private List<T> queue;

	/**
	 * A capacity below 1 is taken as 1, so every insert pops at once.
	 */
	public UEBASyncQueue(int capacity)
	{
		this.capacity = Math.max(1, capacity);
		this.queue = new ArrayList<>(this.capacity);
	}

	/**
	 * Buffers the row; when the buffer is full, every buffered row is popped through the popper.
	 */
	public synchronized void insertSyncQueue(T item, SyncQueuePopper<T, ?> popper)
	{
		queue.add(item);
		// With capacity 3, the third insert pops rows 1 to 3 and leaves the buffer empty.
		if (queue.size() >= capacity)
		{
			popAll(popper);
		}
	}

	/**
	 * Pops every row still buffered, e.g. at the end of a sync.
	 */
	public synchronized void emptySyncQueue(SyncQueuePopper<T, ?> popper)
	{
		popAll(popper);
	}

	/**
	 * The buffer is replaced before popping, so rows inserted by the popper itself go to the next
	 * batch. A row whose handler throws is logged and the rest still pop.
	 */
	private void popAll(SyncQueuePopper<T, ?> popper)
	{
		if (queue.isEmpty())
		{
			return;
		}
		List<T> batch = queue;
		// A popper that inserts again re-enters the lock on the same thread. With capacity 1 that
		// pops the new row at once, nested inside this loop.
		queue = new ArrayList<>(capacity);
		for (T item : batch)
		{
			try
			{
				popper.queuePopHandler(item);
			}
			catch (Exception e)
			{
				LogWriter.EXCEPTION.severe(LogWriter.getStackTrace(e));
			}
		}
	}
}
