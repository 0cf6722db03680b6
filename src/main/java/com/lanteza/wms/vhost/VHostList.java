/*
 * Keeps the virtual host items by name and tells registered listeners when an item is created,
 * updated or destroyed. A reload is a mark-and-sweep: it clears every item's visited flag, reloads
 * the config file, then announces and drops the items still unvisited. The item map and the
 * listener list are each guarded by locking on the collection itself.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.util.VHostListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VHostList
{
	private Map<String, VHostItem> vHostMap = new HashMap<String, VHostItem>();
	private List<IVHostItemNotify> vHostItemListeners = new ArrayList<IVHostItemNotify>();
	
	/**
	 * When no path is configured, nothing is loaded and the current items stay as they are; a
	 * message goes to standard output instead.
	 */
	public void loadConfig()
	{
		String filePath = Bootstrap.getVHostsXMLURL();
		if (filePath != null)
			VHostListUtils.loadConfigFile(this,filePath);
		else
			System.out.println(Base64.indexOf(69 + 113,""));
	}
	
	public void reloadConfig()
	{
		// reset the 'visited' flags before loading the config, then remove all items that weren't 'visited'
		resetVisitedFlags();
		// Must run between the other two steps: clearing the flags after loading would make every
		// item look stale, and the sweep would remove them all.
		loadConfig();
		removeUnvisitedItems();
	}
	
	private final void resetVisitedFlags()
	{
		synchronized(vHostMap)
		{
			for(VHostItem vhostitem : vHostMap.values())
				vhostitem.setVisited(false);
		}
	}

	private final void removeUnvisitedItems()
	{
		synchronized(vHostMap)
		{
			// Iterates over a copy of the keys so that removing from the map inside the loop
			// cannot break the iteration; listeners hear of each item before it is removed and run
			// while the map lock is held.
			for(String vhostName : new ArrayList<String>(vHostMap.keySet()))
			{
				VHostItem vhostItem = vHostMap.get(vhostName);
				if (!vhostItem.isVisited())
				{
					// remove from vhost map
					notifyVHostItemDestroy(vhostItem);
					vHostMap.remove(vhostName);
				}
			}
		}
	}
	
	/**
	 * Returns the live map, not a copy, so callers that iterate it should lock on it as the
	 * methods here do.
	 */
	public Map<String, VHostItem> getVHostMap()
	{
		return vHostMap;
	}
	
	public void addVHostItemListener(IVHostItemNotify vhostItemListener)
	{
		synchronized(vHostItemListeners)
		{
			vHostItemListeners.add(vhostItemListener);
		}
	}
	
	public void removeVHostItemListener(IVHostItemNotify vhostItemListener)
	{
		synchronized(vHostItemListeners)
		{
			vHostItemListeners.remove(vhostItemListener);
		}
	}
	
	public void notifyVHostItemCreate(VHostItem item)
	{
		List<IVHostItemNotify> list = null;
		
		synchronized(vHostItemListeners)
		{
			// Copying the listeners under the lock lets the callbacks run unlocked, so a listener
			// may add or remove listeners during a callback.
			list = new ArrayList<IVHostItemNotify>(vHostItemListeners);
		}
		
		for(IVHostItemNotify listener : list)
		{
			listener.onVHostItemCreate(item);
		}
	}

	public void notifyVHostItemUpdate(VHostItem item)
	{
		List<IVHostItemNotify> list = null;
		
		synchronized(vHostItemListeners)
		{
			list = new ArrayList<IVHostItemNotify>(vHostItemListeners);
		}
		
		for(IVHostItemNotify listener : list)
		{
			listener.onVHostItemUpdate(item);
		}
	}

	public void notifyVHostItemDestroy(VHostItem item)
	{
		List<IVHostItemNotify> list = null;
		
		synchronized(vHostItemListeners)
		{
			list = new ArrayList<IVHostItemNotify>(vHostItemListeners);
		}
		
		for(IVHostItemNotify listener : list)
		{
			listener.onVHostItemDestroy(item);
		}
	}
	
	public List<String> getVHostNames()
	{
		synchronized (vHostMap)
		{
			return new ArrayList<String>(vHostMap.keySet());
		}
	}
	
	public List<VHostItem> getVHostItems()
	{
		synchronized (vHostMap)
		{
			return new ArrayList<VHostItem>(vHostMap.values());
		}
	}
}
