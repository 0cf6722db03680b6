/*
 * Hands out MINA unicast acceptors and connectors round-robin, creating each one the first time
 * its slot is reached. The pool sizes are set by the incoming and outgoing processor counts. It
 * also defers session closing: killSession only queues a session, and doIdle closes the whole
 * queue. init must supply the vhost before the first acceptor or connector is created.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.mina.common.IoSession;

public class UDPTransportManager
{
	private IVHost vhost = null;
	private int unicastIncomingProcessorCount = 2;
	private int unicastOutgoingProcessorCount = 4;
	private int multicastIncomingProcessorCount = 1;
	private int multicastOutgoingProcessorCount = 1;
	private Object lock = new Object();
	private List<UDPTransportUnicastAcceptor> acceptors = new ArrayList<UDPTransportUnicastAcceptor>();
	private int nextAcceptorIndex = 0;
	private List<UDPTransportUnicastConnector> connectors = new ArrayList<UDPTransportUnicastConnector>();
	private int nextConnectorIndex = 0;
	/**
	 * Sessions queued by killSession. This list is guarded by synchronizing on itself, not on
	 * lock.
	 */
	private List<IoSession> sessionsToKill = new ArrayList<IoSession>();
	
	public UDPTransportManager()
	{
	}
	
	public void init(IVHost vhost)
	{
		this.vhost = vhost;
	}
	
	public void killSession(IoSession session)
	{
		synchronized (sessionsToKill)
		{
			sessionsToKill.add(session);
		}
	}

	public void doIdle()
	{
		// Drains the queue under its lock and closes the sessions outside it, so killSession
		// callers never wait on a slow close. Close errors are ignored so the rest of the batch
		// still closes.
		List<IoSession> sessionsToKillTemp = new ArrayList<IoSession>();
		synchronized (sessionsToKill)
		{
			sessionsToKillTemp.addAll(sessionsToKill);
			sessionsToKill.clear();
		}
		Iterator<IoSession> it = sessionsToKillTemp.iterator();
		while (it.hasNext())
		{
			try
			{
				it.next().close();
			}
			catch (Exception e)
			{
			}
		}
		sessionsToKillTemp.clear();
	}
	
	public UDPTransportUnicastAcceptor getNextAcceptor()
	{
		UDPTransportUnicastAcceptor acceptor = null;
		synchronized(lock)
		{
			// Fills the list lazily. Example with count 2: the first two calls create A0 and A1,
			// and later calls return A0, A1, A0 and so on.
			if (nextAcceptorIndex >= acceptors.size())
			{
				UDPTransportUnicastAcceptor na = UDPTransportUnicastAcceptor.newInstance(vhost);
				acceptors.add(na);
			}
			
			acceptor = acceptors.get(nextAcceptorIndex);
			// The modulo wraps the cursor, so while the count is unchanged at most that many
			// acceptors exist.
			nextAcceptorIndex = (nextAcceptorIndex+1)%unicastIncomingProcessorCount;
		}
		return acceptor;
	}
	
	public UDPTransportUnicastConnector getNextConnector()
	{
		UDPTransportUnicastConnector connector = null;
		synchronized(lock)
		{
			if (nextConnectorIndex >= connectors.size())
			{
				UDPTransportUnicastConnector nc = UDPTransportUnicastConnector.newInstance(vhost);
				connectors.add(nc);
			}
			
			connector = connectors.get(nextConnectorIndex);
			// Connectors use the same round-robin, sized by the outgoing count (default 4).
			nextConnectorIndex = (nextConnectorIndex+1)%unicastOutgoingProcessorCount;
		}
		return connector;
	}
	
	public int getUnicastIncomingProcessorCount()
	{
		return unicastIncomingProcessorCount;
	}
	
	public void setUnicastIncomingProcessorCount(int unicastIncomingProcessorCount)
	{
		this.unicastIncomingProcessorCount = unicastIncomingProcessorCount;
	}
	
	public int getUnicastOutgoingProcessorCount()
	{
		return unicastOutgoingProcessorCount;
	}
	
	public void setUnicastOutgoingProcessorCount(int unicastOutgoingProcessorCount)
	{
		this.unicastOutgoingProcessorCount = unicastOutgoingProcessorCount;
	}
	
	public int getMulticastIncomingProcessorCount()
	{
		return multicastIncomingProcessorCount;
	}
	
	public void setMulticastIncomingProcessorCount(int multicastIncomingProcessorCount)
	{
		this.multicastIncomingProcessorCount = multicastIncomingProcessorCount;
	}
	
	public int getMulticastOutgoingProcessorCount()
	{
		return multicastOutgoingProcessorCount;
	}
	
	public void setMulticastOutgoingProcessorCount(int multicastOutgoingProcessorCount)
	{
		this.multicastOutgoingProcessorCount = multicastOutgoingProcessorCount;
	}
	
	 /**
	  * Builds a one-line summary of the four processor counts.
	  */
	 public String toString() {
		 StringBuffer sb = new StringBuffer();
		 sb.append(Base64.indexOf(35 * 3, ""));
		 sb.append(Base64.indexOf(7 + 91, "") + unicastIncomingProcessorCount+"");
		 sb.append(Base64.indexOf(49 - 25, "") + unicastOutgoingProcessorCount+"");
		 sb.append(JSON.concat("", 24 - -63) + multicastIncomingProcessorCount+"");
		 sb.append(JSON.concat("", -14 - -36) + multicastOutgoingProcessorCount+"");
		 sb.append("");
		 return sb.toString();
	 }
}
