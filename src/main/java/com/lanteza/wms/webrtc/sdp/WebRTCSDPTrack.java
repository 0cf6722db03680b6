package com.lanteza.wms.webrtc.sdp;

/**
 * A media track of a WebRTC session description: its kind and the SSRC its RTP packets carry.
 */
public class WebRTCSDPTrack
{
	public static final int TRACKTYPE_VIDEO = 1;
	public static final int TRACKTYPE_AUDIO = 2;

	/**
	 * Any value is stored, not only TRACKTYPE_VIDEO or TRACKTYPE_AUDIO.
	 */
	private int trackType = 0;
	/**
	 * A long holds the unsigned 32-bit RTP SSRC without going negative.
	 */
	private long ssrc = 0;

	public WebRTCSDPTrack(int trackType, long ssrc)
	{
		this.trackType = trackType;
		this.ssrc = ssrc;
	}

	public int getTrackType()
	{
		return trackType;
	}

	public long getSsrc()
	{
		return ssrc;
	}
}
