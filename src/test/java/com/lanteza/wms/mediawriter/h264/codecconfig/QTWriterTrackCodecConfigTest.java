/*
 * Checks that the audio and video sample entry fields written by QTWriterTrackCodecConfig read
 * back through its own parse methods. sampleEntry wraps the fields in the 16-byte header of an
 * stsd entry, so parse sees what it would find in a file. parse returns the box length it
 * consumed, or 0 when the input is too short.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QTWriterTrackCodecConfigTest
{
	// a sample entry box as the stsd box holds it: size, type, 6 reserved bytes, data reference index, fields
	private static byte[] sampleEntry(String type, byte[] fields)
	{
		// 16 bytes are the 4-byte size, the 4-byte type, 6 reserved bytes and the 2-byte data
		// reference index.
		byte[] box = new byte[16 + fields.length];
		int size = box.length;
		// The box size is written big-endian, with the most significant byte first.
		box[0] = (byte)(size >> 24);
		box[1] = (byte)(size >> 16);
		box[2] = (byte)(size >> 8);
		box[3] = (byte)size;
		System.arraycopy(type.getBytes(), 0, box, 4, 4);
		// Sets the data reference index to 1 in the low byte of its two-byte field.
		box[15] = 1;
		System.arraycopy(fields, 0, box, 16, fields.length);
		return box;
	}

	@Test
	public void audioSampleEntryRoundTrip()
	{
		QTWriterTrackCodecConfigAudio audio = new QTWriterTrackCodecConfigAudio();
		audio.setAudioChannelCount(1);
		audio.setAudioSampleRate(44100);
		byte[] fields = audio.getBytes();

		// channel count 1, sample size 16, sample rate 44100 as 16.16 fixed point
		assertArrayEquals(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 16, 0, 0, 0, 0, (byte)0xAC, 0x44, 0, 0}, fields);

		QTWriterTrackCodecConfigAudio parsed = new QTWriterTrackCodecConfigAudio();
		// 16 header bytes plus 20 field bytes make 36.
		assertEquals(36, parsed.parse(sampleEntry("mp4a", fields)));
		assertEquals(1, parsed.getAudioChannelCount());
		assertEquals(44100, parsed.getAudioSampleRate());
		// Two configs built different ways compare equal when their field values match.
		assertTrue(parsed.equals(audio));
	}

	@Test
	public void videoSampleEntryRoundTrip()
	{
		QTWriterTrackCodecConfigVideo video = new QTWriterTrackCodecConfigVideo();
		video.setVideoWidth(1280);
		video.setVideoHeight(720);
		// A video entry has 70 bytes of fields, so the parsed box is 16 + 70 = 86 bytes.
		assertEquals(70, video.getSize());

		QTWriterTrackCodecConfigVideo parsed = new QTWriterTrackCodecConfigVideo();
		assertEquals(86, parsed.parse(sampleEntry("avc1", video.getBytes())));
		assertEquals(1280, parsed.getVideoWidth());
		assertEquals(720, parsed.getVideoHeight());

		parsed.setVideoHeight(1080);
		// Changing a single field breaks equals, so the comparison covers the field values.
		assertFalse(parsed.equals(video));
	}

	@Test
	public void truncatedSampleEntryIsNotParsed()
	{
		// 40 field bytes fall short of the 70 a video entry needs, so parse returns 0. Ten bytes
		// are too short even for the base entry.
		assertEquals(0, new QTWriterTrackCodecConfigVideo().parse(sampleEntry("avc1", new byte[40])));
		assertEquals(0, new QTWriterTrackCodecConfig().parse(new byte[10]));
	}
}
