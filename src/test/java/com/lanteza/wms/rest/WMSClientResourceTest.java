/*
 * Runs a local Restlet HTTP server guarded by digest authentication. It checks that
 * WMSClientResource answers the challenge with the digest credentials given through
 * WMSClientSecurity. The right password reaches the wrapped handler and its "ok" body, and a wrong
 * one ends with 401. The server is started once before the class's tests and stopped after all of
 * them.
 */
package com.lanteza.wms.rest;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.restlet.Component;
import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.Protocol;
import org.restlet.data.Status;
import org.restlet.ext.crypto.DigestAuthenticator;
import org.restlet.resource.ResourceException;
import org.restlet.security.MapVerifier;

public class WMSClientResourceTest
{
	private static Component component;
	private static String url;

	@BeforeClass
	public static void startServer() throws Exception
	{
		component = new Component();
		// Port 0 lets the system choose a free port, which getActualPort reads once the component
		// has started.
		org.restlet.Server server = component.getServers().add(Protocol.HTTP, 0);
		Context context = component.getContext().createChildContext();
		// Realm "test" and server key "secret"; the MapVerifier below holds the only account,
		// admin with password pass.
		DigestAuthenticator authenticator = new DigestAuthenticator(context, "test", "secret");
		MapVerifier verifier = new MapVerifier();
		verifier.getLocalSecrets().put("admin", "pass".toCharArray());
		authenticator.setWrappedVerifier(verifier);
		// Reached only after authentication succeeds, and answers 200 with the plain text "ok".
		authenticator.setNext(new Restlet()
		{
			@Override
			public void handle(Request request, Response response)
			{
				response.setStatus(Status.SUCCESS_OK);
				response.setEntity("ok", org.restlet.data.MediaType.TEXT_PLAIN);
			}
		});
		component.getDefaultHost().attachDefault(authenticator);
		component.start();
		url = "http://localhost:" + server.getActualPort() + "/x";
	}

	@AfterClass
	public static void stopServer() throws Exception
	{
		component.stop();
	}

	/**
	 * Builds client security with digest switched on, so the resource replies to the server's
	 * challenge instead of sending basic credentials.
	 */
	private static WMSClientSecurity digest(String user, String password)
	{
		WMSClientSecurity security = new WMSClientSecurity();
		security.setDigest(true);
		security.setUsername(user);
		security.setPassword(password);
		return security;
	}

	@Test
	public void digestCallAnswersTheChallengeAndGetsThrough() throws Exception
	{
		WMSClientResource resource = new WMSClientResource(url, digest("admin", "pass"));
		assertEquals("ok", resource.get().getText());
		assertEquals(Status.SUCCESS_OK, resource.getStatus());
	}

	@Test
	public void wrongPasswordEndsUnauthorized()
	{
		WMSClientResource resource = new WMSClientResource(url, digest("admin", "wrong"));
		// get throws on an error status, so the status is read from the resource after the
		// exception is caught.
		try
		{
			resource.get();
		}
		catch (ResourceException e)
		{
			// expected
		}
		assertEquals(Status.CLIENT_ERROR_UNAUTHORIZED, resource.getStatus());
	}
}
