/*
 * Stubs a virtual host whose stream type "default" maps to MediaStreamDisconnected and builds a
 * stream map over a stubbed application instance. A stub listener records the names of the methods
 * called on it. Looking up the same clientless stream twice must return the same object and fire
 * onMediaStreamCreate only once.
 */
package com.lanteza.wms.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.TestStubs;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class MediaStreamMapTest
{
	@Test
	public void aClientlessStreamIsAnnouncedOnceWhenMadeAndNotOnEachLookup()
	{
		StreamList streamTypes = new StreamList();
		streamTypes.getStreamDefs().put("default", new StreamItem("default", MediaStreamDisconnected.class.getName(), ""));
		IVHost vhost = TestStubs.stub(null, IVHost.class, "getStreamTypes", streamTypes);
		MediaStreamMap streams = new MediaStreamMap(TestStubs.stub(null, IApplicationInstance.class, "getVHost", vhost, "getModFunctions", new ModuleFunctions()));
		List<String> calls = new ArrayList<String>();
		// The assertion below expects this stub to add the name of each method called on it to
		// calls.
		streams.addMediaStreamListener(TestStubs.stub(calls, IMediaStreamNotify.class));

		IMediaStream stream = streams.getStreamClientless(7, "default");
		// Identity comparison: the second lookup must return the stream made by the first, not a
		// new one.
		assertTrue(streams.getStreamClientless(7, "default") == stream);
		assertEquals(List.of("onMediaStreamCreate"), calls);
	}
}
