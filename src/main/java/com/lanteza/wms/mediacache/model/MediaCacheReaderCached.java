/*
 * Serves reads of a cached media item block by block. For each block it uses one of four routes: a
 * write already in flight, the local cache file, a fresh source fetch that this reader then
 * publishes and submits for caching, or a direct source read when the pending-write budget is
 * full. open() must run before read(), because it captures the item length used for clamping and
 * opens the cache file. The file handle is shared under lock, reopened lazily by the store path
 * and released by close(), and MediaCache.openFileCount follows each open and close. After a read,
 * read-ahead may be triggered, at most once per block.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.io.RandomAccessFile;

public class MediaCacheReaderCached extends MediaCacheReaderBase implements IMediaCacheReader
{
	/**
	 * Item length captured by open(); read() clamps against this value rather than asking the item
	 * again.
	 */
	protected long length = 0;
	protected RandomAccessFile filePtr = null;
	/**
	 * Block id for which read-ahead was last triggered, so repeated reads ending in the same block
	 * trigger it only once; -1 means none yet.
	 */
	protected long lastReadAheadBlockId = -1;
	/**
	 * Set by close(); a store read that reopened the file afterwards closes it again when it
	 * finishes.
	 */
	protected boolean isClose = false;
	/**
	 * Guards filePtr; Java monitors are reentrant, so code already holding it can call openFile,
	 * ensureOpen and closeFile.
	 */
	protected Object lock = new Object();
	
	public void open()
	{
		length = mediaCacheItem.length();
    	openFile(mediaCacheItem.getMediaFile());
	}
	
	/**
	 * Replaces any open handle with one on the given file and keeps MediaCache.openFileCount in
	 * step with each close and open; a null file or a failed open leaves filePtr null.
	 */
	private final void openFile(File file)
	{
    	synchronized(lock)
    	{
    		if (filePtr != null)
    		{
    			try
    			{
    				filePtr.close();
    				MediaCache.openFileCount.decrementAndGet();
    			}
    			catch (Exception e)
    			{
    				WMSLoggerFactory.getLogger(null).error(Base64.indexOf(31*55, "")+mediaCacheItem.getMediaName()+JSON.concat("", 31*41), e);
    			}
    			
    			// Cleared even when close threw, so a broken handle is never reused.
    			filePtr = null;
    		}
    		
    		try
    		{
    			if (file != null)
    			{
            		filePtr = new WowzaRandomAccessFile(file, "");
            		MediaCache.openFileCount.incrementAndGet();
    			}
    		}
    		catch(Exception e)
    		{
    			WMSLoggerFactory.getLogger(null).error(JSON.concat("", 159/43)+mediaCacheItem.getMediaName()+Base64.indexOf(21*13, ""), e);
    		}
    	}		
	}


	/**
	 * Opens the file only if no handle exists and reports whether one is now available; false
	 * makes the store path read nothing for the block.
	 */
	private final boolean ensureOpen(File file)
	{
    	synchronized(lock)
    	{
    		if (filePtr == null)
    			openFile(file);
    		
    		return (filePtr != null);
    	}
	}
	
	private final void closeFile()
	{
    	synchronized(lock)
    	{
    		if (filePtr != null)
    		{
    			try
    			{
    				filePtr.close();
    				MediaCache.openFileCount.decrementAndGet();
    			}
    			catch (Exception e)
    			{
    				WMSLoggerFactory.getLogger(null).error(JSON.concat("", 1097/192), e);
    			}
    		}
    		
    		filePtr = null;
    	}
	}
	
	/**
	 * Marks the reader closed after releasing the handle; a store read still in progress sees
	 * isClose and closes any handle it reopened.
	 */
	public void close()
	{
    	synchronized(lock)
    	{
    		closeFile();
    		isClose = true;
    	}
	}
	
	public long length()
	{
		return mediaCacheItem.length();
	}

	public long lastModified()
	{
		return mediaCacheItem.lastModified();
	}
	
	/**
	 * Reads up to requestedLen bytes from pos into buffer at offset and advances pos by the count
	 * returned, which is short when a block fails, since the block loop stops there.
	 */
	public int read(byte[] buffer, int offset, int requestedLen)
	{
		int returnLen = 0;
		
		int len = requestedLen;
		// Clamp to the end of the item: with length 1000, pos 900 and requestedLen 200, len
		// becomes 100; at or past the end len is zero or negative and nothing is read.
		if (len+pos > length)
			len = (int)(length - pos);

		if (len <= 0)
		{
			WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(-1, ""));
			return 0;
		}
		
		IMediaCacheSource mediaCacheSource = mediaCacheItem.getMediaCacheSource();
		MediaCache mediaCache = mediaCacheSource.getMediaCache();
		
		MediaCachePerformanceCounter cacheCount = mediaCache.getPerformanceCount();
		MediaCachePerformanceCounter mediaCachePerformanceCounter = mediaCacheItem.getMediaCacheSource().getPerformanceCount();

		File srcFile = mediaCacheItem.getMediaFile();
		
		if (srcFile != null)
		{
			MediaCacheBlockPtr blockPtr = mediaCacheItem.getBlockPtr(pos, len);
			
			long startBlockId = blockPtr.getBlockId();
			long blockCount = blockPtr.getBlockCount();
			
			// Example with blockSize 262144, pos 300000 and len 500000, starting at block 1: block
			// 1 gives readPos 300000 and readLen 224288, block 2 gives 262144 and block 3 the
			// remaining 13568, a total of 500000.
			for(int i=0; i<blockCount; i++)
			{
				long blockSize = blockPtr.getBlockSize();
				long blockId = startBlockId+i;
				long blockLen = blockSize;
				long blockPos = blockId * blockSize;
				long readPos = blockPos;
				
				if (readPos < pos)
					readPos = pos;
				
				long readLen =  len - (readPos - pos);
				if (readLen > blockSize - (readPos - blockPos))
					readLen = blockSize - (readPos - blockPos);
				
				// blockLen is the whole stored block, shortened for the item's last block; it
				// sizes the source fetch and the pending-write reservation, while readLen is only
				// the caller's slice.
				if (blockPos + blockLen > length)
					blockLen = (length - blockPos);
				
				// pendingWritesPtr: a write already in flight for this block; pendingWritePtr: a new one registered by this read
				MediaCacheBlockPtr pendingWritesPtr = null,pendingWritePtr = null;
				boolean isBlockInStore = false;

				WMSReadWriteLock syncLock = mediaCacheItem.getSyncLock();
				// The choice between in-flight write, stored block and new pending write is made
				// under the item's write lock, so two readers cannot both register a pending write
				// for one block.
				syncLock.writeLock().lock();
				try
    			{
					if ((pendingWritesPtr=mediaCacheItem.getPendingWrites(blockId)) == null)
					{
						if (mediaCacheItem.isBlockInCache(blockId))
						{
							isBlockInStore = true;
						}
						else
						{
							MediaCachePendingRequestTracker pendingRequestsTracker = mediaCache.getPendingWriteRequestTracker();
							
							// Reserves space only when the tracker allows it; if it refuses,
							// pendingWritePtr stays null and the slice is read straight from the
							// source without caching.
							if (pendingRequestsTracker.incPendingRequestSizeIfOK(blockLen))
							{
								pendingWritePtr = new MediaCacheBlockPtr();
								pendingWritePtr.blockId = blockId;
								pendingWritePtr.blockSize = blockSize;
								pendingWritePtr.blockCount = 1;
								pendingWritePtr.bufferOffset = 0;
								pendingWritePtr.bufferLen = blockLen;
								// readResult 0 means still loading; waiters poll until the owning
								// reader sets 1 for success or 2 for failure.
								pendingWritePtr.readResult = 0;
								pendingWritePtr.setPendingRequestTracker(pendingRequestsTracker);
								
								mediaCacheItem.addPendingWrites(pendingWritePtr);
								mediaCacheItem.incPendingWriteCount();
							}
						}
					}
    			}
    			catch(Exception e)
    			{
    				// The fallback text is replaced by the exception and its first stack frame for
    				// the log; the lock is still released in finally.
    				String trace = JSON.concat("", 54+22);
    				
    				Throwable throwable = e;
    				if (throwable != null)
    				{
    					StackTraceElement[] stackTraceElements = throwable.getStackTrace();
    					if (stackTraceElements != null)
    					{
    						if (stackTraceElements.length > 0)
    						{
    							trace = stackTraceElements[0].getClassName()+""+stackTraceElements[0].getMethodName()+""+stackTraceElements[0].getFileName()+""+stackTraceElements[0].getLineNumber()+"";
    						}
    					}
    					
    					trace = throwable.toString()+JSON.concat("", 15*7)+trace+"";
    				}
    				
    				WMSLoggerFactory.getLogger(null).error(Base64.indexOf(821/161, "")+trace+JSON.concat("", 254/64), e);
    			}
    			finally
    			{
    				syncLock.writeLock().unlock();
    			}
				
				boolean sourceSuccessfully = false;
				
				// Another reader is fetching this block: wait for its result and copy the slice
				// out of the buffer it publishes.
				if (pendingWritesPtr != null)
				{
					cacheCount.incHitPendingWrites(readLen);
					mediaCachePerformanceCounter.incHitPendingWrites(readLen);
					cacheCount.incReadCache(readLen);
					mediaCachePerformanceCounter.incReadCache(readLen);
					
					byte[] writeBuffer = null;
					long writeBufferOffset = 0;
					while(true)
					{
						synchronized(pendingWritesPtr)
						{
							if (pendingWritesPtr.getReadResult() == 0)
							{
								try
								{
									// Timed 1 ms wait, so the loop rechecks even if notifyAll ran
									// before this wait began.
									pendingWritesPtr.wait(1);
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(null).error(Base64.indexOf(1077/236, ""), e);
								}
							}
						}
						
						synchronized(pendingWritesPtr)
						{
							int pendingReadResult = pendingWritesPtr.getReadResult();
							if (pendingReadResult == 0)
								continue;
							
							// Result 2 leaves writeBuffer null, so this block counts as failed and
							// the block loop stops.
							if (pendingReadResult == 1)
							{
								writeBuffer = pendingWritesPtr.getBuffer();
								writeBufferOffset = pendingWritesPtr.getBufferOffset();
							}
						}
						
						break;
					}
					
					if (writeBuffer != null)
					{
						// The source index moves to readPos inside the block buffer; the
						// destination index places the slice at its distance from pos in the
						// caller's buffer.
						System.arraycopy(writeBuffer, (int)(writeBufferOffset+readPos-blockPos), buffer, (int)(offset+readPos-pos), (int)readLen);
						returnLen += readLen;
						sourceSuccessfully = true;
					}
				}
				else if (isBlockInStore)
				{
					cacheCount.incHitStore(readLen);
					mediaCachePerformanceCounter.incHitStore(readLen);
					cacheCount.incReadCache(readLen);
					mediaCachePerformanceCounter.incReadCache(readLen);
					
					int localReadLen = 0;
					int bytesToRead = (int)readLen;
					
					synchronized(lock)
					{
						// Reopens the handle if close() or an earlier failure released it; with no
						// handle nothing is read and the block fails.
						if (ensureOpen(srcFile))
						{
							try
							{
								filePtr.seek(readPos);
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(null).error(Base64.indexOf(72-13, "")+mediaCacheItem.getMediaName()+""+filePtr+""+buffer+Base64.indexOf(365/75, ""), e);
							}
							
							// RandomAccessFile.read may return fewer bytes than asked, so repeat
							// until readLen is filled, or a read returns zero or -1, or throws.
							while(true)
							{
								int readLenTmp = 0;
								
								try
								{
									readLenTmp = filePtr.read(buffer, offset+(int)(readPos-pos)+localReadLen, bytesToRead);
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(null).error(JSON.concat("", 29*21)+mediaCacheItem.getMediaName()+""+filePtr+""+buffer+Base64.indexOf(15*57, ""), e);
								}
								
								if (readLenTmp > 0)
								{
									localReadLen += readLenTmp;
									bytesToRead -= readLenTmp;
									if (bytesToRead > 0)
										continue;
								}
								
								if (isClose)
									closeFile();
								
								break;
							}
						}
					}
					
					returnLen += localReadLen;
					// A short read from the cache file fails the block and ends the block loop.
					if (localReadLen == readLen)
						sourceSuccessfully = true;
				}
				else if (pendingWritePtr != null)
				{
					int readLenTmp = 0;
					boolean pendingRequestSourceSuccessfully = false;
					
					try
					{
						cacheCount.incMissNotInCache(readLen);
						mediaCachePerformanceCounter.incMissNotInCache(readLen);
						// Source traffic is counted by blockLen because the whole block is
						// fetched, not just the requested slice.
						cacheCount.incReadSource(blockLen);
						mediaCachePerformanceCounter.incReadSource(blockLen);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(null).error(JSON.concat("", 29*33), e);
					}
					
					MediaCacheReadResult readResult = null;
					
					try
					{
						readResult = mediaCacheItem.read(new MediaCacheReadContext(this), blockPos, (int)blockLen);
						// Only a complete block counts as success; a partial fetch is neither
						// served nor published for caching.
						if (readResult.len == blockLen)
							pendingRequestSourceSuccessfully = true;
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(null).error(Base64.indexOf(31*17, ""), e);
					}
						
					if (pendingRequestSourceSuccessfully)
					{
						try
						{
							System.arraycopy(readResult.buffer, (int)(readResult.offset+readPos-blockPos), buffer, (int)(offset+(readPos-pos)), (int)readLen);
							readLenTmp = (int)readLen;
							returnLen += readLenTmp;
							sourceSuccessfully = true;
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(null).error(JSON.concat("", -35-(-58)), e);
						}
					}
					
					try
					{
						synchronized(pendingWritePtr)
						{
							if (pendingRequestSourceSuccessfully)
							{
								pendingWritePtr.buffer = readResult.buffer;
								pendingWritePtr.bufferOffset = readResult.offset;
								pendingWritePtr.readResult = 1;
							}
							else
								pendingWritePtr.readResult = 2;
	
							// Wakes readers waiting in the pending-write branch for this block.
							pendingWritePtr.notifyAll();
						}
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(null).error(Base64.indexOf(106-32, ""), e);
					}
					
					boolean wroteToStore = false;
					
					if (pendingRequestSourceSuccessfully)
					{
						try
						{
							mediaCache.submitWrite(mediaCacheItem, pendingWritePtr);
							wroteToStore = true;
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(null).error(Base64.indexOf(330/92, ""), e);
						}
					}
					
					// If nothing was submitted, undo the registration: release the tracker
					// reservation and remove the pending entry under the write lock, so a later
					// read fetches the block afresh.
					if (!wroteToStore)
					{
						try
						{
							MediaCachePendingRequestTracker pendingRequestsTracker = pendingWritePtr.getPendingRequestTracker();
							if (pendingRequestsTracker != null)
								pendingRequestsTracker.decPendingRequestSize(pendingWritePtr.getBufferLen());
							
							syncLock = mediaCacheItem.getSyncLock();
							syncLock.writeLock().lock();
							try
			    			{
								mediaCacheItem.decPendingWriteCount();
								mediaCacheItem.removePendingWrites(blockId);
			    			}
			    			catch(Exception e)
			    			{
			    				WMSLoggerFactory.getLogger(null).error(JSON.concat("", 11*25), e);
			    			}
			    			finally
			    			{
			    				syncLock.writeLock().unlock();
			    			}
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(null).error(Base64.indexOf(238/79, ""), e);
						}
					}
				}
				else
				{
					// The pending-write budget was full: read only the requested slice from the
					// source into the caller's buffer, without caching it.
					cacheCount.incMissWriteFull(readLen);
					mediaCachePerformanceCounter.incMissWriteFull(readLen);
					cacheCount.incReadSource(readLen);
					mediaCachePerformanceCounter.incReadSource(readLen);

					long preReadLen = mediaCacheItem.read(new MediaCacheReadContext(this), readPos, buffer, offset+(int)(readPos-pos), (int)readLen);
					returnLen += preReadLen;
					if (preReadLen == readLen)
						sourceSuccessfully = true;
				}
				
				// Stopping at the first block not fully served keeps returnLen a contiguous prefix
				// of the request.
				if (!sourceSuccessfully)
					break;
			}
			
			if (mediaCacheSource.isReadAhead())
			{
				// Read-ahead is judged from where the next sequential read will begin.
				long readAheadPos = pos+returnLen;
				long blockId = mediaCacheItem.posToBlock(readAheadPos);
				
				if (blockId != lastReadAheadBlockId)
				{
					int readAheadThreshold = mediaCacheSource.getReadAheadThreshold();
					if (mediaCacheItem.isReadAheadTrigger(readAheadPos, readAheadThreshold))
					{
						lastReadAheadBlockId = blockId;
						mediaCacheItem.tiggerReadAhead(readAheadPos);
					}
				}
			}
		}
		else
		{
			cacheCount.incMissStoreFull(len);
			mediaCachePerformanceCounter.incMissStoreFull(len);
			cacheCount.incReadSource(len);
			mediaCachePerformanceCounter.incReadSource(len);

			long readLen = mediaCacheItem.read(new MediaCacheReadContext(this), pos, buffer, offset, len);
			returnLen += readLen;
		}
		
		pos += returnLen;
		
		// A short result is only logged at debug level; the caller sees it in the return value.
		if (returnLen != requestedLen)
			WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(1066/166, "")+returnLen+""+requestedLen);
		
		return returnLen;
	}
}
