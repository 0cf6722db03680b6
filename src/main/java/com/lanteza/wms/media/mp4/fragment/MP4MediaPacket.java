/*
 * A mutable sample for MP4 fragment writing. Setters fill the type, timecode, composition offset
 * and frame type, and the payload goes into the fragment list this packet owns.
 */
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.PacketFragmentList;

public class MP4MediaPacket implements IMP4MediaPacket
{
	private int type = 0;
	private long timecode = 0;
	private long ctts = 0;
	private int frameType = 0;
	private PacketFragmentList fragmentList = new PacketFragmentList();

	public int getType()
	{
		return this.type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public long getTimecode()
	{
		return this.timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getCTTS()
	{
		return this.ctts;
	}

	public void setCTTS(long ctts)
	{
		this.ctts = ctts;
	}

	public int getFrameType()
	{
		return this.frameType;
	}

	public void setFrameType(int frameType)
	{
		this.frameType = frameType;
	}

	/**
	 * The size is read from the fragment list each time, so it grows as fragments are added.
	 */
	public int getSize()
	{
		return this.fragmentList.size();
	}

	public PacketFragmentList getFragmentList()
	{
		return this.fragmentList;
	}
}
