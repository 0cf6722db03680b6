/*
 * Creates a live-stream packetizer by name through MediaStreamMap on stub host objects and checks
 * how far that creation gets. The stubs record the name of each call made on them into calls, so
 * the test can tell that the map announced the creation but never the init. The client id
 * generator is set up first. Then the definition list, the vhost stub, the application instance
 * stub and the map are built in that order, because each one is passed to the next.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanteza.wms.TestStubs;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.util.IdleWorkersUtil;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class LiveStreamPacketizerCupertinoTest
{
	/**
	 * Filled by the TestStubs proxies with the names of calls made on them and shared by the vhost
	 * and application instance stubs, as the contains checks below rely on.
	 */
	private final List<String> calls = new ArrayList<String>();

	@Test
	public void thePacketizerIsMadeByNameButItsInitStopsAtTheServerGuidFileName()
	{
		// as Server.startServer does before any packetizer gets an id
		Server.getInstance().getClientIdGenerator().init(new WMSProperties());
		// The definition key is the same name the test later passes to getLiveStreamPacketizer.
		LiveStreamPacketizerList packetizers = new LiveStreamPacketizerList();
		packetizers.getLiveStreamPacketizerDefs().put("cupertinostreamingpacketizer",
				new LiveStreamPacketizerItem("cupertinostreamingpacketizer", LiveStreamPacketizerCupertino.class.getName()));
		// Arguments after calls are pairs of a method name and the value that method returns.
		IVHost vhost = TestStubs.stub(calls, IVHost.class, "getLiveStreamPacketizerList", packetizers, "getIdleWorkers", new IdleWorkersUtil());
		IApplicationInstance appInstance = TestStubs.stub(calls, IApplicationInstance.class, "getVHost", vhost);
		MediaStreamMap streams = new MediaStreamMap(appInstance);

		// the packetizer is made by name and kept, but its init stops at LiveRepeaterKey.getServerGUID:
		// the Server.guid file name is hidden (RTMPRequestAdapter.fN of an empty string)
		try
		{
			// Reaching fail means creation no longer throws at all.
			streams.getLiveStreamPacketizer("myStream", "cupertinostreamingpacketizer", true);
			fail();
		}
		catch (NumberFormatException e)
		{
			// Only a NumberFormatException with a LiveRepeaterKey frame in its trace passes this
			// check.
			assertTrue(Arrays.stream(e.getStackTrace()).anyMatch(f -> f.getClassName().endsWith("LiveRepeaterKey")));
		}
		// The create notice came but the init notice did not, so the packetizer was made before
		// the exception stopped its init.
		assertTrue(calls.contains("notifyLiveStreamPacketizerCreate"));
		assertFalse(calls.contains("notifyLiveStreamPacketizerInit"));
		// With false the call only looks up, and it still returns the packetizer made before the
		// exception, so that packetizer was kept.
		ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer("myStream", "cupertinostreamingpacketizer", false);
		assertTrue(packetizer instanceof LiveStreamPacketizerCupertino);
	}
}
