package com.lanteza.wms.pushpublish.protocol.shoutcast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.regex.Matcher;

import org.junit.Test;

public class PushPublishShoutcastTest
{
	@Test
	public void audioFormatTables()
	{
		PushPublishShoutcast shoutcast = new PushPublishShoutcast();
		// MPEG-1 layer III index 9, MPEG-2 layer III index 9, MPEG-1 layer II index 14
		assertEquals(128, shoutcast.mp3bitrate(0, 2, 9));
		assertEquals(80, shoutcast.mp3bitrate(1, 2, 9));
		assertEquals(384, shoutcast.mp3bitrate(0, 1, 14));
		assertEquals(0, shoutcast.mp3bitrate(0, 2, 15));
		assertEquals(44100, shoutcast.mp3samplerate(0, 0));
		assertEquals(24000, shoutcast.mp3samplerate(1, 1));
		assertEquals(8000, shoutcast.mp3samplerate(2, 2));
		assertEquals(44100, shoutcast.aacSamplerate(4));
		assertEquals(0, shoutcast.aacSamplerate(13));
	}

	@Test
	public void adtsHeaderOfAnAacLcFrame()
	{
		byte[] header = new PushPublishShoutcast().createAACHeader(2, 4, 2, 100);
		assertArrayEquals(new byte[] {(byte)0xFF, (byte)0xF1, 0x50, (byte)0x80, 0x0C, (byte)0x9F, (byte)0xFC}, header);
	}

	@Test
	public void metadataQueryStringsAndTitleFields()
	{
		PushPublishShoutcastConnectorShoutcast1 connector = new PushPublishShoutcastConnectorShoutcast1();
		HashMap<String, String> values = connector.expandQueryString("?artist=A%20B&title=x%3Dy&empty");
		assertEquals("A B", values.get("artist"));
		assertEquals("x=y", values.get("title"));
		assertEquals("", values.get("empty"));

		Matcher matcher = PushPublishShoutcastConnectorBase.patternFind.matcher("{artist} - {title}");
		assertEquals(true, matcher.find());
		assertEquals("artist", matcher.group());
		assertEquals(true, matcher.find());
		assertEquals("title", matcher.group());
	}
}
