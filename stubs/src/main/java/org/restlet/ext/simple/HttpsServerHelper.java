/*
 * Stand-in for org.restlet.ext.simple.HttpsServerHelper (the Restlet Simple extension is not
 * served by Maven Central): the HTTPS server connector hands on to the Jetty connector of
 * org.restlet.ext.jetty.
 */
package org.restlet.ext.simple;

import org.restlet.Server;

/**
 * Runs on Jetty in this stub, unlike Restlet's own helper, which uses the Simple server.
 */
public class HttpsServerHelper extends org.restlet.ext.jetty.HttpsServerHelper
{
	public HttpsServerHelper(Server server)
	{
		super(server);
	}
}
