package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.RandomIdGenerator;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The HTTP streamer sessions of one virtual host, by session id. Sessions that time out or
 * become inactive are removed by checkTimeout (run by the HTTPStreamerContext idle worker and
 * the vhost watchdog) and shut down; sessions whose creation was notified get the matching
 * destroy notification.
 */
public class HTTPStreamerSessions
{
	private IVHost vhost = null;
	private Object lock = new Object();
	private Map<String, IHTTPStreamerSession> sessions = new HashMap<String, IHTTPStreamerSession>();
	private Map<String, String> httpOriginIds = new HashMap<String, String>();
	private Set<IHTTPStreamerSession> notifiedSessions = new HashSet<IHTTPStreamerSession>();
	/**
	 * Sessions displaced by addSession under the same id; removeSession no longer finds them in
	 * the map, so checkTimeout takes them from here.
	 */
	private List<IHTTPStreamerSession> replacedSessions = new ArrayList<IHTTPStreamerSession>();
	
	public HTTPStreamerSessions(IVHost vhost)
	{
		this.vhost = vhost;
	}
	
	/**
	 * The adapters hold this lock while they look up, create and validate sessions.
	 */
	public Object getLock()
	{
		return lock;
	}
	
	private RandomIdGenerator getIdGenerator()
	{
		return Server.getInstance().getClientIdGenerator();
	}
	
	/**
	 * Returns the requested id when it is a number not in use, otherwise a new random id.
	 */
	public String getNextSessionId(String sessionId)
	{
		RandomIdGenerator idGenerator = getIdGenerator();
		// Stays -1 for null, non-numeric, overflowing or non-positive input, and a non-positive
		// tryToGetId result is treated the same, so a new random id is used.
		int id = -1;
		if (sessionId != null)
		{
			try
			{
				// Trimmed so " 42" still matches; a parse failure leaves id at -1.
				int requestedId = Integer.parseInt(sessionId.trim());
				if (requestedId > 0)
					id = idGenerator.tryToGetId(requestedId);
			}
			catch (NumberFormatException e)
			{
			}
		}
		
		if (id <= 0)
			id = idGenerator.getNextId();
		
		return String.valueOf(id);
	}
	
	/**
	 * Maps an HTTP origin id (stream domain, protocol and dvr flag) to the session id that all
	 * requests from that origin share, assigning a new id the first time.
	 */
	public String httpOriginIdToSessionId(String httpOriginId)
	{
		synchronized(lock)
		{
			// An origin keeps its session id until removeSession drops the entry.
			String sessionId = httpOriginIds.get(httpOriginId);
			if (sessionId == null)
			{
				sessionId = getNextSessionId(null);
				httpOriginIds.put(httpOriginId, sessionId);
			}
			return sessionId;
		}
	}
	
	/**
	 * Returns the session with the given id; with checkTimeout a session that has already
	 * timed out (but is not yet removed) is not returned.
	 */
	public IHTTPStreamerSession getSession(String sessionId, boolean checkTimeout)
	{
		if (sessionId == null)
			return null;
		
		IHTTPStreamerSession httpSession = null;
		synchronized(lock)
		{
			// Only the lookup holds the lock; isTimeout runs outside it.
			httpSession = sessions.get(sessionId);
		}
		
		if (httpSession != null && checkTimeout && httpSession.isTimeout(System.currentTimeMillis()))
			httpSession = null;
		
		return httpSession;
	}
	
	/**
	 * Adds a session; a timed out session still held under the same id (an HTTP origin id
	 * reused before cleanup) is shut down by the next checkTimeout.
	 */
	public void addSession(IHTTPStreamerSession httpSession)
	{
		synchronized(lock)
		{
			IHTTPStreamerSession previous = sessions.put(httpSession.getSessionId(), httpSession);
			// Re-adding the same object does not queue it for shutdown.
			if (previous != null && previous != httpSession)
				replacedSessions.add(previous);
		}
	}
	
	public IHTTPStreamerSession removeSession(IHTTPStreamerSession httpSession)
	{
		IHTTPStreamerSession removed = null;
		String sessionId = httpSession.getSessionId();
		synchronized(lock)
		{
			// Identity check, so removing a replaced session leaves its successor under the same
			// id in place and does not release the id the successor still uses.
			if (sessions.get(sessionId) == httpSession)
			{
				removed = sessions.remove(sessionId);
				
				// Every origin mapped to this id is dropped, so its next request gets a new id.
				Iterator<Map.Entry<String, String>> it = httpOriginIds.entrySet().iterator();
				while(it.hasNext())
				{
					if (it.next().getValue().equals(sessionId))
						it.remove();
				}
			}
		}
		
		if (removed != null)
			releaseSessionId(sessionId);
		
		return removed;
	}
	
	private void releaseSessionId(String sessionId)
	{
		try
		{
			// A non-numeric id fails to parse and is not released.
			getIdGenerator().releaseId(Integer.parseInt(sessionId));
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Called once a created session is validated; only such sessions are notified on destroy.
	 */
	public void notifySessionCreate(IHTTPStreamerSession httpSession)
	{
		synchronized(lock)
		{
			notifiedSessions.add(httpSession);
		}
	}
	
	public void notifySessionDestroy(IHTTPStreamerSession httpSession)
	{
		synchronized(lock)
		{
			// Only sessions recorded by notifySessionCreate are notified, and at most once, since
			// a second remove returns false.
			if (!notifiedSessions.remove(httpSession))
				return;
		}
		
		IApplicationInstance appInstance = httpSession.getAppInstance();
		if (appInstance != null)
		{
			// Each listener has its own try so a failure does not skip the rest.
			try
			{
				appInstance.notifyHTTPSessionDestroy(httpSession);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error("HTTPStreamerSessions.notifySessionDestroy[appInstance]: ", e);
			}
			
			try
			{
				appInstance.getModFunctions().onHTTPSessionDestroy(httpSession);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error("HTTPStreamerSessions.notifySessionDestroy[modules]: ", e);
			}
		}
		
		if (httpSession instanceof IHTTPSessionNotify)
		{
			try
			{
				((IHTTPSessionNotify)httpSession).notifyHTTPSessionDestroy(appInstance, httpSession);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error("HTTPStreamerSessions.notifySessionDestroy[session]: ", e);
			}
		}
	}
	
	/**
	 * Removes and shuts down the sessions that have timed out or were made inactive.
	 */
	public void checkTimeout(long curTime)
	{
		// Expired sessions are collected and removed under the lock; notification and full
		// shutdown run after it is released.
		List<IHTTPStreamerSession> expired = null;
		synchronized(lock)
		{
			// The map is not changed during this loop; removal happens below from the collected
			// list.
			for(IHTTPStreamerSession httpSession : sessions.values())
			{
				if (!httpSession.isActive() || httpSession.isTimeout(curTime))
				{
					if (expired == null)
						expired = new ArrayList<IHTTPStreamerSession>();
					expired.add(httpSession);
				}
			}
			
			if (!replacedSessions.isEmpty())
			{
				if (expired == null)
					expired = new ArrayList<IHTTPStreamerSession>();
				expired.addAll(replacedSessions);
				replacedSessions.clear();
			}
			
			if (expired != null)
			{
				for(IHTTPStreamerSession httpSession : expired)
				{
					// Re-enters the same monitor. For a replaced session this does nothing,
					// because the map holds its successor.
					removeSession(httpSession);
					if (httpSession instanceof HTTPStreamerSessionBase)
						((HTTPStreamerSessionBase)httpSession).shutdownLocked();
					else
						httpSession.setActive(false);
				}
			}
		}
		
		if (expired == null)
			return;
		
		for(IHTTPStreamerSession httpSession : expired)
		{
			notifySessionDestroy(httpSession);
			try
			{
				httpSession.shutdown();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error("HTTPStreamerSessions.checkTimeout[" + httpSession.getSessionId() + "]: ", e);
			}
		}
	}
	
	public void doWatchdog()
	{
		checkTimeout(System.currentTimeMillis());
	}
}
