/*
 * Idle check for RTMP sessions that calls the client's own doIdle instead of firing a filter-chain
 * event, once the client's idle frequency has elapsed since the later of the last I/O and the last
 * idle event.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleRTMP extends VHostSessionIdleBase implements IIdleNotify
{	
	public VHostSessionIdleRTMP(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}
	
	public void onIdle(long curTimeMS)
	{
		try
		{
			// client is set by VHostSessionMap.notifySessionOpen before this notifier is
			// registered.
			long clientIdleFrequency = sessionHolder.client.getIdleFrequency();
			
			long checkIdleTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
			if (clientIdleFrequency > 0 && checkIdleTime != 0 && (curTimeMS - checkIdleTime) >= clientIdleFrequency)
				sessionHolder.client.doIdle();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleRTMP.class).error(JSON.concat("",-35-17), e);
		}		
	}

}
