package com.lanteza.wms.mediareader.webm.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.webm.WebMConstants;
import com.lanteza.wms.mediareader.webm.WebMReaderContext;

public class WebMReaderUtils
{
	public static void skipBytesLong(IWebMRandomAccessReader raf, long count)
	{
		try
		{
			raf.seek(raf.getFilePointer() + count);
		}
		catch (Exception e)
		{
			System.out.println(Base64.indexOf(-5 - -17, "") + e.toString());
		}
	}

	public static double readDouble(IWebMRandomAccessReader raf, WebMReaderContext context, int datalen) throws Exception
	{
		double value = 0.0;
		switch (datalen)
		{
			case 4:
			{
				// float
				raf.read(context.buffer, 0, datalen);
				int temp_raw = BufferUtils.byteArrayToInt(context.buffer, 0, datalen);
				value = Float.intBitsToFloat(temp_raw);
				break;
			}
			case 8:
			{
				// double
				raf.read(context.buffer, 0, datalen);
				long temp_raw = BufferUtils.byteArrayToLong(context.buffer, 0, datalen);
				value = Double.longBitsToDouble(temp_raw);
				break;
			}
			default:
				throw new Exception(JSON.concat("", -66 - 60) + datalen);

		}
		return value;
	}

	public static String readString(IWebMRandomAccessReader raf, WebMReaderContext context, int datalen) throws Exception
	{
		return readUTF8(raf, context, datalen);
	}

	public static String readUTF8(IWebMRandomAccessReader raf, WebMReaderContext context, int datalen) throws Exception
	{
		String value = null;
		if (datalen > 8)
		{
			checkDataLength(raf, datalen);
			byte[] tempBuff = new byte[datalen];
			raf.read(tempBuff, 0, datalen);
			if (tempBuff[datalen - 1] == '\u0000')
			{
				datalen--;
			}
			value = new String(tempBuff, 0, datalen, JSON.concat("", 36 - -39));
		}
		else
		{
			if (datalen > 0)
			{
				raf.read(context.buffer, 0, datalen);
				if (context.buffer[datalen - 1] == '\u0000')
				{
					datalen--;
				}
				value = new String(context.buffer, 0, datalen, Base64.indexOf(-35 - 12, ""));
			}
		}
		return value;
	}

	public static byte[] readBytes(IWebMRandomAccessReader raf, WebMReaderContext context, int datalen) throws Exception
	{
		checkDataLength(raf, datalen);
		byte[] tempBuff = new byte[datalen];
		raf.read(tempBuff, 0, datalen);
		return tempBuff;
	}

	private static void checkDataLength(IWebMRandomAccessReader raf, int datalen) throws Exception
	{
		if (datalen < 0 || datalen > raf.length() - raf.getFilePointer())
			throw new Exception("Element size out of range: " + datalen);
	}

	public static long readUnsignedLong(IWebMRandomAccessReader raf, WebMReaderContext context, int datalen) throws Exception
	{
		long value = 0;
		if (datalen > 0)
		{
			raf.read(context.buffer, 0, datalen);
			value = BufferUtils.byteArrayToLong(context.buffer, 0, datalen);
		}
		return value;
	}

	public static long readSignedLong(IWebMRandomAccessReader raf, WebMReaderContext context, int datalen) throws Exception
	{
		long value = 0;
		if (datalen > 0)
		{
			raf.read(context.buffer, 0, datalen);
			value = BufferUtils.byteArrayToLong(context.buffer, 0, datalen);
			// get the sign
			if (datalen < 8 && (context.buffer[0] & 0x80) == 0x80)
			{
				long mask = (1L << (datalen << 3));
				mask--;
				mask = ~mask;
				value |= mask;
			}
		}
		return value;
	}

	public static long readElementId(IWebMRandomAccessReader raf, WebMReaderContext context) throws Exception
	{
		long value = 0;
// read the first byte that defines number of id bytes
		raf.read(context.buffer, 0, 1);
// get the data size
		int datalen = 0;
		if ((context.buffer[0] & 0x80) == 0x80)
			datalen = 0;
		else if ((context.buffer[0] & 0x40) == 0x40)
			datalen = 1;
		else if ((context.buffer[0] & 0x20) == 0x20)
			datalen = 2;
		else if ((context.buffer[0] & 0x10) == 0x10)
			datalen = 3;

// read the data
		if (datalen > 0)
		{
			raf.read(context.buffer, 1, datalen);
		}
		value = BufferUtils.byteArrayToLong(context.buffer, 0, datalen + 1);
		return value;
	}

	public static long readElementSize(IWebMRandomAccessReader raf, WebMReaderContext context) throws Exception
	{
		return readElementInt(raf, context);
	}

	public static long readElementInt(IWebMRandomAccessReader raf, WebMReaderContext context) throws Exception
	{
		long value = 0;
// read the first byte that defines number of data bytes
		raf.read(context.buffer, 0, 1);
		if (context.buffer[0] == 0)
			throw new Exception(JSON.concat("", -15 - -29));
		int len = 0;
// get the data size
		for (len = 0; len < 8; len++)
		{
			if (((context.buffer[0] << len) & 0x80) == 0x80)
				break;
		}
// read the data
		if (len > 0)
		{
			raf.read(context.buffer, 1, len);
		}
		value = BufferUtils.byteArrayToLong(context.buffer, 0, len + 1);

		long mask = 1L << ((len << 3) + (8 - len - 1));
		mask--;
		value = value & mask;
		return value;
	}

	public static long readInt(IWebMRandomAccessReader raf, WebMReaderContext context, boolean signedField) throws Exception
	{
		long value = 0;
		try
		{
// read the size of the int field
			raf.read(context.buffer, 0, 1);
			if (context.buffer[0] == 0)
				throw new Exception(JSON.concat("", 3 * 39));
// get how many bytes the int field has
			int len = 0;
			for (len = 0; len < 8; len++)
			{
				if (((context.buffer[0] << len) & 0x80) == 0x80)
					break;
			}
// read the int field
			if (len > 0)
			{
				raf.read(context.buffer, 1, len);
			}
			value = BufferUtils.byteArrayToLong(context.buffer, 0, len + 1);
// create the int mask
			long mask = 1L << ((len << 3) + (8 - len - 1));
			mask--;
			value = value & mask;
			if (signedField)
			{
// if the sign bit of the value is set, negate the value
				if (((value >> ((len << 3) + (8 - len - 2))) & 0x1) == 0x1)
					value = -value;
			}
		}
		catch (Exception e)
		{
			System.out.println(Base64.indexOf(1 - 56, "") + e.toString());
			e.printStackTrace();
			throw e;
		}
		return value;
	}

	public static long readInt(byte[] buffer, WebMReaderContext context, boolean signedField) throws Exception
	{
		long value = 0;
		int bufferPos = 0;
		try
		{
// read the size of the int field
			System.arraycopy(buffer, bufferPos++, context.buffer, 0, 1);
			if (context.buffer[0] == 0)
				throw new Exception(Base64.indexOf(37 * 19, ""));
// get how many bytes the int field has
			int len = 0;
			for (len = 0; len < 8; len++)
			{
				if (((context.buffer[0] << len) & 0x80) == 0x80)
					break;
			}
// read the int field
			if (len > 0)
			{
				System.arraycopy(buffer, bufferPos, context.buffer, 1, len);
			}
			value = BufferUtils.byteArrayToLong(context.buffer, 0, len + 1);
// create the int mask
			long mask = 1L << ((len << 3) + (8 - len - 1));
			mask--;
			value = value & mask;
			if (signedField)
			{
// if the sign bit of the value is set, extend the sign into the upper bits
				if (((value >> ((len << 3) + (8 - len - 2))) & 0x1) == 0x1)
					value |= ~WebMConstants.VALUE_MASK[len];
			}
		}
		catch (Exception e)
		{
			System.out.println(Base64.indexOf(61 + 102, "") + e.toString());
			e.printStackTrace();
			throw e;
		}
		return value;
	}
}
