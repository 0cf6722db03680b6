package com.lanteza.wms;

import com.lanteza.wms.application.WMSProperties;

import java.lang.reflect.Proxy;
import java.util.List;

// Interface stubs for the tests (java.lang.reflect.Proxy): each call's method name goes into calls (unless null);
// a call is answered from the name/value pairs, else with a default for its return type.
public final class TestStubs
{
	private TestStubs()
	{
	}

	public static <T> T stub(List<String> calls, Class<T> type, Object... answers)
	{
		return type.cast(Proxy.newProxyInstance(TestStubs.class.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) ->
		{
			if (calls != null)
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
}
