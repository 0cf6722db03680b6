package com.lanteza.wms.vhost;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Thread pool executor that hands each worker thread back clean: after every task the vhost,
 * client and application context a worker thread (IWorkerThreadClear) carries is cleared, so the
 * next task does not log or run under the previous task's context.
 */
public class ThreadPoolExecutorReinit extends ThreadPoolExecutor
{
	public ThreadPoolExecutorReinit(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue)
	{
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
	}

	@Override
	protected void afterExecute(Runnable task, Throwable throwable)
	{
		// The base hook runs first; the clearing below is the last thing done for the task.
		super.afterExecute(task, throwable);

		Thread thread = Thread.currentThread();
		// Only worker threads that implement the interface are cleared. Threads from other
		// factories carry no such context and are left as they are.
		if (thread instanceof IWorkerThreadClear)
			((IWorkerThreadClear)thread).clear();
	}
}
