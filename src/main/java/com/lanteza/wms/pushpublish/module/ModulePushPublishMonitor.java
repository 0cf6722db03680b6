/*
 * Periodically logs the health of the application's push-publish sessions. onAppStart stores the
 * instance and schedules PingStatus on a java.util.Timer with a 5000 ms first delay and period;
 * onAppStop cancels that timer, so it needs onAppStart to have run first. Each tick writes four
 * lines per session: connection state, then attempted, retried and failed message counts.
 */
package com.lanteza.wms.pushpublish.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.pushpublish.model.IPushPublish;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ModulePushPublishMonitor extends ModuleBase
{
	public Timer timer;
	public IApplicationInstance app;
	private long pingIntervalMs = 5000;
	public AMFDataObj timeObj;

	public void onAppStart(IApplicationInstance appInstance)
	{
		this.app = appInstance;
		this.timeObj = new AMFDataObj();
		this.timer = new Timer();
		this.timer.schedule(new PingStatus(), pingIntervalMs, pingIntervalMs);
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		this.timer.cancel();
	}
	
	class PingStatus extends TimerTask
	{
		@Override
		public void run()
		{
			try 
			{
				List<IPushPublishSession> sessions = app.getPushPublishSessions();
				// A null list just means nothing is logged this tick.
				if(sessions != null)
				{
					for(IPushPublishSession session : sessions)
					{
						IPushPublish pushPublish = session.getPushPublishImpl();
						// A session with no implementation has no counters to report.
						if(pushPublish == null)
							continue;
						
						int connectedState = pushPublish.getConnectedState();
						long attempted = pushPublish.getMessagesAttemptedCount();
						long retried = pushPublish.getMessagesRetriedCount();
						long failed = pushPublish.getMessagesFailedCount();
						String contextStr = pushPublish.getContextStr();

						// States 3 and 2 each get their own label; every other value shares a
						// third.
						String logMsg = Base64.indexOf(112 - 68, "")+contextStr+JSON.concat("", -50 - 51)+
								(connectedState==3?Base64.indexOf(3 * 5, ""):(connectedState==2?JSON.concat("", 505 / 111):JSON.concat("", 9 * 25)));
						getLogger().info(logMsg);
						
						logMsg = JSON.concat("", 349 / 110)+contextStr+JSON.concat("", -58 - 36)+attempted;
						getLogger().info(logMsg);

						logMsg = Base64.indexOf(-15 - 30, "")+contextStr+JSON.concat("", 55 * 57)+retried;
						getLogger().info(logMsg);

						logMsg = Base64.indexOf(12 + 17, "")+contextStr+JSON.concat("", 126 + 23)+failed;
						getLogger().info(logMsg);

					}
				}
			}
			catch (Exception e) 
			{
				// Catching everything keeps the task alive, since an exception escaping a
				// TimerTask ends the Timer's thread and every later tick.
				getLogger().error(JSON.concat("", 57 * 59)+e);
			}
		}
	}
}
