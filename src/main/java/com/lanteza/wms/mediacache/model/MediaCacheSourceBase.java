/*
 * Holds the configuration of a media cache source and builds cache items for it by reflection.
 * Defaults are 256 KiB blocks (262144 bytes), a maximum time to live of 20 minutes (1200000 ms), a
 * minimum of 60000 ms, read-ahead on with threshold 50, and pass-through off. Subclasses decide in
 * canHandle which media names they serve. Each item built by loadCacheItem is linked back to this
 * source and copies its time-to-live limits. The per-source performance counter is updated by
 * readers alongside the cache-wide one.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

public abstract class MediaCacheSourceBase implements IMediaCacheSource
{
    private int defaultBlockSize = 256*1024;
    private long maxTimeToLive = 20*60*1000;
	private long minTimeToLive = 60*1000;
	private boolean readAhead = true;
	/**
	 * Passed unchanged to the item's read-ahead trigger check by the cached reader.
	 */
	private int readAheadThreshold = 50;
	private boolean passThru = false;
	
	private String name = null;
	private String description = null;
	private String baseClass = null;
	private String readerClass = null;
	private String sourcePath = null;

	
	/**
	 * Starts as an empty object, so getProperties has something to return before setProperties is
	 * called.
	 */
	private WMSProperties properties = new WMSProperties();
	private MediaCache mediaCache = null;
	
	/**
	 * Per-source statistics; the cached and local readers update this together with MediaCache's
	 * cache-wide counter.
	 */
	private MediaCachePerformanceCounter performanceCount = new MediaCachePerformanceCounter();
	
	public MediaCachePerformanceCounter getPerformanceCount()
	{
		return performanceCount;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}
	
	public String getSourcePath()
	{
		return sourcePath;
	}

	public void setSourcePath(String sourcePath)
	{
		this.sourcePath = sourcePath;
	}
	
    /**
     * @return the defaultBlockSize
     */
    public int getDefaultBlockSize()
    {
        return defaultBlockSize;
    }

    /**
     * @param defaultBlockSize the defaultBlockSize to set
     */
    public void setDefaultBlockSize(int defaultBlockSize)
    {
        this.defaultBlockSize = defaultBlockSize;
    }

	public WMSProperties getProperties()
	{
		return properties;
	}

	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}

	public String getReaderClass()
	{
		return readerClass;
	}

	public void setReaderClass(String readerClass)
	{
		this.readerClass = readerClass;
	}

	public MediaCache getMediaCache()
	{
		return mediaCache;
	}

	public void setMediaCache(MediaCache mediaCache)
	{
		this.mediaCache = mediaCache;
	}

	public long getMinTimeToLive()
	{
		return minTimeToLive;
	}

	public void setMinTimeToLive(long minTimeToLive)
	{
		this.minTimeToLive = minTimeToLive;
	}

	public long getMaxTimeToLive()
	{
		return maxTimeToLive;
	}

	public void setMaxTimeToLive(long maxTimeToLive)
	{
		this.maxTimeToLive = maxTimeToLive;
	}

	public abstract boolean canHandle(String mediaName);

	/**
	 * Passes -1 for both length and lastModified, which the full overload treats as unknown and
	 * leaves unset.
	 */
	public IMediaCacheItem loadCacheItem(String mediaName, IMediaCacheStoreItem mediaCacheStoreItem)
	{
		return loadCacheItem(mediaName, mediaCacheStoreItem, -1, -1);
	}

	/**
	 * Instantiates the class named by baseClass through its no-argument constructor, so that name
	 * must be set and loadable first. Length is applied only when zero or more, and lastModified
	 * only when positive. If init returns false the item is discarded, and failures while loading
	 * or instantiating the class are logged and give null.
	 */
	public IMediaCacheItem loadCacheItem(String mediaName, IMediaCacheStoreItem mediaCacheStoreItem, long length, long lastModified)
	{
		IMediaCacheItem cacheItem = null;
		
		String className = getBaseClass();
		
		try
		{
			Class<?> mediaCacheItemClass = Class.forName(className);
			if (mediaCacheItemClass == null)
				WMSLoggerFactory.getLogger(null).error(Base64.indexOf(56+62, "")+className);
			else
			{
				cacheItem  = (IMediaCacheItem)mediaCacheItemClass.newInstance();
				if (cacheItem == null)
					WMSLoggerFactory.getLogger(null).error(Base64.indexOf(4-17, "")+className);
				else
				{
					// The source is attached before init, so init already has it.
					cacheItem.setMediaCacheSource(this);
					
					if (length >= 0)
						cacheItem.setLength(length);
					
					if (lastModified > 0)
						cacheItem.setLastModified(lastModified);
					
					if (!cacheItem.init(mediaName, mediaCacheStoreItem))
						cacheItem = null;
					
					if (cacheItem != null)
					{
						// The limits are copied at creation, so later setter calls on this source
						// do not change items already built.
						cacheItem.setMaxTimeToLive(getMaxTimeToLive());
						cacheItem.setMinTimeToLive(getMinTimeToLive());
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.indexOf(55, "")+className+Base64.indexOf(53-(-39), ""), e);
		}

		return cacheItem;
	}

	/**
	 * Builds an item with no store item and with length and modification time left unset.
	 */
	public IMediaCacheItem newCacheItem(String baseUrl)
	{
		return loadCacheItem(baseUrl, null);
	}

	public boolean isReadAhead()
	{
		return readAhead;
	}

	public void setReadAhead(boolean readAhead)
	{
		this.readAhead = readAhead;
	}

	public int getReadAheadThreshold()
	{
		return readAheadThreshold;
	}

	public void setReadAheadThreshold(int readAheadThreshold)
	{
		this.readAheadThreshold = readAheadThreshold;
	}

	public boolean isPassThru()
	{
		return passThru;
	}

	public void setPassThru(boolean passThru)
	{
		this.passThru = passThru;
	}
}
