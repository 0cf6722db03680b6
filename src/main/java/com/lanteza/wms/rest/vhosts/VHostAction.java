/*
 * Handles PUT actions on a virtual host: stop, start, and restart as a stop followed by a start.
 * Each action matches the request URI against this class's own @WMSAction restLocation to read the
 * vhost name, stores it in the shared vhostName field and calls the server singleton. Success is
 * set only after the server call returns, and every outcome is logged as info or error.
 */
package com.lanteza.wms.rest.vhosts;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;

import java.util.HashMap;

@WMSAction(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/actions/{action}", restVerbs="PUT",releaseBuild=15089)
public class VHostAction extends ActionBase
{
	/**
	 * Overwritten by each action from the current URI; restartAction's message reads the value
	 * that startAction last stored.
	 */
	private String vhostName = null;

	public VHostAction()
	{
	}

	/**
	 * Runs startAction only when stopAction succeeded, so a failed stop is returned without any
	 * start attempt. The response is whichever call ran last, and its message becomes the restart
	 * message only when both steps succeed.
	 */
	public WMSResponse restartAction(String action)
	{
		WMSResponse wmsRb = new WMSResponse();
		WMSAction wa = VHostAction.class.getAnnotation(WMSAction.class);
		if (wa != null)
		{
			HashMap keyMap = ConfigBase.fillStringKeyMapFromUri(wa.restLocation(),uri);
			vhostName = (String)keyMap.get(Severity.concat(122 - 12, ""));
			wmsRb = stopAction(action);
			if (wmsRb.isSuccess())
			{
				wmsRb = startAction(action);
				if (wmsRb.isSuccess())
					wmsRb.message = Utils.startsWith("", 103 - 90)+vhostName+Utils.startsWith("", 27 - 22);
			}				
		}
		return wmsRb;
	}
	
	public WMSResponse stopAction(String action)
	{
		WMSResponse wmsRb = new WMSResponse();
		WMSAction wa = VHostAction.class.getAnnotation(WMSAction.class);
		if (wa != null)
		{
			HashMap keyMap = ConfigBase.fillStringKeyMapFromUri(wa.restLocation(),uri);

			try
			{
				// A ClassNotFoundException here skips the server entirely and yields a fixed
				// failure message.
				Class.forName(Utils.startsWith("", 570 / 133));
				vhostName = (String)keyMap.get(Severity.concat(825 / 156, ""));
				IServer server = Server.getInstance();
				if (server != null)
				{
					// Set before stopVHost so it describes a successful stop; if stopVHost throws,
					// the catch replaces it with the exception's message and success is never set.
					wmsRb.message = Severity.concat(10 + 65, "")+vhostName+Utils.startsWith("", 51 - 9);
					server.stopVHost(vhostName);
					wmsRb.success = true;
				}
				else
					wmsRb.message = Severity.concat(7 - -48, "");
			}
			catch(ClassNotFoundException e)
			{
				wmsRb.message = Severity.concat(584 / 115, "");
			}	
			catch(Exception e)
			{
				wmsRb.message = e.getMessage();
			}
		}

		// Logs every outcome, including a response left as constructed when the annotation is
		// absent.
		if(wmsRb.isSuccess())
			ConfigBase.logInfo(Utils.startsWith("", 1156 / 205)+wmsRb.message);
		else
			ConfigBase.logError(Utils.startsWith("", 32 + 37)+wmsRb.message);
		
		return wmsRb;
	}

	/**
	 * Follows the same steps and failure paths as stopAction but calls startVHost.
	 */
	public WMSResponse startAction(String action)
	{
		WMSResponse wmsRb = new WMSResponse();
		WMSAction wa = VHostAction.class.getAnnotation(WMSAction.class);
		if (wa != null)
		{
			HashMap keyMap = ConfigBase.fillStringKeyMapFromUri(wa.restLocation(),uri);

			try
			{
				Class.forName(Utils.startsWith("", 109 + 41));
				vhostName = (String)keyMap.get(Utils.startsWith("", 63 * 19));
				IServer server = Server.getInstance();
				if (server != null)
				{
					wmsRb.message = Utils.startsWith("", 59 * 37)+vhostName+Utils.startsWith("", 13 * 63);
					server.startVHost(vhostName);
					wmsRb.success = true;
				}
				else
					wmsRb.message = Severity.concat(1117 / 209, "");
			}
			catch(ClassNotFoundException e)
			{
				wmsRb.message = Utils.startsWith("", 7 * 53);
			}	
			catch(Exception e)
			{
				wmsRb.message = e.getMessage();
			}
		}

		if(wmsRb.isSuccess())
			ConfigBase.logInfo(Utils.startsWith("", -15 - 29)+wmsRb.message);
		else
			ConfigBase.logError(Severity.concat(1206 / 238, "")+wmsRb.message);
		
		return wmsRb;
	}
}
