/*
 * Holds the per-vhost HTTP streaming state: the session collection, a random GUID and idle-time
 * timeout checks. init registers this object with the vhost's idle workers, and shutdown
 * unregisters it. onIdle throttles those callbacks and queues at most one HTTPStreamerIdleWorker
 * at a time on the vhost handler thread pool. The worker then runs the session timeout check.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;
import com.lanteza.wms.vhost.IVHost;

import java.util.UUID;

public class HTTPStreamerContext implements IIdleNotify
{
	class HTTPStreamerIdleWorker implements Runnable
	{
		boolean scheduled = false;
		long idleTime = -1;
		
		@Override
		public void run()
		{
		    try
		    {
				// Exceptions are logged, so the scheduled flag below is still cleared and later
				// idle ticks can schedule the worker again.
				sessions.checkTimeout(idleTime);
		    }
		    catch(Exception e)
		    {
		        WMSLoggerFactory.getLogger(HTTPStreamerContext.class).error(JSON.concat("", 23 + 100), e);
		    }
		    
		    synchronized(idleLock)
		    {
		    	scheduled = false;
		    }		    	
		}
	}
	

	private IVHost vHost = null;
	private HTTPStreamerSessions sessions = null;
	/**
	 * Minimum gap, in the units of the onIdle timer, between two worker schedulings.
	 */
	private int minIdleInterval = 500; 
	private long lastIdleTime = -1;
	private HTTPStreamerIdleWorker idleWorker = new HTTPStreamerIdleWorker();
	private Object idleLock =  new Object();
	
	private Object guidLock = new Object();
	private String guid = null;
	
	@NoMBean
	public void doWatchdog()
	{
		if(sessions != null)
			sessions.doWatchdog();
	}
	
	
	public HTTPStreamerContext(IVHost vHost)
	{
		super();
		this.vHost = vHost;

		sessions = new HTTPStreamerSessions(vHost);
		guid = UUID.randomUUID().toString();
	}
	
	public void regenerateGuid()
	{
		 synchronized(guidLock)
		 {
			 this.guid = UUID.randomUUID().toString();
		 }
	}
	
	public String getGuid()
	{
		synchronized(guidLock)
		{
			return guid;
		}
	}
	
	/**
	 * Hashes the GUID, application name, instance name and context with MD5 and keeps the first 16
	 * bytes. Returns null if hashing yields null. Calling regenerateGuid changes every key derived
	 * after it.
	 */
	public byte[] getEncKey(IApplicationInstance appInstance, String context) 
	{
		byte[] key = null;
		
		byte[] h = MD5DigestUtils.generateHashBytes(getGuid() + "" + appInstance.getApplication().getName() + "" + appInstance.getName()+"" + context);
		if (h!=null) 
		{
			key = new byte[16];
			System.arraycopy(h, 0, key, 0, key.length);
		}

		return key;
	}	
	
	public HTTPStreamerSessions getSessions()
	{
		return sessions;
	}
	
	public IVHost getVHost()
	{
		return this.vHost;
	}

	@Override
	public void onIdle(long timer)
	{
		// The first call always passes because lastIdleTime starts at -1. After that, a call is
		// skipped until at least minIdleInterval has passed since the last scheduling.
		if(lastIdleTime == -1 || timer-lastIdleTime >= minIdleInterval)
		{
			boolean scheduleWorker = false;

			synchronized(idleLock)
		    {
				// The flag is tested and set under idleLock, so a second tick cannot queue the
				// worker while it is still pending or running.
				if(!idleWorker.scheduled)
				{
					idleWorker.scheduled = true;
					idleWorker.idleTime = timer;
					scheduleWorker = true;
				}
		    }
			
			if(scheduleWorker)
			{
				// lastIdleTime moves only when the worker is actually queued, so a skipped tick
				// does not delay the next attempt.
				lastIdleTime = timer;
				vHost.getHandlerThreadPool().execute(idleWorker);
			}
		}		
	}
	
	public void init()
	{
		vHost.getIdleWorkers().registerIdleClient(this);
	}
	
	public void shutdown()
	{
		vHost.getIdleWorkers().unregisterIdleClient(this);
	}
}
