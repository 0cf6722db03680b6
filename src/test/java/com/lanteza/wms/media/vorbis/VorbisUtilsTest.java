package com.lanteza.wms.media.vorbis;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class VorbisUtilsTest
{
	private final byte[] buf = new byte[128];
	private int pos = 0;

	// Vorbis packing: low bit of the value first, into each byte from its low end
	private void put(int value, int bits)
	{
		for (int i = 0; i < bits; i++, pos++)
			buf[pos >> 3] |= ((value >> i) & 1) << (pos & 7);
	}

	private void put(int type, String text)
	{
		put(type, 8);
		for (char c : text.toCharArray())
			put(c, 8);
	}

	@Test
	public void stereoCouplingKeepsModesInStep()
	{
		put(2, 8); put(30, 8); put(16, 8);				// lacing: 3 headers, 30 and 16 bytes
		put(1, "vorbis"); put(0, 32); put(2, 8); put(44100, 32); put(0, 32); put(128000, 32); put(0, 32); put(0xB8, 8); put(1, 8);
		put(3, "vorbis"); put(0, 32); put(0, 32); put(1, 8);
		put(5, "vorbis");
		put(0, 8); put(0x564342, 24); put(1, 16); put(1, 24); put(0, 2); put(0, 5); put(0, 4);	// one codebook
		put(0, 6); put(0, 16);							// time domain
		put(0, 6); put(0, 16); put(0, 8 + 16 + 16 + 6 + 8 + 4 + 8);	// one floor of type 0
		put(0, 6); put(0, 16); put(0, 24 + 24 + 24 + 6 + 8 + 3 + 1);	// one residue of type 0
		put(0, 6); put(0, 16); put(0, 1);				// one mapping, one submap
		put(1, 1); put(0, 8); put(0, 1); put(1, 1);		// coupling: one step, magnitude 0, angle 1
		put(0, 2); put(0, 24);
		put(1, 6);										// two modes: short then long block
		put(0, 1); put(0, 40); put(1, 1); put(0, 40);
		put(1, 1);										// framing

		VorbisPrivateHeaderData header = VorbisUtils.decodePrivateHeader(Arrays.copyOf(buf, (pos + 7) >> 3));
		assertEquals(2, header.audioChannels);
		assertEquals(2, header.setupModes.length);
		assertEquals(1, header.setupModes[VorbisUtils.getModeIndex(header, new byte[] {0x02}, 0)].blockFlag);
	}
}
