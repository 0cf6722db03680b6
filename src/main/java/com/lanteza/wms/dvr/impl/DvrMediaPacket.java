package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;

/**
 * A media packet of a DVR chunk: the fragmented MP4 packet and its timecode in the 90kHz scale.
 */
public class DvrMediaPacket
{
	private SmoothStreamingMediaPacket smoothMediaPacket = null;
	private long timecode90 = 0;

	public DvrMediaPacket(SmoothStreamingMediaPacket smoothMediaPacket)
	{
		this.smoothMediaPacket = smoothMediaPacket;
	}

	public SmoothStreamingMediaPacket getSmoothMediaPacket()
	{
		return smoothMediaPacket;
	}

	/**
	 * Kept beside the packet, whose own timecode is in 100-nanosecond units as set by
	 * DvrPacketConverter.
	 */
	public void setTimecode90(long timecode90)
	{
		this.timecode90 = timecode90;
	}
}
