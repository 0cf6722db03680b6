package com.lanteza.wms.stream.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;

import java.util.List;

import org.junit.Test;

public class LiveReceiverPacketSorterTest
{
	private static AMFPacket packet(int type, long absTimecode)
	{
		// Types 8, 9 and 18 are the RTMP audio, video and data message types.
		AMFPacket packet = new AMFPacket(type, 1, 0);
		packet.setAbsTimecode(absTimecode);
		return packet;
	}

	@Test
	public void packetsLeaveInTimecodeOrderOnceHeldForTheSortTime()
	{
		LiveReceiverPacketSorter sorter = new LiveReceiverPacketSorter();
		AMFPacket video = packet(9, 100);
		AMFPacket audioLate = packet(8, 80);
		AMFPacket data = packet(18, 100);
		sorter.addVideo(video, 1000);
		sorter.addAudio(audioLate, 1010);
		sorter.addData(data, 1020);

		// nothing held long enough yet
		assertTrue(sorter.getPackets(1050, 100).isEmpty());

		// the video packet is ready: the earlier audio goes with it, the data of the same
		// timecode too (it came later, so it follows the video)
		List<AMFPacket> out = sorter.getPackets(1100, 100);
		// At 1100 the video packet has been held the full 100; the audio and data packets have not
		// been held that long, yet they go out with it because their timecodes are not later.
		assertEquals(3, out.size());
		assertEquals(audioLate, out.get(0));
		assertEquals(video, out.get(1));
		assertEquals(data, out.get(2));
	}

	@Test
	public void laterPacketsWaitForTheirOwnSortTime()
	{
		LiveReceiverPacketSorter sorter = new LiveReceiverPacketSorter();
		sorter.addPacket(packet(9, 100), 1000);
		sorter.addPacket(packet(9, 200), 1090);

		List<AMFPacket> out = sorter.getPackets(1100, 100);
		// At 1100 only the packet added at 1000 has waited 100; the one added at 1090 waits until
		// 1190.
		assertEquals(1, out.size());
		assertEquals(100, out.get(0).getAbsTimecode());

		out = sorter.getPackets(1190, 100);
		assertEquals(1, out.size());
		assertEquals(200, out.get(0).getAbsTimecode());
	}
}
