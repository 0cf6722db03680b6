package javazoom.jl.decoder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.io.MemoryRandomAccessReader;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class BitstreamTest
{
	// MPEG-1 Layer III, 128 kbit/s, 44100 Hz, no CRC, joint stereo: 417 bytes, 418 padded
	private static byte[] frame(boolean padded, int fill)
	{
		byte[] f = new byte[padded ? 418 : 417];
		f[0] = (byte) 0xFF;
		f[1] = (byte) 0xFB;
		f[2] = (byte) (padded ? 0x92 : 0x90);
		f[3] = (byte) 0x40;
		for (int i = 4; i < f.length; i++)
			f[i] = (byte) fill;
		return f;
	}

	private static Bitstream open(byte[] data) throws Exception
	{
		MemoryRandomAccessReader reader = new MemoryRandomAccessReader(data, 0, data.length);
		reader.open();
		return new Bitstream(reader);
	}

	@Test
	public void walksFramesBetweenID3Tags() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// ID3v2 tag with a 20 byte body, then 2 bytes of junk
		out.write(new byte[] {'I', 'D', '3', 3, 0, 0, 0, 0, 0, 20});
		out.write(new byte[20]);
		out.write(new byte[] {(byte) 0xFF, 0});
		out.write(frame(false, 1));
		out.write(frame(true, 2));
		out.write(frame(false, 3));
		byte[] id3v1 = new byte[128];
		id3v1[0] = 'T';
		id3v1[1] = 'A';
		id3v1[2] = 'G';
		out.write(id3v1);
		byte[] data = out.toByteArray();
		Bitstream bitstream = open(data);

		Header h = bitstream.readFrame();
		assertEquals(32, bitstream.header_pos());
		assertEquals(128, bitstream.tail_size());
		assertEquals(44100, h.frequency());
		assertEquals(128000, h.bitrate());
		assertEquals(1152, h.samples_per_frame());
		assertEquals(3, h.layer());
		assertEquals(1, h.mode());
		assertFalse(h.vbr());
		assertEquals(3, h.max_number_of_frames(data.length - 32 - 128));
		byte[] sync = new byte[4];
		h.getSyncHeader(sync);
		assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0x40}, sync);
		assertEquals(413, bitstream.framesize);
		assertEquals(1, bitstream.frame_bytes[0]);
		bitstream.closeFrame();

		h = bitstream.readFrame();
		assertEquals(414, bitstream.framesize);
		// not closed: the same frame again
		assertSame(h, bitstream.readFrame());
		assertEquals(414, bitstream.framesize);
		assertEquals(2, bitstream.frame_bytes[413]);
		bitstream.closeFrame();

		bitstream.readFrame();
		assertEquals(3, bitstream.frame_bytes[0]);
		bitstream.closeFrame();
		// the ID3v1 tag is no frame
		assertNull(bitstream.readFrame());

		bitstream.rewind();
		bitstream.readFrame();
		assertEquals(413, bitstream.framesize);
		assertEquals(1, bitstream.frame_bytes[0]);
	}

	@Test
	public void xingHeaderGivesFrameCountAndMeanBitrate() throws Exception
	{
		byte[] xing = frame(false, 0);
		// after the 4 header bytes and 32 bytes of stereo side info: tag, flags (frames, bytes), counts
		byte[] tag = {'X', 'i', 'n', 'g', 0, 0, 0, 3, 0, 0, 0x01, (byte) 0xB9, 0, 0, (byte) 0xE1, 0};
		System.arraycopy(tag, 0, xing, 36, tag.length);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(xing);
		out.write(frame(false, 1));
		Bitstream bitstream = open(out.toByteArray());

		Header h = bitstream.readFrame();
		assertTrue(h.vbr());
		// 441 frames of 1152 samples at 44100 Hz in 57600 bytes: 40 kbit/s
		assertEquals(441, h.max_number_of_frames(834));
		assertEquals(40000, h.bitrate());
	}
}
