/*
 * Creates the MPEG-TS packetizer by name through a MediaStreamMap on stub host objects. Its init
 * completes: the init notice is logged, and a second lookup returns the same instance. It then
 * asks for fragments with a fresh session tracker before any stream data has arrived and expects
 * an empty list.
 */
package com.lanteza.wms.httpstreamer.tsstreaming.livestreampacketizer;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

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
import java.util.List;

import org.junit.Test;

public class LiveStreamPacketizerTSTest
{
	/**
	 * Call names logged by the stubs, searched for the init notice.
	 */
	private final List<String> calls = new ArrayList<String>();

	@Test
	public void thePacketizerIsMadeByNameAndInitButHasNoFragmentsBeforeAStream()
	{
		// as Server.startServer does before any packetizer gets an id
		Server.getInstance().getClientIdGenerator().init(new WMSProperties());
		LiveStreamPacketizerList packetizers = new LiveStreamPacketizerList();
		// The name key links this definition to both lookups below.
		packetizers.getLiveStreamPacketizerDefs().put("mpegtsstreamingpacketizer", new LiveStreamPacketizerItem("mpegtsstreamingpacketizer", LiveStreamPacketizerTS.class.getName()));
		// Name and return value pairs for the vhost stub: the packetizer list and an
		// IdleWorkersUtil.
		IVHost vhost = TestStubs.stub(calls, IVHost.class, "getLiveStreamPacketizerList", packetizers, "getIdleWorkers", new IdleWorkersUtil());
		IApplicationInstance appInstance = TestStubs.stub(calls, IApplicationInstance.class, "getVHost", vhost);
		MediaStreamMap streams = new MediaStreamMap(appInstance);

		// made by name and init runs through (this packetizer does not ask for the server guid)
		LiveStreamPacketizerTS packetizer = (LiveStreamPacketizerTS)streams.getLiveStreamPacketizer("myStream", "mpegtsstreamingpacketizer", true);
		// The init notice shows that init returned normally.
		assertTrue(calls.contains("notifyLiveStreamPacketizerInit"));
		// With false the map returns the stored packetizer instead of making a new one.
		assertSame(packetizer, streams.getLiveStreamPacketizer("myStream", "mpegtsstreamingpacketizer", false));

		// a player asking before any audio/video codec is known gets an empty fragment list
		assertTrue(packetizer.getNextFragments(packetizer.getNewSessionTracker()).getFragments().isEmpty());
	}
}
