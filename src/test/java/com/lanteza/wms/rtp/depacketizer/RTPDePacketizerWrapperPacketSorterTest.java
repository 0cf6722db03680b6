/*
 * Checks that the packet sorter keeps passing packets on after its inner depacketizer throws. The
 * stub records each sequence number it receives and fails on sequence 1. The test sends sequences
 * 1 to 3, waits, shuts the sorter down, and expects each sequence delivered once, in order.
 */
package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class RTPDePacketizerWrapperPacketSorterTest
{
	// records the sequence numbers handed on; throws on sequence 1
	static class FailingDePacketizer implements IRTPDePacketizer
	{
		final List<Integer> sequences = new ArrayList<Integer>();

		public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem) {}
		public void setProperties(WMSProperties properties) {}
		public WMSProperties getProperties() { return null; }
		public boolean canHandle(RTPTrack track) { return true; }
		public void startup(RTPTrack track) {}
		public void shutdown(RTPTrack track) {}
		public void handleRTCPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int length) {}
		public RTPReceiverReportHandler getReceiverReportHandler() { return null; }

		public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int length)
		{
			// The sequence number is bytes 2 and 3 of the RTP header, big-endian; the test sets
			// only byte 3, so the values are 1 to 3.
			int sequence = ((buffer[offset + 2] & 0xFF) << 8) | (buffer[offset + 3] & 0xFF);
			// The lock is needed because the sorter may call in from its own thread while the test
			// reads the list.
			synchronized (sequences)
			{
				sequences.add(sequence);
			}
			if (sequence == 1)
				throw new IllegalStateException("bad packet");
		}
	}

	@Test
	public void aPacketThatThrowsIsNotSentAgainAndTheRestFollow() throws Exception
	{
		FailingDePacketizer dePacketizer = new FailingDePacketizer();
		RTPDePacketizerWrapperPacketSorter sorter = new RTPDePacketizerWrapperPacketSorter();
		sorter.setDePacketizer(dePacketizer);
		RTPTrack track = new RTPTrack("1");
		for (int seq = 1; seq <= 3; seq++)
		{
			byte[] packet = new byte[12];
			packet[0] = (byte)0x80;
			packet[3] = (byte)seq;
			sorter.handleRTPPacket(null, track, packet, 0, packet.length);
		}
		// Gives the sorter time to hand on all three packets before shutdown.
		Thread.sleep(1500);
		sorter.shutdown(track);
		synchronized (dePacketizer.sequences)
		{
			// Taking a sublist keeps the comparison to the first three entries; the size check
			// then catches a second delivery of packet 1.
			assertEquals(Arrays.asList(1, 2, 3), dePacketizer.sequences.subList(0, Math.min(3, dePacketizer.sequences.size())));
			assertEquals(3, dePacketizer.sequences.size());
		}
	}
}
