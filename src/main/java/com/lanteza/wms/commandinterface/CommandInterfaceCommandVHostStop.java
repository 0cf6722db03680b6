/*
 * Stops one virtual host named by a query parameter. A missing name gives 400, and a running host
 * with no entry in the host map gives 404. A host that is not running is left alone and still
 * answered with 200, and any exception gives 500.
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

public class CommandInterfaceCommandVHostStop implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";
	
	@Override
	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
		try
		{
			Server server = Server.getInstance();

	        String vhostIn = request.getQueryParam(Base64.indexOf(1381 / 226, ""));
	        
	        // Without a name nothing is stopped, and the request is logged and rejected with 400.
	        if (vhostIn == null)
	        {
	        	WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(Base64.indexOf(7 * 37, ""));
	        	response.setResponseCode(400);
	        	return;
	        }       

	        WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).info(JSON.concat("", 72 + 64) + vhostIn);
	        // The map is consulted only for a running host, so a stopped or unknown name skips the
	        // stop and falls through to 200.
	        if (server.isVHostRunning(vhostIn))
				{
					
					VHostItem vhostItem = server.getVHostList().getVHostMap().get(vhostIn);
					
					if(vhostItem == null)
					{
						WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(JSON.concat("", 1338 / 218) + vhostIn);
						response.setResponseCode(404);
						return;
					}
					server.stopVHost(vhostIn);
				}
              
              response.setResponseCode(200);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(Base64.indexOf(5 * 43, ""), e);
			response.setResponseCode(500);
		}
	}

	@Override
	public boolean canHandle(CommandInterfaceRequestMessage request)
	{
		// Every request is accepted, so invoke is never filtered by this check.
		return true;
	}

}
