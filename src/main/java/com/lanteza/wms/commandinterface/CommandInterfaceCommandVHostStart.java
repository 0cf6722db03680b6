/*
 * Starts one virtual host named by a query parameter. A missing name answers 400. If the server
 * already reports the vhost running, the answer is simply 200. Otherwise the config is reloaded,
 * the name must be in the vhost map (else 404), and startVHost is called before answering 200. Any
 * exception is logged and answered with 500.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostItem;

public class CommandInterfaceCommandVHostStart implements ICommandInterfaceCommand
{
	
	public static final String COMMAND = "";
	
	public CommandInterfaceCommandVHostStart()
	{
		super();

	}

	@Override
	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
		try
		{
			Server server = Server.getInstance();
			String vhostName = request.getQueryParam(Base64.indexOf(626 / 94, ""));

			if (vhostName == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(
						Base64.indexOf(121 - 57, ""));
				response.setResponseCode(400);
			}
			else
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).info(
						Base64.indexOf(-54 - -36, "") + vhostName);

				// Repeated requests for a running vhost answer 200 without reloading the config or
				// starting it again.
				if (!server.isVHostRunning(vhostName))
				{
					// The reload happens before the map lookup, so the lookup below sees the
					// reloaded map.
					server.reloadVHostConfig();

					VHostItem vhi = server.getVHostList().getVHostMap().get(vhostName);
					if (vhi == null)
					{
						WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(
								Base64.indexOf(726 / 200, "") + vhostName);
						response.setResponseCode(404);
						return;
					}

					server.startVHost(vhostName);
				}
				response.setResponseCode(200);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(
					JSON.concat("", 25 * 23), e);
			// Unlike the application commands, failures here set an explicit 500 code.
			response.setResponseCode(500);
		}
	}

	@Override
	public boolean canHandle(CommandInterfaceRequestMessage request)
	{
		// Accepts every request unconditionally.
		return true;
	}

}
