package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;

/**
 * Lets an application choose the UTC time recorded for a chunk.
 */
public interface IDvrChunkUtcDelegate
{
	/**
	 * @param primaryUtcTime UTC time the store would use
	 * @param audioUtcTime UTC time of the audio packet holder
	 * @param audioPacketUtcTime UTC time carried by the first audio packet (-1 if none)
	 * @param audioPacket first audio packet (may be null)
	 * @param videoUtcTime UTC time of the video packet holder
	 * @param videoPacketUtcTime UTC time carried by the first video packet (-1 if none)
	 * @param videoPacket first video packet (may be null)
	 * @return the UTC time to record
	 */
	public long determineUtcTime(long primaryUtcTime, long audioUtcTime, long audioPacketUtcTime, AMFPacket audioPacket, long videoUtcTime, long videoPacketUtcTime, AMFPacket videoPacket);
}
