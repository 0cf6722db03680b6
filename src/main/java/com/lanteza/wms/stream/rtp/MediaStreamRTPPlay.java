package com.lanteza.wms.stream.rtp;

import com.lanteza.wms.stream.live.MediaStreamLivePlayAbstract;

/**
 * The play class of streams played over RTP/RTSP: an RTPPlayer plays the live stream of the same
 * name; the RTP session sets the packet sequences it starts from.
 */
public class MediaStreamRTPPlay extends MediaStreamLivePlayAbstract
{
	public MediaStreamRTPPlay()
	{
		// The base class plays through player, so it has to be set here, before any play call
		// arrives.
		super.player = new RTPPlayer(this);
	}

	public RTPPlayer getInternalPlayer()
	{
		// The cast always holds because the constructor stores an RTPPlayer.
		return (RTPPlayer)player;
	}

	public void setRTPTargetAudioPacketSeq(long targetSeq)
	{
		getInternalPlayer().setRTPTargetAudioPacketSeq(targetSeq);
	}

	public void setRTPTargetVideoPacketSeq(long targetSeq)
	{
		getInternalPlayer().setRTPTargetVideoPacketSeq(targetSeq);
	}
}
