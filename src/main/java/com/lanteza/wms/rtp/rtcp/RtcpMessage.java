package com.lanteza.wms.rtp.rtcp;

/**
 * The first packet of an RTCP datagram (RFC 3550 section 6.4) as far as needed to route it: the
 * SSRC of the media source it is about. That is the sender for SR, SDES and BYE, the first
 * reported source for an RR with report blocks, the media source of feedback messages
 * (RTPFB/PSFB, RFC 4585 section 6.1).
 */
public class RtcpMessage
{
	public static final int PT_RR = 201;
	public static final int PT_RTPFB = 205;
	public static final int PT_PSFB = 206;

	private long mediaSsrc = 0;

	/**
	 * Whether the datagram at offset is RTCP rather than RTP when both share a port (RFC 5761
	 * section 4): version 2 and a packet type from 192 to 223.
	 */
	public static boolean isRtcpMessage(byte[] data, int offset, int len)
	{
		// Needs 8 bytes, the header and the first SSRC; only the first two bytes are inspected.
		if (data == null || len < 8 || offset + 2 > data.length)
			return false;
		if (((data[offset] >> 6) & 0x03) != 2)
			return false;
		int pt = data[offset + 1] & 0xff;
		return pt >= 192 && pt <= 223;
	}

	// null if the data is too short or not version 2
	public static RtcpMessage deserializeRequest(byte[] data, int offset)
	{
		if (data == null || offset + 8 > data.length || ((data[offset] >> 6) & 0x03) != 2)
			return null;

		int count = data[offset] & 0x1f;
		int packetType = data[offset + 1] & 0xff;
		// For these types the first SSRC word is the reporter, and the source of interest follows
		// at offset 8.
		boolean sourceSecond = (packetType == PT_RR && count > 0) || packetType == PT_RTPFB || packetType == PT_PSFB;

		RtcpMessage message = new RtcpMessage();
		// If the data is too short for the second word, the first SSRC is used.
		if (sourceSecond && offset + 12 <= data.length)
			message.mediaSsrc = readUInt32(data, offset + 8);
		else
			message.mediaSsrc = readUInt32(data, offset + 4);
		return message;
	}

	private static long readUInt32(byte[] data, int offset)
	{
		// Only the top byte is widened to long; the result stays unsigned, 0 to 2^32-1.
		return ((long)(data[offset] & 0xff) << 24) | ((data[offset + 1] & 0xff) << 16) | ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
	}

	public long getMediaSsrc()
	{
		return mediaSsrc;
	}
}
