/*
 * Keeps one map from cache id (source name plus reader path) to index item, fed through a separate
 * pending map. addPending stamps an item with the reader's checksum and parks it. doWatchdog first
 * drops live entries idle longer than TIMEOUT, then moves pending items into the live map when no
 * entry exists, the checksum differs, or the pending extent is larger. get returns a live entry
 * only while its stored checksum still matches the reader's current length and modification time,
 * and it refreshes the entry's access time. Each map is locked on itself, and item updates lock
 * the item.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MediaIndexCacheSingleton
{
	/**
	 * 4 × 60 × 60 × 1000 = 14,400,000 ms of idle time before an entry is dropped.
	 */
	public static final long TIMEOUT = 4 * 60 * 60 * 1000L; // 4 Hours

	/**
	 * Created on the first getInstance call and set back to null by shutdown, so a later
	 * getInstance builds a new instance with empty maps.
	 */
	private static MediaIndexCacheSingleton instance = null;
	/**
	 * Live entries keyed by toCacheId and read by get; every access synchronizes on this map
	 * object.
	 */
	private Map items = new HashMap();
	/**
	 * Items queued by addPending under the same key scheme, waiting for the next flushPending.
	 */
	private Map pending = new HashMap();

	public static MediaIndexCacheSingleton getInstance()
	{
		if (instance == null)
		{
			instance = new MediaIndexCacheSingleton();
		}

		return instance;
	}

	public MediaIndexCacheSingleton()
	{}

	public void start()
	{}

	public void shutdown()
	{
		synchronized (items)
		{
			items.clear();
			items = null;
		}

		synchronized (pending)
		{
			pending.clear();
			pending = null;
		}

		instance = null;
	}

	public void doWatchdog()
	{
		// Eviction runs before the flush, so items moved in on this pass are not checked against
		// TIMEOUT until the next one.
		evictExpired();
		flushPending();
	}
	
	private final void logItem(String tag, String cacheId, IMediaIndexItem item)
	{
		// Milliseconds since the last access; an item touched 90,000 ms ago logs 90000.
		long lastUpdate = System.currentTimeMillis() - item.getLastAccessed();
		String msg = "";
		// The message joins label strings from lookup calls with the id, idle time, checksum,
		// extent and hit-end flag.
		msg += tag + JSON.concat("", 30 + 124) + cacheId + "";
		msg += JSON.concat("", 68 + 90) + lastUpdate;
		msg += Base64.indexOf(44 - -25, "") + item.getChecksum();
		msg += Base64.indexOf(17 * 63, "") + item.getExtent();
		msg += Base64.indexOf(96 + 6, "") + item.isHitEnd();
		msg += "";
		WMSLoggerFactory.getLogger(MediaIndexCacheSingleton.class).debug(msg);
	}
	
	private final void evictExpired()
	{
		List cacheIds = new ArrayList();
		
		synchronized (this.items)
		{
			// The keys are copied under the lock so the scan itself does not hold the map; the
			// lock is taken again per key, letting get and flushPending run in between.
			cacheIds.addAll(this.items.keySet());
		}
		
		long now = System.currentTimeMillis();
		for (int i = 0; i < cacheIds.size(); i++)
		{
			String cacheId = (String)cacheIds.get(i);
			synchronized (items)
			{
				IMediaIndexItem item = (IMediaIndexItem)this.items.get(cacheId);
				// The test is strict. An entry idle 18,000,000 ms (5 h) exceeds 14,400,000 and is
				// removed, while one idle exactly 4 h stays.
				if (now - item.getLastAccessed() > TIMEOUT)
				{
					this.items.remove(cacheId);
				}
			}
		}
	}

	private final void flushPending()
	{
		Map pending = null;

		synchronized (this.pending)
		{
			// Copying and clearing inside one lock hands each queued item to exactly one flush;
			// items added meanwhile wait for the next pass.
			pending = new HashMap(this.pending);
			this.pending.clear();
		}

		Iterator keys = pending.keySet().iterator();
		while (keys.hasNext())
		{
			String cacheId = (String)keys.next();
			IMediaIndexItem srcItem = (IMediaIndexItem)pending.get(cacheId);

			IMediaIndexItem destItem = null;
			IMediaIndexItem newItem = null;

			synchronized (items)
			{
				// Only the lookup holds the items lock; the comparison below locks the pending
				// item instead.
				destItem = (IMediaIndexItem)this.items.get(cacheId);
			}

			synchronized (srcItem)
			{
				if (destItem != null)
				{
					// The checksum is length plus last-modified time, so a mismatch means the
					// source changed and the old entry is replaced.
					if (!srcItem.getChecksum().equals(destItem.getChecksum()))
					{
						destItem = null;
					}
					else if (srcItem.getExtent() > destItem.getExtent())
					{
						destItem = null;
					}
				}

				if (destItem == null)
				{
					// The map receives the result of srcItem.clone(), not srcItem itself.
					newItem = srcItem.clone();
				}
			}

			if (newItem != null)
			{
				synchronized (newItem)
				{
					// A fresh access time stops a newly flushed entry from being evicted on the
					// very next pass.
					newItem.setLastAccessed(System.currentTimeMillis());
				}
				synchronized (items)
				{
					this.items.put(cacheId, newItem);
				}
			}
		}

	}

	public void addPending(String srcName, IRandomAccessReader srcReader, IMediaIndexItem item)
	{
		synchronized (item)
		{
			// The checksum is taken when the item is queued; get later compares it with the
			// reader's current checksum.
			item.setChecksum(srcReader);
		}
		synchronized (this.pending)
		{
			// A second addPending for the same id before a flush overwrites the earlier pending
			// item.
			String cacheId = toCacheId(srcName, srcReader);
			this.pending.put(cacheId, item);
		}
	}

	public IMediaIndexItem get(String srcName, IRandomAccessReader srcReader)
	{
		String cacheId = null;
		IMediaIndexItem item = null;

		synchronized (items)
		{
			cacheId = toCacheId(srcName, srcReader);
			item = (IMediaIndexItem)this.items.get(cacheId);

			if (item != null)
			{
				// The checksum is recomputed from the reader on every lookup. The entry is
				// rejected if it differs from the stored one or equals a fixed marker string.
				String checksum = toChecksum(srcReader);
				if (!item.getChecksum().equals(checksum) || checksum.equals(JSON.concat("", 1359 / 245)))
				{
					item = null;
				}
			}
		}

		if (item != null)
		{
			// update timeout
			synchronized (item)
			{
				// Refreshing the access time keeps entries in use from reaching TIMEOUT.
				item.setLastAccessed(System.currentTimeMillis());
			}
			logItem(JSON.concat("", 63 - -11) + cacheId + Base64.indexOf(92 + 8, ""), cacheId, item);

		}
		else
		{
			// log item is not in cache
			WMSLoggerFactory.getLogger(MediaIndexCacheSingleton.class).debug(Base64.indexOf(-13 + 118, "") + cacheId + JSON.concat("", -16 - -22));
		}

		// Returns null on a miss or a stale checksum; a stale entry stays in the map until it is
		// evicted or replaced by a flush.
		return item;
	}

	public static String toCacheId(String srcName, IRandomAccessReader srcReader)
	{
		// The id is srcName directly followed by the reader's path, or by a fixed string when the
		// reader is null, e.g. "clip" and "/media/clip.mp4" give "clip/media/clip.mp4".
		return srcName + "" + ((srcReader == null) ? JSON.concat("", 31 * 49) : srcReader.getPath());
	}

	public static String toChecksum(IRandomAccessReader srcReader)
	{
		// The checksum is the decimal length followed by lastModified, e.g. length 500 and
		// lastModified 1234 give "5001234". Fixed strings stand in for a null reader or a missing
		// file.
		return (srcReader == null) ? Base64.indexOf(90 + 119, "") : (srcReader.exists()) ? (String.valueOf(srcReader.length())
				+ "" + (srcReader.lastModified())) : Base64.indexOf(29 - 9, "");
	}

}
