/*
 * Delivers the datagrams of one multicast group to its handler one at a time, in arrival order.
 * handleMessage queues each message and submits this object to the executor only when no drain is
 * already pending. run then empties the queue, calling the handler outside the lock. The scheduled
 * flag, guarded by the instance lock, keeps at most one drain per group running.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class RTPMulticastGroup implements Runnable
{		
	class MulticastMessage
	{
		public SocketAddress socketAddr = null;
		public Object message = null;
		
		public MulticastMessage(SocketAddress socketAddr, Object message)
		{
			this.socketAddr = socketAddr;
			this.message = message;
		}
	}
	
	private String ipAddress = null;
	private int port = 0;
	private long packetCount = 0;
	private IUDPMessageHandler handler = null;
	private boolean scheduled = false;
	private List<MulticastMessage> messages = new ArrayList<MulticastMessage>();
	
	public RTPMulticastGroup(String ipAddress, int port, IUDPMessageHandler handler)
	{
		this.ipAddress = ipAddress;
		this.port = port;
		this.handler = handler;
	}
	
	public long incPacketCount()
	{
		return ++packetCount;
	}
	
	public String getIpAddress()
	{
		return ipAddress;
	}
	
	public IUDPMessageHandler getHandler()
	{
		return handler;
	}
	
	public synchronized void handleMessage(Executor executor, SocketAddress socketAddr, Object message)
	{
		messages.add(new MulticastMessage(socketAddr, message));
		if (scheduled == false)
		{
			executor.execute(this);
			scheduled = true;
		}
	}

	@Override
	public void run()
	{
		while(true)
		{
			MulticastMessage message = null;
			synchronized(this)
			{
				if (messages.size() > 0)
				{
					message = messages.remove(0);
				}
				else
				{
					// The flag is cleared under the same lock that found the queue empty, so any
					// message added after this point schedules a fresh drain instead of being left
					// in the queue.
					scheduled = false;
					break;
				}
			}
			if (message != null)
				handler.handleMessage(message.socketAddr, message.message);			
		}
	}


	
}
