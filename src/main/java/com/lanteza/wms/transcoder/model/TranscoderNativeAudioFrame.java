package com.lanteza.wms.transcoder.model;

/**
 * A decoded audio frame exchanged with the native transcoder for the audio frame listeners:
 * frameId is the native buffer the frame was read from, where updateAudioFrame writes it back.
 */
public class TranscoderNativeAudioFrame
{
	/**
	 * -1 until the frame is read from a native buffer.
	 */
	public long frameId = -1;
}
