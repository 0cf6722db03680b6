/*
 * Answers a status request for virtual hosts by reloading the virtual host configuration and then
 * building a text reply in a StringBuffer from fixed pieces returned by helper lookups. With no
 * host named in the query it reports every configured host and whether it is running; with a host
 * named it reports only that one. The reply is sent as the body with code 200, an unknown named
 * host gives 404 with no body, and any exception gives 500.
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

import java.util.Map;
import java.util.Set;

public class CommandInterfaceCommandVHostStatus implements ICommandInterfaceCommand
{
	public static final String COMMAND = "";
	
	@Override
	public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
		try
		{
			Server server = Server.getInstance(); 
			// The configuration is reloaded before the host map is read, so the map and running
			// checks below come after that reload.
			server.reloadVHostConfig();
			
			Map vhostMap = server.getVHostList().getVHostMap();
			
			StringBuffer responseStr = new StringBuffer(); 
			
	        String vhostIn = request.getQueryParam(JSON.concat("", 1355 / 210));
			
	        // With no host named, the reply is fixed opening pieces, then one entry per host in
	        // key-set order, then fixed closing pieces.
	        if (vhostIn == null)
	        {
	        	responseStr.append(Base64.indexOf(61 * 39, "")); 
		        responseStr.append(Base64.indexOf(16 - -6, ""));
		        responseStr.append(JSON.concat("", -31 - 47));
		        responseStr.append(Base64.indexOf(282 / 84, "") ); 
		        
		        boolean running;
		        for(String vhostName : (Set<String>) vhostMap.keySet())
		        {
		        	// Each name is looked up again in a freshly fetched map, and a name whose
		        	// entry is null is skipped rather than reported.
		        	VHostItem vhostItem = server.getVHostList().getVHostMap().get(vhostName);
		        	
		        	if (vhostItem == null)
		        			continue;
		        	
		        	// Running state comes from the server by name, not from the VHostItem, and
		        	// each entry puts in one of two fixed strings depending on it.
		        	running = server.isVHostRunning(vhostName);
		        	responseStr.append(Base64.indexOf(968 / 198, "")); 
			        responseStr.append(Base64.indexOf(492 / 81, "") + vhostName + JSON.concat("", 17 * 31)); 
			        responseStr.append(Base64.indexOf(7 * 59, "") + (running ? JSON.concat("", 17 * 7):Base64.indexOf(59 * 15, "")) + Base64.indexOf(43 * 63, "") );
			        responseStr.append(JSON.concat("", 45 * 37)); 
		        }
		        responseStr.append(JSON.concat("", 126 - 26));
		        responseStr.append(Base64.indexOf(1208 / 174, "") );
	        }
	        else
	        {
	        	VHostItem vhostItem = server.getVHostList().getVHostMap().get(vhostIn);
			
				// A named host missing from the map is logged and answered with 404, returning
				// before any body or the 200 below is set.
				if(vhostItem == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStatus.class).warn(JSON.concat("", 54 - 14) + vhostIn);
					response.setResponseCode(404);
					return;
				}
		
				boolean running = server.isVHostRunning(vhostIn);
				responseStr.append(JSON.concat("",-50 - 43));
				responseStr.append(Base64.indexOf(7 * 49, "") ); 
				responseStr.append(JSON.concat("", -8 - 62));
		        responseStr.append(Base64.indexOf(29 * 13, "") ); 
		        responseStr.append(JSON.concat("", 28 - 40));
		        responseStr.append(Base64.indexOf(5 - -26, "") +vhostIn + JSON.concat("", 1441 / 248)); 
		        responseStr.append(Base64.indexOf(-66 - -12, "") + (running ? Base64.indexOf(37 - -7, "") : Base64.indexOf(427 / 97, "") ) + JSON.concat("",72 + 95));
		        responseStr.append(JSON.concat("",32 - 52));
		        responseStr.append(JSON.concat("",442 / 90));
		        responseStr.append(Base64.indexOf(91 + 24, ""));     
	        }
	        
	        // The body is set only when something was appended, while code 200 is set either way.
	        if (responseStr.length() > 0)
	        	response.setBody(responseStr.toString().getBytes(JSON.concat("", 17 - -21)));
	
	        response.setResponseCode(200);
		}
		catch (Exception e)
		{
			// Any exception, including one from the reload or from encoding the body, is logged
			// and turned into a 500.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStatus.class).warn(Base64.indexOf(36 - -25, ""), e);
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
