/*
 * Tracks the network sessions of one virtual host, each wrapped in a holder keyed by the session
 * object. A holder is created when the session is added; once notifySessionOpen names the
 * protocol, a matching idle notifier is registered with the vhost's idle workers, and it is
 * unregistered on removal. Sessions that never get a notifier show up in getUnidentifiedSessions.
 * The map is guarded by the instance lock, and the statistics methods copy the keys under that
 * lock and query the sessions outside it.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.JSON;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

public class VHostSessionMap
{
	private IVHost vhost = null;
	
	private Map<Object, VHostSessionHolder> sessionHolders = new HashMap<Object, VHostSessionHolder>();
	
	public VHostSessionMap(IVHost vhost)
	{
		this.vhost = vhost;
	}

	/**
	 * The session must be a BaseIoSession or the cast throws; startTime marks when the
	 * identification timeout starts counting.
	 */
	public synchronized void addSession(Object session)
	{
		VHostSessionHolder sessionHolder = new VHostSessionHolder();
		sessionHolder.session = (BaseIoSession)session;
		sessionHolder.vhost = this.vhost;
		sessionHolder.startTime = System.currentTimeMillis();
		sessionHolders.put(session, sessionHolder);
		
	}
	
	/**
	 * Returns the sessions with no idle notifier that are older than timeOutMS or have a negative
	 * startTime, or null rather than an empty list when there are none.
	 */
	public List<Object> getUnidentifiedSessions(int timeOutMS)
	{
		List<Object> unidentifiedSessions = null;	
		ArrayList<VHostSessionHolder> sessionHolderList = new ArrayList<VHostSessionHolder>();
		
		synchronized (this)
		{
			sessionHolderList.addAll(sessionHolders.values());
		}
		
		long now = System.currentTimeMillis();
		
	    for (VHostSessionHolder sessionHolder : sessionHolderList)
	    {
	    	if (sessionHolder.idleNotify != null)
	    		continue;
	    	
	    	// startTime is -1 after notifySessionOpen, so an opened session whose protocol got no
	    	// notifier is reported at once; otherwise, with timeout 10000, start 1000 and now
	    	// 12000, the age is 11000, which is past the limit.
	    	if (sessionHolder.startTime < 0 || now-sessionHolder.startTime > timeOutMS)
	    	{
	    		if (unidentifiedSessions == null)
	    			unidentifiedSessions = new ArrayList<Object>();
	    		
	    		unidentifiedSessions.add(sessionHolder.session);
	    	}
	    }
	    
		return unidentifiedSessions;		
	}
	
	public synchronized void removeSession(Object session)
	{
		VHostSessionHolder sessionHolder = sessionHolders.remove(session);
		if (sessionHolder != null && sessionHolder.idleNotify != null)
		{
			// Unregistering stops the idle workers from holding a notifier for a session that is
			// no longer tracked.
			vhost.getIdleWorkers().unregisterIdleClient(sessionHolder.idleNotify);
		}
	}
	
	public synchronized void notifySessionOpen(Object session, int protocol, IClient client)
	{
		VHostSessionHolder sessionHolder = sessionHolders.get(session);
		
		// Unknown sessions and sessions that already have a notifier are ignored, so a repeat call
		// changes nothing; a session whose protocol matched no case can be opened again.
		if (sessionHolder == null || sessionHolder.idleNotify != null)
			return;
		
		sessionHolder.startTime = -1;
		
		// Stays null for protocol ids that the switch does not list, and such sessions get no idle
		// checks.
		IIdleNotify idleNotify = null;
		
		// pick the idle handler that matches the session's protocol id
		switch(protocol)
		{
			case 1:
			case 4:
				idleNotify = new VHostSessionIdleRTMP(sessionHolder);
				break;
			case 3:
			case 32:
			case 33:
				idleNotify = new VHostSessionIdleHTTP(sessionHolder);
				break;
			case 17:
				idleNotify = new VHostSessionIdleNetConnection(sessionHolder);
				break;
			case 34:
			case 38:
				idleNotify = new VHostSessionIdleRTSP(sessionHolder);
				break;
			case 16:
				idleNotify = new VHostSessionIdleMediaCaster(sessionHolder);
				break;
			case 40:
				idleNotify = new VHostSessionIdleSIP(sessionHolder);
				break;
			case 37:
				idleNotify = new VHostSessionIdleHTTPStreamer(sessionHolder);
				break;
			case 49:
				idleNotify = new VHostSessionIdleWebRTC(sessionHolder);
				break;
		}
		
		synchronized (sessionHolder)
		{
			// The three fields are written together under the holder's lock; a client that is not
			// a Client makes this cast throw before any of them is set.
			sessionHolder.client = (Client)client;
			sessionHolder.protocol = protocol;
			sessionHolder.idleNotify = idleNotify;
		}

		if (idleNotify != null)
		{
			// The notifier is registered only after the holder is filled in, so its first tick
			// already sees the client and protocol.
			vhost.getIdleWorkers().registerIdleClient(idleNotify);
		}
	}

	public synchronized List<Object> getSessions()
	{
		return new ArrayList<Object>(sessionHolders.keySet());
	}
	
	/**
	 * Largest queued write byte count of any single session, or 0 when there are no sessions.
	 */
	public long getScheduledWriteMaxSessionBytes()
	{
		long maxBytes = 0;

		List<IoSession> sessions = null;		
		synchronized (this)
		{
			sessions = new ArrayList<IoSession>((java.util.Collection)sessionHolders.keySet());
		}
		
		if (sessions != null)
		{
			for(IoSession session:sessions)
			{
				int sbytes = session.getScheduledWriteBytes();
				if (sbytes > maxBytes)
					maxBytes = sbytes;
			}
		}
		
		return maxBytes;
	}
	
	/**
	 * Client id of the session with the most queued write bytes; a tie keeps the earlier session,
	 * and the result is 0 when nothing is queued or that session has no info attribute. For
	 * example, sessions with 100 and 300 bytes give the id of the 300-byte session.
	 */
	public int getScheduledWriteMaxSessionClientId()
	{
		int maxClientId = 0;
		long maxBytes = 0;

		List<IoSession> sessions = null;		
		synchronized (this)
		{
			sessions = new ArrayList<IoSession>((java.util.Collection)sessionHolders.keySet());
		}
		
		if (sessions != null)
		{
			for(IoSession session:sessions)
			{
				int sbytes = session.getScheduledWriteBytes();
				if (sbytes > maxBytes)
				{
					RtmpSessionInfo info = (RtmpSessionInfo)session.getAttribute(JSON.concat("",117+76));
					if (info != null)
						maxClientId = info.getClientId();
					else
						maxClientId = 0;
					maxBytes = sbytes;
				}
			}
		}
		
		return maxClientId;
	}
	
	public long getScheduledReadMaxSessionBytes()
	{
		long maxBytes = 0;

		List<IoSession> sessions = null;		
		synchronized (this)
		{
			sessions = new ArrayList<IoSession>((java.util.Collection)sessionHolders.keySet());
		}
		
		if (sessions != null)
		{
			for(IoSession session:sessions)
			{
				long rbytes = session.getScheduledWriteBytes();
				if (rbytes > maxBytes)
					maxBytes = rbytes;
			}
		}
		
		return maxBytes;
	}

	/**
	 * Counts the sessions that have at least one queued write request.
	 */
	public long getScheduledWriteSessions()
	{
        long count  = 0;

		List<IoSession> sessions = null;		
		synchronized (this)
		{
			sessions = new ArrayList<IoSession>((java.util.Collection)sessionHolders.keySet());
		}
		
		if (sessions != null)
		{
			for(IoSession session:sessions)
			{
				if (session.getScheduledWriteRequests() > 0)
					count++;
			}
		}
		
		return count;
	}

	public long getScheduledWriteRequests()
	{
        long count  = 0;

		List<IoSession> sessions = null;		
		synchronized (this)
		{
			sessions = new ArrayList<IoSession>((java.util.Collection)sessionHolders.keySet());
		}
		
		if (sessions != null)
		{
			// Each int is widened before it is added, so the total can exceed the int range
			// without wrapping.
			for(IoSession session:sessions)
				count += (long)session.getScheduledWriteRequests();
		}
		
		return count;
	}

	public long getScheduledWriteBytes()
	{
		long count = 0;

		List<IoSession> sessions = null;		
		synchronized (this)
		{
			sessions = new ArrayList<IoSession>((java.util.Collection)sessionHolders.keySet());
		}
		
		if (sessions != null)
		{
			for(IoSession session:sessions)
				count += (long)session.getScheduledWriteBytes();
		}
		
		return count;
	}

	public long getWaitingReadBytes()
	{
		long count = 0;

		List<IoSession> sessions = null;		
		synchronized (this)
		{
			sessions = new ArrayList<IoSession>((java.util.Collection)sessionHolders.keySet());
		}
		
		if (sessions != null)
		{
			for(IoSession session:sessions)
				count += (long)session.getScheduledWriteBytes();
		}
		
		return count;
	}

}
