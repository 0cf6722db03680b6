/*
 * Keeps the push publish state shared by one virtual host: profile data maps keyed by identifier,
 * a running index, and cross-session objects keyed by id. The profile map and the index are
 * guarded by one lock, and the cross-session map by a separate one, so work on one never blocks
 * the other. doWatchdog is meant to be called repeatedly. At most once every 5 seconds it drops
 * cross sessions that report themselves invalid. Code that needs several cross-session calls to
 * act as one step can hold the lock returned by getCrossSessionLock.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class PushPublishContext
{
	public static final Class<PushPublishContext> CLASS = PushPublishContext.class;
	public static final String CLASSNAME = "PushPublishContext";

	/** profile data keys naming a cloud storage provider of the profile: prefix + provider name, value: controller class */
	public static final String PROFILE_CLOUDSTORAGE_PROVIDER_PREFIX = "cloudstorageprovider.";
	
    private IVHost vhost = null;
	/**
	 * Values are stored as the caller passes them, so later changes to a caller's map show through
	 * getProfileData.
	 */
	private Map<String, HashMap<String, String>> profileDataMap = new HashMap<String, HashMap<String, String>>();
	private Object profileDataLock = new Object();
	/**
	 * Only changed under profileDataLock, so each call to getNextMapIndex gets a distinct value,
	 * starting at 1.
	 */
	private int mapIndex = 0;
    
    /**
     * -1 marks that no sweep has run yet, so the first doWatchdog call always sweeps.
     */
    private long lastWatchdogTime = -1;
    private Map<String, IPushPublishCrossSession> crossSessions = new HashMap<String, IPushPublishCrossSession>();
    private Object crossSessionLock = new Object();

    public PushPublishContext(IVHost vhost)
    {
    	this.vhost = vhost;
    }
    
	public HashMap<String, String> getProfileData(String uniqueIdentifier)
	{
		HashMap<String, String> profileData = null;
		synchronized(profileDataLock)
		{
			profileData = profileDataMap.get(uniqueIdentifier);
		}
		return profileData;
	}
	
	public void putProfileData(String uniqueIdentifier, HashMap<String, String> profileData)
	{
		synchronized(profileDataLock)
		{
			// An existing entry for the same identifier is replaced, not merged.
			HashMap<String, String> oldProfileData = profileDataMap.put(uniqueIdentifier, profileData);
		}
	}
	
	/**
	 * @return the names of the push publish profiles loaded
	 */
	public Set<String> getProfileNames()
	{
		synchronized(profileDataLock)
		{
			// The names are copied under the lock into a sorted set, so the caller gets a snapshot
			// that later puts cannot change.
			return new TreeSet<String>(profileDataMap.keySet());
		}
	}

	/**
	 * @return the cloud storage providers of a profile (provider name: controller class name), null when the profile
	 * has none
	 */
	public Map<String, String> getProfileCloudStorageProviders(String profileName)
	{
		Map<String, String> providers = null;
		HashMap<String, String> profileData = getProfileData(profileName);
		if (profileData != null)
		{
			for (Map.Entry<String, String> entry : profileData.entrySet())
			{
				String key = entry.getKey();
				// Only the key is lower-cased for the test, so "CloudStorageProvider.S3" matches,
				// while the substring below keeps the name's own case ("S3").
				if (key == null || !key.toLowerCase(Locale.ENGLISH).startsWith(PROFILE_CLOUDSTORAGE_PROVIDER_PREFIX))
					continue;
				String providerName = key.substring(PROFILE_CLOUDSTORAGE_PROVIDER_PREFIX.length());
				// A key equal to the prefix alone gives an empty name and is skipped.
				if (providerName.length() == 0)
					continue;
				// The map is created lazily, which is why the method returns null rather than an
				// empty map when no provider keys exist; the case-insensitive order folds "S3" and
				// "s3" into one entry.
				if (providers == null)
					providers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
				providers.put(providerName, entry.getValue());
			}
		}
		return providers;
	}

	public int getNextMapIndex()
	{
		int v = 0;
		synchronized(profileDataLock)
		{
			mapIndex += 1;
			v = mapIndex;
		}
		return v;
	}

	public void putCrossSession(String uniqueId, IPushPublishCrossSession apps)
	{
		synchronized(crossSessionLock)
		{
			crossSessions.put(uniqueId, apps);
		}
	}
	
	public IPushPublishCrossSession getCrossSession(String uniqueId)
	{
		IPushPublishCrossSession apps = null;
		synchronized(crossSessionLock)
		{
			apps = crossSessions.get(uniqueId);
		}
		return apps;
	}

	public IPushPublishCrossSession removeCrossSession(String uniqueId)
	{
		IPushPublishCrossSession apps = null;
		synchronized(crossSessionLock)
		{
			apps = crossSessions.remove(uniqueId);
		}
		return apps;
	}

	public void doWatchdog()
	{
		try
		{
			long time = System.currentTimeMillis();
			// Example: with the last sweep at 10000 ms, a call at 14000 is skipped and a call at
			// 15001 sweeps.
			if (lastWatchdogTime < 0 || (time - lastWatchdogTime) > 5000)
			{
				lastWatchdogTime = time;
				synchronized(crossSessionLock)
				{
					Iterator<Map.Entry<String, IPushPublishCrossSession>> it = crossSessions.entrySet().iterator();
					while(it.hasNext())
					{
						IPushPublishCrossSession apps = it.next().getValue();
						if (!apps.isSessionValid())
						{
							// Removing through the iterator is what allows deletion during the
							// loop without a ConcurrentModificationException.
							it.remove();
						}					
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any exception from the sweep is logged and swallowed, so the caller's periodic loop
			// keeps running.
			WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(23 + 103, ""), e);
		}
	}

	/**
	 * Lets outside code hold the same lock across a get followed by a put or remove.
	 */
	public Object getCrossSessionLock()
	{
		return crossSessionLock;
	}		
}
