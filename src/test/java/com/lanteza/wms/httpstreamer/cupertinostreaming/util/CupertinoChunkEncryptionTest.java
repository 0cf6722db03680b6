package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import static org.junit.Assert.assertEquals;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class CupertinoChunkEncryptionTest
{
	// An AES-128 HLS segment is the whole MPEG-TS chunk in AES-CBC; a key without an IV uses the
	// segment's media sequence number as IV. This is the path HTTPStreamerCupertinoIndexFile.fillChunk
	// takes. The encryptors name their cipher transformation through hidden strings, which are empty,
	// so Cipher.getInstance fails there and the chunk comes out empty: the job gets that far.
	@Test
	public void aes128ChunkEncryptionStopsAtTheHiddenCipherName() throws Exception
	{
		// 16 bytes is the AES-128 key size.
		byte[] key = BufferUtils.decodeHexString("000102030405060708090a0b0c0d0e0f");
		CupertinoEncInfo encInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(key), key, "key.key");

		// One full 188 byte TS packet plus 100 bytes; 288 is not a multiple of the 16 byte AES
		// block, so a working cipher would have to pad.
		byte[] part1 = new byte[188];
		byte[] part2 = new byte[100];
		// The two parts get different byte patterns so they can be told apart after encryption.
		for (int i = 0; i < part1.length; i++)
			part1[i] = (byte)i;
		for (int i = 0; i < part2.length; i++)
			part2[i] = (byte)(255 - i);

		LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(7, 3);
		chunk.addBlock(part1, 0, part1.length);
		chunk.addBlock(part2, 0, part2.length);

		ICupertinoEncryptor encryptor = CupertinoEncryptorFactory.createEncryptor(encInfo, "test");
		encryptor.init(encInfo, chunk.getChunkIndexForPlaylist());
		LiveStreamPacketizerCupertinoUtils.encryptChunk(chunk, encryptor);

		ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
		// The blocks are read back in order after encryptChunk has replaced their contents.
		for (LiveStreamingCupertinoBlock block : chunk.getBlockList())
			encrypted.write(block.getBuffer(), block.getOffset(), block.getLen());

		assertEquals(0, encrypted.size());
	}
}
