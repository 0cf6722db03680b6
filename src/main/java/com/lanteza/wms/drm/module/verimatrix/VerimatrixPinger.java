/*
 * A background thread that calls the module's ping, then sleeps for interval milliseconds (4000 by
 * default), until doStop is called. setModule and setInterval should be called before start; with
 * no module it only sleeps. Exceptions from ping or sleep are logged and the loop continues.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class VerimatrixPinger extends Thread
{
	protected boolean running = true;
	protected Object lock = new Object();
	protected ModuleDRMVerimatrix module = null;
	protected int interval = 4000;
	
	public VerimatrixPinger()
	{
	}
	
	public void setInterval(int interval)
	{
		this.interval = interval;
	}
	
	public void setModule(ModuleDRMVerimatrix module)
	{
		this.module = module;
	}
	
	public void doStop()
	{
		synchronized(lock)
		{
			running = false;
		}
	}

	public void run()
	{
		while(true)
		{
			try
			{
				if (module!=null)
					module.ping();
				
				Thread.sleep(interval);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(VerimatrixPinger.class).error(Base64.indexOf(-59 - 46, ""), e);
			}
			
			// The stop flag is read only after a ping and a sleep, so a stopped pinger can take up
			// to one full interval to exit.
			synchronized(lock)
			{
				if (!running)
					break;
			}
		}
	}

}
