package com.lanteza.wms.protocol.wowz;

/**
 * Reads the WOWZ stamp of an RTMP handshake packet (see RequestConnectHandshake): the time field
 * holds the bytes "WOWZ" and the version field the WOWZ protocol version (big-endian int).
 */
public class WOWZUtils
{
	private static int getWOWZVersion(byte[] data, int offset)
	{
		// Needs 8 bytes from the offset: 4 for "WOWZ" and 4 for the version. Null, short or
		// negative-offset input reads as unstamped and returns 0.
		if (data == null || offset < 0 || data.length < offset + 8)
			return 0;
		if (data[offset] != 'W' || data[offset + 1] != 'O' || data[offset + 2] != 'W' || data[offset + 3] != 'Z')
			return 0;
		// Big-endian. The 0xff masks stop sign extension, so bytes 00 00 01 02 give 258.
		return ((data[offset + 4] & 0xff) << 24) | ((data[offset + 5] & 0xff) << 16) | ((data[offset + 6] & 0xff) << 8) | (data[offset + 7] & 0xff);
	}

	// WOWZ version of the packet (C1) a connecting peer sent, 0 if it is not stamped
	public static int getWOWZClientVersion(byte[] data, int offset)
	{
		return getWOWZVersion(data, offset);
	}

	// WOWZ version of the packet (S1) the server answered an outgoing connection with, 0 if not stamped
	public static int getWOWZServerVersion(byte[] data, int offset)
	{
		return getWOWZVersion(data, offset);
	}
}
