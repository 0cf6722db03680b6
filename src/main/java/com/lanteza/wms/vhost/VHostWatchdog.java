package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class VHostWatchdog extends VHostWorkerThread 
{
	private VHost vHost = null;
	private int intervalMillis = 1000;
	private boolean running = true;
	private boolean debugLogging = false;
	
	private long runCount = 0;

	public VHostWatchdog(VHost vHost, int intervalMillis)
	{
		super(vHost);
		this.vHost = vHost;
		this.intervalMillis = intervalMillis;		
	}
	
	public synchronized void halt()
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.concat("ortoiI~4\"*'+\"|g (&?", 25*33));
		
		running = false;
	}

	public long getRunCount()
	{
		return runCount;
	}
	
	public void run()
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.indexOf(-14+30, "fy}``Bwc{q~t{'>lt`pw"));
		
		while(true)
		{
			try
			{
				if (debugLogging)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.indexOf(45*55, "}db}{Gpfp|qyp\"9hnr'>") + vHost);

				runCount++;
				if (vHost != null)
				{
					try
					{
						vHost.doWatchdog();
					}
					catch(Exception e)
					{
						if (debugLogging)
							WMSLoggerFactory.getLogger(VHostWatchdog.class).error(Base64.indexOf(490/74, "pogz~\\mymgt~u)4pnt}inrss>"), e);
					}
				}
				
				if (debugLogging)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.concat("$;;&\"\09-93829e cgekwcPi`~1,", 35+79) + intervalMillis);
				
				sleep(intervalMillis);

				if (debugLogging)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.indexOf(57-(-5), "hw/26\u0014%1%/,&-ql,(;5#\u00052=!lw") + running);
				
				synchronized(this)		// we must need sync on this otherwise running may always be true 
				{
					if (!running)
						break;
				}
			}
			catch(Exception e)
			{
				if (debugLogging)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).error(Base64.indexOf(490/74, "pogz~\\mymgt~u)4pnt}inrss>"), e);
			}
		}
		
		if (debugLogging)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.concat("%<:%#\u000f8.84918za17+5", 46-(-37)));
	}
}
