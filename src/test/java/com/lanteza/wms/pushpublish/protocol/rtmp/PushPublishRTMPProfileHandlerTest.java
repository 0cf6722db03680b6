package com.lanteza.wms.pushpublish.protocol.rtmp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.TestStubs;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.pushpublish.model.PushPublishBase;
import com.lanteza.wms.pushpublish.model.PushPublishContext;
import com.lanteza.wms.util.PushPublishUtils;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

public class PushPublishRTMPProfileHandlerTest
{
	/**
	 * Collects the names of the calls made on the stubs, so the test can show a method was never
	 * reached.
	 */
	private final List<String> calls = new ArrayList<String>();

	@Test
	public void anRtmpEntryStopsWhileItsHandlerIsMadeBeforeAnyConnection() throws Exception
	{
		// Port 0 takes a free port, and the backlog of 1 on loopback only means the handler under
		// test is the only expected client.
		try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			// accept() waits at most 1.5 seconds, and a SocketTimeoutException is the passing
			// outcome.
			listener.setSoTimeout(1500);

			// the rtmp profile as the push publish profile configuration names it, and a map file entry to the listener
			PushPublishContext context = new PushPublishContext(null);
			HashMap<String, String> profile = new HashMap<String, String>();
			profile.put(PushPublishUtils.PROFILE_KEY_BASECLASS, PushPublishRTMPProfileHandler.class.getName());
			context.putProfileData("rtmp", profile);
			IVHost vhost = TestStubs.stub(calls, IVHost.class, "getPushPublishContext", context);
			IApplicationInstance appInstance = TestStubs.stub(calls, IApplicationInstance.class, "getVHost", vhost);
			HashMap<String, String> entry = new HashMap<String, String>();
			entry.put(PushPublishUtils.ENTRY_KEY_PROFILE, "rtmp");
			entry.put(PushPublishUtils.ENTRY_KEY_ENTRY_NAME, "toLocal");
			entry.put("host", "127.0.0.1");
			entry.put("port", String.valueOf(listener.getLocalPort()));
			entry.put("application", "live");
			entry.put("streamName", "myStream");

			// the profile's class is made by name, but no session is made, nothing is added to the application
			// and nothing connects
			assertNull(PushPublishUtils.startSessionForStream("myStream", null, appInstance, 1, entry, null, false));
			// No session may be registered with the application when none was made.
			assertFalse(calls.contains("addPushPublishSession"));
			try
			{
				// If anything connected, its socket is closed and the test fails on the next line.
				listener.accept().close();
				throw new AssertionError("the handler connected");
			}
			catch (SocketTimeoutException e)
			{
				// no C0/C1 handshake ever arrives
			}
			// the stop: PushPublishBase() reads the server version from system properties whose names are
			// hidden (empty) strings, before PushPublishRTMP() gets to its licence check
			try
			{
				new PushPublishRTMPProfileHandler();
				throw new AssertionError("the handler was made");
			}
			catch (IllegalArgumentException e)
			{
				// The trace must pass through PushPublishBase's constructor, which ties the
				// failure to the base class rather than to any later step.
				assertTrue(Arrays.stream(e.getStackTrace()).anyMatch(f -> f.getClassName().equals(PushPublishBase.class.getName()) && f.getMethodName().equals("<init>")));
			}
		}
	}
}
