package com.lanteza.wms.transcoder.model;

/**
 * Listener called around each frame a video encode session encodes, with the frame's encode
 * context (TranscoderSessionVideoEncode.addFrameListener).
 */
public interface ITranscoderVideoEncoderNotify2
{
	/**
	 * Same callback points as ITranscoderVideoEncoderNotify, but the frame comes as a context
	 * object rather than a frame number.
	 */
	public void onBeforeEncodeFrame(TranscoderSessionVideoEncode sessionVideoEncode, TranscoderStreamDestinationVideo destinationVideo, TranscoderVideoEncodeFrameContext frameContext);

	public void onAfterEncodeFrame(TranscoderSessionVideoEncode sessionVideoEncode, TranscoderStreamDestinationVideo destinationVideo, TranscoderVideoEncodeFrameContext frameContext);
}
