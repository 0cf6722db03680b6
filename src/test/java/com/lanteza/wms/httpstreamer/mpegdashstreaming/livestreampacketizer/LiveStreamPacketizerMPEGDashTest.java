package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.util.IdleWorkersUtil;
import com.lanteza.wms.vhost.IVHost;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class LiveStreamPacketizerMPEGDashTest
{
	private final List<String> calls = new ArrayList<String>();

	private <T> T stub(Class<T> type, Object... answers)
	{
		return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {type}, (proxy, method, args) ->
		{
			calls.add(method.getName());
			for (int i = 0; i < answers.length; i += 2)
				if (answers[i].equals(method.getName()))
					return answers[i + 1];
			Class<?> r = method.getReturnType();
			if (r == WMSProperties.class)
				return new WMSProperties();
			if (r == String.class)
				return "";
			if (r == boolean.class)
				return false;
			if (r == int.class)
				return 0;
			if (r == long.class)
				return 0L;
			return null;
		}));
	}

	@Test
	public void thePacketizerIsMadeByNameButItsInitStopsAtTheServerGuidFileName()
	{
		// as Server.startServer does before any packetizer gets an id
		Server.getInstance().getClientIdGenerator().init(new WMSProperties());
		LiveStreamPacketizerList packetizers = new LiveStreamPacketizerList();
		packetizers.getLiveStreamPacketizerDefs().put("mpegdashstreamingpacketizer", new LiveStreamPacketizerItem("mpegdashstreamingpacketizer", LiveStreamPacketizerMPEGDash.class.getName()));
		IVHost vhost = stub(IVHost.class, "getLiveStreamPacketizerList", packetizers, "getIdleWorkers", new IdleWorkersUtil());
		IApplicationInstance appInstance = stub(IApplicationInstance.class, "getVHost", vhost);
		MediaStreamMap streams = new MediaStreamMap(appInstance);

		try
		{
			streams.getLiveStreamPacketizer("myStream", "mpegdashstreamingpacketizer", true);
			fail();
		}
		catch (NumberFormatException e)
		{
			assertTrue(Arrays.stream(e.getStackTrace()).anyMatch(f -> f.getClassName().endsWith("LiveRepeaterKey")));
		}
		assertTrue(calls.contains("notifyLiveStreamPacketizerCreate"));
		assertFalse(calls.contains("notifyLiveStreamPacketizerInit"));
		ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer("myStream", "mpegdashstreamingpacketizer", false);
		assertTrue(packetizer instanceof LiveStreamPacketizerMPEGDash);
	}
}
