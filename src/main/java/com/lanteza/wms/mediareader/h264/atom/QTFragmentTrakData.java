package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongDirect;

/**
 * The samples one track gets from the movie fragments (trun boxes) of a fragmented MP4 file,
 * collected as sample tables: time to sample and composition offset runs, sample sizes, sync
 * samples (1 based), chunks (one per run) and chunk file offsets. setSampleTables hands them to the
 * track's sample table so it is read like an unfragmented track.
 */
public class QTFragmentTrakData
{
	private int trakId = 0;
	/**
	 * Samples of this track taken from fragments so far; incCurrentSample advances it.
	 */
	private long currentSample = 0;

	// time to sample runs: count, duration
	private int[] sttsCounts = new int[16];
	private int[] sttsDurations = new int[16];
	private int sttsCount = 0;

	// composition offset runs: count, offset
	private int[] cttsCounts = new int[16];
	private int[] cttsOffsets = new int[16];
	private int cttsCount = 0;
	private boolean hasCTTS = false;

	private int[] sampleSizes = new int[64];
	private int sampleSizeCount = 0;

	private long[] syncSamples = new long[16];
	private int syncSampleCount = 0;

	// per chunk: sample count, sample description index
	private int[] chunkSamples = new int[16];
	private int[] chunkDescs = new int[16];
	private int chunkCount = 0;

	private long[] chunkOffsets = new long[16];
	private int chunkOffsetCount = 0;

	public QTFragmentTrakData(int trakId)
	{
		this.trakId = trakId;
	}

	public int getTrakId()
	{
		return trakId;
	}

	public long getCurrentSample()
	{
		return currentSample;
	}

	public void incCurrentSample(int count)
	{
		currentSample += count;
	}

	public void addTimeToSample(int duration)
	{
		// Equal consecutive durations extend the last run; e.g. 1000, 1000, 1000, 500 give runs
		// (3, 1000) and (1, 500).
		if (sttsCount > 0 && sttsDurations[sttsCount - 1] == duration)
			sttsCounts[sttsCount - 1]++;
		else
		{
			// The paired arrays grow together so their entries stay aligned.
			if (sttsCount >= sttsCounts.length)
			{
				sttsCounts = grow(sttsCounts);
				sttsDurations = grow(sttsDurations);
			}
			sttsCounts[sttsCount] = 1;
			sttsDurations[sttsCount] = duration;
			sttsCount++;
		}
	}

	public void addCTTS(int offset)
	{
		// Once any offset is non-zero a ctts table is handed over; all-zero offsets give none.
		if (offset != 0)
			hasCTTS = true;

		if (cttsCount > 0 && cttsOffsets[cttsCount - 1] == offset)
			cttsCounts[cttsCount - 1]++;
		else
		{
			if (cttsCount >= cttsCounts.length)
			{
				cttsCounts = grow(cttsCounts);
				cttsOffsets = grow(cttsOffsets);
			}
			cttsCounts[cttsCount] = 1;
			cttsOffsets[cttsCount] = offset;
			cttsCount++;
		}
	}

	public void addSampleSize(int size)
	{
		if (sampleSizeCount >= sampleSizes.length)
			sampleSizes = grow(sampleSizes);
		sampleSizes[sampleSizeCount++] = size;
	}

	/**
	 * sample is 0 based; the table holds it 1 based as the sync sample box does.
	 */
	public void addSyncSample(long sample)
	{
		if (syncSampleCount >= syncSamples.length)
			syncSamples = grow(syncSamples);
		// e.g. sample 0 is stored as 1.
		syncSamples[syncSampleCount++] = sample + 1;
	}

	public void addChunk(int sampleCount, int sampleDescriptionIndex)
	{
		if (chunkCount >= chunkSamples.length)
		{
			chunkSamples = grow(chunkSamples);
			chunkDescs = grow(chunkDescs);
		}
		chunkSamples[chunkCount] = sampleCount;
		// Description indexes are 1 based; 0 or less becomes 1.
		chunkDescs[chunkCount] = sampleDescriptionIndex > 0 ? sampleDescriptionIndex : 1;
		chunkCount++;
	}

	public void addChunkFileOffset(long offset)
	{
		if (chunkOffsetCount >= chunkOffsets.length)
			chunkOffsets = grow(chunkOffsets);
		chunkOffsets[chunkOffsetCount++] = offset;
	}

	/**
	 * Gives the chunks that have no file offset yet consecutive offsets from filePos on and returns
	 * the position after their data.
	 */
	public long placeChunks(long filePos)
	{
		// firstSample counts the samples in chunks that already have an offset. E.g. chunks of 10
		// and 5 samples with only the first placed: the second gets filePos and the result is
		// filePos plus the sizes of samples 10 to 14.
		long firstSample = 0;
		for (int i = 0; i < chunkOffsetCount && i < chunkCount; i++)
			firstSample += chunkSamples[i];

		long pos = filePos;
		while (chunkOffsetCount < chunkCount)
		{
			int samples = chunkSamples[chunkOffsetCount];
			addChunkFileOffset(pos);
			pos += getSampleSizeSum(firstSample, samples);
			firstSample += samples;
		}
		return pos;
	}

	public long getSampleSizeSum(long firstSample, int count)
	{
		long sum = 0;
		// Only sizes in [0, sampleSizeCount) are added; samples outside contribute 0.
		long end = Math.min(firstSample + count, sampleSizeCount);
		for (long i = Math.max(firstSample, 0); i < end; i++)
			sum += sampleSizes[(int)i];
		return sum;
	}

	public int getSampleCount()
	{
		return sampleSizeCount;
	}

	/**
	 * Hands the collected tables to the track's sample table.
	 */
	public void setSampleTables(QTAtomstbl stbl)
	{
		// No samples leaves the sample table as it was.
		if (sampleSizeCount <= 0)
			return;

		byte[] data = new byte[sttsCount * 8];
		for (int i = 0; i < sttsCount; i++)
		{
			BufferUtils.intToByteArray(sttsCounts[i], data, i * 8, 4);
			BufferUtils.intToByteArray(sttsDurations[i], data, i * 8 + 4, 4);
		}
		stbl.setTimeToSample(intTable(data, 8, 4));

		data = new byte[sampleSizeCount * 4];
		for (int i = 0; i < sampleSizeCount; i++)
			BufferUtils.intToByteArray(sampleSizes[i], data, i * 4, 4);
		// Constant size 0 makes the cursor use the per-sample sizes.
		stbl.setSampleSize(0);
		stbl.setSampleSizes(intTable(data, 4, 4));
		stbl.setSampleCount(sampleSizeCount);

		// no sync sample table means every sample is a sync sample
		if (syncSampleCount > 0)
		{
			data = new byte[syncSampleCount * 8];
			for (int i = 0; i < syncSampleCount; i++)
				BufferUtils.longToByteArray(syncSamples[i], data, i * 8, 8);
			stbl.setSyncSamples(longTable(data));
		}

		// sample to chunk: a new entry where samples per chunk or description change
		int[] stsc = new int[chunkCount * 3];
		int stscCount = 0;
		for (int i = 0; i < chunkCount; i++)
		{
			// E.g. chunks of 10, 10, 10, 5 samples, all description 1, give entries (1, 10, 1) and
			// (4, 5, 1); first chunk numbers are 1 based.
			if (stscCount > 0 && stsc[(stscCount - 1) * 3 + 1] == chunkSamples[i] && stsc[(stscCount - 1) * 3 + 2] == chunkDescs[i])
				continue;
			stsc[stscCount * 3] = i + 1;
			stsc[stscCount * 3 + 1] = chunkSamples[i];
			stsc[stscCount * 3 + 2] = chunkDescs[i];
			stscCount++;
		}
		data = new byte[stscCount * 12];
		for (int i = 0; i < stscCount * 3; i++)
			BufferUtils.intToByteArray(stsc[i], data, i * 4, 4);
		stbl.setSampleToChunk(intTable(data, 12, 4));

		data = new byte[chunkOffsetCount * 8];
		for (int i = 0; i < chunkOffsetCount; i++)
			BufferUtils.longToByteArray(chunkOffsets[i], data, i * 8, 8);
		stbl.setChunkOffsets(longTable(data));

		if (hasCTTS)
		{
			data = new byte[cttsCount * 8];
			for (int i = 0; i < cttsCount; i++)
			{
				BufferUtils.intToByteArray(cttsCounts[i], data, i * 8, 4);
				BufferUtils.intToByteArray(cttsOffsets[i], data, i * 8 + 4, 4);
			}
			stbl.setCttsValues(intTable(data, 8, 4));
		}
	}

	private static FastIntDirect intTable(byte[] data, int entrySize, int dataSize)
	{
		FastIntDirect table = new FastIntDirect();
		table.setEntrySize(entrySize);
		table.setDataSize(dataSize);
		table.setData(data);
		return table;
	}

	private static FastLongDirect longTable(byte[] data)
	{
		FastLongDirect table = new FastLongDirect();
		table.setEntrySize(8);
		table.setDataSize(8);
		table.setData(data);
		return table;
	}

	private static int[] grow(int[] values)
	{
		// Doubling keeps appends amortized constant; the tables start at 16 or 64 entries.
		int[] newValues = new int[values.length * 2];
		System.arraycopy(values, 0, newValues, 0, values.length);
		return newValues;
	}

	private static long[] grow(long[] values)
	{
		long[] newValues = new long[values.length * 2];
		System.arraycopy(values, 0, newValues, 0, values.length);
		return newValues;
	}
}
