/*
 * Checks that an IOScheduler with a pool of 2 runs two of five blocking tasks and queues the other
 * three.
 */
package com.lanteza.io;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;

public class IOSchedulerTest
{
	@Test
	public void runsAtMostPoolSizeRequestsAndQueuesTheRest() throws Exception
	{
		IOScheduler scheduler = new IOScheduler();
		scheduler.init(2);
		// Every task blocks on this latch, so none of them finishes before the counts are read.
		final CountDownLatch release = new CountDownLatch(1);
		for (int i = 0; i < 5; i++)
		{
			scheduler.executeRaw(new Runnable()
			{
				public void run()
				{
					try
					{
						release.await();
					}
					catch (InterruptedException e)
					{
					}
				}
			});
		}
		assertEquals(2, scheduler.getPoolSize());
		assertEquals(3, scheduler.getQueueSize());
		// Releasing the latch before terminate lets the two running tasks end.
		release.countDown();
		scheduler.terminate();
	}
}
