/*
 * Audio depacketizers build on the shared RTP base: sendPacket maps a packet's RTP timecode onto
 * the synchronized timeline through the inherited RTCP handler, using the track's timescale, then
 * writes it to the track. Any exception is logged, not propagated.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

public abstract class RTPDePacketizerAudioBase extends RTPDePacketizerBase
{
	private static final Class<RTPDePacketizerAudioBase> logClass = RTPDePacketizerAudioBase.class;

	/**
	 * @see IRTPDePacketizer#init(RTPContext, RTPDePacketizerItem)
	 */
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
	}

	/**
	 * @param rtpTrack RTP Track
	 * @param rtpPacket RTP Packet
	 * @param isFirstAudio (boolean)
	 */
	protected void sendPacket(RTPTrack rtpTrack, RTPPacket rtpPacket, boolean isFirstAudio)
	{
		try
		{
			int timecodeScale = rtpTrack.getTimescale();

			// The conversion uses the time-sync values held by the RTCP handler, such as those set
			// from RTP-Info in handleRTPPacket.
			long adjustedTimecode = rtcpHandler.convertTimeSyncTimecode(rtpPacket.getTimecode(), timecodeScale);

			if (debugLog)
				rtpPacket.setDebugLog(true);

			rtpPacket.write(rtpTrack, adjustedTimecode, isFirstAudio);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.concat("", 28 - 34), e);
		}
	}
}
