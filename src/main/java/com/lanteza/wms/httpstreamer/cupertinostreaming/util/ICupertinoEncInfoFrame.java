package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

/**
 * Encryption record of one sample-encrypted frame: the frame type (8 audio, 9 video) and its
 * presentation timestamp.
 */
public interface ICupertinoEncInfoFrame
{
	public int getFrameType();

	public void setFrameType(int frameType);

	public long getPTS();

	public void setPTS(long pts);
}
