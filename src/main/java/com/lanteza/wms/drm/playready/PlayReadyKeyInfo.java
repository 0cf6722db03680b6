/*
 * Holds the key material and header settings for one PlayReady-protected stream, and turns them
 * into header text and binary records. generateContentKey derives a content key from a key id and
 * seed. generateChecksum then encrypts the swapped key id under that key, so the content key must
 * be set before the checksum. getWRMHeaderStr builds the header text, getProtectionWRMHeaderBytes
 * wraps it in a length-prefixed record, and getProtectionEnvelopeBytes places such a record inside
 * a larger envelope. serialize and deserialize keep the key fields in a compact binary form tagged
 * with type 2, which matches getEncryptionType.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class PlayReadyKeyInfo implements IDvrEncryptionInfo
{
	/**
	 * Length in bytes of a derived content key; also the key id length written into the header
	 * text when no key id is set.
	 */
	public static final int CONTENT_KEY_SIZE = 16;
	/**
	 * Seeds are cut or zero-padded to this many bytes before hashing in generateContentKey.
	 */
	public static final int SEED_TRUNC_SIZE = 30;
	
	public static final String KEYPARAMPREFIX_SMOOTHSTREAMING = "";
	public static final String WRMHEADER_XMLNS = "";
	public static final String WRMHEADER_VERSION_4000 = "";
	public static final String WRMHEADER_VERSION_4100 = "";
	
	public static final int ALGORITHMID_NONE = 0;
	public static final int ALGORITHMID_CTR = 1;
	public static final int ALGORITHMID_CBC = 2;
	
	public static final int EMPTYLICENSELEN = 0x2800;
	
	public static final int PLAYREADYOBJECT_WRMHEADER = 1;
	public static final int PLAYREADYOBJECT_RESERVED = 2;
	public static final int PLAYREADYOBJECT_LICENSE = 3;

	/**
	 * Defaults to counter mode; isComplete treats ALGORITHMID_NONE as not ready.
	 */
	private int algorithmId = ALGORITHMID_CTR;
	private byte[] keyId = null;
	private byte[] contentKey = null;
	private byte[] seed = null;
	private byte[] checksum = null;
	private String licenseURL = null;
	/**
	 * Initialization vector length; serialize writes it, deserialize reads it back, and equals
	 * compares it.
	 */
	private int ivLen = 16;
	
	/**
	 * The add and get methods lock on this map object. clone copies it through
	 * getWRMCustomAttributes, so each clone gets its own map.
	 */
	private Map<String, String> wrmCustomAttributes = new HashMap<String, String>();
	private String wrmCustomAttributeXMLNS = "";
	private String wrmHeaderXMLNS = Base64.indexOf(15 * 29, "");
	private String wrmHeaderVersion = JSON.concat("", 370 / 77);
	/**
	 * When non-null, placed in the header text between the license URL and the custom attribute
	 * block.
	 */
	private String wrmDsid = null;
	private boolean unusedFlag = false;

	/**
	 * Null-safe comparison: two nulls are equal, a single null is unequal, and otherwise the
	 * result comes from obj0.equals.
	 */
	public static boolean equals(Object obj0, Object obj1)
	{
		if (obj0 == null && obj1 == null)
			return true;

		if (obj0 != null && obj1 != null)
			return obj0.equals(obj1);

		return false;
	}

	@Override
	public boolean equals(Object obj)
	{
		// Arrays are compared by content. The custom attribute map is not compared, so two
		// instances that differ only in custom attributes are equal.
		if (obj == null || !(obj instanceof PlayReadyKeyInfo))
			return false;

		PlayReadyKeyInfo that = (PlayReadyKeyInfo) obj;

		return this.algorithmId == that.algorithmId && this.ivLen == that.ivLen && StringUtils.equals(this.licenseURL, that.licenseURL) && StringUtils.equals(this.wrmCustomAttributeXMLNS, that.wrmCustomAttributeXMLNS)
				&& StringUtils.equals(this.wrmHeaderXMLNS, that.wrmHeaderXMLNS) && StringUtils.equals(this.wrmHeaderVersion, that.wrmHeaderVersion) && StringUtils.equals(this.wrmDsid, that.wrmDsid)
				&& Arrays.equals(this.keyId, that.keyId) && Arrays.equals(this.seed, that.seed) && Arrays.equals(this.contentKey, that.contentKey) && Arrays.equals(this.checksum, that.checksum);
	}
	
	@Override
	public int hashCode()
	{
		// Mixes the same fields equals compares, using the usual 31 multiplier, so equal instances
		// hash alike. Null strings and arrays contribute 0.
		int result = algorithmId;
		result = 31 * result + ivLen;
        result = 31 * result + ((licenseURL == null) ? 0 : licenseURL.hashCode());
        result = 31 * result + ((wrmCustomAttributeXMLNS == null) ? 0 : wrmCustomAttributeXMLNS.hashCode());
        result = 31 * result + ((wrmHeaderXMLNS == null) ? 0 : wrmHeaderXMLNS.hashCode());
        result = 31 * result + ((wrmHeaderVersion == null) ? 0 : wrmHeaderVersion.hashCode());
        result = 31 * result + ((wrmDsid == null) ? 0 : wrmDsid.hashCode());
        result = 31 * result + ((keyId == null) ? 0 : Arrays.hashCode(keyId));
		result = 31 * result + ((seed == null) ? 0 : Arrays.hashCode(seed));
		result = 31 * result + ((contentKey == null) ? 0 : Arrays.hashCode(contentKey));
		result = 31 * result + ((checksum == null) ? 0 : Arrays.hashCode(checksum));
		return result;
	}

	@Override
	public String toString()
	{
		// Diagnostic text with the grouped key id, the content key and checksum each in hex and
		// Base64, the license URL, the algorithm id and the seed in hex. Null byte fields print a
		// placeholder literal instead.
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.concat("", 47 + 30));
		sb.append(Base64.indexOf(13 * 3, "") + getKeyIdAsString() + JSON.concat("", 19 * 5));
		sb.append(JSON.concat("", 11 - 9) + (contentKey == null ? Base64.indexOf(67 + 25, "") : BufferUtils.encodeHexString(contentKey)) + Base64.indexOf(23 * 15, ""));
		sb.append(Base64.indexOf(61 * 39, "") + (contentKey == null ? Base64.indexOf(62 + 74, "") : Base64.encodeBytes(contentKey)) + Base64.indexOf(43 + 93, ""));
		sb.append(JSON.concat("", 5 * 51) + (checksum == null ? JSON.concat("", -20 - -21) : BufferUtils.encodeHexString(checksum)) + JSON.concat("", 641 / 107));
		sb.append(JSON.concat("", 127 + 37) + (checksum == null ? JSON.concat("", 921 / 151) : Base64.encodeBytes(checksum)) + JSON.concat("", 460 / 153));
		sb.append(Base64.indexOf(39 * 31, "") + licenseURL + JSON.concat("", 35 - 21));
		sb.append(JSON.concat("", -14 - 32) + algorithmId + JSON.concat("", 1659 / 246));
		sb.append(JSON.concat("", 972 / 206) + (seed == null ? JSON.concat("", -59 + 113) : BufferUtils.encodeHexString(seed)) + "");
		sb.append("");
		return sb.toString();
	}
	
	public boolean isComplete()
	{
		// The seed is not required, because it only serves to derive the content key. A checksum
		// must already be present.
		return this.contentKey != null && this.keyId != null && this.algorithmId != ALGORITHMID_NONE && this.checksum != null && this.licenseURL != null; 
	}
	
	public void generateContentKey()
	{
		// Leaves contentKey untouched when either input is missing, so a key set directly by
		// setContentKey survives.
		if (this.keyId == null || this.seed == null)
			return;
		
		this.contentKey = generateContentKey(keyId, seed);
	}

	public static byte[] generateContentKey(byte[] keyId, byte[] seed)
	{
		if (keyId == null || seed == null)
			return null;
		
		// The seed is truncated or zero-padded to 30 bytes; for example, a 20-byte seed gets 10
		// trailing zeros. The key id goes through getKeyIdSwapped. Three digests are then taken,
		// over seed|key, seed|key|seed and seed|key|seed|key.
		byte[] keyIdSwapped = getKeyIdSwapped(keyId);
		
		byte[] seedTrunc = new byte[SEED_TRUNC_SIZE];
		System.arraycopy(seed, 0, seedTrunc, 0, Math.min(seedTrunc.length, seed.length));
		
		byte[] contentKey = new byte[CONTENT_KEY_SIZE];
		
		try
		{
			// Any exception is logged and the 16-byte array is still returned, all zero or partly
			// filled, never null.
			MessageDigest digestProvider = MessageDigest.getInstance(JSON.concat("", 43 + 31));

			digestProvider.reset();
			digestProvider.update(seedTrunc);
			digestProvider.update(keyIdSwapped);
			byte[] shaData0 = digestProvider.digest();

			digestProvider.reset();
			digestProvider.update(seedTrunc);
			digestProvider.update(keyIdSwapped);
			digestProvider.update(seedTrunc);
			byte[] shaData1 = digestProvider.digest();

			digestProvider.reset();
			digestProvider.update(seedTrunc);
			digestProvider.update(keyIdSwapped);
			digestProvider.update(seedTrunc);
			digestProvider.update(keyIdSwapped);
			// Byte i of the key is the XOR of bytes i and i+16 of each of the three digests, six
			// bytes in all. Each digest must therefore be at least 32 bytes long, or the loop
			// throws into the catch.
			byte[] shaData2 = digestProvider.digest();

			// fold the three digests into the 16-byte key
			for (int i = 0; i < 16; i++)
				contentKey[i] = (byte) (shaData0[i] ^ shaData0[i + 16] ^ shaData1[i] ^ shaData1[i + 16] ^ shaData2[i] ^ shaData2[i + 16]);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(JSON.concat("", 35 * 55), e);
		}
		return contentKey;
	}
	
	public void generateChecksum()
	{
		// The static form returns null when either input is null, so if only one of the two is set
		// the stored checksum becomes null.
		if (this.contentKey == null && this.keyId == null)
			return;
		
		this.checksum = generateChecksum(this.keyId, this.contentKey);
	}
	
	public static byte[] generateChecksum(byte[] keyId, byte[] contentKey)
	{
		if (contentKey == null || keyId == null)
			return null;
		
		// The checksum is the first 8 bytes of the swapped key id encrypted under the content key.
		// It stays null if the cipher call fails or yields fewer than 8 bytes.
		byte[] checksum = null;
		PlayReadyEncryptor.initProvider();

		try
		{
			Cipher cipher = Cipher.getInstance(Base64.indexOf(96 + 45, ""), "");
			if (cipher != null)
			{
				// The content key bytes are used directly as the secret key, so the cipher must
				// accept their length. A rejected key throws at init and is caught, leaving the
				// checksum null.
				SecretKeySpec aesKey = new SecretKeySpec(contentKey, Base64.indexOf(335 / 99, ""));
				byte[] keyIdSwapped = getKeyIdSwapped(keyId);
				cipher.init(Cipher.ENCRYPT_MODE, aesKey);
				byte[] cipherText = cipher.doFinal(keyIdSwapped);
				if (cipherText != null && cipherText.length >= 8)
				{
					checksum = new byte[8];
					System.arraycopy(cipherText, 0, checksum, 0, checksum.length);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(Base64.indexOf(-28 + 101, ""), e);
		}
		return checksum;
	}
	
	/**
	 * Uppercase hex of the key id. A 16-byte id (32 hex characters) is regrouped 8-4-4-4-12 with
	 * the separator literal between the groups. Any other length is returned ungrouped, and null
	 * yields the same literal used for an absent id.
	 */
	public static String getKeyIdAsString(byte[] keyId)
	{
		String keyIdStr = keyId == null ? "" : BufferUtils.encodeHexString(keyId).toUpperCase();
		if (keyIdStr.length() == 32)
		{
			keyIdStr = keyIdStr.substring(0, 8) + "" + keyIdStr.substring(8, 12) + "" + keyIdStr.substring(12, 16) + "" + keyIdStr.substring(16, 20) + "" + keyIdStr.substring(20);
		}
		return keyIdStr;
	}
	
	/**
	 * Gives the same result as the static form applied to this instance's key id.
	 */
	public String getKeyIdAsString()
	{
		String keyIdStr = keyId == null ? "" : BufferUtils.encodeHexString(keyId).toUpperCase();
		if (keyIdStr.length() == 32)
		{
			keyIdStr = keyIdStr.substring(0, 8) + "" + keyIdStr.substring(8, 12) + "" + keyIdStr.substring(12, 16) + "" + keyIdStr.substring(16, 20) + "" + keyIdStr.substring(20);
		}
		return keyIdStr;
	}
	
	public byte[] getKeyId()
	{
		return keyId;
	}

	/**
	 * Returns a new array. For a 16-byte id the first four bytes are reversed, bytes 4-5 and 6-7
	 * are each swapped, and the last eight are kept: 00 01 02 03 04 05 06 07 ... becomes 03 02 01
	 * 00 05 04 07 06 .... Other lengths are copied unchanged, and null gives null.
	 */
	public static byte[] getKeyIdSwapped(byte[] keyId)
	{
		byte[] keyIdSwapped = null;
		if (keyId != null)
		{
			keyIdSwapped = new byte[keyId.length];
			System.arraycopy(keyId, 0, keyIdSwapped, 0, keyId.length);
	
			if (keyId.length == 16)
			{
				// swap essential bytes
				keyIdSwapped[0] = keyId[3];
				keyIdSwapped[1] = keyId[2];
				keyIdSwapped[2] = keyId[1];
				keyIdSwapped[3] = keyId[0];
				keyIdSwapped[4] = keyId[5];
				keyIdSwapped[5] = keyId[4];
				keyIdSwapped[6] = keyId[7];
				keyIdSwapped[7] = keyId[6];
			}
		}
		return keyIdSwapped;
	}
	
	/**
	 * Instance form of the static swap, with the same result for this key id; getWRMHeaderStr uses
	 * it for the header's key id.
	 */
	public byte[] getKeyIdSwapped()
	{
		byte[] keyIdSwapped = null;
		if (keyId != null)
		{
			keyIdSwapped = new byte[keyId.length];
			System.arraycopy(keyId, 0, keyIdSwapped, 0, keyId.length);
	
			if (keyId.length == 16)
			{
				// swap essential bytes
				keyIdSwapped[0] = keyId[3];
				keyIdSwapped[1] = keyId[2];
				keyIdSwapped[2] = keyId[1];
				keyIdSwapped[3] = keyId[0];
				keyIdSwapped[4] = keyId[5];
				keyIdSwapped[5] = keyId[4];
				keyIdSwapped[6] = keyId[7];
				keyIdSwapped[7] = keyId[6];
			}
		}
		return keyIdSwapped;
	}

	/**
	 * Stores the caller's array itself, so later changes to it change this object and its hash.
	 * The byte-array getters likewise hand out the internal arrays.
	 */
	public void setKeyId(byte[] keyId)
	{
		this.keyId = keyId;
	}

	public byte[] getSeed()
	{
		return seed;
	}

	public void setSeed(byte[] seed)
	{
		this.seed = seed;
	}

	public byte[] getContentKey()
	{
		return contentKey;
	}

	public void setContentKey(byte[] contentKey)
	{
		this.contentKey = contentKey;
	}

	public byte[] getChecksum()
	{
		return checksum;
	}

	public void setChecksum(byte[] checksum)
	{
		this.checksum = checksum;
	}

	public String getLicenseURL()
	{
		return licenseURL;
	}

	public void setLicenseURL(String licenseURL)
	{
		this.licenseURL = licenseURL;
	}
	
	/**
	 * Concatenates literal fragments with the header namespace, version, key id length, algorithm
	 * name, Base64 swapped key id, license URL, optional DSID, custom attributes and Base64
	 * checksum. A missing checksum, URL or key id gives the empty literal, and a missing key id
	 * still reports a length of 16.
	 */
	public String getWRMHeaderStr(boolean onDemand)
	{
		String protectionTag = "";

		String checksumStr = checksum == null ? "" : Base64.encodeBytes(checksum);
		String licenseURLStr = licenseURL == null ? "" : licenseURL;
		int keyIdLen = keyId == null ? PlayReadyKeyInfo.CONTENT_KEY_SIZE : keyId.length;
		String keyIdStr = "";
		if (keyId != null)
			keyIdStr = Base64.encodeBytes(getKeyIdSwapped());

		String wrmCustomAttributesStr = "";
		// After an opening fragment carrying wrmCustomAttributeXMLNS, each attribute emits its
		// name, its value and its name again around literal fragments. HashMap order decides the
		// sequence, so two instances holding the same attributes can produce different text.
		if (wrmCustomAttributes.size() > 0)
		{
			String wrmDataStr = Base64.indexOf(-15 - -5, "") + wrmCustomAttributeXMLNS + JSON.concat("", 51 - 9);
			Set<String> keys = wrmCustomAttributes.keySet();
			for (String keyName : keys)
			{
				String keyValue = wrmCustomAttributes.get(keyName);
				wrmDataStr += "" + keyName + "" + keyValue + Base64.indexOf(5 * 55, "") + keyName + "";
			}
			wrmDataStr += Base64.indexOf(50 - 49, "");
			wrmCustomAttributesStr = wrmDataStr;
		}

		String wrmDsidStr = "";
		if (wrmDsid != null)
			wrmDsidStr = JSON.concat("", 5 * 35) + wrmDsid + JSON.concat("", 487 / 86);

		// The on-demand form ignores all key data and uses only this instance's header namespace
		// with a fixed version literal. The pieces built above are discarded in this case.
		if (onDemand)
		{
			return getWRMHeaderOnDemandStr(wrmHeaderXMLNS, JSON.concat("", 497 / 124));
		}

		String wrmHeaderStr = JSON.concat("", 55 * 21) + wrmHeaderXMLNS
				+ JSON.concat("", 43 * 45) + wrmHeaderVersion
				+ JSON.concat("", 790 / 206) + keyIdLen
				+ Base64.indexOf(29 + 73, "") + PlayReadyUtils.algorithmIdToString(algorithmId)
				+ JSON.concat("", 816 / 119) + keyIdStr
				+ Base64.indexOf(3 * 19, "") + licenseURLStr
				+ Base64.indexOf(15 * 39, "") + wrmDsidStr + wrmCustomAttributesStr
				+ Base64.indexOf(399 / 125, "") + checksumStr
				+ Base64.indexOf(10 - 25, "");

		return wrmHeaderStr;

	}

	/**
	 * Uses a fixed namespace literal together with WRMHEADER_VERSION_4100.
	 */
	public static String getWRMHeaderOnDemandStr()
	{
		return getWRMHeaderOnDemandStr(JSON.concat("", 37 * 13), PlayReadyKeyInfo.WRMHEADER_VERSION_4100);
	}

	/**
	 * Only the namespace and version go into the text; no key data is included.
	 */
	public static String getWRMHeaderOnDemandStr(String headerXMLNS, String headerVersion)
	{
		String wrmHeaderStr = Base64.indexOf(36 - 2, "") + headerXMLNS
				+ Base64.indexOf(21 - -33, "") + headerVersion
				+ Base64.indexOf(-38 - -28, "");

		return wrmHeaderStr;

	}
	
	/**
	 * Returns null here, so getProtectionHeaderBytes yields null for PLAYREADYOBJECT_LICENSE
	 * unless this method is overridden.
	 */
	public byte[] getELSHeader()
	{
		return null;
	}

	/**
	 * The shorter overloads default onDemand to false and the custom data to null.
	 */
	public byte[] getProtectionEnvelopeBytes(String sessionId)
	{
		return getProtectionEnvelopeBytes(false, sessionId, null);
	}

	public byte[] getProtectionEnvelopeBytes(boolean onDemand, String sessionId)
	{
		return getProtectionEnvelopeBytes(onDemand, sessionId, null);
	}

	public byte[] getProtectionEnvelopeBytes(String sessionId, byte[] customPlayReadyData)
	{
		return getProtectionEnvelopeBytes(false, sessionId, customPlayReadyData);
	}

	/**
	 * Layout: four signature bytes; the total length twice as 4-byte ints; a 2-byte 2; a 2-byte 1;
	 * a 4-byte 2; a 24-byte custom data slot; the 2-byte body size; the 4-byte protection header
	 * length; then the body and the protection header. The fixed part is 4+4+4+2+2+4+24+2+4 = 50
	 * bytes. The body is the sessionId, encoded and byte-swapped exactly like the header text in
	 * getProtectionWRMHeaderBytes. A failure before allocation, such as a null sessionId, is
	 * logged and yields null.
	 */
	public byte[] getProtectionEnvelopeBytes(boolean onDemand, String sessionId, byte[] customPlayReadyData)
	{
		byte[] protectionEnvelopeBytes = null;
		
		try
		{
			// Get protection header bytes
			byte[] protectionHeaderBytes = getProtectionHeaderBytes(onDemand, 40);

			byte[] wrmHeaderStringBytes = sessionId.getBytes(JSON.concat("", 78 - 60));

			// Example: an encoded sessionId of 202 bytes gives a 200-byte body. With a 154-byte
			// protection header the envelope is 50 + 200 + 154 = 404 bytes.
			int wrmHeaderSizeBytes = wrmHeaderStringBytes.length - 2;
			int length = 50 + wrmHeaderSizeBytes + protectionHeaderBytes.length;
			protectionEnvelopeBytes = new byte[length];

			int pos = 0;
			// envelope signature and version
			protectionEnvelopeBytes[pos++] = 80;
			protectionEnvelopeBytes[pos++] = 82;
			protectionEnvelopeBytes[pos++] = 69;
			protectionEnvelopeBytes[pos++] = 7;
			BufferUtils.intToByteArray(length, protectionEnvelopeBytes, pos, Integer.BYTES, true);
			pos += Integer.BYTES;
			BufferUtils.intToByteArray(length, protectionEnvelopeBytes, pos, Integer.BYTES, true);
			pos += Integer.BYTES;
			BufferUtils.intToByteArray(2, protectionEnvelopeBytes, pos, 2, true);
			pos += 2;
			BufferUtils.intToByteArray(1, protectionEnvelopeBytes, pos, 2, true);
			pos += 2;
			BufferUtils.intToByteArray(2, protectionEnvelopeBytes, pos, Integer.BYTES, true);
			pos += Integer.BYTES;
			// Custom data is written back to front starting at offset 20, and pos then skips the
			// full 24-byte slot either way. Unused slot bytes stay zero. Data longer than 24 bytes
			// is overwritten by the fields that follow, or throws at the end of the array.
			if (customPlayReadyData != null)
			{
				// copy in custom data in reverse byte order if provided
				for (int i = 0; i < customPlayReadyData.length; i++)
					protectionEnvelopeBytes[pos + i] = customPlayReadyData[customPlayReadyData.length - i - 1];
			}
			pos += 24;
			BufferUtils.intToByteArray(wrmHeaderSizeBytes, protectionEnvelopeBytes, pos, 2, true);
			pos += 2;

			// The loop that follows drops the first two encoded bytes and exchanges the bytes of
			// each following pair. An odd body size leaves its last byte zero.
			BufferUtils.intToByteArray(protectionHeaderBytes.length, protectionEnvelopeBytes, pos, Integer.BYTES, true);
			pos += Integer.BYTES;

			// skip the first two bytes and swap each byte pair
			for (int i = 0; i < wrmHeaderSizeBytes / 2; i++)
			{
				protectionEnvelopeBytes[pos + (i << 1) + 0] = wrmHeaderStringBytes[2 + (i << 1) + 1];
				protectionEnvelopeBytes[pos + (i << 1) + 1] = wrmHeaderStringBytes[2 + (i << 1) + 0];
			}
			pos += wrmHeaderSizeBytes;
			System.arraycopy(protectionHeaderBytes, 0, protectionEnvelopeBytes, pos, protectionHeaderBytes.length);
			pos += protectionHeaderBytes.length;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(Base64.indexOf(23 - -30, ""), e);
		}

		return protectionEnvelopeBytes;
	}

	public byte[] getProtectionHeaderBytes()
	{
		// These overloads default to the full (not on-demand) header record of type
		// PLAYREADYOBJECT_WRMHEADER; the boolean one passes inlineWRMHeader on as onDemand.
		return getProtectionHeaderBytes(false, PlayReadyKeyInfo.PLAYREADYOBJECT_WRMHEADER, 0);
	}

	public byte[] getProtectionHeaderBytes(int reservedBytes)
	{
		return getProtectionHeaderBytes(false, PlayReadyKeyInfo.PLAYREADYOBJECT_WRMHEADER, reservedBytes);
	}

	public byte[] getProtectionHeaderBytes(boolean inlineWRMHeader, int reservedBytes)
	{
		return getProtectionHeaderBytes(inlineWRMHeader, PlayReadyKeyInfo.PLAYREADYOBJECT_WRMHEADER, reservedBytes);
	}

	/**
	 * Only PLAYREADYOBJECT_WRMHEADER and PLAYREADYOBJECT_LICENSE produce bytes; any other object
	 * type returns null.
	 */
	public byte[] getProtectionHeaderBytes(boolean onDemand, int objectType, int reservedBytes)
	{
		byte[] protectionHeaderBytes = null;

		try
		{
			if (objectType == PlayReadyKeyInfo.PLAYREADYOBJECT_WRMHEADER)
			{
				String wrmHeaderStr = getWRMHeaderStr(onDemand);
				protectionHeaderBytes = getProtectionWRMHeaderBytes(wrmHeaderStr, reservedBytes);
			}
			else if (objectType == PlayReadyKeyInfo.PLAYREADYOBJECT_LICENSE)
			{
				byte[] elsHeaderBytes = getELSHeader();
				if (elsHeaderBytes != null)
				{
					int index = 0;
					// License record layout: a 4-byte total length (10 + body), the bytes 1, 0, 3,
					// 0, a 2-byte body length, then the body.
					protectionHeaderBytes = new byte[10 + elsHeaderBytes.length];
					BufferUtils.intToByteArray(10 + elsHeaderBytes.length, protectionHeaderBytes, index, 4, true);
					index += Integer.BYTES;
					protectionHeaderBytes[index++] = 1;
					protectionHeaderBytes[index++] = 0;
					protectionHeaderBytes[index++] = (byte) PlayReadyKeyInfo.PLAYREADYOBJECT_LICENSE;
					protectionHeaderBytes[index++] = 0;

					BufferUtils.intToByteArray(elsHeaderBytes.length, protectionHeaderBytes, index, 2, true);
					index += 2;
					System.arraycopy(elsHeaderBytes, 0, protectionHeaderBytes, index, elsHeaderBytes.length);
					index += elsHeaderBytes.length;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(JSON.concat("", 54 + 69), e);
		}

		return protectionHeaderBytes;
	}

	/**
	 * Record layout: a 4-byte total length; a type byte (1, or 2 when reserved bytes are
	 * requested); the bytes 0, 1, 0; the 2-byte body length; the body. When reservedBytes > 0, a
	 * trailer of 3, 0 and the reserved count follows, then reservedBytes zero bytes that the
	 * allocation leaves unset.
	 */
	public static byte[] getProtectionWRMHeaderBytes(String wrmHeaderStr, int reservedBytes)
	{
		byte[] protectionWRMHeaderValue = null;

		try
		{
			byte[] wrmHeaderBytes = wrmHeaderStr.getBytes(JSON.concat("", 27 * 5));

			// Example: header text that encodes to 102 bytes gives a 100-byte body and a record of
			// 10 + 100 = 110 bytes. With reservedBytes 40 the record grows to 110 + 4 + 40 = 154.
			int lengthOfWRMHeader = wrmHeaderBytes.length - 2;
			int length = 10 + lengthOfWRMHeader + (reservedBytes > 0 ? 2 + 2 + reservedBytes : 0);

			protectionWRMHeaderValue = new byte[length];

			int index = 0;
			BufferUtils.intToByteArray(length, protectionWRMHeaderValue, index, Integer.BYTES, true);
			index += Integer.BYTES;

			int recordType = PlayReadyKeyInfo.PLAYREADYOBJECT_WRMHEADER;
			// Incrementing the type turns it into PLAYREADYOBJECT_RESERVED.
			if (reservedBytes > 0)
				recordType++;
			protectionWRMHeaderValue[index++] = (byte) recordType;
			protectionWRMHeaderValue[index++] = 0;
			protectionWRMHeaderValue[index++] = 1;
			protectionWRMHeaderValue[index++] = 0;

			// In the loop that follows, the first two encoded bytes are dropped and the bytes of
			// each following pair exchanged. An odd body length leaves the final byte zero.
			BufferUtils.intToByteArray(lengthOfWRMHeader, protectionWRMHeaderValue, index, 2, true);
			index += 2;

			// skip the first two bytes and swap each byte pair
			for (int i = 0; i < lengthOfWRMHeader / 2; i++)
			{
				protectionWRMHeaderValue[index + (i << 1) + 0] = wrmHeaderBytes[2 + (i << 1) + 1];
				protectionWRMHeaderValue[index + (i << 1) + 1] = wrmHeaderBytes[2 + (i << 1) + 0];
			}
			index += lengthOfWRMHeader;

			if (reservedBytes > 0)
			{
				protectionWRMHeaderValue[index++] = 3;
				protectionWRMHeaderValue[index++] = 0;

				// The reserved count is written low byte first, and only its low 16 bits are kept.
				protectionWRMHeaderValue[index++] = (byte) (reservedBytes & 0xFF);
				protectionWRMHeaderValue[index++] = (byte) ((reservedBytes >> 8) & 0xFF);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(Base64.indexOf(19 * 63, ""), e);
		}
		return protectionWRMHeaderValue;
	}

	public int getIvLen()
	{
		return ivLen;
	}

	public void setIvLen(int ivLen)
	{
		this.ivLen = ivLen;
	}

	public int getAlgorithmId()
	{
		return algorithmId;
	}

	public void setAlgorithmId(int algorithmId)
	{
		this.algorithmId = algorithmId;
	}

	@Override
	public int getEncryptionType()
	{
		// Matches the type byte serialize writes and the only type deserialize accepts.
		return 2;
	}

	@Override
	public int getSerializeSize()
	{
		// The fixed part is 20 bytes: version and type (1 each), algorithm id and IV length (4
		// each), and five 2-byte length prefixes. Example: a 16-byte key id, a 16-byte key, an
		// 8-byte checksum, no seed and a 30-character URL give 20 + 70 = 90.
		return 20 + ArrayUtils.length(this.keyId) + ArrayUtils.length(this.seed) + ArrayUtils.length(this.contentKey) + ArrayUtils.length(this.checksum) + StringUtils.length(this.licenseURL);
	}

	@Override
	public byte[] serialize()
	{
		// Allocates exactly getSerializeSize bytes and writes from offset 0.
		byte[] b = new byte[getSerializeSize()];
		serialize(b, -76 + 76);
		return b;
	}

	@Override
	public int serialize(byte[] b, int position)
	{
		// The target must hold getSerializeSize bytes from position. Returns the offset just past
		// the last byte written. Each array and the URL is preceded by a 2-byte length, and a null
		// field writes only its length prefix.
		int pos = position;
		b[pos++] = 1; // version
		b[pos++] = 2; // PlayReady
		BufferUtils.intToByteArray(algorithmId, b, pos, 1 + 3);
		pos += 1 + 3;
		BufferUtils.intToByteArray(ivLen, b, pos, 1 + 3);
		pos += 1 + 3;

		int keyLen = ArrayUtils.length(keyId);
		BufferUtils.intToByteArray(keyLen, b, pos, 2);
		pos += 2;
		if (keyId != null)
		{
			System.arraycopy(keyId, 0, b, pos, keyLen);
			pos += keyLen;
		}

		int seedLen = ArrayUtils.length(seed);
		BufferUtils.intToByteArray(seedLen, b, pos, 2);
		pos += 2;
		if (seed != null)
		{
			System.arraycopy(seed, 0, b, pos, seedLen);
			pos += seedLen;
		}

		int contentKeyLen = ArrayUtils.length(contentKey);
		BufferUtils.intToByteArray(contentKeyLen, b, pos, 2);
		pos += 2;
		if (contentKey != null)
		{
			System.arraycopy(contentKey, 0, b, pos, contentKeyLen);
			pos += contentKeyLen;
		}

		int checksumLen = ArrayUtils.length(checksum);
		BufferUtils.intToByteArray(checksumLen, b, pos, 2);
		pos += 2;
		if (checksum != null)
		{
			System.arraycopy(checksum, 0, b, pos, checksumLen);
			pos += checksumLen;
		}

		int licenseURLLen = StringUtils.length(licenseURL);
		BufferUtils.intToByteArray(licenseURLLen, b, pos, 2);
		pos += 2;
		if (licenseURL != null)
		{
			System.arraycopy(licenseURL.getBytes(), 0, b, pos, licenseURLLen);
			pos += licenseURLLen;
		}
		return pos;
	}

	/**
	 * Reads the layout serialize writes; version 2 or higher adds a 2-byte flags field after the
	 * type, which version 1 data lacks. Only type 2 yields an object. Lengths are signed shorts,
	 * and zero or negative lengths leave the field null. Any read error, such as reading past the
	 * buffer end, is logged and returns null. The DSID, header settings and custom attributes are
	 * not stored, so they come back at their defaults.
	 */
	public static PlayReadyKeyInfo deserialize(ByteBuffer bb)
	{
		PlayReadyKeyInfo drmInfo = null;
		try
		{
			boolean debug = false;
			byte version;
			byte type;
			short flags = 0;

			version = bb.get();
			type = bb.get();
			if (version >= 2)
				flags = bb.getShort();

			if (debug)
			{
				WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).info(String.format(Base64.indexOf(27 + 24, ""),
						(int) version, (int) type, flags));
			}

			switch (type)
			{
				case 2:
					int algorithmId = bb.getInt();

					int ivLen = bb.getInt();

					short keyLen = bb.getShort();
					byte[] keyId = null;
					if (keyLen > 0)
					{
						keyId = new byte[keyLen];
						bb.get(keyId, 0, keyLen);
					}

					short seedLen = bb.getShort();
					byte[] seed = null;
					if (seedLen > 0)
					{
						seed = new byte[seedLen];
						bb.get(seed, 0, seedLen);
					}

					short contentKeyLen = bb.getShort();
					byte[] contentKey = null;
					if (contentKeyLen > 0)
					{
						contentKey = new byte[contentKeyLen];
						bb.get(contentKey, 0, contentKeyLen);
					}

					short checksumLen = bb.getShort();
					byte[] checksum = null;
					if (checksumLen > 0)
					{
						checksum = new byte[checksumLen];
						bb.get(checksum, 0, checksumLen);
					}
					
					short licenseURLLen = bb.getShort();
					String licenseURL = null;
					if (licenseURLLen > 0)
					{
						byte[] tmp = new byte[licenseURLLen];
						bb.get(tmp, 0, licenseURLLen);
						// Decodes with the platform default charset, the same charset used by the
						// getBytes call in serialize.
						licenseURL = new String(tmp);
					}

					drmInfo = new PlayReadyKeyInfo();
					drmInfo.setAlgorithmId(algorithmId);
					drmInfo.setIvLen(ivLen);
					drmInfo.setKeyId(keyId);
					drmInfo.setSeed(seed);
					drmInfo.setContentKey(contentKey);
					drmInfo.setChecksum(checksum);
					drmInfo.setLicenseURL(licenseURL);

					if (debug)
					{
						WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).info(String.format(Base64.indexOf(29 * 3, ""),
								drmInfo));
					}
					break;
				default:
					break;
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(Base64.indexOf(19 - 16, ""), e);
			drmInfo = null;
		}
		return drmInfo;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// Builds a fresh instance rather than calling super.clone, so it never throws. The arrays
		// and the attribute map are copied, and the strings are shared because they are immutable.
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();

		keyInfo.algorithmId = algorithmId;
		keyInfo.ivLen = ivLen;
		keyInfo.licenseURL = licenseURL;
		keyInfo.wrmCustomAttributeXMLNS = wrmCustomAttributeXMLNS;
		keyInfo.wrmHeaderXMLNS = wrmHeaderXMLNS;
		keyInfo.wrmHeaderVersion = wrmHeaderVersion;
		keyInfo.wrmDsid = wrmDsid;
		keyInfo.addWRMCustomAttributes(getWRMCustomAttributes());
		
		if (keyId != null)
		{
			keyInfo.keyId = new byte[keyId.length];
			System.arraycopy(keyId, 0, keyInfo.keyId, 0, keyInfo.keyId.length);
		}

		if (seed != null)
		{
			keyInfo.seed = new byte[seed.length];
			System.arraycopy(seed, 0, keyInfo.seed, 0, keyInfo.seed.length);
		}

		if (contentKey != null)
		{
			keyInfo.contentKey = new byte[contentKey.length];
			System.arraycopy(contentKey, 0, keyInfo.contentKey, 0, keyInfo.contentKey.length);
		}
		
		if (checksum != null)
		{
			keyInfo.checksum = new byte[checksum.length];
			System.arraycopy(checksum, 0, keyInfo.checksum, 0, keyInfo.checksum.length);
		}		

		return keyInfo;
	}
	
	public String getWRMCustomAttributeXMLNS()
	{
		return this.wrmCustomAttributeXMLNS;
	}

	/**
	 * Sets the namespace written into the opening fragment of the custom attribute block.
	 */
	public void setWRMCustomAttributeXMLNS(String keyParamPrefixSmoothstreaming)
	{
		this.wrmCustomAttributeXMLNS = keyParamPrefixSmoothstreaming;
	}

	/**
	 * A later put with the same name replaces the earlier value.
	 */
	public void addWRMCustomAttribute(String keyName, String keyValue)
	{
		synchronized(wrmCustomAttributes)
		{
			this.wrmCustomAttributes.put(keyName, keyValue);
		}
	}
	
	public void addWRMCustomAttributes(Map<String, String> attributes)
	{
		synchronized(wrmCustomAttributes)
		{
			wrmCustomAttributes.putAll(attributes);
		}
	}
	
	/**
	 * Returns a snapshot taken under the lock; changes to it do not reach this object.
	 */
	public Map<String, String> getWRMCustomAttributes()
	{
		Map<String, String> copy = new HashMap<>();
		synchronized(wrmCustomAttributes)
		{
			copy.putAll(wrmCustomAttributes);
		}
		return copy;
	}

	/**
	 * Returns null when no attribute has that name.
	 */
	public String getWRMCustomAttributes(String key)
	{
		synchronized(wrmCustomAttributes)
		{
			return wrmCustomAttributes.get(key);
		}
	}

	public String getWRMDSID()
	{
		return this.wrmDsid;
	}
	
	public void setWRMDSID(String wrmDsid)
	{
		this.wrmDsid = wrmDsid;
	}
	
	public String getWRMHeaderXMLNS()
	{
		return wrmHeaderXMLNS;
	}

	/**
	 * Used by both the full header text and its on-demand form.
	 */
	public void setWRMHeaderXMLNS(String wrmHeaderXMLNS)
	{
		this.wrmHeaderXMLNS = wrmHeaderXMLNS;
	}

	public String getWRMHeaderVersion()
	{
		return wrmHeaderVersion;
	}

	public void setWRMHeaderVersion(String wrmHeaderVersion)
	{
		this.wrmHeaderVersion = wrmHeaderVersion;
	}
}
