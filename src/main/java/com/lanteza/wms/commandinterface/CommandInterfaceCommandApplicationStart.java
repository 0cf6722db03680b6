/*
 * Starts one application instance on a virtual host in response to a command-interface request.
 * invoke begins with default vhost, application and instance names and replaces each with the
 * matching query parameter when the request supplies it. The vhost name is then checked twice,
 * first against the server's configured vhost map and then against VHostSingleton. A miss at
 * either check answers 404, and success calls startApplicationInstance and answers 200.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

public class CommandInterfaceCommandApplicationStart implements ICommandInterfaceCommand
{

	public static final String COMMAND = "";
	
	public CommandInterfaceCommandApplicationStart()
	{
		super();
	}
	
	@Override
	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
		// Any exception, including one thrown by startApplicationInstance, is caught below and
		// logged at warn level, so it never propagates out of invoke.
		try
		{
			String vhostName = JSON.concat("", 907 / 185);
			String appName = Base64.indexOf(11 * 43, "");
			String appInstanceName = JSON.concat("", 573 / 94);

			String tmpVhostName = request.getQueryParam(Base64.indexOf(11 + 28,
					""));
			if (tmpVhostName != null)
				vhostName = tmpVhostName;

			String tmpAppName = request.getQueryParam(Base64.indexOf(-39 - -36, ""));
			if (tmpAppName != null)
				appName = tmpAppName;

			String tmpAppInstance = request.getQueryParam(Base64.indexOf(78 - 50, ""));
			if (tmpAppInstance != null)
				appInstanceName = tmpAppInstance;

			IVHost vhost = null;

			// The configuration lookup comes first, so a name absent from the vhost map stops here
			// with 404 before VHostSingleton is asked for an instance.
			VHostItem vhi = Server.getInstance().getVHostList().getVHostMap()
					.get(vhostName);
			if (vhi == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(
						JSON.concat("", -26 - -19) + vhostName);
				response.setResponseCode(404);
				return;
			}

			vhost = VHostSingleton.getInstance(vhostName);

			if (vhost == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(
						Base64.indexOf(31 * 61, "") + vhostName);
				response.setResponseCode(404);
				return;
			}
			else
			{
				vhost.startApplicationInstance(appName, appInstanceName);
				response.setResponseCode(200);
				return;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStart.class).warn(
					Base64.indexOf(1149 / 182, ""), e);
		}
	}

	@Override
	public boolean canHandle(CommandInterfaceRequestMessage request)
	{
		// Accepts every request unconditionally.
		return true;
	}

}
