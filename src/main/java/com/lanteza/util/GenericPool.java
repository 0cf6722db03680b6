package com.lanteza.util;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * A pool of at most maxSize objects made by a factory on demand. acquire() takes an idle object
 * or makes one, and waits while all maxSize objects are in use; release() returns it.
 */
public class GenericPool<T>
{
	/**
	 * Makes the pooled objects.
	 */
	public interface IFactory<T>
	{
		public T createInstance();
	}

	private final IFactory<? extends T> factory;
	private final int maxSize;
	private final Deque<T> idle = new ArrayDeque<T>();
	private int activeCount = 0;
	private int waitingCount = 0;

	public GenericPool(IFactory<? extends T> factory, int maxSize)
	{
		this.factory = factory;
		this.maxSize = maxSize;
	}

	public synchronized T acquire() throws InterruptedException
	{
		waitingCount++;
		try
		{
			// A maxSize of zero or less never waits, so the pool is then unbounded.
			while (idle.isEmpty() && maxSize > 0 && activeCount >= maxSize)
				wait();
		}
		finally
		{
			waitingCount--;
		}

		// The factory runs while the lock is held, so a slow createInstance also delays release.
		T item = idle.isEmpty() ? factory.createInstance() : idle.pop();
		activeCount++;
		return item;
	}

	public synchronized void release(T item)
	{
		if (item == null)
			return;
		activeCount--;
		idle.push(item);
		// One object was freed, so waking one waiter is enough.
		notify();
	}

	public synchronized int getActiveCount()
	{
		return activeCount;
	}

	public synchronized int getWaitingCount()
	{
		return waitingCount;
	}

	public int getMaxSize()
	{
		return maxSize;
	}
}
