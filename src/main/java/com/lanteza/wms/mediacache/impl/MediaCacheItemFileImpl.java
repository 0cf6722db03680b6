/*
 * Represents a media cache item backed by a local file. init maps the store key to a file path,
 * opens the file once to record its length and last-modified time, then closes it again. Each
 * reader that is acquired gets its own ReaderData, which holds a file handle that is opened lazily
 * and guarded by a per-reader lock. read opens that handle on demand, makes up to maxReadAttempts
 * attempts, and closes the handle afterwards if the reader has been released.
 * MediaCache.openFileCount goes up on each successful open and down on each successful close.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.IMediaCacheItem;
import com.lanteza.wms.mediacache.model.IMediaCacheReader;
import com.lanteza.wms.mediacache.model.IMediaCacheSource;
import com.lanteza.wms.mediacache.model.IMediaCacheStoreItem;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.mediacache.model.MediaCacheItemBase;
import com.lanteza.wms.mediacache.model.MediaCacheReadContext;
import com.lanteza.wms.mediacache.model.MediaCacheReadResult;

import java.io.File;
import java.io.RandomAccessFile;

public class MediaCacheItemFileImpl extends MediaCacheItemBase implements IMediaCacheItem
{
	/**
	 * Holds the store key given to init; getFile rebuilds the full path from it on every read.
	 */
	private String itemPath = null;
	/**
	 * Set only when init managed to open the file; exists() reports this value.
	 */
	private boolean fileExists = false;
	/**
	 * Caps how many attempts each read call makes; defaults to 3 and can be overridden from the
	 * source properties in init.
	 */
	private int maxReadAttempts = 3;

	public MediaCacheItemFileImpl()
	{
	}

	/**
	 * Per-reader state, stored as the reader's opaque object. Every access to mediaFile is made
	 * under mediaLock. isClose records that the reader was released, so any file a later read
	 * reopens is closed again.
	 */
	class ReaderData
	{
		public RandomAccessFile mediaFile = null;
		public Object mediaLock = new Object();
		public boolean isClose = false;
		
		public boolean isOpen()
		{
			synchronized(mediaLock)
			{
				return mediaFile != null;
			}
		}

		public Object getLock()
		{
			return mediaLock;
		}
	
		/**
		 * When the source path is non-empty, the first prefix-length characters of itemPath are
		 * replaced by the source path. For example, prefix "s3/", source path "/data/" and
		 * itemPath "s3/a.mp4" give "/data/a.mp4". Without a MediaCacheSourceBasic the prefix is
		 * "", so the source path is simply prepended. itemPath must be at least as long as the
		 * prefix.
		 */
		public File getFile()
		{
			IMediaCacheSource source = getMediaCacheSource();
			MediaCacheSourceBasic sourceBasic = null;
			if (source instanceof MediaCacheSourceBasic)
				sourceBasic = (MediaCacheSourceBasic)source;
			String sourcePath = source.getSourcePath();
			String basePath = sourceBasic == null ? "" : sourceBasic.getPrefix();

			String fullPath = itemPath;
			if (sourcePath != null && sourcePath.length() > 0)
			{
				fullPath = sourcePath + itemPath.substring(basePath.length());
			}
			
			File file = new File(fullPath);
			
			return file;
		}

		/**
		 * Closes any existing handle first so openFileCount stays balanced. If opening fails,
		 * mediaFile stays null, so callers must check isOpen afterwards.
		 */
		public void open(File file)
		{
			WMSLoggerFactory.getLogger(null).debug(JSON.concat("", 27 * 23)+file.getAbsolutePath());
			synchronized(mediaLock)
			{
				if (this.mediaFile != null)
					closeInternal();
				
				// Open the file for read access
				try
				{
					mediaFile = new WowzaRandomAccessFile(file, "");
					MediaCache.openFileCount.incrementAndGet();
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.indexOf(83 - 11, "")+file+Base64.indexOf(941 / 183, ""),ex);
				}
			}
		}
		/**
		 * Clears mediaFile even when close throws; openFileCount is decremented only when close
		 * succeeds.
		 */
		public void closeInternal()
		{
			synchronized(mediaLock)
			{
				if (mediaFile != null)
				{
					try
					{
						mediaFile.close();
						MediaCache.openFileCount.decrementAndGet();
					}
					catch (Exception ex)
					{
						WMSLoggerFactory.getLogger(null).error(JSON.concat("", 1 + 92),ex);
					}
				}
				
				mediaFile=null;
			}
		}
		
		/**
		 * Called when the reader is released; it closes the file now and sets isClose for later
		 * reads.
		 */
		public void close()
		{
			synchronized(mediaLock)
			{
				closeInternal();
				isClose = true;
			}
		}
		
		/**
		 * Runs after each read so that a released reader does not keep a handle that a read
		 * reopened.
		 */
		public void closeIfClose()
		{
			synchronized(mediaLock)
			{
				if (isClose)
					closeInternal();
			}
		}
		
		/**
		 * Loops because one RandomAccessFile.read may return fewer bytes than asked for. The loop
		 * stops at end of file, on an exception or on a zero-byte read, and returns the partial
		 * count. Example: len 100, reads of 60 then 40 return 100. The result is 0 when no file is
		 * open or the seek fails.
		 */
		public long read(long offset, byte[] buffer, long bufferOffset, long len)
		{
			long totalBytesRead = 0;
			int remainingLen = (int)len;
			
			synchronized(mediaLock)
			{
				if (mediaFile != null)
				{
					// Seek to the position requested; nothing is read if that fails
					try
					{
						mediaFile.seek(offset);
					}
					catch (Exception seekEx)
					{
						return totalBytesRead;
					}
					
					do
					{
						int bytesRead = -1;
						try
						{
							bytesRead = mediaFile.read(buffer, (int) (bufferOffset+totalBytesRead), remainingLen);
						}
						catch (Exception readEx)
						{
							bytesRead = -1;
						}

						if (bytesRead <= 0)
							break;
						
						totalBytesRead += bytesRead;
						remainingLen -= bytesRead;
						
					} while(remainingLen > 0);
				}
			}

			return totalBytesRead;
		}
	}
	
	/**
	 * On success, records the length and last-modified time and sets fileExists. On failure both
	 * stay -1 and the method returns false, even when super.init succeeds.
	 */
	@Override
	public boolean init(String storeKey, IMediaCacheStoreItem storeItem)
	{
		this.itemPath = storeKey;
		String basePath = "";
		
		IMediaCacheSource source = getMediaCacheSource();
		MediaCacheSourceBasic sourceBasic = null;
		if (source instanceof MediaCacheSourceBasic)
			sourceBasic = (MediaCacheSourceBasic)source;
		
		WMSProperties sourceProps = source.getProperties();
		if (sourceProps != null)
			this.maxReadAttempts = sourceProps.getPropertyInt(Base64.indexOf(714 / 177, ""),this.maxReadAttempts);
		
		String sourcePath = source.getSourcePath();
		basePath = sourceBasic == null ? "" : sourceBasic.getPrefix();
		
		String fullPath = storeKey;
		if (sourcePath != null && sourcePath.length() > 0)
		{
			// Uses the same prefix-replacement mapping as ReaderData.getFile.
			fullPath = sourcePath + storeKey.substring(basePath.length());
		}
		WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(-3 - 22, "")+fullPath);

		File file = new File(fullPath);
		RandomAccessFile raFile = null;
		
		// Open the file for read access
		try
		{
			raFile = new WowzaRandomAccessFile(file, "");
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.concat("", 616 / 101)+file+JSON.concat("", 23 - -27),ex);
		}
		// -1 marks the length and last-modified time as unknown until the file opens.
		this.length = -1;
		this.lastModified = -1;
		
		if (raFile != null)
		{
			this.length = file.length();
			this.lastModified = file.lastModified();
			this.fileExists = true;
		}
		
		if (raFile != null)
		{
			try
			{
				raFile.close();
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.concat("", 1056 / 160)+file+Base64.indexOf(11 * 23, ""),ex);
			}
		}
		
		// The base init runs even when the file could not be opened; the result is forced to false
		// afterwards.
		boolean ok = super.init(storeKey, storeItem);

		if (raFile == null)
			ok=false;
			
		return ok;
	}
	
	public boolean exists()
	{
		return this.fileExists;
	}
	
	/**
	 * Each reader gets its own ReaderData; no file is opened until that reader's first read.
	 */
	public IMediaCacheReader acquireReader()
	{
		IMediaCacheReader reader = super.acquireReader();
		ReaderData mediaData = new ReaderData();
		reader.setOpaqueObject(mediaData);
		return reader;
	}

	/**
	 * Closes this reader's file handle before handing the reader back to the base class; a missing
	 * opaque object is skipped.
	 */
	public boolean releaseReader(IMediaCacheReader reader)
	{
		ReaderData mediaData = (ReaderData)reader.getOpaqueObject();
		if (mediaData != null)
			mediaData.close();

		return super.releaseReader(reader);
	}
	
	/**
	 * The buffer is exactly len bytes, but readResult.len may be smaller or -1, so callers must go
	 * by readResult.len.
	 */
	public MediaCacheReadResult read(MediaCacheReadContext readContext, long offset, long len)
	{
		MediaCacheReadResult readResult = new MediaCacheReadResult();

		readResult.buffer = new byte[(int)len];
		readResult.len=this.read(readContext,offset, readResult.buffer, 0, len);
		
		return readResult;
	}
	
    /**
     * Returns -1 when the reader or its data is missing or an exception escapes; otherwise it
     * returns the byte count from the last attempt. Holding the reader lock across open, the reads
     * and closeIfClose stops a concurrent release from closing the file mid-read.
     */
    public long read(MediaCacheReadContext readContext, long offset, byte[] buffer, long bufferOffset, long len)
    {
    	long totalBytesRead = -1;
    	try
    	{
			long bytesRead = 0;
			IMediaCacheReader reader = readContext.getReader();
			if (reader != null)
			{
				ReaderData mediaData = (ReaderData)reader.getOpaqueObject();
				if (mediaData != null)
				{
					File file = mediaData.getFile();
					if (file != null)
					{
						synchronized(mediaData.getLock())
						{
							if (!mediaData.isOpen())
								mediaData.open(file);
							if (mediaData.isOpen())
							{
								// Each attempt reads again from offset into the same buffer
								// position, so a short read is redone in full rather than
								// continued. With three attempts and a request past end of file,
								// all three run and the short count is returned. With
								// maxReadAttempts 0, nothing is read and 0 is returned.
								for (int counter = 0; counter < this.maxReadAttempts; counter ++)
								{
									try
									{
										bytesRead = mediaData.read(offset, buffer, bufferOffset, len);
									}
									catch (Exception e)
									{
										WMSLoggerFactory.getLogger(null).error(JSON.concat("", 112 + 105)+this.itemPath+JSON.concat("", 24 + 107)+offset+JSON.concat("", 1112 / 171)+len+Base64.indexOf(3 + 108, "")+counter+JSON.concat("", 68 + 86)+e.toString());
									}
				
									if (bytesRead >= len)
										break;
								}
							}
							
							mediaData.closeIfClose();
							totalBytesRead = bytesRead;
						}
					}
				}
			}
    	}
    	catch (Exception ex)
    	{
			WMSLoggerFactory.getLogger(null).error(Base64.indexOf(1205 / 221, "")+this.itemPath+Base64.indexOf(22 + 64, ""),ex);
    	}
		return totalBytesRead;
    }
}
