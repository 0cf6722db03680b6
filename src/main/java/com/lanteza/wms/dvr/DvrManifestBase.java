/*
 * Holds a DVR stream's manifest in memory as one channel per entry type, kept in a TreeMap keyed
 * by type. Added or imported entries go to the channel of their type, and each one raises the
 * matching next-index counter. Subclasses store the added entries through persistEntries() and the
 * manifest state through persistManifest(); both are called outside the object's lock, while every
 * change to the channels and counters happens under it. serialize() and deserialize() use a byte
 * layout of the counters followed by length-prefixed channel blobs. disableManifestRefresh() holds
 * back refreshes until it is turned off again.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Manifest of a DVR stream held in memory: one DvrChannelManifest per entry type (onMetadata 0,
 * audio 8, video 9, data 18, time map 998 and codec 999) and the next free index of each entry kind.
 * Subclasses decide where added entries and the manifest state are stored.
 */
public abstract class DvrManifestBase implements IDvrManifest
{
	private static final Class<DvrManifestBase> logClass = DvrManifestBase.class;

	/**
	 * Written as the first byte by serialize(); deserialize() reads it and does not check it.
	 */
	protected static final byte SERIALIZE_VERSION = 1;

	/**
	 * Entry types that get a channel of their own.
	 */
	public static final int[] CHANNEL_TYPES = {0, 8, 9, 18, 998, 999};

	/**
	 * Chunk channels: entries kept after a purge (for players still reading them) and entries
	 * left out of the tail of live playlists.
	 */
	public static final int CHUNK_BUFFER_COUNT = 10;
	/**
	 * createChannel() passes these two counts to the audio, video and data channels; every other
	 * channel gets 1 and 0.
	 */
	public static final int CHUNK_SHORTEN_COUNT = 2;

	/**
	 * Stays null when the no-argument constructor is used.
	 */
	protected IDvrStreamStore streamStore = null;
	/**
	 * Used as a tag in log messages and handed to each channel as it is created, so it must be set
	 * before createChannels() runs.
	 */
	protected String contextStr = "";

	/**
	 * A TreeMap, so iteration follows ascending type (0, 8, 9, 18, 998, 999); serialize() writes
	 * the channels in that order.
	 */
	protected final Map<Integer, DvrChannelManifest> channels = new TreeMap<Integer, DvrChannelManifest>();

	/**
	 * Each counter is one past the highest index seen for its kind. Only initialize() lowers them;
	 * every other update takes the maximum.
	 */
	protected int nextChunkIndex = 0;
	protected int nextCodecIndex = 0;
	protected int nextMetadataIndex = 0;
	protected int nextTimeMapIndex = 0;

	/**
	 * Both flags are changed under the object's lock; manifestRefreshPending records a refresh
	 * asked for while refreshing was disabled.
	 */
	protected boolean manifestRefreshDisabled = false;
	protected boolean manifestRefreshPending = false;

	public DvrManifestBase()
	{
		createChannels();
	}

	public DvrManifestBase(IDvrStreamStore streamStore)
	{
		this.streamStore = streamStore;
		// Set before createChannels(), so the new channels get the store's context string.
		if (streamStore != null && streamStore.getContextStr() != null)
			this.contextStr = streamStore.getContextStr();
		createChannels();
	}

	/**
	 * Store the manifest state (called on refresh).
	 */
	protected abstract void persistManifest();

	/**
	 * Store entries that were added to the manifest.
	 */
	protected abstract void persistEntries(List<DvrManifestEntry> entries);

	/**
	 * Start with empty channels.
	 */
	@Override
	public void initialize()
	{
		synchronized (this)
		{
			// Replaces every channel with an empty one, so all entries held so far are dropped.
			createChannels();
			nextChunkIndex = 0;
			nextCodecIndex = 0;
			nextMetadataIndex = 0;
			nextTimeMapIndex = 0;
		}
	}

	private final void createChannels()
	{
		channels.clear();
		for (int type : CHANNEL_TYPES)
			channels.put(type, createChannel(type));
	}

	protected DvrChannelManifest createChannel(int type)
	{
		DvrChannelManifest channel;
		switch (type)
		{
			case 998:
				// The time map channel is a DvrTimeMap, which getTimeMap() relies on when it casts
				// the 998 channel.
				channel = new DvrTimeMap();
				break;
			case 8:
			case 9:
			case 18:
				channel = new DvrChannelManifest(type, false, CHUNK_BUFFER_COUNT, CHUNK_SHORTEN_COUNT);
				break;
			default:
				// onMetadata (0) and codec (999) channels keep one entry as a buffer and shorten
				// by none.
				channel = new DvrChannelManifest(type, false, 1, 0);
				break;
		}
		channel.setContextStr(contextStr);
		return channel;
	}

	/**
	 * While disabled, refreshManifest() only remembers that a refresh is due; enabling again runs it.
	 */
	public void disableManifestRefresh(boolean disable)
	{
		// The decision is made under the lock, but refreshManifest() runs after the lock is
		// released. Example: disable(true), then three refreshManifest() calls, then
		// disable(false) gives exactly one persistManifest() call.
		boolean refresh = false;
		synchronized (this)
		{
			manifestRefreshDisabled = disable;
			if (!disable && manifestRefreshPending)
			{
				manifestRefreshPending = false;
				refresh = true;
			}
		}

		if (refresh)
			refreshManifest();
	}

	public boolean isManifestRefreshDisabled()
	{
		// Read without the lock, so a caller may see a value that is about to change.
		return manifestRefreshDisabled;
	}

	@Override
	public void refreshManifest()
	{
		synchronized (this)
		{
			// The flag is checked under the lock, while persistManifest() itself runs outside it.
			if (manifestRefreshDisabled)
			{
				manifestRefreshPending = true;
				return;
			}
		}
		persistManifest();
	}

	@Override
	public void addToManifest(List<DvrManifestEntry> entries)
	{
		addEntries(entries, true);
	}

	/**
	 * Copy all entries of another manifest into this one.
	 */
	@Override
	public void importManifest(IDvrManifest manifest, boolean persistEntries)
	{
		if (manifest == null)
			return;

		// Only the six channel types are gathered from the source manifest.
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		for (int type : CHANNEL_TYPES)
			entries.addAll(manifest.getRecordedEntries(type));

		addEntries(entries, persistEntries);

		synchronized (this)
		{
			// addEntries() has already raised the counters from the copied entries; taking the
			// maximum with the source's own counters keeps them at least as high even when those
			// counters run ahead of the source's remaining entries.
			nextChunkIndex = Math.max(nextChunkIndex, manifest.getNextChunkIndex());
			nextCodecIndex = Math.max(nextCodecIndex, manifest.getNextCodecIndex());
			nextMetadataIndex = Math.max(nextMetadataIndex, manifest.getNextMetadataIndex());
			nextTimeMapIndex = Math.max(nextTimeMapIndex, manifest.getNextTimeMapIndex());
		}
	}

	protected void addEntries(List<DvrManifestEntry> entries, boolean persist)
	{
		// A null or empty list returns at once, and persistEntries() is not called.
		if (entries == null || entries.isEmpty())
			return;

		synchronized (this)
		{
			for (DvrManifestEntry entry : entries)
			{
				// Null entries and entries of unknown type are skipped here, but persistEntries()
				// still receives the whole list as passed in.
				if (entry == null)
					continue;

				int type = entry.getType();
				DvrChannelManifest channel = channels.get(type);
				if (channel == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format("DvrManifestBase.addEntries[%s]: unknown entry type %d: %s", contextStr, type, entry));
					continue;
				}

				channel.addToManifest(entry);
				updateNextIndex(entry);
			}
		}

		// Runs after the lock is released, so slow storage does not block readers of the manifest.
		if (persist)
			persistEntries(entries);
	}

	private final void updateNextIndex(DvrManifestEntry entry)
	{
		// Audio, video and data share one chunk counter. Example: a video entry with index 41
		// raises nextChunkIndex to at least 42, even if the last audio entry had index 30.
		int next = entry.getIndex() + 1;
		switch (entry.getType())
		{
			case 8:
			case 9:
			case 18:
				nextChunkIndex = Math.max(nextChunkIndex, next);
				break;
			case 999:
				nextCodecIndex = Math.max(nextCodecIndex, next);
				break;
			case 0:
				nextMetadataIndex = Math.max(nextMetadataIndex, next);
				break;
			case 998:
				nextTimeMapIndex = Math.max(nextTimeMapIndex, next);
				break;
		}
	}

	/**
	 * Ranges of the entries that end before the given DVR time. For onMetadata, codec and time map
	 * entries the last such entry stays, as it is still in force after that time.
	 */
	@Override
	public DvrManifestEntryRangeGroup getEntriesToPurge(long dvrTime)
	{
		DvrManifestEntryRangeGroup group = new DvrManifestEntryRangeGroup();
		synchronized (this)
		{
			for (DvrChannelManifest channel : channels.values())
			{
				if (channel.isEmpty())
					continue;

				int type = channel.getType();
				boolean isChunkChannel = (type == 8 || type == 9 || type == 18);
				// Chunk channels give the full range of entries ending before dvrTime; the other
				// channels use the overload with true, which keeps the last such entry as
				// described above.
				DvrManifestEntryRange range = isChunkChannel ? channel.getLiveRangeEndingBeforeTime(dvrTime) : channel.getLiveRangeEndingBeforeTime(dvrTime, true);
				if (!range.isEmpty())
					group.addRange(range);
			}
		}
		return group;
	}

	/**
	 * Purge each channel up to the end index of its range.
	 * 
	 * @return the entries removed from the manifest
	 */
	@Override
	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup rangeGroup)
	{
		List<DvrManifestEntry> purged = new ArrayList<DvrManifestEntry>();
		if (rangeGroup == null || rangeGroup.isEmpty())
			return purged;

		synchronized (this)
		{
			// Iterates over a copy of the group's range list.
			for (DvrManifestEntryRange range : new ArrayList<DvrManifestEntryRange>(rangeGroup.ranges))
			{
				if (range == null || range.isEmpty())
					continue;

				DvrChannelManifest channel = channels.get(range.getType());
				if (channel == null || channel.isEmpty())
					continue;

				// Each channel's purge stops at its range's end index; the removed entries from
				// all channels are returned together in one list.
				purged.addAll(channel.purge(range.getEndIndex()));
			}
		}
		return purged;
	}

	/**
	 * @param withoutEntries true: channel settings only (entries are sent separately)
	 */
	@Override
	public byte[] serialize(boolean withoutEntries)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try
		{
			synchronized (this)
			{
				// Layout: version byte, four int counters, channel count, then per channel an int
				// length and its bytes. With six channels the header is 1 + 16 + 4 = 21 bytes, and
				// each channel adds 4 plus its own length.
				dos.writeByte(SERIALIZE_VERSION);
				dos.writeInt(nextChunkIndex);
				dos.writeInt(nextCodecIndex);
				dos.writeInt(nextMetadataIndex);
				dos.writeInt(nextTimeMapIndex);

				dos.writeInt(channels.size());
				for (DvrChannelManifest channel : channels.values())
				{
					byte[] channelBytes = channel.serialize(withoutEntries);
					dos.writeInt(channelBytes.length);
					dos.write(channelBytes);
				}
			}
			dos.flush();
		}
		catch (Exception e)
		{
			// On an error the bytes written so far are still returned, so the result may be
			// incomplete.
			WMSLoggerFactory.getLogger(logClass).error(String.format("DvrManifestBase.serialize[%s]: %s", contextStr, e.getMessage()), e);
		}
		return baos.toByteArray();
	}

	@Override
	public void deserialize(byte[] data)
	{
		if (data == null || data.length == 0)
			return;

		ByteBuffer buffer = ByteBuffer.wrap(data);
		try
		{
			synchronized (this)
			{
				buffer.get(); // version
				int chunkIndex = buffer.getInt();
				int codecIndex = buffer.getInt();
				int metadataIndex = buffer.getInt();
				int timeMapIndex = buffer.getInt();

				int channelCount = buffer.getInt();
				for (int i = 0; i < channelCount; i++)
				{
					int length = buffer.getInt();
					byte[] channelBytes = new byte[length];
					buffer.get(channelBytes, 0, length);

					// a channel starts with its version byte and its type
					int type = ByteBuffer.wrap(channelBytes, 1, 4).getInt();
					// The type read from the channel's own bytes chooses the channel class, so a
					// 998 blob becomes a DvrTimeMap again before deserialize() fills it.
					DvrChannelManifest channel = createChannel(type);
					channel.deserialize(channelBytes);
					// Replaces the existing channel of that type; channels of types not present in
					// the data keep their current entries.
					channels.put(type, channel);
					for (DvrManifestEntry entry : channel.getRecordedEntries())
						updateNextIndex(entry);
				}

				// Counters never go down: each one ends at the maximum of its current value, the
				// stored value and the indices of the restored entries.
				nextChunkIndex = Math.max(nextChunkIndex, chunkIndex);
				nextCodecIndex = Math.max(nextCodecIndex, codecIndex);
				nextMetadataIndex = Math.max(nextMetadataIndex, metadataIndex);
				nextTimeMapIndex = Math.max(nextTimeMapIndex, timeMapIndex);
			}
		}
		catch (Exception e)
		{
			// If an error occurs partway, the channels already restored stay in place, and the
			// stored counters are not applied.
			WMSLoggerFactory.getLogger(logClass).error(String.format("DvrManifestBase.deserialize[%s]: capacity:%d position:%d: %s", contextStr, buffer.capacity(), buffer.position(), e.getMessage()), e);
		}
	}

	@Override
	public DvrChannelManifest getManifestChannel(int type)
	{
		synchronized (this)
		{
			// Only the map lookup is locked; callers then use the returned channel outside this
			// lock.
			return channels.get(type);
		}
	}

	@Override
	public IDvrTimeMap getTimeMap()
	{
		// Returns null if there is no 998 channel or it is not a time map.
		DvrChannelManifest channel = getManifestChannel(998);
		if (channel instanceof IDvrTimeMap)
			return (IDvrTimeMap) channel;
		return null;
	}

	private final boolean hasEntries(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		// A channel that exists but is empty counts as having no entries.
		return channel != null && !channel.isEmpty();
	}

	@Override
	public boolean hasAudio()
	{
		return hasEntries(8);
	}

	@Override
	public boolean hasVideo()
	{
		return hasEntries(9);
	}

	@Override
	public boolean hasData()
	{
		return hasEntries(18);
	}

	@Override
	public boolean hasOnMetadata()
	{
		return hasEntries(0);
	}

	@Override
	public int getNextChunkIndex()
	{
		return nextChunkIndex;
	}

	@Override
	public int getNextCodecIndex()
	{
		return nextCodecIndex;
	}

	@Override
	public int getNextMetadataIndex()
	{
		return nextMetadataIndex;
	}

	@Override
	public int getNextTimeMapIndex()
	{
		return nextTimeMapIndex;
	}

	/**
	 * @return stop time of the last entry added to the channel, -1 for an unknown type
	 */
	@Override
	public long getDvrTime(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		// Unknown types give -1 here and in getRecordedDuration(); the list getters below give an
		// empty list, and the count getters give 0.
		if (channel == null)
			return -1;
		return channel.getDvrTime();
	}

	@Override
	public long getRecordedDuration(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		if (channel == null)
			return -1;
		return channel.getRecordedDuration();
	}

	@Override
	public DvrManifestEntry getFirstEntry(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		if (channel == null)
			return null;
		return channel.getFirstEntry();
	}

	@Override
	public DvrManifestEntry getLastRecordedEntry(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		if (channel == null)
			return null;
		return channel.getLastRecordedEntry();
	}

	@Override
	public DvrManifestEntry getRecordedEntryByIndex(int type, int index)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		if (channel == null)
			return null;
		return channel.getRecordedEntryByIndex(index);
	}

	@Override
	public DvrManifestEntry getRecordedEntryByTimeKey(int type, long timeKey)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		if (channel == null)
			return null;
		return channel.getRecordedEntryByTimeKey(timeKey);
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntries(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		if (channel == null)
			return new ArrayList<DvrManifestEntry>();
		return channel.getRecordedEntries();
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntries(int type, long startTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		if (channel == null)
			return new ArrayList<DvrManifestEntry>();
		return channel.getRecordedEntries(startTime);
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntries(int type, long startTime, long endTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		if (channel == null)
			return new ArrayList<DvrManifestEntry>();
		return channel.getRecordedEntries(startTime, endTime);
	}

	@Override
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long startTime, int count)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		if (channel == null)
			return new ArrayList<DvrManifestEntry>();
		return channel.getRecordedEntriesWithLimit(startTime, count);
	}

	@Override
	public List<DvrManifestEntry> getLiveEntries(int type, long startTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		if (channel == null)
			return new ArrayList<DvrManifestEntry>();
		return channel.getLiveEntries(startTime);
	}

	@Override
	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long startTime, int count)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		if (channel == null)
			return new ArrayList<DvrManifestEntry>();
		return channel.getLiveEntriesWithLimit(startTime, count);
	}

	@Override
	public int getNumberLiveEntries(int type, long startTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		if (channel == null)
			return 0;
		return channel.getNumberLiveEntries(startTime);
	}

	@Override
	public int getNumberRecordedEntries(int type, long startTime, long endTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		if (channel == null)
			return 0;
		return channel.getNumberRecordedEntries(startTime, endTime);
	}

	@Override
	public long getClosestStartTime(int type, long time)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		// An unknown type leaves the time as given; expandStartTime() and expandEndTime() do the
		// same.
		if (channel == null)
			return time;
		return channel.getClosestStartTime(time);
	}

	@Override
	public long expandStartTime(int type, long time)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		if (channel == null)
			return time;
		return channel.expandStartTime(time);
	}

	@Override
	public long expandEndTime(int type, long time)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		if (channel == null)
			return time;
		return channel.expandEndTime(time);
	}

	/**
	 * @return the codec entry in force at the DVR time (the last one starting at or before it)
	 */
	@Override
	public DvrManifestCodecEntry getCodecEntryForTime(long dvrTime)
	{
		DvrChannelManifest channel = getManifestChannel(999);
		if (channel == null)
			return null;

		// The true flag selects the entry that starts at or before dvrTime, as described above.
		DvrManifestEntry entry = channel.getRecordedEntryStartingBeforeTime(dvrTime, true);
		if (entry instanceof DvrManifestCodecEntry)
			return (DvrManifestCodecEntry) entry;
		return null;
	}

	/**
	 * @return the onMetadata entry in force at the DVR time (the last one starting at or before it)
	 */
	@Override
	public DvrManifestOnMetadataEntry getMetadataEntryForTime(long dvrTime)
	{
		DvrChannelManifest channel = getManifestChannel(0);
		if (channel == null)
			return null;

		DvrManifestEntry entry = channel.getRecordedEntryStartingBeforeTime(dvrTime, true);
		if (entry instanceof DvrManifestOnMetadataEntry)
			return (DvrManifestOnMetadataEntry) entry;
		return null;
	}

	@Override
	public String toString()
	{
		// The counters are read without the lock, so the values shown may be mid-update.
		return String.format("DvrManifestBase[%s]: nextChunkIndex:%d nextCodecIndex:%d nextMetadataIndex:%d nextTimeMapIndex:%d", contextStr, nextChunkIndex, nextCodecIndex, nextMetadataIndex, nextTimeMapIndex);
	}
}
