/*
 * Supplies the building blocks for packet protection: factories that create and key a Mac and a
 * Cipher, a counter-mode routine that XORs data with encrypted IV blocks, a routine that writes or
 * checks a truncated keyed-hash tag, and key derivation that encrypts a labelled IV block by
 * block. updateIVDerive and updateIVCrypto rebuild the IV from zero each time, placing label, SSRC
 * and index in the leading bytes and XORing the salt over them. deriveKey and cryptoBuffer then
 * write their block counters into the trailing bytes of the IV they are given, so callers rebuild
 * the IV before each call. Small lookup methods map between suite ids, encryption and
 * authentication methods, tag lengths and description strings.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SRTPUtils
{
	private static final Class<SRTPUtils> logClass = SRTPUtils.class;

	/**
	 * Encryption method codes returned by cryptoTypeToEncMethod and accepted by
	 * methodsToCryptoType; the unknown code is the fallback for unmapped suite ids.
	 */
	public static final int ENC_METHOD_UNKNOWN = 0;
	public static final int ENC_METHOD_AES128_CM = 1;
	public static final int ENC_METHOD_NULL = 2;

	public static final int AUTH_METHOD_UNKNOWN = 0;
	public static final int AUTH_METHOD_SHA1 = 1;

	/**
	 * Suite ids; 0 is what methodsToCryptoType returns when no suite fits, while
	 * cryptoDescriptionToType reports no match as -1 instead.
	 */
	public static final int SRTP_UNKNOWN_ID = 0;
	public static final int SRTP_AES128_CM_HMAC_SHA1_80_ID = 1;
	public static final int SRTP_AES128_CM_HMAC_SHA1_32_ID = 2;
	public static final int SRTP_NULL_HMAC_SHA1_80_ID = 5;
	public static final int SRTP_NULL_HMAC_SHA1_32_ID = 6;
	
	public static final String SRTP_AES128_CM_HMAC_SHA1_80 = "";
	public static final String SRTP_AES128_CM_HMAC_SHA1_32 = "";
	public static final String SRTP_NULL_HMAC_SHA1_80 = "";
	public static final String SRTP_NULL_HMAC_SHA1_32 = "";
	public static final String[] SRTP_AES128_CM_HMAC_SHA1_80_DESC = { Base64.indexOf(170 / 31, "") };
	public static final String[] SRTP_AES128_CM_HMAC_SHA1_32_DESC = { JSON.concat("", 37 * 3) };
	public static final String[] SRTP_NULL_HMAC_SHA1_80_DESC = { Base64.indexOf(-8 - -59, "") };
	public static final String[] SRTP_NULL_HMAC_SHA1_32_DESC =  { JSON.concat("", 61 * 45) };
	/**
	 * CRYPTO_DESCS and CRYPTO_TYPES are parallel: the descriptions at index j belong to the id at
	 * index j, so both must be reordered or extended together.
	 */
	public static final String[][] CRYPTO_DESCS = { SRTP_AES128_CM_HMAC_SHA1_80_DESC, SRTP_AES128_CM_HMAC_SHA1_32_DESC, SRTP_NULL_HMAC_SHA1_80_DESC, SRTP_NULL_HMAC_SHA1_32_DESC };
	public static final int[] CRYPTO_TYPES = { SRTP_AES128_CM_HMAC_SHA1_80_ID, SRTP_AES128_CM_HMAC_SHA1_32_ID, SRTP_NULL_HMAC_SHA1_80_ID, SRTP_NULL_HMAC_SHA1_32_ID };

	// all values in bytes unless otherwise specified

	public static final int SRTCP_INDEX_LEN = 4;
	/**
	 * Tag lengths in bits; divided by 8 they give the byte lengths 10 and 4 used by
	 * cryptoTypeToAuthLen and methodsToCryptoType.
	 */
	public static final int SRTP_HMAC_SHA1_80_SHA_TAG_BITLEN = 80;
	public static final int SRTP_HMAC_SHA1_32_SHA_TAG_BITLEN = 32;
	/**
	 * Sizes in bits as deriveKey expects them: 128 gives 16 bytes, 160 gives 20 and 112 gives 14.
	 */
	public static final int KEY_CIPHER_BITLEN = 128;
	public static final int KEY_AUTH_BITLEN = 160;
	public static final int KEY_SALT_BITLEN = 112;
	public static final int CTR_BLOCK_LEN = 16;
	public static final int CTR_IV_LEN = 16;
	public static final int SHA1_RESULT_LEN = 20;
	/**
	 * 65536, the count of distinct 16-bit sequence numbers.
	 */
	public static final int RTP_SEQUENCE_COUNTER_MOD = 1<<16;

	/**
	 * Label values that updateIVDerive writes into byte 7 of the derivation IV, so each label
	 * yields different derived bytes from the same master key and salt.
	 */
	public static final int SRTP_LABEL_CIPHERKEY = 0;
	public static final int SRTP_LABEL_AUTHKEY = 1;
	public static final int SRTP_LABEL_CIPHERSALT = 2;
	public static final int SRTCP_LABEL_CIPHERKEY = 3;
	public static final int SRTCP_LABEL_AUTHKEY = 4;
	public static final int SRTCP_LABEL_CIPHERSALT = 5;
	public static final String AES_CTR_ALGORITHM = "";
	public static final String AES_CTR_KEYSPEC = "AES";
	public static final String HMAC_SHA1_ALGORITHM = "";

	/**
	 * Failures are logged and swallowed, so the Mac can be left uninitialized and a later update
	 * or doFinal on it throws.
	 */
	public static void setKeyMacSHA1(Mac mac,byte[] key)
	{
		try
		{
			mac.init(new SecretKeySpec(key, JSON.concat("", 94 + 8)));//$NON-NLS-1$
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(31 * 63, ""), e);//$NON-NLS-1$
		}
	}

	/**
	 * Returns null when the algorithm lookup fails; with a null key the Mac comes back unkeyed and
	 * setKeyMacSHA1 must be called before use.
	 */
	public static Mac createMacSHA1(byte[] key)
	{
		Mac mac = null;
		try
		{
			mac = Mac.getInstance(JSON.concat("", -61 - 9));//$NON-NLS-1$
			if (key != null)
				setKeyMacSHA1(mac,key);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(-25 - -13, ""), e);//$NON-NLS-1$
		}
		return mac;
	}

	/**
	 * Encrypt mode is enough because cryptoBuffer and deriveKey only ever encrypt IV blocks;
	 * decrypting data is the same XOR with that output.
	 */
	public static void setKeyCipherAES(Cipher cipher,byte[] key)
	{
		try
		{
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, JSON.concat("", 60 + 7)));//$NON-NLS-1$
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.concat("", 11 * 51), e);//$NON-NLS-1$
		}
	}
	
	/**
	 * Returns null when the transformation lookup fails; with a null key the cipher is returned
	 * uninitialized until setKeyCipherAES is called.
	 */
	public static Cipher createCipherAES(byte[] key)
	{
		Cipher cipher = null;
		try
		{
			cipher = Cipher.getInstance(JSON.concat("", 19 * 9));//$NON-NLS-1$
			if (key != null)
				setKeyCipherAES(cipher,key);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.concat("", 27 * 61), e);//$NON-NLS-1$
		}
		return cipher;
	}

	/**
	 * Encrypts iv with a 16-bit block counter in bytes 14 and 15 and XORs the result byte by byte
	 * into outbuf, so the same call both encrypts and decrypts. For bufLen 40 it encrypts three
	 * blocks with counters 0, 1 and 2 and uses only the first 8 bytes of the last. The counter
	 * keeps only its low 16 bits, and the caller's iv is left holding the last counter used.
	 */
	public static void cryptoBuffer(Cipher cipher, byte[] iv, byte[] buf, int bufOffset,int bufLen, byte[] outbuf, int outBufOffset)
	{
		try
		{
			int i = 0;
			int ibuf = bufOffset;
			int ivCount = 0;
			int ivOffset = 0;
			byte[] ivRes = new byte[CTR_IV_LEN];
			for (int count = 0; count < bufLen; count++)
			{
				// A new key stream block is needed at the start and after every 16 bytes consumed.
				if ((ivOffset % 16) == 0)
				{
					iv[14] = (byte)((ivCount>>8)&0xff);
					iv[15] = (byte)(ivCount&0xff);
					cipher.update(iv, 0, 16,ivRes,0);
					ivCount++;
				}
				outbuf[outBufOffset+i] = (byte)(ivRes[ivOffset%16]^buf[ibuf]);
				i++;
				ibuf++;
				ivOffset++;
			}
				
		}catch(Exception e) {
			// On failure outbuf keeps whatever bytes were written before the exception.
			WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(27 * 45, ""), e);//$NON-NLS-1$
			e.printStackTrace();
		}
	}

	/**
	 * Hashes the data and then, when rollover is zero or more, four bytes of it laid out in
	 * tmpRollover; a negative rollover leaves it out. The full result goes into tmpTag, which must
	 * hold the whole MAC output. With checkAuth the first authTagLen bytes are compared with
	 * authTag and the first difference returns false; otherwise those bytes are copied into
	 * authTag. Any exception is logged and yields false.
	 */
	public static boolean authenticateRTP(Mac mac, byte[] data, int dataOffset, int dataLen, long rollover, byte[] tmpRollover, byte[] tmpTag, byte[] authTag, int authTagOffset, int authTagLen, boolean checkAuth)
	{
		try
		{
			// reset discards any partial input a previous failed call left in the shared Mac.
			mac.reset();
			mac.update(data, dataOffset, dataLen);
			if (rollover >= 0)
			{
				BufferUtils.longToByteArray(rollover, tmpRollover, 0, 4);
				mac.update(tmpRollover);
			}
			mac.doFinal(tmpTag, 0);
			if (checkAuth)
			{
				for (int i = 0; i < authTagLen; i++)
				{
					if (tmpTag[i] != authTag[authTagOffset + i])
						return false;
				}
			} else
				System.arraycopy(tmpTag, 0, authTag, authTagOffset, authTagLen);
			return true;
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(-18 - -58, ""), e);//$NON-NLS-1$
		}

		return false;
	}

	/**
	 * keyLen is in bits. Block i encrypts iv with i in byte 15 and outputs are concatenated until
	 * keyLen/8 bytes are filled: 160 bits gives 20 bytes from two blocks, the second contributing
	 * 4; 112 bits gives 14 bytes from one. A keyLen under 8 returns an empty array after one
	 * encryption, and after an exception the partly filled array is returned.
	 */
	public static byte[] deriveKey(Cipher cipher, byte[] iv, int keyLen)
	{
		byte[] result = new byte[CTR_BLOCK_LEN];
		int keyBlockLen = keyLen / 8;
		byte[] keyBytes = new byte[keyBlockLen];
		int blockCount = 0;
		int offset = 0;
		try
		{
			while (true)
			{
				// The cast keeps only the low 8 bits of the block number.
				iv[15] = (byte) blockCount;
				cipher.update(iv, 0, 16, result, 0);
				int chunkLen = (keyBlockLen - offset);
				if (chunkLen > 16)
					chunkLen = 16;
				System.arraycopy(result, 0, keyBytes, offset, chunkLen);
				offset += chunkLen;
				if (offset >= keyBlockLen)
					break;
				blockCount++;
			}
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(23 + 44, ""), e);//$NON-NLS-1$
		}
		return keyBytes;
	}

	/**
	 * Zeroes iv, puts the label in byte 7 and the index in the 6 bytes from offset 8, then XORs
	 * the salt over the leading bytes. With a 14-byte salt (KEY_SALT_BITLEN / 8) bytes 14 and 15
	 * stay zero for deriveKey's counter; a salt longer than iv throws.
	 */
	public static void updateIVDerive(byte[] iv, byte[] master_salt, int label, long index)
	{
		Arrays.fill(iv, (byte) 0);
		iv[7] = (byte) label;

		BufferUtils.longToByteArray(index, iv, 8, 6);
		
		for (int i = 0; i < master_salt.length; i++)
		{
			iv[i] = (byte) (iv[i] ^ master_salt[i]);
		}
	}

	/**
	 * Same scheme for the packet IV, with ssrc in bytes 4 to 7 and the packet index in bytes 8 to
	 * 13 before the salt XOR; cryptoBuffer then writes bytes 14 and 15.
	 */
	public static void updateIVCrypto(byte[] iv, byte[] master_salt, long ssrc, long packet_index)
	{
		Arrays.fill(iv, (byte) 0);
		BufferUtils.longToByteArray(ssrc, iv, 4, 4);
		BufferUtils.longToByteArray(packet_index, iv, 8, 6);
		
		for (int i = 0; i < master_salt.length; i++)
		{
			iv[i] = (byte) (iv[i] ^ master_salt[i]);
		}
	}

	/**
	 * The break leaves only the inner loop, so if a description were listed under several ids the
	 * last one in CRYPTO_DESCS would win.
	 */
	public static int cryptoDescriptionToType(String description)
	{
		int cryptoType = -1;
		for (int j = 0; j < CRYPTO_DESCS.length; j++)
		{
			String[] testDesc = CRYPTO_DESCS[j];
			for (int i = 0; i < testDesc.length; i++)
			{
				if (testDesc[i].equals(description))
				{
					cryptoType = CRYPTO_TYPES[j];
					break;
				}
			}
		}
		return cryptoType;
	}
	
	/**
	 * Unlisted ids, including -1, fall through to ENC_METHOD_UNKNOWN.
	 */
	public static int cryptoTypeToEncMethod(int cryptoType)
	{
		int encMethod = ENC_METHOD_UNKNOWN;
		switch (cryptoType)
		{
		case SRTP_AES128_CM_HMAC_SHA1_32_ID:
		case SRTP_AES128_CM_HMAC_SHA1_80_ID:
			encMethod = ENC_METHOD_AES128_CM;
			break;
		case SRTP_NULL_HMAC_SHA1_32_ID:
		case SRTP_NULL_HMAC_SHA1_80_ID:
			encMethod = ENC_METHOD_NULL;
			break;
		}
		return encMethod;
	}

	/**
	 * Every known suite uses the same authentication method; anything else gives
	 * AUTH_METHOD_UNKNOWN.
	 */
	public static int cryptoTypeToAuthMethod(int cryptoType)
	{
		int authMethod = AUTH_METHOD_UNKNOWN;
		switch (cryptoType)
		{
		case SRTP_AES128_CM_HMAC_SHA1_32_ID:
		case SRTP_AES128_CM_HMAC_SHA1_80_ID:
		case SRTP_NULL_HMAC_SHA1_32_ID:
		case SRTP_NULL_HMAC_SHA1_80_ID:
			authMethod = AUTH_METHOD_SHA1;
			break;
		}
		return authMethod;
	}
	
	/**
	 * authLen is the tag length in bytes: 10 selects the 80-bit suites and 4 the 32-bit ones, and
	 * any other combination returns SRTP_UNKNOWN_ID. For the four known ids this inverts
	 * cryptoTypeToEncMethod, cryptoTypeToAuthMethod and cryptoTypeToAuthLen.
	 */
	public static int methodsToCryptoType(int encMethod,int authMethod,int authLen)
	{
		int cryptoType = SRTP_UNKNOWN_ID;
		if(authMethod == AUTH_METHOD_SHA1)
		{
			if(authLen == 10)
			{
				if(encMethod == ENC_METHOD_AES128_CM)
					cryptoType = SRTP_AES128_CM_HMAC_SHA1_80_ID;
				else if(encMethod == ENC_METHOD_NULL)
					cryptoType = SRTP_NULL_HMAC_SHA1_80_ID;
			}
			else if(authLen == 4)
			{
				if(encMethod == ENC_METHOD_AES128_CM)
					cryptoType = SRTP_AES128_CM_HMAC_SHA1_32_ID;
				else if(encMethod == ENC_METHOD_NULL)
					cryptoType = SRTP_NULL_HMAC_SHA1_32_ID;
			}
		}
		return cryptoType;
	}

	/**
	 * Returns 0 for unknown ids.
	 */
	public static int cryptoTypeToAuthLen(int cryptoType)
	{
		int authLen = 0;
		switch (cryptoType)
		{
		case SRTP_AES128_CM_HMAC_SHA1_80_ID:
		case SRTP_NULL_HMAC_SHA1_80_ID:
			authLen = 10;
			break;
		case SRTP_AES128_CM_HMAC_SHA1_32_ID:
		case SRTP_NULL_HMAC_SHA1_32_ID:
			authLen = 4;
			break;
		}
		return authLen;
	}
	
	/**
	 * Returns the first description registered for the id, or the default string built on the
	 * first line for unknown ids.
	 */
	public static String cryptoTypeToString(int cryptoType)
	{
		String encStr = JSON.concat("", 61-25);//$NON-NLS-1$
		switch (cryptoType)
		{
		case SRTP_AES128_CM_HMAC_SHA1_80_ID:
			encStr = SRTP_AES128_CM_HMAC_SHA1_80_DESC[0];
			break;
		case SRTP_AES128_CM_HMAC_SHA1_32_ID:
			encStr = SRTP_AES128_CM_HMAC_SHA1_32_DESC[0];
			break;
		case SRTP_NULL_HMAC_SHA1_80_ID:
			encStr = SRTP_NULL_HMAC_SHA1_80_DESC[0];
			break;
		case SRTP_NULL_HMAC_SHA1_32_ID:
			encStr = SRTP_NULL_HMAC_SHA1_32_DESC[0];
			break;
		}
		return encStr;
	}
}
