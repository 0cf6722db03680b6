/*
 * Gives sequential and random access to the samples of one track by reading the track's sample
 * tables: time-to-sample, sync, sample sizes, chunk offsets, sample-to-chunk and composition
 * offsets. The constructor caches those tables in init and then positions the cursor on sample 0;
 * each move calls updateCursor, which fills the shared Cursor with the sample's timecode, file
 * offset, size, description, key flag and composition offset. Time and chunk lookups walk
 * run-length tables, so they keep sparse TreeMap indexes and last-position caches that make
 * forward and nearby access cheap. Getters read the Cursor or convert its timecode by the track
 * timescale.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.wms.mediareader.h264.MediaReaderH264$1;
import com.lanteza.wms.mediareader.h264.hint.QTHintEntries$1;

import java.util.SortedMap;
import java.util.TreeMap;

public class QTMediaCursor implements IQTMediaCursor
{
	/**
	 * Direction codes for findKeySample: KEY_UP takes the key frame before the sample, KEY_DOWN
	 * the one after, and any other value takes the nearer one.
	 */
	public static final int KEY_UP = 1;
	public static final int KEY_DOWN = 2;
	public static final int KEY_CLOSESTS = 3;
	/**
	 * Sync table entries are 1-based sample numbers, while this class counts samples from 0, so
	 * this is added or subtracted at each conversion.
	 */
	public static final int KEYOFFSET = 1;

	/**
	 * Cursor types choose how much updateCursor fills in: FULL fills everything, SIZES fills
	 * location, size and description only, and TIMECODES fills time, key flag and composition
	 * offset.
	 */
	public static final int TYPE_FULL = 0;
	public static final int TYPE_SIZES = 1;
	public static final int TYPE_TIMECODES = 2;

	/**
	 * A time-to-sample entry index that is a multiple of this value (or of timeIndexInterval) gets
	 * an entry in the time indexes; chunk-map entry indexes that are multiples of CHUNKINDEXFREQ
	 * get an entry in chunkIndex.
	 */
	public static final int SAMPLEINDEXFREQ = 128;
	public static final int CHUNKINDEXFREQ = 128;

	// Inputs
	private QTAtomtrak atom = null;
	/**
	 * Positive when every sample has the same size; then sampleSizes is not read for sizes or
	 * offsets.
	 */
	private long constSampleSize = 0L;

	private IFastIntBuffer timeToSample = null;
	private long timeToSampleEntries = 0L;
	/**
	 * Set only when the time-to-sample table has exactly one entry, letting time and sample
	 * convert by a single multiply or divide; otherwise it stays -1.
	 */
	private int constDuration = -1;


	private IFastLongBuffer syncSamples = null;

	private IFastIntBuffer sampleSizes = null;

	private IFastLongBuffer chunkOffsets = null;
	private IFastIntBuffer sampleToChunk = null;

	private IFastIntBuffer cttsValues = null;
	private long cttsEntries = 0L;

	private long timescale = 0L;

	// Outputs
	private long totalSamples = 0L;
	private long sampleDescCount = 0L;

	// indexes
	private TreeMap<Long, TimeToSampleIndex> timeIndexBySample = new TreeMap<Long, TimeToSampleIndex>();
	/**
	 * Both maps hold the same TimeToSampleIndex objects, keyed by first sample and by start time,
	 * so a lookup in either direction can resume mid-table instead of walking from entry 0.
	 */
	private TreeMap<Long, TimeToSampleIndex> timeIndexByTime = new TreeMap<Long, TimeToSampleIndex>();
	/**
	 * Keyed by the first sample of a sample-to-chunk entry, so findChunkInfo can start at the
	 * nearest indexed entry at or before the sample.
	 */
	private TreeMap<Long, SampleToChunkIndex> chunkIndex = new TreeMap<Long, SampleToChunkIndex>();

	// time cache
	private long cachedSample = -1;
	private long cachedTime = -1;
	/**
	 * Last time-to-sample entry matched by sampleToTimecode; -1 means no usable cache.
	 */
	private int cachedIndex = -1;

	// chunk cache
	private long chunkRangeStart = -1;
	private long chunkRangeEnd = -1;
	private int chunkRangeSamples = -1;
	private int chunkRangeDesc = -1;
	/**
	 * Last sample-to-chunk run found, as [chunkRangeStart, chunkRangeEnd) with its samples per
	 * chunk, description and first chunk, so samples inside it map to a chunk with one division.
	 */
	private int chunkRangeFirstChunk = -1;

	private int cachedChunkIdx = -1;
	private long cachedChunkSample = -1;
	/**
	 * Start of the last matched sample-to-chunk entry, reused when the next lookup is at or after
	 * it.
	 */
	private int cachedChunkNum = -1;

	private int cttsIndex = -1;
	/**
	 * Last matched composition-offset entry and its first sample, letting forward lookups skip
	 * earlier entries.
	 */
	private long cttsSample = -1;

	private int lastChunk = -1;
	private int lastSampleInChunk = -1;
	private int lastChunkSize = -1;
	/**
	 * Offset and size of the last sample placed by getChunkOffsetAndSize, so the next sample in
	 * the same chunk is located by one addition.
	 */
	private long lastChunkOffset = -1;

	private int cursorType = TYPE_FULL;
	private boolean uniformSampleDesc = false;
	private int uniformSampleDescValue = -1;

	private boolean buildTimeIndex = true;
	/**
	 * Entry spacing for the time indexes; init sets it to the table length, or to the buffer's
	 * itemsPerChunk when that is smaller.
	 */
	private int timeIndexInterval = 0;

	protected Cursor current = new Cursor();

	/**
	 * init must run before moveToSample because moving reads the cached tables; moveToSample(0)
	 * does nothing on a track with no samples.
	 */
	public QTMediaCursor(QTAtomtrak atom)
	{
		super();
		this.atom = atom;
		this.init();
		this.moveToSample(0);
	}

	/**
	 * Reads the tables from stbl under the track's media information and works out totalSamples.
	 * The sample count comes from the sizes table when sizes vary; otherwise it is summed from the
	 * time-to-sample counts, and in that case the time indexes are built in the same pass and lazy
	 * index building is switched off.
	 */
	private final void init()
	{
		// Cache the parts of the sample table that are used at runtime
		QTAtomstbl stblAtom = atom.getMdiaAtom().getMinfAtom().getStblAtom();

		constSampleSize = stblAtom.getSampleSize();

		timeToSample = stblAtom.getTimeToSample();
		timeToSampleEntries = (timeToSample == null ? 0 : timeToSample.length());

		if (timeToSampleEntries == 1)
		{
			constDuration = timeToSample.get(0, 1);
		}

		syncSamples = stblAtom.getSyncSamples();

		sampleToChunk = stblAtom.getSampleToChunk();

		sampleSizes = stblAtom.getSampleSizes();

		chunkOffsets = stblAtom.getChunkOffsets();

		timescale = atom.getMdiaAtom().getTimescale();

		cttsValues = stblAtom.getCttsValues();
		cttsEntries = (cttsValues == null ? 0 : cttsValues.length());

		sampleDescCount = stblAtom.getSampleDescriptionCount();

		totalSamples = 0;

		buildTimeIndex = true;
		timeIndexInterval = (int) timeToSampleEntries;
		if (timeToSample != null && timeToSample.itemsPerChunk() < timeToSampleEntries)
			timeIndexInterval = timeToSample.itemsPerChunk();

		if (constSampleSize <= 0 && sampleSizes != null)
			totalSamples = sampleSizes.length();

		// no sample sizes: count the samples from the time to sample table and index it on the way
		if (timeToSample != null && totalSamples <= 0)
		{
			long time = 0;
			for (int i = 0; i < timeToSampleEntries; i++)
			{
				int count = timeToSample.get(i, 0);
				int tdelta = timeToSample.get(i, 1);
				// Index points fall on entry i where i is a multiple of timeIndexInterval or of
				// 128; each records the entry index, the time reached and the samples counted
				// before that entry.
				if (i > 0 && ((i % timeIndexInterval == 0) || (i % SAMPLEINDEXFREQ == 0)))
				{
					TimeToSampleIndex index = new TimeToSampleIndex(i, time, totalSamples);
					this.timeIndexBySample.put(totalSamples, index);
					this.timeIndexByTime.put(time, index);
				}
				totalSamples += count;
				time += count * tdelta;
			}
			buildTimeIndex = false;
		}

		if (chunkOffsets != null && sampleToChunk != null)
		{
			int length = sampleToChunk.length();

			// one sample per chunk
			if (length > 0 && totalSamples == chunkOffsets.length())
			{
				// are all values the same in the map? no need to iterate to find which map
				if (sampleToChunk.get(0, 2) == sampleToChunk.get(length - 1, 2))
				{
					this.uniformSampleDescValue = sampleToChunk.get(0, 2);
					this.uniformSampleDesc = true;
				}
			}
		}
	}

	/**
	 * Returns a bit rate in bits per second from summed sample bytes over elapsed milliseconds.
	 * When overAtSample + 1000 reaches totalSamples the whole track is measured; otherwise the
	 * window runs from sample 1000 to 1000 + overAtSample. Example: 500000 bytes over 4000 ms
	 * gives 500000 * 8 * 1000 / 4000 = 1000000. Any exception, and zero bytes or zero time, give
	 * 0.
	 */
	public int getTrackBiterate(final long overAtSample)
	{
		int retval = 0;

		try
		{
			long startSample = 0;
			long samplecount = overAtSample;
			long endSample;
			long bytecount;
			long time;

			if (samplecount + 1000 >= totalSamples)
			{
				samplecount = totalSamples;
				endSample = samplecount - 1;
			}
			else
			{
				startSample = 1000;
				endSample = startSample + samplecount;
			}

			if (samplecount > 0)
			{
				bytecount = 0;
				if (constSampleSize > 0)
					bytecount = constSampleSize * samplecount;
				else if (sampleSizes != null)
				{
					for (long idx = startSample; idx <= endSample; idx++)
						bytecount += sampleSizes.get((int) idx);
				}

				time = Math.round((this.sampleToTimecode(endSample) - this.sampleToTimecode(startSample)) * 1000.0 / timescale);

				if (bytecount > 0 && time > 0)
					retval = (int) (bytecount * 8 * 1000 / time);
			}
		}
		catch (Exception e)
		{
		}

		return retval;
	}

	/**
	 * With a constant size the first element is size times totalSamples; otherwise both values
	 * come from the sizes buffer's sum-and-peak call. Returns null when neither size source
	 * exists.
	 */
	public long[] getTotalTrackSizeAndPeakSize(int streamId)
	{
		long[] retval = null;

		// total sample size
		if (constSampleSize > 0)
		{
			retval = new long[2];
			retval[0] = constSampleSize * totalSamples;
			retval[1] = constSampleSize * streamId;
		}
		else if (sampleSizes != null)
		{
			retval = sampleSizes.getIntSumAndPeak(streamId);
		}

		return retval;
	}

	public long getTotalTrackSize()
	{
		long retval = 0;

		if (constSampleSize > 0)
			retval = constSampleSize * totalSamples;
		else if (sampleSizes != null)
			retval = sampleSizes.getIntSum();

		return retval;
	}

	/**
	 * Sync table values are 1-based, hence the +1 before the binary search; with no sync table
	 * every sample is treated as a key frame.
	 */
	private final boolean isSyncSample(final long sample)
	{
		boolean retval = false;

		try
		{
			if (syncSamples != null)
			{
				retval = syncSamples.binarySearch(sample + 1) >= 0;
			}
			else
				retval = true;
		}
		catch (Exception e)
		{

		}

		return retval;
	}

	public int getCTTS()
	{
		int retval = 0;

		try
		{
			retval = current.ctts;
		}
		catch (Exception e)
		{

		}

		return retval;
	}

	/**
	 * Both ends are rounded to milliseconds separately so that time plus offset agrees with
	 * getTimeMillis. Example: timescale 90000, timecode 3000, ctts 3000 gives t1 = 33 and t2 = 67,
	 * so 34 rather than 33.
	 */
	public int getCTTSMillis()
	{
		int retval = 0;

		try
		{
			// composition offset, in milliseconds
			long t1 = Math.round(current.timecode * 1000.0 / timescale);
			long t2 = Math.round((current.timecode + current.ctts) * 1000.0 / timescale);
			retval = (int) (t2 - t1);
		}
		catch (Exception e)
		{

		}

		return retval;
	}

	public long getTimeMillis()
	{
		long retval = 0;

		try
		{
			retval = Math.round(current.timecode * 1000.0 / timescale);
		}
		catch (Exception e)
		{

		}

		return retval;
	}

	/**
	 * Timecode in units of 10,000,000 per second, truncated by integer division; a zero timescale
	 * throws inside the try and yields 0.
	 */
	public long getTimeSL()
	{
		long retval = 0;

		try
		{
			retval = current.timecode * 10000000l / timescale;
		}
		catch (Exception e)
		{

		}

		return retval;
	}

	public long getTimeScaled(final int factor)
	{
		long retval = 0;

		try
		{
			// The product timecode * factor is taken in long before the cast to double.
			retval = Math.round((double) (current.timecode * factor) / timescale);
		}
		catch (Exception e)
		{

		}

		return retval;
	}

	public long timeMillisToTimecode(final long time)
	{
		long retval = 0;

		try
		{
			retval = Math.round((double) time * timescale / 1000.0);
		}
		catch (Exception e)
		{

		}

		return retval;
	}

	public long timecodeToTimeMillis(final long timecode)
	{
		long retval = 0;

		try
		{
			retval = Math.round(timecode * 1000.0 / timescale);
		}
		catch (Exception e)
		{

		}

		return retval;
	}

	public long timecodeToTimeSL(final long timecode)
	{
		long retval = 0;

		try
		{
			retval = timecode * 10000000l / timescale;
		}
		catch (Exception e)
		{

		}

		return retval;
	}

	public long timecodeToTimeSL()
	{
		long retval = 0;

		try
		{
			retval = getTimeScaled(10000000);
		}
		catch (Exception e)
		{

		}

		return retval;
	}

	public int getKeyFrameCount()
	{
		int retval = 0;

		try
		{
			if (syncSamples == null)
				retval = 0;
			else
				retval = syncSamples.length();
		}
		catch (Exception e)
		{

		}

		return retval;
	}

	/**
	 * Converts the 1-based table value to a 0-based sample; returns -1 with no sync table and 0
	 * when idx is out of range and the buffer throws.
	 */
	public long getKeyFrameSample(final int idx)
	{
		long retval = 0;

		try
		{
			if (syncSamples == null)
				retval = -1;
			else
				retval = syncSamples.get(idx) - KEYOFFSET;
		}
		catch (Exception e)
		{

		}

		return retval;
	}

	/**
	 * Returns the sample itself when it is a key frame or when there is no sync table. Example:
	 * key frames at 0, 30 and 60 (stored 1, 31, 61) and sample 40 give insertion point 2; KEY_UP
	 * returns 30, KEY_DOWN 60, and nearest returns 30 since 10 <= 20. Before the first key frame 0
	 * is returned, and after the last key frame the last key frame is returned.
	 */
	public long findKeySample(final long sample, final int direction)
	{
		long retval = sample;

		// The sync table lists only the key frames. No sync map means all are keys.
		if (syncSamples == null)
			return retval;

		// not a key frame itself: pick a neighbouring key frame
		int insertionPoint = syncSamples.binarySearch(sample + KEYOFFSET);
		if (insertionPoint < 0)
		{
			int size = syncSamples.length();
			insertionPoint = -insertionPoint - 1;
			if (insertionPoint == 0)
				retval = 0;
			else if (insertionPoint >= size)
				retval = syncSamples.get(size - 1) - KEYOFFSET;
			else
			{
				if (direction == KEY_UP)
					retval = syncSamples.get(insertionPoint - 1) - KEYOFFSET;
				else if (direction == KEY_DOWN)
					retval = syncSamples.get(insertionPoint) - KEYOFFSET;
				else
				{
					long up = syncSamples.get(insertionPoint - 1) - KEYOFFSET;
					long down = syncSamples.get(insertionPoint) - KEYOFFSET;
					long dup = Math.abs(sample - up);
					long ddown = Math.abs(sample - down);
					if (dup <= ddown)
						retval = up;
					else
						retval = down;
				}
			}
		}

		return retval;
	}

	/**
	 * Composition-offset entries are (sample count, offset) runs. The walk adds counts until the
	 * sample falls inside a run, starting from the cached run when the sample is at or past it.
	 * Example: runs (2, 100),(3, 200) and sample 3 give 200. A sample past every run returns 0 and
	 * leaves the cache unchanged.
	 */
	public int sampleToCTTS(final long sample)
	{
		int retval = 0;

		try
		{
			if (cttsEntries > 0)
			{
				long stepTime = 0;
				long time = 0;

				// resume from the last matched entry when possible
				int idx = 0;
				if (cttsSample != -1 && sample >= cttsSample)
				{
					idx = cttsIndex;
					time = cttsSample;
				}
				for (; idx < cttsEntries; idx++)
				{
					stepTime = cttsValues.get(idx, 0);
					if (sample < (time + stepTime))
					{
						retval = cttsValues.get(idx, 1);
						cttsIndex = idx;
						cttsSample = time;
						break;
					}
					time += stepTime;
				}
			}
		}
		catch (Exception e)
		{

		}

		return retval;
	}

	/**
	 * Sample 0 and negative samples return 0. Example with entries (10 samples, delta 100),(5,
	 * 200): sample 12 skips the first entry to count 10 and time 1000, then returns 1000 + 2 * 200
	 * = 1400. A sample past the table returns the total duration.
	 */
	public long sampleToTimecode(final long sample)
	{
		long retval = 0;

		if (sample > 0)
		{
			if (timeToSampleEntries == 1)
			{
				retval = sample * constDuration;
			}
			else
			{
				// get a good starting position
				long time = 0;
				long count = 0;
				int idx = 0;

				if (cachedIndex >= 0)
				{
					// The cached entry is used only when the sample is at or after it and fewer
					// than 200 samples beyond, since the crawl from it is linear.
					if (sample < cachedSample || (sample - cachedSample) >= 200)
						cachedIndex = -1;
					else
					{
						time = cachedTime;
						count = cachedSample;
						idx = cachedIndex;
					}
				}

				if (cachedIndex < 0)
				{
					// headMap(sample + 1) holds keys up to and including sample, so lastKey is the
					// nearest index point at or before it.
					SortedMap<Long, TimeToSampleIndex> index = timeIndexBySample.headMap(sample + 1l);
					if (index.size() > 0)
					{
						TimeToSampleIndex tindex = index.get(index.lastKey());
						count = tindex.sample;
						idx = tindex.index;
						time = tindex.duration;
					}
				}

				// crawl it
				cachedIndex = -1;
				for (; idx < timeToSampleEntries; idx++)
				{
					int scount = timeToSample.get(idx, 0);
					int tdelta = timeToSample.get(idx, 1);
					// Fills in index points lazily on the first crawl past them, when init did not
					// build them.
					if (buildTimeIndex && idx > 0 && ((idx % timeIndexInterval == 0) || (idx % SAMPLEINDEXFREQ == 0)))
						if (!timeIndexBySample.containsKey(count))
						{
							TimeToSampleIndex index = new TimeToSampleIndex(idx, time, count);
							this.timeIndexBySample.put(count, index);
							this.timeIndexByTime.put(time, index);
						}
					if (sample < (count + scount))
					{
						cachedSample = count;
						cachedTime = time;
						cachedIndex = idx;
						return time + ((sample - count) * tdelta);
					}
					count += scount;
					time += (long) scount * tdelta;
				}
				return time;
			}
		}

		return retval;
	}

	/**
	 * Inverse of sampleToTimecode, returning the sample whose span contains the timecode.
	 * Non-positive timecodes, and any exception such as a zero delta, give 0.
	 */
	public long timecodeToSample(final long timecode)
	{
		long retval = 0;

		try
		{
			if (timecode > 0)
			{
				if (timeToSampleEntries == 1)
				{
					if (this.constDuration > 0)
						retval = (timecode * 2 + this.constDuration) / (this.constDuration << 1);
				}
				else
				{
					// get a good starting position
					long time = 0;
					long count = 0;
					int idx = 0;

					// headMap(timecode) holds only index points that start strictly before the
					// timecode.
					SortedMap<Long, TimeToSampleIndex> index = timeIndexByTime.headMap(timecode);
					if (index.size() > 0)
					{
						TimeToSampleIndex tindex = index.get(index.lastKey());
						count = tindex.sample;
						idx = tindex.index;
						time = tindex.duration;
					}

					// crawl it
					for (; idx < timeToSampleEntries; idx++)
					{
						int scount = timeToSample.get(idx, 0);
						int tdelta = timeToSample.get(idx, 1);
						if (buildTimeIndex && idx > 0 && ((idx % timeIndexInterval == 0) || (idx % SAMPLEINDEXFREQ == 0)))
							if (!timeIndexBySample.containsKey(count))
							{
								TimeToSampleIndex tindex = new TimeToSampleIndex(idx, time, count);
								this.timeIndexBySample.put(count, tindex);
								this.timeIndexByTime.put(time, tindex);
							}
						if (timecode < time + ((long) scount * tdelta))
						{
							// Truncates within the entry: with count 10, time 1000, delta 200 and
							// timecode 1450 this returns 10 + 450 / 200 = 12.
							return count + ((timecode - time) / tdelta);
						}
						count += scount;
						time += (long) scount * tdelta;
					}
					retval = count;
				}
			}
		}
		catch (Exception e)
		{

		}

		return retval;
	}

	/**
	 * chunkInfo is [chunk, sample in chunk, description] from findChunkInfo, with chunk 0-based;
	 * returns [file offset, size]. With a constant size the offset is chunk offset plus size times
	 * position.
	 */
	private final long[] getChunkOffsetAndSize(final long sample, final int[] chunkInfo)
	{
		long offset = 0L;
		long size = 0L;

		if (constSampleSize > 0)
		{
			size = constSampleSize;
			offset = chunkOffsets.get(chunkInfo[0]) + constSampleSize * chunkInfo[1];
		}
		else if (sampleSizes != null)
		{
			// Same sample as the previous call: reuse its result.
			if (lastChunk == chunkInfo[0] && chunkInfo[1] == lastSampleInChunk && lastChunkSize > 0)
			{
				offset = lastChunkOffset;
				size = lastChunkSize;
			}
			else if (lastChunk == chunkInfo[0] && chunkInfo[1] > 0 && lastSampleInChunk == chunkInfo[1] - 1 && lastChunkSize > 0)
			{
				offset = lastChunkOffset + lastChunkSize;
				size = (sample >= 0 && sample < sampleSizes.length()) ? sampleSizes.get((int) sample) : 0;
			}
			else
			{
				// Otherwise add the sizes of the samples before it in the chunk. Example: chunk
				// offset 5000, sample 10 at position 2, samples 8 and 9 sized 100 and 200 give
				// offset 5300.
				offset = chunkOffsets.get(chunkInfo[0]);

				int sstart = (int) (sample - chunkInfo[1]);
				for (int i = 0; i < chunkInfo[1]; i++)
				{
					offset += sampleSizes.get(sstart + i);
				}

				size = (sample >= 0 && sample < sampleSizes.length()) ? sampleSizes.get((int) sample) : 0;
			}

			lastChunk = chunkInfo[0];
			lastSampleInChunk = chunkInfo[1];
			lastChunkSize = (int) size;
			lastChunkOffset = offset;
		}

		long[] retval = new long[2];
		retval[0] = offset;
		retval[1] = size;

		return retval;
	}

	/**
	 * Returns [chunk, sample in chunk, description] by walking sample-to-chunk entries of (first
	 * chunk, samples per chunk, description). Example: entries (1, 4, d),(3, 2, d) and sample 9:
	 * the first entry spans 2 chunks of 4, so the walk reaches sample 8 at chunk 2; the last entry
	 * runs to the end, giving chunk 2 + 1 / 2 = 2 and position 1.
	 */
	private final int[] findChunkInfo(final long sample)
	{
		int chunk = 0;
		int sampleInChunk = 0;
		int desc = 0;

		// 3 ranges
		// - this is within the previous range used so quick find the data based on the input sample
		// - new range where we know the real range values we are correct within since we were just here and have already done all the work
		// - searching the chunk mapping to extract data

		if (sample < this.chunkRangeStart || sample >= this.chunkRangeEnd)
		{
			// range miss, we have to start from scratch
			long curSample = 0;
			int curChunk = 0;

			// have a good starting point?
			int idx = 0;
			// Resume from the last matched entry when the sample is not before it; a sparse index
			// point further on replaces it.
			if (cachedChunkIdx >= 0 && sample >= cachedChunkSample)
			{
				idx = cachedChunkIdx;
				curSample = cachedChunkSample;
				curChunk = cachedChunkNum;
			}

			this.cachedChunkIdx = -1;
			SortedMap<Long, SampleToChunkIndex> index = chunkIndex.headMap(new Long(sample));
			if (index != null && index.size() > 0)
			{
				SampleToChunkIndex cindex = index.get(index.lastKey());
				if (cindex.index > idx)
				{
					idx = cindex.index;
					curSample = cindex.sample;
					curChunk = cindex.chunk;
				}
			}

			for (; idx < this.sampleToChunk.length(); idx++)
			{
				int samplesPerChunk = this.sampleToChunk.get(idx, 1);

				int consecutiveChunks = 0;
				// the last entry has no following entry and runs to the end of the table
				if (idx < this.sampleToChunk.length() - 1)
				{
					int thisFirstChunk = this.sampleToChunk.get(idx, 0);
					int nextFirstChunk = this.sampleToChunk.get(idx + 1, 0);
					consecutiveChunks = nextFirstChunk - thisFirstChunk;
				}

				// Records the entry's first sample and chunk every CHUNKINDEXFREQ entries, once
				// per key.
				if (idx % CHUNKINDEXFREQ == 0)
				{
					Long skey = new Long(curSample);
					if (!this.chunkIndex.containsKey(skey))
					{
						SampleToChunkIndex msci = new SampleToChunkIndex();
						msci.index = idx;
						msci.sample = curSample;
						msci.chunk = curChunk;

						this.chunkIndex.put(skey, msci);
					}
				}

				// an entry without samples holds no data to map, move past its chunks
				if (samplesPerChunk <= 0)
				{
					curChunk += consecutiveChunks;
					continue;
				}

				if (consecutiveChunks == 0)
				{
					// this is for overflow if reading right to the end of the table and capture here
					desc = this.sampleToChunk.get(idx, 2);

					// cache this range
					this.chunkRangeStart = curSample;
					this.chunkRangeEnd = curSample + (consecutiveChunks * samplesPerChunk);
					this.chunkRangeSamples = samplesPerChunk;
					this.chunkRangeDesc = desc;
					this.chunkRangeFirstChunk = curChunk;

					// chunk is counted from 0, which matches the 0-based lookups in chunkOffsets.
					chunk = (int) (curChunk + ((sample - curSample) / samplesPerChunk));
					sampleInChunk = (int) ((sample - curSample) % samplesPerChunk);
					desc = this.chunkRangeDesc;
					break;
				}

				// this sample is in the range so send it on out - both the sample to chunk map and this range are correct
				if (sample < (curSample + (consecutiveChunks * samplesPerChunk)))
				{
					desc = this.sampleToChunk.get(idx, 2);

					// cache this range
					this.chunkRangeStart = curSample;
					this.chunkRangeEnd = curSample + (consecutiveChunks * samplesPerChunk);
					this.chunkRangeSamples = samplesPerChunk;
					this.chunkRangeDesc = desc;
					this.chunkRangeFirstChunk = curChunk;

					this.cachedChunkIdx = idx;
					this.cachedChunkSample = curSample;
					this.cachedChunkNum = curChunk;

					chunk = (int) (curChunk + ((sample - curSample) / samplesPerChunk));
					sampleInChunk = (int) ((sample - curSample) % samplesPerChunk);
					desc = this.chunkRangeDesc;
					break;
				}

				// not in there, move to the next chunk
				curSample += consecutiveChunks * samplesPerChunk;
				curChunk += consecutiveChunks;
			}
		}
		else
		{
			// Range hit: the chunk and position come from the cached run with one division and one
			// remainder.
			chunk = (int) (chunkRangeFirstChunk + ((sample - this.chunkRangeStart) / this.chunkRangeSamples));
			sampleInChunk = (int) ((sample - this.chunkRangeStart) % this.chunkRangeSamples);
			desc = this.chunkRangeDesc;
		}

		int[] retval = new int[3];
		retval[0] = chunk;
		retval[1] = sampleInChunk;
		retval[2] = desc;

		return retval;
	}

	public long getAudioTime()
	{
		long retval = 0;

		try
		{
			retval = current.timecode * 8000l * 4 / timescale;
		}
		catch (Exception e)
		{

		}

		return retval;
	}

	/**
	 * Example: timescale 48000 and timecode 48000 give 90000.
	 */
	public long get90HzTime()
	{
		long retval = 0;

		try
		{
			// time on a 90 kHz clock
			retval = Math.round(current.timecode * 90000.0 / timescale);
		}
		catch (Exception e)
		{

		}

		return retval;
	}

	public double getSeekPoint()
	{
		double retval = 0.0;

		try
		{
			retval = current.timecode * 1.0 / timescale;
		}
		catch (Exception e)
		{

		}

		return retval;
	}

	public long getFileLoc()
	{
		long retval = 0;

		try
		{
			retval = current.fileLoc;
		}
		catch (Exception e)
		{

		}

		return retval;
	}

	public long getSample()
	{
		long retval = 0;

		try
		{
			retval = current.sample;
		}
		catch (Exception e)
		{

		}

		return retval;
	}

	/**
	 * A filled description is 1-based and is returned minus one. When the cursor type leaves it
	 * unset, a single description gives 0, a uniform table gives the stored value, and otherwise
	 * the chunk map is searched for the current sample.
	 */
	public long getSampleDesc()
	{
		long retval = 0;

		try
		{
			if (current.sampleDesc >= 1)
				retval = current.sampleDesc - 1;
			else
			{
				// sample description not filled in by the cursor type
				if (this.sampleDescCount <= 1)
					retval = 0;
				else if (this.uniformSampleDesc)
					retval = this.uniformSampleDescValue;
				else
				{
					int[] chunkInfo = findChunkInfo(current.sample);
					retval = chunkInfo[2] - 1;
				}
			}
		}
		catch (Exception e)
		{

		}

		return retval;
	}

	public boolean isKeyFrame()
	{
		boolean retval = false;

		try
		{
			retval = current.isKeyFrame;
		}
		catch (Exception e)
		{

		}

		return retval;
	}

	public long getSize()
	{
		long retval = 0;

		try
		{
			retval = current.sampleSize;
		}
		catch (Exception e)
		{

		}

		return retval;
	}

	/**
	 * Fields that a cursor type does not set keep the values from the previous sample.
	 */
	private final void updateCursor(Cursor cursor)
	{
		int[] chunkInfo;
		long[] chunkLocationInfo;

		switch (cursorType)
		{
			case TYPE_TIMECODES:
				current.timecode = sampleToTimecode(current.sample);

				if (uniformSampleDesc)
				{
					current.fileLoc = (current.sample >= 0 && current.sample < chunkOffsets.length()) ? chunkOffsets.get((int) current.sample) : 0;
					current.sampleDesc = -1;
				}
				else
				{
					// The result is not used here; the call leaves the chunk range caches
					// positioned on this sample.
					findChunkInfo(current.sample);
					current.sampleDesc = -1;
				}

				current.isKeyFrame = isSyncSample(current.sample);
				current.ctts = sampleToCTTS(current.sample);
				break;

			case TYPE_SIZES:
				if (uniformSampleDesc)
				{
					// one sample per chunk
					current.fileLoc = (current.sample >= 0 && current.sample < chunkOffsets.length()) ? chunkOffsets.get((int) current.sample) : 0;
					current.sampleDesc = uniformSampleDescValue;
					current.sampleSize = (constSampleSize > 0) ? constSampleSize : ((sampleSizes == null) ? 0 : sampleSizes.get((int) current.sample));
				}
				else
				{
					chunkInfo = findChunkInfo(current.sample);
					chunkLocationInfo = getChunkOffsetAndSize(current.sample, chunkInfo);
					current.fileLoc = chunkLocationInfo[0];
					current.sampleSize = chunkLocationInfo[1];
					current.sampleDesc = chunkInfo[2];
				}
				break;

			case TYPE_FULL:
				current.timecode = sampleToTimecode(current.sample);

				if (uniformSampleDesc)
				{
					// one sample per chunk
					current.fileLoc = (current.sample >= 0 && current.sample < chunkOffsets.length()) ? chunkOffsets.get((int) current.sample) : 0;
					current.sampleDesc = uniformSampleDescValue;
					current.sampleSize = (constSampleSize > 0) ? constSampleSize : ((sampleSizes == null) ? 0 : sampleSizes.get((int) current.sample));
				}
				else
				{
					chunkInfo = findChunkInfo(current.sample);
					chunkLocationInfo = getChunkOffsetAndSize(current.sample, chunkInfo);
					current.fileLoc = chunkLocationInfo[0];
					current.sampleSize = chunkLocationInfo[1];
					current.sampleDesc = chunkInfo[2];
				}

				current.isKeyFrame = isSyncSample(current.sample);
				current.ctts = sampleToCTTS(current.sample);
				break;
		}
	}

	public void setCursorType(final int newType)
	{
		try
		{
			this.cursorType = newType;
		}
		catch (Exception e)
		{

		}
	}

	public boolean isSampleValid(final long sample)
	{
		boolean retval = false;
		try
		{
			retval = (sample >= 0 && sample < totalSamples);
		}
		catch (Exception e)
		{

		}
		return retval;
	}

	/**
	 * Out-of-range samples leave the cursor unchanged and return false.
	 */
	public boolean moveToSample(final long newSample)
	{
		boolean retval = false;

		if (isSampleValid(newSample))
		{
			current.sample = newSample;
			this.updateCursor(current);
			retval = true;
		}

		return retval;
	}

	/**
	 * Returns false without moving when already at sample 0; moveNextSample does the same at the
	 * last sample.
	 */
	public boolean movePrevSample()
	{
		boolean beenThere = true;
		if (current.sample <= 0)
			beenThere = false;
		else
		{
			current.sample--;
			this.updateCursor(current);
		}
		return beenThere;
	}

	public boolean moveNextSample()
	{
		boolean beenThere = true;
		if (current.sample >= totalSamples - 1)
			beenThere = false;
		else
		{
			current.sample++;
			this.updateCursor(current);
		}
		return beenThere;
	}

	public long getSampleCount()
	{
		return totalSamples;
	}

	public long[] getKeyFrameTimecodes()
	{
		long[] retval = null;

		try
		{
			if (syncSamples != null)
			{
				int size = syncSamples.length();
				retval = new long[size];

				for (int i = 0; i < size; i++)
					retval[i] = sampleToTimecode(syncSamples.get(i));
			}
		}
		catch (Exception e)
		{

		}

		return retval;
	}

	public long[] getKeyFrameTimesMillis()
	{
		long[] retval = null;

		if (syncSamples != null)
		{
			int size = syncSamples.length();
			retval = new long[size];

			for (int i = 0; i < size; i++)
				retval[i] = Math.round(sampleToTimecode(syncSamples.get(i)) * 1000.0 / timescale);
		}

		return retval;
	}

	public long getTimescale()
	{
		return timescale;
	}

	/**
	 * Drops the tables and resets the chunk, composition and offset caches; the cursor is not
	 * meant for use afterwards, since later conversions divide by the zeroed timescale.
	 */
	public void close()
	{
		try
		{
			atom = null;

			constSampleSize = 0L;

			timeToSample = null;
			timeToSampleEntries = 0L;
			constDuration = -1;

			syncSamples = null;

			sampleSizes = null;

			chunkOffsets = null;
			sampleToChunk = null;

			cttsValues = null;
			cttsEntries = 0L;

			timescale = 0L;
			totalSamples = 0L;

			chunkRangeStart = -1;
			chunkRangeEnd = -1;
			chunkRangeSamples = -1;
			chunkRangeDesc = -1;
			chunkRangeFirstChunk = -1;

			cttsIndex = -1;
			cttsSample = -1;

			lastChunk = -1;
			lastSampleInChunk = -1;
			lastChunkSize = -1;
			lastChunkOffset = -1;
		}
		catch (Exception e)
		{

		}
	}

	/**
	 * The current sample's decoded state, filled in by updateCursor and read by the getters.
	 */
	class Cursor
	{

		public long sample;
		public long timecode;
		public long fileLoc;
		public boolean isKeyFrame;
		public int ctts;
		public long sampleSize;
		public long sampleDesc;

		public Cursor()
		{

			this.sample = 0;
			this.timecode = 0;

			this.fileLoc = 0;
			this.isKeyFrame = false;
			this.sampleDesc = 0;

		}

		/**
		 * Joins sample, timecode, file offset and key flag with text pieces obtained from helper
		 * calls; returns null if building the text throws.
		 */
		@Override
		public String toString()
		{
			try
			{
				int seed0 = QTHintEntries$1.subSequence();
				String text0 = QTHintEntries$1.subSequence(49 * 29, seed0 * 5 % seed0 == 0 ? "" : QTHintEntries$1.subSequence(58, ""));
				int seed1 = QTHintEntries$1.subSequence();
				String text1 = QTHintEntries$1.subSequence(9 * 53, seed1 * 5 % seed1 != 0 ? MediaReaderH264$1.regionMatches("", 117) : "");
				int seed2 = QTHintEntries$1.subSequence();
				String text2 = QTHintEntries$1.subSequence(25 * 29, seed2 * 3 % seed2 == 0 ? "" : QTHintEntries$1.subSequence(115, ""));
				int seed3 = QTHintEntries$1.subSequence();
				return text0 + this.sample + text1 + this.timecode + text2 + this.fileLoc + QTHintEntries$1.subSequence(55 * 19, seed3 * 2 % seed3 != 0 ? MediaReaderH264$1.regionMatches("", 51) : "") + this.isKeyFrame;
			}
			catch (Exception e)
			{
				return null;
			}
		}

	}

	/**
	 * One time index point: the time-to-sample entry index, the time at the start of that entry
	 * (held in duration) and the samples before it.
	 */
	class TimeToSampleIndex
	{

		public int index = -1;
		public long duration = -1;
		public long sample = -1;

		public TimeToSampleIndex(int index, long duration, long sample)
		{
			this.index = index;
			this.duration = duration;
			this.sample = sample;
		}

	}

	/**
	 * One chunk index point: the sample-to-chunk entry index, its first sample and its 0-based
	 * first chunk.
	 */
	class SampleToChunkIndex
	{
		int index = 0;
		long sample = 0;
		int chunk = 0;
	}

}
