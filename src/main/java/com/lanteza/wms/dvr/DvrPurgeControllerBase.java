package com.lanteza.wms.dvr;

import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Purges the entries of a stream store that fall out of its DVR window (getDvrStorageWindowSeconds(),
 * 0: keep everything) as its current DVR time moves on.
 */
public abstract class DvrPurgeControllerBase implements IDvrPurgeController
{
	private static final Class<DvrPurgeControllerBase> logClass = DvrPurgeControllerBase.class;

	protected IDvrStreamStore streamStore = null;

	/** DVR window in seconds */
	protected long dvrWindowSize = 0;

	/** latest DVR time of the store */
	protected long currentDvrTime = 0;

	/** current DVR time when the last purge ran */
	protected long lastDvrTimePurgeOccurred = -1;

	/** DVR time the entries were last purged up to */
	protected long lastPurgeTime = 0;

	/** DVR time at which the oldest live entry leaves the window */
	protected long nextPurgeTime = 0;

	@Override
	public void init(IDvrStreamStore streamStore)
	{
		this.streamStore = streamStore;
		if (streamStore != null)
			this.dvrWindowSize = streamStore.getDvrStorageWindowSeconds();
	}

	@Override
	public long getCurrentTime()
	{
		return currentDvrTime;
	}

	@Override
	public long getLastPurgeTime()
	{
		return lastPurgeTime;
	}

	@Override
	public void setCurrentDvrTime(long dvrTime)
	{
		synchronized (this)
		{
			currentDvrTime = dvrTime;
			// Nothing is purged with no window, or before the oldest live entry has left it.
			// nextPurgeTime starts at 0, so the first call with a window runs a purge.
			if (dvrWindowSize <= 0 || dvrTime < nextPurgeTime)
				return;
		}

		// The window is in seconds and DVR times are in milliseconds. At 100000 with a 60-second
		// window, entries ending before 40000 are purged.
		purge(dvrTime - (dvrWindowSize * 1000));
	}

	/**
	 * Purge the entries that end before the given DVR time, through the stream manager so that
	 * repeater edges purge them too.
	 */
	protected void purge(long purgeTime)
	{
		// A purge time of 0 or less means the window has not filled yet.
		if (streamStore == null || purgeTime <= 0)
			return;

		IDvrManifest manifest = streamStore.getManifest();
		if (manifest == null)
			return;

		DvrManifestEntryRangeGroup rangeGroup = manifest.getEntriesToPurge(purgeTime);
		if (!rangeGroup.isEmpty())
		{
			try
			{
				IDvrStreamManager dvrManager = streamStore.getDvrManager();
				if (dvrManager != null)
					dvrManager.purgeManifestEntries(streamStore.getStreamName(), rangeGroup);
				else
					streamStore.purgeEntries(rangeGroup);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format("DvrPurgeControllerBase.purge[%s]: %s", streamStore.getContextStr(), e.getMessage()), e);
			}

			// Recorded even when the purge call threw, because that error is only logged.
			synchronized (this)
			{
				lastPurgeTime = purgeTime;
				lastDvrTimePurgeOccurred = currentDvrTime;
			}
		}

		// The next purge is due when the first video entry (or audio entry, if there is no video)
		// leaves the window. With no entry it is set to 0, so every later call checks again.
		DvrManifestEntry firstEntry = manifest.getFirstEntry(manifest.hasVideo() ? 9 : 8);
		synchronized (this)
		{
			nextPurgeTime = (firstEntry == null) ? 0 : firstEntry.getStopTimecode() + (dvrWindowSize * 1000);
		}
	}
}
