package com.lanteza.wms.webapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.rest.server.mediacache.MediaCacheSourceConfig;
import com.lanteza.wms.rest.vhosts.applications.pushpublish.PushPublishStreamAppConfig;
import com.lanteza.wms.webapp.application.streamtargets.StreamTargetModel;
import com.lanteza.wms.webapp.mediacache.MediaCacheSourceModel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.catalina.Context;
import org.apache.catalina.Engine;
import org.apache.catalina.Host;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.loader.WebappClassLoader;
import org.apache.catalina.loader.WebappLoader;
import org.apache.catalina.startup.Catalina;
import org.apache.catalina.startup.Embedded;
import org.junit.Test;

/**
 * Runs the web manager (src/main/webapp) in an embedded Tomcat on a free loopback port and
 * requests the logs page through the dispatcher, which forwards to the compiled page mapped in
 * web.xml, then downloads a log file written into the home's logs folder; and runs it as
 * src/main/tomcat/conf/server.xml lays it out, behind the sign-in stand-in.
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
		String cookie;
	}

	/** A request signed in as user (HTTP Basic), or not signed in when user is null. */
	static Reply get(int port, String path, String user) throws Exception
	{
		return send(port, path, user, null, null);
	}

	/** A GET, or a form POST when form is not null, sending the session cookie when it is not null. */
	static Reply send(int port, String path, String user, String cookie, String form) throws Exception
	{
		HttpURLConnection conn = (HttpURLConnection)new URL("http://127.0.0.1:" + port + path).openConnection();
		if (user != null)
			conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":pw-" + user).getBytes("UTF-8")));
		if (cookie != null)
			conn.setRequestProperty("Cookie", cookie);
		if (form != null)
		{
			// Writing a body turns the request into a POST.
			conn.setDoOutput(true);
			conn.getOutputStream().write(form.getBytes("UTF-8"));
		}
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(20000);
		Reply reply = new Reply();
		// The status is read first: for 400 and above, getInputStream throws. The body then comes
		// from the error stream, which can be null.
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
		// Only one Set-Cookie value is kept: the last one the connection saw under that name.
		reply.cookie = conn.getHeaderField("Set-Cookie");
		conn.disconnect();
		return reply;
	}

	static void restore(String name, String value)
	{
		// A null saved value means the property was unset before, so it is cleared rather than
		// set.
		if (value == null)
			System.clearProperty(name);
		else
			System.setProperty(name, value);
	}

	/** A server home with the users file of the sign-in stand-in: user "jo" of group admin and "lee" of group staff. */
	static File home() throws Exception
	{
		File home = Files.createTempDirectory("wmsmanager").toFile();
		new File(home, "conf").mkdirs();
		// Each line is user=password,group.
		Files.write(new File(home, "conf/manager-users.properties").toPath(), "jo=pw-jo,admin\nlee=pw-lee,staff\n".getBytes("UTF-8"));
		return home;
	}

	@Test(timeout = 120000)
	public void logsPageRendersThroughDispatcher() throws Exception
	{
		File home = home();
		new File(home, "logs").mkdirs();
		byte[] logBytes = "#Fields: date\ttime\tx-event\n2024-01-02\t03:04:05\tconnect\n".getBytes("UTF-8");
		Files.write(new File(home, "logs/manager_access.log").toPath(), logBytes);
		// System properties are JVM-wide, so their earlier values are saved here and put back in
		// the finally block.
		String appHome = System.getProperty("com.lanteza.wms.AppHome");
		String configHome = System.getProperty("com.lanteza.wms.ConfigHome");
		System.setProperty("com.lanteza.wms.AppHome", home.getAbsolutePath());
		System.setProperty("com.lanteza.wms.ConfigHome", home.getAbsolutePath());

		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		// Port 0 lets the system pick a free loopback port. The probe is closed so the connector
		// can bind that port.
		ServerSocket probe = new ServerSocket(0, 1, loopback);
		int port = probe.getLocalPort();
		probe.close();

		Embedded tomcat = new Embedded();
		tomcat.setCatalinaHome(home.getAbsolutePath());
		Engine engine = tomcat.createEngine();
		engine.setDefaultHost("localhost");
		Host host = tomcat.createHost("localhost", home.getAbsolutePath());
		// The app is served from the source folder, resolved against the working directory, so
		// this must run from the project root.
		Context context = tomcat.createContext("", new File("src/main/webapp").getAbsolutePath());
		// The test class loader is the parent, so the app sees the test classpath. The loader
		// class is given by name so Tomcat creates it.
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
			// getAvailable is false when the context failed to start.
			assertTrue("context did not start", context.getAvailable());

			// lee is in group staff, not admin.
			Reply page = get(port, "/server/logs/view.htm?logType=access&logMode=historical&logSource=manager", "lee");
			assertEquals(200, page.status);
			assertTrue(page.body.contains("document.title = \"Server Logs\""));
			assertTrue(page.body.contains("<form id=\"serverLogsForm\""));
			// The user is not of group admin, so the page's sec:authorize check leaves out the log
			// controls.
			assertTrue(page.body.contains("Administrator rights are required to view the logs."));
			assertFalse(page.body.contains("<li id=\"serverEngineTab\""));

			// The compiled pages sit under /WEB-INF, which the container never serves to a request
			// by path: they are reached only as views of the controllers.
			Reply direct = get(port, "/WEB-INF/jsp/server/logs/index.jsp", "lee");
			assertEquals(404, direct.status);

			// The page's download link for a manager log: the controller zips the file from
			// <home>/logs, one entry named after the file holding its bytes. (getlog.jsdata cannot
			// show the lines: it reads another folder and fails on DateEncodedLogFile's date pattern.)
			Reply download = get(port, "/server/logs/download?logType=access&logName=manager_access.log&logSource=manager", "lee");
			assertEquals(200, download.status);
			assertTrue(download.disposition.contains("filename=\"manager_access.log\""));
			ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(download.bytes));
			ZipEntry entry = zip.getNextEntry();
			assertEquals("manager_access.log", entry.getName());
			// readAllBytes reads only to the end of the current entry.
			assertArrayEquals(logBytes, zip.readAllBytes());
			// The zip holds exactly one entry.
			assertNull(zip.getNextEntry());
			zip.close();
		}
		finally
		{
			// Stopping and restoring in finally means a failed check does not leave the server
			// running or the properties changed.
			tomcat.stop();
			restore("com.lanteza.wms.AppHome", appHome);
			restore("com.lanteza.wms.ConfigHome", configHome);
		}
	}

	/**
	 * The manager as server.xml lays it out (context /enginemanager; a free port instead of 8088):
	 * the logs page refuses a request without sign-in and shows its log controls to a user of
	 * group admin; the stream-target list and view pages open and say that their REST calls
	 * failed (the REST URLs are hidden strings), and so does the answer to an edit POST.
	 */
	@Test(timeout = 120000)
	public void signInAndStreamTargetPagesAsServerXmlLaysOut() throws Exception
	{
		File home = home();
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		ServerSocket probe = new ServerSocket(0, 1, loopback);
		int port = probe.getLocalPort();
		probe.close();
		// src/main/tomcat serves as both catalina.base and catalina.home, resolved against the
		// working directory.
		File base = new File("src/main/tomcat").getAbsoluteFile();
		String xml = new String(Files.readAllBytes(new File(base, "conf/server.xml").toPath()), "UTF-8");
		File config = new File(home, "server.xml");
		// Only the exact text port="8088" is replaced; if server.xml writes the port any other
		// way, the connector keeps its own port.
		Files.write(config.toPath(), xml.replace("port=\"8088\"", "port=\"" + port + "\"").getBytes("UTF-8"));

		// Catalina reads these properties, so they must be set before load.
		String[] names = { "com.lanteza.wms.AppHome", "com.lanteza.wms.ConfigHome", "catalina.base", "catalina.home" };
		String[] values = { home.getPath(), home.getPath(), base.getPath(), base.getPath() };
		String[] saved = new String[names.length];
		for (int i = 0; i < names.length; i++)
		{
			saved[i] = System.getProperty(names[i]);
			System.setProperty(names[i], values[i]);
		}
		// Saved so they can be put back afterwards, since starting the server may redirect
		// standard output and error.
		PrintStream out = System.out, err = System.err;
		Catalina catalina = new Catalina();
		catalina.setConfig(config.getPath());
		catalina.setUseNaming(false);
		// No shutdown hook: the server is stopped in the finally block, not at JVM exit.
		catalina.setUseShutdownHook(false);
		// Loading before starting builds the context, so its loader can be swapped before the
		// context starts.
		catalina.load();
		// The service, host and context names must match server.xml.
		Context context = (Context)catalina.getServer().findService("Manager").getContainer().findChild("localhost").findChild("/enginemanager");
		WebappLoader loader = new WebappLoader(getClass().getClassLoader());
		loader.setLoaderClass(KeepReferencesClassLoader.class.getName());
		context.setLoader(loader);
		catalina.start();
		try
		{
			String logs = "/enginemanager/server/logs/view.htm?logType=error&logMode=historical&logSource=manager";
			// Without credentials the request is refused with 401 before the page runs.
			assertEquals(401, get(port, logs, null).status);
			Reply page = get(port, logs, "jo");
			assertEquals(200, page.status);
			assertTrue(page.body.contains("<li id=\"serverEngineTab\""));

			Reply list = get(port, "/enginemanager/applications/live/streamtargets/view.htm?vhost=_defaultVHost_&appName=live", "jo");
			assertEquals(200, list.status);
			assertTrue(list.body.contains("The application's settings could not be read from the server (REST call failed)."));

			Reply view = get(port, "/enginemanager/applications/live/streamtarget/view.htm?vhost=_defaultVHost_&appName=live&streamTargetName=t1", "jo");
			assertEquals(200, view.status);
			assertTrue(view.body.contains("The stream target could not be read from the server (REST call failed)."));
			assertTrue(view.body.contains("<div id=\"HelpBasic\""));

			// An edit POST with the form's CSRF token in the same session: the REST PUT fails, and
			// the page says so.
			String st = "/enginemanager/applications/live/streamtarget/edit.htm";
			// The edit form is fetched first for its CSRF token and session cookie; the token
			// belongs to that session, so the POST sends the cookie back.
			Reply edit = get(port, st + "?vhost=_defaultVHost_&appName=live&streamTargetName=t1", "jo");
			Matcher token = Pattern.compile("name=\"_csrf\" value=\"([^\"]+)\"").matcher(edit.body);
			assertTrue(token.find());
			// Only the name=value part of the cookie is sent back, without attributes such as
			// Path.
			Reply save = send(port, st, "jo", edit.cookie.split(";")[0], "vhost=_defaultVHost_&uiAppName=live&appType=live&streamTargetName=t1"
					+ "&sourceStreamName=myStream&shoutcastHost=127.0.0.1&shoutcastPort=8000&adaptiveGroups=&_csrf=" + token.group(1));
			assertEquals(200, save.status);
			assertTrue(save.body.contains("<p class=\"alert alert-danger\">The server did not carry out the request</p>"));
		}
		finally
		{
			catalina.stop();
			System.setOut(out);
			System.setErr(err);
			for (int i = 0; i < names.length; i++)
				restore(names[i], saved[i]);
		}
	}

	/**
	 * A shoutcast target's stored meta format shows as the text that was saved, also where that
	 * text is itself valid Base64.
	 */
	@Test
	public void streamTargetShowsStoredShoutcastMetaFormat() throws Exception
	{
		PushPublishStreamAppConfig config = new PushPublishStreamAppConfig("_defaultVHost_", "live", "t1");
		config.setProfile("shoutcast2");
		// The stored value is the Base64 form of "Now Playing", and the model shows the decoded
		// text.
		config.setShoutcastMetaName(Base64.getEncoder().encodeToString("Now Playing".getBytes("UTF-8")));
		StreamTargetModel model = new StreamTargetModel(config);
		assertTrue(model.setUIData());
		assertEquals("Now Playing", model.getShoutcastMetaFormat());
	}

	/**
	 * An HTTP media cache source saved with a plain http: base path drops the SSL reader factory
	 * that it was stored with.
	 */
	@Test
	public void mediaCacheHttpSourceSavedWithoutSSLReaderFactory() throws Exception
	{
		final MediaCacheSourceConfig stored = new MediaCacheSourceConfig("origin");
		stored.setType("http");
		stored.setBasePath("https://origin.example/");
		stored.setHttpReaderFactoryClass("com.lanteza.wms.mediacache.impl.MediaCacheItemHTTPSSLReaderFactory");
		// loadRESTObjects is overridden to hand over the stored config instead of making a REST
		// call. commitUIData then writes into that same object.
		MediaCacheSourceModel model = new MediaCacheSourceModel("origin")
		{
			@Override
			public boolean loadRESTObjects()
			{
				sourceConfig = stored;
				return true;
			}
		};
		model.loadUIData();
		// Switches the base path to plain http.
		model.setBasePath("http://origin.example/");
		assertTrue(model.commitUIData());
		// The factory is cleared to an empty string, not null.
		assertEquals("", stored.getHttpReaderFactoryClass());
	}
}
