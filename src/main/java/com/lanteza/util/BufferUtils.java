package com.lanteza.util;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Byte array helpers: integers of 1 to 8 bytes read and written big-endian (network order) unless
 * littleEndian is asked for, hex text, raw strings and the MPEG-2 CRC-32.
 */
public class BufferUtils
{
	public static final char[] alphas = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();

	private static final char[] hexChars = "0123456789abcdef".toCharArray();

	private static final int[] crc32Table = new int[256];

	static
	{
		// MPEG-2 CRC-32 (polynomial 0x04C11DB7, most significant bit first), each entry stored
		// byte-swapped so the register can be shifted right one byte at a time
		for (int i = 0; i < 256; i++)
		{
			// Entry i is the CRC register after byte i has been shifted through the polynomial
			// eight times.
			int crc = i << 24;
			for (int j = 0; j < 8; j++)
				crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04C11DB7 : (crc << 1);
			crc32Table[i] = Integer.reverseBytes(crc);
		}
	}

	public static int byteArrayToInt(byte[] b)
	{
		return byteArrayToInt(b, 0, b.length, false);
	}

	/**
	 * Four bytes, big-endian, at the offset.
	 */
	public static int byteArrayToInt(byte[] b, int offset)
	{
		return byteArrayToInt(b, offset, 4, false);
	}

	public static int byteArrayToInt(byte[] b, int offset, int len)
	{
		return byteArrayToInt(b, offset, len, false);
	}

	public static int byteArrayToInt(byte[] b, int offset, int len, boolean littleEndian)
	{
		// The int cast keeps the low 32 bits, so with more than 4 bytes the leading bytes are
		// dropped.
		return (int)byteArrayToLong(b, offset, len, littleEndian);
	}

	public static long byteArrayToLong(byte[] b)
	{
		return byteArrayToLong(b, 0, b.length, false);
	}

	public static long byteArrayToLong(byte[] b, int offset, int len)
	{
		return byteArrayToLong(b, offset, len, false);
	}

	/**
	 * The len bytes at offset as an unsigned value (a full 8 bytes may come out negative).
	 */
	public static long byteArrayToLong(byte[] b, int offset, int len, boolean littleEndian)
	{
		long value = 0;
		for (int i = 0; i < len; i++)
		{
			// Little-endian walks from the last byte back so that the first byte ends up lowest.
			// Bytes 01 02 give 0x0102 big-endian and 0x0201 little-endian.
			int index = littleEndian ? offset + len - 1 - i : offset + i;
			// The mask keeps negative bytes from sign-extending over earlier ones. With more than
			// 8 bytes, the first bytes are shifted out.
			value = (value << 8) | (b[index] & 0xffL);
		}
		return value;
	}

	/**
	 * Two bytes, big-endian, at the offset.
	 */
	public static short byteArrayToShort(byte[] b, int offset)
	{
		// The short cast makes bytes FF FF read as -1.
		return (short)byteArrayToLong(b, offset, 2, false);
	}

	public static short byteArrayToShort(byte[] b, int offset, int len)
	{
		return (short)byteArrayToLong(b, offset, len, false);
	}

	public static int getUnsignedShort(ByteBuffer buffer)
	{
		// 0 to 65535; moves the buffer on by two bytes.
		return buffer.getShort() & 0xffff;
	}

	public static byte[] intToByteArray(int value)
	{
		// The mask stops a negative int from carrying sign bits past the fourth byte. With len
		// above 4, the extra leading bytes are 0.
		return longToByteArray(value & 0xffffffffL, 4);
	}

	public static byte[] intToByteArray(int value, int len)
	{
		return longToByteArray(value & 0xffffffffL, len);
	}

	public static void intToByteArray(int value, byte[] b, int offset, int len)
	{
		longToByteArray(value & 0xffffffffL, b, offset, len, false);
	}

	public static void intToByteArray(int value, byte[] b, int offset, int len, boolean littleEndian)
	{
		longToByteArray(value & 0xffffffffL, b, offset, len, littleEndian);
	}

	public static byte[] longToByteArray(long value)
	{
		return longToByteArray(value, 8);
	}

	public static byte[] longToByteArray(long value, int len)
	{
		byte[] b = new byte[len];
		longToByteArray(value, b, 0, len, false);
		return b;
	}

	/**
	 * Writes the lowest len bytes of the value at the offset, big-endian.
	 */
	public static void longToByteArray(long value, byte[] b, int offset, int len)
	{
		longToByteArray(value, b, offset, len, false);
	}

	private static void longToByteArray(long value, byte[] b, int offset, int len, boolean littleEndian)
	{
		for (int i = 0; i < len; i++)
		{
			// Big-endian fills from the last index back, lowest byte first, and bytes above len
			// are dropped: 0x12345678 with len 2 writes 56 78.
			int index = littleEndian ? offset + i : offset + len - 1 - i;
			b[index] = (byte)(value & 0xff);
			value >>>= 8;
		}
	}

	public static String encodeHexString(byte[] b)
	{
		return encodeHexString(b, 0, b.length);
	}

	/**
	 * Two lower-case hex digits per byte.
	 */
	public static String encodeHexString(byte[] b, int offset, int len)
	{
		char[] out = new char[len * 2];
		for (int i = 0; i < len; i++)
		{
			int v = b[offset + i] & 0xff;
			out[i * 2] = hexChars[v >> 4];
			out[i * 2 + 1] = hexChars[v & 0x0f];
		}
		return new String(out);
	}

	/**
	 * Hex digits (either case) to bytes; with an odd count the first digit stands alone.
	 * Throws IllegalArgumentException on a character that is not a hex digit.
	 */
	public static byte[] decodeHexString(String hex)
	{
		int len = hex.length();
		int start = len % 2;
		// An odd digit count makes the first digit a whole byte: "abc" gives 0a bc.
		byte[] out = new byte[(len + 1) / 2];
		if (start == 1)
			out[0] = (byte)hexValue(hex.charAt(0));
		for (int i = start; i < len; i += 2)
			out[(i + 1) / 2] = (byte)((hexValue(hex.charAt(i)) << 4) | hexValue(hex.charAt(i + 1)));
		return out;
	}

	private static int hexValue(char c)
	{
		int v = Character.digit(c, 16);
		if (v < 0)
			throw new IllegalArgumentException("Not a hex digit: " + c);
		return v;
	}

	/**
	 * Each byte as one character (ISO-8859-1), e.g. four character codes.
	 */
	public static String byteArrayToString(byte[] b)
	{
		return new String(b, StandardCharsets.ISO_8859_1);
	}

	public static String byteArrayToString(byte[] b, int offset, int len)
	{
		return new String(b, offset, len, StandardCharsets.ISO_8859_1);
	}

	/**
	 * Decodes with the named character set; an unknown name reads the bytes as ISO-8859-1.
	 */
	public static String byteArrayToString(byte[] b, int offset, int len, String charsetName)
	{
		// Charset.forName throws for a null, malformed or unsupported name, and all of these fall
		// back to ISO-8859-1.
		Charset charset = StandardCharsets.ISO_8859_1;
		try
		{
			charset = Charset.forName(charsetName);
		}
		catch (Exception e)
		{
		}
		return new String(b, offset, len, charset);
	}

	public static boolean startsWith(byte[] data, byte[] prefix)
	{
		// A null on either side never matches; an empty prefix matches any non-null data.
		if (data == null || prefix == null || prefix.length > data.length)
			return false;
		for (int i = 0; i < prefix.length; i++)
		{
			if (data[i] != prefix[i])
				return false;
		}
		return true;
	}

	/**
	 * MPEG-2 CRC-32 over len bytes, continuing from crc (-1 to start). The register is kept
	 * byte-swapped: the result's lowest byte is the first CRC byte of the stream, so writing the
	 * result low byte first gives the CRC in stream order.
	 */
	public static int doCRC32(int crc, byte[] b, int offset, int len)
	{
		for (int i = 0; i < len; i++)
			crc = crc32Table[(crc ^ b[offset + i]) & 0xff] ^ (crc >>> 8);
		return crc;
	}
}
