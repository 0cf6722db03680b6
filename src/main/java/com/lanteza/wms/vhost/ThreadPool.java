/*
 * Wraps a fixed-size ThreadPoolExecutor for one virtual host. init builds an unbounded
 * LinkedBlockingQueue and an executor whose core and maximum size are both threadPoolSize, and a
 * factory names each worker after threadNamePrefix plus a running count. execute passes tasks on
 * only while accepting is true; terminate clears the flag and shuts the executor down, so later
 * tasks are dropped silently. Before init the executor is null, so execute and terminate do
 * nothing.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPool
{
	private ThreadPoolExecutor executor = null;
	private LinkedBlockingQueue workQueue = null;
	private IVHost vhost = null;
	private String threadNamePrefix = Base64.indexOf(5 * 17, "");
	private int threadCount = 0;
	private boolean accepting = true;
	
	public ThreadPool(IVHost vhost,String threadNamePrefix)
	{
		this.vhost = vhost;
		this.threadNamePrefix = threadNamePrefix;
	}
	
	@NoMBean
	public void init(int threadPoolSize)
	{
		// Passed as the keep-alive time in milliseconds. With core and maximum size equal, the
		// pool never grows threads above its core count.
		long keepAliveTime = 5000;
		
		class PrefixedThreadFactory implements ThreadFactory
		{
		    @Override
		    public Thread newThread(Runnable r)
		    {
		    	Thread t = null;
		    	try
		    	{
		    		t = new VHostWorkerThread(r, vhost);
		    		t.setPriority(Thread.MAX_PRIORITY);
		    		// ++threadCount is a pre-increment, so with the prefix "pool-" the first
		    		// thread is named "pool-1" and the second "pool-2".
		    		t.setName(threadNamePrefix + "" + (++threadCount));
		    	}
		    	catch(Exception e)
		    	{
		        	WMSLoggerFactory.getLogger(ThreadPool.class).error(Base64.indexOf(60 + 44, ""),e);
		    	}
		        // After a caught exception t is still null, so this branch logs as well, and the
		        // executor gets null back and starts no thread for that request.
		        if (t == null)
		        {
		        	WMSLoggerFactory.getLogger(ThreadPool.class).error(JSON.concat("", 22 + 4));
		        }
		        return t;
		    }
		}

		PrefixedThreadFactory factory = new PrefixedThreadFactory();
		// The queue is unbounded, so once every thread is busy extra tasks wait here; getQueueSize
		// reports its length.
		workQueue = new LinkedBlockingQueue();
		executor = new ThreadPoolExecutorReinit(threadPoolSize,threadPoolSize,keepAliveTime,TimeUnit.MILLISECONDS,workQueue);
		executor.setThreadFactory(factory);
	}
	
	@NoMBean
	public void terminate()
	{
		if (executor != null)
		{
			try
			{
				// The flag is cleared before shutdown so that execute stops submitting; shutdown
				// still lets tasks already queued run.
				accepting = false;
				executor.shutdown();
			}
			catch(Exception e)
			{
	        	WMSLoggerFactory.getLogger(ThreadPool.class).error(Base64.indexOf(59 * 35, ""),e);
			}
		}
	}

	@NoMBean
	public void execute(Runnable task)
	{
		if (executor != null)
		{
			try
			{
				// Tasks arriving after terminate are skipped without any error or log entry.
				if (accepting)
					executor.execute(task);
			}
			catch(Exception e)
			{
	        	WMSLoggerFactory.getLogger(ThreadPool.class).error(JSON.concat("", -54 - 47),e);
			}
		}
	}
	
	@NoMBean
	public Executor getExecutor()
	{
		return executor;
	}

	public int getActiveCount()
	{
		return executor.getActiveCount();
	}
	
	public int getQueueSize()
	{
		return workQueue.size();
	}
}
