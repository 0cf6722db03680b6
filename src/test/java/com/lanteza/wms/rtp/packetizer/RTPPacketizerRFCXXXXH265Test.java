/*
 * Sends H.265 NAL units through the RTP packetizer and rebuilds them with the depacketizer. Fake
 * video tags carry length-prefixed NAL streams. The packetizer's RTP packets are collected by a
 * capturing track. Those packets are then fed to a depacketizer subclass that records each rebuilt
 * frame instead of sending it. A second, later tag follows the first, and the test expects two RTP
 * packets in all and one rebuilt frame equal to the first stream.
 */
package com.lanteza.wms.rtp.packetizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFCXXXXH265;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class RTPPacketizerRFCXXXXH265Test
{
	/**
	 * Records every packet handed to sendPacket rather than sending it on, so rebuilt frames can
	 * be compared byte for byte.
	 */
	static class CapturingDePacketizer extends RTPDePacketizerRFCXXXXH265
	{
		List<RTPPacket> frames = new ArrayList<RTPPacket>();

		@Override
		protected void sendPacket(RTPTrack track, RTPPacket packet, boolean force)
		{
			frames.add(packet);
		}
	}

	// NAL unit with a 2 byte header (type, layer 0, TID 1)
	private static byte[] nal(int type, int len)
	{
		byte[] b = new byte[len];
		// The NAL type sits in bits 1 to 6 of the first header byte, so type 36 is stored as 72
		// and the layer bit above it stays zero.
		b[0] = (byte)(type << 1);
		b[1] = 1;
		// Payload bytes depend on both index and type, so different NAL units differ and a
		// misplaced byte shows up in the comparison; with len 2 the loop never runs and the unit
		// is its header alone.
		for (int i = 2; i < len; i++)
			b[i] = (byte)(i * 7 + type);
		return b;
	}

	private static AMFPacket videoTag(byte[] nals)
	{
		// The NAL data starts after five bytes of tag header; bytes 2 to 4 stay zero.
		byte[] data = new byte[5 + nals.length];
		data[0] = 0x2c;
		data[1] = 1;
		System.arraycopy(nals, 0, data, 5, nals.length);
		return new AMFPacket(9, 0, data);
	}

	@Test
	public void twoByteNalUnitAfterOthersGoesIntoTheAggregationPacket()
	{
		// two slices, then an end of sequence NAL unit that is its header alone
		byte[] frame1 = RTPPacketizerRFC3984H264Test.nalStream(nal(1, 100), nal(1, 50), nal(36, 2));

		RTPPacketizerRFCXXXXH265 packetizer = new RTPPacketizerRFCXXXXH265();
		packetizer.rtcpSender = new RTPPacketizerRTCPSender();
		RTPPacketizerRFC3984H264Test.CapturingTrack out = new RTPPacketizerRFC3984H264Test.CapturingTrack();
		packetizer.handleAMFPacket(null, null, out, videoTag(frame1), 0);
		packetizer.handleAMFPacket(null, null, out, videoTag(RTPPacketizerRFC3984H264Test.nalStream(nal(1, 30))), 40);

		assertEquals(2, out.rtp.size());
		// 12 bytes of RTP header, then the 2-byte aggregation payload header, then a 2-byte size
		// field for each of the three units, then their 100 + 50 + 2 = 152 bytes; so the
		// header-only unit is aggregated rather than sent on its own.
		assertEquals(12 + 2 + 3 * 2 + 152, out.rtp.get(0).length);
		// The payload header's type is read from bits 1 to 6 of the first byte after the RTP
		// header; 48 is the aggregation packet type.
		assertEquals(48, (out.rtp.get(0)[12] >> 1) & 0x3f);

		CapturingDePacketizer depacketizer = new CapturingDePacketizer();
		// The depacketizer is initialised before any packet is handed to it.
		depacketizer.init(null, null);
		RTPPacketizerRFC3984H264Test.CapturingTrack in = new RTPPacketizerRFC3984H264Test.CapturingTrack();
		for (byte[] p : out.rtp)
			depacketizer.handleRTPPacket(null, in, p, 0, p.length);

		assertEquals(1, depacketizer.frames.size());
		// The rebuilt frame is compared with the original length-prefixed stream, so the two-byte
		// unit must come back intact and in order.
		assertArrayEquals(frame1, depacketizer.frames.get(0).toArray());
	}
}
