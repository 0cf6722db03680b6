package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;

/**
 * One sample of a Smooth Streaming fragment (timecode and composition offset in 100 nanosecond
 * units): its type (8 audio, 9 video, 18 data), frame type and payload fragments, which are
 * replaced by the encrypted ones when the sample is PlayReady protected.
 */
public class SmoothStreamingMediaPacket implements IMP4MediaPacket
{
	private int type = 0;
	private long timecode = 0;
	private long ctts = 0;
	private int frameType = 0;
	private PacketFragmentList fragmentList = new PacketFragmentList();

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getCTTS()
	{
		return ctts;
	}

	public void setCTTS(long ctts)
	{
		this.ctts = ctts;
	}

	public int getFrameType()
	{
		return frameType;
	}

	public void setFrameType(int frameType)
	{
		this.frameType = frameType;
	}

	/**
	 * This reports the fragment list's size. The packet handler adds it to the fragment size that
	 * calculateBitrate counts as bytes.
	 */
	public int getSize()
	{
		return fragmentList.size();
	}

	public PacketFragmentList getFragmentList()
	{
		return fragmentList;
	}

	/**
	 * This replaces the whole list, including anything already added. The handler uses it for
	 * PlayReady-encrypted audio.
	 */
	public void setFragmentList(PacketFragmentList fragmentList)
	{
		this.fragmentList = fragmentList;
	}
}
