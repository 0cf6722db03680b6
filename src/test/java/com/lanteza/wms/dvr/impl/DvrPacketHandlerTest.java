package com.lanteza.wms.dvr.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanteza.wms.TestStubs;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DvrPacketHandlerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Builds a packet of the given type from byte values; each int is cut to its low 8 bits, so
	 * 0xaf and 0xff fit. Its UTC time is the packet time plus 1000000.
	 */
	private static DvrAMFPacket packet(int type, long timecode, int... bytes)
	{
		byte[] data = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++)
			data[i] = (byte)bytes[i];
		AMFPacket packet = new AMFPacket(type, 1, data);
		packet.setAbsTimecode(timecode);
		// as LiveStreamDvrRecorderBase.handlePacket wraps it
		return new DvrAMFPacket(packet, 1000000 + timecode);
	}

	// stands where the licensed LiveStreamDvrRecorder stands: it gathers each chunk's holders as the recorder does before endChunk stores them
	private static class ChunkWriter implements IDvrPacketWriter
	{
		final List<long[]> chunks = new ArrayList<long[]>(); // start timecode, end timecode, audio packets, video packets, first video a key frame (1)
		long[] chunk = null;

		public void startChunk(int errorCode, int videoCodecId, int audioCodecId, long timecode, long utcTimecode)
		{
			// The end stays -1 until endChunk sets it; all counts start at zero.
			chunk = new long[] {timecode, -1, 0, 0, 0};
		}

		public void addToChunk(DvrPacketHolder holder)
		{
			// A group holder counts as every packet it holds, so audio grouped in threes is still
			// counted per frame.
			int count = holder.isGroup() ? holder.getHolders().size() : 1;
			// Type 8 is audio, 9 is video; codec config packets are not counted as frames.
			if (holder.getType() == 8)
				chunk[2] += count;
			else if (holder.getType() == 9 && !holder.isCodecConfig())
			{
				// Only the chunk's first counted video packet decides the key frame flag.
				if (chunk[3] == 0 && holder.isKey())
					chunk[4] = 1;
				chunk[3] += count;
			}
		}

		public void endChunk(long timecode, long utcTimecode)
		{
			chunk[1] = timecode;
			chunks.add(chunk);
		}

		public void sendOnMetadata(long timecode, AMFPacket packet)
		{
		}

		public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
		{
		}

		public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
		{
		}

		public boolean canRecordAudio()
		{
			return true;
		}

		public boolean canRecordVideo()
		{
			return true;
		}

		public boolean canRecordData()
		{
			return true;
		}
	}

	@Test
	public void liveAudioAndVideoAreCutIntoChunksAtKeyFramesButTheStoreCannotStart() throws Exception
	{
		// This first stub only serves to build the DvrApplicationContext that the second stub
		// hands out.
		IApplicationInstance appInstance = TestStubs.stub(null, IApplicationInstance.class);
		appInstance = TestStubs.stub(null, IApplicationInstance.class, "getDvrApplicationContext", new DvrApplicationContext(appInstance), "getContextStr", "live/_definst_");
		// Codec ids use the FLV numbering: 7 is AVC and 10 is AAC.
		IMediaStream stream = TestStubs.stub(null, IMediaStream.class, "getStreams", new MediaStreamMap(appInstance), "getName", "myStream",
				"getPublishVideoCodecId", 7, "getPublishAudioCodecId", 10);

		// the packet handler as LiveStreamDvrRecorder.configurePacketHandler sets it up with the recorder's defaults
		ChunkWriter writer = new ChunkWriter();
		DvrPacketHandler handler = new DvrPacketHandler();
		handler.setChunkWriter(writer);
		handler.setAudioGroupCount(3);
		handler.setWaitForCodecTime(8000);
		handler.setChunkDurationMinimum(1500);
		handler.setChunkTargetDuration(2000);
		handler.setPacketDurationMaximum(5000);
		handler.setMaxSaveHolderSize(500);
		handler.setMaxChunkAudioCount(1000);
		handler.setPacketSortTime(0);
		handler.setChunkBreakOnPTS(true);
		handler.initCapabilities(true, true, true);
		handler.startStream(stream);

		// AAC and H.264 configs, then 5 s of 25 fps video with a key frame each second, and an AAC frame each 23 ms
		handler.handlePacket(stream, packet(8, 0, 0xaf, 0, 0x12, 0x10));
		handler.handlePacket(stream, packet(9, 0, 0x17, 0, 0, 0, 0, 1, 0x42, 0, 0x1e, 0xff, 0xe1, 0, 4, 0x67, 0x42, 0, 0x1e, 1, 0, 2, 0x68, 0xce));
		// One step per millisecond, so 40 ms gives 25 fps and a key frame falls on each whole
		// second.
		for (int t = 0; t <= 5000; t++)
		{
			if (t % 40 == 0)
				handler.handlePacket(stream, packet(9, t, t % 1000 == 0 ? 0x17 : 0x27, 1, 0, 0, 0, 0, 0, 0, 2, 0x65, 0x88));
			if (t % 23 == 0)
				handler.handlePacket(stream, packet(8, t, 0xaf, 1, 0x21, 0x22));
		}

		// two whole chunks of 2 s, each starting on a key frame; the rest waits for the next key frame
		assertEquals(2, writer.chunks.size());
		for (int i = 0; i < 2; i++)
		{
			long[] chunk = writer.chunks.get(i);
			assertEquals(2000L * i, chunk[0]);
			assertEquals(2000L * (i + 1), chunk[1]);
			// Audio at multiples of 23 ms: 0 to 1978 in the first chunk and 2001 to 3979 in the
			// second, 87 frames each.
			assertEquals(87, chunk[2]);
			// 2000 ms at 40 ms per frame is 50 frames.
			assertEquals(50, chunk[3]);
			assertEquals(1, chunk[4]);
		}

		// the recorder's endChunk hands the chunks to its DVR manager's recording store; the stop: the store's file
		// system class is read under a hidden (empty) property name, so none is made and init fails before storing
		IDvrStreamManager dvrManager = TestStubs.stub(null, IDvrStreamManager.class, "getApplicationInstance", appInstance,
				"getDvrStorageDir", tmp.getRoot().getAbsolutePath(), "getStreamBaseName", "myStream");
		DvrRecordableStreamStore store = new DvrRecordableStreamStore(dvrManager, "myStream");
		try
		{
			store.init();
			fail();
		}
		catch (NullPointerException e)
		{
			// Only the top frame is checked, so the exception must come from
			// initializeStorageSystem itself.
			assertTrue(e.getStackTrace()[0].getMethodName().equals("initializeStorageSystem"));
		}
		// A failed init leaves the storage directory empty.
		assertEquals(0, tmp.getRoot().list().length);
	}
}
