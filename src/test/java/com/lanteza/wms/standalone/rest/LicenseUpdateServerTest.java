package com.lanteza.wms.standalone.rest;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.restlet.engine.Engine;
import org.restlet.engine.connector.ConnectorHelper;

public class LicenseUpdateServerTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void theEnableFlagIsNotFoundInServerXmlSoNoServerIsBuilt() throws Exception
	{
		File conf = folder.newFolder("home", "conf");
		Files.write(new File(conf, "Server.xml").toPath(), ("<Root><Server><LicenseUpdateServer><Enable>true</Enable></LicenseUpdateServer>"
				+ "<RESTInterface><Enable>true</Enable><IPAddress>127.0.0.1</IPAddress></RESTInterface></Server></Root>").getBytes(StandardCharsets.UTF_8));
		String configHome = System.getProperty("com.lanteza.wms.ConfigHome");
		System.setProperty("com.lanteza.wms.ConfigHome", conf.getParent());
		List<ConnectorHelper<org.restlet.Server>> servers = Engine.getInstance().getRegisteredServers();
		List<ConnectorHelper<org.restlet.Server>> saved = new ArrayList<ConnectorHelper<org.restlet.Server>>(servers);
		servers.clear();
		try
		{
			LicenseUpdateServer.start();
			// the xpath of the enable flag is a hidden string: it reads as false, so
			// RESTLicenseUpdateServer, which registers its HTTP connectors first, is never built
			assertTrue(servers.isEmpty());
		}
		finally
		{
			servers.clear();
			servers.addAll(saved);
			if (configHome == null)
				System.clearProperty("com.lanteza.wms.ConfigHome");
			else
				System.setProperty("com.lanteza.wms.ConfigHome", configHome);
		}
	}
}
