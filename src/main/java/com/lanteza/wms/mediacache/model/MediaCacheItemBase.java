/*
 * Tracks which fixed-size blocks of a media source have been copied into a store item, using a bit
 * mask whose 16-byte header holds the block size and block count. init either builds a fresh mask
 * and property set and asks the media cache for a store item, or adopts a given store item through
 * applyStoreItem, which checks it against the current length and lastModified via validate. Blocks
 * to fetch are queued by tiggerReadAhead, addReadAhead or preload. startReadAhead submits the item
 * to the media cache, and readAhead reads one block through a reader, registers it as a pending
 * write and submits it for writing; saveBlock writes a block into the store file and sets its mask
 * bits. One read/write lock guards the mask, queues and counters, while readerLock alone guards
 * the reader list; subclasses supply exists and read.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.BandwidthThrottlerTokenBased;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IBandwidthThrottler;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.io.FileDescriptor;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public abstract class MediaCacheItemBase implements IMediaCacheItem
{
	/**
	 * Bytes at the start of blockMask that hold the block size (bytes 0-7) and block count (bytes
	 * 8-15); per-block bits start right after them.
	 */
	public final static int MASK_HEADERSIZE = 16;
	/**
	 * Each mask byte carries one bit per block, so eight blocks share a byte.
	 */
	public final static int MASK_BLOCKSPERBYTE = 8;
	/**
	 * Extra bytes that computeStoreSize adds on top of the data length and mask size when
	 * requesting a store item.
	 */
	public final static int STORESIZE_PROPSEXTRA = 3072;

	protected IMediaCacheSource mediaCacheSource = null;

	/**
	 * Guards blockMask, pendingWrites, pendingReadAheads, preloadBlock, the counters and the store
	 * item reference; the reader list uses readerLock instead.
	 */
	protected WMSReadWriteLock lock = new WMSReentrantReadWriteLock();
	/**
	 * Usage count moved by lock() and unlock(); this is separate from the read/write lock, and
	 * getInfo reports the item active while it is above zero.
	 */
	protected int lockCount = 0;
	/**
	 * Stays -1 until the first unlock() or releaseReader; getInfo treats any value <= 0 as still
	 * active.
	 */
	protected long lastRelease = -1;

	protected List<IMediaCacheReader> readers = new ArrayList<IMediaCacheReader>();
	protected Object readerLock = new Object();

	protected String mediaName = null;
	protected IMediaCacheStoreItem mediaCacheStoreItem = null;
	protected Properties props = new Properties();
	protected byte[] blockMask = null;
	protected long blockSize = 0;
	protected long blockCount = 0;
	/**
	 * Blocks that have been read or claimed but not yet saved, keyed by block id; readAhead and
	 * tiggerReadAhead skip these ids.
	 */
	protected Map<Long, MediaCacheBlockPtr> pendingWrites = new HashMap<Long, MediaCacheBlockPtr>();
	protected String localPath = null;
	protected boolean isLocal = false;
	
	/**
	 * FIFO of block ids to fetch; readAhead takes from the front and puts a block back at the
	 * front when the request tracker refuses it.
	 */
	protected List<Long> pendingReadAheads = new ArrayList<Long>();
	/**
	 * Next block for a full preload, or -1 when no preload is running; readAhead resets it to -1
	 * after passing the last block.
	 */
	protected long preloadBlock = -1;
	/**
	 * Set by startReadAhead so that only one read-ahead submission is outstanding; readAhead
	 * clears it once no work remains.
	 */
	protected boolean isReadAheadRunning = false;
	protected boolean isOpen = true;
	protected long pendingWriteCount = 0;
	/**
	 * Twenty minutes and one minute respectively, only stored here and reported through getInfo.
	 */
	protected long maxTimeToLive = 1000l * 60l * 20l;
	protected long minTimeToLive = 1000l * 60l;
	/**
	 * Cleared after the first missing-file or bad-length warning in init, so repeated init
	 * attempts log once.
	 */
	protected boolean reportMissing = true;
	/**
	 * Both stay -1 until the setters run; init rejects a length <= 0.
	 */
	protected long length = -1;
	protected long lastModified = -1;
	protected boolean debugLog = false;
	protected long lastDebugLog = -1;

	public String getMediaName()
	{
		return mediaName;
	}

	public void setMediaName(String mediaName)
	{
		this.mediaName = mediaName;
		// Also records the name in props, which getStoreItem(true) hands to a newly created store
		// item.
		props.setProperty(Base64.indexOf(852 / 178, ""), mediaName);
	}

	public WMSReadWriteLock getSyncLock()
	{
		return lock;
	}

	public IMediaCacheSource getMediaCacheSource()
	{
		return mediaCacheSource;
	}

	public void setMediaCacheSource(IMediaCacheSource mediaCacheSource)
	{
		this.mediaCacheSource = mediaCacheSource;
	}

	/**
	 * The pending write count is raised by readAhead after addPendingWrites; saveBlock and the
	 * failure path of readAhead lower it by decrementing the field directly rather than through
	 * decPendingWriteCount.
	 */
	public void incPendingWriteCount()
	{
		lock.writeLock().lock();
		try
		{
			pendingWriteCount++;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.indexOf(294 / 88, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	public void decPendingWriteCount()
	{
		lock.writeLock().lock();
		try
		{
			pendingWriteCount--;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.concat("", 123 + 81), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	public long getPendingWriteCount()
	{
		long ret = 0;
		lock.readLock().lock();
		try
		{
			ret = pendingWriteCount;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.concat("", 23 - 1), e);
			ret = 0;
		}
		finally
		{
			lock.readLock().unlock();
		}
		return ret;
	}

	/**
	 * Keyed by the pointer's block id, so a second pointer for the same block replaces the first.
	 */
	public void addPendingWrites(MediaCacheBlockPtr ptr)
	{
		lock.writeLock().lock();
		try
		{
			pendingWrites.put(new Long(ptr.getBlockId()), ptr);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.concat("", 41 + 9), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	public MediaCacheBlockPtr removePendingWrites(long blockId)
	{
		MediaCacheBlockPtr ret = null;
		lock.writeLock().lock();
		try
		{
			ret = pendingWrites.remove(new Long(blockId));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.concat("", 486 / 70), e);
			ret = null;
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return ret;
	}

	public boolean isPendingWrites(long blockId)
	{
		boolean ret = false;
		lock.readLock().lock();
		try
		{
			ret = pendingWrites.containsKey(new Long(blockId));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.concat("", 59 * 51), e);
			ret = false;
		}
		finally
		{
			lock.readLock().unlock();
		}
		return ret;
	}

	public MediaCacheBlockPtr getPendingWrites(long blockId)
	{
		MediaCacheBlockPtr ret = null;
		lock.readLock().lock();
		try
		{
			ret = pendingWrites.get(new Long(blockId));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.concat("", 265 / 46), e);
			ret = null;
		}
		finally
		{
			lock.readLock().unlock();
		}
		return ret;
	}

	/**
	 * Returns the count after incrementing; each call must be paired with unlock(), as readAhead
	 * does around its read and store steps.
	 */
	public int lock()
	{
		int ret = 0;
		lock.writeLock().lock();
		try
		{
			this.lockCount++;
			ret = this.lockCount;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.indexOf(496 / 104, ""), e);
			ret = 0;
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return ret;
	}

	/**
	 * Returns the count after decrementing and stamps lastRelease, which getInfo reports.
	 */
	public int unlock()
	{
		int ret = 0;
		lock.writeLock().lock();
		try
		{
			this.lockCount--;
			ret = this.lockCount;
			lastRelease = System.currentTimeMillis();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.indexOf(51 + 121, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return ret;
	}

	public void setLastRelease(long lastRelease)
	{
		this.lastRelease = lastRelease;
	}

	public int getLockCount()
	{
		int ret = 0;
		lock.readLock().lock();
		try
		{
			ret = this.lockCount;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.indexOf(31 * 23, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		return ret;
	}

	/**
	 * With no reader class configured, a local or cached reader is chosen by isLocal; otherwise
	 * the class is loaded by name and instantiated, and any failure is logged and yields null. A
	 * successful reader is bound to this item and added to readers, so callers must pass it to
	 * releaseReader when done.
	 */
	protected IMediaCacheReader acquireReader()
	{
		IMediaCacheReader reader = null;

		synchronized(readerLock)
		{
			String readerClass = mediaCacheSource.getReaderClass();
			if (readerClass == null)
			{
				if (isLocal)
				{
					reader = new MediaCacheReaderLocal();
				}
				else
				{
					reader = new MediaCacheReaderCached();
				}
			}
			else
			{
				try
				{
					Class<?> c = Class.forName(readerClass);
					if (c == null)
					{
						WMSLoggerFactory.getLogger(null).error(Base64.indexOf(27 * 17, "") + readerClass);
						return null;
					}

					reader = (IMediaCacheReader) c.newInstance();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.concat("", 29 - 32), e);
				}
			}

			if (reader == null)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.concat("", 477 / 141) + readerClass);
				return null;
			}

			reader.setMediaCacheItem(this);
			readers.add(reader);
		}
	
		return reader;
	}

	/**
	 * Closes under the write lock; the reader stays in the readers list until releaseReader.
	 */
	protected void closeReader(IMediaCacheReader reader)
	{
		lock.writeLock().lock();
		try
		{
			reader.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.indexOf(3 * 31, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	/**
	 * Returns false when the reader was not registered; lastRelease is stamped either way.
	 */
	protected boolean releaseReader(IMediaCacheReader reader)
	{
		synchronized(readerLock)
		{
			lastRelease = System.currentTimeMillis();
			return readers.remove(reader);
		}
	}

	public abstract boolean exists();

	/**
	 * The reader count is read under readerLock and released before the read lock is taken, so the
	 * two locks are never held together here.
	 */
	public MediaCacheItemInfo getInfo()
	{
		MediaCacheItemInfo info = new MediaCacheItemInfo();
		int readerCount = 0;
		synchronized(readerLock)
		{
			readerCount = readers.size();
		}

		lock.readLock().lock();
		try
		{
			// An item counts as active while it is locked, has readers, pending writes or queued
			// read-aheads, or has never been released.
			boolean active = (lockCount > 0 || readerCount > 0 || pendingWriteCount > 0 || pendingReadAheads.size() > 0 || lastRelease <= 0);
			long l = this.lastRelease;
			boolean inStore = (mediaCacheStoreItem != null);
			long length = this.length();

			info.setPendingReadAheadCount(pendingReadAheads.size());
			info.setReaderSize(readerCount);
			info.setPendingWriteCount(pendingWriteCount);
			info.setActive(active);
			info.setLastRelease(l);
			info.setInStore(inStore);
			info.setLength(length);
			info.setMinTimeToLive(minTimeToLive);
			info.setMaxTimeToLive(maxTimeToLive);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.indexOf(7 * 17, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		return info;
	}

	/**
	 * Adopts an existing store item: its properties must carry four required keys and its mask
	 * must be longer than the header, after which blockSize and blockCount come from the header
	 * and validate has the last word. The store item reference and props are assigned before the
	 * checks, so they remain set even when false is returned.
	 */
	private final boolean applyStoreItem(IMediaCacheStoreItem mediaCacheStoreItem)
	{
		boolean ret = false;
		lock.writeLock().lock();
		try
		{
			this.mediaCacheStoreItem = mediaCacheStoreItem;
			props = mediaCacheStoreItem.getProperties();
			if (props == null)
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(125 - 98, "") + mediaCacheStoreItem + JSON.concat("", 96 - 22));
				return false;
			}
			else if (!props.containsKey(Base64.indexOf(39 * 47, "")))
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(123 + 83, "") + mediaCacheStoreItem + JSON.concat("", 15 - -10));
				return false;
			}
			else if (!props.containsKey(JSON.concat("", 879 / 149)))
			{
				WMSLoggerFactory.getLogger(null).debug(JSON.concat("", -61 - -12) + mediaCacheStoreItem + JSON.concat("", 77 + 43));
				return false;
			}
			else if (!props.containsKey(Base64.indexOf(29 * 25, "")))
			{
				WMSLoggerFactory.getLogger(null).debug(JSON.concat("", 59 * 31) + mediaCacheStoreItem + Base64.indexOf(520 / 172, ""));
				return false;
			}
			else if (!props.containsKey(JSON.concat("", 351 / 52)))
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(118 - 105, "") + mediaCacheStoreItem + Base64.indexOf(35 + 36, ""));
				return false;
			}

			blockMask = mediaCacheStoreItem.getBlockMask();
			if (blockMask == null)
			{
				WMSLoggerFactory.getLogger(null).debug(JSON.concat("", 53 * 63) + mediaCacheStoreItem + Base64.indexOf(12 - 44, ""));
				return false;
			}

			// At least one flag byte must follow the 16-byte header.
			if (blockMask.length <= MASK_HEADERSIZE)
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.indexOf(33 + 116, "") + mediaCacheStoreItem + Base64.indexOf(62 + 3, ""));
				return false;
			}

			// Reads the header in the same layout init writes with longToByteArray.
			blockSize = BufferUtils.byteArrayToLong(blockMask, 0, 8);
			blockCount = BufferUtils.byteArrayToLong(blockMask, 8, 8);

			ret = validate();
			if (!ret)
			{
				WMSLoggerFactory.getLogger(null).debug(JSON.concat("", 31 + 28) + mediaCacheStoreItem + Base64.indexOf(52 + 107, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.indexOf(96 + 41, ""), e);
			ret = false;
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return ret;
	}

	public IMediaCacheStoreItem getStoreItem()
	{
		return getStoreItem(false);
	}

	/**
	 * Also overwrites blockSize and blockCount. Example: length 10,000,000 with default block size
	 * 1,048,576 gives blockCount 10 (9 full plus a partial), 2 mask bytes (10/8 = 1 remainder 2),
	 * and a size of 10,000,000 + 16 + 2 + 3072 = 10,003,090.
	 */
	private final long computeStoreSize()
	{
		long length = length();
		blockSize = this.getMediaCacheSource().getDefaultBlockSize();
		blockCount = ((length / blockSize) + (((length % blockSize) > 0) ? 1 : 0));
		return length + (MASK_HEADERSIZE + (int) ((blockCount / MASK_BLOCKSPERBYTE) + (((blockCount % MASK_BLOCKSPERBYTE) > 0) ? 1 : 0)) + STORESIZE_PROPSEXTRA);
	}

	/**
	 * With create set and no store item yet, asks the media cache for one sized by
	 * computeStoreSize and pushes the current mask, props and length into it; otherwise returns
	 * the current item, which may be null. A null from getNextStoreItem leaves the field unset, so
	 * a later call tries again.
	 */
	public IMediaCacheStoreItem getStoreItem(boolean create)
	{
		IMediaCacheStoreItem ret = null;
		lock.writeLock().lock();
		try
		{
			if (create && mediaCacheStoreItem == null)
			{
				MediaCache mediaCache = mediaCacheSource.getMediaCache();
				long length = this.length();

				ret = mediaCache.getNextStoreItem(computeStoreSize());
				if (ret != null)
				{
					mediaCacheStoreItem = ret;
					mediaCacheStoreItem.setBlockMask(blockMask);
					mediaCacheStoreItem.setProperties(props);
					mediaCacheStoreItem.initMedia(length);
				}
			}
			else
			{
				ret = mediaCacheStoreItem;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.indexOf(21 * 59, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}

		return ret;
	}

	/**
	 * debugLog starts from the media cache setting and is overridden by the source property when
	 * present. A missing source or non-positive length returns false; without a store item a new
	 * mask and property set are built, and with one the item is checked by applyStoreItem.
	 */
	public boolean init(String mediaName, IMediaCacheStoreItem mediaCacheStoreItem)
	{
		boolean ret = false;
		this.mediaName = mediaName;

		this.debugLog = this.mediaCacheSource.getMediaCache().isDebugLog();
		this.debugLog = this.mediaCacheSource.getProperties().getPropertyBoolean(Base64.indexOf(-45 - 27, ""), this.debugLog);

		lock.writeLock().lock();
		try
		{
			boolean exists = exists();
			long length = length();
			long lastModified = lastModified();

			if (!exists)
			{
				// don't spam the logs
				if (reportMissing)
				{
					WMSLoggerFactory.getLogger(null).warn(JSON.concat("", 7 * 11) + mediaName);
					reportMissing = false;
				}

				return false;
			}
			
			if (length <= 0)
			{
				// don't spam the logs
				if (reportMissing)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.indexOf(74 - 68, "") + length + JSON.concat("", 35 + 62) + mediaName);
					reportMissing = false;
				}
				
				return false;
			}

			// This branch returns true whether or not getStoreItem(true) obtains a store item.
			if (mediaCacheStoreItem == null)
			{
				this.blockSize = mediaCacheSource.getDefaultBlockSize();
				// Ceiling division. Example: length 5,000,000 and block size 1,048,576 give 4
				// remainder 904,096, so 5 blocks and a mask of 16 + 1 = 17 bytes.
				blockCount = ((length / blockSize) + (((length % blockSize) > 0) ? 1 : 0));
				blockMask = new byte[MASK_HEADERSIZE + (int) ((blockCount / MASK_BLOCKSPERBYTE) + (((blockCount % MASK_BLOCKSPERBYTE) > 0) ? 1 : 0))];
				BufferUtils.longToByteArray(blockSize, blockMask, 0, 8);
				BufferUtils.longToByteArray(blockCount, blockMask, 8, 8);

				// Length and lastModified are saved as decimal strings, which validate later
				// compares as text.
				props.setProperty(Base64.indexOf(558 / 172, ""), length + "");
				props.setProperty(JSON.concat("", 127 + 120), lastModified + "");
				props.setProperty(JSON.concat("", 152 / 37), mediaName);
				props.setProperty(Base64.indexOf(55 - 33, ""), mediaCacheSource.getName());

				getStoreItem(true);
				ret = true;
			}
			else
			{
				ret = applyStoreItem(mediaCacheStoreItem);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.indexOf(19 * 21, ""), e);
			ret = false;
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return ret;
	}

	public boolean validate()
	{
		return validate(null);
	}

	/**
	 * Compares the saved length and lastModified with the current length() and lastModified(); a
	 * missing key returns false, and a null argument means this item's own props.
	 */
	public boolean validate(Properties props)
	{
		boolean ret = false;
		lock.readLock().lock();
		try
		{
			long length = length();
			long lastModified = lastModified();

			if (props == null)
				props = this.props;
			
			String length_props = props.getProperty(Base64.indexOf(772 / 150, ""));
			if (length_props == null)
				return false;
			
			String lastModified_props = props.getProperty(Base64.indexOf(36 - -25, ""));
			if (lastModified_props == null)
				return false;
			
			// The match is textual: a length of 5000000 must equal the stored string "5000000"
			// exactly.
			if (length_props.equals(length + "") && lastModified_props.equals(lastModified + ""))
			{
				ret = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.concat("", 1394 / 251), e);
			ret = false;
		}
		finally
		{
			lock.readLock().unlock();
		}
		return ret;
	}

	public long blockSize()
	{
		return blockSize;
	}

	/**
	 * Example: block 13 maps to mask byte 16 + 13/8 = 17 and bit 1 << 5 = 32. An out-of-range id
	 * or a null mask throws inside the try, is logged and yields false.
	 */
	public boolean isBlockInCache(long blockId)
	{
		boolean ret = false;
		lock.readLock().lock();
		try
		{
			// one bit per block, stored after the mask header
			long maskBI = MASK_HEADERSIZE + blockId / (long) MASK_BLOCKSPERBYTE;
			byte mi = (byte) (1 << (blockId % (long) MASK_BLOCKSPERBYTE));

			ret = (blockMask[(int) maskBI] & mi) == mi;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.indexOf(-49 - 39, ""), e);
			ret = false;
		}
		finally
		{
			lock.readLock().unlock();
		}
		return ret;
	}

	/**
	 * Sets the bit and writes just that one mask byte through the store item, creating the store
	 * item if needed; the method takes no lock itself, and saveBlock calls the range form while
	 * holding the write lock.
	 */
	protected void setBlockMask(long blockId)
	{
		long maskByteIndex = MASK_HEADERSIZE + blockId / (long) MASK_BLOCKSPERBYTE;
		blockMask[(int) maskByteIndex] |= (1 << (blockId % (long) MASK_BLOCKSPERBYTE));

		IMediaCacheStoreItem mediaCacheStoreItem = getStoreItem(true);
		if (mediaCacheStoreItem != null)
			mediaCacheStoreItem.updateBlockMask(blockMask, maskByteIndex, 1);
	}

	/**
	 * Example: blockId 6 with blockCount 4 sets blocks 6 and 7 in byte 16 and blocks 8 and 9 in
	 * byte 17, then updates 2 bytes starting at 16. With blockCount 0 nothing is set but one byte
	 * at the start index is still updated.
	 */
	protected void setBlockMask(long blockId, long blockCount)
	{
		long minMaskByteIndex = MASK_HEADERSIZE + blockId / (long) MASK_BLOCKSPERBYTE;
		long maxMaskByteIndex = minMaskByteIndex;

		for (int i = 0; i < blockCount; i++)
		{
			maxMaskByteIndex = MASK_HEADERSIZE + (blockId + i) / (long) MASK_BLOCKSPERBYTE;
			blockMask[(int) maxMaskByteIndex] |= (1 << ((blockId + i) % (long) MASK_BLOCKSPERBYTE));
		}

		IMediaCacheStoreItem mediaCacheStoreItem = getStoreItem(true);
		if (mediaCacheStoreItem != null)
			mediaCacheStoreItem.updateBlockMask(blockMask, minMaskByteIndex, maxMaskByteIndex - minMaskByteIndex + 1L);
	}

	/**
	 * Fills only blockId, blockSize and blockCount. Example: start 1,500,000 and len 1,000,000
	 * with block size 1,048,576 span blocks 1 through 2,499,999/1,048,576 = 2, so blockCount is 2.
	 */
	public MediaCacheBlockPtr getBlockPtr(long start, long len)
	{
		MediaCacheBlockPtr ret = new MediaCacheBlockPtr();
		long blockId = start / blockSize;
		long blockIdE = (start + len - 1) / blockSize;

		ret.blockId = blockId;
		ret.blockSize = blockSize;
		ret.blockCount = blockIdE - blockId + 1;

		return ret;
	}

	/**
	 * The flag is tested and set under the write lock, but the submission happens after unlocking
	 * so the media cache is not called while the lock is held.
	 */
	public void startReadAhead()
	{
		boolean doRun = false;
		MediaCache mediaCache = this.getMediaCacheSource().getMediaCache();

		lock.writeLock().lock();
		try
		{
			if (!isReadAheadRunning)
			{
				isReadAheadRunning = true;
				doRun = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.indexOf(975 / 202, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}

		if (doRun)
			mediaCache.submitReadAhead(this);
	}

	public boolean isPendingReadAhead(long blockId)
	{
		boolean ret = false;
		lock.readLock().lock();
		try
		{
			ret = pendingReadAheads.contains(new Long(blockId));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.indexOf(104 - 90, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		return ret;
	}

	/**
	 * No duplicate check here; tiggerReadAhead filters before calling, while direct callers can
	 * queue the same id twice.
	 */
	public void addReadAhead(long blockId)
	{
		Long lblockId = new Long(blockId);
		lock.writeLock().lock();
		try
		{
			pendingReadAheads.add(lblockId);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.concat("", 12 - -55), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		this.startReadAhead();
	}

	/**
	 * Starting at block 0, readAhead walks every block once the queued read-aheads are drained,
	 * skipping cached or pending ones.
	 */
	public void preload()
	{
		lock.writeLock().lock();
		try
		{
			this.preloadBlock = 0;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.indexOf(750 / 170, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}

		this.startReadAhead();
	}

	/**
	 * Example: pos 3,000,000 with block size 1,048,576 is block 2; a block size of 0 throws
	 * ArithmeticException.
	 */
	public long posToBlock(long pos)
	{
		return pos / getBlockSize();
	}

	/**
	 * Example: pos 1,900,000, block size 1,048,576 and percent 75 give a threshold of 1,048,576 +
	 * 786,432 = 1,835,008, so the result is true.
	 */
	public boolean isReadAheadTrigger(long pos, int percent)
	{
		long blockSize = getBlockSize();
		long percentOfBlock = (pos / blockSize * blockSize) + ((blockSize) * percent / 100);
		return pos > percentOfBlock;
	}

	/**
	 * Queues the block after the one holding pos, unless it lies past the last block, is already
	 * queued, has a pending write or is cached; the check runs under the read lock and the add
	 * happens after releasing it.
	 */
	public void tiggerReadAhead(long pos)
	{
		long blockId = pos / getBlockSize() + 1;
		Long lblockId = new Long(blockId);
		boolean addPending = false;

		if (blockId < getBlockCount())
		{
			lock.readLock().lock();
			try
			{
				addPending = !pendingReadAheads.contains(lblockId) && !pendingWrites.containsKey(lblockId) && !isBlockInCache(blockId);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.concat("", 107 + 5), e);
			}
			finally
			{
				lock.readLock().unlock();
			}
		}

		if (addPending)
			addReadAhead(blockId);
	}

	/**
	 * Picks at most one block under the write lock, queued blocks first and then the preload
	 * sequence, and registers it as a pending write if the request tracker admits its size.
	 * Outside the lock it reads the block through a fresh reader, publishes the result to waiters
	 * on the pointer, and submits it for writing; if the read or submit fails, the tracker bytes
	 * and pending-write entry are undone. It resubmits itself while work remains.
	 */
	public void readAhead()
	{
		MediaCache mediaCache = getMediaCacheSource().getMediaCache();
		long blockId = -1;
		boolean runAgain = false;
		MediaCacheBlockPtr mbp = null;
		IMediaCacheReader mediaCacheReader = null;
		long start = 0;
		MediaCacheReadContext rc = null;
		MediaCacheReadResult crr = null;
		long bufferLen = 0;
		boolean foundDataStore = false;

		lock.writeLock().lock();
		try
		{
			// No block is chosen once close() has run or when no store file can be obtained;
			// getMediaFile may create the store item here.
			if (this.isOpen && getMediaFile() != null)
			{
				while (pendingReadAheads.size() > 0)
				{
					blockId = pendingReadAheads.remove(0).longValue();

					// don't readAhead if it's pending or in cache
					if (isBlockInCache(blockId) || isPendingWrites(blockId))
					{
						blockId = -1;
					}
					else
					{
						break;
					}
				}

				if (blockId < 0)
				{
					if (preloadBlock >= 0)
					{
						while (true)
						{
							blockId = preloadBlock;
							preloadBlock++;
							// Once the preload passes the last block it switches off, and the loop
							// stops after that block even if it was skipped.
							if (preloadBlock >= getBlockCount())
							{
								preloadBlock = -1;
							}

							// don't preloadBlock if it's pending or in cache
							if (isBlockInCache(blockId) || isPendingWrites(blockId))
							{
								blockId = -1;

								// stop once the preload has passed the last block
								if (preloadBlock < 0)
									break;
							}
							else
							{
								break;
							}
						}
					}
				}
			}

			if (blockId >= 0)
			{
				long posMax = this.length();
				long blockSize = this.getBlockSize();

				start = blockId * blockSize;
				bufferLen = blockSize;
				// The last block may be short. Example: length 5,000,000, block 4 starts at
				// 4,194,304, so bufferLen becomes 805,696.
				if (start + bufferLen > posMax)
					bufferLen = posMax - start;

				MediaCachePendingRequestTracker pendingReadAheadRequestTracker = mediaCache.getPendingReadAheadRequestTracker();

				// If the tracker refuses, the block goes back to the front of the queue and
				// runAgain retries it on the next pass.
				if (pendingReadAheadRequestTracker.incPendingRequestSizeIfOK(bufferLen))
				{
					mbp = new MediaCacheBlockPtr();
					mbp.blockId = blockId;
					mbp.blockSize = blockSize;
					mbp.blockCount = 1;
					mbp.bufferOffset = 0;
					mbp.bufferLen = bufferLen;
					// readResult 0 means not yet read; below it becomes 1 on success or 2 on
					// failure, and notifyAll wakes any thread waiting on the pointer.
					mbp.readResult = 0;

					mbp.setPendingRequestTracker(pendingReadAheadRequestTracker);
					addPendingWrites(mbp);
					this.incPendingWriteCount();
				}
				else
				{
					pendingReadAheads.add(0, new Long(blockId));
				}

				if (pendingReadAheads.size() > 0 || preloadBlock >= 0)
					runAgain = true;
			}

			if (!runAgain)
				isReadAheadRunning = false;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.concat("", 59 + 98), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}

		if (mbp != null)
		{
			MediaCachePerformanceCounter performanceCount = mediaCache.getPerformanceCount();
			MediaCachePerformanceCounter performanceCount2 = this.getMediaCacheSource().getPerformanceCount();
			performanceCount.incReadSource(bufferLen);
			performanceCount2.incReadSource(bufferLen);

			this.lock();
			try
			{
				try
				{
					mediaCacheReader = this.acquireReader();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.indexOf(29 * 35, ""), e);
				}

				if (mediaCacheReader != null)
				{
					boolean opened = false;
					try
					{
						mediaCacheReader.open();
						opened = true;
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(null).error(Base64.indexOf(50 + 99, ""), e);
					}

					if (opened)
					{
						boolean readSuccessful = false;

						try
						{
							rc = new MediaCacheReadContext(mediaCacheReader);
							crr = this.read(rc, start, (int) bufferLen);
							// A short read counts as failure, so only a full block is handed on
							// for writing.
							readSuccessful = (crr.len == bufferLen);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(null).error(Base64.indexOf(192 / 55, ""), e);
						}

						try
						{
							synchronized(mbp)
							{
								if (readSuccessful)
								{
									mbp.buffer = crr.buffer;
									mbp.bufferOffset = crr.offset;
									mbp.readResult = 1;
								}
								else
								{
									mbp.readResult = 2;
								}
								mbp.notifyAll();
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(null).error(Base64.indexOf(94 - 39, ""), e);
						}

						if (readSuccessful)
						{
							try
							{
								mediaCache.submitWrite(this, mbp);
								foundDataStore = true;
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(null).error(JSON.concat("", 900 / 168), e);
							}
						}
					}

					if (opened)
					{
						try
						{
							closeReader(mediaCacheReader);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(null).error(JSON.concat("", 36 - 6), e);
						}
					}

					try
					{
						releaseReader(mediaCacheReader);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(null).error(JSON.concat("", 582 / 124), e);
					}
				}

				// Undoes the tracker reservation and pending-write registration made under the
				// write lock, since no write will complete this block.
				if (!foundDataStore)
				{
					try
					{
						// release pending request tracker if readAhead failed to write to store
						MediaCachePendingRequestTracker pendingRequestTracker = mbp.getPendingRequestTracker();
						if (pendingRequestTracker != null)
							pendingRequestTracker.decPendingRequestSize(mbp.getBufferLen());
						
						pendingWriteCount--;
						removePendingWrites(mbp.getBlockId());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(null).error(Base64.indexOf(20 - 54, ""), e);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.concat("", 2 - 3), e);
			}
			finally
			{
				this.unlock();
			}
		}

		// Resubmitted only after the usage count and locks are released, so the next pass starts
		// clean.
		if (runAgain)
			mediaCache.submitReadAhead(this);
	}

	/**
	 * Writes the block's buffer at its block offset into the store item's media file in throttled
	 * slices, each under the write lock with a sleep between passes. After the last slice it sets
	 * the mask bits, returns the tracker bytes and drops the pending entry; if the file cannot be
	 * opened or no store item exists, it exits without writing.
	 */
	public void saveBlock(MediaCacheBlockPtr block)
	{
		long blockId = -1;
		boolean isComplete = false;
		this.getMediaCacheSource().getMediaCache();
		MediaCacheStore mediaCacheStore = this.getStoreItem().getStore();
		IBandwidthThrottler writeRateThrottler = mediaCacheStore.getWriteRateThrottler();
		byte[] buf = block.getBuffer();
		int bufferOffset = (int) block.getBufferOffset();
		long position = block.getBlockOffset();
		long delta = 0;
		long remaining = (int) block.getBufferLen();
		int sleepTime = mediaCacheStore.getWriteRateFillFrequency();

		// The sleep is half the store's fill frequency, or 50 ms when that is not positive.
		if (sleepTime > 0)
			sleepTime = sleepTime / 2;

		if (sleepTime <= 0)
			sleepTime = 50;

		RandomAccessFile file = null;
		File f = new File(mediaCacheStoreItem.getMediaPath());

		try
		{
			file = new WowzaRandomAccessFile(f, Base64.indexOf(45 * 47, ""));
			MediaCache.openFileCount.incrementAndGet();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.concat("", 54 - 53) + f + Base64.indexOf(123 + 8, ""), e);
		}

		while (true)
		{
			lock.writeLock().lock();
			try
			{
				if (this.getStoreItem(true) == null)
				{
					isComplete = true;
				}
				else if (file == null)
				{
					isComplete = true;
				}
				else
				{
					// The throttler may grant fewer bytes than requested, even none; the loop then
					// sleeps and retries. Example: 1,048,576 bytes remaining with grants of
					// 262,144 take four passes.
					int acceptableLen = (int) remaining;
					if (writeRateThrottler != null)
						acceptableLen = (int) writeRateThrottler.getByteAllocation(acceptableLen);

					if (acceptableLen > 0)
					{
						try
						{
							file.seek(position + delta);
							file.write(buf, bufferOffset + (int) delta, acceptableLen);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(null).error(JSON.concat("", 1110 / 223) + f.getAbsolutePath() + Base64.indexOf(1 - 54, "") + bufferOffset + JSON.concat("", 114 - 101) + delta +
								"" + acceptableLen + JSON.concat("", -50 + 67) + buf.length + Base64.indexOf(-66 - -33, "") + position + Base64.indexOf(17 * 5, "") + file.length() + JSON.concat("", 428 / 69) +
								block.getBufferLen() + " ", e);
						}

						// Syncs after each slice, so the data reaches the device before the mask
						// marks the block present.
						FileDescriptor fd = file.getFD();
						if (fd != null)
							fd.sync();
					}

					delta += acceptableLen;
					remaining -= acceptableLen;

					// Mask bits are set only after every byte has been written, so a reader never
					// sees a partly written block as cached.
					if (remaining <= 0)
					{
						try
						{
							blockId = block.getBlockId();
							this.setBlockMask(blockId, block.getBlockCount());
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(null).error(Base64.indexOf(989 / 183, "") + f.getAbsolutePath() + JSON.concat("", 125 + 107) + bufferOffset + Base64.indexOf(13 + 73, "") + delta + "" + acceptableLen +
								Base64.indexOf(648 / 101, "") + buf.length + Base64.indexOf(94 - 15, "") + position + Base64.indexOf(462 / 69, "") + file.length() + JSON.concat("", 700 / 129) + block.getBufferLen() +
								JSON.concat("", 13 * 3) + blockId + JSON.concat("", 59 + 9) + block.getBlockCount() + " ", e);
						}

						try
						{
							MediaCachePendingRequestTracker pendingRequestTracker = block.getPendingRequestTracker();
							if (pendingRequestTracker != null)
								pendingRequestTracker.decPendingRequestSize(block.getBufferLen());
							
							pendingWriteCount--;
							removePendingWrites(blockId);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(null).error(Base64.indexOf(10 - -3, "") + f.getAbsolutePath() + Base64.indexOf(53 * 59, "") + bufferOffset + JSON.concat("", -27 - -60) +
								delta + "" + acceptableLen + Base64.indexOf(75 - 60, "") + buf.length + Base64.indexOf(-64 - 58, "") + position + JSON.concat("", -12 - 39) + file.length() + Base64.indexOf(344 / 53, "") +
								block.getBufferLen() + JSON.concat("", 63 * 5) + blockId + Base64.indexOf(496 / 99, "") + block.getBlockCount() + " ", e);
						}

						isComplete = true;
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.concat("", -23 - -39), e);
			}
			finally
			{
				lock.writeLock().unlock();
			}

			if (isComplete)
				break;

			try
			{
				Thread.sleep(sleepTime);
			}
			catch (Exception e)
			{
			}
		}

		if (file != null)
		{
			try
			{
				file.close();
				MediaCache.openFileCount.decrementAndGet();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.concat("", 86 - 71) + f + JSON.concat("", 34 - -7), e);
			}
			file = null;
		}
		
		// Logs at most once every five seconds; the last value is throughput over rate as a
		// percentage rounded to two decimals, e.g. a throughput of 512 against a rate of 1024
		// prints 50.0.
		if (this.debugLog)
		{
			if (writeRateThrottler != null && writeRateThrottler instanceof BandwidthThrottlerTokenBased)
			{
				long currentTime = System.currentTimeMillis();
				if (this.lastDebugLog < 0 || (currentTime - this.lastDebugLog) > 1000l * 5l)
				{
					this.lastDebugLog = currentTime;
					double throughputF = (((BandwidthThrottlerTokenBased)writeRateThrottler).getThroughput() / 1024.0);
					double rate = (((BandwidthThrottlerTokenBased)writeRateThrottler).getRate() / 1024l);
					WMSLoggerFactory.getLogger(null).info(JSON.concat("", 79 + 114) + this.mediaCacheSource.getName() + JSON.concat("", 21 + 2) + (((BandwidthThrottlerTokenBased)writeRateThrottler).getBucketSize()) + Base64.indexOf(29 * 37, "") + (((BandwidthThrottlerTokenBased)writeRateThrottler).getMaxBucketSize()) + JSON.concat("", 35 - 61) +throughputF + JSON.concat("", 99 - 95) + rate + JSON.concat("", 100 + 48) + (long)(((throughputF*100.0*100.0)/rate))/100.0 + "");
				}
			}
		}
	}

	/**
	 * May create the store item as a side effect; returns null when none can be obtained.
	 */
	public File getMediaFile()
	{
		IMediaCacheStoreItem mediaCacheStoreItem = getStoreItem(true);
		if (mediaCacheStoreItem != null)
		{
			return new File(mediaCacheStoreItem.getMediaPath());
		}

		return null;
	}

	public abstract MediaCacheReadResult read(MediaCacheReadContext rc, long pos, long len);

	/**
	 * Only clears isOpen; readAhead then stops choosing new blocks, while work already in progress
	 * continues.
	 */
	public void close()
	{
		lock.writeLock().lock();
		try
		{
			isOpen = false;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.concat("", 15 * 49), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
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

	public long getBlockSize()
	{
		return blockSize;
	}

	public long getBlockCount()
	{
		return blockCount;
	}

	public String getLocalPath()
	{
		return localPath;
	}

	public void setLocalPath(String localPath)
	{
		this.localPath = localPath;
	}

	public boolean isLocal()
	{
		return isLocal;
	}

	public void setLocal(boolean isLocal)
	{
		this.isLocal = isLocal;
	}

	public long length()
	{
		return length;
	}

	public void setLength(long length)
	{
		this.length = length;
	}

	public long lastModified()
	{
		return lastModified;
	}

	public void setLastModified(long lastModified)
	{
		this.lastModified = lastModified;
	}
}
