package com.lanteza.wms.rest.restserver;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.vhosts.testplayback.TestPlaybackInfoConfig;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TestPlaybackInfoRouteTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void theRouteIsNotAttachedByThePackageScanAndAGetIsStoppedByTheLicenceFilter() throws Exception
	{
		int port = RESTServerTest.freePort();
		File home = RESTServerTest.writeHome(folder.newFolder("home"), port);
		String basePath = ConfigBase.wowzaBasePath;
		ConfigBase.wowzaBasePath = home.getPath() + File.separator;
		RESTConfig config = new RESTConfig();
		config.enable = true;
		config.ipAddress = "127.0.0.1";
		config.port = port;
		config.digestEnabled = false;
		config.ipWhiteList = new ArrayList<String>(Arrays.asList("127.0.0.1"));
		RESTServer server = new RESTServer(ConfigBase.wowzaBasePath, config);
		server.preloadREST = false;
		try
		{
			server.start();
			String location = TestPlaybackInfoConfig.class.getAnnotation(WMSConfig.class).restLocation()
					.replace("{serverName}", "_defaultServer_").replace("{vhostName}", "_defaultVHost_");
			HttpURLConnection connection = (HttpURLConnection)new URL("http://127.0.0.1:" + port + location).openConnection();
			connection.setConnectTimeout(2000);
			connection.setReadTimeout(5000);
			// APIAuthorizationFilter stands before the routes: WMSRESTAPILicense refuses while the
			// server holds no licence
			assertEquals(403, connection.getResponseCode());
			// createInboundRoot scans a hidden (empty) package name and joins folder names with a
			// hidden separator, so the first class name it builds does not load and no route,
			// this one included, is attached
			assertEquals(0, server.getRestletApplication().getApiAuthorizedRouter().getRoutes().size());
		}
		finally
		{
			server.stop();
			ConfigBase.wowzaBasePath = basePath;
		}
	}
}
