package com.lanteza.wms.webapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.catalina.Context;
import org.apache.catalina.Engine;
import org.apache.catalina.Host;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.loader.WebappClassLoader;
import org.apache.catalina.loader.WebappLoader;
import org.apache.catalina.startup.Embedded;
import org.junit.Test;

/**
 * Runs the web manager (001_org/src/main/webapp) in an embedded Tomcat on a free loopback port and
 * requests the logs page through the dispatcher, which forwards to the compiled page mapped in
 * web.xml, then downloads a log file written into the home's logs folder.
 */
public class ManagerContainerTest
{
	/**
	 * On stop, Tomcat 6 always clears the threads' ThreadLocal maps by reflection into
	 * java.lang.Thread, which Java 17 refuses without --add-opens java.base/java.lang; the web app
	 * has no classes of its own to release.
	 */
	public static class KeepReferencesClassLoader extends WebappClassLoader
	{
		public KeepReferencesClassLoader(ClassLoader parent)
		{
			super(parent);
		}

		@Override
		protected void clearReferences()
		{
		}
	}

	static class Reply
	{
		int status;
		String body;
		byte[] bytes;
		String disposition;
	}

	static Reply get(int port, String path) throws Exception
	{
		HttpURLConnection conn = (HttpURLConnection)new URL("http://127.0.0.1:" + port + path).openConnection();
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(20000);
		Reply reply = new Reply();
		reply.status = conn.getResponseCode();
		InputStream in = reply.status < 400 ? conn.getInputStream() : conn.getErrorStream();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		if (in != null)
		{
			byte[] b = new byte[8192];
			int n;
			while ((n = in.read(b)) > 0)
				buf.write(b, 0, n);
			in.close();
		}
		reply.body = buf.toString("UTF-8");
		reply.bytes = buf.toByteArray();
		reply.disposition = conn.getHeaderField("Content-Disposition");
		conn.disconnect();
		return reply;
	}

	static void restore(String name, String value)
	{
		if (value == null)
			System.clearProperty(name);
		else
			System.setProperty(name, value);
	}

	@Test(timeout = 120000)
	public void logsPageRendersThroughDispatcher() throws Exception
	{
		File home = Files.createTempDirectory("wmsmanager").toFile();
		new File(home, "logs").mkdirs();
		byte[] logBytes = "#Fields: date\ttime\tx-event\n2024-01-02\t03:04:05\tconnect\n".getBytes("UTF-8");
		Files.write(new File(home, "logs/manager_access.log").toPath(), logBytes);
		String appHome = System.getProperty("com.lanteza.wms.AppHome");
		String configHome = System.getProperty("com.lanteza.wms.ConfigHome");
		System.setProperty("com.lanteza.wms.AppHome", home.getAbsolutePath());
		System.setProperty("com.lanteza.wms.ConfigHome", home.getAbsolutePath());

		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		ServerSocket probe = new ServerSocket(0, 1, loopback);
		int port = probe.getLocalPort();
		probe.close();

		Embedded tomcat = new Embedded();
		tomcat.setCatalinaHome(home.getAbsolutePath());
		Engine engine = tomcat.createEngine();
		engine.setDefaultHost("localhost");
		Host host = tomcat.createHost("localhost", home.getAbsolutePath());
		Context context = tomcat.createContext("", new File("001_org/src/main/webapp").getAbsolutePath());
		WebappLoader loader = new WebappLoader(getClass().getClassLoader());
		loader.setLoaderClass(KeepReferencesClassLoader.class.getName());
		context.setLoader(loader);
		host.addChild(context);
		engine.addChild(host);
		tomcat.addEngine(engine);
		Connector connector = tomcat.createConnector(loopback, port, false);
		tomcat.addConnector(connector);
		tomcat.start();
		try
		{
			assertTrue("context did not start", context.getAvailable());

			Reply page = get(port, "/server/logs/view.htm?logType=access&logMode=historical&logSource=manager");
			assertEquals(200, page.status);
			assertTrue(page.body.contains("document.title = \"Server Logs\""));
			assertTrue(page.body.contains("<form id=\"serverLogsForm\""));
			// No user is signed in, so the page's sec:authorize check shows the notice instead of
			// the log controls.
			assertTrue(page.body.contains("Administrator rights are required to view the logs."));

			// The compiled pages sit under /WEB-INF, which the container never serves to a request
			// by path: they are reached only as views of the controllers.
			Reply direct = get(port, "/WEB-INF/jsp/server/logs/index.jsp");
			assertEquals(404, direct.status);

			// The page's download link for a manager log: the controller zips the file from
			// <home>/logs, one entry named after the file holding its bytes. (getlog.jsdata cannot
			// show the lines: it reads another folder and fails on DateEncodedLogFile's date pattern.)
			Reply download = get(port, "/server/logs/download?logType=access&logName=manager_access.log&logSource=manager");
			assertEquals(200, download.status);
			assertTrue(download.disposition.contains("filename=\"manager_access.log\""));
			ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(download.bytes));
			ZipEntry entry = zip.getNextEntry();
			assertEquals("manager_access.log", entry.getName());
			assertArrayEquals(logBytes, zip.readAllBytes());
			assertNull(zip.getNextEntry());
			zip.close();
		}
		finally
		{
			tomcat.stop();
			restore("com.lanteza.wms.AppHome", appHome);
			restore("com.lanteza.wms.ConfigHome", configHome);
		}
	}
}
