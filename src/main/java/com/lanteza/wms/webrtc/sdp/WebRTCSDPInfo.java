package com.lanteza.wms.webrtc.sdp;

import java.util.ArrayList;
import java.util.List;

/**
 * The WebRTC session description of a session: the ICE credentials and DTLS fingerprint of both
 * sides (RFC 8839 section 5.4, RFC 8122 section 5) and the media tracks by SSRC.
 */
public class WebRTCSDPInfo
{
	public static class ICEInfo
	{
		public String iceUFRAG = null;
		public String icePWD = null;
	}

	public static class SDPHeader
	{
		public ICEInfo iceInfoLocal = new ICEInfo();
		public ICEInfo iceInfoRemote = new ICEInfo();
		// a=fingerprint of the remote side: hash function name, space, hex bytes separated by colons
		public String fingerprintRemote = null;
	}

	public SDPHeader sdpHeader = new SDPHeader();

	/**
	 * Tracks stay in the order they were added, guarded by this object's lock in addTrack and
	 * getTrack. The same SSRC may appear twice.
	 */
	private List<WebRTCSDPTrack> tracks = new ArrayList<WebRTCSDPTrack>();

	public synchronized void addTrack(WebRTCSDPTrack track)
	{
		tracks.add(track);
	}

	// the track whose RTP packets carry ssrc, null if none
	public synchronized WebRTCSDPTrack getTrack(long ssrc)
	{
		// This is a linear scan, so with a duplicate SSRC the track added first wins.
		for (WebRTCSDPTrack track : tracks)
		{
			if (track.getSsrc() == ssrc)
				return track;
		}
		return null;
	}
}
