/*
 * Checks two things on the ShoutCast receiver. The first is which timecodes a packet buffer sets
 * on the stream when it flushes groups of two MP3 frames. The second is that a reconnector failing
 * with an exception clears the flag that marks a reconnect as scheduled. The stream is a proxy
 * that records each setAudioTC call and returns null for every call.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lanteza.wms.stream.IMediaStream;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ShoutCastReceiverTest
{
	@Test
	public void testGroupedMP3PacketsKeepTheBaseTimecode()
	{
		List<List<Object>> audioTCs = new ArrayList<List<Object>>();
		IMediaStream stream = (IMediaStream)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IMediaStream.class}, (proxy, method, args) ->
		{
			if (method.getName().equals("setAudioTC"))
				audioTCs.add(Arrays.asList(args));
			return null;
		});
		ShoutCastReceiver.PacketBuffer packetBuffer = new ShoutCastReceiver().new PacketBuffer(2);
		byte[] frame = new byte[100];
		// The four frames are 26 ms apart, and the buffer is flushed after every second frame.
		long[] timecodes = {1000000, 1000026, 1000052, 1000078};
		for (long timecode : timecodes)
		{
			packetBuffer.setTimecode(timecode);
			packetBuffer.add(frame, 0, frame.length);
			packetBuffer.inc();
			if (packetBuffer.packetCount >= 2)
				packetBuffer.flush(stream, new byte[] {0x2F});
		}
		// The first flush passes 1000000 with true. The second passes 52 with false, which is the
		// gap from 1000000 to the second group's first timecode, 1000052.
		assertEquals(Arrays.asList(Arrays.asList((Object)1000000L, true), Arrays.asList((Object)52L, false)), audioTCs);
	}

	@Test
	public void testReconnectorThatFailsLetsTheNextOneStart() throws Exception
	{
		ShoutCastReceiver receiver = new ShoutCastReceiver();
		Field scheduled = ShoutCastReceiver.class.getDeclaredField("reconnectScheduled");
		scheduled.setAccessible(true);
		scheduled.setBoolean(receiver, true); // as scheduleReconnect leaves it
		// no stream item yet: the reconnect ends in an exception
		receiver.new Reconnector(receiver).run();
		assertFalse(scheduled.getBoolean(receiver));
	}
}
