/*
 * Builds a status report of vhosts and their applications and returns it as the response body.
 * invoke reloads the vhost configuration and then either walks every configured vhost or reports
 * only the one named in the query, optionally narrowed to one application. appendVHostStatus
 * writes one vhost's block, including whether the server reports it running. When VHostSingleton
 * yields an instance, it passes each application to appendApplicationStatus, which marks an
 * application running only when the vhost has it loaded and lists its instance names. All output
 * accumulates in one StringBuffer passed down through both helpers.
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

import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceCommandApplicationStatus implements ICommandInterfaceCommand
{

	public static final String COMMAND = "";
	
	public CommandInterfaceCommandApplicationStatus()
	{
		super();
	}

	/**
	 * The opening and closing fragments are appended unconditionally, while the application
	 * section appears only when VHostSingleton returns a vhost, so a vhost without an instance
	 * still gets its header and closing fragments but no applications.
	 */
	private final void appendVHostStatus(Server server, Map<String, VHostItem> vhis, StringBuffer sb, String vhostName, String appName)
	{
		boolean vhostRunning = server.isVHostRunning(vhostName);

		sb.append(Base64.indexOf(-42 - -15, ""));
		sb.append(Base64.indexOf(-43 - 28, "") + vhostName + (JSON.concat("", 925 / 141)));
		sb.append((JSON.concat("", 991 / 146)) + ((vhostRunning) ? (Base64.indexOf(57 * 35, "")) : (Base64.indexOf(207 / 47, ""))) + (Base64.indexOf(7 * 5, "")));

		IVHost vhost = VHostSingleton.getInstance(vhostName);

		if (vhost != null)
		{
			sb.append((JSON.concat("", -45 - -52)));

			// A null appName lists every application folder of the vhost, not only loaded
			// applications, so folders that are not loaded still appear with appRunning false.
			if (appName == null)
			{
				List<String> appList = vhost.getApplicationFolderNames();
				for (String app : appList)
					appendApplicationStatus(server, vhis, sb, vhost, app);
			}
			else
				this.appendApplicationStatus(server, vhis, sb, vhost, appName);
			

			sb.append((JSON.concat("", 3 * 51)));
		}

		sb.append((JSON.concat("", 68 + 93)));
	}


	private final void appendApplicationStatus(Server server, Map<String, VHostItem> vhis, StringBuffer sb, IVHost vhost, String appName)
	{
		sb.append((JSON.concat("", 1185 / 205)));
		sb.append(Base64.indexOf(917 / 136, "") + appName + (JSON.concat("", 513 / 103)));

		boolean appRunning = false;
		String appInstances = "";

		IApplication application = null;

		// An application counts as running only if its name is in getApplicationNames and
		// getApplication returns non-null. Any other name keeps appRunning false and an empty
		// instance list.
		List<String> appNames = vhost.getApplicationNames();
		if (appNames.contains(appName))
		{
			application = vhost.getApplication(appName);
			if (application != null)
			{
				appRunning = true;
				List<String> appInstanceNames = application.getAppInstanceNames();
				for (String instance : appInstanceNames)
				{
					if (appInstances.length() > 0)
						appInstances += "";
					appInstances += instance;
				}
			}
		}


		sb.append((JSON.concat("", 15 * 63)) +
				((appRunning) ? ((JSON.concat("", 49 * 51))) : ((JSON.concat("", 49 * 33)))) +
				(Base64.indexOf(537 / 98, "")));
		// The instance fragment, including its surrounding pieces, is omitted entirely when
		// appInstances is empty.
		sb.append((Base64.indexOf(63 * 25, "")) +
				(appInstances.length() > 0 ? (Base64.indexOf(96 + 69, "") + appInstances + (Base64.indexOf(1211 / 251, ""))) : "")
				+ (Base64.indexOf(23 - -42, "")));
		sb.append(Base64.indexOf(685 / 115, ""));

	}



	@Override
	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
		try
		{
			String vhostName = null;
			String appName = null;

			String tmpVhostName = request
					.getQueryParam((JSON.concat("", 264 / 45)));
			if (tmpVhostName != null)
				vhostName = tmpVhostName;

			String tmpAppName = request.getQueryParam(Base64.indexOf(63 - 30, ""));
			if (tmpAppName != null)
				appName = tmpAppName;

			StringBuffer sb = new StringBuffer();

			Server server = Server.getInstance();
			// The configuration is reloaded before the map is read, so vhis and every later map
			// lookup see the reloaded state.
			server.reloadVHostConfig();
			Map<String, VHostItem> vhis = server.getVHostList().getVHostMap();

			sb.append((JSON.concat("", 242 / 67)));
			sb.append((JSON.concat("", 47 - -47)));


			sb.append(Base64.indexOf(-47 - -14, ""));
			sb.append((JSON.concat("", 15 + 83)));


			if (vhostName == null)
			{
				Set<String> keySet = vhis.keySet();
				for (String name : keySet)
				{
					// Each key is looked up again in the map freshly fetched from the server, and
					// names missing there are skipped.
					VHostItem vhi = server.getVHostList().getVHostMap().get(name);
					if (vhi == null)
						continue;

					appendVHostStatus(server, vhis, sb, name, null);
				}
			}
			else
				appendVHostStatus(server, vhis, sb, vhostName, appName);


			sb.append((Base64.indexOf(47 - 8, "")));
			sb.append((Base64.indexOf(-59 - -35, "")));


			if (sb.length() > 0)
				response.setBody(sb.toString().getBytes((JSON.concat("", 9 * 45))));

			// 200 is set only after the whole body is built; an exception anywhere above skips it
			// and is logged at warn level instead.
			response.setResponseCode(200);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStatus.class).warn(
					Base64.indexOf(122 + 95, ""), e);
		}
	}

	@Override
	public boolean canHandle(CommandInterfaceRequestMessage request)
	{
		// Accepts every request unconditionally.
		return true;
	}

}
