/*
 * Checks TranscoderPacketSorterSession, which holds video, audio and data packets under a
 * rendition name. On flush it hands the packets that have outlasted the sort buffer to each
 * holder's ITranscoderWorkerSorterSender, in timecode order.
 */
package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TranscoderPacketSorterSessionTest
{
	/**
	 * Records the holders in the order the sorter hands them over, so the tests can check that
	 * order.
	 */
	static class Sender implements ITranscoderWorkerSorterSender
	{
		List<TranscoderPacketSorterHolder> sent = new ArrayList<TranscoderPacketSorterHolder>();

		public void addSorterPacket(TranscoderPacketSorterHolder holder)
		{
			sent.add(holder);
		}
	}

	/**
	 * Builds a holder with a single fragment of len bytes, taken at offset 1 of a zeroed buffer
	 * two bytes longer. Its packet type and timecode are the values the sorter orders by.
	 */
	private static TranscoderPacketSorterHolder holder(Sender sender, int type, long timecode, int len)
	{
		TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(sender, type, timecode, null);
		holder.addFragment(new byte[len + 2], 1, len);
		return holder;
	}

	@Test
	public void flushSendsPacketsOfAllStreamsInTimecodeOrder()
	{
		Sender sender = new Sender();
		TranscoderPacketSorterSession sorter = new TranscoderPacketSorterSession(new TranscoderSession((ITranscoderSessionNative)null));
		// a negative buffer makes every held packet old enough to go out
		sorter.setBufferSize(-1000);
		// The packets are added with timecodes 40, 20 and 30, so they must come out as audio at
		// 20, data at 30 and video at 40.
		sorter.addVideoPacket("720p", holder(sender, 9, 40, 10));
		sorter.addAudioPacket("720p", holder(sender, 8, 20, 4));
		sorter.addDataPacket("720p", holder(sender, 18, 30, 3));
		sorter.flush();

		assertEquals(3, sender.sent.size());
		assertEquals(8, sender.sent.get(0).packetType);
		assertEquals(18, sender.sent.get(1).packetType);
		assertEquals(9, sender.sent.get(2).packetType);
		assertEquals(4, sender.sent.get(0).fragmentList.size());
	}

	@Test
	public void packetSubmittedNowWaitsForTheSortBuffer()
	{
		Sender sender = new Sender();
		TranscoderPacketSorterSession sorter = new TranscoderPacketSorterSession(new TranscoderSession((ITranscoderSessionNative)null));
		// With the default buffer size, a packet at timecode 40 is not held long enough, so this
		// flush sends nothing.
		sorter.addVideoPacket("720p", holder(sender, 9, 40, 10));
		sorter.flush();

		assertEquals(0, sender.sent.size());
	}
}
