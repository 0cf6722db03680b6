package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerTranscoderVODDestinationIndex;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.transcoder.vod.TranscoderVODDestination;

/**
 * One VOD transcoder rendition of an MPEG-DASH session: its transcoder destination, the bitrate
 * that keys it and the audio/video settings the manifest and the segments are made with.
 */
public class HTTPStreamerMPEGDashTranscoderVODDestinationIndex implements IHTTPStreamerTranscoderVODDestinationIndex
{
	/**
	 * Both flags start false and are set independently, so a rendition can carry audio, video or
	 * both.
	 */
	public boolean isAudio = false;
	public boolean isVideo = false;
	/**
	 * Starts at -1 rather than 0, unlike the other video fields, so an unassigned codec reads as
	 * -1.
	 */
	public int videoCodec = -1;
	public int videoProfile = 0;
	public int videoLevel = 0;
	public long videoWidth = 0;
	public long videoHeight = 0;
	public double videoFrameRate = 0.0;
	public MediaCodecInfoVideo vodVideoCodecInfo = null;

	private TranscoderVODDestination transcoderVODDestination = null;
	/**
	 * The bitrate that keys this rendition; it stays 0 until setBitrate is called.
	 */
	private int bitrate = 0;

	public TranscoderVODDestination getTranscoderVODDestination()
	{
		return transcoderVODDestination;
	}

	public void setTranscoderVODDestination(TranscoderVODDestination transcoderVODDestination)
	{
		this.transcoderVODDestination = transcoderVODDestination;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}
}
