/*
 * Checks that ServerHandlerThreaded hands messages to a wrapped ServerHandler on a ThreadPool
 * rather than on the caller's thread, and that the messages of one session still reach the handler
 * in the order they were sent. The test sends 500 numbered messages through a stub session, waits
 * on a latch, then compares the recorded order and thread names.
 */
package com.lanteza.wms.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.vhost.ThreadPool;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.mina.common.IoSession;
import org.junit.Test;

public class ServerHandlerThreadedTest
{
	/**
	 * The proxy keeps attributes in a plain map, so attributes set on a session can be read back.
	 * A one-argument setAttribute stores TRUE. hashCode and equals use identity so the session can
	 * serve as a map key. Every other method returns null.
	 */
	private static IoSession newSession()
	{
		final Map<Object, Object> attributes = new HashMap<Object, Object>();
		return (IoSession)Proxy.newProxyInstance(IoSession.class.getClassLoader(), new Class[] {IoSession.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (method.getName().equals("getAttribute"))
					return attributes.get(args[0]);
				if (method.getName().equals("setAttribute"))
					return attributes.put(args[0], args.length > 1 ? args[1] : Boolean.TRUE);
				if (method.getName().equals("hashCode"))
					return System.identityHashCode(proxy);
				if (method.getName().equals("equals"))
					return proxy == args[0];
				return null;
			}
		});
	}

	@Test
	public void messagesOfOneSessionRunInOrderOnThePool() throws Exception
	{
		final int count = 500;
		final List<Object> received = new ArrayList<Object>();
		final List<String> threads = new ArrayList<String>();
		final CountDownLatch done = new CountDownLatch(count);

		// The anonymous subclass only records each message and the thread that ran it; the
		// constructor arguments matter only because the class has to be built.
		ServerHandler handler = new ServerHandler("noSuchVHost", false, null, null)
		{
			@Override
			public void messageReceived(IoSession session, Object message)
			{
				// Pool threads append concurrently, so both lists are guarded together to keep
				// each message paired with its thread name.
				synchronized(received)
				{
					received.add(message);
					threads.add(Thread.currentThread().getName());
				}
				done.countDown();
			}
		};

		ThreadPool pool = new ThreadPool(null, "testHandler");
		// Eight workers would let messages overtake one another, so an ordered result has to come
		// from the threaded handler itself.
		pool.init(8);
		try
		{
			ServerHandlerThreaded threaded = new ServerHandlerThreaded(handler, pool);
			IoSession session = newSession();
			for (int i = 0; i < count; i++)
				threaded.messageReceived(session, Integer.valueOf(i));

			assertTrue(done.await(10, TimeUnit.SECONDS));
			for (int i = 0; i < count; i++)
				assertEquals(Integer.valueOf(i), received.get(i));
			// Every name must carry the pool's prefix, which shows that no message ran on the test
			// thread.
			for (String name : threads)
				assertTrue(name, name.startsWith("testHandler"));
		}
		finally
		{
			pool.terminate();
		}
	}
}
