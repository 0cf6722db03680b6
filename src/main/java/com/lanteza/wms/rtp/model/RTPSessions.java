/*
 * Keeps a registry of RTP sessions for one virtual host, keyed by session id and guarded by
 * locking the map, plus a listener list guarded by locking that list. Session ids come from the
 * server's client id generator and go back to it when a session is removed. Create and destroy
 * notices go first to registered listeners, then to the application instance, then to its module
 * functions, in that order.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPSessions
{
	/**
	 * Keyed by session id, because addSession stores under getSessionId; getSession(streamName)
	 * finds a session only when the string passed is that id.
	 */
	private Map<String, RTPSession> sessions = new HashMap<String, RTPSession>();
	private IVHost vHost = null;
	private List<IRTPSessionNotify> sessionNotifiers = new ArrayList<IRTPSessionNotify>();

	public RTPSessions(IVHost vHost)
	{
		this.vHost = vHost;
	}
	
	public String getNextSessionId()
	{
		// Turns the numeric id into a decimal string, e.g. 42 becomes "42", which releaseSessionId
		// parses back.
		return Server.getInstance().getClientIdGenerator().getNextId()+"";
	}
	
	public List<String> getSessionIds()
	{
		List<String> l = new ArrayList<String>();
		synchronized(sessions)
		{
			l.addAll(sessions.keySet());
		}
		return l;
	}
	
	public void releaseSessionId(String sessionId)
	{
		int id = -1;
		try
		{
			id = Integer.parseInt(sessionId);
		}
		catch (Exception ex)
		{
		}
		// A string that fails to parse or gives a negative number, e.g. "abc" or "-1", leaves id
		// below zero, so nothing is released.
		if (id >= 0)
		{
			Server.getInstance().getClientIdGenerator().releaseId(id);
		}
	}

	public RTPSession getSession(String streamName)
	{
		RTPSession sss = null;
		synchronized(sessions)
		{
			sss = sessions.get(streamName);
		}
		return sss;
	}
	
	public RTPSession removeSession(String streamName)
	{
		RTPSession sss = null;
		synchronized(sessions)
		{
			sss = sessions.remove(streamName);
		}
		// Runs outside the lock and even when no session was stored under that id.
		releaseSessionId(streamName);
		return sss;
	}
	
	public RTPSession removeSession(RTPSession session)
	{
		RTPSession sss = null;
		synchronized(sessions)
		{
			sss = sessions.remove(session.getSessionId());
		}
		releaseSessionId(session.getSessionId());
		return sss;		
	}

	public RTPSession addSession(RTPSession session)
	{
		synchronized(sessions)
		{
			// Sets the registry's host on the session while holding the lock, before the session
			// is put in the map.
			session.setVHost(vHost);
			sessions.put(session.getSessionId(), session);
		}
		return session;
	}
	
	public IVHost getVHost()
	{
	    return vHost;
	}

	public void addSessionListener(IRTPSessionNotify sessionNotify)
	{
		synchronized(sessionNotifiers)
		{
			sessionNotifiers.add(sessionNotify);
		}
	}
	
	public void removeSessionListener(IRTPSessionNotify sessionNotify)
	{
		synchronized(sessionNotifiers)
		{
			sessionNotifiers.remove(sessionNotify);
		}
	}

	/**
	 * Each stage has its own try block, so an exception from one is logged and the later stages
	 * still run.
	 */
	public void notifySessionCreate(IApplicationInstance inst, RTPSession rtpSession)
	{
		try
		{
			notifySessionCreate(rtpSession);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(Base64.indexOf(754/131, ""), e);
		}

		try
		{
			inst.notifyRTPSessionCreate(rtpSession);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(Base64.indexOf(11 * 49, ""), e);
		}

		try
		{
			inst.getModFunctions().onRTPSessionCreate(rtpSession);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(JSON.concat("", 17* 27), e);
		}
	}

	/**
	 * Same three stages and failure handling as the create path, in the same order.
	 */
	public void notifySessionDestroy(IApplicationInstance inst, RTPSession rtpSession)
	{
		try
		{
			notifySessionDestroy(rtpSession);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(JSON.concat("", 49 + 118), e);
		}

		try
		{
			inst.notifyRTPSessionDestroy(rtpSession);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(Base64.indexOf(25 + 24, ""), e);
		}

		try
		{
			inst.getModFunctions().onRTPSessionDestroy(rtpSession);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(Base64.indexOf(55 * 37, ""), e);
		}
	}
	
	public void notifySessionCreate(RTPSession rtpSession)
	{
		ArrayList<IRTPSessionNotify> sessionNotifiers = null;
		synchronized(this.sessionNotifiers)
		{
			// Copies under the lock and loops over the copy outside it, so listeners can add or
			// remove themselves during a callback and the lock is not held while callbacks run.
			sessionNotifiers = new ArrayList<IRTPSessionNotify>(this.sessionNotifiers);
		}
		
		// An exception from one listener stops the later ones here; the two-argument overload
		// catches and logs it.
		for(IRTPSessionNotify sessionNotify : sessionNotifiers)
			sessionNotify.onRTPSessionCreate(rtpSession);
	}

	public void notifySessionDestroy(RTPSession rtpSession)
	{
		ArrayList<IRTPSessionNotify> sessionNotifiers = null;
		synchronized(this.sessionNotifiers)
		{
			sessionNotifiers = new ArrayList<IRTPSessionNotify>(this.sessionNotifiers);
		}
		
		for(IRTPSessionNotify sessionNotify : sessionNotifiers)
			sessionNotify.onRTPSessionDestroy(rtpSession);
	}

}
