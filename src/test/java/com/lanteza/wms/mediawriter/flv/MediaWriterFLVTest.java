/*
 * Writes a short audio and video recording through MediaWriterFactory into a temporary FLV file,
 * then parses the bytes back by hand. TestStubs stands in for the application instance and the
 * stream, records the names of the calls made on them, and returns the file and stream map that
 * the writer asks for. The checks cover the header, the header flags, the last timecode, the
 * completion notice, the onMetaData script tag and the order of the tag types.
 */
package com.lanteza.wms.mediawriter.flv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.TestStubs;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaWriterFactory;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.stream.MediaWriterList;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MediaWriterFLVTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final List<String> calls = new ArrayList<String>();

	/**
	 * Wraps each packet as its own buffer, keeping the order in which the packets are given.
	 */
	private static List<ByteBuffer> buffers(byte[]... data)
	{
		List<ByteBuffer> list = new ArrayList<ByteBuffer>();
		for (byte[] d : data)
			list.add(ByteBuffer.wrap(d));
		return list;
	}

	@Test
	public void aRecordingWrittenThroughTheFactoryReadsBackAsFLV() throws Exception
	{
		File file = new File(tmp.getRoot(), "rec.flv");
		IApplicationInstance appInstance = TestStubs.stub(calls, IApplicationInstance.class);
		IMediaStream stream = TestStubs.stub(calls, IMediaStream.class, "getStreamFileForWrite", file, "getStreams", new MediaStreamMap(appInstance));

		MediaWriterList list = new MediaWriterList();
		// The writer is looked up as "FLV" against the key "flv", so the factory lookup does not
		// depend on case.
		list.getMediaWriterDefs().put("flv", new MediaWriterItem("flv", "com.lanteza.wms.mediawriter.flv.MediaWriterFLV"));
		IMediaWriter writer = MediaWriterFactory.getInstance(list, "FLV", stream);
		assertTrue(writer instanceof MediaWriterFLV);

		// 0xaf opens each AAC audio tag body; a second byte of 0 marks the sequence header and 1
		// marks a raw frame.
		byte[] aacConfig = {(byte)0xaf, 0, 0x12, 0x10};
		byte[] aacFrame = {(byte)0xaf, 1, 0x21, 0x22};
		// 0x17 means keyframe and AVC. It is followed by NALU packet type 1, a 3-byte composition
		// time, a 4-byte length of 2 and a two-byte NAL unit.
		byte[] keyFrame = {0x17, 1, 0, 0, 0, 0, 0, 0, 2, 0x65, (byte)0x88};
		// The timecode lists run parallel to the packet lists: audio 0 and 1500 for the two audio
		// packets, and 40 for the keyframe.
		writer.writePackets(buffers(aacConfig, aacFrame), buffers(keyFrame), new ArrayList<ByteBuffer>(),
				new ArrayList<Long>(Arrays.asList(0L, 1500L)), new ArrayList<Long>(Arrays.asList(40L)), new ArrayList<Long>(),
				null, true, true);

		byte[] bytes = Files.readAllBytes(file.toPath());
		assertArrayEquals(new byte[] {'F', 'L', 'V', 1}, Arrays.copyOf(bytes, 4));
		// 5 is the FLV header flag byte with both the audio bit (4) and the video bit (1) set.
		assertEquals(5, FLVUtils.getHeaderFlags(file));
		assertEquals(1500L, FLVUtils.getLastTC(file));
		assertTrue(calls.contains("notifyMediaWriterOnWriteComplete"));

		// first tag: onMetaData with the duration set at the end
		int size = ((bytes[14] & 0xff) << 16) | ((bytes[15] & 0xff) << 8) | (bytes[16] & 0xff);
		// Byte 13 is the first tag's type, coming after the 9-byte header and the 4-byte
		// previous-tag-size field. 18 is a script data tag, and its 24-bit body size sits in bytes
		// 14 to 16.
		assertEquals(18, bytes[13]);
		// The tag body starts after the 11-byte tag header, at 13 + 11 = 24.
		AMFDataList meta = new AMFDataList(bytes, 24, size);
		assertEquals("onMetaData", meta.getString(0));
		// The duration is given in seconds, so a last timecode of 1500 ms becomes 1.5.
		assertEquals(1.5, ((AMFDataItem)((AMFDataMixedArray)meta.get(1)).get("duration")).doubleValue(), 0.0);

		// then the empty audio tag, the two audio tags and the video tag in timecode order
		List<Integer> types = new ArrayList<Integer>();
		// Skips the metadata body and its 4-byte previous-tag-size field to land on the next tag
		// header.
		int pos = 24 + size + 4;
		while (pos < bytes.length)
		{
			types.add(bytes[pos] & 0xff);
			// Each step is the 11-byte header plus the 24-bit body size plus the 4-byte trailer.
			// For example, the 11-byte keyframe tag moves the position 11 + 11 + 4 = 26.
			pos += 11 + (((bytes[pos + 1] & 0xff) << 16) | ((bytes[pos + 2] & 0xff) << 8) | (bytes[pos + 3] & 0xff)) + 4;
		}
		// The 1500 ms audio tag comes after the 40 ms video tag, so the output follows timecodes
		// rather than the order of the lists.
		assertEquals(Arrays.asList(8, 8, 9, 8), types);
	}
}
