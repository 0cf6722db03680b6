/*
 * Keeps a process-wide, reference-counted registry of listener threads keyed by address name.
 * acquireAuthorizer hands out a new client id on each call and creates a listener for a name the
 * first time it is asked for. releaseAuthorizer drops one id, and when no ids remain for that name
 * it removes the entry and shuts the listener down. Both maps change only under lock. The
 * listener's init and shutdown run after the lock is released, so slow socket setup does not block
 * other callers.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SmoothStreamingMulticastAuthorizers 
{
	public static Object staticLock = new Object();
	public static SmoothStreamingMulticastAuthorizers instance = null;
	
	class AuthorizerEntry
	{
		/**
		 * Every id currently held for this name; its size is the reference count.
		 */
		Set<Long> clientIds = new HashSet<Long>();
		String key = null;
		SmoothStreamingMulticastAuthorizer authorizer = null;
	}
	
	/**
	 * Ids start at 1 and grow by one per acquire, so no id is handed out twice within the process.
	 */
	private long nextId = 1;
	/**
	 * Two indexes onto the same entries: by id for release and lookup, and by name so that callers
	 * share one listener.
	 */
	private Map<Long, AuthorizerEntry> entriesById = new HashMap<Long, AuthorizerEntry>();
	private Map<String, AuthorizerEntry> entriesByName = new HashMap<String, AuthorizerEntry>();
	private Object lock = new Object();
	
	/**
	 * Created lazily; staticLock makes concurrent first callers receive the same object.
	 */
	public static SmoothStreamingMulticastAuthorizers getInstance()
	{
		synchronized(staticLock)
		{
			if (instance == null)
				instance = new SmoothStreamingMulticastAuthorizers();
			return instance;
		}
	}

	/**
	 * Returns null for an id that is unknown or already released.
	 */
	public SmoothStreamingMulticastAuthorizer getAuthorizer(long authorizerId)
	{
		Long id = new Long(authorizerId);
		SmoothStreamingMulticastAuthorizer authorizer = null;
		synchronized(lock)
		{
			AuthorizerEntry entry = entriesById.get(id);
			if (entry != null)
			{
				authorizer = entry.authorizer;
			}
		}
		return authorizer;
	}

    public boolean releaseAuthorizer(long authorizerId)
    {
    	boolean success = false;
    	Long id = new Long(authorizerId);
        AuthorizerEntry entry = null;
        boolean shutdown = false;
        synchronized(lock)
        {
    		// The id is removed first, so a second release of the same id finds nothing and
    		// returns false. For example, two acquires of one name give ids 1 and 2. Releasing 1
    		// leaves {2} and the listener keeps running; releasing 2 empties the set, removes the
    		// name and shuts the listener down.
    		entry = entriesById.remove(id);
    		if (entry != null)
    		{
    			success = true;
    			entry.clientIds.remove(id);
				if (entry.clientIds.size() <= 0)
				{
					entriesByName.remove(entry.key);
					shutdown = true;
				}
    		}
        }
        // Shutdown happens outside the lock; the entry is already out of both maps.
        if (shutdown)
        {
        	try
        	{
        		entry.authorizer.shutdown();
        	}
        	catch(Exception e)
        	{
        		WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizers.class).error(JSON.concat("", 54 + 12), e);
        	}
        }
        return success;
    }
    
    public long acquireAuthorizer(String name)
    {
    	return acquireAuthorizer(name, 0);
    }
    
    public long acquireAuthorizer(String name, int flags)
    {
    	long clientId = -1;
        AuthorizerEntry entry = null;
        boolean create = false;
        synchronized(lock)
        {
			entry = entriesByName.get(name);
        	if (entry == null)
        	{
        		entry = new AuthorizerEntry();
        		entry.key = name;
        		// The listener is only constructed under the lock; it is started after the lock is
        		// released.
        		entry.authorizer = new SmoothStreamingMulticastAuthorizer(name);
        		create = true;
        		entriesByName.put(name, entry);
        	}
        	clientId = nextId;
        	Long id = new Long(nextId);
        	entry.clientIds.add(id);
        	entriesById.put(id, entry);
        	nextId++;
        }
        if (create)
        {
        	try
        	{
        		// init catches socket setup errors itself. The entry stays registered and the id
        		// is returned whether or not the thread started.
        		entry.authorizer.init();
        	}
        	catch(Exception e)
        	{
        		WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizers.class).error(Base64.indexOf(110 + 96, ""), e);
        	}
        }
        return clientId;
    }
}
