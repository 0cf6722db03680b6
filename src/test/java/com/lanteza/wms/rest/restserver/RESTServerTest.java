package com.lanteza.wms.rest.restserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanteza.wms.TestStubs;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.vhosts.testplayback.TestPlaybackInfoConfig;
import com.lanteza.wms.server.Server;

import java.io.File;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RESTServerTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	static File writeHome(File home, int port) throws Exception
	{
		File conf = new File(home, "conf");
		conf.mkdirs();
		Files.write(new File(conf, "Server.xml").toPath(), ("<Root><Server><Name>Lanteza Server</Name><RESTInterface>"
				+ "<Enable>true</Enable><IPAddress>127.0.0.1</IPAddress><Port>" + port + "</Port>"
				+ "<AuthenticationMethod>none</AuthenticationMethod><DiagnosticURLEnable>true</DiagnosticURLEnable>"
				+ "<IPWhiteList>127.0.0.1</IPWhiteList></RESTInterface></Server></Root>").getBytes(StandardCharsets.UTF_8));
		Files.write(new File(conf, "VHosts.xml").toPath(), "<Root><VHosts><VHost><Name>_defaultVHost_</Name></VHost></VHosts></Root>".getBytes(StandardCharsets.UTF_8));
		return home;
	}

	@Test
	public void theServerHomeDoesNotEnableTheInterfaceSoAGetFindsNoListener() throws Exception
	{
		int port = TestStubs.freePort();
		File home = writeHome(folder.newFolder("home"), port);
		String basePath = ConfigBase.wowzaBasePath;
		try
		{
			RESTServer server = new RESTServer(home.getPath() + File.separator);
			// Server.xml says Enable true, but ConfigBase.getXMLFilename drops every file name
			// (its check for unresolved variables is a hidden string), so nothing is read
			assertFalse(server.getRESTConfig().isEnable());
			assertNull(server.getRestletApplication());
			server.start();
			try
			{
				HttpURLConnection connection = (HttpURLConnection)new URL("http://127.0.0.1:" + port + "/v2/servers/_defaultServer_").openConnection();
				connection.setConnectTimeout(2000);
				connection.getResponseCode();
				fail("nothing should listen on port " + port);
			}
			catch (ConnectException expected)
			{
			}
		}
		finally
		{
			ConfigBase.wowzaBasePath = basePath;
		}
	}

	// no AuthenticationMethod in the settings: the interface keeps its default, digest
	@Test
	public void withoutAnAuthenticationMethodDigestStaysOn()
	{
		RESTConfig config = new RESTConfig();
		config.loadObject();
		assertTrue(config.isDigestEnabled());
	}

	@Test
	public void withTheInterfaceSettingsHandedInAGetOfAVHostRouteIsStoppedByTheLicenceFilterAndNoRouteIsAttached() throws Exception
	{
		int port = TestStubs.freePort();
		File home = writeHome(folder.newFolder("home"), port);
		String basePath = ConfigBase.wowzaBasePath;
		ConfigBase.wowzaBasePath = home.getPath() + File.separator;
		// the RESTInterface values of Server.xml, as the two-argument constructor takes them
		RESTConfig config = new RESTConfig();
		config.enable = true;
		config.ipAddress = "127.0.0.1";
		config.port = port;
		config.digestEnabled = false;
		config.ipWhiteList = new java.util.ArrayList<String>(java.util.Arrays.asList("127.0.0.1"));
		RESTServer server = new RESTServer(ConfigBase.wowzaBasePath, config);
		server.preloadREST = false;
		try
		{
			server.start();
			// the testPlaybackInfo route of the vhost (TestPlaybackInfoConfig)
			String location = TestPlaybackInfoConfig.class.getAnnotation(WMSConfig.class).restLocation()
					.replace("{serverName}", "_defaultServer_").replace("{vhostName}", "_defaultVHost_");
			HttpURLConnection connection = (HttpURLConnection)new URL("http://127.0.0.1:" + port + location).openConnection();
			connection.setConnectTimeout(2000);
			connection.setReadTimeout(5000);
			// the client is on the white list and no authentication is set, so the 403 comes from
			// APIAuthorizationFilter: WMSRESTAPILicense refuses while the server holds no licence
			assertFalse(Server.getInstance().isRESTAPIAvailable());
			assertEquals(403, connection.getResponseCode());
			// behind the filter: createInboundRoot scans a hidden (empty) package name and joins
			// folder names with a hidden separator, so the first class name it builds does not load
			// and no route, this one included, is attached
			assertEquals(0, server.getRestletApplication().getApiAuthorizedRouter().getRoutes().size());
		}
		finally
		{
			server.stop();
			ConfigBase.wowzaBasePath = basePath;
		}
	}
}
