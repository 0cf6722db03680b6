/*
 * Records which codec ids and which implementation ids have been used for each kind of work (video
 * and audio, encode and decode), as 64-bit masks. Each set method ORs one bit into the matching
 * slot. The getAndClear methods hand out a snapshot and reset the masks, so each report covers
 * usage since the previous call. Every access to the masks inside this class goes through one lock
 * object.
 */
package com.lanteza.wms.server;

import java.util.Arrays;

public class TranscoderUsageTracker
{
	private Object lock = new Object();

	public static final int CODECUSAGE_ENCODE_VIDEO = 0;
	public static final int CODECUSAGE_ENCODE_AUDIO = 1;
	public static final int CODECUSAGE_DECODE_VIDEO = 2;
	public static final int CODECUSAGE_DECODE_AUDIO = 3;
	public static final int CODECUSAGE_TOTAL = 4;
	/**
	 * One long per CODECUSAGE_* index, where bit n set means id n was marked. For example,
	 * setEncodeVideo(5) followed by setEncodeVideo(70) leaves codecUsage[0] with bits 5 and 63
	 * set.
	 */
	long codecUsage[] = new long[CODECUSAGE_TOTAL];
	long implementationUsage[] = new long[CODECUSAGE_TOTAL];

	/**
	 * Copy and reset happen under the same lock as marking, so a concurrent mark lands either in
	 * the returned snapshot or in the next one and is not lost.
	 */
	public long[] getAndClearCodecUsage()
	{
		long ret[] = new long[CODECUSAGE_TOTAL];
		synchronized (lock)
		{
			System.arraycopy(codecUsage, 0, ret, 0, codecUsage.length);
			Arrays.fill(codecUsage, 0);
		}
		return ret;
	}

	public long[] getAndClearImplementationUsage()
	{
		long ret[] = new long[CODECUSAGE_TOTAL];
		synchronized (lock)
		{
			System.arraycopy(implementationUsage, 0, ret, 0, implementationUsage.length);
			Arrays.fill(implementationUsage, 0);
		}
		return ret;
	}

	// sets the bit for the given id; ids outside 0..63 map to bit 63
	private final void markCodecUsage(int type, int codecimplid)
	{
		if (codecimplid < 0 || codecimplid >= 64)
			codecimplid = 63;
		synchronized (lock)
		{
			codecUsage[type] |= (((long) 1) << codecimplid);
		}
	}

	public void setEncodeVideo(int codecimplid)
	{
		markCodecUsage(CODECUSAGE_ENCODE_VIDEO, codecimplid);
	}

	public void setEncodeAudio(int codecimplid)
	{
		markCodecUsage(CODECUSAGE_ENCODE_AUDIO, codecimplid);
	}

	public void setDecodeVideo(int codecimplid)
	{
		markCodecUsage(CODECUSAGE_DECODE_VIDEO, codecimplid);
	}

	public void setDecodeAudio(int codecimplid)
	{
		markCodecUsage(CODECUSAGE_DECODE_AUDIO, codecimplid);
	}

	/**
	 * type must be one of the CODECUSAGE_* indexes below CODECUSAGE_TOTAL. The clamping matches
	 * markCodecUsage, so id 63 and out-of-range ids cannot be told apart in the mask.
	 */
	private final void markImplementationUsage(int type, int codecimplid)
	{
		if (codecimplid < 0 || codecimplid >= 64)
			codecimplid = 63;
		synchronized (lock)
		{
			implementationUsage[type] |= (((long) 1) << codecimplid);
		}
	}

	public void setEncodeVideoImplementation(int codecimplid)
	{
		markImplementationUsage(CODECUSAGE_ENCODE_VIDEO, codecimplid);
	}

	public void setEncodeAudioImplementation(int codecimplid)
	{
		markImplementationUsage(CODECUSAGE_ENCODE_AUDIO, codecimplid);
	}

	public void setDecodeVideoImplementation(int codecimplid)
	{
		markImplementationUsage(CODECUSAGE_DECODE_VIDEO, codecimplid);
	}

	public void setDecodeAudioImplementation(int codecimplid)
	{
		markImplementationUsage(CODECUSAGE_DECODE_AUDIO, codecimplid);
	}
}
