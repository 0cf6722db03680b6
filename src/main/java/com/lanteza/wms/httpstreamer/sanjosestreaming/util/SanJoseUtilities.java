package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;

/**
 * Byte helpers for HDS: string sizes in bootstrap (abst) boxes and packets as FLV tags.
 */
public class SanJoseUtilities
{
	// bytes a string takes in an abst box: its bytes and the terminating 0
	public static int getABSTStringLength(String str)
	{
		// Uses the platform default charset. null counts as an empty string, so it takes 1 byte,
		// and "abc" takes 4.
		return (str == null ? 0 : str.getBytes().length) + 1;
	}

	// the holder's packet as one FLV tag: 11 byte tag header (type, 24 bit data size, 24 bit
	// timestamp plus 8 bit extension, stream id 0), the packet data, the 4 byte previous tag size
	public static byte[] holderToRTMPBlock(SanJosePacketHolder holder)
	{
		AMFPacket packet = holder.getPacket();
		if (packet == null)
			return null;

		int dataSize = packet.getSize();
		long timecode = holder.getTimecode();

		// Example: 100 data bytes make a 115 byte block. The stream id bytes 8..10 keep the new
		// array's 0.
		byte[] block = new byte[11 + dataSize + 4];
		block[0] = (byte)holder.getType();
		BufferUtils.intToByteArray(dataSize, block, 1, 3);
		// Timestamps beyond 24 bits keep their low 24 bits in bytes 4..6 and bits 24..31 in byte
		// 7. Example: 0x01000005 writes 00 00 05, then 01.
		BufferUtils.longToByteArray(timecode & 0x00ffffffL, block, 4, 3);
		block[7] = (byte)((timecode >> 24) & 0xff);
		if (dataSize > 0)
			System.arraycopy(packet.getData(), 0, block, 11, dataSize);
		// The previous tag size is header plus data, 11 + dataSize, without these 4 bytes.
		BufferUtils.intToByteArray(dataSize + 11, block, 11 + dataSize, 4);
		return block;
	}
}
