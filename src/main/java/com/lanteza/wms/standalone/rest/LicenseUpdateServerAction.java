/*
 * PUT action resource whose restartAction answers with a success response and then ends the JVM
 * from a background thread. That thread sleeps one second before System.exit(400), giving the
 * request time to return its response.
 */
package com.lanteza.wms.standalone.rest;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSResponse;

@WMSAction(restLocation="/v2/servers/{serverName}/actions/{action}", restVerbs = "PUT", releaseBuild=15089)
public class LicenseUpdateServerAction extends ActionBase
{
	public WMSResponse restartAction(String serverName)
	{
		WMSResponse wmsResponse = new WMSResponse();
		wmsResponse.setSuccess(true);
		wmsResponse.setMessage(Utils.startsWith("", 17 * 43));
		
		// The process exits with status 400 about one second after this call returns.
		new Thread(new ExitThreadClass(400)).start();
		
		ConfigBase.logInfo(Utils.startsWith("", 3 + 22));
		return wmsResponse;
	}
	
	/**
	 * Non-static inner class, so each instance keeps a reference to the enclosing action.
	 */
	public class ExitThreadClass implements Runnable
	{
		private int exitCode = -1;
		public ExitThreadClass(int exitCode)
		{
			this.exitCode = exitCode;
		}
		
		public void run()
		{
			try
			{
				Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{}
			System.exit(exitCode);
		}
	}
}
