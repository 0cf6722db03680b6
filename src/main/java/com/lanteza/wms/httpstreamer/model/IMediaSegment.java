package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.PacketFragmentList;

/**
 * A segment, partial segment or initialization section produced by a live packetizer: its
 * bytes and whether it carries audio or video.
 */
public interface IMediaSegment
{
	/**
	 * The segment's bytes as a fragment list rather than one contiguous array.
	 */
	public PacketFragmentList getFragments();
	
	public boolean isAudioFragment();
	
	public boolean isVideoFragment();
}
