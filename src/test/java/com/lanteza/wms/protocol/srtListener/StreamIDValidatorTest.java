/*
 * Checks StreamIDValidator against a proxy IVHost that knows only the application "live" and
 * reports it as not loaded. validate returns 0 or a REJECT_ code and writes the action and the
 * transcoder flag into the one-element arrays passed in. The cases cover both access-control ids
 * beginning "#!::" and plain application/stream ids.
 */
package com.lanteza.wms.protocol.srtListener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lanteza.wms.vhost.IVHost;

import java.lang.reflect.Proxy;

import org.junit.Test;

public class StreamIDValidatorTest
{
	// a virtual host with the application "live", none of it loaded
	private static StreamIDValidator validator()
	{
		IVHost vhost = (IVHost)Proxy.newProxyInstance(StreamIDValidatorTest.class.getClassLoader(), new Class<?>[] {IVHost.class},
			(proxy, method, args) -> {
				if (method.getName().equals("applicationExists"))
					return "live".equals(args[0]);
				if (method.getName().equals("isApplicationLoaded"))
					return false;
				// Any other IVHost method called on the proxy returns null.
				return null;
			});
		return new StreamIDValidator(vhost);
	}

	@Test
	public void accessControlPublishAndPlainRequest()
	{
		String[] action = new String[1];
		// The flag starts as true so the test can show that a publish clears it.
		boolean[] transcoder = new boolean[] {true};
		assertEquals(0, validator().validate("#!::m=publish,r=live/_definst_/myStream,u=user", action, transcoder));
		assertEquals("publish", action[0]);
		assertFalse(transcoder[0]);

		assertEquals(0, validator().validate("live/myStream", action, transcoder));
		// A plain id without a mode key is taken as a request.
		assertEquals("request", action[0]);
	}

	@Test
	public void rejections()
	{
		String[] action = new String[1];
		boolean[] transcoder = new boolean[1];
		// "vod" is not an application the host knows.
		assertEquals(StreamIDValidator.REJECT_NOT_FOUND, validator().validate("#!::r=vod/myStream", action, transcoder));
		assertEquals(StreamIDValidator.REJECT_BAD_MODE, validator().validate("#!::r=live/myStream,m=bidirectional", action, transcoder));
		// A missing resource key and a bare application with no stream name both count as bad
		// requests.
		assertEquals(StreamIDValidator.REJECT_BAD_REQUEST, validator().validate("#!::m=publish", action, transcoder));
		assertEquals(StreamIDValidator.REJECT_BAD_REQUEST, validator().validate("live", action, transcoder));
		// None of the rejections writes an action into the array.
		assertEquals(null, action[0]);
	}
}
