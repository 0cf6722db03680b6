package com.lanteza.wms.transcoder.encoder;

/**
 * Marks a stream that the transcoder encodes from a capture device: the device id (-1: none).
 */
public class TranscoderEncoderStreamInfo
{
	/**
	 * Stays -1 until setCaptureDeviceId is called. The setter accepts any value.
	 */
	private long captureDeviceId = -1;

	public long getCaptureDeviceId()
	{
		return captureDeviceId;
	}

	public void setCaptureDeviceId(long captureDeviceId)
	{
		this.captureDeviceId = captureDeviceId;
	}
}
