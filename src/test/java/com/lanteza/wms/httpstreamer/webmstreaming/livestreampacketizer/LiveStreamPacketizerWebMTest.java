package com.lanteza.wms.httpstreamer.webmstreaming.livestreampacketizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.TestStubs;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.util.IdleWorkersUtil;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class LiveStreamPacketizerWebMTest
{
	private final List<String> calls = new ArrayList<String>();

	@Test
	public void aVP8StreamsHeaderIsWrittenOnItsConfigPacketButStopsSoPlayersGetNoCluster() throws Exception
	{
		// Sets up the client id generator before any packetizer is built, as in the other
		// packetizer tests.
		Server.getInstance().getClientIdGenerator().init(new WMSProperties());
		LiveStreamPacketizerList packetizers = new LiveStreamPacketizerList();
		packetizers.getLiveStreamPacketizerDefs().put("webmstreamingpacketizer", new LiveStreamPacketizerItem("webmstreamingpacketizer", LiveStreamPacketizerWebM.class.getName()));
		ThreadPool handlerThreads = new ThreadPool(null, "handler");
		handlerThreads.init(1);
		IVHost vhost = TestStubs.stub(calls, IVHost.class, "getLiveStreamPacketizerList", packetizers, "getIdleWorkers", new IdleWorkersUtil(), "getHandlerThreadPool", handlerThreads);
		MediaStreamMap streams = new MediaStreamMap(TestStubs.stub(calls, IApplicationInstance.class, "getVHost", vhost));
		IMediaStream stream = TestStubs.stub(calls, IMediaStream.class, "getStreams", streams, "getPublishVideoCodecId", 8);
		LiveStreamPacketizerWebM packetizer = (LiveStreamPacketizerWebM)streams.getLiveStreamPacketizer("myStream", "webmstreamingpacketizer", true);

		// as the live stream hands them on: a VP8 configuration (packet type 0, WebM track entry after
		// the 5 header bytes, here a Void element) and a key frame (packet type 1)
		calls.clear();
		// calls was cleared just before, so the count below covers only what startStream and the
		// two packets cause.
		packetizer.startStream(stream);
		packetizer.handlePacket(stream, new AMFPacket(9, 1, new byte[] {0x18, 0, 0, 0, 0, (byte)0xEC, (byte)0x80}));
		packetizer.handlePacket(stream, new AMFPacket(9, 1, new byte[] {0x18, 1, 0, 0, 0, 1, 2, 3}));
		// The packets are handled on this pool. Shutting it down and awaiting termination lets
		// that work finish before the asserts.
		handlerThreads.terminate();
		// awaitTermination gives false on timeout, so this fails rather than checking state while
		// work is still queued.
		assertTrue(((ThreadPoolExecutor)handlerThreads.getExecutor()).awaitTermination(5, TimeUnit.SECONDS));

		// the configuration packet makes the handler write the stream header ...
		assertEquals(1, calls.stream().filter("getPublishVideoCodecId"::equals).count());
		// ... which stops at the hidden charset name of WebMWriterUtils.writeString (DocType), so there
		// is no stream start data and a player gets no cluster though VP8 is a codec it serves
		assertNull(packetizer.getStreamStartData());
		assertTrue(packetizer.getNextFragments(packetizer.getNewSessionTracker()).getFragments().isEmpty());
	}
}
