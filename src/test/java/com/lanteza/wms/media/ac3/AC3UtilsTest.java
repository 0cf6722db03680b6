/*
 * Builds AC-3 and E-AC-3 frames bit by bit and checks the decoded header fields. It also checks
 * the dac3/dec3 boxes that getCodecConfig builds from a decoded frame, and that these boxes can be
 * read back.
 */
package com.lanteza.wms.media.ac3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AC3UtilsTest
{
	/**
	 * Writes the 0x0B 0x77 sync word, then sets header bits most significant first from byte 2.
	 * For example, bit 9 sets mask 0x80 >> 1 = 0x40 in byte 2 + 1 = 3. Bits not given stay zero.
	 */
	private static byte[] frame(int size, String headerBits)
	{
		byte[] data = new byte[size];
		data[0] = 0x0B;
		data[1] = 0x77;
		for (int i = 0; i < headerBits.length(); i++)
		{
			if (headerBits.charAt(i) == '1')
				data[2 + i / 8] |= (byte)(0x80 >> (i % 8));
		}
		return data;
	}

	@Test
	public void decodesAC3HeaderAndBuildsDac3()
	{
		// crc1, fscod 44.1 kHz, frmsizecod 29 (384 kbit/s, odd: one padding word), bsid 8, bsmod 0, acmod 2/0, dsurmod, lfeon 0
		byte[] data = frame(1672, "0000000000000000" + "01" + "011101" + "01000" + "000" + "010" + "00" + "0");
		AC3Frame frame = AC3Utils.decodeAC3Frame(data, 0, data.length);
		assertFalse(frame.isEAC3());
		assertEquals(44100, frame.getSampleRate());
		assertEquals(2, frame.getChannels());
		assertEquals(1536, frame.getSamplesPerFrame());
		assertEquals(1672, frame.getFrameSize());
		assertEquals(0xA000, frame.channelLayout);

		byte[] dac3 = AC3Utils.getCodecConfig(frame);
		assertArrayEquals(new byte[] {0, 0, 0, 11, 'd', 'a', 'c', '3', 0x50, 0x11, (byte)0xC0}, dac3);
		assertFalse(AC3Utils.isCodecConfigEAC3(dac3));
		assertEquals(44100, AC3Utils.codecConfigToAC3Frame(dac3).getSampleRate());

		// The second sync byte is 0x78, not 0x77, so decoding returns null.
		assertNull(AC3Utils.decodeAC3Frame(new byte[] {0x0B, 0x78, 0, 0, 0x5D, 0x40, 0x40, 0}, 0, 8));
	}

	@Test
	public void decodesEAC3HeaderAndBuildsDec3()
	{
		// strmtyp 0, substream 0, frmsiz 447 (896 bytes), 48 kHz, 6 blocks, acmod 3/2, lfeon, bsid 16,
		// dialnorm, no compr, no mixing metadata, informational metadata with bsmod 0
		byte[] data = frame(896, "00" + "000" + "00110111111" + "00" + "11" + "111" + "1" + "10000" + "11111" + "0" + "0" + "1" + "000");
		AC3Frame frame = AC3Utils.decodeAC3Frame(data, 0, data.length);
		assertTrue(frame.isEAC3());
		assertEquals(48000, frame.getSampleRate());
		assertEquals(6, frame.getChannels());
		assertEquals(896, frame.getFrameSize());
		assertEquals(0xF801, frame.channelLayout);

		// data_rate 224 kbit/s, one independent substream: fscod 0, bsid 16, bsmod 0, acmod 7, lfeon 1
		byte[] dec3 = AC3Utils.getCodecConfig(frame);
		assertArrayEquals(new byte[] {0, 0, 0, 13, 'd', 'e', 'c', '3', 0x07, 0x00, 0x20, 0x0F, 0x00}, dec3);
		assertTrue(AC3Utils.isCodecConfigEAC3(dec3));
		// The Apple HLS config is the dec3 payload without its 8-byte box header.
		assertArrayEquals(new byte[] {0x07, 0x00, 0x20, 0x0F, 0x00}, AC3Utils.codecConfigToAppleHLSConfig(dec3));
	}
}
