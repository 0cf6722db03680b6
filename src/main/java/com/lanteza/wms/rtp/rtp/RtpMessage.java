package com.lanteza.wms.rtp.rtp;

/**
 * The fixed header of an RTP packet (RFC 3550 section 5.1) as far as needed to route it: its SSRC.
 */
public class RtpMessage
{
	public static final int HEADER_SIZE = 12;

	private long ssrc = 0;

	// null if the data is too short or not RTP version 2
	public static RtpMessage deserializeRequest(byte[] data, int offset, int len)
	{
		// Rejects data shorter than the 12-byte fixed header or whose version bits are not 2.
		if (data == null || len < HEADER_SIZE || offset + HEADER_SIZE > data.length || ((data[offset] >> 6) & 0x03) != 2)
			return null;

		RtpMessage message = new RtpMessage();
		// SSRC is bytes 8 to 11, big-endian, kept unsigned in a long.
		message.ssrc = ((long)(data[offset + 8] & 0xff) << 24) | ((data[offset + 9] & 0xff) << 16) | ((data[offset + 10] & 0xff) << 8) | (data[offset + 11] & 0xff);
		return message;
	}

	public long getSsrc()
	{
		return ssrc;
	}
}
