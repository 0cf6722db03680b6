/*
 * Checks that DebugServer relays a client connection to a configured server address. A one-shot
 * echo server stands in as the target, and a port found by opening and closing a probe socket is
 * where the relay listens. A line sent through the relay must come back with the echo's prefix.
 */
package com.lanteza.wms.debugger;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class DebugServerTest
{
	@Test
	public void relaysAConnectionToTheServerPort() throws Exception
	{
		InetAddress loopback = InetAddress.getLoopbackAddress();
		// The echo thread accepts one connection, reads one line and answers "echo " plus that
		// line.
		final ServerSocket echo = new ServerSocket(0, 5, loopback);
		Thread echoThread = new Thread()
		{
			@Override
			public void run()
			{
				try (Socket s = echo.accept())
				{
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
					OutputStream out = s.getOutputStream();
					out.write(("echo " + in.readLine() + "\n").getBytes("UTF-8"));
					out.flush();
				}
				catch (Exception e)
				{
				}
			}
		};
		echoThread.start();

		int debugPort;
		// The probe is closed at once, leaving its port free for the relay to bind.
		try (ServerSocket probe = new ServerSocket(0, 1, loopback))
		{
			debugPort = probe.getLocalPort();
		}

		DebugServer debugServer = new DebugServer();
		// The relay listens on debugServerIpAddress and debugServerPort and forwards to
		// serverIpAddress and serverPort, which here is the echo server.
		debugServer.getProperties().setProperty("debugServerIpAddress", loopback.getHostAddress());
		debugServer.getProperties().setProperty("debugServerPort", Integer.toString(debugPort));
		debugServer.getProperties().setProperty("serverIpAddress", loopback.getHostAddress());
		debugServer.getProperties().setProperty("serverPort", Integer.toString(echo.getLocalPort()));
		debugServer.start();
		try (Socket client = new Socket(loopback, debugPort))
		{
			// Without a timeout, a relay that forwarded nothing would leave readLine blocked
			// forever.
			client.setSoTimeout(5000);
			client.getOutputStream().write("ping\n".getBytes("UTF-8"));
			client.getOutputStream().flush();
			BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
			assertEquals("echo ping", in.readLine());
		}
		finally
		{
			// Closing echo also ends an accept that is still waiting, and the echo thread's empty
			// catch swallows that; join then waits at most 5 seconds.
			debugServer.stop();
			echo.close();
			echoThread.join(5000);
		}
	}
}
