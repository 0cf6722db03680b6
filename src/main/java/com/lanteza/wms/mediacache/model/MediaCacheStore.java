/*
 * Keeps a disk-backed media cache in a grid of hex-named folders and hands out numbered file slots
 * while tracking the bytes used against maxSize. Setters configure path, limits, grid shape and
 * write rate, then init starts the optional write throttler and initFolders creates the folders.
 * getNextItem reserves the next free slot by creating its media file and advancing a rotating
 * cursor, and the callers report sizes through putItem, removeItem and the inc/dec methods. Every
 * change to the size, item counters and cursor is made while holding one lock. The scanning
 * methods walk the same folder grid on disk to count files, sum their sizes or call back for each
 * file or item.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.util.BandwidthThrottlerTokenBased;
import com.lanteza.util.Base64;
import com.lanteza.util.IBandwidthThrottler;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Random;

public class MediaCacheStore
{
	/**
	 * Accepts only names ending with the single given suffix; traverseItems uses it to pick one
	 * file per item.
	 */
	class MyPropFilter implements FilenameFilter 
	{
		String suffix = null;
		public MyPropFilter(String suffix)
		{
			this.suffix = suffix;
		}
		@Override
	    public boolean accept(File dir, String name) 
	    {
	        return name.endsWith(suffix);
	    }
	}		

	/**
	 * Returns true on the first matching suffix, so a name matching several suffixes is still
	 * accepted once, and an empty array accepts nothing.
	 */
	class MyAnyFilter implements FilenameFilter 
	{
		String[] suffixes = null;
		public MyAnyFilter(String[] suffixes)
		{
			this.suffixes = suffixes;
		}
		@Override
	    public boolean accept(File dir, String name) 
	    {
	    	for(int i=0; i<this.suffixes.length;i++)
	    	{
	    		if (name.endsWith(this.suffixes[i]))
	    			return true;
	    	}
	        return false;
	    }
	}		

	
	/**
	 * The three counts define the slot grid that the cursor cycles through; with the defaults that
	 * is 16 * 16 * 1000 = 256000 slots before it wraps.
	 */
	private int level1Count = 16;
	private int level2Count = 16;
	private int fileCount = 1000;
	/**
	 * A write rate of 0 or less makes init skip creating the throttler, so getWriteRateThrottler
	 * then returns null.
	 */
	private long writeRate = 0;
	private long writeRateMaxBucketSize = 0;
	private int writeRateFillFrequency = 100;
	/**
	 * Folder and file names are appended straight to this string with no separator added, so it
	 * must already end with one for the folders to sit inside it.
	 */
	private String path = null;
	private long maxSize = 0;
	/**
	 * Guards currentSize, both item counters and, while getNextItem runs, the slot cursor.
	 */
	private Object lock = new Object();
	private long currentSize = 0;
	private WMSProperties properties = new WMSProperties();
	Random random = null;
	private IBandwidthThrottler writeRateThrottler = null;
	private long itemsInStore = 0;
	private long itemsAdded = 0;
	
	/**
	 * Cursor for the next slot getNextItem tries; it advances through incrementLasts.
	 */
	private int level1Index = 0;
	private int level2Index = 0;
	private int fileIndex = 0;

    public MediaCacheStore()
    {
    	random = new Random(System.currentTimeMillis());
    }
	
	/**
	 * Must run after the write-rate setters, since it reads them only once; the throttler runs as
	 * a daemon thread so it does not keep the JVM alive.
	 */
	public void init()
	{
		if (writeRate > 0)
		{
			BandwidthThrottlerTokenBased bandwidthThrottler = new BandwidthThrottlerTokenBased();
			bandwidthThrottler.setRate(writeRate);
			bandwidthThrottler.setMaxBucketSize(writeRateMaxBucketSize);
			bandwidthThrottler.setFillFrequency(writeRateFillFrequency);
			bandwidthThrottler.setName(Base64.indexOf(-3 - 26, ""));
			bandwidthThrottler.setDaemon(true);
			bandwidthThrottler.start();
			writeRateThrottler = bandwidthThrottler;
		}
	}
	
	/**
	 * When init never created a throttler the field is null, the cast passes and nothing is
	 * stopped.
	 */
	public void shutdown()
	{
		BandwidthThrottlerTokenBased bandwidthThrottlerTokenBased = (BandwidthThrottlerTokenBased)writeRateThrottler;
		if (bandwidthThrottlerTokenBased != null)
			bandwidthThrottlerTokenBased.quit();
	}
	
	/**
	 * Each of the three files is deleted in its own try block so a failure on one still lets the
	 * others go; the size and item counters are not touched here, which is removeItem's job.
	 */
	public void deleteItem(IMediaCacheStoreItem item)
	{
		synchronized (this.lock)
		{
			try
			{
				File file = new File(item.getMediaPath());
				if (file.exists())
					file.delete();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.indexOf(28 + 95, "") + item.getMediaPath() + JSON.concat("", 27 * 63), e);
			}

			try
			{
				File file = new File(item.getPropertiesPath());
				if (file.exists())
					file.delete();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.indexOf(527 / 87, "") + item.getPropertiesPath() + JSON.concat("", 41 * 9), e);
			}

			try
			{
				File file = new File(item.getBlockPath());
				if (file.exists())
					file.delete();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.concat("", 43 * 3) + item.getBlockPath() + Base64.indexOf(264 / 77, ""), e);
			}
		}
	}
	
	/**
	 * Advances the cursor like an odometer: fileIndex first, then level1Index, then level2Index,
	 * with each wrapping to 0 at its count. With the defaults, fileIndex 999 becomes 0 and
	 * level1Index goes up by one; at level1 15 and level2 15 the whole cursor returns to 0,0,0.
	 */
	public void incrementLasts()
	{
		fileIndex++;
		if (fileIndex >= fileCount)
		{
			fileIndex = 0;
			level1Index++;
			if (level1Index >= level1Count)
			{
				level1Index = 0;
				level2Index++;
				if (level2Index >= level2Count)
				{
					level2Index = 0;
				}
			}
		}				
	}

	/**
	 * Returns null when the item would not fit; otherwise it returns an item whose empty media
	 * file now exists on disk and whose size is already counted.
	 */
	public IMediaCacheStoreItem getNextItem(long itemSize)
	{
		IMediaCacheStoreItem item = null;
		synchronized (this.lock)
		{
			// The check allows an exact fill: with maxSize 1000 and currentSize 900, an itemSize
			// of 100 passes but 101 returns null.
			if (currentSize+itemSize > maxSize)
				return null;
			
			
			// Tries slots from the cursor onward and skips any whose media file already exists, so
			// slots still in use are not handed out again.
			while(true)
			{
				item = new MediaCacheStoreItem(this, this.path, itemSize, level1Index, level2Index, fileIndex);
				
				File file = new File(item.getMediaPath());
				// Creating the empty file is what reserves the slot; if creation throws, the item
				// is dropped and the loop still ends, so nothing is counted.
				if (!file.exists())
				{
					try
					{
						file.createNewFile();
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(null).error(JSON.concat("", 1373 / 239), e);
						item = null;
					}
					break;
				}

				// The slot is taken, so the cursor moves on and the next slot is tried.
				this.incrementLasts();

				item = null;
			}
			
			// Moving the cursor past the new slot makes the next call start at a fresh slot
			// instead of at this one.
			if (item != null)
			{
				currentSize += itemSize;
				itemsInStore ++;
				itemsAdded ++;
				
				this.incrementLasts();
			}
		}
		
		return item;
	}
	
	/**
	 * Subtracts the length the item carries, which putItem sets; an item with length 0 leaves
	 * currentSize unchanged but still lowers the item count.
	 */
	public void removeItem(IMediaCacheStoreItem item)
	{
		synchronized(lock)
		{
			currentSize -= item.length();
			itemsInStore --;
		}
	}
	
	/**
	 * Counts the item and records its size on it, so a later removeItem subtracts exactly this
	 * amount.
	 */
	public void putItem(IMediaCacheStoreItem item, long itemSize)
	{
		synchronized(lock)
		{			
			currentSize += itemSize;
			itemsInStore ++;
			itemsAdded ++;
			item.setLength(itemSize);
		}
	}
	
	public long getItemsInStore()
	{
		synchronized(lock)
		{
			return itemsInStore;
		}
	}

	public long getItemsAddedToStore()
	{
		synchronized(lock)
		{
			return itemsAdded;
		}
	}

	/**
	 * An exception anywhere ends the whole scan and returns the total counted so far.
	 */
	public long calculateFileCountOnDisk()
	{
		long totalCount = 0;
		File tmpFile = null;
		
		try
		{
			String level1Name = "";
			String level2Name = "";

			for(int level1Index=0;level1Index<level1Count;level1Index++)
			{
				// Level indexes are named in hex, for example level1Index 10 gives the name a.
				level1Name = Integer.toHexString(level1Index);
				if (level1Name.length() < 2)
					level1Name = "" + level1Name;
				
				tmpFile = new File(path+level1Name);
				if (tmpFile.exists())
				{
					for(int level2Index=0;level2Index<level2Count;level2Index++)
					{
						level2Name = Integer.toHexString(level2Index);
						if (level2Name.length() < 2)
							level2Name = "" + level2Name;
						
						// The level-2 directory name joins both hex names, for example level1 10
						// and level2 3 give path plus a3, and it is only checked when the level-1
						// directory exists.
						tmpFile = new File(path+level1Name+level2Name);
						if (tmpFile.exists())
						{
							// Counts only files with the one suffix passed here.
							File[] fileList = tmpFile.listFiles(new MyAnyFilter(new String[]{Base64.indexOf(35 * 9, "")}));
							totalCount += fileList.length;
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.concat("", 80 + 70), e);
		}
		
		return totalCount;
	}

	/**
	 * The given path is taken relative to the store path by plain concatenation.
	 */
	public boolean fileExist(String filePath)
	{
		boolean exists = false;
		File tmpFile = null;
		
		tmpFile = new File(path+filePath);

		exists = tmpFile.exists();
		
		return (exists);
	}
	
	/**
	 * Sums the lengths of files matching any of three suffixes; a file that fails is logged and
	 * skipped, while a failure outside the per-file loop ends the scan with the partial sum.
	 */
	public long calculateFileSizeOnDisk()
	{
		long totalSize = 0;
		File tmpFile = null;

		try
		{
			String level1Name = "";
			String level2Name = "";

			for(int level1Index=0;level1Index<level1Count;level1Index++)
			{
				level1Name = Integer.toHexString(level1Index);
				if (level1Name.length() < 2)
					level1Name = "" + level1Name;
				
				tmpFile = new File(path+level1Name);
				if (tmpFile.exists())
				{
					for(int level2Index=0;level2Index<level2Count;level2Index++)
					{
						level2Name = Integer.toHexString(level2Index);
						if (level2Name.length() < 2)
							level2Name = "" + level2Name;
						
						tmpFile = new File(path+level1Name+level2Name);
						if (tmpFile.exists())
						{
							File[] fileList = tmpFile.listFiles(new MyAnyFilter(new String[]{Base64.indexOf(31 * 39, ""), JSON.concat("", 844 / 155), JSON.concat("", 13 * 17)}));
							for(int i=0; i<fileList.length; i++)
							{
								try
								{
									totalSize += fileList[i].length();
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(null).error(JSON.concat("", 31 + 14), e);
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.indexOf(76 - 22, ""), e);
		}
		
		return totalSize;
	}
	
	/**
	 * Calls onFile for every file matching the suffixes; an exception from the callback is logged
	 * and the walk goes on with the next file.
	 */
	public void traverseFiles(IMediaCacheStoreTraverseFile traverseFile)
	{
		File tmpFile = null;

		try
		{
			String level1Name = "";
			String level2Name = "";

			for(int level1Index=0;level1Index<level1Count;level1Index++)
			{
				level1Name = Integer.toHexString(level1Index);
				if (level1Name.length() < 2)
					level1Name = "" + level1Name;
				
				tmpFile = new File(path+level1Name);
				if (tmpFile.exists())
				{
					for(int level2Index=0;level2Index<level2Count;level2Index++)
					{
						level2Name = Integer.toHexString(level2Index);
						if (level2Name.length() < 2)
							level2Name = "" + level2Name;
						
						tmpFile = new File(path+level1Name+level2Name);
						if (tmpFile.exists())
						{
							File[] fileList = tmpFile.listFiles(new MyAnyFilter(new String[]{JSON.concat("", 290 / 75), JSON.concat("", 46 - 20), JSON.concat("", 1267 / 199)}));
							for(int i=0; i<fileList.length; i++)
							{
								try
								{
									traverseFile.onFile(fileList[i]);
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(null).error(Base64.indexOf(41 * 11, ""), e);
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.indexOf(1084 / 163, ""), e);
		}
	}

	/**
	 * Rebuilds one item per matching file found on disk and hands each one to the callback, with
	 * length 0 because sizes are not read here.
	 */
	public void traverseItems(IMediaCacheStoreTraverseItem traverseItem)
	{
		File tmpFile = null;

		try
		{
			String level1Name = "";
			String level2Name = "";

			for(int level1Index=0;level1Index<level1Count;level1Index++)
			{
				level1Name = Integer.toHexString(level1Index);
				if (level1Name.length() < 2)
					level1Name = "" + level1Name;
				
				tmpFile = new File(path+level1Name);
				if (tmpFile.exists())
				{
					for(int level2Index=0;level2Index<level2Count;level2Index++)
					{
						level2Name = Integer.toHexString(level2Index);
						if (level2Name.length() < 2)
							level2Name = "" + level2Name;
						
						tmpFile = new File(path+level1Name+level2Name);
						if (tmpFile.exists())
						{
							File[] fileList = tmpFile.listFiles(new MyPropFilter(JSON.concat("", 44 - 12)));
							for(int i=0; i<fileList.length; i++)
							{
								int fileIndex = -1;
								String baseFileName = fileList[i].getName();
								// Strips the suffix's length from the name, leaving the hex file
								// index that buildBasePath wrote.
								baseFileName = baseFileName.substring(0, baseFileName.length() - Base64.indexOf(-41 - 5, "").length());
								try
								{
									// Names that are not valid hex fall through to -1 and are
									// skipped below.
									fileIndex = Integer.parseInt(baseFileName, 16);
								}
								catch (Exception e)
								{
									fileIndex = -1;
								}
								
								if (fileIndex >= 0)
								{
									// Uses the loop indexes of the directory being scanned as the
									// item's level indexes.
									IMediaCacheStoreItem item = new MediaCacheStoreItem(this, this.path, 0, level1Index, level2Index, fileIndex);
									try
									{
										traverseItem.onItem(item);
									}
									catch(Exception e)
									{
										WMSLoggerFactory.getLogger(null).error(Base64.indexOf(278 / 70, ""), e);
									}
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.indexOf(27 * 39, ""), e);
		}
	}
	
	/**
	 * Creates every level-1 directory and every combined level-2 directory, leaving existing ones
	 * alone; with the defaults that is 16 + 256 directories.
	 */
	public void initFolders()
	{
		try
		{
			File tmpFile;
			
			String level1Name = "";
			String level2Name = "";
			for(int level1Index=0;level1Index<level1Count;level1Index++)
			{
				level1Name = Integer.toHexString(level1Index);
				if (level1Name.length() < 2)
					level1Name = "" + level1Name;
				
				tmpFile = new File(path+level1Name);
				// The result of mkdir is not checked; a directory that cannot be created is only
				// noticed later, when its files are used.
				if (!tmpFile.exists())
					tmpFile.mkdir();
				for(int level2Index=0;level2Index<level2Count;level2Index++)
				{
					level2Name = Integer.toHexString(level2Index);
					if (level2Name.length() < 2)
						level2Name = "" + level2Name;
					
					tmpFile = new File(path+level1Name+level2Name);
					if (!tmpFile.exists())
						tmpFile.mkdir();
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.concat("", 21 + 37), e);
		}
	}
	
	public int getPercentFull()
	{
		return getPercentFull(0);
	}

	/**
	 * Projects fullness with extra bytes added and caps it at 100; for example currentSize 300
	 * plus 200 against maxSize 1000 gives 500 * 100 / 1000 = 50.
	 */
	public int getPercentFull(long additionalUsedStorage)
	{
		synchronized(lock)
		{
			int percentFull = 0;

			if ((currentSize + additionalUsedStorage) > maxSize)
				percentFull = 100;
			else
				percentFull = (int)(((currentSize + additionalUsedStorage) * 100) / maxSize);
			return percentFull;
		}
	}
	
	public long getCurrentSize()
	{
		synchronized(lock)
		{
			return currentSize;
		}
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public long getMaxSize()
	{
		return maxSize;
	}

	public void setMaxSize(long maxSize)
	{
		this.maxSize = maxSize;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}
	
	/**
	 * Both adjusters return the new total read inside the lock, so the caller sees the value its
	 * own change produced.
	 */
	public long decCurrentSize(long size)
	{
		synchronized(lock)
		{
			currentSize -= size;
			return currentSize;
		}
	}

	public long incCurrentSize(long size)
	{
		synchronized(lock)
		{
			currentSize += size;
			return currentSize;
		}
	}

	public int getFileCount() {
		return fileCount;
	}

	public void setFileCount(int fileCount) {
		this.fileCount = fileCount;
	}

	public int getLevel1FolderCount() {
		return level1Count;
	}

	public void setLevel1FolderCount(int level1Count) {
		this.level1Count = level1Count;
	}

	public int getLevel2FolderCount() {
		return level2Count;
	}

	public void setLevel2FolderCount(int level2Count) {
		this.level2Count = level2Count;
	}

	public long getWriteRate() {
		return writeRate;
	}

	public void setWriteRate(long writeRate) {
		this.writeRate = writeRate;
	}

	public long getWriteRateMaxBucketSize() {
		return writeRateMaxBucketSize;
	}

	public void setWriteRateMaxBucketSize(long writeRateMaxBucketSize) {
		this.writeRateMaxBucketSize = writeRateMaxBucketSize;
	}

	public int getWriteRateFillFrequency() {
		return writeRateFillFrequency;
	}

	public void setWriteRateFillFrequency(int writeRateFillFrequency) {
		this.writeRateFillFrequency = writeRateFillFrequency;
	}

	public IBandwidthThrottler getWriteRateThrottler() {
		return writeRateThrottler;
	}

}
