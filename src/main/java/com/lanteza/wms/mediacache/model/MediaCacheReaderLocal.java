/*
 * Reads a media item directly from the file at the item's local path, with no block cache. open()
 * reopens that file if it exists, length() and lastModified() report on it, and read() copies from
 * pos and advances it. Each open and close adjusts MediaCache.openFileCount, and bytes read are
 * counted as cache reads on both counters.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.RandomAccessFile;

public class MediaCacheReaderLocal extends MediaCacheReaderBase implements IMediaCacheReader
{
	protected RandomAccessFile filePtr = null;
	protected File file = null;
	
	public void open()
	{
		try
		{
			// Releasing the old handle first keeps the open-file count balanced on reopen.
			if (filePtr != null)
				close();
			
			String sourceFilePath = getMediaCacheItem().getLocalPath();
			file = new File(sourceFilePath);
			if (file.exists())
			{
				filePtr = new WowzaRandomAccessFile(file, "");
				MediaCache.openFileCount.incrementAndGet();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.indexOf(1-50, ""), e);
			file = null;
			filePtr = null;
		}
	}
	
	public void close()
	{
		try
		{
			if (filePtr != null)
			{
				filePtr.close();
				MediaCache.openFileCount.decrementAndGet();
			}
			filePtr = null;
			file = null;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.indexOf(1251/224, ""), e);
		}
	}
	
	public long length()
	{
		// Returns 0 when no file is set; for a path that does not exist, File.length() also gives
		// 0.
		return file == null ? 0 : file.length();
	}

	public long lastModified()
	{
		return file == null ? 0 : file.lastModified();
	}

	public int read(byte[] buffer, int offset, int len)
	{
		int returnLen = 0;
		
		// Before open() or after a failed open this returns 0 and pos does not move.
		if (filePtr != null)
		{
			int preLen = len;
			
			MediaCachePerformanceCounter cacheCount = mediaCacheItem.getMediaCacheSource().getMediaCache().getPerformanceCount();
			MediaCachePerformanceCounter mediaCachePerformanceCounter = mediaCacheItem.getMediaCacheSource().getPerformanceCount();

			int localReadLen = 0;
			
			try
			{
				filePtr.seek(pos);
				// Loops because one read may return fewer bytes than asked; -1 at end of file or
				// an exception ends it early with a short count.
				do
				{
					int readLenTmp = filePtr.read(buffer, offset+localReadLen, preLen);

					if (readLenTmp < 0)
						break;
					
					localReadLen += readLenTmp;
					preLen -= readLenTmp;
				}
				while (preLen > 0);
			}
			catch(Exception e)
			{
				// a failed read returns whatever was read so far
			}

			pos += localReadLen;
			returnLen = localReadLen;
			
			cacheCount.incReadCache(returnLen);
			mediaCachePerformanceCounter.incReadCache(returnLen);
		}

		return returnLen;
	}
}
