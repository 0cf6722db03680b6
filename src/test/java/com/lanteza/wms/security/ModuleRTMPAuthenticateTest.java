package com.lanteza.wms.security;

import static org.junit.Assert.assertTrue;

import com.lanteza.wms.TestStubs;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.lang.reflect.Field;

import org.junit.Test;

public class ModuleRTMPAuthenticateTest
{
	@Test
	public void aClientWithoutASecureTokenResponseIsRefusedPlayInsteadOfThrowing() throws Exception
	{
		// a secure token key as onAppStart reads it from the application's properties (its name is hidden)
		ModuleRTMPAuthenticate module = new ModuleRTMPAuthenticate();
		Field key = ModuleRTMPAuthenticate.class.getDeclaredField("secureTokenKey");
		key.setAccessible(true);
		key.set(module, "key");

		// a client that connected through the username/password path, which stores no token flag
		Client client = new Client(TestStubs.stub(null, IVHost.class, "getThreadPool", new ThreadPool(null, "testClient")), 1);
		module.play(client, null, new AMFDataList());

		assertTrue(client.isShutdownClient());
	}
}
