package com.lanteza.wms.transcoder.model;

/**
 * The video encoding a VOD transcode asks of the native transcoder: codec, implementation, GPU,
 * profile id, frame size fit mode, frame size, bitrate and frame rate, and for H.264 the source
 * SPS/PPS (each after a 00 00 00 01 start code), or null.
 */
public class TranscoderNativeVODTranscoderSettings
{
	/**
	 * videoCodec and videoGPUID start at -1, the other numbers at 0, and videoHeader at null.
	 */
	public int videoCodec = -1;
	public int videoImplementation = 0;
	public int videoGPUID = -1;
	public int videoProfile = 0;
	public int videoFitMode = 0;
	public int videoWidth = 0;
	public int videoHeight = 0;
	public int videoBitrate = 0;
	public double videoFrameRate = 0.0;
	public byte[] videoHeader = null;
}
