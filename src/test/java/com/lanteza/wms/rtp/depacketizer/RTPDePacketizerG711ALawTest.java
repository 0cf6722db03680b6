package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import org.junit.Test;

public class RTPDePacketizerG711ALawTest
{
	@Test
	public void adjustedTimecodeFollowsTheLastPacket()
	{
		RTPTrack track = new RTPTrack("1");
		track.setStream(new RTPStream(null, "s"));
		track.getRTPStream().setAVSyncMethod(RTPStream.AVSYNCMETHODS_RTPTIMECODE);
		track.setTimescale(8000);
		track.setChannelCount(1);

		RTPDePacketizerG711ALaw dePacketizer = new RTPDePacketizerG711ALaw();
		assertEquals(-1, dePacketizer.getAdjTimecode(track));

		// RTP timestamp 16000 at 8 kHz: 2 seconds
		byte[] rtp = new byte[20];
		rtp[0] = (byte)0x80;
		rtp[6] = 0x3e;
		rtp[7] = (byte)0x80;
		dePacketizer.handleRTPPacket(null, track, rtp, 0, rtp.length);
		assertEquals(2000, dePacketizer.getAdjTimecode(track));
	}
}
