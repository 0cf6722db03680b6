package com.lanteza.wms.request;

/**
 * RC4 stream cipher. setKey initializes the state from len bytes of key starting at offset; encrypt
 * XORs the key stream into the buffer in place (encrypting and decrypting are the same operation) and
 * keeps the stream position for the next call.
 */
public class RC4 implements IRTMPEncrypt
{
	private int[] state = new int[256];
	private int x = 0;
	private int y = 0;

	public RC4()
	{
	}

	public void setKey(byte[] key, int offset, int len)
	{
		for (int i = 0; i < 256; i++)
			state[i] = i;

		int j = 0;
		for (int i = 0; i < 256; i++)
		{
			// Key bytes are read unsigned and repeated cyclically; for example, a 16-byte key is
			// used 16 times over. A len of 0 throws ArithmeticException.
			j = (j + state[i] + (key[offset + (i % len)] & 0xff)) & 0xff;
			int tmp = state[i];
			state[i] = state[j];
			state[j] = tmp;
		}
		// Resets the stream position, so each new key starts a fresh key stream.
		x = 0;
		y = 0;
	}

	@Override
	public void encrypt(byte[] buffer, int offset, int len)
	{
		for (int i = 0; i < len; i++)
		{
			x = (x + 1) & 0xff;
			y = (y + state[x]) & 0xff;
			int tmp = state[x];
			state[x] = state[y];
			state[y] = tmp;
			buffer[offset + i] ^= (byte)state[(state[x] + state[y]) & 0xff];
		}
	}
}
