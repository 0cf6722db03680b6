/*
 * Builds and re-arms a javax.crypto Cipher for packet payloads. createCipher hashes a text key
 * with a MessageDigest, keeps the first 16 digest bytes as the SecretKeySpec, and returns null if
 * any step throws. resetCipher then re-initializes that same Cipher for encryption, using an IV
 * built from a timecode, so each payload's IV depends on the timecode the caller passes in.
 */
package com.lanteza.wms.stream.live.debug;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.live.LivePlayer$Strings;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LiveReceiverDebugPacketCipher {
	
	private static final Class<LiveReceiverDebugPacketCipher> clazz = LiveReceiverDebugPacketCipher.class;
	private static final String tag = "";
	
	public static final String ENC_METHOD = "";
	public static final String KEY_METHOD = "AES";
	public static final String DIGEST_METHOD = "";
	public static final String CHARENCODING = "";
	public static final int ENC_IVSIZE = 16;
	
	protected Cipher cipher = null;
	protected SecretKeySpec secretKeySpec = null;
	/**
	 * One IV buffer per instance, rewritten in place by every resetCipher call.
	 */
	protected byte[] iv = new byte[ENC_IVSIZE];

	/**
	 * Leaves cipher and secretKeySpec null, so resetCipher on such an instance fails inside its
	 * try, logs the error and returns null.
	 */
	public LiveReceiverDebugPacketCipher()
	{
		
	}
	
	public LiveReceiverDebugPacketCipher(SecretKeySpec secretKeySpec, Cipher cipher)
	{
		this.secretKeySpec = secretKeySpec;
		this.cipher = cipher;
	}
	
	public static LiveReceiverDebugPacketCipher createCipher(String key)
	{
		LiveReceiverDebugPacketCipher ret = null;
		try
		{
			int digestRnd = LivePlayer$Strings.startsWith();
			MessageDigest md = MessageDigest.getInstance(LivePlayer$Strings.startsWith(digestRnd * 2 % digestRnd == 0 ? "" : LiveReceiverDebugPacketIO$Strings.getChars(82, ""), 11 * 41));
			int charsetRnd = LivePlayer$Strings.startsWith();
			md.update(key.getBytes(LivePlayer$Strings.startsWith(charsetRnd * 5 % charsetRnd == 0 ? "" : LivePlayer$Strings.startsWith("", 44), 45 * 33)));
			// The key spec keeps only the first 16 digest bytes; if the digest were shorter than
			// 16 bytes, arraycopy would throw and the catch would turn that into a null result.
			byte[] shaKey = new byte[16];
			byte[] digest = md.digest();
			System.arraycopy(digest, 0, shaKey, 0, shaKey.length);
			int keyRnd = LivePlayer$Strings.startsWith();
			SecretKeySpec secretKeySpec = new SecretKeySpec(shaKey,
					LivePlayer$Strings.startsWith(keyRnd * 3 % keyRnd == 0 ? "" : LivePlayer$Strings.startsWith("", 5), 8 - 6));
			int cipherRnd = LivePlayer$Strings.startsWith();
			Cipher cipher = Cipher.getInstance(LivePlayer$Strings.startsWith(cipherRnd * 3 % cipherRnd == 0 ? "" : LivePlayer$Strings.startsWith("", 53), 16 - -25));
			if (cipher != null)
			{
				ret = new LiveReceiverDebugPacketCipher(secretKeySpec, cipher);
			}	
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(clazz);
			int errorRnd = LivePlayer$Strings.startsWith();
			logger.error(LivePlayer$Strings.startsWith(errorRnd * 4 % errorRnd == 0 ? "" : LiveReceiverDebugPacketIO$Strings.getChars(115, ""), 947 / 249), e);
		}
		// A null result means creation failed and the error was logged, so callers must check it
		// before use.
		return ret;
	}
	
	public Cipher getCipher()
	{
		return cipher;
	}
	
	public Cipher resetCipher(long realTimecode)
	{
		Cipher ret = null;
		
		try
		{
			// The timecode is passed with offset 8 and length 8 into iv, which ties the IV to the
			// timecode; this call does not write bytes 0 to 7.
			BufferUtils.longToByteArray(realTimecode, iv, 8, 8);
			IvParameterSpec ivSpec = new IvParameterSpec(iv);
			// Re-initializing resets the same Cipher object that getCipher returns, so any earlier
			// reference now uses the new IV; the mode is always ENCRYPT_MODE.
			cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivSpec);
			ret = cipher;
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(clazz);
			int errorRnd = LiveReceiverDebugPacketIO$Strings.getChars();
            logger.error(LiveReceiverDebugPacketIO$Strings.getChars(3 * 7, errorRnd * 3 % errorRnd == 0 ? "" : LiveReceiverDebugPacketIO$Strings.getChars(114, "")), e);
		}
		
		// A null result means initialization threw and the error was logged.
		return ret;
	}
}
