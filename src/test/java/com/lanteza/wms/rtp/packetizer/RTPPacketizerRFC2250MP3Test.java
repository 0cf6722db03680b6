/*
 * Sends one MP3 frame through the RFC 2250 packetizer and checks the four-byte MPEG audio header
 * of each RTP packet: a zero MBZ field, and fragment offsets that add up to the whole frame. It
 * also checks the SDP rtpmap of the MP3 track.
 */
package com.lanteza.wms.rtp.packetizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;

import java.util.Arrays;

import org.junit.Test;

public class RTPPacketizerRFC2250MP3Test
{
	// MPEG-1 layer III, 320 kbit/s, 32000 Hz, stereo: a 1440 byte frame
	private static final byte[] MP3_HEADER = {(byte)0xff, (byte)0xfb, (byte)0xe8, 0x04};

	private static AMFPacket mp3Tag(int frameLen)
	{
		byte[] data = new byte[1 + frameLen];
		// In the FLV audio tag byte 0x2f, the high nibble 2 is MP3 and the low bits are 44 kHz,
		// 16-bit, stereo; the MP3 frame starts at byte 1.
		data[0] = 0x2f;
		System.arraycopy(MP3_HEADER, 0, data, 1, MP3_HEADER.length);
		// The body bytes count up, so each fragment's payload can be matched to its place in the
		// frame.
		for (int i = 5; i < data.length; i++)
			data[i] = (byte)i;
		return new AMFPacket(8, 0, data);
	}

	private static int u16(byte[] b, int pos)
	{
		return ((b[pos] & 0xff) << 8) | (b[pos + 1] & 0xff);
	}

	@Test
	public void fragmentsCarryTheirOffsetInTheMpegAudioHeader()
	{
		RTPPacketizerRFC2250MP3 packetizer = new RTPPacketizerRFC2250MP3();
		packetizer.rtcpSender = new RTPPacketizerRTCPSender();
		RTPPacketizerRFC3984H264Test.CapturingTrack out = new RTPPacketizerRFC3984H264Test.CapturingTrack();
		AMFPacket frame = mp3Tag(1440);
		packetizer.handleAMFPacket(null, null, out, frame, 0);

		// 1440 bytes do not fit in one packet, so the frame is split into two.
		assertEquals(2, out.rtp.size());
		int offset = 0;
		for (int i = 0; i < out.rtp.size(); i++)
		{
			byte[] p = out.rtp.get(i);
			assertEquals("sequence number", i + 1, u16(p, 2));
			assertEquals("MBZ", 0, u16(p, 12));
			// Frag_offset is bytes 14 and 15, after the 12-byte RTP header and the 2-byte MBZ
			// field; the payload starts at byte 16.
			assertEquals("Frag_offset", offset, u16(p, 14));
			byte[] payload = Arrays.copyOfRange(p, 16, p.length);
			// Offsets count from the start of the MP3 frame, one byte past the FLV tag byte.
			assertTrue(Arrays.equals(Arrays.copyOfRange(frame.getData(), 1 + offset, 1 + offset + payload.length), payload));
			offset += payload.length;
		}
		assertEquals(1440, offset);
	}

	@Test
	public void rtpmapGivesClockRateSlashChannels()
	{
		RTPDescribeInfo info = new RTPPacketizerRFC2250MP3().getDescribeInfo(new RTPPacketizerRFC3984H264Test.CapturingTrack(), null, mp3Tag(1440), null, 0, 90000);

		assertEquals(2, info.getChannels());
		// The clock rate is the value passed in, 90000, and not the frame's 32000 Hz sample rate.
		assertTrue(info.getSDPStr().contains("90000/2"));
	}
}
