package com.zoho.za.ueba.client.api.export;

import java.util.concurrent.BlockingDeque;

/**
 * A first-in first-out ConcurrentQueue over a blocking deque: items are added at the tail and
 * taken from the head.
 */
public class CommonQueueImpl<T> implements ConcurrentQueue<T>
{
	private final BlockingDeque<T> deque;

	public CommonQueueImpl(BlockingDeque<T> deque)
	{
		// A null deque is refused here, not on the first add.
		if (deque == null)
		{
			throw new IllegalArgumentException("The queue needs a deque");
		}
		this.deque = deque;
	}

	@Override
	public boolean add(T item)
	{
		// offerLast does not wait. On a full bounded deque it returns false and the item is not
		// queued.
		return this.deque.offerLast(item);
	}

	@Override
	public T take() throws InterruptedException
	{
		// Waits as long as the deque is empty.
		return this.deque.takeFirst();
	}

	@Override
	public int size()
	{
		return this.deque.size();
	}

	@Override
	public boolean isEmpty()
	{
		return this.deque.isEmpty();
	}
}
