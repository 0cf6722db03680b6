package com.lanteza.wms.httpstreamer.model;

/**
 * One media sample waiting to be encrypted: its timecode, track type and the sample bytes.
 */
public class HTTPCryptoHolder
{
	public long timecode = -1;
	public int trackType = 0;
	public byte[] buf = null;
	public int offset = 0;
	/**
	 * offset and len select the sample inside buf. The constructor keeps a reference to the
	 * caller's array and does not copy it.
	 */
	public int len = 0;
	
	public HTTPCryptoHolder(long timecode, int trackType, byte[] buf, int offset, int len)
	{
		this.timecode = timecode;
		this.trackType = trackType;
		this.buf = buf;
		this.offset = offset;
		this.len = len;
	}
}
