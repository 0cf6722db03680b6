/*
 * Stand-in for org.restlet.ext.simple.HttpServerHelper (the Restlet Simple extension is not
 * served by Maven Central): the HTTP server connector hands on to the Jetty connector of
 * org.restlet.ext.jetty.
 */
package org.restlet.ext.simple;

import org.restlet.Server;

/**
 * Runs on Jetty in this stub, unlike Restlet's own helper, which uses the Simple server.
 */
public class HttpServerHelper extends org.restlet.ext.jetty.HttpServerHelper
{
	public HttpServerHelper(Server server)
	{
		super(server);
	}
}
