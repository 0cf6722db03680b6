package com.lanteza.wms.drm.module.ezdrm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.util.ModuleUtils;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ModuleDRMEZDRMTest
{
	@Test
	public void theModuleFromTheModulesListIsNeverMadeAndItsKeyRequestWorksOnItsOwn() throws Exception
	{
		// the key server: a loopback HTTP server answering the key document
		final List<String> queries = new ArrayList<String>();
		// Port 0 picks a free port, and backlog 0 leaves the default.
		HttpServer keyServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		keyServer.createContext("/key", exchange ->
		{
			// The raw query is kept so the encoding of user name and password can be checked.
			queries.add(exchange.getRequestURI().getRawQuery());
			byte[] body = ("<KeyResponse><ContentKey>AAECAwQFBgcICQoLDA0ODw==</ContentKey><KeyId>01234567-89ab-cdef-0123-456789abcdef</KeyId>"
					+ "<KeyChecksum>AQIDBAUGBwg=</KeyChecksum><LicenseURL>http://127.0.0.1/license</LicenseURL></KeyResponse>").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		keyServer.start();
		try
		{
			final ModuleFunctions modFunctions = new ModuleFunctions();
			IApplicationInstance appInstance = (IApplicationInstance)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IApplicationInstance.class}, (proxy, method, args) ->
			{
				// The module list is reached through getModFunctions. Every other String getter
				// answers empty and the rest answer null.
				if (method.getName().equals("getModFunctions"))
					return modFunctions;
				if (method.getReturnType() == String.class)
					return "";
				return null;
			});

			// as the application's Modules list joins it (ApplicationUtils.loadModules -> ModuleUtils.addModuleToApp)
			Object instance = ModuleUtils.addModuleToApp(appInstance, "drm", ModuleDRMEZDRM.class.getName());

			// the stop: the event method names (ModuleFunctions.SPECIALFUNCTIONS) are hidden, so onAppStart & co.
			// are not taken as event methods and no module instance is made
			assertFalse(modFunctions.isSpecial("onAppStart"));
			assertFalse(modFunctions.isSpecial("onHTTPSmoothStreamingPlayReadyCreateLive"));
			assertNull(instance);

			// the app-start and the live PlayReady key event reach no module: the key info stays empty, no key request
			modFunctions.onAppStart(appInstance);
			PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
			modFunctions.onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, "myStream", keyInfo);
			assertNull(keyInfo.getKeyId());
			// The key server was never asked.
			assertEquals(0, queries.size());

			// had a name matched, the module's constructor would refuse it: the server licence check fails,
			// and the message of its LicensingException is made from a hidden (empty) number
			try
			{
				new ModuleDRMEZDRM();
				fail();
			}
			catch (NumberFormatException e)
			{
				assertEquals("Zero length BigInteger", e.getMessage());
			}

			// what getPlayReadyLicense asks the key server works on its own against the loopback server
			String serviceUrl = "http://127.0.0.1:" + keyServer.getAddress().getPort() + "/key";
			// Sends the credentials as query parameters and parses the four fields of the key
			// document into the response.
			EZDRMKeyResponse response = EZDRMUtils.keyRequest(serviceUrl, "user 1", "p&ss", 2000);
			// Form encoding turns the space into + and & into %26, so the password cannot split
			// into two parameters.
			assertEquals("username=user+1&password=p%26ss", queries.get(0));
			assertEquals("AAECAwQFBgcICQoLDA0ODw==", response.contentKey);
			assertEquals("01234567-89ab-cdef-0123-456789abcdef", response.keyId);
			assertEquals("AQIDBAUGBwg=", response.keyChecksum);
			assertEquals("http://127.0.0.1/license", response.licenseURL);
		}
		finally
		{
			// Stops at once, without waiting for any exchange to finish.
			keyServer.stop(0);
		}
	}
}
