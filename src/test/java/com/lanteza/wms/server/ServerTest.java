/*
 * Covers three pieces of server start-up. A key that does not decode is refused by Server.decodeSS
 * and leaves MediaStreamBase.sinfo empty. Server.startMonitoring sets the static log notifier and
 * starts the StatsManager singleton. Server.startDocumentationServer returns a running server only
 * when the REST configuration enables it. Static state changed by a test is reset in its finally
 * block.
 */
package com.lanteza.wms.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.TestStubs;
import com.lanteza.wms.logging.LogNotifyCalculateIncremental;
import com.lanteza.wms.rest.restserver.DocumentationRESTServer;
import com.lanteza.wms.rest.restserver.RESTConfig;
import com.lanteza.wms.rest.restserver.RESTServer;
import com.lanteza.wms.stats.IStatsManager;
import com.lanteza.wms.stats.StatsManager;
import com.lanteza.wms.stream.MediaStreamBase;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;

public class ServerTest
{
	@Test
	public void aKeyThatDoesNotDecodeIsRefusedAndNothingIsRecorded()
	{
		// sinfo is static and shared, so it is cleared first; otherwise the emptiness check would
		// also see entries added by earlier tests.
		MediaStreamBase.sinfo.clear();
		assertFalse(Server.decodeSS("ABCDE-FGHIJ-KLMNO-PQRST-UVWXY-0123456789abcdef"));
		assertFalse(Server.decodeSS(""));
		assertTrue(MediaStreamBase.sinfo.isEmpty());
	}

	@Test
	public void aStartedServerRunsTheStatsManagerAndSetsTheLogNotifier()
	{
		// what startServer starts behind the licence check (which no test passes)
		new Server().startMonitoring();
		IStatsManager stats = StatsManager.getInstance();
		try
		{
			// logNotifier is a static field, so the finally block sets it back to null after the
			// test.
			assertTrue(Server.logNotifier instanceof LogNotifyCalculateIncremental);
			// MonitoringConfig's Enable defaults to true: collection is scheduled, and the REST
			// historic statistics find a database manager
			assertTrue(stats.isEnabled());
			assertNotNull(stats.getStatsDatabaseManager());
		}
		finally
		{
			// Stopping the singleton manager keeps its scheduled collection from running on into
			// later tests.
			stats.stopManager();
			Server.logNotifier = null;
		}
	}

	// the RESTInterface values of Server.xml, as RESTServer's two-argument constructor takes them
	static RESTConfig restConfig(final int restPort, final boolean documentation, final int documentationPort)
	{
		// An anonymous subclass with an instance initializer sets the configuration fields
		// directly, so no configuration file is read.
		return new RESTConfig()
		{
			{
				enable = true;
				ipAddress = "127.0.0.1";
				port = restPort;
				documentationServerEnable = documentation;
				documentationServerPort = documentationPort;
			}
		};
	}

	@Test
	public void theDocumentationServerStartsBesideTheRESTServerOnlyWhenEnabled() throws Exception
	{
		// With documentation disabled the result is null. The REST server is never started here,
		// and none of its ports is bound.
		assertNull(Server.startDocumentationServer(new RESTServer("", restConfig(TestStubs.freePort(), false, TestStubs.freePort()))));

		int documentationPort = TestStubs.freePort();
		RESTServer restServer = new RESTServer("", restConfig(TestStubs.freePort(), true, documentationPort));
		restServer.start();
		DocumentationRESTServer documentationServer = Server.startDocumentationServer(restServer);
		try
		{
			// the documentation application answers behind its default digest authentication
			assertNotNull(documentationServer);
			HttpURLConnection connection = (HttpURLConnection)new URL("http://127.0.0.1:" + documentationPort + "/").openConnection();
			connection.setConnectTimeout(2000);
			connection.setReadTimeout(5000);
			// A 401 shows that something is listening on the documentation port and asks for
			// credentials before it serves anything.
			assertEquals(401, connection.getResponseCode());
		}
		finally
		{
			documentationServer.stop();
			restServer.stop();
		}
	}
}
