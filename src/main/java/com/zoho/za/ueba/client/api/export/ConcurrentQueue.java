package com.zoho.za.ueba.client.api.export;

/**
 * A queue shared between the threads that add work and the worker threads that take it.
 */
public interface ConcurrentQueue<T>
{
	/**
	 * Adds the item at the tail; false when the queue refuses it.
	 */
	public boolean add(T item);

	/**
	 * Removes and returns the head, waiting until there is one.
	 */
	public T take() throws InterruptedException;

	/**
	 * size and isEmpty are snapshots; another thread may change the queue right after they return.
	 */
	public int size();

	public boolean isEmpty();
}
