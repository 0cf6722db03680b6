/*
 * Checks that a live stream recorder hands a stream's packets to a media writer, and that it opens
 * a fresh file for every recording. A writer class is registered under the type "test" in the
 * vhost's media writer list, and it logs each writePackets call into a shared static list. The
 * recorder is pointed at that type and started on a stubbed stream with one audio packet and an
 * AAC config packet, then stopped. The test polls the log before stopping, because the writes
 * arrive on the recorder's own thread.
 */
package com.lanteza.wms.livestreamrecord.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.TestStubs;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.vhost.IVHost;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class LiveStreamRecorderMediaWriterTest
{
	// each writePackets call as "new"/"more" and "final"/"open", with the number of audio packets
	static final List<String> writes = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * The class is public and static with a no-argument constructor, so it can be created from the
	 * class name in the MediaWriterItem. Apart from writePackets and getDuration, every method
	 * does nothing.
	 */
	public static class RecordingWriter implements IMediaWriter
	{
		public void setMediaWriterItem(MediaWriterItem mediaWriterItem)
		{
		}

		public void setParent(IMediaStream parent)
		{
		}

		public void writePackets(List<ByteBuffer> audioPackets, List<ByteBuffer> videoPackets, List<ByteBuffer> dataPackets, List<Long> audioTimecodes, List<Long> videoTimecodes, List<Long> dataTimecodes, List<?> extraPackets, boolean isNewFile, boolean isFinal)
		{
			writes.add((isNewFile ? "new" : "more") + " " + (isFinal ? "final" : "open") + " " + audioPackets.size());
		}

		public void putMetaData(String key, AMFData value)
		{
		}

		public long getDuration()
		{
			return 0;
		}

		public void setVersionFile(boolean versionFile)
		{
		}

		public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
		{
		}

		public void setAudioWaitForVideoKeyFrame(boolean audioWaitForVideoKeyFrame)
		{
		}

		public void setDataWaitForVideoKeyFrame(boolean dataWaitForVideoKeyFrame)
		{
		}

		public void setUseCalculatedAudioTimecodes(boolean useCalculatedAudioTimecodes)
		{
		}
	}

	@Test
	public void aRecordingWritesTheStreamsPacketsToANewFile() throws Exception
	{
		MediaWriterList mediaWriters = new MediaWriterList();
		mediaWriters.getMediaWriterDefs().put("test", new MediaWriterItem("test", RecordingWriter.class.getName()));
		IVHost vhost = TestStubs.stub(null, IVHost.class, "getMediaWriters", mediaWriters);
		MediaStreamMap streams = new MediaStreamMap(TestStubs.stub(null, IApplicationInstance.class, "getVHost", vhost));
		// one AAC audio packet, written after the stream's AAC config
		AMFPacket packet = new AMFPacket(IVHost.CONTENTTYPE_AUDIO, 1, new byte[] {(byte)0xaf, 1, 2});
		packet.setSeq(1);
		AMFPacket config = new AMFPacket(IVHost.CONTENTTYPE_AUDIO, 1, new byte[] {(byte)0xaf, 0, 0x12, 0x10});
		IMediaStream stream = TestStubs.stub(null, IMediaStream.class, "getStreams", streams, "getPlayPackets", Collections.singletonList(packet), "getAudioCodecConfigPacket", config);

		LiveStreamRecorderMediaWriter recorder = new LiveStreamRecorderMediaWriter();
		recorder.setMediaWriterType("test");
		recorder.setStartOnKeyFrame(false);
		// a second recording by the same recorder starts a new file too
		for (String file : new String[] {"recording.flv", "recording2.flv"})
		{
			writes.clear();
			recorder.startRecording(stream, file, false);
			// This loop waits up to 200 × 10 ms, about 2 seconds, for the first write to arrive
			// before stopping.
			for (int i = 0; i < 200 && writes.isEmpty(); i++)
				Thread.sleep(10);
			recorder.stopRecording();

			assertTrue(writes.toString(), writes.size() >= 2);
			// The first write opens the new file with 2 audio packets: the AAC config and then the
			// play packet.
			assertEquals(file, "new open 2", writes.get(0));
			// Stopping ends with a write that adds no audio and marks the file final. Other writes
			// may come between the first and the last, which is why the check is size >= 2.
			assertEquals("more final 0", writes.get(writes.size() - 1));
		}
	}
}
