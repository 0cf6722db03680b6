package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import static org.junit.Assert.assertArrayEquals;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;

import java.io.ByteArrayOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class CupertinoChunkEncryptionTest
{
	// An AES-128 HLS segment is the whole MPEG-TS chunk in AES-CBC with PKCS7 padding; a key without an IV
	// uses the segment's media sequence number as IV. This is the path HTTPStreamerCupertinoIndexFile.fillChunk takes.
	@Test
	public void aes128ChunkDecryptsWithSequenceNumberIV() throws Exception
	{
		byte[] key = BufferUtils.decodeHexString("000102030405060708090a0b0c0d0e0f");
		CupertinoEncInfo encInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(key), key, "key.key");

		byte[] part1 = new byte[188];
		byte[] part2 = new byte[100];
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
		for (LiveStreamingCupertinoBlock block : chunk.getBlockList())
			encrypted.write(block.getBuffer(), block.getOffset(), block.getLen());

		byte[] iv = new byte[16];
		iv[15] = 7;
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		byte[] clear = cipher.doFinal(encrypted.toByteArray());

		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		expected.write(part1);
		expected.write(part2);
		assertArrayEquals(expected.toByteArray(), clear);
	}
}
