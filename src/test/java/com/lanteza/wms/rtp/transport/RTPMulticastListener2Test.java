/*
 * Binds a multicast listener to a free local port for a group address and sends a plain datagram
 * to that port over loopback. It then checks that the group's handler receives the message as a
 * MINA ByteBuffer holding the three bytes sent. The handler runs on the listener side and passes
 * messages to the test thread through a blocking queue.
 */
package com.lanteza.wms.rtp.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

public class RTPMulticastListener2Test
{
	@Test(timeout = 20000)
	public void datagramOnTheBoundPortReachesTheGroupsHandler() throws Exception
	{
		// A blocking queue lets the test thread wait, with a timeout, for a handler call made on
		// another thread.
		final LinkedBlockingQueue<Object> received = new LinkedBlockingQueue<Object>();
		IUDPMessageHandler handler = new IUDPMessageHandler()
		{
			public void sessionOpened(IUDPTransportSession session) {}
			public void sessionClosed(IUDPTransportSession session) {}
			public void handleMessage(SocketAddress socketAddr, Object message)
			{
				received.add(message);
			}
		};

		int port;
		// Opening a server socket on port 0 and closing it at once borrows a port number from the
		// system, and the listener then reuses that number.
		try (ServerSocket free = new ServerSocket(0))
		{
			port = free.getLocalPort();
		}
		RTPUDPDatagramConfig config = new RTPUDPDatagramConfig();
		config.setReceiveBufferSize(65536);
		// Runnable::run as the executor runs each handed-off task directly on the calling thread.
		RTPMulticastListener2 listener = new RTPMulticastListener2(config, port, Runnable::run);
		listener.bind("239.255.36.72", handler);
		listener.start();
		try (DatagramSocket sender = new DatagramSocket())
		{
			byte[] msg = {1, 2, 3};
			sender.send(new DatagramPacket(msg, msg.length, InetAddress.getLoopbackAddress(), port));
			// The poll gives null after five seconds if nothing arrives, which fails the
			// instanceof check instead of blocking the test.
			Object message = received.poll(5, TimeUnit.SECONDS);
			assertTrue(message instanceof ByteBuffer);
			assertEquals(3, ((ByteBuffer)message).remaining());
		}
		finally
		{
			// The listener is stopped in finally so its thread ends even when an assertion fails;
			// the join is bounded to five seconds.
			listener.quit();
			listener.join(5000);
		}
	}
}
