package com.lanteza.wms.mediacache.model;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Bytes served by the media cache, by where they came from. Registered as a management bean.
 */
public class MediaCachePerformanceCounter
{
	/**
	 * Each counter is atomic by itself, so threads add without a lock. Reading several getters in
	 * a row gives no consistent snapshot, because other threads may add between the reads. Nothing
	 * here resets the counters.
	 */
	private AtomicLong readCache = new AtomicLong();
	private AtomicLong readSource = new AtomicLong();
	private AtomicLong hitStore = new AtomicLong();
	private AtomicLong hitPendingWrites = new AtomicLong();
	private AtomicLong missNotInCache = new AtomicLong();
	private AtomicLong missWriteFull = new AtomicLong();
	private AtomicLong missStoreFull = new AtomicLong();

	// bytes the readers got
	public void incReadCache(long bytes)
	{
		// A negative argument lowers the total, and none of these methods rejects it.
		readCache.addAndGet(bytes);
	}

	// bytes read from the source
	public void incReadSource(long bytes)
	{
		readSource.addAndGet(bytes);
	}

	// bytes found in a store
	public void incHitStore(long bytes)
	{
		hitStore.addAndGet(bytes);
	}

	// bytes found in a block on its way to a store
	public void incHitPendingWrites(long bytes)
	{
		hitPendingWrites.addAndGet(bytes);
	}

	// bytes not cached yet, read from the source for a store
	public void incMissNotInCache(long bytes)
	{
		missNotInCache.addAndGet(bytes);
	}

	// bytes read from the source because too many writes were pending
	public void incMissWriteFull(long bytes)
	{
		missWriteFull.addAndGet(bytes);
	}

	// bytes read from the source because no store had room
	public void incMissStoreFull(long bytes)
	{
		missStoreFull.addAndGet(bytes);
	}

	public long getReadCache()
	{
		return readCache.get();
	}

	public long getReadSource()
	{
		return readSource.get();
	}

	public long getHitStore()
	{
		return hitStore.get();
	}

	public long getHitPendingWrites()
	{
		return hitPendingWrites.get();
	}

	public long getMissNotInCache()
	{
		return missNotInCache.get();
	}

	public long getMissWriteFull()
	{
		return missWriteFull.get();
	}

	public long getMissStoreFull()
	{
		return missStoreFull.get();
	}
}
