package com.lanteza.wms.media.model;

import com.lanteza.wms.vhost.IVHost;
import java.util.Arrays;

/**
 * Fields shared by the audio and video codec info. Serialized layout (big endian):
 * version (1 byte), type (1 byte), codec id (4 bytes), codec config length (4 bytes), codec config,
 * then the fields of the sub class.
 */
public abstract class MediaCodecInfoBase implements IMediaCodecInfo
{
	// version 2 added the video frame rate, version 3 the codec version
	public static final int SERIALIZE_VERSION = 3;

	/**
	 * Holds the version last read; serialize always writes SERIALIZE_VERSION instead.
	 */
	protected int version = SERIALIZE_VERSION;
	protected int type = 0;
	protected int codecId = -1;
	protected byte[] codecConfig = null;

	public MediaCodecInfoBase()
	{
	}

	/**
	 * True for video codec info (type 9, the FLV video tag type; audio is 8).
	 */
	public boolean isVideo()
	{
		return this.type == IVHost.CONTENTTYPE_VIDEO;
	}

	public void deepCopy(MediaCodecInfoBase m)
	{
		this.version = m.version;
		this.type = m.type;
		this.codecId = m.codecId;
		// Cloned so the copy and the source never share config bytes.
		this.codecConfig = (m.codecConfig == null) ? null : m.codecConfig.clone();
	}

	/**
	 * version is left out, so data read from older layouts compares equal to current objects.
	 */
	public boolean equals(Object obj)
	{
		if (!(obj instanceof MediaCodecInfoBase))
			return false;
		MediaCodecInfoBase m = (MediaCodecInfoBase)obj;
		return this.type == m.type && this.codecId == m.codecId && Arrays.equals(this.codecConfig, m.codecConfig);
	}

	public int hashCode()
	{
		int result = 17;
		result = 31 * result + this.type;
		result = 31 * result + this.codecId;
		result = 31 * result + Arrays.hashCode(this.codecConfig);
		return result;
	}

	public int getCodecId()
	{
		return this.codecId;
	}

	public void setCodecId(int codecId)
	{
		this.codecId = codecId;
	}

	/**
	 * Returns the stored array itself; changing its bytes changes equals and hashCode of this
	 * object.
	 */
	public byte[] getCodecConfig()
	{
		return this.codecConfig;
	}

	public void setCodecConfig(byte[] codecConfig)
	{
		// Stores the reference without copying.
		this.codecConfig = codecConfig;
	}

	/**
	 * Without config this is 10 bytes; a 4-byte config makes 14.
	 */
	public int getSerializeSize()
	{
		// version, type, codec id, codec config length
		int size = 1 + 1 + 4 + 4;
		if (this.codecConfig != null)
			size += this.codecConfig.length;
		return size;
	}

	public int serialize(byte[] buffer, int i)
	{
		buffer[i++] = (byte)SERIALIZE_VERSION;
		buffer[i++] = (byte)this.type;
		intToBytes(this.codecId, buffer, i, 4);
		i += 4;
		// A null config is written as length 0, and deserialize reads length 0 back as null, so an
		// empty array round-trips to null.
		int configLen = this.codecConfig == null ? 0 : this.codecConfig.length;
		intToBytes(configLen, buffer, i, 4);
		i += 4;
		if (configLen > 0)
		{
			System.arraycopy(this.codecConfig, 0, buffer, i, configLen);
			i += configLen;
		}
		return i;
	}

	public byte[] serialize()
	{
		byte[] buffer = new byte[getSerializeSize()];
		serialize(buffer, 0);
		return buffer;
	}

	/**
	 * Reads the common fields starting at i; returns the position after them.
	 */
	public int deserialize(byte[] buffer, int i, int size)
	{
		int end = i + size;
		// The 10 fixed header bytes must fit before anything is read.
		if (end - i < 10)
			throw new IllegalArgumentException("codec info too short: " + size);
		this.version = buffer[i++] & 0xFF;
		this.type = buffer[i++] & 0xFF;
		this.codecId = bytesToInt(buffer, i, 4);
		i += 4;
		int configLen = bytesToInt(buffer, i, 4);
		i += 4;
		// Rejects negative lengths and configs running past end.
		if (configLen < 0 || i + configLen > end)
			throw new IllegalArgumentException("codec config length out of range: " + configLen);
		this.codecConfig = null;
		if (configLen > 0)
		{
			this.codecConfig = new byte[configLen];
			System.arraycopy(buffer, i, this.codecConfig, 0, configLen);
			i += configLen;
		}
		return i;
	}

	/**
	 * Writes the low len bytes of value big endian; e.g. 0x01020304 with len 4 gives 01 02 03 04,
	 * and higher bytes are dropped.
	 */
	protected static void intToBytes(long value, byte[] buffer, int offset, int len)
	{
		for (int n = len - 1; n >= 0; n--)
		{
			buffer[offset + n] = (byte)(value & 0xFF);
			value >>= 8;
		}
	}

	/**
	 * With len 4 the top byte keeps its sign, so FF FF FF FF reads as -1.
	 */
	protected static int bytesToInt(byte[] buffer, int offset, int len)
	{
		return (int)bytesToLong(buffer, offset, len);
	}

	protected static long bytesToLong(byte[] buffer, int offset, int len)
	{
		long value = 0;
		for (int n = 0; n < len; n++)
			value = (value << 8) | (buffer[offset + n] & 0xFF);
		return value;
	}
}
