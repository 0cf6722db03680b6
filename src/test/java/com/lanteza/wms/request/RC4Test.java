/*
 * Checks the RC4 cipher, which encrypts a buffer in place. The key is read only from the given
 * offset and length of a larger buffer. Splitting the data over several encrypt calls gives the
 * same bytes as one call, because the key stream carries on from where the previous call stopped.
 */
package com.lanteza.wms.request;

import static org.junit.Assert.assertArrayEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class RC4Test
{
	private static byte[] bytes(String str)
	{
		return str.getBytes(StandardCharsets.US_ASCII);
	}

	@Test
	public void encryptsKnownVectorAndKeyOffset()
	{
		// key "Key" taken from the middle of a larger buffer
		byte[] key = bytes("xxKeyxx");
		RC4 rc4 = new RC4();
		rc4.setKey(key, 2, 3);

		byte[] data = bytes("Plaintext");
		rc4.encrypt(data, 0, data.length);
		assertArrayEquals(new byte[] {(byte)0xBB, (byte)0xF3, (byte)0x16, (byte)0xE8, (byte)0xD9, (byte)0x40, (byte)0xAF, (byte)0x0A, (byte)0xD3}, data);
	}

	@Test
	public void keyStreamContinuesAcrossCalls()
	{
		RC4 whole = new RC4();
		whole.setKey(bytes("Secret"), 0, 6);
		byte[] expected = bytes("Attack at dawn");
		whole.encrypt(expected, 0, expected.length);

		RC4 pieces = new RC4();
		pieces.setKey(bytes("Secret"), 0, 6);
		byte[] data = bytes("Attack at dawn");
		pieces.encrypt(data, 0, 5);
		// 5 + 9 = 14 bytes cover all of "Attack at dawn"; this second call has to resume the key
		// stream at byte 5 for the result to match.
		pieces.encrypt(data, 5, data.length - 5);
		assertArrayEquals(expected, data);
	}
}
