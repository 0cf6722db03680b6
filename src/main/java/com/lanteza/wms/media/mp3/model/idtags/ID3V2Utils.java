package com.lanteza.wms.media.mp3.model.idtags;

/**
 * ID3v2 sync safe integers: 7 bits per byte, the top bit of each byte always 0.
 */
public class ID3V2Utils
{
	/**
	 * Example: bytes 00 00 02 01 give (2 << 7) | 1 = 257. Four bytes carry at most 28 bits.
	 */
	public static int byteArrayToIntSafeSync(byte[] buf, int offset, int len)
	{
		int value = 0;
		for (int i = 0; i < len; i++)
			value = (value << 7) | (buf[offset + i] & 0x7F);
		return value;
	}

	/**
	 * Big-endian: the lowest 7 bits go into the last byte, and bits above 7 * len are dropped.
	 */
	public static void intToByteArraySafeSync(int value, byte[] buf, int offset, int len)
	{
		for (int i = len - 1; i >= 0; i--)
		{
			buf[offset + i] = (byte)(value & 0x7F);
			value >>= 7;
		}
	}
}
