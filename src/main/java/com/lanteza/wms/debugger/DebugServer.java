package com.lanteza.wms.debugger;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.DebuggerUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Debugging relay run beside the server (Bootstrap startDebugger): it listens on its own port
 * and passes each connection through to the server's port, logging each connection and the
 * bytes each side sends, so a client's traffic can be watched by pointing the client at this
 * port. Its settings are the properties of conf/Debugger.xml under the config home:
 * debugServerIpAddress / debugServerPort (where it listens, default 127.0.0.1:1936) and
 * serverIpAddress / serverPort (where it relays to, default 127.0.0.1:1935).
 */
public class DebugServer
{
	public static final String CONFIG_FILE = "Debugger.xml";

	private WMSProperties properties = new WMSProperties();
	private ServerSocket serverSocket = null;

	public static DebugServer startServer() throws IOException
	{
		DebugServer debugServer = new DebugServer();

		File configFile = new File(Bootstrap.getServerHome(Bootstrap.CONFIGHOME) + File.separator + "conf" + File.separator + CONFIG_FILE);
		// With no config file, every setting keeps its default.
		if (configFile.exists())
			DebuggerUtils.loadConfigFile(debugServer, configFile);

		debugServer.start();
		return debugServer;
	}

	public WMSProperties getProperties()
	{
		return this.properties;
	}

	public synchronized void start() throws IOException
	{
		String ipAddress = properties.getPropertyStr("debugServerIpAddress", "127.0.0.1");
		int port = properties.getPropertyInt("debugServerPort", 1936);
		final String targetIpAddress = properties.getPropertyStr("serverIpAddress", "127.0.0.1");
		final int targetPort = properties.getPropertyInt("serverPort", 1935);

		// Backlog of 50. The default address is loopback, so only local clients can reach it
		// unless configured otherwise.
		final ServerSocket listener = new ServerSocket(port, 50, InetAddress.getByName(ipAddress));
		// Kept for stop: closing it makes accept throw, which ends the accept loop.
		this.serverSocket = listener;
		WMSLoggerFactory.getLogger(DebugServer.class).info("DebugServer: listening on " + listener.getLocalSocketAddress() + ", relaying to " + targetIpAddress + ":" + targetPort);

		// not a daemon: after startServer returns, this thread keeps the debugger process running
		Thread acceptThread = new Thread("DebugServer")
		{
			@Override
			public void run()
			{
				while (!listener.isClosed())
				{
					try
					{
						// The target connection is opened on the accept thread, so a slow target
						// delays the next accept.
						relay(listener.accept(), targetIpAddress, targetPort);
					}
					catch (IOException e)
					{
						// After stop the accept failure is expected and not logged.
						if (!listener.isClosed())
							WMSLoggerFactory.getLogger(DebugServer.class).error("DebugServer: accept: " + e.toString());
					}
				}
			}
		};
		acceptThread.start();
	}

	public synchronized void stop()
	{
		if (this.serverSocket == null)
			return;

		try
		{
			this.serverSocket.close();
		}
		catch (IOException e)
		{
		}
		// Cleared so a second stop does nothing.
		this.serverSocket = null;
	}

	private void relay(Socket client, String targetIpAddress, int targetPort)
	{
		String id = String.valueOf(client.getRemoteSocketAddress());
		Socket server = null;
		try
		{
			server = new Socket(targetIpAddress, targetPort);
		}
		catch (IOException e)
		{
			WMSLoggerFactory.getLogger(DebugServer.class).error("DebugServer: " + id + ": cannot reach " + targetIpAddress + ":" + targetPort + ": " + e.toString());
			// The accepted client is closed when the target cannot be reached, so it is not left
			// hanging.
			closeQuietly(client);
			return;
		}

		WMSLoggerFactory.getLogger(DebugServer.class).info("DebugServer: " + id + ": connected to " + server.getRemoteSocketAddress());
		pump(client, server, id + " client->server");
		pump(server, client, id + " server->client");
	}

	/**
	 * Copies what one side sends to the other on its own thread. When either side closes or
	 * fails, both sockets are closed, which also ends the pump of the other direction.
	 */
	private void pump(final Socket from, final Socket to, final String name)
	{
		Thread thread = new Thread("DebugServer " + name)
		{
			@Override
			public void run()
			{
				long total = 0;
				try
				{
					InputStream in = from.getInputStream();
					OutputStream out = to.getOutputStream();
					byte[] buffer = new byte[8192];
					int len;
					// read returns -1 at end of stream, which ends the copy.
					while ((len = in.read(buffer)) >= 0)
					{
						out.write(buffer, 0, len);
						// Flushed after each chunk so the relay holds no bytes back.
						out.flush();
						total += len;
						WMSLoggerFactory.getLogger(DebugServer.class).debug("DebugServer: " + name + ": " + len + " bytes");
					}
				}
				catch (IOException e)
				{
				}
				finally
				{
					closeQuietly(from);
					closeQuietly(to);
				}
				// total counts only bytes already written to the other side.
				WMSLoggerFactory.getLogger(DebugServer.class).info("DebugServer: " + name + ": closed after " + total + " bytes");
			}
		};
		// Daemon, so open relays never keep the JVM alive; only the accept thread does.
		thread.setDaemon(true);
		thread.start();
	}

	private static void closeQuietly(Socket socket)
	{
		try
		{
			socket.close();
		}
		catch (IOException e)
		{
		}
	}
}
