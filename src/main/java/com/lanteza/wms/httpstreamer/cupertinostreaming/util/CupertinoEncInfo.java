/*
 * Holds the encryption settings for one stream: a method code, the key as text and as raw bytes,
 * the key URL, key format and version, IV, repeater bytes and PlayReady key info. Static
 * predicates map a method code to the playlist and transport-stream behaviours it turns on.
 * Instances compare and hash on every setting field except properties, and deep-copy their byte
 * arrays when cloned. They write themselves as length-prefixed binary, and serialize must stay in
 * step with getSerializeSize, which sizes the buffer in advance.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfoPlayReady;

import java.util.Arrays;
import java.util.Random;

public class CupertinoEncInfo implements IDvrEncryptionInfo, IEncryptionInfoPlayReady
{
	public static final String KEYPARAMPREFIX = "";	

	public static final int METHOD_NONE = 0;
	public static final int METHOD_AES_128 = 1;
	public static final int METHOD_SAMPLE_AES = 2;
	public static final int METHOD_ENVELOPE_PLAYREADY = 100;		//envelope playready encryption
	public static final int METHOD_CHUNK_PLAYREADY = 101;			//chunk based playready encryption
	public static final int METHOD_SAMPLE_PLAYREADY = 102;			//sample based playready encryption 

	/**
	 * The bit and byte lengths describe the same key: 128 / 8 = 16.
	 */
	public static final int ENCKEYBITLENGTH = 128;
	public static final int ENCKEYBYTELENGTH = 16;

	public static final String HASH_ALGO = "";
	public static final String ENCRYPT_ALGO = "";
	public static final String APPLE_KEYFORMAT_IDENTITY = "";	
	
	// Playready Specific
	public static final String KEYPARAMPREFIX_PLAYREADY = "";
		

	public static final int PLAYREADY_SCRAMBLINGCNTRL = 1;

	/**
	 * True for AES-128, sample AES, chunk PlayReady and sample PlayReady; false for METHOD_NONE,
	 * envelope PlayReady and any unknown code.
	 */
	public static boolean isMethodReportedInPlaylist(int encMethod)
	{
		switch (encMethod)
		{
			case METHOD_AES_128:
			case METHOD_SAMPLE_AES:
			case METHOD_CHUNK_PLAYREADY:
			case METHOD_SAMPLE_PLAYREADY:
				return true;
		}
		return false;
	}
	
	/**
	 * Only the two plain AES methods take this path; the PlayReady methods use the two PlayReady
	 * header predicates below instead.
	 */
	public static boolean isMethodReportedWithKeyHeader(int encMethod)
	{
		switch (encMethod)
		{
			case METHOD_AES_128:
			case METHOD_SAMPLE_AES:
				return true;
		}
		return false;
	}
	
	public static boolean isMethodReportedWithPlayReadyHeader(int encMethod)
	{
		switch (encMethod)
		{
			case METHOD_CHUNK_PLAYREADY:
				return true;
		}
		return false;
	}
	/**
	 * This and the next two predicates are true for METHOD_SAMPLE_PLAYREADY alone, so choosing
	 * that method switches on all three behaviours together.
	 */
	public static boolean isMethodReportedWithPlayReadyMicrosoftHeader(int encMethod)
	{
		switch (encMethod)
		{
			case METHOD_SAMPLE_PLAYREADY:
				return true;
		}
		return false;
	}
	public static boolean isMethodSendZeroLengthPES(int encMethod)
	{
		switch (encMethod)
		{
			case METHOD_SAMPLE_PLAYREADY:
				return true;
		}
		return false;
	}
	
	public static boolean isMethodSetScramblingCntrl(int encMethod)
	{
		switch (encMethod)
		{
			case METHOD_SAMPLE_PLAYREADY:
				return true;
		}
		return false;
	}
	
	public static String encMethodToString(int encMethod)
	{
		// Starts from a fallback string so that unknown codes still produce text; each known case
		// below replaces it.
		String ret = JSON.concat("", 66 + 115);
		switch (encMethod)
		{
			case METHOD_NONE:
			{
				ret = JSON.concat("", -32 - -31);
				break;
			}
			case METHOD_AES_128:
			{
				ret = JSON.concat("", 55 * 63);
				break;
			}
			case METHOD_SAMPLE_AES:
			{
				ret = JSON.concat("", 210 / 67);
				break;
			}
			case METHOD_ENVELOPE_PLAYREADY:
			{
				ret = JSON.concat("", 6 - -16);
				break;
			}
			case METHOD_CHUNK_PLAYREADY:
			{
				ret = JSON.concat("", 234 / 35);
				break;
			}
			case METHOD_SAMPLE_PLAYREADY:
			{
				ret = JSON.concat("", 31 * 25);
				break;
			}
		}
		return ret;
	}

	private int encMethod = METHOD_NONE; // one of the METHOD_* values
	private String encKeyFormat = null;
	private String encKeyFormatVersion = null;
	private PlayReadyKeyInfo playReadyKeyInfo = null;
	/**
	 * When set through the seven-argument constructor or setEncIVRandom(true), a new IV is
	 * generated at once.
	 */
	private boolean encIVRandom = false;
	
	private String encKey = null;
	private String encUrl = null;
	private byte[] encKeyBytes = null;
	private byte[] encIVBytes = null;
	/**
	 * Only setEncRepeaterBytes fills this; it takes part in equals, hashCode, clone and toString.
	 */
	private byte[] encRepeaterBytes = null;

	private boolean internal = false;
	/**
	 * Created lazily by getProperties; left out of equals and hashCode, and copied entry by entry
	 * in clone.
	 */
	private WMSProperties properties = null;

	/**
	 * Creates the map on first call, so callers never get null and later calls return the same
	 * instance.
	 */
	public WMSProperties getProperties()
	{
		if (this.properties == null)
		{
			this.properties = new WMSProperties();
		}
		return this.properties;
	}
	
	public CupertinoEncInfo()
	{
		this.encKey = null;
		this.encUrl = null;
		this.encKeyBytes = null;
	}

	/**
	 * Assumes AES-128, so isValid then needs only the key bytes and the URL.
	 */
	public CupertinoEncInfo(String encKey, byte[] encKeyBytes, String encUrl)
	{
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
		this.encMethod = METHOD_AES_128;
	}
	
	public CupertinoEncInfo(int encMethod, String encKey, byte[] encKeyBytes, String encUrl)
	{
		this.encMethod = encMethod;
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
	}
	
	/**
	 * encIVBytes stays null here unless encIVRandom is true; otherwise it must be given through
	 * setEncIVBytes.
	 */
	public CupertinoEncInfo(int encMethod, String encKey, byte[] encKeyBytes, String encUrl, String encKeyFormat, String encKeyFormatVersion, boolean encIVRandom)
	{
		this.encMethod = encMethod;
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
		this.encKeyFormat = encKeyFormat;
		this.encKeyFormatVersion = encKeyFormatVersion;
		this.encIVRandom = encIVRandom;
		if (this.encIVRandom)
			generateIV();
	}

	/**
	 * Replaces encIVBytes with a new 16-byte array, one AES block, discarding any IV set before.
	 */
	private final void generateIV()
	{
		Random rnd = new Random(System.currentTimeMillis());
		encIVBytes = new byte[16];
		rnd.nextBytes(encIVBytes);
	}
	
	/**
	 * Null-safe equality: two nulls are equal, exactly one null is unequal, otherwise o1.equals
	 * decides.
	 */
	public static boolean equals(Object o1, Object o2)
	{
		if (o1 == null && o2 == null)
			return true;
		else if (o1 == null || o2 == null)
			return false;
		return o1.equals(o2);
	}
	
	@Override
	public boolean equals(Object o)
	{
		if (o == null || !(o instanceof CupertinoEncInfo))
			return false;
		
		CupertinoEncInfo encInfo = (CupertinoEncInfo)o;

		// Byte arrays are compared by content, so two instances holding separate arrays with the
		// same bytes are equal.
		return (encMethod == encInfo.encMethod &&
				internal == encInfo.internal &&
				StringUtils.equals(encKey, encInfo.encKey) &&
				StringUtils.equals(encUrl, encInfo.encUrl) &&
				StringUtils.equals(encKeyFormat, encInfo.encKeyFormat) &&
				StringUtils.equals(encKeyFormatVersion, encInfo.encKeyFormatVersion) &&
				encIVRandom == encInfo.encIVRandom &&
				Arrays.equals(encKeyBytes, encInfo.encKeyBytes) &&
				Arrays.equals(encRepeaterBytes, encInfo.encRepeaterBytes) &&
				Arrays.equals(encIVBytes, encInfo.encIVBytes) &&
				PlayReadyKeyInfo.equals(playReadyKeyInfo, encInfo.playReadyKeyInfo));
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 0;
		// Mixes the same fields equals compares, so equal instances hash alike; a null field adds
		// 0 at its step.
		result = prime * result + encMethod;
		result = prime * result + (internal ? 1 : 0);
		result = prime * result + ((encKey == null) ? 0 : encKey.hashCode());
		result = prime * result + ((encUrl == null) ? 0 : encUrl.hashCode());
		result = prime * result + ((encKeyFormat == null) ? 0 : encKeyFormat.hashCode());
		result = prime * result + ((encKeyFormatVersion == null) ? 0 : encKeyFormatVersion.hashCode());
		result = prime * result + (encIVRandom ? 1 : 0);
		result = prime * result + ((encKeyBytes == null) ? 0 : Arrays.hashCode(encKeyBytes));
		result = prime * result + ((encRepeaterBytes == null) ? 0 : Arrays.hashCode(encRepeaterBytes));
		result = prime * result + ((encIVBytes == null) ? 0 : Arrays.hashCode(encIVBytes));
		result = prime * result + ((playReadyKeyInfo == null) ? 0 : playReadyKeyInfo.hashCode());
		return result;
	}
	
	@Override
	public CupertinoEncInfo clone()
	{
		// Builds through the no-argument constructor; strings are shared, while every byte array
		// is copied, so changing the clone's bytes leaves this instance untouched.
		CupertinoEncInfo encInfo = new CupertinoEncInfo();
		encInfo.encMethod = this.encMethod;
		encInfo.encKeyFormat = this.encKeyFormat;
		encInfo.encKeyFormatVersion = this.encKeyFormatVersion;
		encInfo.encIVRandom = this.encIVRandom;
		encInfo.encKey = this.encKey;
		encInfo.encUrl = this.encUrl;
		encInfo.internal = this.internal;
		try
		{
			// If the key info's clone throws, the exception is dropped and the copy keeps a null
			// playReadyKeyInfo.
			encInfo.playReadyKeyInfo = this.playReadyKeyInfo != null ? (PlayReadyKeyInfo)this.playReadyKeyInfo.clone() : null;
		}
		catch (Exception e)
		{
		}
		if (this.encKeyBytes != null)
		{
			encInfo.encKeyBytes = new byte[this.encKeyBytes.length];
			System.arraycopy(this.encKeyBytes, 0, encInfo.encKeyBytes, 0, this.encKeyBytes.length);
		}
		if (this.encRepeaterBytes != null)
		{
			encInfo.encRepeaterBytes = new byte[this.encRepeaterBytes.length];
			System.arraycopy(this.encRepeaterBytes, 0, encInfo.encRepeaterBytes, 0, this.encRepeaterBytes.length);
		}
		if (this.encIVBytes != null)
		{
			encInfo.encIVBytes = new byte[this.encIVBytes.length];
			System.arraycopy(this.encIVBytes, 0, encInfo.encIVBytes, 0, this.encIVBytes.length);
		}
		// Copied only if the map was already created; otherwise the clone creates its own on first
		// getProperties.
		if (this.properties != null)
		{
			encInfo.properties = new WMSProperties();
			encInfo.properties.putAll(this.properties);
		}
		return encInfo;
	}

	/**
	 * AES methods, METHOD_NONE and unknown codes need both key bytes and URL; the PlayReady
	 * methods need key info that reports itself complete. The encKey text is never checked.
	 */
	public boolean isValid()
	{
		switch (this.encMethod)
		{
			case METHOD_AES_128:
			case METHOD_SAMPLE_AES:
			case METHOD_NONE:
			default:
			{
				return (encKeyBytes != null && encUrl != null);
			}
			case METHOD_ENVELOPE_PLAYREADY:
			case METHOD_CHUNK_PLAYREADY:
			case METHOD_SAMPLE_PLAYREADY:
			{
				return playReadyKeyInfo != null ? playReadyKeyInfo.isComplete() : false;
			}
		}
	}

	public void setEncMethodIfNotSet()
	{
		// Upgrades only METHOD_NONE, and only when key bytes and URL are both present; any other
		// method stays as set.
		if (encMethod == METHOD_NONE && (encKeyBytes != null && encUrl != null))
		{
			encMethod = METHOD_AES_128;
		}
	}
	
	public String getEncKey()
	{
		return encKey;
	}

	public void setEncKey(String encKey)
	{
		this.encKey = encKey;
	}

	public String getEncUrl()
	{
		return encUrl;
	}

	public void setEncUrl(String encUrl)
	{
		this.encUrl = encUrl;
	}

	@Override
	public byte[] getEncKeyBytes()
	{
		byte[] keyBytes = this.encKeyBytes;
		// Explicit key bytes win; the PlayReady content key is used only for chunk PlayReady when
		// no bytes were set.
		if (keyBytes == null && this.encMethod == METHOD_CHUNK_PLAYREADY && this.playReadyKeyInfo != null)
		{
			keyBytes = this.playReadyKeyInfo.getContentKey();
		}
		return keyBytes;
	}

	/**
	 * Keeps encKey as the hex form of the bytes, or null; setEncKey does not update the bytes in
	 * return.
	 */
	public void setEncKeyBytes(byte[] encKeyBytes)
	{
		this.encKeyBytes = encKeyBytes;
		if (encKeyBytes != null)
			encKey = BufferUtils.encodeHexString(encKeyBytes);
		else
			encKey = null;
	}

	public byte[] getEncRepeaterBytes()
	{
		return this.encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public boolean isInternal()
	{
		return internal;
	}

	public void setInternal(boolean internal)
	{
		this.internal = internal;
	}

	public int getEncMethod()
	{
		return encMethod;
	}

	public void setEncMethod(int encMethod)
	{
		this.encMethod = encMethod;
	}

	public String getEncKeyFormat()
	{
		return encKeyFormat;
	}

	public void setEncKeyFormat(String encKeyFormat)
	{
		this.encKeyFormat = encKeyFormat;
	}

	public String getEncKeyFormatVersion()
	{
		return encKeyFormatVersion;
	}

	public void setEncKeyFormatVersion(String encKeyFormatVersion)
	{
		this.encKeyFormatVersion = encKeyFormatVersion;
	}

	public byte[] getEncIVBytes()
	{
		return this.encIVBytes;
	}
	
	public void setEncIVBytes(byte[] encIVBytes)
	{
		this.encIVBytes = encIVBytes;
	}

	@Override
	public PlayReadyKeyInfo getPlayReadyKeyInfo() 
	{
		return playReadyKeyInfo;
	}

	public void setPlayReadyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo) 
	{
		this.playReadyKeyInfo = playReadyKeyInfo;
	}
	
	public int getEncryptionType()
	{
		return 1;
	}
	
	public int getSerializeSize()
	{
		// Fixed part: 1 + 1 + nine 2-byte fields = 20 bytes, so an instance with every field null
		// and no key info serializes to 20 bytes; each field's length is added to that. It assumes
		// the key info's getSerializeSize equals the length of its serialize output.
		return 1 + 1 + 2 + 2 + StringUtils.length(encKey) + 2 + StringUtils.length(encUrl) + 2 + ArrayUtils.length(encKeyBytes) + 2 + 2 + StringUtils.length(encKeyFormat) + 2
				+ StringUtils.length(encKeyFormatVersion) + 2 + ArrayUtils.length(encIVBytes) + 2 + (playReadyKeyInfo == null ? 0 : playReadyKeyInfo.getSerializeSize());
	}
	
	public byte[] serialize()
	{
		// The buffer is sized exactly, so serialize(buf, 0) fills it to the end.
		byte[] buf = new byte[getSerializeSize()];
		serialize(buf, 0);
		return buf;
	}
	
	/**
	 * Writes from pos onward and returns the position just after the last byte; buf must have
	 * getSerializeSize bytes free from pos. Each length is a two-byte field.
	 */
	public int serialize(byte[] buf, int pos)
	{
		// The constant bytes 2 and 1 open every record before the fields.
		buf[pos++] = 2;
		
		buf[pos++] = 1;
		BufferUtils.intToByteArray(encIVRandom ? 1 : 0, buf, pos, 2);
		pos += 2;

		// Every variable field is a two-byte length followed by its data; null writes length 0 and
		// no data, so null and empty values give the same bytes.
		int length = StringUtils.length(encKey);
		BufferUtils.intToByteArray(length, buf, pos, 2);
		pos += 2;
		if (encKey != null)
		{
			System.arraycopy(encKey.getBytes(), 0, buf, pos, length);
			pos += length;
		}
		
		length = StringUtils.length(encUrl);
		BufferUtils.intToByteArray(length, buf, pos, 2);
		pos += 2;
		if (encUrl != null)
		{
			System.arraycopy(encUrl.getBytes(), 0, buf, pos, length);
			pos += length;
		}

		length = ArrayUtils.length(encKeyBytes);
		BufferUtils.intToByteArray(length, buf, pos, 2);
		pos += 2;
		if (encKeyBytes != null)
		{
			System.arraycopy(encKeyBytes, 0, buf, pos, length);
			pos += length;
		}
		
		// The method code sits between the key bytes and the key format; a reader must take fields
		// in exactly this order.
		BufferUtils.intToByteArray(encMethod, buf, pos, 2);
		pos += 2;

		length = StringUtils.length(encKeyFormat);
		BufferUtils.intToByteArray(length, buf, pos, 2);
		pos += 2;
		if (encKeyFormat != null)
		{
			System.arraycopy(encKeyFormat.getBytes(), 0, buf, pos, length);
			pos += length;
		}

		length = StringUtils.length(encKeyFormatVersion);
		BufferUtils.intToByteArray(length, buf, pos, 2);
		pos += 2;
		if (encKeyFormatVersion != null)
		{
			System.arraycopy(encKeyFormatVersion.getBytes(), 0, buf, pos, length);
			pos += length;
		}

		length = ArrayUtils.length(encIVBytes);
		BufferUtils.intToByteArray(length, buf, pos, 2);
		pos += 2;
		if (encIVBytes != null)
		{
			System.arraycopy(encIVBytes, 0, buf, pos, length);
			pos += length;
		}

		// With no key info the block is just a zero length.
		byte bytes[] = null;
		length = 0;
		if (playReadyKeyInfo != null)
		{
			bytes = playReadyKeyInfo.serialize();
			length = bytes.length;
		}
		BufferUtils.intToByteArray(length, buf, pos, 2);
		pos += 2;
		if (bytes != null)
		{
			System.arraycopy(bytes, 0, buf, pos, length);
			pos += length;
		}
		
		return pos;
	}
	
	public boolean isEncIVRandom()
	{
		return encIVRandom;
	}

	/**
	 * true regenerates the IV on every call; false keeps whatever IV is already held.
	 */
	public void setEncIVRandom(boolean encIVRandom)
	{
		this.encIVRandom = encIVRandom;
		if (this.encIVRandom)
			generateIV();
	}

	/**
	 * Returns null when there is no key info or it has no protection header; otherwise the
	 * header's bytes are Base64-encoded.
	 */
	public String getEncPlayReadyHeader()
	{
		if (this.playReadyKeyInfo != null)
		{
			byte[] protHeaderBytes = this.playReadyKeyInfo.getProtectionHeaderBytes();
			if (protHeaderBytes != null)
			{
				return Base64.encodeBytes(protHeaderBytes, 8);
			}
		}
		return null;
	}

	@Override
	public String toString()
	{
		// Each null field is shown by a fixed fallback string and byte arrays are shown as hex.
		String ret = "";
		ret += String.format(Base64.indexOf(44 - 41, ""), this.encMethod, encMethodToString(this.encMethod), this.encKey == null ? JSON.concat("", 104 + 62) : this.encKey, this.encKeyBytes == null ? Base64.indexOf(21 - -55, "") : BufferUtils.encodeHexString(this.encKeyBytes), this.encUrl == null ? JSON.concat("", 7 * 27) : this.encUrl,
				this.encRepeaterBytes == null ? Base64.indexOf(-41 - 60, "") : BufferUtils.encodeHexString(this.encRepeaterBytes), this.encKeyFormat == null ? JSON.concat("", 54 - 16) : this.encKeyFormat, this.encKeyFormatVersion == null ? Base64.indexOf(54 - 16, "") : this.encKeyFormatVersion, this.encIVRandom, this.encIVBytes == null ? JSON.concat("", 64 + 30)
						: BufferUtils.encodeHexString(this.encIVBytes), this.playReadyKeyInfo == null ? JSON.concat("", 59 * 63) : this.playReadyKeyInfo);
		return ret;
	}
}
