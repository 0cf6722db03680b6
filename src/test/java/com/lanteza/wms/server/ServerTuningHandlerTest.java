/*
 * Tuning with a valid transport thread count ("12") and a handler count that is null or not a
 * number changes only the transport pool size. The handler pool keeps 20, both for the server and
 * for a virtual host.
 */
package com.lanteza.wms.server;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.vhost.VHost;

import org.junit.Test;

public class ServerTuningHandlerTest
{
	@Test
	public void aHandlerThreadCountThatIsMissingOrNotANumberKeepsTheHandlerPoolsOwnSize()
	{
		ServerTuningHandler tuningHandler = new ServerTuningHandler();

		Server server = new Server();
		server.setCoreTransportPoolSize(10);
		server.setCoreHandlerPoolSize(20);
		// A null handler count must leave the handler pool size alone.
		tuningHandler.tuneServerThreadPools(server, "12", null);
		assertEquals(12, server.getCoreTransportPoolSize());
		assertEquals(20, server.getCoreHandlerPoolSize());

		VHost vhost = new VHost("_defaultVHost_");
		vhost.setCoreTransportPoolSize(10);
		vhost.setCoreHandlerPoolSize(20);
		// "many" does not parse as a number, so the handler pool size of 20 must stay.
		tuningHandler.tuneVHostThreadPools(vhost, "12", "many");
		assertEquals(12, vhost.getCoreTransportPoolSize());
		assertEquals(20, vhost.getCoreHandlerPoolSize());
	}
}
