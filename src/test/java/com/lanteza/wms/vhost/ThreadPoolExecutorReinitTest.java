package com.lanteza.wms.vhost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ThreadPoolExecutorReinitTest
{
	static class ClearThread extends Thread implements IWorkerThreadClear
	{
		final AtomicInteger clears;
		final CountDownLatch cleared;

		ClearThread(Runnable r, AtomicInteger clears, CountDownLatch cleared)
		{
			super(r);
			this.clears = clears;
			this.cleared = cleared;
			setUncaughtExceptionHandler((thread, e) -> {});
		}

		public void clear()
		{
			clears.incrementAndGet();
			cleared.countDown();
		}
	}

	@Test
	public void workerContextIsClearedAfterEachTask() throws Exception
	{
		AtomicInteger clears = new AtomicInteger();
		CountDownLatch cleared = new CountDownLatch(2);
		ThreadPoolExecutorReinit executor = new ThreadPoolExecutorReinit(1, 1, 1000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
		executor.setThreadFactory(r -> new ClearThread(r, clears, cleared));
		try
		{
			executor.execute(() -> {});
			executor.execute(() -> { throw new IllegalStateException("task failure"); });
			assertTrue(cleared.await(5, TimeUnit.SECONDS));
			assertEquals(2, clears.get());
		}
		finally
		{
			executor.shutdownNow();
		}
	}
}
