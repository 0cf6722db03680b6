package com.lanteza.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class BufferUtilsTest
{
	@Test
	public void bigEndianIntAndShortAtOffset()
	{
		byte[] buffer = new byte[10];
		BufferUtils.intToByteArray(0x12345678, buffer, 2, 4);
		BufferUtils.intToByteArray(0xABCD, buffer, 6, 2);
		assertArrayEquals(new byte[] {0, 0, 0x12, 0x34, 0x56, 0x78, (byte)0xAB, (byte)0xCD, 0, 0}, buffer);
		assertEquals(0x12345678, BufferUtils.byteArrayToInt(buffer, 2));
		assertEquals(0xABCD, BufferUtils.byteArrayToInt(buffer, 6, 2));
		assertEquals((short)0xABCD, BufferUtils.byteArrayToShort(buffer, 6));
	}

	@Test
	public void littleEndianFlagAndUnsignedRead()
	{
		byte[] buffer = new byte[4];
		BufferUtils.intToByteArray(0x0102, buffer, 0, 2, true);
		assertEquals(0x02, buffer[0]);
		assertEquals(0x0102, BufferUtils.byteArrayToInt(buffer, 0, 2, true));
		assertEquals(0xFFFFFFFFL, BufferUtils.byteArrayToLong(new byte[] {-1, -1, -1, -1}, 0, 4));
	}

	@Test
	public void crc32IsMpeg2InStreamByteOrder()
	{
		byte[] data = "123456789".getBytes(StandardCharsets.US_ASCII);
		int crc = BufferUtils.doCRC32(-1, data, 0, data.length);
		// MPEG-2 CRC-32 of "123456789" is 0x0376E6E7; its first stream byte is the result's low byte
		assertEquals(0x03, crc & 0xff);
		assertEquals(0x0376E6E7, Integer.reverseBytes(crc));
	}

	@Test
	public void hexRoundTripAndOddLength()
	{
		byte[] data = {0x00, (byte)0xAB, 0x7F};
		assertEquals("00ab7f", BufferUtils.encodeHexString(data));
		assertArrayEquals(data, BufferUtils.decodeHexString("00AB7F"));
		assertArrayEquals(new byte[] {0x0A, (byte)0xBC}, BufferUtils.decodeHexString("abc"));
	}
}
