package com.lanteza.wms.stream.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanteza.wms.TestStubs;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamList;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PublisherTest
{
	@Test
	public void aPublisherOnAnAppInstanceGetsNoStreamSinceItsStreamTypeIsHidden()
	{
		// the stream type names that the stream map asks the virtual host for
		List<String> typesAsked = new ArrayList<String>();
		// The stub stream list records in typesAsked each name it is asked for.
		StreamList streamTypes = TestStubs.streamTypes(typesAsked);
		IVHost vhost = TestStubs.stub(null, IVHost.class, "getStreamTypes", streamTypes, "getApplicationLock", new WMSReentrantReadWriteLock());
		// This instance only backs the stream map; the publisher's instance below is a separate
		// stub sharing the same map and host.
		MediaStreamMap streams = new MediaStreamMap(TestStubs.stub(null, IApplicationInstance.class, "getVHost", vhost, "getModFunctions", new ModuleFunctions()));
		List<String> calls = new ArrayList<String>();
		IApplicationInstance appInstance = TestStubs.stub(calls, IApplicationInstance.class, "getVHost", vhost, "getStreams", streams);
		IApplication app = TestStubs.stub(null, IApplication.class, "getAppInstance", appInstance);
		// vhost is rebound so that the publisher's host returns the app, while the stream map
		// keeps the earlier host that serves stream types.
		vhost = TestStubs.stub(null, IVHost.class, "getApplication", app, "getApplicationLock", new WMSReentrantReadWriteLock());

		// made on the application instance as Stream.createInstance makes it: the instance holds the publisher
		Publisher publisher = Publisher.createInstance(vhost, "live", "_definst_");
		assertTrue(publisher.getAppInstance() == appInstance);
		// createInstance registers the publisher with the instance exactly once.
		assertEquals(1, calls.stream().filter("addPublisher"::equals).count());

		// the stop: publish asks the stream map for a stream of the publisher's stream type, a hidden (empty) string,
		// which names no stream type, so no stream is made and createStream calls on null
		try
		{
			publisher.publish("myStream");
			fail();
		}
		catch (NullPointerException e)
		{
			// The top stack frame names the method that dereferenced null, which pins down where
			// publish fails.
			assertEquals("createStream", e.getStackTrace()[0].getMethodName());
		}
		assertEquals(List.of(""), typesAsked);
		assertNull(publisher.getStream());

		// so the packets sent go nowhere and a player finds no live stream of that name
		publisher.addAudioData(new byte[] {(byte)0xaf, 1, 0x21, 0x22}, 23);
		// With no stream the audio is not taken in: the max timecode stays 0 and the last audio
		// timecode stays -1 rather than 23.
		assertEquals(0, publisher.getMaxTimecode());
		assertEquals(-1, publisher.getLastAudioTimecode());
		assertNull(streams.getStream("myStream"));
	}
}
