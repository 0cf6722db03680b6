package com.lanteza.wms.media.mpeg2;

import static org.junit.Assert.assertEquals;

import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

import java.util.List;

import org.junit.Test;

/**
 * The sequence header of an MPEG-2 video stream: 720x480, 16:9 display, 29.97 frames a second.
 */
public class MPEG2UtilsTest
{
	private static final byte[] SEQUENCE_HEADER = new byte[] {
		0, 0, 1, (byte)0xB3, 0x2D, 0x01, (byte)0xE0, 0x34, (byte)0xFF, (byte)0xFF, (byte)0xE0, 0x00};

	@Test
	public void theSequenceHeaderGivesTheFrameRateAndTheDisplayWidth()
	{
		MPEG2CodecConfigInfo info = MPEG2Utils.decodeConfigBytes(SEQUENCE_HEADER, 0, SEQUENCE_HEADER.length);
		assertEquals(720, info.frameWidth);
		assertEquals(480, info.frameHeight);
		assertEquals(30000.0 / 1001, info.frameRate, 0.0001);
		assertEquals(853, info.displayWidth);
		assertEquals(480, info.displayHeight);
	}

	@Test
	public void picturesSplitFromOnePacketAreTimedByTheSequenceHeadersFrameRate()
	{
		// the sequence header, an I picture and a P picture in one packet
		byte[] buffer = new byte[28];
		System.arraycopy(SEQUENCE_HEADER, 0, buffer, 0, SEQUENCE_HEADER.length);
		System.arraycopy(new byte[] {0, 0, 1, 0, 0, 0x08, (byte)0xFF, (byte)0xFF}, 0, buffer, 12, 8);
		System.arraycopy(new byte[] {0, 0, 1, 0, 0, 0x10, (byte)0xFF, (byte)0xFF}, 0, buffer, 20, 8);
		RTPPacket packet = new RTPPacket();
		packet.addFragment(new PacketFragment(buffer, 0, buffer.length));

		List<RTPPacket> pictures = MPEG2Utils.formatPacket(packet, 1000);
		assertEquals(2, pictures.size());
		// one frame at 30000/1001 frames a second later
		assertEquals(1033L, pictures.get(1).getTimecodeMillis());
	}
}
