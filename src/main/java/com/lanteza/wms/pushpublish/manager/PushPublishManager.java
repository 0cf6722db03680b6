/*
 * Keeps, for each application name, an insertion-ordered map of instance name to push publisher,
 * all guarded by one lock. Entry operations take the publisher of the application's first
 * registered instance and delegate to it. Reads add each entry's session status under
 * PUSH_PUBLISHER_SESSION_STATUS_KEY, and saves strip that key before writing, then restart the
 * entry's sessions. A missing publisher yields null or false, and I/O errors are logged and yield
 * the same.
 */
package com.lanteza.wms.pushpublish.manager;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The push publishers (push publish modules) of a virtual host's application instances. Entries of an application
 * are read, written and controlled through the push publisher of one of its running instances.
 */
public class PushPublishManager implements IPushPublishManager
{
	public static final Class<PushPublishManager> CLASS = PushPublishManager.class;

	private IVHost vhost = null;
	private final Object lock = new Object();
	/**
	 * Maps application name to instance name to publisher; the LinkedHashMap order decides which
	 * instance getPushPublisher picks.
	 */
	private final Map<String, LinkedHashMap<String, IPushPublisher>> publishers = new HashMap<String, LinkedHashMap<String, IPushPublisher>>();

	@Override
	public void init(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	@Override
	public boolean registerPushPublisher(String appName, String instanceName, IPushPublisher pushPublisher)
	{
		if (appName == null || instanceName == null || pushPublisher == null)
			return false;
		synchronized(lock)
		{
			LinkedHashMap<String, IPushPublisher> instances = publishers.get(appName);
			if (instances == null)
			{
				instances = new LinkedHashMap<String, IPushPublisher>();
				publishers.put(appName, instances);
			}
			// Registering an instance again replaces its publisher but keeps its original position
			// in the order.
			instances.put(instanceName, pushPublisher);
		}
		return true;
	}

	@Override
	public void unregisterPushPublisher(String appName, String instanceName)
	{
		synchronized(lock)
		{
			LinkedHashMap<String, IPushPublisher> instances = publishers.get(appName);
			if (instances == null)
				return;
			instances.remove(instanceName);
			// Drops the application once its last instance leaves, so lookups find no map for it.
			if (instances.isEmpty())
				publishers.remove(appName);
		}
	}

	/**
	 * @return the push publisher of the application (its first registered instance), null when none runs
	 */
	public IPushPublisher getPushPublisher(String appName)
	{
		synchronized(lock)
		{
			LinkedHashMap<String, IPushPublisher> instances = (appName == null ? null : publishers.get(appName));
			if (instances == null || instances.isEmpty())
				return null;
			// With instances registered as "a" then "b", "a"'s publisher serves every entry call
			// until "a" is unregistered.
			return instances.values().iterator().next();
		}
	}

	@Override
	public HashMap<String, HashMap<String, String>> getEntries(String appName)
	{
		IPushPublisher publisher = getPushPublisher(appName);
		if (publisher == null)
			return null;
		try
		{
			HashMap<String, HashMap<String, String>> entries = publisher.readEntries();
			// Each returned entry map gets the publisher's current session status for that entry
			// name.
			for (Map.Entry<String, HashMap<String, String>> entry : entries.entrySet())
				entry.getValue().put(PUSH_PUBLISHER_SESSION_STATUS_KEY, publisher.getEntrySessionStatus(entry.getKey()));
			return entries;
		}
		catch (IOException e)
		{
			logError("getEntries", appName, e);
			return null;
		}
	}

	/**
	 * @return a copy of the entry with its session status ({@link #PUSH_PUBLISHER_SESSION_STATUS_KEY}), null when not
	 * found
	 */
	@Override
	public HashMap<String, String> getEntry(String appName, String entryName, boolean useCache)
	{
		IPushPublisher publisher = getPushPublisher(appName);
		if (publisher == null)
			return null;
		try
		{
			HashMap<String, String> entry = publisher.readEntry(entryName, useCache);
			if (entry != null)
				entry.put(PUSH_PUBLISHER_SESSION_STATUS_KEY, publisher.getEntrySessionStatus(entryName));
			return entry;
		}
		catch (IOException e)
		{
			logError("getEntry", appName + "/" + entryName, e);
			return null;
		}
	}

	@Override
	public boolean saveEntry(String appName, String entryName, HashMap<String, String> entry)
	{
		IPushPublisher publisher = getPushPublisher(appName);
		if (publisher == null || entry == null)
			return false;
		try
		{
			// Works on a copy, so the caller's map keeps its status key; a map from getEntry can
			// be saved back without storing its status.
			HashMap<String, String> value = new HashMap<String, String>(entry);
			value.remove(PUSH_PUBLISHER_SESSION_STATUS_KEY);
			boolean ret = publisher.writeEntry(entryName, value);
			// Sessions restart only after a successful write, and the restart's result does not
			// change the return value.
			if (ret)
				publisher.restartEntrySessions(entryName);
			return ret;
		}
		catch (IOException e)
		{
			logError("saveEntry", appName + "/" + entryName, e);
			return false;
		}
	}

	@Override
	public boolean deleteEntry(String appName, String entryName)
	{
		IPushPublisher publisher = getPushPublisher(appName);
		if (publisher == null)
			return false;
		try
		{
			return publisher.deleteEntry(entryName);
		}
		catch (IOException e)
		{
			logError("deleteEntry", appName + "/" + entryName, e);
			return false;
		}
	}

	@Override
	public boolean restartEntry(String appName, String entryName)
	{
		IPushPublisher publisher = getPushPublisher(appName);
		// Without a running instance the result is false and the publisher is never called.
		return publisher != null && publisher.restartEntrySessions(entryName);
	}

	@Override
	public boolean disableEntry(String appName, String entryName)
	{
		IPushPublisher publisher = getPushPublisher(appName);
		return publisher != null && publisher.setEntryEnabled(entryName, false);
	}

	@Override
	public boolean enableEntry(String appName, String entryName)
	{
		IPushPublisher publisher = getPushPublisher(appName);
		return publisher != null && publisher.setEntryEnabled(entryName, true);
	}

	private final void logError(String method, String context, Exception e)
	{
		// With vhost "vh1", app "live" and entry "e1", the log line begins
		// "PushPublishManager.getEntry[vh1/live/e1]: "; a null vhost leaves its name empty.
		WMSLoggerFactory.getLogger(CLASS).error(CLASS.getSimpleName() + "." + method + "[" + (vhost == null ? "" : vhost.getName()) + "/" + context + "]: " + e, e);
	}
}
