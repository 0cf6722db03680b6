package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class AMF3Utils
{
	/**
	 * Range of the signed 29-bit AMF3 integer, -268435456 to 268435455.
	 */
	static final int INT_MIN = -0x10000000;
	static final int INT_MAX = 0x0FFFFFFF;

	// reads a variable length unsigned 29-bit integer (U29): up to four bytes, the first three carry 7 bits each
	public static int deserializeInt(ByteBuffer buffer)
	{
		int value = 0;
		// A fourth byte, when reached, adds all 8 bits: 7+7+7+8 = 29 bits.
		for (int i = 0; i < 3; i++)
		{
			int b = buffer.get() & 0xff;
			value = (value << 7) | (b & 0x7f);
			if ((b & 0x80) == 0)
				return value;
		}
		return (value << 8) | (buffer.get() & 0xff);
	}

	// an AMF3 integer value is a U29 holding a signed 29-bit number
	static int deserializeSignedInt(ByteBuffer buffer)
	{
		int value = deserializeInt(buffer);
		// Bit 28 is the sign: 0x1FFFFFFF becomes -1.
		if ((value & 0x10000000) != 0)
			value -= 0x20000000;
		return value;
	}

	public static void serializeInt(DataOutputStream out, int value) throws IOException
	{
		// Keeps the low 29 bits, so a negative int goes out in two's complement: -1 is written as
		// FF FF FF FF.
		value &= 0x1FFFFFFF;
		if (value < 0x80)
			out.write(value);
		else if (value < 0x4000)
		{
			out.write(((value >> 7) & 0x7f) | 0x80);
			out.write(value & 0x7f);
		}
		else if (value < 0x200000)
		{
			out.write(((value >> 14) & 0x7f) | 0x80);
			out.write(((value >> 7) & 0x7f) | 0x80);
			out.write(value & 0x7f);
		}
		else
		{
			out.write(((value >> 22) & 0x7f) | 0x80);
			out.write(((value >> 15) & 0x7f) | 0x80);
			out.write(((value >> 8) & 0x7f) | 0x80);
			out.write(value & 0xff);
		}
	}

	// reads a string (U29S): a reference to the string table or an inline UTF-8 string
	public static String deserializeString(ByteBuffer buffer, AMFDataContextDeserialize contextDeserialize) throws IOException
	{
		int header = deserializeInt(buffer);
		// Low bit 0 means the rest is an index into the string table.
		if ((header & 1) == 0)
			return contextDeserialize.getString(header >> 1);

		int len = header >> 1;
		// The empty string is never a reference and never enters the table.
		if (len == 0)
			return "";

		byte[] bytes = new byte[len];
		buffer.get(bytes);
		String value = new String(bytes, contextDeserialize.getCharsetName());
		// Added after reading, so table indexes follow the order the writer entered the strings.
		contextDeserialize.addString(value);
		return value;
	}

	// reads the bytes of an inline value whose header (U29 with the low bit set) has already been read
	static byte[] deserializeBytes(ByteBuffer buffer, int header)
	{
		byte[] bytes = new byte[header >> 1];
		buffer.get(bytes);
		return bytes;
	}

	public static void serializeZeroLengthString(DataOutputStream out) throws IOException
	{
		out.write(1);
	}
}
