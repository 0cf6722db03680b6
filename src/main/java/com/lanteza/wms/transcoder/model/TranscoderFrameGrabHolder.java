package com.lanteza.wms.transcoder.model;

/**
 * A pending frame grab: who gets the frame and the picture size asked for (0 x 0: the frame's
 * own size).
 */
public class TranscoderFrameGrabHolder
{
	public ITranscoderFrameGrabResult grabResult = null;
	public int width = 0;
	public int height = 0;

	/**
	 * Leaves width and height at 0, which asks for the frame's own size.
	 */
	public TranscoderFrameGrabHolder(ITranscoderFrameGrabResult grabResult)
	{
		this.grabResult = grabResult;
	}

	public TranscoderFrameGrabHolder(ITranscoderFrameGrabResult grabResult, int width, int height)
	{
		this.grabResult = grabResult;
		this.width = width;
		this.height = height;
	}
}
