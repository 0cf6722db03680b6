/*
 * handleMessage queues a message and submits run to the executor only when no run is pending, so
 * at most one run drains the queue at a time; run sends until the queue is empty. The queue keeps
 * the caller's array, not a copy, until the message is sent.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.LinkedList;
import java.util.concurrent.Executor;

/**
 * Sends queued datagrams on an executor, one at a time and in the order they were queued.
 */
public class UDPSender implements Runnable
{
	class SendMessage
	{
		IUDPSender sender = null;
		byte[] buffer = null;
		int offset = 0;
		int len = 0;

		SendMessage(IUDPSender sender, byte[] buffer, int offset, int len)
		{
			this.sender = sender;
			this.buffer = buffer;
			this.offset = offset;
			this.len = len;
		}
	}

	private Executor executor = null;
	private LinkedList<SendMessage> messages = new LinkedList<SendMessage>();
	private boolean scheduled = false;

	public UDPSender(Executor executor)
	{
		this.executor = executor;
	}

	public void handleMessage(IUDPSender sender, byte[] buffer, int offset, int len)
	{
		boolean schedule = false;
		synchronized (this)
		{
			messages.add(new SendMessage(sender, buffer, offset, len));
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
			SendMessage message = null;
			synchronized (this)
			{
				message = messages.poll();
				if (message == null)
				{
					// Cleared under the same lock that handleMessage checks, so a message queued
					// at this moment is either polled by this run or schedules a new one.
					scheduled = false;
					break;
				}
			}
			try
			{
				message.sender.handleSendMessage(message.buffer, message.offset, message.len);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(UDPSender.class).error("UDPSender.run: ", e);
			}
		}
	}
}
