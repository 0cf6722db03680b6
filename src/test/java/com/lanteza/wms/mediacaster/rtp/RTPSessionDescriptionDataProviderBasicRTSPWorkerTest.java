/*
 * Checks that one interleaved RTSP packet, split over two messages that arrive on two threads, is
 * read without errors. The test holds the worker's monitor while it starts both threads. It waits
 * for the first thread to block, then starts the second. The monitor is released only after the
 * second thread is also blocked or has finished.
 */
package com.lanteza.wms.mediacaster.rtp;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.TestStubs;
import com.lanteza.wms.application.IApplicationInstance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

public class RTPSessionDescriptionDataProviderBasicRTSPWorkerTest
{
	/**
	 * Anything thrown on the thread, errors included, is collected here, because a thread cannot
	 * fail the test by itself.
	 */
	private static Thread receive(RTPSessionDescriptionDataProviderBasicRTSPWorker worker, byte[] bytes, List<Throwable> failures)
	{
		return new Thread(() ->
		{
			try
			{
				worker.onMessage(null, ByteBuffer.wrap(bytes));
			}
			catch (Throwable t)
			{
				failures.add(t);
			}
		});
	}

	@Test
	public void testMessageArrivingWhileAnotherIsDecodedIsLeftToThatThread() throws Exception
	{
		RTPSessionDescriptionDataProviderBasicRTSPWorker worker = new RTPSessionDescriptionDataProviderBasicRTSPWorker(new RTPSessionDescriptionDataProviderBasic(), TestStubs.stub(null, IApplicationInstance.class), null);
		worker.setRTPRequestTransportMode(1);
		List<Throwable> failures = Collections.synchronizedList(new ArrayList<Throwable>());
		// one interleaved packet of 8 bytes that comes in two messages
		Thread first = receive(worker, new byte[] {0x24, 0, 0, 8, 1, 2, 3, 4}, failures);
		Thread second = receive(worker, new byte[] {5, 6, 7, 8}, failures);
		synchronized (worker)
		{
			first.start();
			while (first.getState() != Thread.State.BLOCKED)
				Thread.sleep(1);
			second.start();
			// TERMINATED is accepted too, since the second message may be handled without ever
			// waiting on the monitor.
			while (second.getState() != Thread.State.BLOCKED && second.getState() != Thread.State.TERMINATED)
				Thread.sleep(1);
		}
		first.join();
		second.join();
		// Comparing with an empty list puts any collected throwables into the failure message.
		assertEquals(new ArrayList<Throwable>(), failures);
	}
}
