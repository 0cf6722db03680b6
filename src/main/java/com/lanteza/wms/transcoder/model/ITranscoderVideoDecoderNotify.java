package com.lanteza.wms.transcoder.model;

/**
 * Listener called around each source video frame the session decodes and scales, with the frame
 * number (TranscoderSessionVideo.addFrameListener).
 */
public interface ITranscoderVideoDecoderNotify
{
	/**
	 * Each callback names the session, the source stream and the frame number, so one listener can
	 * serve several sources at once.
	 */
	public void onBeforeDecodeFrame(TranscoderSessionVideo sessionVideo, TranscoderStreamSourceVideo sourceVideo, long frameNumber);

	public void onAfterDecodeFrame(TranscoderSessionVideo sessionVideo, TranscoderStreamSourceVideo sourceVideo, long frameNumber);

	/**
	 * Scale callbacks, called separately from the decode pair.
	 */
	public void onBeforeScaleFrame(TranscoderSessionVideo sessionVideo, TranscoderStreamSourceVideo sourceVideo, long frameNumber);

	public void onAfterScaleFrame(TranscoderSessionVideo sessionVideo, TranscoderStreamSourceVideo sourceVideo, long frameNumber);
}
