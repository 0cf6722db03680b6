/*
 * Feeds a stub stream's play-packet list one video packet at a time and runs the monitor after
 * each one. Health must go from healthy, to out of position tolerance after a 5 s timecode jump,
 * and back to healthy once the next packet is only 40 ms later.
 */
package com.lanteza.wms.stream.monitor;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.TestStubs;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class MediaStreamMonitorTest
{
	/**
	 * Sequence numbers follow the list size, so the packets are numbered 1, 2, 3 in the order they
	 * are added.
	 */
	private static void addVideo(List<AMFPacket> packets, long tc)
	{
		AMFPacket packet = new AMFPacket(9, 1, new byte[] {0x27, 1});
		packet.setAbsTimecode(tc);
		packet.setSeq(packets.size() + 1);
		packets.add(packet);
	}

	@Test
	public void aStreamIsHealthyAgainOnceItsVideoIsBackInTolerance()
	{
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		MediaStreamMonitor monitor = new MediaStreamMonitor();
		monitor.setStreamMonitorVideoTCToleranceEnable(true);
		// The stub returns this same list, so packets added after init are seen by later monitor
		// calls.
		monitor.init(TestStubs.stub(null, IMediaStream.class, "getPlayPackets", packets));

		addVideo(packets, 0);
		monitor.monitor();
		assertEquals(MediaStreamMonitor.MONITORSTATE_HEALTHY, monitor.getHealthState());

		// a jump of 5 s, over the 3 s tolerance
		addVideo(packets, 5000);
		monitor.monitor();
		assertEquals(MediaStreamMonitor.MONITORSTATE_VIDEOOUTOFPOSTOLERANCE, monitor.getHealthState());

		// 40 ms after the 5000 ms packet is within tolerance again.
		addVideo(packets, 5040);
		monitor.monitor();
		assertEquals(MediaStreamMonitor.MONITORSTATE_HEALTHY, monitor.getHealthState());
	}
}
