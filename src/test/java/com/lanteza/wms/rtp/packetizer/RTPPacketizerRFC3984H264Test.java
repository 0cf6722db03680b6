/*
 * Round-trips H.264 through the RFC 3984 packetizer and depacketizer. CapturingTrack keeps each
 * outgoing RTP packet in a list, and the other packetizer tests in this package reuse it. The
 * tests feed that list, packet by packet, into a CapturingDePacketizer, which records each
 * completed frame. Between them, the tests check the packet layout (single NAL, FU-A, STAP-A,
 * marker bits, sequence numbers), timecodes across the 32-bit timestamp wrap, and that a lost
 * fragment costs only its own frame.
 */
package com.lanteza.wms.rtp.packetizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC3984H264;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * H.264 frames (FLV video tags of length-prefixed NAL units) through the RFC 3984 packetizer,
 * RTP packets straight into the RFC 3984 depacketizer, frames back out.
 */
public class RTPPacketizerRFC3984H264Test
{
	// video track whose outgoing RTP packets are kept instead of sent to a socket
	static class CapturingTrack extends RTPTrack
	{
		/**
		 * Each entry is a copy of the sent bytes, so the wrap test can rewrite timestamps in place
		 * before replaying them.
		 */
		List<byte[]> rtp = new ArrayList<byte[]>();

		CapturingTrack()
		{
			super("1");
			setStream(new RTPStream(null, "s"));
			setTrackType(9);
			// The 90 kHz clock turns a timecode of 40 ms into 3600 RTP ticks.
			setTimescale(90000);
		}

		@Override
		public void sendRTPMessage(OutputStream outputStream, byte[] message, int offset, int length)
		{
			rtp.add(Arrays.copyOfRange(message, offset, offset + length));
		}

		@Override
		public int sendRCTPMessage(OutputStream outputStream, byte[] message, int offset, int length)
		{
			return 0;
		}
	}

	// keeps each frame the depacketizer completes
	static class CapturingDePacketizer extends RTPDePacketizerRFC3984H264
	{
		List<RTPPacket> frames = new ArrayList<RTPPacket>();

		@Override
		protected void sendPacket(RTPTrack track, RTPPacket packet, boolean force)
		{
			frames.add(packet);
		}
	}

	private static byte[] nal(int type, int len)
	{
		byte[] b = new byte[len];
		// 0x60 sets nal_ref_idc to 3 and leaves the forbidden bit clear; the low five bits carry
		// the NAL type.
		b[0] = (byte)(0x60 | type);
		for (int i = 1; i < len; i++)
			b[i] = (byte)(i * 7 + type);
		return b;
	}

	// length-prefixed NAL units, as the depacketizer hands them on
	static byte[] nalStream(byte[]... nals)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] n : nals)
		{
			// Each NAL unit gets a four-byte big-endian length; write keeps only the low eight
			// bits of each shifted value.
			out.write(n.length >>> 24);
			out.write(n.length >>> 16);
			out.write(n.length >>> 8);
			out.write(n.length);
			out.write(n, 0, n.length);
		}
		return out.toByteArray();
	}

	// FLV AVC NALU video tag: frame type/codec, packet type 1, composition time 0
	private static AMFPacket videoTag(boolean key, byte[] nals)
	{
		byte[] data = new byte[5 + nals.length];
		// In FLV, 0x17 is a key frame with codec 7 (AVC) and 0x27 an inter frame; byte 1 set to 1
		// marks NAL units, and bytes 2 to 4 leave the composition time at zero.
		data[0] = (byte)(key ? 0x17 : 0x27);
		data[1] = 1;
		System.arraycopy(nals, 0, data, 5, nals.length);
		return new AMFPacket(9, 0, data);
	}

	private static RTPPacketizerRFC3984H264 packetizer()
	{
		RTPPacketizerRFC3984H264 packetizer = new RTPPacketizerRFC3984H264();
		packetizer.rtcpSender = new RTPPacketizerRTCPSender();
		return packetizer;
	}

	private static CapturingDePacketizer depacketizer()
	{
		CapturingDePacketizer depacketizer = new CapturingDePacketizer();
		depacketizer.init(null, null);
		return depacketizer;
	}

	@Test
	public void framesComeBackWholeThroughSingleFuAAndStapAPackets()
	{
		byte[] sei = nal(6, 20);
		// Without its header byte the 3000-byte IDR leaves 2999 bytes, which split into FU-A
		// fragments of 1358, 1358 and 283.
		byte[] idr = nal(5, 3000);
		// 100 + 50 bytes, each with a two-byte size, fit together in one STAP-A of 1 + 102 + 52 =
		// 155 bytes.
		byte[] p1 = nal(1, 100);
		byte[] p2 = nal(1, 50);
		byte[] frame1 = nalStream(sei, idr);
		byte[] frame2 = nalStream(p1, p2);

		RTPPacketizerRFC3984H264 packetizer = packetizer();
		CapturingTrack out = new CapturingTrack();
		// Timecodes 0, 40 and 80 ms become RTP timestamps 0, 3600 and 7200.
		packetizer.handleAMFPacket(null, null, out, videoTag(true, frame1), 0);
		packetizer.handleAMFPacket(null, null, out, videoTag(false, frame2), 40);
		packetizer.handleAMFPacket(null, null, out, videoTag(false, nalStream(nal(1, 30))), 80);

		// SEI alone, IDR in three FU-A fragments, the two P slices in one STAP-A, last frame alone
		assertEquals(6, out.rtp.size());
		assertEquals(6, packetizer.getPacketCount());
		// Byte 12 is the first payload byte, and its low five bits are 28, the FU-A type.
		assertEquals(28, out.rtp.get(1)[12] & 0x1f);
		// The FU header of the first fragment carries the start bit 0x80 and NAL type 5.
		assertEquals(0x80 | 5, out.rtp.get(1)[13] & 0xff);
		// The third fragment ends the IDR with the end bit 0x40.
		assertEquals(0x40 | 5, out.rtp.get(3)[13] & 0xff);
		// Type 24 is STAP-A, which carries both P slices of frame 2.
		assertEquals(24, out.rtp.get(4)[12] & 0x1f);
		for (int i = 0; i < out.rtp.size(); i++)
		{
			byte[] p = out.rtp.get(i);
			assertEquals(0x80, p[0] & 0xff);
			// The low seven bits of byte 1 hold payload type 97, and the top bit holds the marker.
			assertEquals(97, p[1] & 0x7f);
			// Sequence numbers start at 1 and rise by one with each packet.
			assertEquals(i + 1, ((p[2] & 0xff) << 8) | (p[3] & 0xff));
			// Packets 3, 4 and 5 close the IDR frame, the STAP-A frame and the last frame; packet
			// 0, the SEI, shares its frame with the IDR and so has no marker.
			assertEquals("marker on the last packet of a frame only", i == 3 || i == 4 || i == 5, (p[1] & 0x80) != 0);
			if (i == 1 || i == 2)
				assertEquals("full FU-A fragment: header, FU indicator and header, 1358 bytes", 12 + 2 + 1358, p.length);
		}

		CapturingDePacketizer depacketizer = depacketizer();
		CapturingTrack in = new CapturingTrack();
		for (byte[] p : out.rtp)
			depacketizer.handleRTPPacket(null, in, p, 0, p.length);

		// the last frame stays open until a packet with a later timestamp arrives
		assertEquals(2, depacketizer.frames.size());
		// The rebuilt frame equals the length-prefixed stream that was sent in, SEI included.
		assertArrayEquals(frame1, depacketizer.frames.get(0).toArray());
		assertEquals(0, depacketizer.frames.get(0).getTimecode());
		assertArrayEquals(frame2, depacketizer.frames.get(1).toArray());
		// The timecode is in RTP ticks: 40 ms at 90 kHz is 3600.
		assertEquals(40 * 90, depacketizer.frames.get(1).getTimecode());
	}

	@Test
	public void timecodesKeepCountingWhereThe32BitRtpTimestampWraps()
	{
		RTPPacketizerRFC3984H264 packetizer = packetizer();
		CapturingTrack out = new CapturingTrack();
		packetizer.handleAMFPacket(null, null, out, videoTag(true, nalStream(nal(5, 100))), 0);
		packetizer.handleAMFPacket(null, null, out, videoTag(false, nalStream(nal(1, 50))), 40);
		packetizer.handleAMFPacket(null, null, out, videoTag(false, nalStream(nal(1, 30))), 80);

		// as a source whose timestamps began 1800 ticks before the wrap sends them
		CapturingDePacketizer depacketizer = depacketizer();
		CapturingTrack in = new CapturingTrack();
		for (byte[] p : out.rtp)
		{
			// The 0xffL mask reads the timestamp as unsigned before 1800 is subtracted; for the
			// first frame, 0 - 1800 is negative, and its low 32 bits written back are 0xFFFFF8F8.
			long ts = (((p[4] & 0xffL) << 24) | ((p[5] & 0xff) << 16) | ((p[6] & 0xff) << 8) | (p[7] & 0xff)) - 1800;
			for (int i = 0; i < 4; i++)
				p[4 + i] = (byte)(ts >>> (24 - 8 * i));
			depacketizer.handleRTPPacket(null, in, p, 0, p.length);
		}

		assertEquals(2, depacketizer.frames.size());
		// The first frame is at 2^32 - 1800 = 4294965496.
		assertEquals(0xFFFFFFFFL - 1799, depacketizer.frames.get(0).getTimecode());
		// The second frame, at 3600 ticks sent as 1800, comes after the wrap; the depacketizer
		// adds 2^32, so the timecode keeps rising: 4294967296 + 1800.
		assertEquals(0x100000000L + 1800, depacketizer.frames.get(1).getTimecode());
	}

	@Test
	public void aLostFragmentDropsItsFrameNotTheNext()
	{
		byte[] frame2 = nalStream(nal(1, 100), nal(1, 50));
		RTPPacketizerRFC3984H264 packetizer = packetizer();
		CapturingTrack out = new CapturingTrack();
		packetizer.handleAMFPacket(null, null, out, videoTag(true, nalStream(nal(6, 20), nal(5, 3000))), 0);
		packetizer.handleAMFPacket(null, null, out, videoTag(false, frame2), 40);
		packetizer.handleAMFPacket(null, null, out, videoTag(false, nalStream(nal(1, 30))), 80);

		CapturingDePacketizer depacketizer = depacketizer();
		CapturingTrack in = new CapturingTrack();
		for (int i = 0; i < out.rtp.size(); i++)
		{
			if (i == 2)
				continue; // the middle FU-A fragment of the IDR is lost
			byte[] p = out.rtp.get(i);
			depacketizer.handleRTPPacket(null, in, p, 0, p.length);
		}

		// The IDR frame, missing its middle fragment, is not passed on; frame2 is, and the last
		// frame stays open because no later timestamp arrives.
		assertEquals(1, depacketizer.frames.size());
		assertArrayEquals(frame2, depacketizer.frames.get(0).toArray());
	}
}
