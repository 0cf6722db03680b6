package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the blocks of one HDS fragment in order with AES in counter mode, the counter starting
 * at the fragment index (in its last 8 bytes), as LiveStreamPacketizerSanJoseUtils.encryptChunk
 * does for a whole fragment.
 */
public class SanJoseEncryptor
{
	private Cipher cipher = null;

	public SanJoseEncryptor(SanJoseEncInfo encInfo, long chunkIndex)
	{
		try
		{
			// The first 8 bytes of the counter block stay zero and the fragment index fills the
			// last 8.
			byte[] counter = new byte[16];
			BufferUtils.longToByteArray(chunkIndex, counter, 8, 8);
			cipher = Cipher.getInstance("AES/CTR/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(encInfo.getEncKeyBytes(), "AES"), new IvParameterSpec(counter));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SanJoseEncryptor.class).error("SanJoseEncryptor: ", e);
			// When setup fails the cipher stays null, so every encryptChunk call returns null.
			cipher = null;
		}
	}

	// encrypted bytes of the block, or null when there is no cipher or encryption fails
	public byte[] encryptChunk(byte[] data, int offset, int len, boolean isLast)
	{
		if (cipher == null)
			return null;

		try
		{
			// Blocks must come in send order with isLast only on the final one. Counter mode
			// carries its keystream across update calls, and doFinal resets the cipher to its
			// initial counter.
			byte[] out = isLast ? cipher.doFinal(data, offset, len) : cipher.update(data, offset, len);
			// update may return null when it produces no output. That becomes an empty array so
			// that null only ever means failure.
			return out == null ? new byte[0] : out;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SanJoseEncryptor.class).error("SanJoseEncryptor.encryptChunk: ", e);
		}
		return null;
	}

	public void close()
	{
		// After close, every encryptChunk call returns null.
		cipher = null;
	}
}
