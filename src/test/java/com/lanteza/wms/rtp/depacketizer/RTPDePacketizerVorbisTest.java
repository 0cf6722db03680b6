package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertTrue;

import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import org.junit.Test;

public class RTPDePacketizerVorbisTest
{
	@Test
	public void systemClockSyncStartsAtTheFirstPacket()
	{
		RTPTrack track = new RTPTrack("1");
		track.setStream(new RTPStream(null, "s"));
		track.getRTPStream().setAVSyncMethod(RTPStream.AVSYNCMETHODS_SYSTEMCLOCK);
		track.setTimescale(48000);

		// RTP timestamp 96000 at 48 kHz, Vorbis payload header with no packets
		byte[] rtp = new byte[16];
		rtp[0] = (byte)0x80;
		rtp[5] = 0x01;
		rtp[6] = 0x77;
		RTPDePacketizerVorbis dePacketizer = new RTPDePacketizerVorbis();
		long before = System.currentTimeMillis();
		dePacketizer.handleRTPPacket(null, track, rtp, 0, rtp.length);
		long after = System.currentTimeMillis();

		// the first packet is mapped to the clock time it arrived at
		long timecode = dePacketizer.getAdjTimecode(track);
		assertTrue(timecode + " not in " + before + ".." + after, timecode >= before && timecode <= after);
	}
}
