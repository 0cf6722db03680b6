/*
 * Feeds one RTP packet with a known timestamp to several depacketizers and checks that
 * getAdjTimecode, in milliseconds, follows that timestamp under RTP-timecode A/V sync.
 */
package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import org.junit.Test;

public class RTPDePacketizerTimecodeProviderTest
{
	// the adjusted timecode an RTCP event handler asks for follows the last packet's RTP timestamp
	private static <T extends IRTPDePacketizer & IRTPTimecodeProvider> void assertAdjTimecodeFollowsTheLastPacket(T dePacketizer, int timescale)
	{
		RTPTrack track = new RTPTrack("1");
		track.setStream(new RTPStream(null, "s"));
		track.getRTPStream().setAVSyncMethod(RTPStream.AVSYNCMETHODS_RTPTIMECODE);
		track.setTimescale(timescale);
		track.setChannelCount(1);
		// Before any packet has been handled, the track reports -1.
		assertEquals(-1, dePacketizer.getAdjTimecode(track));

		// RTP timestamp of 2 seconds
		byte[] rtp = new byte[20];
		rtp[0] = (byte)0x80;
		// Bytes 4 to 7 hold the big-endian 32-bit timestamp: 2 * 8000 = 16000 ticks or 2 * 90000 =
		// 180000 ticks, and both are 2000 ms at their own timescale.
		rtp[4] = (byte)((2 * timescale) >> 24);
		rtp[5] = (byte)((2 * timescale) >> 16);
		rtp[6] = (byte)((2 * timescale) >> 8);
		rtp[7] = (byte)(2 * timescale);
		dePacketizer.handleRTPPacket(null, track, rtp, 0, rtp.length);
		assertEquals(2000, dePacketizer.getAdjTimecode(track));
	}

	@Test
	public void audioAndVideoTracksGiveTheLastPacketsTimecode()
	{
		assertAdjTimecodeFollowsTheLastPacket(new RTPDePacketizerADPCM(), 8000);
		assertAdjTimecodeFollowsTheLastPacket(new RTPDePacketizerG711ALaw(), 8000);
		assertAdjTimecodeFollowsTheLastPacket(new RTPDePacketizerRFC2190H263(), 90000);
	}
}
