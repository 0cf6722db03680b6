package com.lanteza.wms.transcoder.model;

/**
 * Listener called around each frame a video encode session encodes, with the frame number
 * (TranscoderSessionVideoEncode.addFrameListener).
 */
public interface ITranscoderVideoEncoderNotify
{
	/**
	 * Receives a bare frame number; ITranscoderVideoEncoderNotify2 receives a
	 * TranscoderVideoEncodeFrameContext instead.
	 */
	public void onBeforeEncodeFrame(TranscoderSessionVideoEncode sessionVideoEncode, TranscoderStreamDestinationVideo destinationVideo, long frameNumber);

	public void onAfterEncodeFrame(TranscoderSessionVideoEncode sessionVideoEncode, TranscoderStreamDestinationVideo destinationVideo, long frameNumber);
}
