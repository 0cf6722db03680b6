package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class RTPDePacketizerVP9Test
{
	// keeps the data of each frame the depacketizer completes
	static class CapturingDePacketizer extends RTPDePacketizerVP9
	{
		List<byte[]> frames = new ArrayList<byte[]>();

		@Override
		protected void sendPacket(RTPTrack track, RTPPacket packet, boolean force)
		{
			frames.add(packet.toArray());
		}
	}

	// RTP packet with the marker bit set: header, VP9 payload descriptor, then the frame bytes
	private static byte[] rtp(int seq, int... payload)
	{
		byte[] b = new byte[12 + payload.length];
		b[0] = (byte)0x80;
		b[1] = (byte)0x80;
		b[3] = (byte)seq;
		b[7] = (byte)seq;
		for (int i = 0; i < payload.length; i++)
			b[12 + i] = (byte)payload[i];
		return b;
	}

	private static List<byte[]> frames(byte[] rtp)
	{
		RTPTrack track = new RTPTrack("1");
		track.setStream(new RTPStream(null, "s"));
		track.setTimescale(90000);
		CapturingDePacketizer dePacketizer = new CapturingDePacketizer();
		dePacketizer.handleRTPPacket(null, track, rtp, 0, rtp.length);
		return dePacketizer.frames;
	}

	@Test
	public void flexibleModeReferenceIndexIsOneByte()
	{
		// inter frame (I=0 P=1 L=0 F=1 B=0 E=1), one reference: P_DIFF 1, N 0
		List<byte[]> frames = frames(rtp(1, 0x54, 0x02, 0x11, 0x22, 0x33));
		assertEquals(1, frames.size());
		assertArrayEquals(new byte[] {0x11, 0x22, 0x33}, frames.get(0));
	}

	@Test
	public void scalabilityStructureIsSkippedWhole()
	{
		// key frame (B=1 E=1 V=1) with scalability structure: N_S 0, Y 0, G 1; N_G 1; T 0 U 0 R 1; P_DIFF 1
		List<byte[]> frames = frames(rtp(2, 0x0e, 0x08, 0x01, 0x04, 0x01, 0x11, 0x22, 0x33));
		assertEquals(1, frames.size());
		assertArrayEquals(new byte[] {0x11, 0x22, 0x33}, frames.get(0));
	}
}
