package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The finished live Smooth Streaming fragments of one track (8 audio, 9 video, 18 data) by start
 * timecode (100 nanosecond units). Keeps at least the buffer's minimum fragment count and the
 * buffer's target duration (milliseconds), and gives the manifest its time window.
 */
public class SmoothStreamingFragments
{
	/**
	 * One millisecond is 10000 units of 100 nanoseconds, so the 50000 ms buffer target spans
	 * 500,000,000 units.
	 */
	private static final long MILLISTOSILVERLIGHT = 10000L;
	/**
	 * An mdat box header is a 4 byte size followed by a 4 byte type.
	 */
	private static final int MDATHEADERSIZE = 8;

	private int type = 0;
	/**
	 * Handed out by getLock so a caller can hold it across several calls.
	 */
	private Object lock = new Object();
	/**
	 * Keyed by start timecode, so the first entry is always the oldest fragment.
	 */
	private TreeMap<Long, SmoothStreamingFragment> fragments = new TreeMap<Long, SmoothStreamingFragment>();
	private SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	private SmoothStreamingMediaInfoVideo mediaInfoVideo = null;

	private int smoothBufferTargetDuration = 50000;
	private int smoothBufferMinFragmentCount = 4;
	private int smoothManifestTargetDuration = 24000;
	private int smoothManifestMinFragmentCount = 4;
	private String contextStr = "";

	public SmoothStreamingFragments(int type)
	{
		this.type = type;
	}

	public Object getLock()
	{
		return lock;
	}

	public void addFragment(long startTimecode, SmoothStreamingFragment fragment)
	{
		synchronized(lock)
		{
			// A second fragment with the same start timecode replaces the first.
			fragments.put(startTimecode, fragment);
			if (fragment.getMediaInfoAudio() != null)
				mediaInfoAudio = fragment.getMediaInfoAudio();
			if (fragment.getMediaInfoVideo() != null)
				mediaInfoVideo = fragment.getMediaInfoVideo();
		}
	}

	// drops the oldest fragments that end before the buffer window; the window ends at the
	// latest start timecode, or earlier at lastStartTimecode (the other track's latest start)
	public void trim(long lastStartTimecode)
	{
		synchronized(lock)
		{
			if (fragments.isEmpty())
				return;

			long windowEnd = fragments.lastKey().longValue();
			// A negative value, which getLastStartTimecode gives for an empty track, is ignored.
			// The other track can only move the window end earlier, never later.
			if (lastStartTimecode >= 0 && lastStartTimecode < windowEnd)
				windowEnd = lastStartTimecode;
			// The long constant makes this a long multiplication, so large int settings cannot
			// overflow. For example, an end of 900,000,000 with the 50000 ms target gives a start
			// of 400,000,000.
			long windowStart = windowEnd - (smoothBufferTargetDuration * MILLISTOSILVERLIGHT);

			// Never drops below the minimum count, even when older fragments lie outside the
			// window.
			while(fragments.size() > smoothBufferMinFragmentCount)
			{
				SmoothStreamingFragment first = fragments.firstEntry().getValue();
				if (first.getStopTimecode() >= windowStart)
					break;
				fragments.pollFirstEntry();
			}
		}
	}

	public void clear()
	{
		synchronized(lock)
		{
			fragments.clear();
		}
	}

	public int size()
	{
		synchronized(lock)
		{
			return fragments.size();
		}
	}

	public long getLastStartTimecode()
	{
		synchronized(lock)
		{
			return fragments.isEmpty() ? -1 : fragments.lastKey().longValue();
		}
	}

	// time from the start of the first fragment to the end of the last one
	public long getDuration()
	{
		synchronized(lock)
		{
			if (fragments.isEmpty())
				return 0;
			return fragments.lastEntry().getValue().getStopTimecode() - fragments.firstKey().longValue();
		}
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		synchronized(lock)
		{
			return mediaInfoAudio;
		}
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		synchronized(lock)
		{
			return mediaInfoVideo;
		}
	}

	// {first start, last stop, time taken by the last minFragmentCount fragments}, null when empty
	public long[] getStartStopTimecodes(int minFragmentCount)
	{
		synchronized(lock)
		{
			if (fragments.isEmpty())
				return null;

			long[] ret = new long[3];
			ret[0] = fragments.firstKey().longValue();
			ret[1] = fragments.lastEntry().getValue().getStopTimecode();

			long minCountStart = ret[0];
			// Six fragments with a count of 4 give skip 2, so the span starts at the third
			// fragment. A negative skip means the span starts at the first fragment.
			int skip = fragments.size() - minFragmentCount;
			int index = 0;
			for(Long start : fragments.keySet())
			{
				if (index >= skip)
				{
					minCountStart = start.longValue();
					break;
				}
				index++;
			}
			ret[2] = ret[1] - minCountStart;
			return ret;
		}
	}

	// {start, stop} of the fragments starting inside [windowStart, windowStop), or of the last
	// minFragmentCount fragments when the window holds fewer
	public List<long[]> getTimeInfo(long windowStart, long windowStop, int minFragmentCount)
	{
		List<long[]> ret = new ArrayList<long[]>();
		synchronized(lock)
		{
			for(SmoothStreamingFragment fragment : fragments.values())
			{
				long start = fragment.getStartTimecode();
				if (start >= windowStart && start < windowStop)
					ret.add(new long[]{start, fragment.getStopTimecode()});
			}

			// If minFragmentCount is at least the stored count, skip is zero or negative and every
			// fragment is returned.
			if (ret.size() < minFragmentCount && ret.size() < fragments.size())
			{
				ret.clear();
				int skip = fragments.size() - minFragmentCount;
				int index = 0;
				for(SmoothStreamingFragment fragment : fragments.values())
				{
					if (index++ >= skip)
						ret.add(new long[]{fragment.getStartTimecode(), fragment.getStopTimecode()});
				}
			}
		}
		return ret;
	}

	public PacketFragmentList getFragmentBytes(long timecode, boolean headerOnly)
	{
		return getFragmentBytes(timecode, headerOnly, 0);
	}

	// the fragment starting at timecode or, when there is none, the one starting closest to it
	// within alignmentTolerance milliseconds; headerOnly (a FragmentInfo request) gives the moof
	// box alone
	public PacketFragmentList getFragmentBytes(long timecode, boolean headerOnly, int alignmentTolerance)
	{
		SmoothStreamingFragment fragment = null;
		synchronized(lock)
		{
			fragment = fragments.get(timecode);
			if (fragment == null && alignmentTolerance > 0)
			{
				long tolerance = alignmentTolerance * MILLISTOSILVERLIGHT;
				Map.Entry<Long, SmoothStreamingFragment> floor = fragments.floorEntry(timecode);
				Map.Entry<Long, SmoothStreamingFragment> ceiling = fragments.ceilingEntry(timecode);
				// Long.MAX_VALUE keeps a missing side from ever winning. On a tie the earlier
				// fragment is chosen.
				long floorDiff = floor == null ? Long.MAX_VALUE : timecode - floor.getKey().longValue();
				long ceilingDiff = ceiling == null ? Long.MAX_VALUE : ceiling.getKey().longValue() - timecode;
				if (floorDiff <= ceilingDiff && floorDiff <= tolerance)
					fragment = floor.getValue();
				else if (ceilingDiff <= tolerance)
					fragment = ceiling.getValue();
			}
		}

		if (fragment == null)
			return null;

		PacketFragmentList fragmentList = fragment.getFragmentList();
		// The fragment's own list is returned.
		if (!headerOnly)
			return fragmentList;

		PacketFragmentList headerList = new PacketFragmentList();
		List<IPacketFragment> parts = fragmentList.getFragments();
		if (parts.size() > 0)
		{
			IPacketFragment header = parts.get(0);
			// An empty list is returned when there are no parts or the first part is no longer
			// than the mdat header.
			if (header.getLen() > MDATHEADERSIZE)
				headerList.addPacketFragment(new PacketFragment(header.getBuffer(), header.getOffset(), header.getLen() - MDATHEADERSIZE));
		}
		return headerList;
	}

	public void setSmoothBufferTargetDuration(int smoothBufferTargetDuration)
	{
		this.smoothBufferTargetDuration = smoothBufferTargetDuration;
	}

	public void setSmoothBufferMinFragmentCount(int smoothBufferMinFragmentCount)
	{
		this.smoothBufferMinFragmentCount = smoothBufferMinFragmentCount;
	}

	public void setSmoothManifestTargetDuration(int smoothManifestTargetDuration)
	{
		this.smoothManifestTargetDuration = smoothManifestTargetDuration;
	}

	public void setSmoothManifestMinFragmentCount(int smoothManifestMinFragmentCount)
	{
		this.smoothManifestMinFragmentCount = smoothManifestMinFragmentCount;
	}

	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}
}
