package com.lanteza.wms.rtp.depacketizer;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class RTPDePacketizerMPEGTSTest
{
	private static void set(Object target, String name, Object value) throws Exception
	{
		Field field = RTPDePacketizerMPEGTS.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	private static void call(Object target, String name, Class<?>[] types, Object... args) throws Exception
	{
		Method method = RTPDePacketizerMPEGTS.class.getDeclaredMethod(name, types);
		method.setAccessible(true);
		method.invoke(target, args);
	}

	// the public path (audioAvailable) stops at its first log line, so the AC-3 track is set up directly
	@Test
	public void ac3FramesOfOnePESKeepTheirOwnTimecodes() throws Exception
	{
		final List<Long> timecodes = new ArrayList<Long>();
		RTPTrack track = new RTPTrack("1");
		track.setStream(new RTPStream(null, "s"));
		track.setTimescale(90000);
		RTPDePacketizerMPEGTS dePacketizer = new RTPDePacketizerMPEGTS();
		set(dePacketizer, "audioTrack", track);
		set(dePacketizer, "audioCodecType", 1);
		set(dePacketizer, "audioPacket", new RTPPacket()
		{
			@Override
			public void write(RTPTrack rtpTrack, long tc)
			{
				timecodes.add(tc);
			}
		});

		// one PES of ten AC-3 frames (48 kHz, 32 kbit/s: 128 bytes, 1536 samples = 32 ms each)
		byte[] pes = new byte[10 * 128];
		for (int i = 0; i < 10; i++)
		{
			pes[i * 128] = 0x0b;
			pes[i * 128 + 1] = 0x77;
			pes[i * 128 + 5] = 8 << 3;
		}
		call(dePacketizer, "startAudioFrame", new Class<?>[] {RTPTrack.class, int.class, long.class, long.class}, track, pes.length, 90000L, -1L);
		call(dePacketizer, "appendAudioPayload", new Class<?>[] {RTPTrack.class, int.class, byte[].class, int.class, int.class}, track, -1, pes, 0, pes.length);

		// frames are written once the next key frame is in and more than seven are held
		assertEquals(Arrays.asList(1000L, 1032L, 1064L), timecodes);
	}
}
