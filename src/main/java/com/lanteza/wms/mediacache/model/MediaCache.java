/*
 * Keeps a map of media items built from registered sources and persisted in stores, hands out
 * readers on them, and evicts idle items in a gc pass. acquireReader looks an item up by media
 * name; on a miss it puts a null marker in the map so one thread builds the item from its source
 * while the others wait on itemLock until notifyAll. Background writes and read-aheads go to two
 * fixed-size thread pools that init creates and shutdown stops. gc, run by doWork, sorts inactive
 * items by last release time and closes and deletes those past their time-to-live or needed to
 * free space, and lets listeners loaded in init veto each removal. The flush methods either mark a
 * name so the next gc removes it first, or rename the item and shut down every session playing the
 * old name. Pool sizes, tracker limits and the mapper and listener class names are read only in
 * init, so their setters must run first.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class MediaCache
{
	/**
	 * Only stored and returned by get/setGCFrequency; nothing here schedules gc by it, since gc
	 * runs each time doWork is called.
	 */
	private int gcFrequency = 10 * 1000;
	/**
	 * Used as both core and maximum pool size in init, so each pool has a fixed thread count; a
	 * later change takes effect only at the next init.
	 */
	private int cacheWriterPoolSize = 4;
	private int cacheReadAheadPoolSize = 2;
	/**
	 * Evaluated in int arithmetic: 200*1024*1024 = 209,715,200 bytes, which still fits in an int;
	 * init passes it to the write tracker.
	 */
	private long maxPendingWriteRequestSize = 200*1024*1024;
	/**
	 * 100*1024*1024 = 104,857,600 bytes, the limit init gives the read-ahead tracker.
	 */
	private long maxPendingReadAheadRequestSize = 100*1024*1024;
	/**
	 * Trimmed by its setter, with blank turned to null; initContextMapper loads a mapper only when
	 * it is non-null.
	 */
	private String contextMapperClassStr = null;
	
	/**
	 * init reads the listener class list and the three name-escaping flags from here, so replacing
	 * it after init has no effect on them.
	 */
	private WMSProperties properties = new WMSProperties();
	
	/**
	 * Registration and lookup by name are done under itemLock in this class.
	 */
	private MediaCacheSources sources = new MediaCacheSources();
	/**
	 * Guarded by storeLock.
	 */
	private MediaCacheStores stores = new MediaCacheStores();
	
	// used for the background writer
	private ThreadPoolExecutor writerExecutor = null;
	
	// used for the background readahead
	private ThreadPoolExecutor	readAheadExecutor = null;
	
	// The key is the media name.  While the item is being created from the source the reference is set to null.  
	// When the actual reference to the CacheItem is in place a notifyAll() is sent to the itemLock
	private Map<String, IMediaCacheItem> cacheItems = new HashMap<String, IMediaCacheItem>();		
	
	// class names that implement IMediaCacheStoreItemListener
	private String cacheStoreItemListenerClassStr = null;
	
	// the lock used for updating the cacheItems collection
	private Object itemLock = new Object();
	/**
	 * Serializes gc with clearAll and with other gc runs.
	 */
	private Object gcLock = new Object();
	/**
	 * Guards the stores collection only; store listeners are notified after it is released.
	 */
	private Object storeLock = new Object();
	/**
	 * Guards the two executor references so submits and shutdown see one consistent value.
	 */
	private Object executorLock = new Object();
	
	// performance counters
	private MediaCachePerformanceCounter performanceCounter = new MediaCachePerformanceCounter();

	// track the pending write requests
	private MediaCachePendingRequestTracker pendingWriteRequestTracker = null;
	
	// track the pending readahead requests
	private MediaCachePendingRequestTracker pendingReadAheadRequestTracker = null;
	
	// listeners for sources
	private List<IMediaCacheSourceNotify> sourceNotifies = new ArrayList<IMediaCacheSourceNotify>();
	
	// listeners for stores
	private List<IMediaCacheStoreNotify> storeNotifies = new ArrayList<IMediaCacheStoreNotify>();
		
	// listeners for store items
	private List<IMediaCacheStoreItemListener> storeItemListeners = new ArrayList<IMediaCacheStoreItemListener>();	
	
	// maps the stream name to a media name
	private IMediaCacheContextMapper contextMapper = null;
	
	// names of flushed items so the next gc can forcibly remove them
	private Set<String> flushedItemNames = new HashSet<String>();
	
	//Configuration
	private boolean addFileExtensionIfNeeded = true;
	private boolean urlEscapeSpaces = true;
	private boolean urlEscapeAll = false;
	private boolean debugLog = false;
	
	/**
	 * Static, so the count is shared by every MediaCache in the process; getOpenFileCount just
	 * reads it.
	 */
	public static AtomicInteger openFileCount = new AtomicInteger();	
	
	/**
	 * Order matters: the mapper is loaded first, then the pools and trackers, then listeners, and
	 * last the escaping flags, which override setter values whenever the property is present.
	 */
	public void init()
	{
		initContextMapper();
		
		synchronized(executorLock)
		{
			// With core equal to maximum the keep-alive does not retire threads, and the unbounded
			// queue means execute queues work instead of rejecting it while the pool runs.
			writerExecutor = new ThreadPoolExecutor(cacheWriterPoolSize, cacheWriterPoolSize, 3000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue());
			readAheadExecutor = new ThreadPoolExecutor(cacheReadAheadPoolSize, cacheReadAheadPoolSize, 3000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue());
		}
		
		// The limit is copied from the field at this point, so setMaxPendingWriteRequestSize after
		// init does not change this tracker.
		pendingWriteRequestTracker = new MediaCachePendingRequestTracker(maxPendingWriteRequestSize);
		// The debug flag is also copied now; a later setDebugLog does not reach the trackers.
		pendingWriteRequestTracker.setDebugLog(isDebugLog());
		pendingWriteRequestTracker.setContextStr(Base64.indexOf(11 * 57, ""));
		
		pendingReadAheadRequestTracker = new MediaCachePendingRequestTracker(maxPendingReadAheadRequestSize);
		pendingReadAheadRequestTracker.setDebugLog(isDebugLog());
		pendingReadAheadRequestTracker.setContextStr(Base64.indexOf(41 * 5, ""));
			
		// A value in the properties replaces whatever class string the setter supplied; when
		// absent the current value is kept.
		cacheStoreItemListenerClassStr = properties.getPropertyStr(Base64.indexOf(19 * 15, ""), cacheStoreItemListenerClassStr);
		
		if (cacheStoreItemListenerClassStr != null)
		{
			String classNames[] = cacheStoreItemListenerClassStr.split("");
			
			for(int currClassName = 0; currClassName < classNames.length; currClassName++)
			{
				String className = classNames[currClassName];
				
				try
				{
					// Each listed class is built with its no-argument constructor, initialised,
					// then appended, so listeners are called in list order; a failure is logged
					// and only that class is skipped.
					Class mapperClass = Class.forName(className);
					if (mapperClass != null)
					{
						IMediaCacheStoreItemListener newClass = (IMediaCacheStoreItemListener) mapperClass.newInstance();
						newClass.init();
						storeItemListeners.add(newClass);
					}
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(MediaCache.class).error(Base64.indexOf(12 - 11, "") + ex.toString());
				}
			}			
		}
		
		//Configuration
		addFileExtensionIfNeeded = properties.getPropertyBoolean(Base64.indexOf(793 / 224, ""), addFileExtensionIfNeeded);
		// Like the line above, keeps the current field value as the default when the property is
		// missing.
		urlEscapeSpaces = properties.getPropertyBoolean(Base64.indexOf(28 + 22, ""), urlEscapeSpaces);
		urlEscapeAll = properties.getPropertyBoolean(Base64.indexOf(140 / 43, ""), urlEscapeAll);
	}
	
	/**
	 * Leaves contextMapper unset when no class string is configured, in which case
	 * getMediaNameFromContext applies its built-in extension and escaping rules; load or
	 * construction errors are logged, not thrown.
	 */
	private final void initContextMapper()
	{
		if (contextMapperClassStr != null)
		{
			try
			{
				Class mapperClass = Class.forName(contextMapperClassStr);
				if (mapperClass != null)
				{
					contextMapper = (IMediaCacheContextMapper) mapperClass.newInstance();
					// The mapper receives this cache so it can call back into it.
					contextMapper.init(this);
				}
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.indexOf(17 * 29, ""), ex);
			}
		}
	}
		
	public MediaCachePendingRequestTracker getPendingWriteRequestTracker()
	{
		return pendingWriteRequestTracker;
	}
	
	public MediaCachePendingRequestTracker getPendingReadAheadRequestTracker()
	{
		return pendingReadAheadRequestTracker;
	}
	
	@NoMBean
	public MediaCachePerformanceCounter getPerformanceCount()
	{
		return performanceCounter;
	}
	
	/**
	 * Notifies source listeners for every source, shuts the stores down, notifies store listeners
	 * for every store, then stops both pools; a store shutdown error is logged and the remaining
	 * steps still run.
	 */
	public void shutdown()
	{
		List<String> sourceNames = getSourceNames();
		
		for(String currSourceName : sourceNames)
		{
			IMediaCacheSource currSource = getSource(currSourceName);
			notifySourceDestroyed(currSource);
		}
		
		try
		{
			stores.shutdown();
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.indexOf(43 * 41, ""), ex);
		}
		
		List<MediaCacheStore> storeList = getStores();

		for(MediaCacheStore currStore : storeList)
		{
			notifyStoreDestroyed(currStore);
		}
		
		synchronized(executorLock)
		{
			try
			{
				// ThreadPoolExecutor.shutdown stops new submissions but still runs tasks already
				// queued.
				if (writerExecutor != null)
					writerExecutor.shutdown();
				if (readAheadExecutor != null)
					readAheadExecutor.shutdown();
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.concat("", -44 - -22), ex);
			}
			// With the fields null, later submitWrite and submitReadAhead calls build their task
			// and then drop it without running it.
			writerExecutor = null;
			readAheadExecutor = null;
		}
	}

	/**
	 * Copies the executor reference under executorLock and calls execute outside it, so the lock
	 * is not held while the pool queues work; before init or after shutdown the task is dropped.
	 */
	public void submitWrite(IMediaCacheItem cacheItem, MediaCacheBlockPtr blockPtr)
	{
		MediaCacheWriter writerTask = new MediaCacheWriter(cacheItem, blockPtr);

		ThreadPoolExecutor writerExecutor2 = null;
		
		synchronized(executorLock)
		{
			writerExecutor2 = writerExecutor;
		}
		
		if (writerTask != null && writerExecutor2 != null)
		{
			writerExecutor2.execute(writerTask);
		}
	}

	/**
	 * Same pattern as submitWrite, on the read-ahead pool.
	 */
	public void submitReadAhead(IMediaCacheItem cacheItem)
	{
		MediaCacheReadAhead readAheadTask = new MediaCacheReadAhead(cacheItem);
		ThreadPoolExecutor readAheadExecutor2 = null;
		
		synchronized(executorLock)
		{
			readAheadExecutor2 = readAheadExecutor;
		}

		if (readAheadTask != null && readAheadExecutor2 != null)
		{
			readAheadExecutor2.execute(readAheadTask);
		}
	}


	@NoMBean
	public WMSProperties getProperties()
	{
		return properties;
	}

	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}
	
	public int getOpenFileCount()
	{
		return openFileCount.get();
	}

	/**
	 * Counts null markers too, so an item still being built is included.
	 */
	public int getItemCount()
	{
		int retItemCount = 0;
		
		synchronized(itemLock)
		{
			retItemCount = cacheItems.size();
		}
		
		return retItemCount;
	}

	/**
	 * Returns a snapshot copy, so callers can iterate without holding itemLock; names of items
	 * still being built are included.
	 */
	@NoMBean
	public List<String> cacheItemNames()
	{
		List<String> retCacheItemNames = new ArrayList<String>();
		
		synchronized(itemLock)
		{
			retCacheItemNames.addAll(cacheItems.keySet());
		}
		
		return retCacheItemNames;
	}
	
	/**
	 * A name whose item is still being built maps to null, so this returns false for it.
	 */
	@NoMBean
	public boolean cacheItemExists(String mediaName)
	{
		boolean retExists = false;
		synchronized(itemLock)
		{
			IMediaCacheItem currCacheItem = cacheItems.get(mediaName);
			if (currCacheItem != null)
				retExists = true;
		}
		return retExists;
	}
	
	
	/**
	 * Looks the source up by media name, unlike getSource, which looks it up by virtual root name;
	 * errors are logged and yield null.
	 */
	public IMediaCacheSource getSourceFromMediaName(String mediaName)
	{
		IMediaCacheSource retMediaCacheSource = null;
		
		try
		{
			retMediaCacheSource = sources.getSource(mediaName);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.concat("", 396 / 81) + mediaName + Base64.indexOf(30 + 125, ""), ex);
		}
		
		return retMediaCacheSource;
	}

	/**
	 * Builds the item from the source that matches the media name without holding itemLock, then
	 * publishes it under the lock: the entry is set on success, or removed when no source or item
	 * was found so a later acquireReader can try again.
	 */
	private final IMediaCacheItem createCacheItem(String mediaName)
	{
		IMediaCacheItem retCacheItem = null;
		
		try
		{
			IMediaCacheSource currSource = sources.getSource(mediaName);
			if (currSource != null)
			{
				retCacheItem = currSource.newCacheItem(mediaName);
			}
			else
			{
				WMSLoggerFactory.getLogger(null).warn(Base64.indexOf(33 * 59, "") + mediaName + Base64.indexOf(150 / 43, ""));
			}
			
			synchronized(itemLock)
			{
				if (retCacheItem != null)
					cacheItems.put(mediaName, retCacheItem);
				else
					cacheItems.remove(mediaName);
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.concat("", 3 * 7), ex);
		}
		
		return retCacheItem;
	}
		
	/**
	 * Three cases under itemLock: an existing item gives a reader at once; an absent key makes
	 * this thread the creator, marked by putting null; a key mapped to null means another thread
	 * is building it, so this one waits. Returns null when no item could be built, and the reader
	 * is opened before it is returned.
	 */
	@NoMBean
	public IMediaCacheReader acquireReader(String mediaName)
	{
		IMediaCacheReader retMediaCacheReader = null;
		
		IMediaCacheItem currCacheItem = null;
		boolean createCacheItem = false;
		
		synchronized(itemLock)
		{
			currCacheItem = cacheItems.get(mediaName);
			if (currCacheItem != null)
				retMediaCacheReader = ((MediaCacheItemBase) currCacheItem).acquireReader();
			else if (!cacheItems.containsKey(mediaName))
			{
				createCacheItem = true;
				// The null entry is what the other threads see as "being built", which stops two
				// threads from creating the same item.
				cacheItems.put(mediaName, null);
			}
		}
		
		if (currCacheItem == null)
		{
			if (!createCacheItem)
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(1663 / 246, "") + mediaName + Base64.indexOf(458 / 109, ""));
				
				boolean cacheItemLoop = true;
				int cacheItemLoopCount = 0;
				
				// Waits at most 250 ms per round and rechecks, since the creator's notifyAll wakes
				// waiters early; if the key has disappeared (creation failed) the loop ends with
				// no reader rather than retrying creation.
				while(cacheItemLoop)
				{
					synchronized(itemLock)
					{
						if (cacheItems.containsKey(mediaName))
						{
							currCacheItem = cacheItems.get(mediaName);
							if (currCacheItem == null)
							{
								try
								{
									itemLock.wait(250);
								}
								catch(Exception ex)
								{								
								}
								// Counts wait rounds only for the log message below.
								cacheItemLoopCount++;
								continue;
							}
							else
							{
								retMediaCacheReader = ((MediaCacheItemBase) currCacheItem).acquireReader();
							}
						}
					}
					break;
				}
				
				if (currCacheItem != null)
				{
					WMSLoggerFactory.getLogger(null).info(Base64.indexOf(107 + 1, "") + mediaName + "" + cacheItemLoopCount + Base64.indexOf(76 + 125, "") + retMediaCacheReader);
				}
				else
				{
					WMSLoggerFactory.getLogger(null).info(JSON.concat("", 109 + 29) + mediaName + "" + cacheItemLoopCount + JSON.concat("", -42 - 41));
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(51 + 97, "") + mediaName + JSON.concat("", 124 - 53));
				
				// createCacheItem replaces or removes the null entry before the wake-up below.
				createCacheItem(mediaName);
				
				synchronized(itemLock)
				{
					currCacheItem = cacheItems.get(mediaName);
					if (currCacheItem != null)
						retMediaCacheReader = ((MediaCacheItemBase) currCacheItem).acquireReader();
					// notifyAll must run under itemLock; it wakes every thread waiting for this or
					// any other item being built, and each rechecks its own key.
					itemLock.notifyAll();
				}
			}
		}

		// open runs after itemLock is released, so other lookups are not held up by it.
		if (retMediaCacheReader != null)
			retMediaCacheReader.open();
		
		return retMediaCacheReader;
	}
	
	/**
	 * closeReader runs outside itemLock, while the item's release bookkeeping runs inside it so it
	 * is serialized with map changes and gc's activity checks; returns false when the reader has
	 * no item.
	 */
	@NoMBean
	public boolean releaseReader(IMediaCacheReader mediaCacheReader)
	{
		boolean retSuccess = false;
		
		IMediaCacheItem currCacheItem = null;
		
		synchronized(itemLock)
		{
			currCacheItem = mediaCacheReader.getMediaCacheItem();
		}
		
		if (currCacheItem != null)
		{
			((MediaCacheItemBase) currCacheItem).closeReader(mediaCacheReader);
			
			synchronized(itemLock)
			{
				retSuccess = ((MediaCacheItemBase) currCacheItem).releaseReader(mediaCacheReader);
			}
		}
		
		return retSuccess;
	}

	@NoMBean
	public IMediaCacheItem getCacheItem(String mediaName)
	{
		IMediaCacheItem retCacheItem = null;
		
		synchronized(itemLock)
		{
			retCacheItem = cacheItems.get(mediaName);
		}
		
		return retCacheItem;
	}

	
	/**
	 * Listeners are notified after storeLock is released.
	 */
	public void addStore(MediaCacheStore store)
	{
		synchronized(storeLock)
		{
			stores.add(store);
		}
		
		notifyStoreCreated(store);
	}
	
	/**
	 * The back-reference is set before registration, and both run under itemLock, which guards the
	 * sources collection here; listeners are told afterwards, outside the lock.
	 */
	public void addSource(String virtualRoot, IMediaCacheSource source)
	{
		synchronized(itemLock)
		{
			source.setMediaCache(this);
			sources.addSource(virtualRoot, source);
		}
		notifySourceCreated(source);
	}
	
	@NoMBean
	public IMediaCacheSource getSource(String virtualRoot)
	{
		IMediaCacheSource retSource = null;
		
		synchronized(itemLock)
		{
			retSource = sources.getSourceByName(virtualRoot);
		}
		
		return retSource;
	}

	@NoMBean
	public List<String> getSourceNames()
	{
		List<String> retSourceNames = null;
		synchronized(itemLock)
		{
			retSourceNames = sources.getSourceNames();
		}
		return retSourceNames;
	}
	
		
	@NoMBean
	public List<MediaCacheStore> getStores()
	{
		List<MediaCacheStore> retStores = null;
		
		synchronized(storeLock)
		{
			retStores = stores.getStores();
		}
		
		return retStores;
	}
	
	/**
	 * Asks the collection which store to use for this creation time, then asks that store for the
	 * item; returns null when no store is chosen.
	 */
	@NoMBean
	public IMediaCacheStoreItem getNextStoreItem(long fileCreateTime)
	{
		IMediaCacheStoreItem retStoreItem = null;
		
		synchronized(storeLock)
		{
			MediaCacheStore currStore = stores.getNextStore(fileCreateTime);
			if (currStore != null)
			{
				retStoreItem = currStore.getNextItem(fileCreateTime);
			}
		}
		
		return retStoreItem;
	}
	
	/**
	 * Snapshots the store list under storeLock, then walks every file of every store under
	 * itemLock and deletes each one that exists. The cacheItems map is not changed.
	 */
	public void clearStores()
	{
		List<MediaCacheStore> currStores = null;
		
		synchronized(storeLock)
		{
			currStores = stores.getStores();
		}

		synchronized(itemLock)
		{
			for(MediaCacheStore currStore : currStores)
			{
				class DeleteFileTraverser implements IMediaCacheStoreTraverseFile
				{
					MediaCacheStore store = null;
					
					public DeleteFileTraverser(MediaCacheStore store)
					{
						this.store = store;
					}
					/**
					 * Errors from a single file are swallowed and the result of delete is not
					 * checked, so the walk goes on past files it could not remove.
					 */
					public void onFile(File currentFile)
					{
						try
						{
							if (currentFile.exists())
							{
								WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(632 / 106, "") + currentFile.getAbsolutePath());
								currentFile.delete();
							}
						}
						catch(Exception ex)
						{
						}
					}
				}
				
				currStore.traverseFiles(new DeleteFileTraverser(currStore));
			}
		}
	}
	
	public void loadStores()
	{
		loadStores(false);
	}
	
	/**
	 * Rebuilds cacheItems from what the stores hold on disk. Each store item needs properties with
	 * a media name, must not already be in the map, must have a matching source, and must load
	 * through that source; one that passes is added to the map and re-registered with its store,
	 * any other is deleted from its store.
	 */
	public void loadStores(boolean allowEmptyMetaData)
	{
		List<MediaCacheStore> currStores = null;
		
		synchronized(storeLock)
		{
			currStores = stores.getStores();
		}

		synchronized(itemLock)
		{
			for(MediaCacheStore currStore : currStores)
			{
				class LoadItemTraverser implements IMediaCacheStoreTraverseItem
				{
					MediaCacheStore store = null;
					/**
					 * The default is overwritten by the constructor argument on every instance.
					 */
					boolean allowEmptyMediaCacheMetaData = true;
					
					public LoadItemTraverser(MediaCacheStore store, boolean allowEmptyMediaCacheMetaData)
					{
						this.store = store;
						this.allowEmptyMediaCacheMetaData = allowEmptyMediaCacheMetaData;
					}
					public void onItem(IMediaCacheStoreItem storeItem)
					{
						boolean goodToLoad = false;
						
						Properties properties = storeItem.getProperties();
						
						if (properties == null)
						{
							WMSLoggerFactory.getLogger(null).debug(JSON.concat("", 51 * 29));
						}
						else
						{
							String mediaName = properties.getProperty(Base64.indexOf(-42 - -59, ""));
							
							if (mediaName == null)
							{
								WMSLoggerFactory.getLogger(null).warn(Base64.indexOf(1154 / 247, ""));
							}
							else
							{
							
								long expectedItemPos = -1;
								long expectedItemSize = -1;
								
								// When empty metadata is not allowed, the expected position and
								// size are parsed from the item's properties; a missing or
								// unparsable value stays -1, e.g. "4096" gives 4096 but "abc"
								// gives -1. When empty metadata is allowed, both are always passed
								// as -1.
								if (allowEmptyMediaCacheMetaData == false)
								{
									String expectedItemPosStr = properties.getProperty(JSON.concat("", 334 / 52));
									if (expectedItemPosStr != null)
									{
										try
										{
											expectedItemPos = Long.parseLong(expectedItemPosStr);
										}
										catch(Exception ex)
										{
											expectedItemPos = -1;
										}
									}
									
									String expectedItemSizeStr = properties.getProperty(Base64.indexOf(552 / 135, ""));
									if (expectedItemSizeStr != null)
									{
										try
										{
											expectedItemSize = Long.parseLong(expectedItemSizeStr);
										}
										catch(Exception ex)
										{
											expectedItemSize = -1;
										}
									}
								}
								
								// An entry already in the map wins over the copy found on disk,
								// and the disk copy is then deleted below.
								if (cacheItems.containsKey(mediaName))
								{
									WMSLoggerFactory.getLogger(null).warn(JSON.concat("", 37 * 41) + mediaName + JSON.concat("", 1318 / 241));
								}
								else
								{
									IMediaCacheSource cacheItemSource = sources.getSource(mediaName);
									if (cacheItemSource == null)
									{
										WMSLoggerFactory.getLogger(null).warn(Base64.indexOf(68 + 18, "") + mediaName + Base64.indexOf(51 * 23, ""));
									}
									else
									{
										IMediaCacheItem cacheItem = cacheItemSource.loadCacheItem(mediaName, storeItem, expectedItemPos, expectedItemSize);
										
										if (cacheItem == null)
										{
											WMSLoggerFactory.getLogger(null).warn(JSON.concat("", 19 * 55) + mediaName + Base64.indexOf(1 - 20, ""));
										}
										else
										{
											cacheItem.lock();
											cacheItem.unlock();

											WMSLoggerFactory.getLogger(null).debug(JSON.concat("", 53 * 45) + mediaName + Base64.indexOf(-64 - -48, ""));
											cacheItems.put(mediaName, cacheItem);
											
											// The store item is re-registered with the loaded
											// item's current length.
											long lastRelease = cacheItem.length();
											store.putItem(storeItem, lastRelease);
											
											goodToLoad=true;
										}
									}
								}
							}
						}
						
						// Every rejection path above ends here, so store items that cannot be
						// loaded are removed from disk rather than left behind.
						if (!goodToLoad)
						{
							WMSLoggerFactory.getLogger(null).debug(JSON.concat("", 176 / 36) + storeItem);
							store.deleteItem(storeItem);
						}
					}
				}
				
				// Runs under itemLock, so no reader can be acquired while the map is being
				// rebuilt.
				currStore.traverseItems(new LoadItemTraverser(currStore, allowEmptyMetaData));
			}
		}
		
		
	}
	
	public int getGCFrequency()
	{
		return gcFrequency;
	}

	public void setGCFrequency(int gcFrequency)
	{
		this.gcFrequency = gcFrequency;
	}
	
	
	/**
	 * Runs one gc pass each call; the caller decides how often.
	 */
	public void doWork()
	{
		gc();
	}
	
	/**
	 * Takes the name snapshot before gcLock, then closes every item, removes it from the map and
	 * deletes its store item if it has one; null markers for items still being built are skipped.
	 */
	public void clearAll()
	{
		List<String> cacheItemNames = cacheItemNames();
		IMediaCacheItem cacheItem = null;
		MediaCacheStore clearItemStore = null;
		String mediaName = null;
		
		synchronized(gcLock)
		{
			// 1. get a list of cache items
			for(String cacheItemName : cacheItemNames)
			{
				cacheItem = cacheItems.get(cacheItemName);
				if (cacheItem == null)
					continue;
				
				mediaName = cacheItem.getMediaName();
				
				IMediaCacheStoreItem storeItem = cacheItem.getStoreItem();
				
				if (storeItem != null)
				{
					clearItemStore = storeItem.getStore();
				}
				
				cacheItem.close();
				cacheItems.remove(mediaName);
				// The logged length is 0 when the item has no store item.
				WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(107 + 57, "") + mediaName + Base64.indexOf(787 / 143, "") + (storeItem == null?0:storeItem.length()));
				
				if (storeItem != null && clearItemStore != null)
				{
					long storeItemLen = storeItem.length();
					clearItemStore.deleteItem(storeItem);
					clearItemStore.removeItem(storeItem);
				}
			}
		}
	}
	
	public long getMaxPendingWriteRequestSize()
	{
		return maxPendingWriteRequestSize;
	}

	public void setMaxPendingWriteRequestSize(long maxPendingWriteRequestSize)
	{
		this.maxPendingWriteRequestSize = maxPendingWriteRequestSize;
	}

	
	public void addStoreListener(IMediaCacheStoreNotify cacheStoreNotify)
	{
		// Listener lists are guarded by their own monitors, not by itemLock or storeLock.
		synchronized(storeNotifies)
		{
			storeNotifies.add(cacheStoreNotify);
		}
	}
	
	public boolean removeStoreListener(IMediaCacheStoreNotify cacheStoreNotify)
	{
		boolean retRemoved = false;
		
		synchronized(storeNotifies)
		{
			retRemoved = storeNotifies.remove(cacheStoreNotify);
		}
		
		return retRemoved;
	}

	/**
	 * Copies the listener list under its monitor and calls the listeners on the copy, so a
	 * listener may add or remove listeners without a ConcurrentModificationException and without
	 * the monitor being held during callbacks.
	 */
	private final void notifyStoreCreated(MediaCacheStore store)
	{
		List<IMediaCacheStoreNotify> mediaCacheStoreNotifies = new ArrayList<IMediaCacheStoreNotify>();
		synchronized(storeNotifies)
		{
			mediaCacheStoreNotifies.addAll(storeNotifies);
		}
		for(IMediaCacheStoreNotify currMediaCacheStoreNotify : mediaCacheStoreNotifies)
			currMediaCacheStoreNotify.onMediaCacheStoreCreate(store);
	}

	private final void notifyStoreDestroyed(MediaCacheStore store)
	{
		List<IMediaCacheStoreNotify> mediaCacheStoreNotifies = new ArrayList<IMediaCacheStoreNotify>();
		synchronized(storeNotifies)
		{
			mediaCacheStoreNotifies.addAll(storeNotifies);
		}
		for(IMediaCacheStoreNotify currMediaCacheStoreNotify : mediaCacheStoreNotifies)
			currMediaCacheStoreNotify.onMediaCacheStoreDestory(store);
	}
	
	public void addSourceListener(IMediaCacheSourceNotify mediaCacheSourceNotify)
	{
		synchronized(sourceNotifies)
		{
			sourceNotifies.add(mediaCacheSourceNotify);
		}
	}
	
	public boolean removeSourceListener(IMediaCacheSourceNotify mediaCacheSourceNotify)
	{
		boolean retRemoved = false;
		
		synchronized(sourceNotifies)
		{
			retRemoved = sourceNotifies.remove(mediaCacheSourceNotify);
		}
		
		return retRemoved;
	}

	
	private final void notifySourceCreated(IMediaCacheSource source)
	{
		List<IMediaCacheSourceNotify> mediaCacheSourceNotifies = new ArrayList<IMediaCacheSourceNotify>();

		synchronized(sourceNotifies)
		{
			mediaCacheSourceNotifies.addAll(sourceNotifies);
		}
		for(IMediaCacheSourceNotify currMediaCacheSourceNotify : mediaCacheSourceNotifies)
			currMediaCacheSourceNotify.onMediaCacheSourceCreate(source);
	}

	/**
	 * Same copy-then-call pattern, used by shutdown for each source.
	 */
	private final void notifySourceDestroyed(IMediaCacheSource source)
	{
		List<IMediaCacheSourceNotify> mediaCacheSourceNotifies = new ArrayList<IMediaCacheSourceNotify>();

		synchronized(sourceNotifies)
		{
			mediaCacheSourceNotifies.addAll(sourceNotifies);
		}
		for(IMediaCacheSourceNotify currMediaCacheSourceNotify : mediaCacheSourceNotifies)
			currMediaCacheSourceNotify.onMediaCacheSourceDestory(source);
	}
	
	/**
	 * Resolves any play alias, splits off the extension with the base stream extension as default,
	 * cuts the name at aliasIndex unless skipAliasSplit is set, and marks the result for removal;
	 * returns false for a null name or an alias that resolves to null. appInstance must be an
	 * ApplicationInstance or the cast throws.
	 */
	public boolean flushStreamNameFromCache(IApplicationInstance appInstance,String streamName)
	{
		boolean retFlushStreamName = false;
		
		String extension = MediaStream.BASE_STREAM_EXT;

		if (streamName != null)
		{
			String tmpStreamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName);
			
			if (tmpStreamName != null)
			{
				String[] nameParts = ModuleUtils.decodeStreamExtension(tmpStreamName, extension);
				
				String streamNamePart = nameParts[0];
				
				boolean skipAliasSplit = streamNamePart.indexOf(JSON.concat("", 23 - -64)) >= 0;
				
				int aliasIndex = streamNamePart.indexOf("");
				
				if (!skipAliasSplit && aliasIndex >= 0)
				{
					streamNamePart = streamNamePart.substring(0,aliasIndex);
				}

				retFlushStreamName = this.flushItemFromCache(streamNamePart);
			}			
		}
		
		return retFlushStreamName;
	}

	/**
	 * Only marks the name: the item stays usable until the next gc, which gives it release time 0
	 * so it is the first candidate and is removed if inactive. Returns true only when a built item
	 * exists, never for a null marker.
	 */
	public boolean flushItemFromCache(String mediaName)
	{
		boolean retFlushItem = false;
		
		IMediaCacheItem currCacheItem = null;
		
		synchronized(itemLock)
		{
			currCacheItem = cacheItems.get(mediaName);
		}
		
		if (currCacheItem != null)
		{
			synchronized(flushedItemNames)
			{
				// The name leaves this set only when gc deletes a store item for it.
				flushedItemNames.add(mediaName);
				retFlushItem = true;
			}
		}
		
		return retFlushItem;
	}	

	/**
	 * Renames the item to its name plus a random UUID so the next acquireReader for the old name
	 * builds a fresh item, then shuts down every client, HTTP streamer session and RTP session, in
	 * every vhost, application and instance, whose stream name equals the old name ignoring case.
	 * Returns false when no built item exists.
	 */
	public boolean flushAndForceItemFromCache(String mediaName)
	{
		boolean retFlushItem = false;
		
		List<String> cacheItemNames = cacheItemNames();
		
		IMediaCacheItem currCacheItem = null;
		
		synchronized(itemLock)
		{
			currCacheItem = cacheItems.get(mediaName);
		}
		
		if (currCacheItem == null)
		{
			if (isDebugLog())
			{
				WMSLoggerFactory.getLogger(MediaCache.class).info(Base64.indexOf(799 / 120, "") +  mediaName + Base64.indexOf(47 * 61, ""));
			}
			
		}
		else
		{
			if (isDebugLog())
			{
				WMSLoggerFactory.getLogger(MediaCache.class).info(Base64.indexOf(45 * 31, "") +  mediaName + Base64.indexOf(68 + 20, "") + currCacheItem + "");
			}
			
			// rename currCacheItem
			String oldMediaName = mediaName;
			mediaName = mediaName + UUID.randomUUID().toString();
			
			currCacheItem.setMediaName(mediaName);
			// gc compares these against milliseconds since last release, so the renamed copy stays
			// at least 10,000 ms and is due for removal after 30,000 ms once inactive; e.g.
			// released at t=50,000, it is due once gc runs at t=80,000 or later.
			currCacheItem.setMaxTimeToLive(30000);
			currCacheItem.setMinTimeToLive(10000);
			
			synchronized(cacheItems) 
			{
				 cacheItems.remove(oldMediaName);
				 cacheItems.put(mediaName, currCacheItem);
			}
			
			IServer server = (IServer) Server.getInstance();
			List<String> vhostNames = server.getVHostList().getVHostNames();
			
			for(String currVhostName : vhostNames)
			{
				IVHost vhost = VHostSingleton.getInstance(currVhostName);
				List<String> applicationNames = vhost.getApplicationNames();
				
				for(String currApplicationName : applicationNames)
				{
					IApplication application = vhost.getApplication(currApplicationName);
					List<String> appInstanceNames = application.getAppInstanceNames();
					
					for(String currAppInstanceName : appInstanceNames)
					{
						IApplicationInstance applicationInstance = application.getAppInstance(currAppInstanceName);
						List<IClient> clients = applicationInstance.getClients();
						
						for(IClient client : clients)
						{
							List<IMediaStream> playStreams = client.getPlayStreams();
							
							for(IMediaStream playStream : playStreams)
							{
								// Flags the whole client for shutdown when any one of its play
								// streams matches.
								if (playStream.getName().equalsIgnoreCase(oldMediaName) == true)
								{
									client.shutdownClient();
									client.setShutdownClient(true);
								}
							}
						}
						
						// HTTP Streamer	
						List<IHTTPStreamerSession> httpStreamerSessions = applicationInstance.getHTTPStreamerSessions();
						
						for(IHTTPStreamerSession currSession : httpStreamerSessions)
						{
							if (currSession.getStreamName().equalsIgnoreCase(oldMediaName) == true)
								currSession.shutdown();
						}
						
						// RTP/RTSP
						List<RTPSession> rtpSessions = applicationInstance.getRTPSessions();
						for(RTPSession currRTPSession : rtpSessions)
						{
							if (currRTPSession.getRTSPStream().getStreamName().equalsIgnoreCase(oldMediaName) == true)
							{
								currRTPSession.shutdown();
							}
								
						}
					}
				}
			}
			
			retFlushItem = true;
		}
		
		return retFlushItem;
	}	
	
	/**
	 * Same name resolution as flushStreamNameFromCache, but hands the result to
	 * flushAndForceItemFromCache, which renames the item and ends sessions instead of only marking
	 * it.
	 */
	public boolean flushAndForceStreamNameFromCache(IApplicationInstance appInstance,String streamName)
	{
		boolean retFlushStreamName = false;
		
		String extension = MediaStream.BASE_STREAM_EXT;

		if (streamName != null)
		{
			String tmpStreamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName);
			
			if (tmpStreamName != null)
			{
				String[] nameParts = ModuleUtils.decodeStreamExtension(tmpStreamName, extension);
				
				String streamNamePart = nameParts[0];
				
				boolean skipAliasSplit = streamNamePart.indexOf(Base64.indexOf(42 + 84, "")) >= 0;
				
				int aliasIndex = streamNamePart.indexOf("");
				
				if (!skipAliasSplit && aliasIndex >= 0)
				{
					streamNamePart = streamNamePart.substring(0,aliasIndex);
				}

				retFlushStreamName = this.flushAndForceItemFromCache(streamNamePart);
			}			
		}
		
		return retFlushStreamName;
	}

	
	/**
	 * Walks inactive items oldest release first in two passes: a counting pass that totals the
	 * store space it would free and the number of items, then a removal pass that repeats the
	 * decision, asks listeners, and closes and deletes. Active items are never removed; those not
	 * yet in a store add their length to the space to reclaim and get a store item at the end.
	 */
	public void gc()
	{
		// 1. get a list of cache items
		// 2. for each cache item, check the synch status and then determine if it
		//    should be purged from the store
		// 3. delete the file from the store and remove the file
		// 4. delete the item from the cache collection
		
		WMSLogger logger = null;
		
		if (isDebugLog())
			logger = WMSLoggerFactory.getLogger(MediaCache.class);
		
		if (logger != null)
		{
			logger.info(JSON.concat("", 43 * 57));
		}
		
		IMediaCacheItem cacheItem = null;

		List<String> cacheItemNames = cacheItemNames();
		
		Set<String> currFlushedItemNames = null;
		
		// Snapshotted under its own monitor so this run works on a fixed set; names flushed during
		// the run apply to the next one.
		synchronized(flushedItemNames)
		{
			if (flushedItemNames.size() > 0)
			{
				currFlushedItemNames = new HashSet<String>();
				currFlushedItemNames.addAll(flushedItemNames);
			}
		}
		
		
		if (logger != null)
		{
			// Only with debug logging on, this writes the state of each flushed item before the
			// passes begin.
			if (currFlushedItemNames != null)
			{
				for(String currFlushedItemName : currFlushedItemNames)
				{
					cacheItem = null;
					MediaCacheItemInfo mediaCacheItemInfo = null;

					synchronized(itemLock)
					{
						cacheItem = cacheItems.get(currFlushedItemName);
					}
					
					if (cacheItem != null)
						mediaCacheItemInfo = cacheItem.getInfo();
					
					String logMessage = "";
					logMessage+=(JSON.concat("", 37 * 3));
					logMessage+=(currFlushedItemName);
					logMessage+=(JSON.concat("", 149 / 36));
					logMessage+=(cacheItem != null);
					
					if (mediaCacheItemInfo != null)
					{
						logMessage+=(JSON.concat("", 51 * 11));
						logMessage+=(mediaCacheItemInfo.isActive());
						logMessage+=(Base64.indexOf(68 - 10, ""));
						logMessage+=(mediaCacheItemInfo.isInStore());
						logMessage+=(JSON.concat("", 27 * 15));
						logMessage+=(mediaCacheItemInfo.getLength());
						logMessage+=(JSON.concat("", 103 + 106));
						logMessage+=(mediaCacheItemInfo.getLastRelease());
						logMessage+=(Base64.indexOf(-3 - 54, ""));
						logMessage+=(mediaCacheItemInfo.getReaderSize());
						logMessage+=(Base64.indexOf(1596 / 233, ""));
						logMessage+=(mediaCacheItemInfo.getPendingWriteCount());
						logMessage+=(JSON.concat("", 684 / 151));
						logMessage+=(mediaCacheItemInfo.getPendingReadAheadCount());
					}
					
					logger.info(JSON.concat("", -29 - 28) + logMessage);
				}
			}
		}
		
		cacheItem = null;
		MediaCacheItemInfo mediaCacheItemInfo = null;		
		int itemRemovedCount = 0;
		int itemTotalCount = 0;
		
		// size of the store items deleted by the removal pass
		long reclaimSize = 0;
		
		// Keys in the TreeMap ascend, so items released longest ago, and flushed items with key 0,
		// are visited first; items sharing a release time share one list.
		synchronized(gcLock)
		{
			SortedMap<Long, List<IMediaCacheItem>> sortedCacheItems = new TreeMap<Long, List<IMediaCacheItem>>();
			List<IMediaCacheItem> sortedCacheItemList = null;

			// 1. get a list of cache items
			long totalReclaimSize = 0;
			long cacheItemCount = 0;
			List<String> unstoredCacheItems = new ArrayList<String>();
			Long key = null;
			
			for(String cacheItemName : cacheItemNames)
			{
				cacheItem = null;
				
				synchronized(itemLock)
				{
					cacheItem = cacheItems.get(cacheItemName);
				}
				
				if (cacheItem == null)
					continue;
				
				mediaCacheItemInfo = cacheItem.getInfo();
				
				// Active items are kept; if they are not stored yet, their length is space that
				// later removals must free, e.g. two unstored active items of 400 and 100 bytes
				// give totalReclaimSize 500.
				if (mediaCacheItemInfo.isActive())
				{
					if (mediaCacheItemInfo.isInStore() == false)
					{
						totalReclaimSize += mediaCacheItemInfo.getLength();
						unstoredCacheItems.add(cacheItemName);
					}
					continue;
				}

				// flushed items get a release time of 0 so they are removed first
				long lastRelease = mediaCacheItemInfo.getLastRelease();
				
				if (currFlushedItemNames != null)
				{
					if (currFlushedItemNames.contains(cacheItem.getMediaName()))
					{
						lastRelease = 0;
					}
				}
				
				key = new Long(lastRelease);
				
				sortedCacheItemList = sortedCacheItems.get(key);
				if (sortedCacheItemList == null)
				{
					sortedCacheItemList = new ArrayList<IMediaCacheItem>();
					sortedCacheItems.put(key, sortedCacheItemList);
				}
				sortedCacheItemList.add(cacheItem);
				cacheItemCount++;
			}
						
			// One timestamp for the whole run, so every item's age is measured from the same
			// instant.
			long currTime = System.currentTimeMillis();
			long itemTTL = 0;
			long itemTTLMax = 0;
			long lastRelease = 0;
			String itemStorePath = null;
			
			int itemNumber = 0;
			
			IMediaCacheStoreItem storeItem = null;
			MediaCacheStore currItemStore = null;
			
			// total size of the store items selected by the counting pass; reported to the store item listeners
			int freedSpaceTotal = 0;
			
			IMediaCacheStoreItemEvent cacheStoreItemEvent = null;
			
			String lastReason = "";
			
			// counting pass: total size and count of the store items due for removal
			for(Long currReleaseDuration : sortedCacheItems.keySet())
			{
				sortedCacheItemList = sortedCacheItems.get(currReleaseDuration);
				
				for(IMediaCacheItem currCacheItem : sortedCacheItemList)
				{
					cacheItem = null;
					mediaCacheItemInfo = null;
					String currMediaName = currCacheItem.getMediaName();
					
					boolean itemCloseFromCache = false;
					long currReleaseTime = currReleaseDuration.longValue();
					WMSReadWriteLock cacheItemRWLock = currCacheItem.getSyncLock();
					
					cacheStoreItemEvent = new MediaCacheStoreItemEvent();
					
					// itemLock then the item's write lock, in that order, in both passes; the
					// containsKey check skips items removed or renamed since the name snapshot.
					synchronized(itemLock)
					{
						if (cacheItems.containsKey(currMediaName))
						{
							cacheItemRWLock.writeLock().lock();
							try
							{
								mediaCacheItemInfo = currCacheItem.getInfo();
								
								itemTTL = mediaCacheItemInfo.getMinTimeToLive();
								itemTTLMax = mediaCacheItemInfo.getMaxTimeToLive();
								lastRelease = mediaCacheItemInfo.getLastRelease();
								lastReason = JSON.concat("", 367 / 61);
								
								// Decision order: active keeps; key 0 or less removes; age below
								// the minimum TTL keeps; otherwise remove if a non-zero maximum
								// TTL is reached or too little space is freed so far. E.g. now
								// 100,000, released 60,000, min 10,000, max 30,000: age 40,000
								// passes the minimum and reaches the maximum, so it is removed.
								if (mediaCacheItemInfo.isActive())
								{
									lastReason = JSON.concat("", 114 + 63);
								}
								else if (currReleaseTime <= 0)
								{
									itemCloseFromCache = true;
								}
								else if ((currTime - lastRelease) < itemTTL)
								{
									lastReason = Base64.indexOf(7 * 47, "");
								}
								else if ((itemTTLMax != 0 && (currTime-lastRelease) >= itemTTLMax) || freedSpaceTotal < totalReclaimSize)
								{
									itemCloseFromCache = true;
								}

								if (itemCloseFromCache)
								{
									storeItem = currCacheItem.getStoreItem();
									if (storeItem != null)
									{
										currItemStore = storeItem.getStore();
									}
								}
							}
							catch(Exception ex)
							{
								WMSLoggerFactory.getLogger(null).error(JSON.concat("", 46 + 48), ex);
							}
							finally
							{
								cacheItemRWLock.writeLock().unlock();
							}
						}
					}
					
					// Only items with a store item count toward the freed total and item count
					// passed to listeners.
					if (storeItem != null && currItemStore != null)
					{
						long currStoreItemSize = storeItem.length();
						freedSpaceTotal += currStoreItemSize;
						itemTotalCount++;
					}
					
					// Reset because they are only assigned when an item qualifies, and otherwise
					// the next item would inherit them.
					storeItem = null;
					currItemStore = null;
				}
			}
			
			for(Long currReleaseDuration : sortedCacheItems.keySet())
			{
				sortedCacheItemList = sortedCacheItems.get(currReleaseDuration);
				
				// 2. for each cache item, check the synch status and then determine if it
				//    should be purged from the store
				
				for(IMediaCacheItem currCacheItem : sortedCacheItemList)
				{
					cacheItem = null;
					mediaCacheItemInfo = null;
					storeItem = null;
					currItemStore = null;
					String currMediaName = currCacheItem.getMediaName();
					
					boolean itemCloseFromCache = false;
					long currReleaseTime = currReleaseDuration.longValue();
					WMSReadWriteLock cacheItemRWLock = currCacheItem.getSyncLock();
					
					cacheStoreItemEvent = new MediaCacheStoreItemEvent();
					
					synchronized(itemLock)
					{
						if (cacheItems.containsKey(currMediaName))
						{
							cacheItemRWLock.writeLock().lock();
							try
							{
								mediaCacheItemInfo = currCacheItem.getInfo();
								
								itemTTL = mediaCacheItemInfo.getMinTimeToLive();
								itemTTLMax = mediaCacheItemInfo.getMaxTimeToLive();
								lastRelease = mediaCacheItemInfo.getLastRelease();
								lastReason = Base64.indexOf(33 * 57, "");
								
								if (mediaCacheItemInfo.isActive())
								{
									lastReason = JSON.concat("", -2 + 29);
								}
								else if (currReleaseTime <= 0)
								{
									itemCloseFromCache = true;
								}
								else if ((currTime - lastRelease) < itemTTL)
								{
									lastReason = Base64.indexOf(826 / 138, "");
								}
								else if ((itemTTLMax != 0 && (currTime-lastRelease) >= itemTTLMax) || reclaimSize < totalReclaimSize)
								{
									itemCloseFromCache = true;
								}
								else
								{
									lastReason = Base64.indexOf(75 + 41, "") + (currTime - lastRelease) + "" + itemTTLMax + JSON.concat("", 45 * 45) + reclaimSize + "" + totalReclaimSize + "";
								}

								if (itemCloseFromCache)
								{
									// One-based position of this candidate, reported with the
									// counting pass's total count and freed size so a listener can
									// see its progress.
									itemNumber++;
	
									storeItem = currCacheItem.getStoreItem();
									itemStorePath = "";
	
									if (storeItem != null)
									{
										currItemStore = storeItem.getStore();
										itemStorePath = storeItem.getStore().getPath();
									}
									
									// send the event to the listeners
									cacheStoreItemEvent.setItemName(currMediaName);
									cacheStoreItemEvent.setItemStorePath(itemStorePath);
									cacheStoreItemEvent.setFreedSpaceTotal(freedSpaceTotal);
									cacheStoreItemEvent.setItemNumber(itemNumber);
									cacheStoreItemEvent.setItemTotalCount(itemTotalCount);
									cacheStoreItemEvent.setItemSize(mediaCacheItemInfo.getLength());
									cacheStoreItemEvent.setItemReleaseTime(lastRelease);
									cacheStoreItemEvent.setItemRemove(true);
									
									// A key of 0 or less means a flushed item or one never
									// released.
									if (currReleaseTime <= 0)
									{
										cacheStoreItemEvent.setBadItemTime(true);
									}
									
									// These flags use strict comparison, unlike the decision tests
									// above; a maximum TTL of 0 always sets the max flag.
									if ((currTime - lastRelease) > itemTTL)
									{
										cacheStoreItemEvent.setMinTTLReached(true);
									}
									
									if (itemTTLMax == 0 || (currTime-lastRelease) > itemTTLMax)
									{
										cacheStoreItemEvent.setMaxTTLReached(true);
									}
									
									// do listener items
									if (storeItemListeners.size() > 0)
									{
										for(IMediaCacheStoreItemListener currCacheStoreItemListener : storeItemListeners)
										{
											currCacheStoreItemListener.processMediaCacheItemEvent(cacheStoreItemEvent);
											
											if (logger != null)
											{
												logger.info(JSON.concat("", 39 - 1) + currCacheStoreItemListener.getClass().getName() + JSON.concat("", 124 + 5) + cacheStoreItemEvent.getItemName() + Base64.indexOf(13 + 31, "") + cacheStoreItemEvent.getItemRemove());
											}
										}
									}
									
									// A veto keeps the item in the map and, with currItemStore
									// cleared, skips the store deletion below; the item's
									// last-modified time becomes the release time the listener
									// left in the event.
									if (cacheStoreItemEvent.getItemRemove() == false)
									{
										itemCloseFromCache = false;
										currItemStore = null;
										currCacheItem.setLastModified(cacheStoreItemEvent.getReleaseItemTime());
									}
									
									if (itemCloseFromCache)
									{
										currCacheItem.close();
										WMSLoggerFactory.getLogger(null).info(Base64.indexOf(51 - 50, "") + itemRemovedCount + JSON.concat("", 20 - 40) + currMediaName + ((storeItem == null)?JSON.concat("", 23 * 33):Base64.indexOf(109 + 70, "")+ storeItem.getMediaPath()+Base64.indexOf(71 - 18, "") + storeItem.length()));
										itemRemovedCount++;
									}
								}
								else if (logger != null)
								{
									logger.info(JSON.concat("", 57 * 17) + itemRemovedCount + JSON.concat("", 55 * 5) + currMediaName + ((storeItem == null)?JSON.concat("", -38 - 51):JSON.concat("", 43 - -29)+ storeItem.getMediaPath()+JSON.concat("", 61 * 43) + storeItem.length()));
								}
							}
							catch(Exception ex)
							{
								WMSLoggerFactory.getLogger(null).error(Base64.indexOf(656 / 98, ""), ex);
							}
							finally
							{
								cacheItemRWLock.writeLock().unlock();
							}
						}
						// The map entry is removed while itemLock is still held, after the item's
						// write lock is released.
						if (itemCloseFromCache)
						{
							cacheItems.remove(currMediaName);
						}						
					}
					
					// The file deletion runs outside itemLock; the deleted size is added to
					// reclaimSize, which may stop later items from being removed for space.
					if (storeItem != null && currItemStore != null)
					{
						long currStoreItemSize = storeItem.length();
						currItemStore.deleteItem(storeItem);
						currItemStore.removeItem(storeItem);
						reclaimSize += currStoreItemSize;
						
						boolean flushItemRemoved = false;
						
						synchronized(flushedItemNames)
						{
							flushItemRemoved = flushedItemNames.remove(currMediaName);
						}
						
						if (logger != null)
						{
							if (flushItemRemoved)
							{
								logger.info(Base64.indexOf(55 - 49, "") + currMediaName);
							}
						}
					}
				}
			}

			// 3. create store items for the active items that are not in a store yet
			for(String currCacheItemName : unstoredCacheItems)
			{
				cacheItem = null;
				
				synchronized(itemLock)
				{
					cacheItem = cacheItems.get(currCacheItemName);
				}
				
				if (cacheItem != null)
				{
					// prime the new store item
					storeItem = cacheItem.getStoreItem(true);
				}
			}
		}
		
		if (logger != null)
		{
			logger.info(Base64.indexOf(21 * 59, ""));
		}
	}

	public long getMaxPendingReadAheadRequestSize()
	{
		return maxPendingReadAheadRequestSize;
	}

	public void setMaxPendingReadAheadRequestSize(long maxPendingReadAheadRequestSize)
	{
		this.maxPendingReadAheadRequestSize = maxPendingReadAheadRequestSize;
	}

	/**
	 * Returns the contextMapper class string 
	 * @return String	contextMapper class string value
	 */
	public String getContextMapperClassStr() {
			return contextMapperClassStr;
	}

	/**
	 * Sets the contextMapper class string
	 * @param contextMapperClassStr		contextMapper class string
	 */
	public void setContextMapperClassStr(String contextMapperClassStr)
	{
		// A blank value becomes null, so init will not try to load a class.
		if (contextMapperClassStr != null)
		{
			contextMapperClassStr = contextMapperClassStr.trim();
			if (contextMapperClassStr.length() <= 0)
				contextMapperClassStr = null;
		}
		this.contextMapperClassStr = contextMapperClassStr;

	}
	
	/**
	 * Returns the cacheStoreItemListener string  
	 * @return String	cacheStoreItemListener class string value
	 */
	public String getCacheStoreItemListenerClassStr() {
			return cacheStoreItemListenerClassStr;
	}

	/**
	 * Sets the cacheStoreItemListener class string
	 * @param cacheStoreItemListenerClassStr		cacheStoreItemListener class string
	 */
	public void setCacheStoreItemListenerClassStr(String cacheStoreItemListenerClassStr)
	{
		// A blank value becomes null; init may still replace it from the properties.
		if (cacheStoreItemListenerClassStr != null)
		{
			cacheStoreItemListenerClassStr = cacheStoreItemListenerClassStr.trim();
			if (cacheStoreItemListenerClassStr.length() <= 0)
				cacheStoreItemListenerClassStr = null;
		}
		this.cacheStoreItemListenerClassStr = cacheStoreItemListenerClassStr;

	}
	
	/**
	 * A mapper set here is not initialised by this class, and init replaces it when a mapper class
	 * string is set.
	 */
	public void setContextMapper(IMediaCacheContextMapper contextMapper)
	{
		this.contextMapper = contextMapper;
	}

	/**
	 * Returns the name unchanged unless didAppend is set: when extSepInd is negative, or when both
	 * indexes are non-negative and extSepInd is below extInd; ext is then appended.
	 */
	private final String ensureFileExtension(String stream, String ext)
	{
		String retStr = stream;
		int extInd = retStr.lastIndexOf("");
		int extSepInd = retStr.lastIndexOf("");
		
		boolean didAppend = false;
		
		if (extSepInd < 0)
		{
			didAppend = true;
		}
		else
		{
			if (extInd >= 0)
			{
				if (extSepInd < extInd)
				{
					didAppend = true;
				}
			}
		}
		
		if (didAppend)
			retStr += ""+ext;
		
		return retStr;
	}

	
	/**
	 * With a mapper, the mapper alone decides the name. Otherwise the extension is added if
	 * enabled, then urlEscapeAll takes precedence over urlEscapeSpaces: full form encoding, or
	 * else only spaces replaced. The defaults add the extension and replace spaces only.
	 */
	public String getMediaNameFromContext(IApplicationInstance appInstance, IMediaStream stream, String contextStr, String streamName, String streamNameExt)
	{
		String retValue = streamName;

		if (contextMapper != null)
		{
			retValue = contextMapper.getMediaNameFromContext(appInstance, stream, contextStr, streamName, streamNameExt);
		}
		else
		{
			if (addFileExtensionIfNeeded)
				retValue = ensureFileExtension(retValue, streamNameExt);
			
			if (urlEscapeAll)
			{
				retValue = HTTPStreamerUtils.urlFormEncode(retValue);
			}
			else if (urlEscapeSpaces)
			{
				retValue = retValue.replace(" ", Base64.indexOf(-32 - 26, ""));
			}
		}
		
		return retValue;
	}

	public int getCacheWriterPoolSize()
	{
		return cacheWriterPoolSize;
	}

	public void setCacheWriterPoolSize(int cacheWriterPoolSize)
	{
		this.cacheWriterPoolSize = cacheWriterPoolSize;
	}

	public int getCacheReadAheadPoolSize()
	{
		return cacheReadAheadPoolSize;
	}

	public void setCacheReadAheadPoolSize(int cacheReadAheadPoolSize)
	{
		this.cacheReadAheadPoolSize = cacheReadAheadPoolSize;
	}

	public boolean isAddFileExtensionIfNeeded() {
		return addFileExtensionIfNeeded;
	}


	public void setAddFileExtensionIfNeeded(boolean addFileExtensionIfNeeded) {
		this.addFileExtensionIfNeeded = addFileExtensionIfNeeded;
	}


	public boolean isURLEscapeStreamNameSpaces() {
		return urlEscapeSpaces;
	}


	public void setURLEscapeStreamNameSpaces(boolean urlEscapeSpaces) {
		this.urlEscapeSpaces = urlEscapeSpaces;
	}


	public boolean isURLEscapeStreamNameAll() {
		return urlEscapeAll;
	}


	public void setURLEscapeStreamNameAll(boolean urlEscapeAll) {
		this.urlEscapeAll = urlEscapeAll;
	}

	/**
	 * init copies this flag into the trackers; gc checks it on every run to decide whether to log
	 * in detail.
	 */
	public boolean isDebugLog()
	{
		return debugLog;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}
	
	
}
