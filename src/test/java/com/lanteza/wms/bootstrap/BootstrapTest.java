/*
 * Runs Bootstrap.main with one command name per test. A server home is chosen through two system
 * properties, and what the command prints is caught by swapping System.out. Most tests use the
 * server home folder, while others build a temporary home with conf and lib folders and write only
 * the config files that command reads. The start command ends its JVM, so that test runs it as a
 * child process and reads its exit code. The stop test stands in for the server's command
 * interface with a loopback socket and checks the signed request it receives.
 */
package com.lanteza.wms.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class BootstrapTest
{
	/**
	 * The home comes from the server.home property and falls back to a folder named server, made
	 * absolute so it does not depend on the working directory.
	 */
	static final String SERVER_HOME = new File(System.getProperty("server.home", "server")).getAbsolutePath();

	ByteArrayOutputStream out = new ByteArrayOutputStream();
	/**
	 * Both values are captured when the test object is built, so restore can put them back after
	 * each test.
	 */
	PrintStream savedOut = System.out;
	ClassLoader savedLoader = Thread.currentThread().getContextClassLoader();

	@Before
	public void captureOutput()
	{
		// Autoflush makes each println reach the buffer at once, so output() sees it without an
		// explicit flush.
		System.setOut(new PrintStream(out, true));
	}

	@After
	public void restore()
	{
		System.setOut(savedOut);
		Thread.currentThread().setContextClassLoader(savedLoader);
		// Clearing both home properties keeps one test's home from leaking into the next.
		System.clearProperty("com.lanteza.wms.AppHome");
		System.clearProperty("com.lanteza.wms.ConfigHome");
	}

	String output()
	{
		// The tail test's thread may be writing while the main thread reads, so the read holds the
		// stream's own monitor.
		synchronized (out)
		{
			return out.toString();
		}
	}

	/**
	 * Config and app home are the same folder, so a test's files sit under home/conf.
	 */
	void useHome(String home)
	{
		System.setProperty("com.lanteza.wms.AppHome", home);
		System.setProperty("com.lanteza.wms.ConfigHome", home);
	}

	static File newHome() throws Exception
	{
		File home = Files.createTempDirectory("home").toFile();
		new File(home, "conf").mkdirs();
		new File(home, "lib").mkdirs();
		return home;
	}

	static void write(File file, String text) throws Exception
	{
		// Opened in append mode, so a later write adds to the log after the lines already there
		// instead of replacing them.
		FileWriter w = new FileWriter(file, true);
		w.write(text);
		w.close();
	}

	@Test
	public void outputTuningCommandLinePrintsTheOptionsOfTuneXml()
	{
		useHome(SERVER_HOME);
		Bootstrap.main(new String[] { "outputTuningCommandLine" });
		assertEquals("-Xmx1200M -XX:+UseG1GC -server -Djava.net.preferIPv4Stack=true"
			+ " --add-exports=java.xml/com.sun.org.apache.xpath.internal.jaxp=ALL-UNNAMED --add-exports=java.xml/com.sun.org.apache.xml.internal.serialize=ALL-UNNAMED"
			+ " --add-exports=java.base/sun.security.x509=ALL-UNNAMED --add-exports=java.base/sun.security.tools.keytool=ALL-UNNAMED"
			+ " --add-exports=java.base/sun.reflect.generics.reflectiveObjects=ALL-UNNAMED", output().trim());
	}

	@Test
	public void tailLogFilePrintsOnlyTheLinesAppendedToTheLog4jFile() throws Exception
	{
		File home = newHome();
		Files.copy(new File(SERVER_HOME, "conf/log4j.properties").toPath(), new File(home, "conf/log4j.properties").toPath());
		File log = new File(home, "logs/server.log");
		log.getParentFile().mkdirs();
		write(log, "old line\n");
		useHome(home.getPath());

		// tailLogFile keeps running, so it runs on a daemon thread that cannot keep the JVM alive
		// after the test.
		Thread tail = new Thread(() -> Bootstrap.main(new String[] { "tailLogFile" }));
		tail.setDaemon(true);
		tail.start();
		// One 5-second deadline is shared by both waits below, so a hung tail fails the asserts
		// instead of hanging the build.
		long end = System.currentTimeMillis() + 5000;
		while (!output().contains("Tailing log file") && System.currentTimeMillis() < end)
			Thread.sleep(50);
		// These lines are written only after the tail has started, so "old line" is already behind
		// it; "partial" has no newline and so is not a finished line to print.
		write(log, "new line 1\nnew line 2\npartial");
		while (!output().contains("new line 2") && System.currentTimeMillis() < end)
			Thread.sleep(50);

		String text = output();
		assertTrue(text, text.contains("Tailing log file: " + log.getPath()));
		assertTrue(text, text.contains("new line 1\nnew line 2\n"));
		assertFalse(text, text.contains("old line"));
		assertFalse(text, text.contains("partial"));
	}

	@Test
	public void runJUnitSaysThatNoRunnerClassIsThere()
	{
		useHome(SERVER_HOME);
		Bootstrap.main(new String[] { "runJUnit" });
		assertTrue(output(), output().contains("' cannot be found. No JUnit tests run."));
	}

	@Test
	public void startRunsTheServerAsFarAsTheLicenceCheckAndRefuses() throws Exception
	{
		// Server.start() ends the JVM when it refuses, so the command runs in a process of its own.
		ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Dcom.lanteza.wms.AppHome=" + SERVER_HOME, "-Dcom.lanteza.wms.ConfigHome=" + SERVER_HOME,
				"-cp", System.getProperty("java.class.path"), Bootstrap.class.getName(), "start");
		pb.redirectErrorStream(true);
		Process p = pb.start();
		String text = new String(p.getInputStream().readAllBytes(), "UTF-8");
		// waitFor returns false if the child is still running after 60 seconds.
		assertTrue(p.waitFor(60, java.util.concurrent.TimeUnit.SECONDS));
		// 10 is the server's "no valid licence" exit (the log line saying so goes through the
		// logger, whose layout pattern is a hidden string)
		assertEquals(text, 10, p.exitValue());
		assertFalse(text, text.contains("Error starting"));
	}

	@Test
	public void stopSendsTheSignedServerStopCommandToTheCommandInterface() throws Exception
	{
		// Port 0 lets the system choose a free loopback port, and backlog 1 holds the single
		// connection the stop command makes.
		ServerSocket commandInterface = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
		File home = newHome();
		write(new File(home, "conf/Server.xml"), "<Root><Server><CommandInterface><HostPort><IpAddress>127.0.0.1</IpAddress><Port>"
				+ commandInterface.getLocalPort() + "</Port></HostPort></CommandInterface></Server></Root>");
		write(new File(home, "conf/VHosts.xml"), "<Root><VHosts/></Root>");
		// The line starting with # is a comment, and admin-guid-1 is the value that ends the
		// signed string checked below.
		write(new File(home, "conf/Admin.guid"), "# admin\nadmin-guid-1\n");
		useHome(home.getPath());

		Bootstrap.main(new String[] { "stop" });
		// main has already returned, so the stop connection has been waiting in the backlog until
		// this accept.
		Socket sock = commandInterface.accept();
		BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream(), "UTF-8"));
		String requestLine = in.readLine();
		Map headers = new HashMap();
		// Headers end at the first empty line; each is split at its first colon and the value is
		// trimmed.
		for (String line = in.readLine(); line != null && line.length() > 0; line = in.readLine())
			headers.put(line.substring(0, line.indexOf(':')), line.substring(line.indexOf(':') + 1).trim());
		sock.close();
		commandInterface.close();

		assertEquals("GET /ws-admin/current/server?action=serverstop HTTP/1.1", requestLine);
		assertEquals("0", headers.get("Content-Length"));
		// The signed text is the request method, path, protocol, Date header, content length and
		// admin GUID, joined by newlines. Its MD5 digest in hex must end the Authorization header
		// after a space.
		String signed = "GET\n/ws-admin/current/server?action=serverstop\nHTTP/1.1\n" + headers.get("Date") + "\n0\nadmin-guid-1";
		String signature = Bootstrap.encodeHexString(MessageDigest.getInstance("MD5").digest(signed.getBytes("UTF-8")));
		assertTrue((String)headers.get("Authorization"), ((String)headers.get("Authorization")).endsWith(" " + signature));
	}

	@Test
	public void vhostConfigDirWithTwoPlaceholdersFindsTheApplicationsFolder() throws Exception
	{
		File home = newHome();
		new File(home, "vhost/applications").mkdirs();
		write(new File(home, "conf/Server.xml"), "<Root><Server/></Root>");
		write(new File(home, "conf/VHosts.xml"), "<Root><VHosts><VHost><Name>v</Name>"
				+ "<ConfigDir>${com.lanteza.wms.AppHome}/${test.vhost.dir}</ConfigDir></VHost></VHosts></Root>");
		useHome(home.getPath());
		// Sets the second placeholder in ConfigDir, so the path only resolves to home/vhost if
		// both placeholders are expanded.
		System.setProperty("test.vhost.dir", "vhost");
		try
		{
			Bootstrap.main(new String[] { "runJUnit" });
		}
		finally
		{
			// restore does not clear this property, so it is cleared here even when main throws.
			System.clearProperty("test.vhost.dir");
		}
		assertFalse(output(), output().contains("applications folder missing"));
	}

	@Test
	public void expandEnvironmentVariablesFillsEachPlaceholderAndKeepsUnknownOnes()
	{
		Map vars = new HashMap();
		vars.put("a", "xx");
		vars.put("b", "/long/value");
		// ${a} becomes xx, ${missing} has no entry and is kept as written, and ${b} becomes
		// /long/value right after it.
		assertEquals("xx/${missing}/long/value", Bootstrap.expandEnvironmentVariables("${a}/${missing}${b}", vars));
	}
}
