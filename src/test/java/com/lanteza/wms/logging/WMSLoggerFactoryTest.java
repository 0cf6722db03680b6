/*
 * Checks that WMSLoggerFactory hands out one logger per name when several threads ask for a new
 * name at the same moment. For each of 500 names, 8 pool threads wait on a shared barrier and then
 * call getLoggerObj together. Every result, and one later lookup, must be the same object.
 */
package com.lanteza.wms.logging;

import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;
import org.junit.Test;

public class WMSLoggerFactoryTest
{
	@Test
	public void threadsAskingForTheSameNewLoggerAtOnceGetOneLogger() throws Exception
	{
		final WMSLoggerFactory factory = WMSLoggerFactory.getInstance();
		final int threads = 8;
		// A CyclicBarrier resets after each trip, so one barrier serves all 500 rounds. The pool
		// has as many threads as the barrier has parties; with fewer threads, the waiting tasks
		// would block forever.
		final CyclicBarrier start = new CyclicBarrier(threads);
		ExecutorService pool = Executors.newFixedThreadPool(threads);
		try
		{
			for (int n = 0; n < 500; n++)
			{
				final String name = "WMSLoggerFactoryTest" + n;
				// a plain log4j logger of that name exists already, so the factory wraps it in a logger of its own
				Logger.getLogger(name);
				List<Future<WMSLogger>> loggers = new ArrayList<Future<WMSLogger>>();
				for (int i = 0; i < threads; i++)
				{
					loggers.add(pool.submit(new Callable<WMSLogger>()
					{
						public WMSLogger call() throws Exception
						{
							start.await();
							return factory.getLoggerObj(name);
						}
					}));
				}
				WMSLogger logger = loggers.get(0).get();
				for (Future<WMSLogger> other : loggers)
					assertSame(name, logger, other.get());
				assertSame(name, logger, factory.getLoggerObj(name));
			}
		}
		finally
		{
			pool.shutdown();
		}
	}
}
