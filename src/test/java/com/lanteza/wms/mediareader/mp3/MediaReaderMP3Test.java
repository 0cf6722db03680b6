package com.lanteza.wms.mediareader.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.TestStubs;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.media.mp3.model.idtags.ID3DeserializeFrameResult;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameBase;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameRecommendedBufferSize;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameSynchronizedText;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameTextInformation;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MediaReaderMP3Test
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final List<String> calls = new ArrayList<String>();

	/**
	 * An MPEG-1 Layer III frame: 128 kbit/s, 44100 Hz, joint stereo, 417 bytes.
	 */
	private static byte[] frame()
	{
		byte[] f = new byte[417];
		f[0] = (byte)0xFF;
		f[1] = (byte)0xFB;
		f[2] = (byte)0x90;
		f[3] = (byte)0x40;
		return f;
	}

	/**
	 * Writes ten such frames.
	 */
	public static File writeFrames(File file) throws IOException
	{
		try (FileOutputStream out = new FileOutputStream(file))
		{
			for (int i = 0; i < 10; i++)
				out.write(frame());
		}
		return file;
	}

	private IMediaReader openThroughFactory(File file)
	{
		// as MediaReaderUtils.loadConfigFile would list it (the MediaReaders file names are hidden)
		MediaReaderList list = new MediaReaderList();
		MediaReaderItem item = new MediaReaderItem("mp3", "com.lanteza.wms.mediareader.mp3.MediaReaderMP3");
		item.setFileExtension("mp3");
		list.getMediaReaderDefs().put("mp3", item);

		IApplicationInstance appInstance = TestStubs.stub(calls, IApplicationInstance.class, "getStreamFileForRead", file);
		IMediaStream stream = TestStubs.stub(calls, IMediaStream.class, "getStreamFileForRead", file);

		IMediaReader reader = MediaReaderFactory.getInstance(appInstance, list, "MP3");
		reader.init(appInstance, stream, null, file.getParent(), "song");
		reader.open(file.getParent(), "song");
		return reader;
	}

	@Test
	public void theFactoryMakesTheMP3ReaderWhichOpensAFewFrames() throws Exception
	{
		IMediaReader reader = openThroughFactory(writeFrames(tmp.newFile("song.mp3")));
		assertTrue(reader instanceof MediaReaderMP3);
		assertTrue(calls.contains("notifyMediaReaderCreate"));
		assertTrue(reader.isOpen());
		assertTrue(calls.contains("notifyMediaReaderOpen"));
		assertEquals(4170, reader.getLength());
		assertEquals(261L, reader.getDuration());
		reader.close();
	}

	@Test
	public void anID3TagIsNoAudioAndAXingHeaderGivesTheFrameCount() throws Exception
	{
		// an ID3v2 tag (1000 byte body) before the ten frames: as long as the untagged file
		File tagged = tmp.newFile("tagged.mp3");
		try (FileOutputStream out = new FileOutputStream(tagged))
		{
			out.write(new byte[] {'I', 'D', '3', 3, 0, 0, 0, 0, 0x07, 0x68});
			out.write(new byte[1000]);
			for (int i = 0; i < 10; i++)
				out.write(frame());
		}
		IMediaReader reader = openThroughFactory(tagged);
		assertEquals(261L, reader.getDuration());
		reader.close();

		// a first frame with a Xing header (after the 32 bytes of stereo side info) counting 441 frames
		File vbr = tmp.newFile("vbr.mp3");
		byte[] xing = frame();
		System.arraycopy(new byte[] {'X', 'i', 'n', 'g', 0, 0, 0, 1, 0, 0, 0x01, (byte)0xB9}, 0, xing, 36, 12);
		try (FileOutputStream out = new FileOutputStream(vbr))
		{
			out.write(xing);
			out.write(frame());
		}
		reader = openThroughFactory(vbr);
		// 441 frames of 1152 samples at 44100 Hz
		assertEquals(11520L, reader.getDuration());
		reader.close();
	}

	@Test
	public void aStreamPositionSetIsTheOneReadBack() throws Exception
	{
		IMediaReader reader = openThroughFactory(writeFrames(tmp.newFile("song.mp3")));

		// what RTPStream does around its look-ahead: keep the position, read on, go back to it
		reader.setStreamPosition(new MP3StreamPosition(834, 2304));
		MP3StreamPosition pos = (MP3StreamPosition)reader.getStreamPosition();
		assertEquals(834, pos.getFilePos());
		assertEquals(2304, pos.getSample());
		reader.close();
	}

	@Test
	public void anID3FrameIsReadToItsOwnEnd()
	{
		// a recommended buffer size frame body: 4096 bytes, embedded, next tag 512 bytes on
		ID3V2FrameRecommendedBufferSize rbuf = new ID3V2FrameRecommendedBufferSize("RBUF", 0);
		rbuf.deserializeBody(new byte[] {0x00, 0x10, 0x00, 0x01, 0x00, 0x00, 0x02, 0x00}, 0, 8);
		assertEquals(4096, rbuf.getBufferSize());
		assertEquals(1, rbuf.getEmbeddedFlag());
		assertEquals(512L, rbuf.getOffsetToNextTag());

		// a synchronised lyrics frame body whose one line "la" starts at 1000 ms
		ID3V2FrameSynchronizedText sylt = new ID3V2FrameSynchronizedText("SYLT", 0);
		sylt.deserializeBody(new byte[] {0, 'e', 'n', 'g', 2, 1, 'l', 'a', 0, 0x00, 0x00, 0x03, (byte)0xE8}, 0, 13);
		assertEquals(1, sylt.getContentDescriptors().size());
		assertEquals(1000L, sylt.getContentDescriptors().get(0).getTimecode());
		assertEquals("la", sylt.getContentDescriptors().get(0).getValue());

		// a title frame whose text "abc" has no terminator, then an album frame "xyz"
		byte[] tag = new byte[] {'T', 'I', 'T', '2', 0, 0, 0, 4, 0, 0, 0, 'a', 'b', 'c',
			'T', 'A', 'L', 'B', 0, 0, 0, 5, 0, 0, 0, 'x', 'y', 'z', 0};
		ID3DeserializeFrameResult title = ID3V2FrameBase.deserializeFrame(tag, 0, tag.length);
		assertEquals(14, title.len);
		assertEquals("abc", ((ID3V2FrameTextInformation)title.frame).getValue());
	}
}
