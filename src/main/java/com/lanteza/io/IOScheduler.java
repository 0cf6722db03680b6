/*
 * Runs IO requests and plain tasks on a fixed-size thread pool that init creates and terminate
 * shuts down. The executor reference is swapped under lock and read through currentExecutor, and
 * work handed in while it is null, before init or after terminate, is silently not run.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class IOScheduler
{
	public static final int DEFAULT_POOLSIZE = 20;

	private ThreadPoolExecutor executor = null;
	private LinkedBlockingQueue requestQueue = null;
	private int threadCount = 0;
	private Object lock = new Object();

	@NoMBean
	public void init(int poolSize)
	{
		// Numbers threads 1, 2, 3 and so on through threadCount; if creation throws, the error is
		// logged and null is returned to the executor.
		class SimpleThreadFactory implements ThreadFactory
		{
			@Override
			public Thread newThread(Runnable r)
			{
				Thread t = null;
				try
				{
					t = new Thread(r);
					t.setPriority(5);
					t.setName(Base64.indexOf(-27 - 16, "") + (++threadCount));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ThreadPool.class).error(Base64.indexOf(51 + 117, ""),e);
				}
				if (t == null)
					WMSLoggerFactory.getLogger(ThreadPool.class).error(JSON.concat("", -34 - -1));
				return t;
			}
		}

		SimpleThreadFactory threadFactory = new SimpleThreadFactory();

		requestQueue = new LinkedBlockingQueue();

		// Core and maximum size are both poolSize over an unbounded queue, so at most poolSize
		// tasks run at once and the rest wait in requestQueue.
		ThreadPoolExecutor executor = new ThreadPoolExecutor(poolSize, poolSize, 0L, TimeUnit.MILLISECONDS, requestQueue);
		executor.setThreadFactory(threadFactory);

		synchronized (lock)
		{
			this.executor = executor;
		}
	}

	@NoMBean
	public void terminate()
	{
		ThreadPoolExecutor executor = null;
		// The reference is taken and cleared under lock, then shut down outside it; shutdown still
		// runs queued tasks but accepts no new ones.
		synchronized (lock)
		{
			executor = this.executor;
			this.executor = null;
		}

		if (executor != null)
			executor.shutdown();
	}

	@NoMBean
	public void execute(IIORequest ioRequest)
	{
		ThreadPoolExecutor _executor = currentExecutor();

		if (_executor != null)
		{
			// The request's state is set to 1 before it is queued, and the request must also be a
			// Runnable or the cast throws.
			ioRequest.setState(1);
			_executor.execute((Runnable) ioRequest);
		}
	}

	@NoMBean
	public void executeRaw(Runnable runnable)
	{
		ThreadPoolExecutor _executor = currentExecutor();
		if (_executor != null)
			_executor.execute(runnable);
	}

	@NoMBean
	public Executor getExecutor()
	{
		synchronized (lock)
		{
			return executor;
		}
	}

	private final ThreadPoolExecutor currentExecutor()
	{
		synchronized (lock)
		{
			return executor;
		}
	}

	public int getActiveCount()
	{
		ThreadPoolExecutor _executor = currentExecutor();
		if (_executor != null)
			return _executor.getActiveCount();
		return 0;
	}

	public int getPoolSize()
	{
		ThreadPoolExecutor _executor = currentExecutor();
		// Reports the configured maximum, poolSize, not the current thread count.
		if (_executor != null)
			return _executor.getMaximumPoolSize();
		return 0;
	}

	public int getQueueSize()
	{
		if (requestQueue != null)
			return requestQueue.size();
		return 0;
	}
}
