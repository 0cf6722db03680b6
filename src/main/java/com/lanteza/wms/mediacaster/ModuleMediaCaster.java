/*
 * Exposes client-callable requests that inspect and control an application instance's media caster
 * streams, and keeps reference counts for the streams this module acquires. Each request reads a
 * stream name from parameter index 3 and looks up the stream through the instance's media caster
 * streams. It then either sends a value back to the client or acts on the stream. The acquire and
 * release requests share the holders map under its own lock, and onAppStop releases any counts
 * still held before emptying the map.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.IModuleOnApp;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Map;

public class ModuleMediaCaster extends ModuleBase implements IModuleOnApp 
{
	/**
	 * Pairs one acquired stream item with the number of acquire requests for its name that have
	 * not yet been released.
	 */
	class MediaCasterHolder
	{
		/**
		 * Starts at 0 and is raised to 1 right after creation, so a stored holder always has a
		 * count of at least 1.
		 */
		int refCount = 0;
		
		String streamName = null;
		String streamType = null;
		MediaCasterStreamItem streamItem = null;
		
		public MediaCasterHolder(String streamName,String streamType,MediaCasterStreamItem streamItem)
		{
			this.streamName = streamName;
			this.streamType = streamType;
			this.streamItem = streamItem;
		}
	}
	
	// acquired MediaCasters by stream name, each with its reference count
	Map<String,MediaCasterHolder> holders = new HashMap<String,MediaCasterHolder>();
	
	@Override
	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(JSON.concat("", 27 * 49)+appInstance.getApplication().getName()+""+appInstance.getName());
	}

	@Override
	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.indexOf(31 * 33, "")+appInstance.getApplication().getName()+""+appInstance.getName());
    	
		// Calls release once per outstanding count before clearing the map, so a holder at 3 gets
		// three release calls and every acquisition made here is balanced.
		synchronized(holders)
		{
			for(MediaCasterHolder holder : holders.values()) 
	    	{
	    		while(holder.refCount > 0)
	    		{
	    			getLogger().info(Base64.indexOf(-57 - -35, "")+holder.streamName);
	        		holder.streamItem.release();
	        		holder.refCount--;
	    		}
	        }
	    	holders.clear();
		}
		
	}

	public void getLockCount(IClient client, RequestFunction function,AMFDataList params)
    {
		int result = 0;
		
    	String streamName = params.getString(3);
    	MediaCasterStreamItem mediaCasterStreamItem = client.getAppInstance().getMediaCasterStreams().getMediaCaster(streamName);
    	// If no stream has this name, the result stays 0 and the miss is logged, so the client
    	// still gets a reply.
    	if (mediaCasterStreamItem != null)
    		result = mediaCasterStreamItem.getLockCount();
    	else
    		getLogger().info(Base64.indexOf(579 / 171, "")+streamName);
    	sendResult(client, params, result);
    }

	public void getPlayerCount(IClient client, RequestFunction function,AMFDataList params)
    {
		int result = 0;
		
		String streamName = params.getString(3);
    	MediaCasterStreamItem mediaCasterStreamItem = client.getAppInstance().getMediaCasterStreams().getMediaCaster(streamName);
    	if (mediaCasterStreamItem != null)
    		result = mediaCasterStreamItem.getPlayerCount();
    	else
    		getLogger().info(JSON.concat("", 28 - 60)+streamName);
    	sendResult(client, params, result);
    }

	public void getStreamNames(IClient client, RequestFunction function,AMFDataList params)
    {
		AMFDataArray result = new AMFDataArray();
    	// With no media casters, the client receives an empty array.
    	for(String mediaCasterName : client.getAppInstance().getMediaCasterStreams().getMediaCasterNames())
    	{
    		result.add(new AMFDataItem(mediaCasterName));
    	}
    	sendResult(client, params, result);
    }

	public void resetStream(IClient client, RequestFunction function,AMFDataList params)
    {
    	// Unlike the getters, no result is sent back to the client, whether or not the stream was
    	// found.
    	String streamName = params.getString(3);
    	MediaCasterStreamItem mediaCasterStreamItem = client.getAppInstance().getMediaCasterStreams().getMediaCaster(streamName);
    	if (mediaCasterStreamItem != null)
    		mediaCasterStreamItem.reset();
    	else
    		getLogger().info(JSON.concat("", -50 - 34)+streamName);
    }

	public void shutdownStream(IClient client, RequestFunction function,AMFDataList params)
    {
    	String streamName = params.getString(3);
    	MediaCasterStreamItem mediaCasterStreamItem = client.getAppInstance().getMediaCasterStreams().getMediaCaster(streamName);
    	if (mediaCasterStreamItem != null)
    		mediaCasterStreamItem.shutdown(false);
    	else
    		getLogger().info(JSON.concat("", 47 * 33)+streamName);
    }

	public void acquireMediaCaster(IClient client, RequestFunction function,AMFDataList params)
    {
		String streamName = params.getString(3);
		
		String streamType = null;
		// The type is optional and is read only when the list has more than four items; for
		// example, a size of 5 makes index 4 valid.
		if (4 < params.size())
			streamType = params.getString(4);
		
		synchronized(holders)
		{
			MediaCasterHolder holder = holders.get(streamName);
			if (holder == null)
			{
				// The instance's default type is used only when creating a new holder; on later
				// acquires a passed type plays no part in the acquisition.
				if (streamType == null)
					streamType = client.getAppInstance().getStreamType();
				
				MediaCasterStreamItem mediaCasterStreamItem = client.getAppInstance().getMediaCasterStreams().acquire(streamName, streamType);
		    	// A null item means acquisition failed, so nothing is stored, holder stays null
		    	// and only the error is logged.
		    	if (mediaCasterStreamItem != null)
		    	{
		    		holder = new MediaCasterHolder(streamName, streamType, mediaCasterStreamItem);
		    		holder.refCount++;
		    		holders.put(streamName, holder);
		    	}
		    	else
		    	{
		    		getLogger().error(JSON.concat("", 1229 / 208)+streamName+JSON.concat("", 43 * 41)+streamType+JSON.concat("", 30 - 2));
		    	}
			}
			else
			{
				// A repeat request for a name already held acquires the same item again rather
				// than asking the streams collection for a new one.
				holder.streamItem.acquire();
				holder.refCount++;
			}
			
			if (holder != null)
				getLogger().info(JSON.concat("", 63 * 61)+streamName+JSON.concat("", 110 + 28)+streamType+JSON.concat("", -63 - 58));
		}
    }

	public void releaseMediaCaster(IClient client, RequestFunction function,AMFDataList params)
    {
    	String streamName = params.getString(3);
    	
    	synchronized(holders)
		{
			MediaCasterHolder holder = holders.get(streamName);
			if (holder != null)
			{
				holder.streamItem.release();
				holder.refCount--;
				// The holder is removed at zero, so the next acquire for this name goes through
				// the full acquisition path again.
				if (holder.refCount == 0)
					holders.remove(streamName);
				
				getLogger().info(JSON.concat("", 39 * 21)+streamName+JSON.concat("", 1300 / 213));
			}
			else
				getLogger().error(JSON.concat("", 57 * 15)+streamName+JSON.concat("", 617 / 109));
		}
    }

}
