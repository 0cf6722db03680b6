package com.lanteza.wms.transcoder.model;

/**
 * What the encode listeners learn about the frame being encoded: its number in the encoder's
 * frame count.
 */
public class TranscoderVideoEncodeFrameContext
{
	/**
	 * This is set only in the constructor and there is no setter, so the value is fixed per frame.
	 */
	private long frameCount = 0;

	public TranscoderVideoEncodeFrameContext(long frameCount)
	{
		this.frameCount = frameCount;
	}

	public long getFrameCount()
	{
		return frameCount;
	}
}
