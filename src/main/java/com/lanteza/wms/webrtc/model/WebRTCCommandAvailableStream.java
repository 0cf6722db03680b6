package com.lanteza.wms.webrtc.model;

/**
 * A stream a signalling response lists as available to play: its name, whether its audio and
 * video are ready, and the codec ids (IVHost.CODEC_*) of the two.
 */
public class WebRTCCommandAvailableStream
{
	private String streamName = null;
	private boolean readyAudio = false;
	private boolean readyVideo = false;
	/**
	 * Both codecs default to -1, but the constructor always overwrites them, so -1 appears only
	 * when a caller passes it.
	 */
	private int codecAudio = -1;
	private int codecVideo = -1;

	public WebRTCCommandAvailableStream(String streamName, boolean readyAudio, boolean readyVideo, int codecAudio, int codecVideo)
	{
		this.streamName = streamName;
		this.readyAudio = readyAudio;
		this.readyVideo = readyVideo;
		this.codecAudio = codecAudio;
		this.codecVideo = codecVideo;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public boolean isReadyAudio()
	{
		return readyAudio;
	}

	public boolean isReadyVideo()
	{
		return readyVideo;
	}

	public int getCodecAudio()
	{
		return codecAudio;
	}

	public int getCodecVideo()
	{
		return codecVideo;
	}
}
