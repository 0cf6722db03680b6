/*
 * Serializes delivery. handleMessage queues a datagram and schedules this runner on the executor
 * only if no run is pending, and run drains the queue until it is empty. The scheduled flag is
 * cleared under the same lock as the poll, so a message added at the same time is either taken by
 * the loop or schedules a new run. With no executor, the handler is called inline on the caller's
 * thread.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.SocketAddress;
import java.util.LinkedList;
import java.util.concurrent.Executor;

import org.apache.mina.common.ByteBuffer;

/**
 * Hands received datagrams to their message handler on an executor, one at a time and in the
 * order they were received.
 */
public class UDPRunner implements Runnable
{
	class UDPMessage
	{
		SocketAddress socketAddr = null;
		IUDPMessageHandler handler = null;
		ByteBuffer buffer = null;

		UDPMessage(SocketAddress socketAddr, IUDPMessageHandler handler, ByteBuffer buffer)
		{
			this.socketAddr = socketAddr;
			this.handler = handler;
			this.buffer = buffer;
		}
	}

	private Executor executor = null;
	private LinkedList<UDPMessage> messages = new LinkedList<UDPMessage>();
	/**
	 * True from the moment a run is submitted until run finds the queue empty; guarded by this.
	 */
	private boolean scheduled = false;

	public void setExecutor(Executor executor)
	{
		this.executor = executor;
	}

	public void handleMessage(SocketAddress socketAddr, IUDPMessageHandler handler, ByteBuffer buffer)
	{
		if (executor == null)
		{
			handler.handleMessage(socketAddr, buffer);
			return;
		}

		boolean schedule = false;
		synchronized (this)
		{
			messages.add(new UDPMessage(socketAddr, handler, buffer));
			if (!scheduled)
			{
				scheduled = true;
				schedule = true;
			}
		}
		if (schedule)
			executor.execute(this);
	}

	@Override
	public void run()
	{
		while (true)
		{
			UDPMessage message = null;
			synchronized (this)
			{
				message = messages.poll();
				if (message == null)
				{
					scheduled = false;
					break;
				}
			}
			// Called outside the lock so a slow handler does not block threads queuing new
			// datagrams; an exception is logged and the loop goes on to the next message.
			try
			{
				message.handler.handleMessage(message.socketAddr, message.buffer);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(UDPRunner.class).error("UDPRunner.run: ", e);
			}
		}
	}
}
