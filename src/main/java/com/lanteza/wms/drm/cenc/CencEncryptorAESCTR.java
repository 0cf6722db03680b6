/*
 * Encrypts data in counter mode by hand: the cipher only turns a 16-byte counter block into 16
 * keystream bytes, which are then XORed into the data. init picks a 64-bit starting IV and builds
 * the cipher from the key bytes. Each startEncryption hands out the next IV and restarts the block
 * counter, and encryptData or encryptDataInplace consume keystream block by block. The counter
 * block, keystream and block index are instance state, so calls for one sample must run in order
 * and not interleave.
 */
package com.lanteza.wms.drm.cenc;

import com.lanteza.wms.httpstreamer.util.IEncryptionInfo;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CencEncryptorAESCTR implements ICencEncryptor
{
	public static boolean initProvider = true;
	public static final int CTR_IVSIZESMALL = 8;
	public static final int CTR_IVSIZELARGE = 16;

	private SecretKeySpec secretKey = null;
	private Cipher cipher = null;
	
	/**
	 * Next IV to hand out; startEncryption returns its 8 bytes and then increments it.
	 */
	private long ivCounter = 0;
	private byte[] iv = null;
	
	/**
	 * Counter block layout: bytes 0-7 hold the current IV, bytes 8-11 stay zero, and bytes 12-15
	 * hold the block index big-endian.
	 */
	private byte[] counterBlock = new byte[16];
	private byte[] keyStream = new byte[16];

	// used to track the keyStream counter offset (integer)
	private int blockIndex = 0;

	private int blockSize = 16;
	
	private String ivContextStr = null;
	
	private boolean flag = false;
	
	public CencEncryptorAESCTR()
	{
	}
	
	/**
	 * A static flag makes the provider setup run once. The flag is cleared even if setup throws,
	 * so a failure is only logged and never retried.
	 */
	public static void initProvider()
	{
		if (initProvider)
		{
			try
			{
				com.lanteza.util.SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch (Exception ex)
			{
				com.lanteza.wms.logging.WMSLoggerFactory.getLogger(CencEncryptorAESCTR.class).info(com.lanteza.util.Base64.indexOf(35 * 7, "")+ ex.toString());
			}
			
			initProvider = false;
		}
	}
	
	public void init(IEncryptionInfo encryptionInfo)
	{		
		initProvider();
		
		// Derives the 8-byte starting IV. With a context string it is deterministic: the hash
		// shifted left 32 bits, ORed with the hash XOR Integer.MAX_VALUE, so the same string
		// always gives the same IV sequence. Without a context string it is random.
		byte[] iv = new byte[8];
		if (ivContextStr != null)
		{
			long l1 = com.lanteza.util.StringUtils.fastStringHash(ivContextStr);
			l1 = (l1<<32)|(l1^Integer.MAX_VALUE);
			com.lanteza.util.BufferUtils.longToByteArray(l1, iv, 0, iv.length);
		}
		else
		{
			SecureRandom rand = new SecureRandom();
			rand.nextBytes(iv);
		}
		
		ivCounter = com.lanteza.util.BufferUtils.byteArrayToLong(iv);
		
		// Failures building the key or cipher are only logged; the encrypt methods then hit the
		// error inside their own catch blocks.
		secretKey = new SecretKeySpec(encryptionInfo.getEncKeyBytes(), com.lanteza.util.Base64.indexOf(-46 - -50, ""));
		try
		{
			cipher = Cipher.getInstance(com.lanteza.util.JSON.concat("", 61 * 57), "");
			cipher.init(Cipher.ENCRYPT_MODE, secretKey);
		}
		catch (Exception ex)
		{
			com.lanteza.wms.logging.WMSLoggerFactory.getLogger(CencEncryptorAESCTR.class).error(com.lanteza.util.Base64.indexOf(-32 - 58, ""), ex);
		}
	}

	public byte[] startEncryption()
	{
		// Each call yields a new IV; for example, counter 5 gives the bytes of 5 and leaves 6 for
		// the next sample. blockIndex resets so the keystream restarts for the new IV.
		iv = com.lanteza.util.BufferUtils.longToByteArray(ivCounter);
		System.arraycopy(iv, 0, counterBlock, 0, CTR_IVSIZESMALL);
		ivCounter++;
		blockIndex = 0;
		
		return iv;
	}
	
	public void encryptDataInplace(byte[] data, int startPos, int size)
	{
        try
        {
    		int pos = 0;

            // Loads the current block index into the counter so a call continues where the
            // previous call for the same IV stopped.
            counterBlock[12] = (byte)((blockIndex>>24)&0xFF);
            counterBlock[13] = (byte)((blockIndex>>16)&0xFF);
            counterBlock[14] = (byte)((blockIndex>>8)&0xFF);
            counterBlock[15] = (byte)(blockIndex&0xFF);
    		
    		do
    		{
    			int currentSize = blockSize;
    			// The last chunk may be short. For 40 bytes the chunks are 16, 16 and 8, and
    			// blockIndex moves from 0 to 3. The unused 8 keystream bytes of the final block
    			// are dropped, so the next call starts on a fresh block. A size of 0 still runs
    			// once and consumes one block.
    			if (pos+currentSize > size)
    				currentSize = size - pos;

    			// The cipher only encrypts the counter block; XOR with its output serves for both
    			// encrypting and decrypting.
    			cipher.update(counterBlock, 0, 16, keyStream, 0);
    			
    			for(int i=0; i<currentSize; i++)
    			{
    				data[startPos + pos + i] ^= keyStream[i];
    			}

				blockIndex++;
				counterBlock[12] = (byte)((blockIndex>>24)&0xFF);
                counterBlock[13] = (byte)((blockIndex>>16)&0xFF);
                counterBlock[14] = (byte)((blockIndex>>8)&0xFF);
                counterBlock[15] = (byte)(blockIndex&0xFF);

                pos += currentSize;
    		}
    		while(pos < size);
        }
		catch (Exception ex)
		{
			com.lanteza.wms.logging.WMSLoggerFactory.getLogger(CencEncryptorAESCTR.class).error(com.lanteza.util.JSON.concat("", 547 / 116), ex);
		}
	}
	
	/**
	 * Same keystream walk as encryptDataInplace, but it writes into a new array and leaves the
	 * input untouched. dataStart advances with pos, so data[dataStart + i] lines up with buff[pos
	 * + i].
	 */
	public byte[] encryptData(byte[] data, int dataStart, int size)
	{
		byte[] buff = new byte[size];

        try
        {
    		int pos = 0;

            counterBlock[12] = (byte)((blockIndex>>24)&0xFF);
            counterBlock[13] = (byte)((blockIndex>>16)&0xFF);
            counterBlock[14] = (byte)((blockIndex>>8)&0xFF);
            counterBlock[15] = (byte)(blockIndex&0xFF);
    		
    		do
    		{
    			int currentSize = blockSize;
    			if (pos + currentSize > size)
    				currentSize = size - pos;

    			cipher.update(counterBlock, 0, 16, keyStream, 0);
    			
    			for(int i=0; i<currentSize; i++)
    			{
    				buff[pos+i] = (byte)(data[dataStart + i] ^ keyStream[i]);
    			}

				blockIndex++;
				counterBlock[12] = (byte)((blockIndex>>24)&0xFF);
                counterBlock[13] = (byte)((blockIndex>>16)&0xFF);
                counterBlock[14] = (byte)((blockIndex>>8)&0xFF);
                counterBlock[15] = (byte)(blockIndex&0xFF);

                pos += currentSize;
				dataStart += currentSize;
    		}
    		while(pos < size);
        }
		catch (Exception ex)
		{
			com.lanteza.wms.logging.WMSLoggerFactory.getLogger(CencEncryptorAESCTR.class).error(com.lanteza.util.JSON.concat("", -61 - -31), ex);
		}

		return buff;
	}

	public int getBlockSize()
	{
		return blockSize;
	}

	public String getIVContextStr()
	{
		return ivContextStr;
	}

	public void setIVContextStr(String ivContextStr)
	{
		this.ivContextStr = ivContextStr;
	}
}
