package com.lanteza.wms.transcoder.model;

/**
 * Receives a grabbed video frame.
 */
public interface ITranscoderFrameGrabResult
{
	/**
	 * Receives the frame taken for a grabFrame request.
	 */
	public void onGrabFrame(TranscoderNativeVideoFrame videoFrame);
}
