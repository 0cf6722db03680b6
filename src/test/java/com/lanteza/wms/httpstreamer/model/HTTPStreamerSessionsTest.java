/*
 * Checks how HTTPStreamerSessions finds sessions and how its timeout sweep shuts them down, using
 * dynamic proxies as sessions. Each proxy answers id and state queries from fixed arguments and
 * uses identity for hashCode and equals. It records every other call as id.method in a shared
 * list, so the assertions can count which sessions were told to stop. Five sessions are added, two
 * of them with id 4, and then getSession and checkTimeout are run.
 */
package com.lanteza.wms.httpstreamer.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class HTTPStreamerSessionsTest
{
	/**
	 * A session with the given id and state that records the calls made on it.
	 */
	private static IHTTPStreamerSession session(final String id, final boolean active, final boolean timedOut, final List<String> calls)
	{
		// The handler dispatches on the method name alone, so overloads of one name get the same
		// answer.
		return (IHTTPStreamerSession)Proxy.newProxyInstance(IHTTPStreamerSession.class.getClassLoader(), new Class<?>[] {IHTTPStreamerSession.class}, (proxy, method, args) ->
		{
			switch (method.getName())
			{
				case "getSessionId":
					return id;
				case "isActive":
					return Boolean.valueOf(active);
				case "isTimeout":
					return Boolean.valueOf(timedOut);
				// Identity-based hashCode and equals keep two proxies with the same id, such as
				// replaced and replacement, unequal.
				case "hashCode":
					return Integer.valueOf(System.identityHashCode(proxy));
				case "equals":
					return Boolean.valueOf(proxy == args[0]);
				default:
					// Any other call is logged and returns null, which only works for void or
					// reference return types.
					calls.add(id + "." + method.getName());
					return null;
			}
		});
	}
	
	@Test
	public void checkTimeoutShutsDownInactiveTimedOutAndReplacedSessions()
	{
		List<String> calls = new ArrayList<String>();
		HTTPStreamerSessions sessions = new HTTPStreamerSessions(null);
		IHTTPStreamerSession live = session("1", true, false, calls);
		IHTTPStreamerSession rejected = session("2", false, false, calls);
		IHTTPStreamerSession expired = session("3", true, true, calls);
		IHTTPStreamerSession replaced = session("4", true, false, calls);
		// Same id as replaced, so two sessions are now added under id 4.
		IHTTPStreamerSession replacement = session("4", true, false, calls);
		sessions.addSession(live);
		sessions.addSession(rejected);
		sessions.addSession(expired);
		sessions.addSession(replaced);
		sessions.addSession(replacement);
		
		// a timed out session is not handed out again even before it is removed
		assertNull(sessions.getSession("3", true));
		// Passing true leaves out the timed-out session, while false still returns it.
		assertSame(expired, sessions.getSession("3", false));
		
		sessions.checkTimeout(System.currentTimeMillis());
		
		assertSame(live, sessions.getSession("1", true));
		assertNull(sessions.getSession("2", false));
		assertNull(sessions.getSession("3", false));
		assertSame(replacement, sessions.getSession("4", true));
		// There are six logged calls: setActive and shutdown for sessions 2 and 3, plus two on id
		// 4, so the live session gets none.
		assertEquals(6, calls.size());
		assertTrue(calls.toString(), calls.containsAll(Arrays.asList("2.setActive", "2.shutdown", "3.setActive", "3.shutdown")));
		// Counted by the id prefix, which both id 4 proxies share, so which of them got the calls
		// is not checked.
		assertEquals(2, calls.stream().filter(call -> call.startsWith("4.")).count());
	}
}
