package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

/**
 * One FLV tag (11 byte tag header, tag data, 4 byte previous tag size) of an HDS fragment as a
 * slice of a buffer, with its packet type (8 audio, 9 video, 18 data), codec, timecode, key frame
 * flag and the size of the media data it carries.
 */
public class SanJoseTSHolder
{
	private int type = 0;
	private int codec = -1;
	private byte[] block = null;
	/**
	 * The tag is block[offset, offset + len). When the bytes move, setBlock, setOffset and setLen
	 * must be changed together.
	 */
	private int offset = 0;
	private int len = 0;
	private long timecode = 0;
	private int duration = 0;
	/**
	 * dataLen is the media payload size, while len also counts the 11 byte tag header and the 4
	 * byte trailer.
	 */
	private int dataLen = 0;
	private boolean key = false;

	public SanJoseTSHolder(int type, int codec, byte[] block, int offset, int len, long timecode)
	{
		this.type = type;
		this.codec = codec;
		this.block = block;
		this.offset = offset;
		this.len = len;
		this.timecode = timecode;
	}

	public int getType()
	{
		return type;
	}

	public int getCodec()
	{
		return codec;
	}

	public byte[] getBlock()
	{
		return block;
	}

	public void setBlock(byte[] block)
	{
		this.block = block;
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

	public long getTimecode()
	{
		return timecode;
	}

	public int getDuration()
	{
		return duration;
	}

	public void setDuration(int duration)
	{
		this.duration = duration;
	}

	public int getDataLen()
	{
		return dataLen;
	}

	public void setDataLen(int dataLen)
	{
		this.dataLen = dataLen;
	}

	public boolean isKey()
	{
		return key;
	}

	public void setKey(boolean key)
	{
		this.key = key;
	}
}
