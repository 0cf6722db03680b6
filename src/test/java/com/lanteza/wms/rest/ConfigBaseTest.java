package com.lanteza.wms.rest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanteza.wms.rest.server.ServerConfig;

import java.io.File;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Preference;
import org.restlet.data.Status;
import org.restlet.representation.StringRepresentation;
import org.w3c.dom.Document;

public class ConfigBaseTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// the save step a PUT of /v2/servers/{serverName} ends in, started behind the licence filter
	// (which refuses a PUT just as it refuses the GET in RESTServerTest) on a copy of the shipped Server.xml
	@Test
	public void aPutOfTheNameIsStoppedReadingTheFileButUpdatesTheNameInTheDocument() throws Exception
	{
		// The shipped Server.xml is found under the "server.home" system property, or under the
		// relative folder "server" when the property is unset.
		File shipped = new File(System.getProperty("server.home", "server"), "conf/Server.xml");
		// The test works on a copy in a temporary folder, so the shipped file is never written.
		File file = new File(folder.newFolder("conf"), "Server.xml");
		Files.copy(shipped.toPath(), file.toPath());
		// The bytes are kept so the test can show the failed save left the file unchanged byte for
		// byte.
		byte[] before = Files.readAllBytes(file.toPath());

		ServerConfig config = new ServerConfig();
		config.setName("Changed Server");
		// Only fields added to the save list are written, and here that is just the name.
		config.addToSaveFieldList("name");

		// ConfigBase.getDocumentFromFile reads the file with a hidden charset name: nothing is written
		assertFalse(config.saveObjectToFile(file.getPath()).isSuccess());
		assertArrayEquals(before, Files.readAllBytes(file.toPath()));

		// the step after the read: the field's XPath (a plain literal) sets the one field only
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
		assertTrue(config.updateXML(doc));
		XPath xpath = XPathFactory.newInstance().newXPath();
		assertEquals("Changed Server", xpath.evaluate("/Root/Server/Name", doc));
		// The port and address are untouched because they are not on the save list.
		assertEquals("8083", xpath.evaluate("/Root/Server/CommandInterface/HostPort/Port", doc));
		assertEquals("127.0.0.1", xpath.evaluate("/Root/Server/CommandInterface/HostPort/IpAddress", doc));
	}

	// a save checks the constraints first: without the command interface address nothing is written
	@Test
	public void aSaveWithoutTheRequiredAddressIsRefusedByValidation() throws Exception
	{
		ServerConfig config = new ServerConfig();
		config.setName("Changed Server");
		try
		{
			config.saveObject();
			fail("saved without an address");
		}
		catch (ConfigBase.ConfigBaseException e)
		{
			// Exactly one error is reported, under the field name ipAddress: the name is set, the
			// address is not.
			assertEquals(1, e.errors.size());
			assertTrue(e.errors.containsKey("ipAddress"));
		}
	}

	// the same PUT handed to the resource as the router would after a passed licence check
	@Test
	public void aPutHandedToTheServerResourceStopsReadingThePathVariables() throws Exception
	{
		File home = folder.newFolder("home");
		File file = new File(new File(home, "conf"), "Server.xml");
		file.getParentFile().mkdirs();
		Files.copy(new File(System.getProperty("server.home", "server"), "conf/Server.xml").toPath(), file.toPath());
		byte[] before = Files.readAllBytes(file.toPath());
		// wowzaBasePath is static, so it is saved here and restored in finally to keep other tests
		// on the original path.
		String basePath = ConfigBase.wowzaBasePath;
		ConfigBase.wowzaBasePath = home.getPath() + File.separator;
		try
		{
			Request request = new Request(Method.PUT, "http://127.0.0.1:8087/v2/servers/_defaultServer_",
					new StringRepresentation("{\"name\":\"Changed Server\"}", MediaType.APPLICATION_JSON));
			// The request accepts JSON, so the resource answers in JSON.
			request.getClientInfo().getAcceptedMediaTypes().add(new Preference<MediaType>(MediaType.APPLICATION_JSON));
			// The path variable is set by hand, as the router would set it from the route
			// template.
			request.getAttributes().put("serverName", "_defaultServer_");
			Response response = new Response(request);
			ServerConfig resource = new ServerConfig();
			// The resource gets a fresh context and is run directly, with no router or filter in
			// front.
			resource.init(new Context(), request, response);
			resource.handle();
			// ConfigBase.getObject -> fillStringKeyMapFromUri: the path separator and the {variable}
			// marks are hidden strings, so a template part of one character is cut to a negative length
			assertEquals(Status.SERVER_ERROR_INTERNAL, response.getStatus());
			assertArrayEquals(before, Files.readAllBytes(file.toPath()));
		}
		finally
		{
			ConfigBase.wowzaBasePath = basePath;
		}
	}
}
