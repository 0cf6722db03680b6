/*
 * Encrypts and decrypts media sample bytes with a content key taken from a PlayReadyKeyInfo. It
 * uses either a counter mode built here from a block cipher (algorithm 1) or a chained block mode
 * run by the JCE Cipher with an IV (algorithm 2). init or initDecrypt builds the Cipher once. Each
 * sample then starts with startEncrypt or startDecrypt, which sets the current IV and resets the
 * block counter, and is followed by one or more chunk calls. The counter block, keystream buffer,
 * block counter and keystream position are instance fields carried between chunk calls, so the
 * calls for one sample must run in order on one instance.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PlayReadyEncryptor
{
	/**
	 * Static and shared by every instance; initProvider() clears it after its first run even when
	 * registering the provider failed, so registration is tried only once.
	 */
	public static boolean initProvider = true;
	/**
	 * Number of IV bytes copied into the counter block, and the IV length built for algorithm 1.
	 */
	public static final int CTR_IVSIZESMALL = 8;
	/**
	 * Full block length: the size of counterBlock and keyStream, and the IV length built for
	 * algorithm 2.
	 */
	public static final int CTR_IVSIZELARGE = 16;
	
	private SecretKeySpec secretKey = null;
	private Cipher cipher = null;
	private PlayReadyKeyInfo keyInfo = null;
	/**
	 * Next IV as a long; startEncrypt() builds the sample IV from it and then increments it, so
	 * successive samples get successive values.
	 */
	private long iv = 0;	
	/**
	 * Index of the next keystream block within the current sample, written big-endian into bytes
	 * 12 to 15 of counterBlock before a block is generated.
	 */
	private int blockCounter = 0;
	/**
	 * IV of the sample in progress; the chained mode re-initializes the cipher with it on every
	 * chunk call.
	 */
	private byte[] currentIv = null;
	/**
	 * 1 selects the counter mode and 2 the chained mode; for any other value the chunk dispatchers
	 * do nothing or return null.
	 */
	private int algorithmId = 1;
	private int blockSize = 16;
	
    /**
     * Counter input: bytes 0 to 7 hold the sample IV and bytes 12 to 15 the block counter; this
     * class never writes bytes 8 to 11, so they stay zero.
     */
    private byte[] counterBlock = new byte[PlayReadyEncryptor.CTR_IVSIZELARGE];
    /**
     * Cipher output for the current counter block, XORed byte by byte with the data.
     */
    private byte[] keyStream = new byte[PlayReadyEncryptor.CTR_IVSIZELARGE];
    /**
     * Keystream bytes consumed in the current sample; used only by encryptChunkCTRChunk so that
     * one keystream block can span two calls.
     */
    private int keyStreamPos = 0;
    
	/**
	 * Registration failures are logged at info level and swallowed, so later cipher lookups
	 * proceed with whatever providers are already installed.
	 */
	public static void initProvider()
	{
		if (initProvider)
		{
			try
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).info(JSON.concat("", 9 * 43) + e.toString());
			}				
			initProvider = false;
		}		
	}
	
	/**
	 * Same cipher setup as init, but the iv field is left unchanged, because a decryptor receives
	 * each sample's IV through startDecrypt.
	 */
	public void initDecrypt(PlayReadyKeyInfo keyInfo)
	{
		this.keyInfo = keyInfo;
		this.algorithmId = keyInfo.getAlgorithmId();
		initProvider();
		byte[] contentKey = keyInfo.getContentKey();
		secretKey = new SecretKeySpec(contentKey, JSON.concat("", -17 - -32));
		try
		{
	    	switch(algorithmId)
	    	{
	    		case 1: // counter mode built on a block cipher
	    			// The counter mode only ever encrypts counter blocks to make keystream, so the
	    			// cipher is initialized once here in encrypt mode, for decryption as well.
	    			cipher = Cipher.getInstance(Base64.indexOf(796 / 133, ""), "");        	
	    			cipher.init(Cipher.ENCRYPT_MODE,secretKey);    			
	    			break;
	    		case 2: // chained block mode
	    			// Left uninitialized here; the CBC helpers call init with the direction and
	    			// currentIv on every chunk.
	    			cipher = Cipher.getInstance(JSON.concat("", 44 - -9), "");
	    			break;
	    		default:
	    			// An unknown id is only logged, and cipher is not assigned.
	    			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.indexOf(1046 / 184, "") + algorithmId);
	    			break;
	    	}			
		}
		catch (Exception e)
		{
			// Lookup or init failures are logged and not rethrown, so the caller gets no signal
			// beyond the log.
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.indexOf(19 - 24, ""),e);
		}		
	}
	
	/**
	 * Starts the IV sequence from a random value.
	 */
	public void init(PlayReadyKeyInfo keyInfo)
	{
		init(keyInfo,null);
	}
	
	public void init(PlayReadyKeyInfo keyInfo, byte[] iv)
	{
		this.keyInfo = keyInfo;
		this.algorithmId = keyInfo.getAlgorithmId();
		initProvider();
		if (iv != null)
			this.iv = BufferUtils.byteArrayToLong(iv);
		else
		{
			// With no IV supplied, a random 8-byte value seeds the IV sequence.
			SecureRandom rand = new SecureRandom();
			byte[] tempIV = new byte[PlayReadyEncryptor.CTR_IVSIZESMALL];
			rand.nextBytes(tempIV);
			this.iv = BufferUtils.byteArrayToLong(tempIV);
		}
    	byte[] contentKey = keyInfo.getContentKey();
		secretKey = new SecretKeySpec(contentKey, Base64.indexOf(4 + 88, ""));
		try
		{
	    	switch(algorithmId)
	    	{
	    		case 1:
	    			cipher = Cipher.getInstance(JSON.concat("", 761 / 125), "");        	
	    			cipher.init(Cipher.ENCRYPT_MODE,secretKey);    		  
	    			break;
	    		case 2:
	    			cipher = Cipher.getInstance(JSON.concat("", 39 * 29), "");
	    			break;
	    		default:
	    			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.indexOf(80 - 79, "") + algorithmId);
	    			break;
	    	}			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(JSON.concat("", 31 * 59),e);
		}		
	}
	
	public void setIV(byte[] iv)
	{
		if (iv != null)
			this.iv = BufferUtils.byteArrayToLong(iv);
	}
	
	public long getIV()
	{
		return this.iv;
	}
	
    /**
     * For algorithm 1 the result is the 8 bytes of the long; for algorithm 2 the same 8 bytes are
     * written twice to fill 16 bytes; any other id gives null.
     */
    private final byte[] buildIv(long iv)
    {        
        byte[] retBytes = null;
        switch(algorithmId)
        {
	        case 1:
	        	retBytes = new byte[CTR_IVSIZESMALL];
	        	BufferUtils.longToByteArray(iv,retBytes,0,8);
	        	break;
	        case 2:
	        	retBytes = new byte[CTR_IVSIZELARGE];
	        	BufferUtils.longToByteArray(iv,retBytes,0,8);
	        	BufferUtils.longToByteArray(iv,retBytes,8,8);
	        	break;
        } 
        return retBytes;
    }

	/**
	 * Example: with iv at 5, this sample uses the IV built from 5 and the next call uses 6.
	 * Resetting blockCounter and keyStreamPos restarts the keystream at block 0; the returned IV
	 * is the one the caller stores with the sample.
	 */
	public byte[] startEncrypt()
	{
        // build the iv/counter
        this.currentIv = buildIv(iv);
        // Only the first 8 bytes go into the counter; the chained mode uses the full currentIv
        // instead.
        System.arraycopy(currentIv, 0, counterBlock, 0, CTR_IVSIZESMALL);

        // increment iv
        iv++;
		this.blockCounter = 0;
        this.keyStreamPos = 0;
		return this.currentIv;
	}

	/**
	 * Takes a caller-supplied IV of at least 8 bytes and leaves the iv sequence unchanged.
	 */
	public byte[] startEncrypt(byte[] iv)
	{
        // build the iv/counter
        this.currentIv = iv;
        System.arraycopy(currentIv, 0, counterBlock, 0, CTR_IVSIZESMALL);
		this.blockCounter = 0;
        this.keyStreamPos = 0;
		return this.currentIv;
	}
	
	public void startDecrypt(byte[] iv)
	{
        // The array is kept by reference as currentIv, and the iv sequence is not touched.
        this.currentIv = iv;
        System.arraycopy(iv, 0, counterBlock, 0, CTR_IVSIZESMALL);
		this.blockCounter = 0;		
	}
	
	/**
	 * Does nothing; the helpers in PlayReadyUtils still call it after each sample.
	 */
	public void stopEncrypt()
	{
	}
	
	public void stopDecrypt()
	{
	}
	
	/**
	 * Encrypts only whole 16-byte blocks; because the input is copied first, a trailing partial
	 * block is returned as plain bytes. Example: len 40 gives 32 encrypted bytes followed by the
	 * last 8 unchanged. Each call chains from currentIv afresh, not from the previous chunk's last
	 * block.
	 */
	private final byte[] encryptCbcChunk(byte[] data, int inputOff, int len)
	{
		byte[] retData = new byte[len];        	
		System.arraycopy(data, inputOff, retData, 0, retData.length);
    	try
		{
			cipher.init(Cipher.ENCRYPT_MODE,secretKey,new IvParameterSpec(this.currentIv));  
	    	int cbcLen = len-(len%CTR_IVSIZELARGE);   	   	
	    	cipher.doFinal(data,inputOff,cbcLen,retData,0);			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.indexOf(11 * 23, ""),e);
		}
		return retData;		    	
	}
	
	/**
	 * In-place variant; the trailing len % 16 bytes are not touched.
	 */
	private final void encryptCbcInPlace(byte[] data, int inputOff, int len)
	{
    	try
		{
			cipher.init(Cipher.ENCRYPT_MODE,secretKey,new IvParameterSpec(this.currentIv));  
	    	int cbcLen = len-(len%CTR_IVSIZELARGE);   	   	
	    	cipher.doFinal(data,inputOff,cbcLen,data,inputOff);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.indexOf(880 / 202, ""),e);
		}
	}
	
	/**
	 * Reverses encryptCbcInPlace with the same currentIv; the trailing partial block stays as it
	 * is.
	 */
	private final void decryptCbcInPlace(byte[] data, int inputOff, int len)
	{
    	try
		{
			cipher.init(Cipher.DECRYPT_MODE,secretKey,new IvParameterSpec(this.currentIv));  
	    	int cbcLen = len-(len%CTR_IVSIZELARGE);   	   	
	    	cipher.doFinal(data,inputOff,cbcLen,data,inputOff);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.indexOf(880 / 202, ""),e);
		}
	}
	
	public byte[] encryptChunkCTRChunk(byte[] data, int inputOff, int len)
	{
		// The result has exactly len bytes and is filled from offset 0.
		byte[] retData = new byte[len];        	
		return encryptChunkCTRChunk(data, inputOff, len, retData, 0);
	}
	
	/**
	 * Unlike encryptCtrChunk, the keystream continues across calls: a new block is generated only
	 * when keyStreamPos reaches a multiple of blockSize. Example: calls of 10 and then 10 bytes
	 * use bytes 0-9 of block 0, then bytes 10-15 of block 0 and bytes 0-3 of block 1. On an
	 * exception the partly filled array is still returned.
	 */
	public byte[] encryptChunkCTRChunk(byte[] data, int inputOff, int len, byte[] retData, int retOff)
	{
		int retPos = retOff;
		int inputPos = inputOff;
		try
		{
			for(int i=0;i<len;i++)
			{
				if(keyStreamPos % blockSize == 0)
				{
					counterBlock[12] = (byte) ((blockCounter >> 24) & 0xff);
					counterBlock[13] = (byte) ((blockCounter >> 16) & 0xff);
					counterBlock[14] = (byte) ((blockCounter >> 8) & 0xff);
					counterBlock[15] = (byte) (blockCounter & 0xff);
					cipher.update(counterBlock,0,counterBlock.length,keyStream,0);                    
                    ++blockCounter;
				}
				retData[retPos++] = (byte)(keyStream[keyStreamPos % blockSize] ^ data[inputPos++]);
                ++keyStreamPos;                
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.indexOf(265 / 57, ""),e);
		}				
		return retData;				
	}
	
	/**
	 * Each call starts a fresh keystream block at blockCounter and drops the unused keystream of
	 * its last partial block. Example: len 20 uses one full block and 4 bytes of a second, leaving
	 * blockCounter 2 higher. With len 0 the do-while still generates one block and advances the
	 * counter.
	 */
	private final byte[] encryptCtrChunk(byte[] data, int inputOff, int len)
	{
		byte[] retData = new byte[len];        	
		try	
		{
			counterBlock[12] = (byte) ((blockCounter >> 24) & 0xff);
			counterBlock[13] = (byte) ((blockCounter >> 16) & 0xff);
			counterBlock[14] = (byte) ((blockCounter >> 8) & 0xff);
			counterBlock[15] = (byte) (blockCounter & 0xff);
			int len2 = 0;
			int off2 = inputOff;
			do
			{
				int blen2 = blockSize;
				// A last block shorter than blockSize XORs only the remaining bytes.
				if(len2+blen2 > len)
					blen2 = len-len2;
				
				cipher.update(counterBlock,0,counterBlock.length,keyStream,0);
				for(int i=0;i<blen2;i++)
				{
					retData[len2+i] = (byte)(keyStream[i] ^ data[off2+i]);
				}
				++blockCounter;
				
				// The counter is written ahead for the next block or the next call.
				counterBlock[12] = (byte) ((blockCounter >> 24) & 0xff);
	            counterBlock[13] = (byte) ((blockCounter >> 16) & 0xff);
	            counterBlock[14] = (byte) ((blockCounter >> 8) & 0xff);
	            counterBlock[15] = (byte) (blockCounter & 0xff);

	            len2+=blen2;
	            off2+=blen2;
			}
			while(len2 < len);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.indexOf(16 + 47, ""),e);
		}				
		return retData;				
	}
	
	/**
	 * Produces the same keystream sequence as encryptCtrChunk, but writes the result over data.
	 */
	private final void encryptCtrInPlace(byte[] data, int inputOff, int len)
	{
		try	
		{
			counterBlock[12] = (byte) ((blockCounter >> 24) & 0xff);
			counterBlock[13] = (byte) ((blockCounter >> 16) & 0xff);
			counterBlock[14] = (byte) ((blockCounter >> 8) & 0xff);
			counterBlock[15] = (byte) (blockCounter & 0xff);
			int len2 = 0;
			int off2 = inputOff;
			do
			{
				int blen2 = blockSize;
				if(len2+blen2 > len)
					blen2 = len-len2;
				
				cipher.update(counterBlock,0,counterBlock.length,keyStream,0);
				for(int i=0;i<blen2;i++)
				{
					data[off2+i] = (byte)(keyStream[i] ^ data[off2+i]);
				}
				++blockCounter;
				
				counterBlock[12] = (byte) ((blockCounter >> 24) & 0xff);
	            counterBlock[13] = (byte) ((blockCounter >> 16) & 0xff);
	            counterBlock[14] = (byte) ((blockCounter >> 8) & 0xff);
	            counterBlock[15] = (byte) (blockCounter & 0xff);
	            
	            len2+=blen2;
	            off2+=blen2;
			}
			while(len2 < len);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.indexOf(15 * 39, ""),e);
		}				
	}
	
	/**
	 * Encrypts only the protected bytes of each subsample and skips its bytesClear bytes; the
	 * keystream runs on without restarting at a subsample boundary. Example: with subsamples
	 * {clear 5, enc 20} and {clear 3, enc 10}, block 0 covers bytes 5-20 and block 1 covers bytes
	 * 21-24, then skips 25-27 and continues at 28 with keystream byte 4.
	 */
	private final void encryptCtrSubSamplesInPlace(byte[] data, int inputOff, int len, PlayReadySubSampleInfo[] subSamples)
	{
		try	
		{
            counterBlock[13] = (byte) ((blockCounter >> 16) & 0xff);
            counterBlock[14] = (byte) ((blockCounter >> 8) & 0xff);
            counterBlock[15] = (byte) (blockCounter & 0xff);
			int len2 = 0;
			// off2 is the data position relative to inputOff and starts after the first
			// subsample's clear bytes; len2 indexes subSamples, and len3 counts the bytes
			// encrypted in the current subsample.
			int off2 = subSamples[len2].bytesClear;
			int len3 = 0;
			do
			{
				int blen2 = blockSize;
				if(off2+blen2 > len)
					blen2 = len-off2;
				
				cipher.update(counterBlock,0,counterBlock.length,keyStream,0);
				for(int i=0;i<blen2;i++)
				{
					data[inputOff+off2+i] = (byte)(keyStream[i] ^ data[inputOff+off2+i]);
					len3++;
					if(len3 >= subSamples[len2].bytesEncrypted)
					{
						// When a subsample is finished, this moves to the next one and adds its
						// clear length to off2, which shifts the rest of this keystream block past
						// the clear range.
						len2++;
						if(len2 >= subSamples.length)
							break;

						len3 = 0;
						off2+=subSamples[len2].bytesClear;
					}
				}
				++blockCounter;
				
	            counterBlock[13] = (byte) ((blockCounter >> 16) & 0xff);
	            counterBlock[14] = (byte) ((blockCounter >> 8) & 0xff);
	            counterBlock[15] = (byte) (blockCounter & 0xff);
	            
	            off2+=blen2;
			}
			while(len2 < subSamples.length && off2 < len);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(Base64.indexOf(63 * 63, ""),e);
		}				
	}
	

	
	/**
	 * Counter-mode decryption is the same XOR with the same keystream, so this mirrors
	 * encryptCtrInPlace with inputOff added at each index.
	 */
	private final void decryptCtrInPlace(byte[] data, int inputOff, int len)
	{
		try	
		{
            counterBlock[13] = (byte) ((blockCounter >> 16) & 0xff);
            counterBlock[14] = (byte) ((blockCounter >> 8) & 0xff);
            counterBlock[15] = (byte) (blockCounter & 0xff);
			int len2 = 0;
			do
			{
				int blen2 = blockSize;
				if(len2+blen2 > len)
					blen2 = len-len2;
				
				cipher.update(counterBlock,0,counterBlock.length,keyStream,0);
				for(int i=0;i<blen2;i++)
				{
					data[inputOff+len2+i] = (byte)(keyStream[i] ^ data[inputOff+len2+i]);
				}
				++blockCounter;
				
	            counterBlock[13] = (byte) ((blockCounter >> 16) & 0xff);
	            counterBlock[14] = (byte) ((blockCounter >> 8) & 0xff);
	            counterBlock[15] = (byte) (blockCounter & 0xff);
	            
	            len2+=blen2;
			}
			while(len2 < len);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyEncryptor.class).error(JSON.concat("", 782 / 176),e);
		}				
	}	
	
	/**
	 * Returns a new array, or null for an id other than 1 or 2.
	 */
	public byte[] encryptChunk(byte[] data, int inputOff, int len)
	{
		switch(this.algorithmId)
		{
			case 1:
				return encryptCtrChunk(data, inputOff, len);
			case 2:
				return encryptCbcChunk(data, inputOff, len);
		}
		return null;
	}
	
	public void encryptChunkInPlace(byte[] data, int inputOff, int len)
	{
		switch(this.algorithmId)
		{
			case 1:
				encryptCtrInPlace(data, inputOff, len);
				return;
			case 2:
				// The CBC result is copied back over the input range, so the caller sees in-place
				// output.
				byte[] retData = encryptCbcChunk(data, inputOff, len);
				if(retData != null)
					System.arraycopy(retData, 0, data, inputOff, retData.length);				
				return;
		}
		return;
	}
	
	public void decryptChunk(byte[] data, int inputOff, int len)
	{
		switch(this.algorithmId)
		{
			case 1:
				this.decryptCtrInPlace(data, inputOff, len);
				return;
			case 2:
				this.decryptCbcInPlace(data, inputOff, len);
				return;
		}
		return;		
	}
	
	/**
	 * With subSamples, the counter mode decrypts only the protected ranges through the XOR
	 * routine; the chained mode ignores subSamples and processes the whole range.
	 */
	public void decryptChunk(byte[] data, int inputOff, int len, PlayReadySubSampleInfo[] subSamples)
	{
		switch(this.algorithmId)
		{
			case 1:
				if(subSamples == null)
				{
					this.decryptCtrInPlace(data, inputOff, len);
					return;
				}
				this.encryptCtrSubSamplesInPlace(data, inputOff, len, subSamples);
				return;
			case 2:
				this.decryptCbcInPlace(data, inputOff, len);
				return;
		}
		return;		
	}	
	
	public PlayReadyKeyInfo getKeyInfo()
	{
		return this.keyInfo;
	}

	public int getAlgorithmId()
	{
		return algorithmId;
	}

	public void setAlgorithmId(int algorithmId)
	{
		this.algorithmId = algorithmId;
	}
	
	/**
	 * Always true, so the video helpers trim each encrypted span to whole blocks.
	 */
	public boolean isBlockAligned()
	{
		return true;
	}

	public int getBlockSize()
	{
		return blockSize;
	}

	/**
	 * Changes the keystream block length and the video alignment; counterBlock and keyStream stay
	 * 16 bytes.
	 */
	public void setBlockSize(int blockSize)
	{
		this.blockSize = blockSize;
	}
	
}
