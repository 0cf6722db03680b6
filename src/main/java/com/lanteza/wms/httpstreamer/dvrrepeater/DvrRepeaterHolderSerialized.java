package com.lanteza.wms.httpstreamer.dvrrepeater;

/**
 * A DvrRepeaterHolder written out for the repeater connection: the message header bytes, the
 * optional data bytes, and the timecode and AMF packet type to send them with.
 */
public class DvrRepeaterHolderSerialized
{
	public long timecode = 0;
	public int type = 0;
	/**
	 * The header bytes to send run from hoffset for hlen bytes. data, doffset and dlen describe
	 * the optional body the same way.
	 */
	public byte[] header = null;
	public int hoffset = 0;
	public int hlen = 0;
	public byte[] data = null;
	public int doffset = 0;
	public int dlen = 0;
	
	public long getTimecode()
	{
		return timecode;
	}
	
	public int getType()
	{
		return type;
	}
	
	public byte[] getHeader()
	{
		return header;
	}
	
	public int getHoffset()
	{
		return hoffset;
	}
	
	public int getHlen()
	{
		return hlen;
	}
	
	public byte[] getData()
	{
		return data;
	}
	
	public int getDoffset()
	{
		return doffset;
	}
	
	public int getDlen()
	{
		return dlen;
	}
}
