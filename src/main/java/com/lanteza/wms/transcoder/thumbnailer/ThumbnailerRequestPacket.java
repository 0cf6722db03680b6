/*
 * Holds one compressed video frame built by ThumbnailerRequest.addPacket: the payload buffer, the
 * packet type as frame type, the absolute timecode and the composition offset. The four-argument
 * constructor fills all fields. The empty constructor leaves packetData null, frameType 1 and both
 * timecodes 0. Setters store values unchanged.
 */
package com.lanteza.wms.transcoder.thumbnailer;

import java.nio.ByteBuffer;

public class ThumbnailerRequestPacket
{
	private static final Class<ThumbnailerRequestPacket> logClass = ThumbnailerRequestPacket.class;
	private static final String className = "ThumbnailerRequestPacket";

	protected ByteBuffer packetData = null;
	protected long timecode = 0;
	protected long timecodeOffset = 0;
	protected int frameType = 1;

	public ThumbnailerRequestPacket()
	{
	}

	/**
	 * The buffer reference is kept as given, so its position and limit stay whatever the caller
	 * left.
	 */
	public ThumbnailerRequestPacket(ByteBuffer packetData, int frameType, long timecode, long timecodeOffset)
	{
		this.packetData = packetData;
		this.frameType = frameType;
		this.timecode = timecode;
		this.timecodeOffset = timecodeOffset;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		try
		{
			this.timecode = timecode;
		}
		catch (ThumbnailerRequestPacketException ex)
		{
		}
	}

	public long getTimecodeOffset()
	{
		return timecodeOffset;
	}

	public void setTimecodeOffset(long timecodeOffset)
	{
		try
		{
			this.timecodeOffset = timecodeOffset;
		}
		catch (ThumbnailerRequestPacketException ex)
		{
		}
	}

	public int getFrameType()
	{
		return frameType;
	}

	public void setFrameType(int frameType)
	{
		try
		{
			this.frameType = frameType;
		}
		catch (ThumbnailerRequestPacketException ex)
		{
		}
	}

	public void setPacketData(ByteBuffer packetData)
	{
		try
		{
			this.packetData = packetData;
		}
		catch (ThumbnailerRequestPacketException ex)
		{
		}
	}

}
