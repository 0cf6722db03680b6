/*
 * Drives MediaWriterH264 through MediaWriterFactory with an AVC sequence header and one keyframe,
 * using TestStubs for the application instance and the stream. The stream stub hands back a
 * temporary file and a stream map. The assertions show that the writer is created and reports
 * completion, but leaves no file and a duration of zero.
 */
package com.lanteza.wms.mediawriter.h264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.TestStubs;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaWriterFactory;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.stream.MediaWriterList;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MediaWriterH264Test
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final List<String> calls = new ArrayList<String>();

	@Test
	public void theFactoryMakesTheMP4WriterButItStopsAtTheFileMode() throws Exception
	{
		File file = new File(tmp.getRoot(), "rec.mp4");
		IApplicationInstance appInstance = TestStubs.stub(calls, IApplicationInstance.class);
		IMediaStream stream = TestStubs.stub(calls, IMediaStream.class, "getStreamFileForWrite", file, "getStreams", new MediaStreamMap(appInstance));

		// as the MediaWriters file would list it (its names are hidden)
		MediaWriterList list = new MediaWriterList();
		// The writer class is named by a string, and the factory creates it from that name.
		list.getMediaWriterDefs().put("mp4", new MediaWriterItem("mp4", "com.lanteza.wms.mediawriter.h264.MediaWriterH264"));
		IMediaWriter writer = MediaWriterFactory.getInstance(list, "MP4", stream);
		assertTrue(writer instanceof MediaWriterH264);

		// A video tag body: 0x17 means keyframe and AVC, and a packet type of 0 marks the AVC
		// sequence header that follows.
		byte[] avcConfig = {0x17, 0, 0, 0, 0, 1, 0x42, 0, 0x1e, (byte)0xff, (byte)0xe0, 0, (byte)0x01, 0};
		byte[] keyFrame = {0x17, 1, 0, 0, 0, 0, 0, 0, 2, 0x65, (byte)0x88};
		List<ByteBuffer> video = new ArrayList<ByteBuffer>(Arrays.asList(ByteBuffer.wrap(avcConfig), ByteBuffer.wrap(keyFrame)));
		// Both video packets get timecode 0, while the audio and data lists stay empty.
		writer.writePackets(new ArrayList<ByteBuffer>(), video, new ArrayList<ByteBuffer>(), new ArrayList<Long>(),
				new ArrayList<Long>(Arrays.asList(0L, 0L)), new ArrayList<Long>(), null, true, true);

		// the write is given up and reported complete, but no file is left: the writer opens its
		// output file with a hidden (empty) access mode
		assertTrue(calls.contains("notifyMediaWriterOnWriteComplete"));
		assertFalse(file.exists());
		// With nothing written, the duration also stays at 0.
		assertEquals(0L, ((MediaWriterH264)writer).getDuration());
	}
}
