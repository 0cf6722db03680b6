package com.lanteza.wms.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread factory for the server's executors: threads are named after the given prefix plus a
 * running number, and get the given priority and daemon flag.
 */
public class WmsThreadFactory implements ThreadFactory
{
	private final String namePrefix;
	private final int priority;
	private final boolean daemon;
	private final AtomicInteger threadCount = new AtomicInteger();

	public WmsThreadFactory(String namePrefix, int priority, boolean daemon)
	{
		this.namePrefix = namePrefix;
		this.priority = priority;
		this.daemon = daemon;
	}

	@Override
	public Thread newThread(Runnable runnable)
	{
		// Numbering starts at 1 and is shared by every thread this factory makes. The
		// AtomicInteger keeps names unique when several executor threads are created at once.
		Thread thread = new Thread(runnable, namePrefix + threadCount.incrementAndGet());
		thread.setPriority(priority);
		thread.setDaemon(daemon);
		return thread;
	}
}
