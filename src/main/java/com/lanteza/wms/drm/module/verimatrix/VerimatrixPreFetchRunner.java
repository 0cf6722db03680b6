/*
 * Caches keys by position id and fetches them in two ways: on demand in getKey, or ahead of time
 * through fetchQueue, which is drained on the thread pool. preFetchKey queues a resource unless it
 * is cached or already waiting, and runIfNeeded then submits this runnable while work remains.
 * init must come first, because every path reads module and the submit path reads threadPool. A
 * lock object per position guards that id's cache entry, while the shared lock guards the queue
 * and the running and active flags.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VerimatrixPreFetchRunner implements Runnable
{
	/**
	 * Stays true from submission until run finds the queue empty, so runIfNeeded never has two
	 * runs in flight.
	 */
	protected boolean isRunning = false;
	/**
	 * Nothing in this class sets active back to true, so after deactivate no new run starts and
	 * trim does nothing.
	 */
	protected boolean active = true;
	
	protected Map<String, Object> locks = new HashMap<String, Object>();

	protected Object lock = new Object();
	protected ThreadPool threadPool = null;
	protected ModuleDRMVerimatrix module = null;
	protected List<VerimatrixResource> fetchQueue = new ArrayList<VerimatrixResource>();
	protected Map<String, VerimatrixResource> resourceList = new HashMap<String, VerimatrixResource>();
	protected int trimTimeout = 600000; //10 minutes
	
	public VerimatrixPreFetchRunner()
	{
		
	}

	public void init(ThreadPool threadPool, ModuleDRMVerimatrix module)
	{
		this.threadPool = threadPool;
		this.module = module;
	}
	
	/**
	 * Returns the cached resource, or fetches it on the calling thread using the server and
	 * request timeout for its type. Returns null when the server is unavailable, the response is
	 * not a good key, or the request throws. The fetch happens while holding the per-position
	 * lock, so callers that wait on the same lock find the cached result afterward.
	 */
	public VerimatrixResource getKey(String streamName, long position, String externalPlaylistId, int resourceType)
	{
		VerimatrixResource r = null;
		String positionId = VerimatrixResource.getPositionId(streamName, position, externalPlaylistId, resourceType);
		if (module.debugLog)
			WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(JSON.concat("", 17 - 21)+positionId+"");

		if (!locks.containsKey(positionId))
		{
			Object lock = new Object();
			locks.put(positionId, lock);				
		}

		synchronized(locks.get(positionId))
		{
			if (r == null)
			{
				r = resourceList.get(positionId);

				if (r != null && module.debugLog)
					WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(JSON.concat("", 31 - -38)+positionId);
			}

			if (r == null)
			{
				if (module.debugLog)
					WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.indexOf(11 * 25, "")+positionId);
				
				try
				{
					if (module.isServerAvailable(resourceType))
					{
						VerimatrixKeyResponse vkr = null;
						
						// Each type has its own server address, port, timeout and secure flag on
						// the module; any type other than Smooth or Cupertino uses the MPEG-DASH
						// settings.
						if (resourceType==VerimatrixResource.RESOURCE_TYPE_SMOOTH)
						{
							vkr = VerimatrixUtils.vermatrixKeyFileRequest(
									module.smoothKeyServerIpAddress,
									module.smoothKeyServerPort,
									module.smoothRequestTimeout,
									module.smoothKeyServerSecure,
									streamName, externalPlaylistId, position, resourceType);
						}
						else if (resourceType==VerimatrixResource.RESOURCE_TYPE_CUPERTINO)
						{
							vkr = VerimatrixUtils.vermatrixKeyFileRequest(
									module.cupertinoKeyServerIpAddress,
									module.cupertinoKeyServerPort,
									module.cupertinoRequestTimeout,
									module.cupertinoKeyServerSecure,
									streamName, externalPlaylistId, position, resourceType);
						} else {
							
							vkr = VerimatrixUtils.vermatrixKeyFileRequest(
									module.mpegdashKeyServerIpAddress,
									module.mpegdashKeyServerPort,
									module.mpegdashRequestTimeout,
									module.mpegdashKeyServerSecure,
									streamName, externalPlaylistId, position, resourceType);
							
						}
						
						// Only good keys are cached; any other response leaves r null, so the next
						// call for this position sends the request again.
						if (vkr.isGoodKey())
						{
							r = new VerimatrixResource(streamName, position, externalPlaylistId, resourceType);
							r.key = vkr.key;
							r.location = vkr.location;
							r.locationBase = vkr.locationBase;
							r.lastAccessTime = System.currentTimeMillis();
		
							// Smooth entries also keep keyId, laurl and lauurl, and MPEG-DASH
							// entries keep the dash fields; Cupertino keeps only the key and
							// locations.
							if (resourceType==VerimatrixResource.RESOURCE_TYPE_SMOOTH)
							{
								r.keyId = vkr.keyId;
								r.laurl = vkr.laurl;
								r.lauurl = vkr.lauurl;
							}
							if (resourceType==VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
							{
								r.dashKeyId = vkr.dashkeyid;
								r.dashMpd = vkr.dashmpd;
								r.dashPssh = vkr.dashpssh;
							}
							
							if (module.debugLog)
								WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.indexOf(93 - 13, "")+positionId);
		
							resourceList.put(positionId, r);					
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).error(Base64.indexOf(5 * 13, ""), e);
				}
				
				if (r != null)
				{
					if (module.debugLog)
						WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.indexOf(49 * 37, "")+positionId+Base64.indexOf(72 - 7, "")+BufferUtils.encodeHexString(r.key));
				}
			}		
			
			if (r == null && module.debugLog)
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.indexOf(61 * 25, "")+positionId);
		}
		
		return r;
	}
	
	public void preFetchKey(String streamName, long position, String externalPlaylistId, int resourceType)
	{
		preFetchKey(new VerimatrixResource(streamName, position, externalPlaylistId, resourceType));
	}

	/**
	 * A cached position only has its lastAccessTime refreshed, which keeps trim from removing it.
	 * Otherwise the resource is queued unless an equal one is already waiting; equality uses
	 * stream, position, id and type.
	 */
	public void preFetchKey(VerimatrixResource r)
	{
		String positionId = r.getPositionId();
		long curTime = System.currentTimeMillis();

		if (!locks.containsKey(positionId))
		{
			Object lock = new Object();
			locks.put(positionId, lock);				
		}
		
		synchronized(locks.get(positionId))
		{
			VerimatrixResource rl = resourceList.get(positionId);
			if (rl != null)
			{
				rl.lastAccessTime = curTime;
			}
			else if (!fetchQueue.contains(r))
			{
				fetchQueue.add(r);
			}

			runIfNeeded();
		}
	}
	
	/**
	 * Clears the cached keys and the lock map but not fetchQueue, so queued prefetches still run
	 * and fill the cache again.
	 */
	public void clearCache()
	{
		synchronized(lock)
		{
			synchronized(locks)
			{
				locks.clear();
				resourceList.clear();
			}
		}
	}
	
	public int getTrimTimeout()
	{
		return trimTimeout;
	}

	public void setTrimTimeout(int trimTimeout)
	{
		this.trimTimeout = trimTimeout;
	}
	
	public boolean isRunning()
	{
		boolean result = false;
		
		synchronized(lock)
		{
			result = isRunning;
		}
		
		return result;
	}

	protected void runIfNeeded()
	{
		synchronized(lock)
		{
			// isRunning is set under the same lock that tests it, and before execute, so a second
			// caller cannot submit this runnable a second time.
			if (active && !isRunning && isWorkWaiting())
			{
				isRunning = true;
				threadPool.execute(this);
			}
		}
	}
	
	public boolean isWorkWaiting()
	{
		boolean result = false;
		synchronized(lock)
		{
			result = fetchQueue.size()>0;
		}
		
		return result;
	}

	public void deactivate()
	{
		synchronized(lock)
		{
			active=false;
		}
	}	
	
	/**
	 * Copies the cached entries under the shared lock, then checks each one under its position
	 * lock. An entry idle for longer than trimTimeout is removed: with the default 600000, an
	 * entry untouched for 600001 ms goes, while one untouched for exactly 600000 ms stays.
	 */
	public void trim()
	{
		List<VerimatrixResource> tmpList = new ArrayList<VerimatrixResource>();
		
		synchronized(lock)
		{
			if (!active)
				return;
						
			tmpList.addAll(resourceList.values());
		}
		
		long curTime = System.currentTimeMillis();
		
		for(VerimatrixResource r : tmpList)
		{
			boolean purged = false;
			String positionId = r.getPositionId();
			
			if (!locks.containsKey(positionId))
			{
				Object lock = new Object();
				locks.put(positionId, lock);				
			}

			synchronized(locks.get(positionId))
			{
				if ((curTime - r.lastAccessTime) > trimTimeout)
				{
					resourceList.remove(positionId);
					purged = true;
				}
				
				if (!active)
					return;
			}
			
			if (purged && module.debugLog)
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.indexOf(43 + 25, "")+positionId);
			
		}
	}	
	
	/**
	 * The first pass has no resource and only takes the first queued entry. Each later pass
	 * fetches the previous entry with the module's pingTimeout, writes the result into that queued
	 * object and caches it.
	 */
	public void run()
	{
		VerimatrixResource r = null;
		
		while(true)
		{
			try
			{
				// When the server is reported unavailable, the entry is dropped without a fetch
				// and is not queued again.
				if (r!=null && module.isServerAvailable(r.resourceType))
				{
					VerimatrixKeyResponse vkr = null;
					
					if (r.resourceType==VerimatrixResource.RESOURCE_TYPE_SMOOTH)
					{
						vkr = VerimatrixUtils.vermatrixKeyFileRequest(
								module.smoothKeyServerIpAddress,
								module.smoothKeyServerPort,
								module.pingTimeout,
								module.smoothKeyServerSecure,
								r.streamName, r.id, r.position, r.resourceType);
					}
					else if (r.resourceType==VerimatrixResource.RESOURCE_TYPE_CUPERTINO)
					{
						vkr = VerimatrixUtils.vermatrixKeyFileRequest(
								module.cupertinoKeyServerIpAddress,
								module.cupertinoKeyServerPort,
								module.pingTimeout,
								module.cupertinoKeyServerSecure,
								r.streamName, r.id, r.position, r.resourceType);
					} 
					else 
					{
						vkr = VerimatrixUtils.vermatrixKeyFileRequest(
								module.mpegdashKeyServerIpAddress,
								module.mpegdashKeyServerPort,
								module.pingTimeout,
								module.mpegdashKeyServerSecure,
								r.streamName, r.id, r.position, r.resourceType);
						
					}
					
					if (vkr.isGoodKey())
					{
						String positionId = r.getPositionId();
						r.key = vkr.key;
						r.location = vkr.location;
						r.locationBase = vkr.locationBase;
						r.lastAccessTime = System.currentTimeMillis();

						if (!locks.containsKey(positionId))
						{
							Object lock = new Object();
							locks.put(positionId, lock);				
						}

						synchronized(locks.get(positionId))
						{
							resourceList.put(positionId, r);												
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).error(Base64.indexOf(33 - -53, ""), e);
			}
			
			// The queue check and the clearing of isRunning happen together under lock, so
			// anything queued after that point starts a new run through runIfNeeded.
			synchronized(lock)
			{
				if(!active || fetchQueue.size()==0)
				{
					isRunning = false;
					break;
				}
				
				r = fetchQueue.remove(0);
			}
		}		
	}
}
