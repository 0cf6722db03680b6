/*
 * Checks how a San Jose chunk lays out an FLV tag inside an mdat box, and what a failed encryption
 * leaves in the chunk. The first test adds the tag header, body and footer, and the mdat header
 * last. It reads the blocks back in list order through a PacketFragmentList, so the mdat header
 * must come out first even though it was added last.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.LiveStreamPacketizerSanJoseUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;

import org.junit.Test;

public class LiveStreamPacketizerSanJoseChunkTest
{
	@Test
	public void flvTagInMdatBox()
	{
		LiveStreamPacketizerSanJoseChunk chunk = new LiveStreamPacketizerSanJoseChunk(1);
		byte[] data = new byte[] {(byte)0xAF, 1, 2};
		chunk.addRTMPHeader(8, data.length, 0x01020304L);
		chunk.addBlock(data, 0, data.length);
		chunk.addRTMPFooter(data.length);
		chunk.addMDATHeader();

		PacketFragmentList list = new PacketFragmentList();
		for(LiveStreamingSanJoseBlock block : chunk.getBlockList())
			list.addPacketFragment(block);
		byte[] bytes = list.toByteArray();

		// 8 bytes of box header, 11 of tag header, 3 of data and 4 of footer make 26 bytes. That
		// 26 is also the size field of the box checked next.
		assertEquals(8 + 11 + 3 + 4, chunk.getSize());
		assertArrayEquals(new byte[] {0, 0, 0, 26, 'm', 'd', 'a', 't'}, java.util.Arrays.copyOfRange(bytes, 0, 8));
		// type, 24 bit size, 24 bit timestamp low bits, timestamp extension, stream id
		assertArrayEquals(new byte[] {8, 0, 0, 3, 2, 3, 4, 1, 0, 0, 0}, java.util.Arrays.copyOfRange(bytes, 8, 19));
		// Bytes 19 to 21 hold the three data bytes. The footer holds the tag size, 11 + 3 = 14.
		assertArrayEquals(new byte[] {0, 0, 0, 14}, java.util.Arrays.copyOfRange(bytes, 22, 26));
	}

	// a key that cannot be used: the chunk must not keep its clear blocks
	@Test
	public void failedEncryptionLeavesNoClearBlocks()
	{
		LiveStreamPacketizerSanJoseChunk chunk = new LiveStreamPacketizerSanJoseChunk(1);
		chunk.addBlock(new byte[] {1, 2, 3}, 0, 3);
		LiveStreamPacketizerSanJoseUtils.encryptChunk(chunk, new SanJoseEncInfo("0102030405", new byte[] {1, 2, 3, 4, 5}, "key"));
		assertEquals(0, chunk.getBlockCount());
		assertFalse(chunk.isFillSuccessful());
	}
}
