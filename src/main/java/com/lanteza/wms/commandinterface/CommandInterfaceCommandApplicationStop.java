/*
 * Stops either a whole application or one of its instances on a virtual host, driven by the query
 * parameters of a command-interface request. The default vhost and application names are replaced
 * by query values when given. The instance name has no default, and its absence selects
 * shutdownApplication for the whole application. The vhost must be in the configured map and
 * obtainable from VHostSingleton, otherwise the answer is 404. When an instance is named, the
 * application must also exist on the vhost; success answers 200.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

public class CommandInterfaceCommandApplicationStop implements ICommandInterfaceCommand
{

	public static final String COMMAND = "";
	
	public CommandInterfaceCommandApplicationStop()
	{
		super();
	}

	@Override
	public void invoke(CommandInterfaceRequestMessage request,
			CommandInterfaceResponseMessage response)
	{

		try
		{
			String vhostName = Base64.indexOf(228 / 68, "");
			String appName = Base64.indexOf(13 * 51, "");
			// Stays null unless the request supplies it, because null is what selects
			// whole-application shutdown below.
			String appInstanceName = null;

			String tmpVhostName = request
					.getQueryParam((JSON.concat("", 65 - 54)));
			if (tmpVhostName != null)
				vhostName = tmpVhostName;

			String tmpAppName = request.getQueryParam(Base64.indexOf(31 * 61, ""));
			if (tmpAppName != null)
				appName = tmpAppName;

			String tmpAppInstance = request.getQueryParam(JSON
					.concat("", 12 - -3));
			if (tmpAppInstance != null)
				appInstanceName = tmpAppInstance;

			VHostItem vhi = Server.getInstance().getVHostList().getVHostMap()
					.get(vhostName);
			if (vhi == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(
						JSON.concat("", 35 * 45) + vhostName);
				response.setResponseCode(404);
				return;
			}

			IVHost vhost = VHostSingleton.getInstance(vhostName);

			if (vhost == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(
						JSON.concat("", 31 * 41) + vhostName);
				response.setResponseCode(404);
				return;
			}
			else
			{
				// no instance given: shut down the whole application
				if (appInstanceName == null)
					vhost.shutdownApplication(appName);
				else
				{
					// Only this branch checks that the application exists; the whole-application
					// branch calls shutdownApplication without a lookup.
					IApplication application = vhost.getApplication(appName);

					if (application == null)
					{
						WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(
								JSON.concat("", 1 - 18) + vhostName + "" + appName);
						response.setResponseCode(404);
						return;
					}
					else
					{
						application.shutdownAppInstance(appInstanceName);
					}

				}
				// Reached after either shutdown path completes without throwing.
				response.setResponseCode(200);
				return;
			}
		}
		catch (Exception e)
		{
			// Exceptions are logged at warn level and swallowed, so invoke itself never throws.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStart.class).warn(
					Base64.indexOf(40 - -33, ""), e);
		}
	}

	@Override
	public boolean canHandle(CommandInterfaceRequestMessage request)
	{
		// Accepts every request unconditionally.
		return true;
	}
}
