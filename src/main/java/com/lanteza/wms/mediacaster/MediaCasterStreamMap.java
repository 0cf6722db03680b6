/*
 * Keeps the media caster stream items of one application instance, keyed by an id string built
 * from stream name, packetizer and repeater, plus a side table from a numeric stream source key to
 * the caster id a player is attached to. Both maps are guarded by the application instance's
 * clients read/write lock: reads take the read lock and changes take the write lock. The acquire
 * variants parse the requested name, find or create an item through getOrCreateItem and then count
 * a use on it, while release and remove take items out again. registerPlayer and unregisterPlayer
 * move a player between items and keep the source table in step; doWatchdog and shutdown work on
 * snapshots so that item code runs outside the lock.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaCasterStreamMap
{
	private IApplicationInstance applicationInstance = null;

	private Map<String, MediaCasterStreamItem> mediaCasterItems = new HashMap<String, MediaCasterStreamItem>();
	private Map<Long, String> streamSrcToMediaCasterMap = new HashMap<Long, String>();

	/**
	 * Set in the constructor from the application instance, so it is the same lock object as the
	 * application's clients lock and a holder of either one blocks the other.
	 */
	private WMSReadWriteLock lock = null;

	private MediaCasterStreamManager streamManager = new MediaCasterStreamManager(this);

	/**
	 * Raised under the write lock in getOrCreateItem, so each new item gets the next value (1, 2,
	 * 3...). doWatchdog uses it to tell a replacement item from the one it judged stale when both
	 * share one id.
	 */
	private long uniqueIdSeed = 0;

	public MediaCasterStreamMap(IApplicationInstance applicationInstance)
	{
		this.applicationInstance = applicationInstance;
        lock = applicationInstance.getClientsLockObj();
	}

	public WMSReadWriteLock getLock()
	{
		return lock;
	}
	
	public MediaCasterStreamManager getStreamManager()
	{
		return streamManager;
	}

	public IApplicationInstance getApplicationInstance()
	{
		return applicationInstance;
	}
	
	/**
	 * Reads the size under the read lock; if the read throws, the error is logged and 0 is
	 * returned.
	 */
	public int getMediaCasterCount()
	{
		int count = 0;
		lock.readLock().lock();	
		try
		{
			count = mediaCasterItems.size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.concat("", 27 * 31), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		return count;
	}

	/**
	 * Returns a fresh list copied under the read lock, but null rather than an empty list when
	 * there are no items, so callers must check for null.
	 */
	public List<MediaCasterStreamItem> getMediaCasterStreamItems()
	{
		List<MediaCasterStreamItem> mediaCasters = null;
		lock.readLock().lock();
		try
		{
			if (mediaCasterItems.size() > 0)
			{
				mediaCasters = new ArrayList<MediaCasterStreamItem>();
				mediaCasters.addAll(mediaCasterItems.values());
			}
		}
		catch (Exception e2)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.indexOf(848 / 170, ""), e2);
		}
		finally
		{
			lock.readLock().unlock();
		}
		return mediaCasters;
	}

	public void doWatchdog()
	{
		List<MediaCasterStreamItem> items = null;
		lock.readLock().lock();
		try
		{
			// The values are copied under the read lock so that each item's watchdog and the
			// validator callbacks run without holding the lock.
			items = new ArrayList<MediaCasterStreamItem>(mediaCasterItems.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.concat("", -37 - -35), e);
		}
		finally
		{
			lock.readLock().unlock();
		}

		List<MediaCasterStreamItem> staleItems = new ArrayList<MediaCasterStreamItem>();
		if (items != null)
		{
    		// When a validator is configured, it sees a start callback before the pass and a stop
    		// callback after it.
    		IMediaCasterValidateMediaCaster validateMediaCaster = applicationInstance.getMediaCasterValidator();
    		if (validateMediaCaster != null)
    			validateMediaCaster.onValidateMediaCastersStart(applicationInstance);
    		
        	for (MediaCasterStreamItem item : items)
        	{
        		// A true result from the item's own watchdog marks it stale; it is only collected
        		// here and removed later under the write lock.
        		if (item.doWatchdog())
        		{
        			staleItems.add(item);
        		}
        	}
        	
    		if (validateMediaCaster != null)
    			validateMediaCaster.onValidateMediaCastersStop(applicationInstance);
		}
		if (staleItems.size() > 0)
		{
			lock.writeLock().lock();
			try
			{
				for(MediaCasterStreamItem staleItem : staleItems)
				{
					String key = staleItem.getMediaCasterId();
					MediaCasterStreamItem item1 = mediaCasterItems.get(key);
					// Between the snapshot and the write lock, getOrCreateItem may have put a new
					// item under the same id. Comparing unique ids removes only the exact instance
					// judged stale: if stale item "a" has uniqueId 3 and the map now holds "a"
					// with uniqueId 5, the newer item stays.
					if (item1 != null && item1.getUniqueId() == staleItem.getUniqueId())
						mediaCasterItems.remove(key);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.indexOf(3 * 15, ""), e);
			}
			finally
			{
				lock.writeLock().unlock();
			}
		}
	}

	/**
	 * Empties both maps under the write lock first, then shuts each item down outside it. An
	 * exception from one item is logged and the remaining items are still shut down.
	 */
	public void shutdown(boolean activeShutdown)
	{
		List<MediaCasterStreamItem> items = null;
		lock.writeLock().lock();
		try
		{
			items = new ArrayList<MediaCasterStreamItem>();
			items.addAll(mediaCasterItems.values());
			mediaCasterItems.clear();
			streamSrcToMediaCasterMap.clear();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.concat("", 40 + 126), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}

		if (items != null)
		{
			for (MediaCasterStreamItem item : items)
			{
				try
				{
					item.shutdown(activeShutdown);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.indexOf(106 - 26, ""), e);
				}
			}
		}
	}

	private final String getPlayIdString(IMediaStreamPlay mediaPlay, MediaCasterItem mediaCasterDef)
	{
		// The id comes from the player's parent stream name, packetizer and repeater, in the same
		// format getMediaCaster uses for lookups.
		IMediaStream stream = mediaPlay.getParent();
		return MediaCasterItem.getIdString(stream.getName(), stream.getLiveStreamPacketizer(), stream.getLiveStreamRepeater());
	}

	private final String getIdString(String name, String packetizer, String repeater, MediaCasterItem mediaCasterDef)
	{
		return MediaCasterItem.getIdString(name, packetizer, repeater);
	}
	
	/**
	 * Copies the ids under the read lock; gives an empty list, not null, when there are no items,
	 * unlike getMediaCasterStreamItems.
	 */
	public List<String> getMediaCasterNames()
	{
		List<String> names = new ArrayList<String>();
		lock.readLock().lock();
		try
		{
			names.addAll(mediaCasterItems.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.concat("", -10 - 40), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		return names;
	}

	/**
	 * Lookup and creation happen under one write lock, so two callers asking for the same id at
	 * once get the same item. An existing item whose isValid is false is treated as absent and
	 * replaced by a new one with a fresh unique id. The new item is initialised before it is put
	 * in the map. Errors are logged, so callers check the result for null.
	 */
	private final MediaCasterStreamItem getOrCreateItem(String id, String extension, MediaCasterItem mediaCasterDef, String packetizer, String repeater)
	{
		MediaCasterStreamItem item = null;
		lock.writeLock().lock();
		try
		{
			item = mediaCasterItems.get(id);
			if(item != null && !item.isValid())
				item = null;
			
			if (item == null)
			{
				uniqueIdSeed++;
				item = new MediaCasterStreamItem(uniqueIdSeed);
				item.init(id, extension, mediaCasterDef, this, packetizer, repeater);
				mediaCasterItems.put(id, item);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.concat("", -46 - 61), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return item;
	}

	public MediaCasterStreamItem getMediaCaster(String name)
	{
		return getMediaCaster(name, null, null);
	}
	
	/**
	 * Lookup only: never creates an item, and returns null when the id is not present.
	 */
	public MediaCasterStreamItem getMediaCaster(String name, String packetizer, String repeater)
	{
		String id = MediaCasterItem.getIdString(name, packetizer, repeater);
		MediaCasterStreamItem item = null;
		lock.readLock().lock();
		try
		{
			item = mediaCasterItems.get(id);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.indexOf(19 + 76, "") + id + Base64.indexOf(21 * 63, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		return item;
	}
	
	public MediaCasterStreamItem acquire(String streamName, String packetizer, String repeater)
	{
		return acquire(streamName, packetizer, repeater, (String)null);
	}

	public MediaCasterStreamItem acquire(String streamName)
	{
		return acquire(streamName, (String)null, (String)null, (String)null);
	}
	
	public MediaCasterStreamItem acquire(String streamName, MediaCasterItem mediaCasterDef)
	{
		return acquire(streamName, null, null, mediaCasterDef);
	}
	
	/**
	 * ModuleUtils.decodeStreamExtension splits the name into a base name and an extension, using
	 * MediaStream.BASE_STREAM_EXT as the default. The base name feeds the id and the extension is
	 * passed on as the source extension.
	 */
	public MediaCasterStreamItem acquire(String streamName, String packetizer, String repeater, MediaCasterItem mediaCasterDef)
	{
		MediaCasterStreamItem item = null;
		
		// parse name to only get stream name
		String[] streamNameAndExt = ModuleUtils.decodeStreamExtension(streamName, MediaStream.BASE_STREAM_EXT);
		String baseStreamName = streamNameAndExt[0];
		String useSourceExtension = streamNameAndExt[1];
		
		boolean isOnDemand = baseStreamName.indexOf(JSON.concat("", 25 * 29)) >= 0;
        int playlistPos = baseStreamName.indexOf("");

        if(!isOnDemand && playlistPos >= 0)
        {
	        String playlistName = baseStreamName.substring(playlistPos+1);
	        baseStreamName = baseStreamName.substring(0, playlistPos);
        }
        
		// After the item is found or created, acquire counts a use on it; callers pair this with
		// one of the release methods.
		item = getOrCreateItem(getIdString(baseStreamName, packetizer, repeater, mediaCasterDef), useSourceExtension, mediaCasterDef, packetizer, repeater);

		if (item != null)
			item.acquire();
		return item;
	}

	/**
	 * Resolves the item exactly as acquire does, but calls acquireAndRelease on it instead of
	 * acquire.
	 */
	public MediaCasterStreamItem acquireAndRelease(String streamName, String packetizer, String repeater, MediaCasterItem mediaCasterDef)
	{
		MediaCasterStreamItem item = null;
		
		// parse name to only get stream name
		String[] streamNameAndExt = ModuleUtils.decodeStreamExtension(streamName, MediaStream.BASE_STREAM_EXT);
		String baseStreamName = streamNameAndExt[0];
		String useSourceExtension = streamNameAndExt[1];
		
		boolean isOnDemand = baseStreamName.indexOf(JSON.concat("", -64 - -40)) >= 0;
        int playlistPos = baseStreamName.indexOf("");

        if(!isOnDemand && playlistPos >= 0)
        {
	        String playlistName = baseStreamName.substring(playlistPos+1);
	        baseStreamName = baseStreamName.substring(0, playlistPos);
        }
        
		item = getOrCreateItem(getIdString(baseStreamName, packetizer, repeater, mediaCasterDef), useSourceExtension, mediaCasterDef, packetizer, repeater);

		if (item != null)
			item.acquireAndRelease();
		return item;
	}
	public MediaCasterStreamItem acquire(String streamName, String extension)
	{
		return acquire(streamName, null, null, extension);
	}
	
	/**
	 * Unlike the overloads that take a definition, this one finds the media caster definition
	 * itself. A null extension falls back to the application's stream type. The stream type
	 * definition is taken from the vhost, then a property on it names the media caster definition,
	 * which is then fetched from the vhost's media caster list.
	 */
	public MediaCasterStreamItem acquire(String streamName, String packetizer, String repeater, String extension)
	{
		MediaCasterStreamItem item = null;
		
		// parse name to only get stream name
		String[] streamNameAndExt = ModuleUtils.decodeStreamExtension(streamName, MediaStream.BASE_STREAM_EXT);
		String baseStreamName = streamNameAndExt[0];		
		String useSourceExtension = streamNameAndExt[1];
		
		boolean isOnDemand = baseStreamName.indexOf(Base64.indexOf(91 - 67, "")) >= 0;
		int playlistPos = baseStreamName.indexOf("");

        if(!isOnDemand && playlistPos >= 0)
        {
	        String playlistName = baseStreamName.substring(playlistPos+1);
	        baseStreamName = baseStreamName.substring(0, playlistPos);
        }
        
		IVHost vhost = applicationInstance.getVHost();
		if (extension == null)
			extension = applicationInstance.getStreamType();
		
		StreamItem streamDef = vhost.getStreamTypes().getStreamDef(extension);
		// Each failed step in the lookup chain logs an error and returns null before any item is
		// created or acquired.
		if (streamDef == null)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.concat("", 73 + 1) + extension);
			return item;
		}

		String mediaCasterDefName = null;
		WMSProperties props = streamDef.getProperties();
		
		if (props != null)
			mediaCasterDefName = props.getPropertyStr(JSON.concat("", 43 + 122), mediaCasterDefName);
		
		if (mediaCasterDefName == null)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.indexOf(3 * 61, "") + extension);
			return item;
			
		}

		MediaCasterItem mediaCasterDef = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterDefName);
		if (mediaCasterDef == null)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.concat("", -5 - 45) + mediaCasterDefName);
			return item;
		}
		
		item = getOrCreateItem(getIdString(baseStreamName, packetizer, repeater, mediaCasterDef), useSourceExtension, mediaCasterDef, packetizer, repeater);

		if (item != null)
			item.acquire();
		return item;
	}

	/**
	 * Only counts the release on the item; the item stays in the map whatever its lock count.
	 */
	public void release(MediaCasterStreamItem item)
	{
		item.release();
	}

	/**
	 * Releases and, when asked to and the lock count has fallen to 0, marks the item invalid and
	 * removes it, all under one write lock. Marking it invalid makes getOrCreateItem replace it
	 * rather than reuse it. The item's shutdown runs only after the lock is freed.
	 */
	public void release(MediaCasterStreamItem item, boolean removeSharedObject)
	{   
		boolean innerRemoveSharedObject = false;
		lock.writeLock().lock();
		try
		{
			item.release();
			if (removeSharedObject && item.getLockCount() == 0)
			{
				item.setValid(false);
				mediaCasterItems.remove(item.getMediaCasterId());
				innerRemoveSharedObject = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.indexOf(158 / 44, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}

		if(innerRemoveSharedObject)
			item.shutdown(false);
	}

	/**
	 * Removes whatever item is stored under this item's id, without checking its lock count or
	 * unique id and without shutting it down.
	 */
	public void remove(MediaCasterStreamItem item)
	{
		lock.writeLock().lock();
		try
		{
			mediaCasterItems.remove(item.getMediaCasterId());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.concat("", 61 * 3), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	/**
	 * A key of zero or less means no source; getSrcKey returns -1 when there is no play or parent
	 * stream. Such keys are never looked up, stored or cleared.
	 */
	public String streamSrcToMediaCaster(long srcKey)
	{
		if (srcKey <= 0)
			return null;

		String id = null;
		lock.readLock().lock();
		try
		{
			id = streamSrcToMediaCasterMap.get(new Long(srcKey));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.concat("", 23 * 41), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		return id;
	}

	public void addStreamSrcToMediaCaster(long srcKey, String id)
	{
		if (srcKey <= 0)
			return;

		lock.writeLock().lock();
		try
		{
			streamSrcToMediaCasterMap.put(new Long(srcKey), id);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.indexOf(496 / 126, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	public void clearStreamSrcToMediaCaster(long srcKey)
	{
		if (srcKey <= 0)
			return;

		lock.writeLock().lock();
		try
		{
			streamSrcToMediaCasterMap.remove(new Long(srcKey));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.indexOf(63 * 9, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	/**
	 * The client id is shifted into the upper 32 bits and added to the stream's src. For example,
	 * src 7 with client id 2 gives (2 << 32) + 7 = 8589934599. With no client the key is just src.
	 */
	private final long getSrcKey(IMediaStreamPlay mediaPlay)
	{
		long key = -1;
		if (mediaPlay != null)
		{
			IMediaStream stream = mediaPlay.getParent();
			if(stream != null)
			{
				key =  stream.getSrc();
				IClient client = stream.getClient();
				if(client != null)
					key += ((long)client.getClientId()) << 32;
			}
		}
		
		return key;
	}
	
	/**
	 * Returns false when either string is null, so a missing existing id never counts as a match.
	 */
	private final boolean isEqualNonNull(String str1, String str2)
	{
		if(str1 == null)
			return false;
		if(str2 == null)
			return false;
		
		return str1.equals(str2);
	}
	
	/**
	 * If the source table already maps this player's key to its current id, nothing changes.
	 * Otherwise the player is unregistered from the item it was on, registered with the item for
	 * its current id, and the table is updated. getOrCreateItem may create either item if it is
	 * not present. The table read and the later update are separate lock sections.
	 */
	public void registerPlayer(IMediaStreamPlay mediaPlay, MediaCasterItem mediaCasterDef)
	{
		long srckey = getSrcKey(mediaPlay);
		String existingMediaCasterId = streamSrcToMediaCaster(srckey);
		String mediaCasterId = getPlayIdString(mediaPlay, mediaCasterDef);
		
		String fileExtension = mediaPlay.getParent().getExt();
		String packetizer = mediaPlay.getParent().getLiveStreamPacketizer();
		String repeater = mediaPlay.getParent().getLiveStreamRepeater();
		
		if (!isEqualNonNull(existingMediaCasterId, mediaCasterId))
		{
			MediaCasterStreamItem mediaCasterItem = null;
			if (existingMediaCasterId != null)
			{
				mediaCasterItem = getOrCreateItem(existingMediaCasterId, fileExtension, mediaCasterDef, packetizer, repeater);
				if (mediaCasterItem != null)
					mediaCasterItem.unregisterPlayer(mediaPlay);
			}
			
			mediaCasterItem = getOrCreateItem(mediaCasterId, fileExtension, mediaCasterDef, packetizer, repeater);
			if(mediaCasterItem != null)
				mediaCasterItem.registerPlayer(mediaPlay);
			
			addStreamSrcToMediaCaster(srckey, mediaCasterId);
		}
	}

	/**
	 * Unregisters the player from the item for its parent stream's current id, creating that item
	 * if it is absent, and then clears the player's entry in the source table.
	 */
	public void unregisterPlayer(IMediaStreamPlay mediaPlay, MediaCasterItem mediaCasterDef)
	{
		long srcKey = getSrcKey(mediaPlay);

		MediaCasterStreamItem mediaCasterItem = getOrCreateItem(getPlayIdString(mediaPlay, mediaCasterDef), mediaPlay.getParent().getExt(), mediaCasterDef, mediaPlay.getParent().getLiveStreamPacketizer(), mediaPlay.getParent().getLiveStreamRepeater());
		if (mediaCasterItem != null)
			mediaCasterItem.unregisterPlayer(mediaPlay);

		clearStreamSrcToMediaCaster(srcKey);
	}
}
