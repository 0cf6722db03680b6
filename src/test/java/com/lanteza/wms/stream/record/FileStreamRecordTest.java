package com.lanteza.wms.stream.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.TestStubs;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3Test;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamFileMapper;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaStreamFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.stream.file.MediaStreamFilePlay;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileStreamRecordTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// the RTMP messages in the bytes a player wrote, read back as the request decoder would: {type, timecode, body}
	private static List<Object[]> messages(byte[] b, int chunkSize)
	{
		// Each chunk stream id keeps its own last header and partial body, since chunks of
		// different messages can interleave.
		List<Object[]> list = new ArrayList<Object[]>();
		Map<Integer, long[]> headers = new HashMap<Integer, long[]>();
		Map<Integer, ByteArrayOutputStream> bodies = new HashMap<Integer, ByteArrayOutputStream>();
		int pos = 0;
		while (pos < b.length)
		{
			// Only one-byte basic headers are read: the top two bits are the header format, the
			// low six the chunk stream id (2 to 63).
			int fmt = (b[pos] >> 6) & 3;
			int csid = b[pos++] & 0x3f;
			long[] h = headers.computeIfAbsent(csid, k -> new long[3]); // type, timecode, length
			ByteArrayOutputStream body = bodies.computeIfAbsent(csid, k -> new ByteArrayOutputStream());
			if (fmt <= 2)
			{
				// A 3-byte big-endian timecode; for example, 00 01 1a is 282.
				long tc = ((b[pos] & 0xffL) << 16) | ((b[pos + 1] & 0xff) << 8) | (b[pos + 2] & 0xff);
				// Format 0 carries an absolute timecode; formats 1 and 2 carry a delta added to
				// that chunk stream's last one.
				h[1] = fmt == 0 ? tc : h[1] + tc;
				if (fmt <= 1)
				{
					// A 3-byte message length, then one type byte; format 0's 4-byte stream id
					// after it is skipped unread.
					h[2] = ((b[pos + 3] & 0xff) << 16) | ((b[pos + 4] & 0xff) << 8) | (b[pos + 5] & 0xff);
					h[0] = b[pos + 6];
				}
				// Header bytes after the basic byte are 11, 7 or 3; format 3 adds none and reuses
				// the whole previous header.
				pos += fmt == 0 ? 11 : fmt == 1 ? 7 : 3;
			}
			// A body arrives in pieces of at most chunkSize: a 418-byte message (one tag byte plus
			// a 417-byte frame) at chunk size 128 comes as 128 + 128 + 128 + 34.
			int n = (int)Math.min(chunkSize, h[2] - body.size());
			body.write(b, pos, n);
			pos += n;
			// A zero-length message completes at once; reset lets the next message on this id
			// reuse the buffer.
			if (body.size() == h[2])
			{
				list.add(new Object[] {(int)h[0], h[1], body.toByteArray()});
				body.reset();
			}
		}
		return list;
	}

	@Test
	public void anMP3FilePlayedOutIsRecordedUntilTheWriterQueueLosesItsHiddenKeys() throws Exception
	{
		// ten MPEG-1 Layer III frames: 128 kbit/s, 44100 Hz, 417 bytes each
		File song = MediaReaderMP3Test.writeFrames(tmp.newFile("song.mp3"));
		File recording = new File(tmp.getRoot(), "rec.flv");

		// the stream type, reader and writer lists as the VHost would load them (their file names and tags are hidden)
		StreamList streamTypes = new StreamList();
		streamTypes.getStreamDefs().put("default", new StreamItem("default", "com.lanteza.wms.stream.record.MediaStreamRecord", "com.lanteza.wms.stream.file.MediaStreamFilePlay"));
		MediaReaderList readers = new MediaReaderList();
		MediaReaderItem mp3 = new MediaReaderItem("mp3", "com.lanteza.wms.mediareader.mp3.MediaReaderMP3");
		mp3.setFileExtension("mp3");
		readers.getMediaReaderDefs().put("mp3", mp3);
		MediaWriterList writers = new MediaWriterList();
		writers.getMediaWriterDefs().put("flv", new MediaWriterItem("flv", "com.lanteza.wms.mediawriter.flv.MediaWriterFLV"));

		IVHost vhost = TestStubs.stub(null, IVHost.class, "getStreamTypes", streamTypes, "getMediaReaders", readers, "getMediaWriters", writers);
		IMediaStreamFileMapper fileMapper = TestStubs.stub(null, IMediaStreamFileMapper.class, "streamToFileForRead", song, "streamToFileForWrite", recording);
		IApplicationInstance appInstance = TestStubs.stub(null, IApplicationInstance.class, "getVHost", vhost, "getStreamFileMapper", fileMapper,
				"getStreamStoragePath", tmp.getRoot().getAbsolutePath());
		MediaStreamMap streams = new MediaStreamMap(appInstance);
		Client client = new Client(vhost, 1);
		client.setIsConnected(true);

		// play: the factory makes the stream with its file player, and the client's output pass writes what it plays
		IMediaStream play = MediaStreamFactory.createStream("default", streams, 1);
		assertTrue(play.getPlayer() instanceof MediaStreamFilePlay);
		play.setClient(client);
		client.addPlayStreams(play);
		play.setPlay(true);
		play.setOpen(true);
		play.setName("song", null, "mp3", "", -2.0, -1.0, 1);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ResponseStreams responses = new ResponseStreams();
		// Three output passes are enough here for all ten frames to be written.
		for (int i = 0; i < 3; i++)
		{
			responses.addStreamResponse(play);
			responses.output(out, client);
		}

		List<Object[]> audio = new ArrayList<Object[]>();
		// Only non-empty type 8 (audio) messages are kept.
		for (Object[] message : messages(out.toByteArray(), client.getSendChunkSize()))
			if ((Integer)message[0] == 8 && ((byte[])message[2]).length > 0)
				audio.add(message);
		assertEquals(10, audio.size());
		assertEquals(0x2f, ((byte[])audio.get(0)[2])[0] & 0xff);	// MP3, 44 kHz, 16 bit, stereo
		// The second frame is at 26: 1152 samples per MPEG-1 Layer III frame at 44100 Hz is about
		// 26.1 ms.
		assertEquals(26L, audio.get(1)[1]);

		// record: a publish stream of the same type takes the audio messages as the request decoder hands them on
		IMediaStream record = MediaStreamFactory.createStream("default", streams, 2);
		assertTrue(record instanceof MediaStreamRecord);
		record.setOpen(true);
		record.setRecord(true);
		record.setName("rec");
		record.setExt("flv");
		record.startPublishing();
		for (Object[] message : audio)
		{
			byte[] body = (byte[])message[2];
			// Size and timecode are set before startAudioPacket, as the decoder takes them from
			// the header before the body.
			record.setAudioSize(body.length);
			record.setAudioTC((Long)message[1]);
			record.startAudioPacket();
			record.addAudioData(body, 0, body.length);
		}
		// 2 is the FLV sound-format code for MP3, the high nibble of 0x2f.
		assertEquals(2, ((MediaStreamRecord)record).getPublishAudioCodecId());

		// the stop: MediaStreamRecordWriter.add files each commit's lists under hidden (empty) map keys, so its run()
		// finds a Boolean where the audio list should be, writes nothing and never wakes publish(), which waits on it
		Thread publish = new Thread(() -> record.publish());
		// As a daemon, the blocked publish thread cannot keep the JVM alive after the test.
		publish.setDaemon(true);
		publish.start();
		publish.join(1000);
		// Still alive after the one-second join means publish is still waiting.
		assertTrue(publish.isAlive());
		// Not even an empty file was made, so the writer never opened the recording.
		assertFalse(recording.exists());
	}
}
