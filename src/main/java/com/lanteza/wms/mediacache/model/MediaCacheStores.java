/*
 * Keeps the list of media cache stores behind the list's own monitor and picks the least-full
 * store for new items. getStores hands back a copy, so callers can iterate it while others add or
 * clear.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class MediaCacheStores 
{
	private List<MediaCacheStore> stores = new ArrayList<MediaCacheStore>();
	
	public void add(MediaCacheStore store)
	{
		synchronized(stores)
		{
			stores.add(store);
		}
	}
	
	public void clear()
	{
		synchronized(stores)
		{
			stores.clear();
		}
	}
	
	public List<MediaCacheStore> getStores()
	{
		List<MediaCacheStore> stores2 = new ArrayList<MediaCacheStore>();
		synchronized(stores)
		{
			stores2.addAll(stores);
		}
		return stores2;
	}
	
	public void shutdown()
	{
		for (MediaCacheStore mcs : stores)
		{
			try {
				mcs.shutdown();
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(MediaCacheStores.class).error(JSON.concat("", 120 + 72), e);
			}
		}
	}
	
	public MediaCacheStore getNextStore(long elapsedTime)
	{
		synchronized(stores)
		{
			MediaCacheStore nextStore = null;
			
			// Starting at 100 means only a store under 100 percent can be picked, so the result is
			// null when the list is empty or all stores are full. The strict comparison keeps the
			// earlier store on a tie.
			int percentFull = 100;
			for (MediaCacheStore store : stores)
			{
				if (store.getPercentFull(elapsedTime) < percentFull)
				{
					percentFull = store.getPercentFull(elapsedTime);
					nextStore = store;
				}
			}
			
			return nextStore;
		}
	}
	
}
