/*
 * Holds the frame type and PTS shared by the audio and video frame classes, which set the type to
 * 8 and 9 in their constructors; the base defaults both to 0.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

public class CupertinoEncInfoFrameBase
	implements ICupertinoEncInfoFrame
{
	protected int frameType = 0;
	protected long pts = 0L;
	
	public CupertinoEncInfoFrameBase()
	{
	}

	@Override
	public int getFrameType()
	{
		return this.frameType;
	}
	
	@Override
	public void setFrameType(int frameType)
	{
		this.frameType = frameType;
	}
	
	@Override
	public long getPTS()
	{
		return pts;
	}
	
	@Override
	public void setPTS(long pts)
	{
		this.pts = pts;
	}

}
