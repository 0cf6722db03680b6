package com.lanteza.wms.rtp.depacketizer;

/**
 * One STUN attribute (RFC 5389 section 15): type, length and value, padded to 4 bytes.
 */
public class STUNMessageAttribute
{
	private int type = 0;
	private byte[] data = null;

	public STUNMessageAttribute(int type)
	{
		this.type = type;
	}

	public STUNMessageAttribute(int type, byte[] data)
	{
		this.type = type;
		this.data = data;
	}

	private int getDataLength()
	{
		return data == null ? 0 : data.length;
	}

	// serialized size: 4-byte header plus the value padded to a multiple of 4
	public int getLength()
	{
		int len = getDataLength();
		return 4 + ((len + 3) & ~3);
	}

	/**
	 * The buffer needs getLength() bytes from pos. Returns the position after the padding.
	 */
	public int serialize(byte[] buffer, int pos)
	{
		int len = getDataLength();
		buffer[pos] = (byte)((type >> 8) & 0xff);
		buffer[pos + 1] = (byte)(type & 0xff);
		// The length field holds the unpadded value length, not the padded size.
		buffer[pos + 2] = (byte)((len >> 8) & 0xff);
		buffer[pos + 3] = (byte)(len & 0xff);
		if (len > 0)
			System.arraycopy(data, 0, buffer, pos + 4, len);
		int end = pos + getLength();
		// Padding is zeroed because the buffer may hold old bytes. A 5-byte value writes length 5
		// and 12 bytes in all.
		for (int i = pos + 4 + len; i < end; i++)
			buffer[i] = 0;
		return end;
	}
}
