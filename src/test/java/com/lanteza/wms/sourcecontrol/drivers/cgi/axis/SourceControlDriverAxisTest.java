/*
 * Checks the lifecycle of the Axis source-control driver. The driver is built by reflection and
 * given a context that points at a local socket standing in for a camera. A session is created for
 * one stream through stub interfaces that log every call. The test then checks that the
 * information query never reaches the socket and that the session, with no commands, times out and
 * removes itself. The test shares its call log with the stubs and polls it, because the timeout is
 * reported on another thread.
 */
package com.lanteza.wms.sourcecontrol.drivers.cgi.axis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.sourcecontrol.ISourceControl;
import com.lanteza.wms.sourcecontrol.ISourceControlSession;
import com.lanteza.wms.sourcecontrol.drivers.SourceControlContext;
import com.lanteza.wms.sourcecontrol.drivers.SourceControlInformation;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class SourceControlDriverAxisTest
{
	/**
	 * A copy-on-write list is used because the session timeout calls the stubs off the test thread
	 * while the test reads the list.
	 */
	private final List<String> calls = new CopyOnWriteArrayList<String>();

	/**
	 * Each call is logged as the method name plus its first argument, e.g.
	 * "removeSourceControlSession:myStream". The answers are name/value pairs. An unmatched
	 * boolean method returns false, and any other unmatched method returns null.
	 */
	private <T> T stub(Class<T> type, Object... answers)
	{
		return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {type}, (proxy, method, args) ->
		{
			calls.add(method.getName() + (args != null && args.length > 0 ? ":" + args[0] : ""));
			for (int i = 0; i < answers.length; i += 2)
				if (answers[i].equals(method.getName()))
					return answers[i + 1];
			return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
		}));
	}

	@Test
	public void theDriverAnswersForAStreamUntilItsSessionTimesOut() throws Exception
	{
		try (ServerSocket camera = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			// A short accept timeout makes the later accept fail quickly with
			// SocketTimeoutException when the driver never connected.
			camera.setSoTimeout(300);

			// made by class name and given a context, as SourceControlManager does with a configured driver
			ISourceControl driver = (ISourceControl)Class.forName(SourceControlDriverAxis.class.getName()).getDeclaredConstructor().newInstance();
			SourceControlContext context = driver.createContext();
			context.uri.set("http://127.0.0.1:" + camera.getLocalPort() + "/");
			context.driver.set("axis");
			// A short session timeout lets the session expire well inside the five-second polling
			// window below.
			context.sessionTimeout = 400;
			assertTrue(context.isValid());
			driver.setContext(context);

			IApplicationInstance appInstance = stub(IApplicationInstance.class, "getApplication", stub(IApplication.class, "getName", "live"));
			ISourceControlSession session = driver.createSourceControlSession("myStream", appInstance);
			assertEquals("myStream", session.getStreamName());
			assertSame(driver, session.getSourceControlImpl());
			assertSame(appInstance, session.getApplicationInstance());

			// the camera query URL starts with a hidden (empty) scheme text, so it is malformed: no request is
			// sent and the driver answers as for an unreachable camera
			SourceControlInformation information = driver.getSouceInformation();
			assertNotNull(information);
			assertEquals("", information.model);
			assertTrue(information.supportedFeatures.isEmpty());
			try
			{
				// An accepted connection would mean the driver did send a request, so that path
				// fails the test; only the timeout is expected.
				camera.accept().close();
				throw new AssertionError("the driver reached the camera");
			}
			catch (SocketTimeoutException e)
			{
			}

			// without commands the session times out and leaves the application instance
			long end = System.currentTimeMillis() + 5000;
			// The poll checks every 20 ms and gives up after five seconds. The destroy
			// notification is awaited because removal is checked alongside it.
			while (!calls.contains("notifySourceControlSessionDestroy:myStream") && System.currentTimeMillis() < end)
				Thread.sleep(20);
			assertTrue(calls.contains("removeSourceControlSession:myStream"));
			assertTrue(calls.contains("notifySourceControlSessionDestroy:myStream"));
		}
	}
}
