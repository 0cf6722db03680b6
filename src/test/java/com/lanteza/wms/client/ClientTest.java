/*
 * Checks that request data added to a Client is kept in arrival order and handed out one item at a
 * time, with null once the queue is empty.
 */
package com.lanteza.wms.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.lanteza.wms.TestStubs;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

public class ClientTest
{
	@Test
	public void incomingDataIsQueuedInOrderForTheClientsWorker()
	{
		// the pool is not started, so the queued data waits for the worker
		IVHost vhost = TestStubs.stub(null, IVHost.class, "getThreadPool", new ThreadPool(null, "testClient"));
		Client client = new Client(vhost, 1);
		ByteBuffer first = ByteBuffer.allocate(4);
		ByteBuffer second = ByteBuffer.allocate(4);
		client.addRequestData(first, 4, 0, null);
		client.addRequestData(second, 4, 0, null);

		// Both buffers are still queued because no worker has taken them.
		assertEquals(2, client.getRequestDataSize());
		assertSame(first, client.getNextRequestData().getData());
		assertSame(second, client.getNextRequestData().getData());
		assertNull(client.getNextRequestData());
	}
}
