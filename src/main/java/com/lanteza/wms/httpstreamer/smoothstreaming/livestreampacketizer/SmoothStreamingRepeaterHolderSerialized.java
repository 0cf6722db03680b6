package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

/**
 * A SmoothStreamingRepeaterHolder written out for the repeater connection: the message header
 * bytes, the optional data bytes (a fragment header or sample), and the timecode and AMF packet
 * type to send them with.
 */
public class SmoothStreamingRepeaterHolderSerialized
{
	public long timecode = 0;
	public int type = 0;
	public byte[] header = null;
	/**
	 * Only hlen bytes from hoffset in header, and dlen bytes from doffset in data, make up the
	 * message. The arrays may be longer.
	 */
	public int hoffset = 0;
	public int hlen = 0;
	public byte[] data = null;
	public int doffset = 0;
	public int dlen = 0;
}
