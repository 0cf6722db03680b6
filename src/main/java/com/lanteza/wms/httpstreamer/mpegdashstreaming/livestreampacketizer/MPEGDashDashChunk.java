package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import com.lanteza.util.PacketFragmentList;

import java.util.Date;

/**
 * One MPEG-DASH segment (or initialization segment when the chunk index is -1) as the list of
 * byte fragments sent to the player. Chunk types: 0 = audio and video, 1 = video only, 2 = audio
 * only. Timecode and duration are in the timescale of the segment's track.
 */
public class MPEGDashDashChunk
{
	private int chunkType = 0;
	private long chunkIndex = -1;
	/**
	 * getFragments returns this list itself, so callers fill it in place.
	 */
	private PacketFragmentList fragments = new PacketFragmentList();
	private long timecode = 0;
	private long duration = 0;
	/**
	 * With the default timescale of 1000, timecode and duration count milliseconds. A duration of
	 * 2000 is then 2 seconds.
	 */
	private long timescale = 1000;
	private int vodTranscoderBitrate = -1;
	/**
	 * True unless setFillSuccessful(false) is called.
	 */
	private boolean fillSuccessful = true;
	/**
	 * Taken when the chunk is built. There is no setter.
	 */
	private Date creationDate = new Date();

	public MPEGDashDashChunk(int chunkType, long chunkIndex)
	{
		this.chunkType = chunkType;
		this.chunkIndex = chunkIndex;
	}

	public int getChunkType()
	{
		return chunkType;
	}

	public long getChunkIndex()
	{
		return chunkIndex;
	}

	public PacketFragmentList getFragments()
	{
		return fragments;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public long getTimescale()
	{
		return timescale;
	}

	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}

	public int getVODTranscoderBitrate()
	{
		return vodTranscoderBitrate;
	}

	public void setVODTranscoderBitrate(int vodTranscoderBitrate)
	{
		this.vodTranscoderBitrate = vodTranscoderBitrate;
	}

	public boolean isFillSuccessful()
	{
		return fillSuccessful;
	}

	public void setFillSuccessful(boolean fillSuccessful)
	{
		this.fillSuccessful = fillSuccessful;
	}

	public Date getCreationDate()
	{
		return creationDate;
	}
}
