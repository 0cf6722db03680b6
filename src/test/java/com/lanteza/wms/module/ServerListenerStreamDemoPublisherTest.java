/*
 * Checks the demo publisher listener's event loop and its start-up. The first test puts two stub
 * vhosts straight into the private static VHostSingleton map. It then queues stop events for a
 * vhost that is not in the map, for one whose stub gives no application, and for one with an
 * application instance, and checks that the last one still schedules its next start. The second
 * test starts one publisher twice and checks that its source list holds one entry.
 */
package com.lanteza.wms.module;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.TestStubs;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ServerListenerStreamDemoPublisherTest
{
	@SuppressWarnings("unchecked")
	@Test
	public void eventAfterOnesWithMissingVHostOrAppInstanceIsStillProcessed() throws Exception
	{
		IApplication app = TestStubs.stub(null, IApplication.class, "getAppInstance", TestStubs.stub(null, IApplicationInstance.class));
		IVHost vhost = TestStubs.stub(null, IVHost.class, "getApplicationLock", new WMSReentrantReadWriteLock(), "getApplication", app);
		Field field = VHostSingleton.class.getDeclaredField("vHostMap");
		field.setAccessible(true);
		Map<String, IVHost> vhosts = (Map<String, IVHost>)field.get(null);
		// The entries are removed in the finally block, because this map is static and outlives
		// the test.
		vhosts.put("demoTestVHost", vhost);
		vhosts.put("noAppTestVHost", TestStubs.stub(null, IVHost.class, "getApplicationLock", new WMSReentrantReadWriteLock()));
		try
		{
			ServerListenerStreamDemoPublisher listener = new ServerListenerStreamDemoPublisher();
			ServerListenerStreamDemoPublisher.VHostPublishersMap map = listener.new VHostPublishersMap(new Object());
			for (String vhostName : new String[] {"missingTestVHost", "noAppTestVHost", "demoTestVHost"})
			{
				ServerListenerStreamDemoPublisher.DemoPublisher pb = listener.new DemoPublisher();
				pb.config = listener.new DemoPublisherConfig();
				pb.config.publishRepeat = true;
				map.addEvent(listener.new CycleEvent(ServerListenerStreamDemoPublisher.EVENTTYPE_STREAM_STOP, vhostName, pb, 0));
			}

			map.processEvents(1000);

			// the stop on the vhost with its application instance schedules its next start after the pause
			List<ServerListenerStreamDemoPublisher.CycleEvent> next = map.removeTriggeredEvents(Long.MAX_VALUE);
			assertEquals(1, next == null ? 0 : next.size());
			assertEquals(ServerListenerStreamDemoPublisher.EVENTTYPE_STREAM_START, next.get(0).eventType);
			// With processing at time 1000, the start lands at 2000, which is a pause of 1000.
			assertEquals(2000, next.get(0).triggerTime);
		}
		finally
		{
			vhosts.remove("demoTestVHost");
			vhosts.remove("noAppTestVHost");
		}
	}

	@Test
	public void aPublisherStartedAgainPlaysItsSourceOnce()
	{
		ServerListenerStreamDemoPublisher listener = new ServerListenerStreamDemoPublisher();
		ServerListenerStreamDemoPublisher.DemoPublisher pb = listener.new DemoPublisher();
		pb.config = listener.new DemoPublisherConfig();
		pb.config.srcExt = "mp4";
		pb.config.srcStream = "sample.mp4";
		IApplicationInstance appInstance = TestStubs.stub(null, IApplicationInstance.class);

		// a repeating publisher is started once per cycle
		listener.startupPublisher(appInstance, pb);
		// The second call stands for the next cycle's start, and the source list must not gain a
		// second copy of sample.mp4.
		listener.startupPublisher(appInstance, pb);
		assertEquals(1, pb.config.sources.size());
	}
}
