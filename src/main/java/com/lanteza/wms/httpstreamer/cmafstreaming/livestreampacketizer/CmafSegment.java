package com.lanteza.wms.httpstreamer.cmafstreaming.livestreampacketizer;

import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.httpstreamer.model.IMediaSegment;
import com.lanteza.wms.vhost.IVHost;

/**
 * A CMAF piece of one track made by LiveStreamPacketizerCmaf: the initialization header
 * (ftyp/moov), a partial segment (one moof/mdat chunk) or a whole segment (its chunks in order).
 * Times are in milliseconds.
 */
public class CmafSegment implements IMediaSegment
{
	/**
	 * Compared against IVHost.CONTENTTYPE_AUDIO and CONTENTTYPE_VIDEO.
	 */
	private final int trackType;
	private final long segmentIndex;
	private final long partIndex;
	private final long startTimecode;
	private final long duration;
	private final boolean independent;
	private final PacketFragmentList fragments;
	
	/**
	 * @param trackType 8 audio, 9 video
	 * @param segmentIndex media sequence number, -1 for the initialization header
	 * @param partIndex index of the part in its segment, -1 for a whole segment or the header
	 * @param independent starts with a key frame
	 */
	public CmafSegment(int trackType, long segmentIndex, long partIndex, long startTimecode, long duration, boolean independent, PacketFragmentList fragments)
	{
		this.trackType = trackType;
		this.segmentIndex = segmentIndex;
		this.partIndex = partIndex;
		this.startTimecode = startTimecode;
		this.duration = duration;
		this.independent = independent;
		// The fragment list is stored as given, not copied. A whole segment built by the
		// packetizer shares its parts' fragments.
		this.fragments = fragments;
	}
	
	@Override
	public PacketFragmentList getFragments()
	{
		return fragments;
	}
	
	@Override
	public boolean isAudioFragment()
	{
		return trackType == IVHost.CONTENTTYPE_AUDIO;
	}
	
	@Override
	public boolean isVideoFragment()
	{
		return trackType == IVHost.CONTENTTYPE_VIDEO;
	}
	
	public long getSegmentIndex()
	{
		return segmentIndex;
	}
	
	public long getPartIndex()
	{
		return partIndex;
	}
	
	public long getStartTimecode()
	{
		return startTimecode;
	}
	
	public long getDuration()
	{
		return duration;
	}
	
	public boolean isIndependent()
	{
		return independent;
	}
	
	public int getSize()
	{
		// 0 when there is no fragment list. The packetizer's getBitratePeak counts this value as
		// bytes.
		return fragments == null ? 0 : fragments.size();
	}
}
