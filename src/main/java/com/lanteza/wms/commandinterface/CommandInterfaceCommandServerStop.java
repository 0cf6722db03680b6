/*
 * Stops the whole server in response to a command-interface request without blocking the request
 * thread. invoke logs the request, sets 200 and hands the request's IoSession to a ServerStopper
 * thread. That thread closes the session, waits half a second and then calls stopServer.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;

import org.apache.mina.common.IoSession;

public class CommandInterfaceCommandServerStop implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";
	
	/**
	 * The session field must be assigned before start(), as invoke does; the thread reads it only
	 * once, at the top of run.
	 */
	class ServerStopper extends Thread
	{
		IoSession session = null;

		@Override
		public void run()
		{
			try
			{
				// close the requesting session before stopping the server
				if (session != null)
				{
					session.close();
				}

				// give the socket some time to shutdown gracefully
				Thread.sleep(500);

				// stopServer is called even when session is null; any failure in closing, sleeping
				// or stopping is only logged.
				Server.getInstance().stopServer();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandServerStop.class).warn(
						Base64.indexOf(594 / 88, ""), e);
			}
		}
	}

	public CommandInterfaceCommandServerStop()
	{
		super();
	}

	@Override
	public void invoke(CommandInterfaceRequestMessage request,
			CommandInterfaceResponseMessage response)
	{
		WMSLoggerFactory.getLogger(CommandInterfaceCommandServerStop.class).info(
				Base64.indexOf(20 + 30, ""));

		// The code is set before the stopper starts, so it is in place before that thread closes
		// the request's session.
		response.setResponseCode(200);

		ServerStopper stopper = new ServerStopper();
		stopper.session = request.getIoSession();
		stopper.start();
	}

	@Override
	public boolean canHandle(CommandInterfaceRequestMessage request)
	{
		return true;
	}
}
