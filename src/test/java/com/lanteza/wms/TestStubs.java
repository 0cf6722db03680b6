package com.lanteza.wms;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.util.List;

// Interface stubs for the tests (java.lang.reflect.Proxy): each call's method name goes into calls (unless null);
// a call is answered from the name/value pairs, else with a default for its return type. Also a free port, and a
// virtual host's stream types that record the names asked for.
public final class TestStubs
{
	private TestStubs()
	{
	}

	/**
	 * Answers are name/value pairs matched by method name only, whatever the arguments. The first
	 * match wins, and an odd count fails once its last name is called.
	 */
	public static <T> T stub(List<String> calls, Class<T> type, Object... answers)
	{
		return type.cast(Proxy.newProxyInstance(TestStubs.class.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) ->
		{
			if (calls != null)
				calls.add(method.getName());
			for (int i = 0; i < answers.length; i += 2)
				if (answers[i].equals(method.getName()))
					return answers[i + 1];
			// Other primitive return types, such as double, need an answer, because null cannot be
			// unboxed to them.
			Class<?> r = method.getReturnType();
			// Each call gets a fresh, empty WMSProperties.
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

	/**
	 * The socket is closed before returning, so the port is only known to be free at the moment of
	 * the call.
	 */
	public static int freePort() throws IOException
	{
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	public static StreamList streamTypes(List<String> asked)
	{
		return new StreamList()
		{
			// Records every requested name in order, repeats included, then answers as the plain
			// StreamList does.
			public StreamItem getStreamDef(String name)
			{
				asked.add(name);
				return super.getStreamDef(name);
			}
		};
	}
}
