package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import org.junit.Test;

public class RTPDePacketizerRFC2190H263Test
{
	@Test
	public void adjustedTimecodeFollowsTheLastPacket()
	{
		RTPTrack track = new RTPTrack("1");
		track.setStream(new RTPStream(null, "s"));
		track.getRTPStream().setAVSyncMethod(RTPStream.AVSYNCMETHODS_RTPTIMECODE);
		track.setTimescale(90000);

		RTPDePacketizerRFC2190H263 dePacketizer = new RTPDePacketizerRFC2190H263();
		assertEquals(-1, dePacketizer.getAdjTimecode(track));

		// RTP timestamp 180000 at 90 kHz: 2 seconds
		byte[] rtp = new byte[20];
		rtp[0] = (byte)0x80;
		rtp[5] = 0x02;
		rtp[6] = (byte)0xbf;
		rtp[7] = 0x20;
		dePacketizer.handleRTPPacket(null, track, rtp, 0, rtp.length);
		assertEquals(2000, dePacketizer.getAdjTimecode(track));
	}
}
