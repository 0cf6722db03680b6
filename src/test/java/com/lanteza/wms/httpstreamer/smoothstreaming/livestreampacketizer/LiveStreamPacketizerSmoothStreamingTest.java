/*
 * Sets up stub host objects and a MediaStreamMap as the other packetizer tests do, and checks that
 * the smooth streaming packetizer cannot be created by name. Through the map, creation gives null,
 * with neither an exception nor a create notice. Creating the class directly by reflection shows
 * the cause: a NumberFormatException raised inside SmoothStreamingPacketHandler.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanteza.wms.TestStubs;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.util.IdleWorkersUtil;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class LiveStreamPacketizerSmoothStreamingTest
{
	/**
	 * Call names the stubs log, checked for the create notice.
	 */
	private final List<String> calls = new ArrayList<String>();

	@Test
	public void thePacketizerCannotBeMadeByNameForItsHiddenAudioFactor() throws Exception
	{
		// as Server.startServer does before any packetizer gets an id
		Server.getInstance().getClientIdGenerator().init(new WMSProperties());
		LiveStreamPacketizerList packetizers = new LiveStreamPacketizerList();
		packetizers.getLiveStreamPacketizerDefs().put("smoothstreamingpacketizer",
				new LiveStreamPacketizerItem("smoothstreamingpacketizer", LiveStreamPacketizerSmoothStreaming.class.getName()));
		IVHost vhost = TestStubs.stub(calls, IVHost.class, "getLiveStreamPacketizerList", packetizers, "getIdleWorkers", new IdleWorkersUtil());
		IApplicationInstance appInstance = TestStubs.stub(calls, IApplicationInstance.class, "getVHost", vhost);
		MediaStreamMap streams = new MediaStreamMap(appInstance);

		// the map logs the failure and hands back nothing: no packetizer is kept or announced
		assertNull(streams.getLiveStreamPacketizer("myStream", "smoothstreamingpacketizer", true));
		// No create notice, so the map gave up before announcing anything.
		assertFalse(calls.contains("notifyLiveStreamPacketizerCreate"));

		// why: its packet handler parses a hidden literal as the BigInteger audioAdjFactor
		try
		{
			// Reflective creation outside the map, so the exception reaches the test instead of
			// being logged.
			Class.forName(LiveStreamPacketizerSmoothStreaming.class.getName()).newInstance();
			fail();
		}
		catch (NumberFormatException e)
		{
			// Matched against any stack frame by class name suffix.
			assertTrue(Arrays.stream(e.getStackTrace()).anyMatch(f -> f.getClassName().endsWith("SmoothStreamingPacketHandler")));
		}
	}
}
