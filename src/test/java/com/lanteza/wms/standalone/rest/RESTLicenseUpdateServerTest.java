/*
 * Starts RESTLicenseUpdateServer on a free local port with digest authentication off. It checks
 * that the licence filter answers 403 both to the status resource and to a PUT of a made-up
 * licence key, and that the licence file is left byte for byte unchanged. The test changes the
 * static base path and Restlet's list of registered server connectors, so it restores both in its
 * finally block.
 */
package com.lanteza.wms.standalone.rest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.restserver.RESTConfig;
import com.lanteza.wms.server.Server;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.restlet.engine.Engine;
import org.restlet.engine.connector.ConnectorHelper;

public class RESTLicenseUpdateServerTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Short connect and read timeouts make a dead server fail the test instead of hanging it.
	 */
	static HttpURLConnection open(int port, String path, String method) throws Exception
	{
		HttpURLConnection connection = (HttpURLConnection)new URL("http://127.0.0.1:" + port + path).openConnection();
		connection.setRequestMethod(method);
		connection.setConnectTimeout(2000);
		connection.setReadTimeout(5000);
		return connection;
	}

	// the server as LicenseUpdateServer would build it, with the RESTInterface settings handed in
	// (LicenseUpdateServer.start reads the enable flag of Server.xml through a hidden XPath, so it builds none)
	@Test
	public void itListensButTheLicenceFilterRefusesTheStatusResourceAndAMadeUpKey() throws Exception
	{
		// The port is found by opening and closing a socket bound to port 0, then reused for the
		// REST server.
		ServerSocket socket = new ServerSocket(0);
		final int freePort = socket.getLocalPort();
		socket.close();
		// the licence resource writes the file at the base path (ServerLicensesConfig.getFilename)
		File licenseFile = folder.newFile("Server.license");
		// Known contents, so the final comparison can tell whether anything was written.
		byte[] before = "# licence keys\n".getBytes(StandardCharsets.UTF_8);
		Files.write(licenseFile.toPath(), before);
		String basePath = ConfigBase.wowzaBasePath;
		// The licence resource writes to the file at this static base path, so the temporary file
		// is set here and the old path is restored at the end.
		ConfigBase.wowzaBasePath = licenseFile.getPath();
		List<ConnectorHelper<org.restlet.Server>> servers = Engine.getInstance().getRegisteredServers();
		// The registered-servers list is the Engine's own list, and starting a server can change
		// it. A copy is kept so the exact list can be put back.
		List<ConnectorHelper<org.restlet.Server>> saved = new ArrayList<ConnectorHelper<org.restlet.Server>>(servers);
		RESTConfig config = new RESTConfig()
		{
			{
				enable = true;
				ipAddress = "127.0.0.1";
				port = freePort;
				digestEnabled = false;
			}
		};
		RESTLicenseUpdateServer server = new RESTLicenseUpdateServer(ConfigBase.wowzaBasePath, config);
		try
		{
			server.start();
			// no authentication is set: the 403 comes from APIAuthorizationFilter (WMSRESTAPILicense)
			assertFalse(Server.getInstance().isRESTAPIAvailable());
			assertEquals(403, open(freePort, "/restinfo", "GET").getResponseCode());

			HttpURLConnection put = open(freePort, "/v2/servers/_defaultServer_/licenses", "PUT");
			put.setDoOutput(true);
			put.setRequestProperty("Content-Type", "application/json");
			put.setRequestProperty("Accept", "application/json");
			OutputStream out = put.getOutputStream();
			out.write("{\"licenseList\":[\"EDGE4-ABCDE-FGHIJ-KLMNO-PQRST\"]}".getBytes(StandardCharsets.UTF_8));
			out.close();
			assertEquals(403, put.getResponseCode());
			// Comparing bytes with the original proves the refused PUT did not touch the licence
			// file.
			assertArrayEquals(before, Files.readAllBytes(licenseFile.toPath()));
		}
		finally
		{
			server.stop();
			servers.clear();
			servers.addAll(saved);
			ConfigBase.wowzaBasePath = basePath;
		}
	}
}
