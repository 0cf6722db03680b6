/*
 * Stores SRTP master keys by MKI and derives session keys from them into SRTPCrypto objects.
 * updateCrypto must run before each packet is encrypted, decrypted or authenticated. It creates
 * the cipher and MAC on first use, re-derives keys only when the MKI or derivation period changes,
 * and recomputes the per-packet IV on every successful call. One context can serve both RTP and
 * RTCP crypto objects, which are told apart by their key type, and map access goes through lock.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.util.SRTPUtils;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

public class SRTPKeyContext
{
	public static final int MKI_NONE = -1;
	public static final int KEYTYPE_RTP = 1;
	public static final int KEYTYPE_RTCP = 2;
	
	protected long keyDerivationRate = 0;
	protected int encMethod = 1;
	protected int authMethod = 1;
	protected int authLen = 10;
	protected int mkiLen = 0;
	protected Map<Long, SRTPMasterKey> masterKeyMap = new HashMap<Long, SRTPMasterKey>();
	/**
	 * Set only while exactly one key is stored; getMasterKey then returns it for any MKI.
	 */
	protected SRTPMasterKey masterKeySingle = null;
	protected Object lock = new Object();
	
	public SRTPKeyContext()
	{}
	
	public SRTPKeyContext(int encMethod, int authMethod, int authLen)
	{
		this.encMethod = encMethod;
		this.authMethod = authMethod;
		this.authLen = authLen;
	}
	
	public void putMasterKey(long mki, SRTPMasterKey masterKey)
	{
		synchronized (lock)
		{
			masterKeyMap.put(new Long(mki), masterKey);
			// Adding a second distinct MKI clears the shortcut, and re-putting the only MKI
			// replaces it.
			if (masterKeyMap.size() == 1)
				masterKeySingle = masterKey;
			else
				masterKeySingle = null;
		}
	}
	
	public SRTPMasterKey getMasterKey(long mki)
	{
		SRTPMasterKey masterKey = null;
		synchronized (lock)
		{
			if (masterKeySingle != null)
				masterKey = masterKeySingle;
			else
				masterKey = masterKeyMap.get(new Long(mki));
		}
		
		return masterKey;
	}
	
	public String toCryptoString(int type, long mki)
	{
		String cryptoStr = null;
		
		SRTPMasterKey masterkey = getMasterKey(mki);
		if (masterkey != null)
		{
			int cryptoType = SRTPUtils.methodsToCryptoType(encMethod, authMethod, authLen);
			// Key material is the key bytes followed by the salt bytes, base64-encoded after the
			// type tag and suite name; null is returned when no key matches.
			byte[] keyMaterial = new byte[masterkey.keyBytes.length + masterkey.saltBytes.length];
			System.arraycopy(masterkey.keyBytes, 0, keyMaterial, 0, masterkey.keyBytes.length);
			System.arraycopy(masterkey.saltBytes, 0, keyMaterial, masterkey.keyBytes.length, masterkey.saltBytes.length);
			cryptoStr =
				Base64.indexOf(1059 / 178, "")
				+ type
				+ " " + SRTPUtils.cryptoTypeToString(cryptoType)
				+ JSON.concat("", 30 + 51)
				+ Base64.encodeBytes(keyMaterial, 8);
		}
		
		return cryptoStr;
	}
	
	public boolean updateCrypto(SRTPCrypto crypto, long mki, long index, long ssrc)
	{
		boolean rc = false;
		
		boolean updateKeys = false;
		
		// The cipher and MAC are created without a key and keyed below; if creation fails, the
		// method returns false.
		if (crypto.cipher == null)
		{
			updateKeys = true;
			crypto.cipher = SRTPUtils.createCipherAES(null);
			if (crypto.cipher == null)
				return false;
		}
		if (crypto.mac == null)
		{
			updateKeys = true;
			crypto.mac = SRTPUtils.createMacSHA1(null);
			if (crypto.mac == null)
				return false;
		}
		
		
		long sessionId = 0;
		// A rate of 0 keeps sessionId at 0, so keys are derived once per MKI. Example: rate 1000
		// and index 2500 give sessionId 2, and keys are derived again at index 3000.
		if (keyDerivationRate > 0)
		{
			sessionId = index / keyDerivationRate;
		}
		
		if (updateKeys || mki != crypto.mkiCurr || sessionId != crypto.sessionIdCurr)
		{
			// The caches are cleared first so that a failed lookup or cipher creation forces
			// derivation again on the next call.
			crypto.mkiCurr = MKI_NONE;
			crypto.sessionIdCurr = -1;
			
			SRTPMasterKey masterKey = getMasterKey(mki);
			if (masterKey == null)
				return false;
			crypto.mki = mki;

			int encKeyId = 0;
			int authKeyId = 0;
			int saltKeyId = 0;
			switch (crypto.keyType)
			{
				case KEYTYPE_RTP:
				{
					// Labels 0, 1 and 2 select the RTP encryption, authentication and salt keys,
					// and RTCP uses 3, 4 and 5. An unknown key type keeps all labels at 0 and the
					// previous footer lengths.
					encKeyId = 0;
					authKeyId = 1;
					saltKeyId = 2;
					crypto.encFooterLen = mkiLen + authLen;
					crypto.authFooterLen = crypto.encFooterLen;
					break;
				}

				case KEYTYPE_RTCP:
				{
					// With defaults authLen 10 and mkiLen 0, RTP uses 10 for both footers. RTCP
					// leaves the last 14 bytes unencrypted but authenticates all except the last
					// 10, so the extra 4 bytes are authenticated without being encrypted.
					encKeyId = 3;
					authKeyId = 4;
					saltKeyId = 5;
					crypto.encFooterLen = 4 + mkiLen + authLen;
					crypto.authFooterLen = mkiLen + authLen;
					break;
				}

				default:
					break;
			}

			// A temporary cipher keyed with the master key yields a 128-bit encryption key, a
			// 160-bit authentication key and a 112-bit salt, each from an IV built from master
			// salt, label and sessionId.
			Cipher cipherUtil = SRTPUtils.createCipherAES(masterKey.keyBytes);
			if (cipherUtil == null)
				return false;
			
			byte[] iv = new byte[16];
			SRTPUtils.updateIVDerive(iv, masterKey.saltBytes, encKeyId, sessionId);
			byte[] encKey = SRTPUtils.deriveKey(cipherUtil, iv, 128);
			SRTPUtils.updateIVDerive(iv, masterKey.saltBytes, authKeyId, sessionId);
			byte[] authKey = SRTPUtils.deriveKey(cipherUtil, iv, 160);
			SRTPUtils.updateIVDerive(iv, masterKey.saltBytes, saltKeyId, sessionId);
			crypto.salt = SRTPUtils.deriveKey(cipherUtil, iv, 112);

			SRTPUtils.setKeyCipherAES(crypto.cipher, encKey);
			SRTPUtils.setKeyMacSHA1(crypto.mac, authKey);
			
			// The caches are set only after every derivation step has succeeded.
			crypto.mkiCurr = mki;
			crypto.sessionIdCurr = sessionId;
		}
		
		// The IV is recomputed on every call because it depends on ssrc and packet index even when
		// the keys are unchanged.
		SRTPUtils.updateIVCrypto(crypto.iv, crypto.salt, ssrc, index);
		
		rc = true;
		
		return rc;
	}
	
	public int getMKILen()
	{
		return mkiLen;
	}
	
	public void setMKILen(int mkiLen)
	{
		this.mkiLen = mkiLen;
	}

	public int getAuthLen()
	{
		return authLen;
	}
	
	public void setAuthLen(int authLen)
	{
		this.authLen = authLen;
	}

	public int getEncMethod()
	{
		return encMethod;
	}

	public void setEncMethod(int encMethod)
	{
		this.encMethod = encMethod;
	}

	public int getAuthMethod()
	{
		return authMethod;
	}

	public void setAuthMethod(int authMethod)
	{
		this.authMethod = authMethod;
	}
	
	public long getKeyDerivationRate()
	{
		return keyDerivationRate;
	}

	public void setKeyDerivationRate(long keyDerivationRate)
	{
		this.keyDerivationRate = keyDerivationRate;
	}
	
	public int getEncFooterLen(int keyType)
	{
		int encFooterLen = 0;
		// Gives the same encryption footer length that updateCrypto sets, without needing a crypto
		// object; unknown types give 0.
		switch (keyType)
		{
			case KEYTYPE_RTP:
			{
				encFooterLen = mkiLen + authLen;
				break;
			}

			case KEYTYPE_RTCP:
			{
				encFooterLen = 4 + mkiLen + authLen;
				break;
			}

			default:
				break;
		}
		
		return encFooterLen;
	}
	
}
