/*
 * Describes one media chunk as a slice (block, offset, len) of a byte array, plus its type, codec,
 * key-frame flag, duration and two timecodes. The constructor keeps the array reference as given,
 * so the slice stays tied to the caller's buffer. That buffer can hold other data around the
 * slice, so reads must respect offset and len.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.JSON;

public class CupertinoTSHolder
{
	private byte[] block = null;
	private int offset = 0;
	private int len = 0;
	/**
	 * The constructor does not set this; it stays 0 unless setDataLen is called.
	 */
	private int dataLen = 0;
	private boolean key = false;
	private int type = 0;
	private long timecode90 = 0;
	private long timecode = 0;
	private int duration = 0;
	/**
	 * The constructor always overwrites this -1 default.
	 */
	private int codec = -1;
	
	public CupertinoTSHolder(int type, int codec, byte[] block, int offset, int len, long timecode, long timecode90)
	{
		this.type = type;
		this.codec = codec;
		this.block = block;
		this.offset = offset;
		this.len = len;
		this.timecode = timecode;
		this.timecode90 = timecode90;
	}
	
	public boolean isKey()
	{
		return key;
	}
	
	public void setKey(boolean key)
	{
		this.key = key;
	}
	
	public byte[] getBlock()
	{
		return block;
	}
	
	public void setBlock(byte[] block)
	{
		this.block = block;
	}
	
	public long getTimecode90()
	{
		return timecode90;
	}
	
	public void setTimecode90(long timecode90)
	{
		this.timecode90 = timecode90;
	}

	public long getTimecode()
	{
		return timecode;
	}
		
	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}
	
	public int getDuration()
	{
		return duration;
	}
	
	public void setDuration(int duration)
	{
		this.duration = duration;
	}
	
	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public int getType()
	{
		return type;
	}
	
	public void setType(int type)
	{
		this.type = type;
	}

	public int getOffset()
	{
		return offset;
	}
	
	public void setOffset(int offset)
	{
		this.offset = offset;
	}

	public int getLen()
	{
		return len;
	}
	
	public void setLen(int len)
	{
		this.len = len;
	}

	public int getDataLen()
	{
		return dataLen;
	}
	
	public void setDataLen(int dataLen)
	{
		this.dataLen = dataLen;
	}
	
	/**
	 * Formats all nine fields, dataLen included, into one string.
	 */
	@Override
	public String toString() 
	{
		return String.format(JSON.concat("", 14 - -28), type, key, codec, timecode, timecode90, duration, offset, len, dataLen);
	}
}
