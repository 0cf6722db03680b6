package org.apache.mina.common.support;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.transport.socket.nio.FastMinaMessage;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;
import org.junit.Test;

public class WriteListenerFilterTest
{
	@Test(timeout = 10000)
	public void fastMinaMessageGoesOutAsItsBuffersAndListenerSeesTheWholeWrite() throws Exception
	{
		final AtomicLong queuedId = new AtomicLong(-1);
		final AtomicLong writtenBytes = new AtomicLong(0);
		final AtomicLong completedId = new AtomicLong(-1);
		final AtomicLong completedClientId = new AtomicLong(-1);
		final AtomicLong firstIdAfterComplete = new AtomicLong(0);
		final CountDownLatch complete = new CountDownLatch(1);

		final IWriteListener listener = new IWriteListener()
		{
			public void onQueWriteRequest(IoFilter.WriteRequest writeRequest)
			{
				queuedId.set(WriteListenerFilter.getWriteId(writeRequest));
				WriteListenerFilter.setClientId(writeRequest, 7);
			}

			public void onWriteWriteRequest(IoFilter.WriteRequest writeRequest, long messageSize)
			{
				writtenBytes.addAndGet(messageSize);
			}

			public void onCompleteWriteRequest(IoFilter.WriteRequest writeRequest)
			{
				completedId.set(WriteListenerFilter.getWriteId(writeRequest));
				completedClientId.set(WriteListenerFilter.getClientId(writeRequest));
				complete.countDown();
			}
		};

		int port;
		ServerSocket probe = new ServerSocket(0);
		port = probe.getLocalPort();
		probe.close();

		final IoSession[] sessions = new IoSession[1];
		SocketAcceptor acceptor = new SocketAcceptor();
		SocketAcceptorConfig config = new SocketAcceptorConfig();
		config.setThreadModel(ThreadModel.MANUAL);
		config.getFilterChain().addLast(WriteListenerFilter.NAME, new WriteListenerFilter());
		InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
		acceptor.bind(address, new IoHandlerAdapter()
		{
			public void sessionOpened(IoSession session)
			{
				sessions[0] = session;
				WriteListenerFilter.addWriteListener(session, listener);
				WriteListenerFilter.addWriteListener(session, listener);
				session.write(new FastMinaMessage(Arrays.asList(ByteBuffer.wrap(new byte[] {1, 2}), ByteBuffer.wrap(new byte[] {3, 4, 5})), 5));
			}
		}, config);

		Socket socket = new Socket("127.0.0.1", port);
		try
		{
			byte[] received = new byte[5];
			new DataInputStream(socket.getInputStream()).readFully(received);
			assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, received);
			assertTrue(complete.await(5, TimeUnit.SECONDS));
			firstIdAfterComplete.set(WriteListenerFilter.getFirstWriteRequestId(sessions[0]));
		}
		finally
		{
			socket.close();
			acceptor.unbindAll();
		}

		assertTrue(queuedId.get() > 0);
		assertEquals(queuedId.get(), completedId.get());
		assertEquals(7, completedClientId.get());
		assertEquals(5, writtenBytes.get());
		assertEquals(-1, firstIdAfterComplete.get());
	}
}
