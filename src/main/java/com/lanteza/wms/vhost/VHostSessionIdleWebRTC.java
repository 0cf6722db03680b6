/*
 * Idle check for WebRTC sessions, timed by the vhost's WebRTC idle frequency; a session goes idle
 * when that many milliseconds pass since the later of its last I/O and last idle event, and it is
 * then counted and sent an idle event through its filter chain.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleWebRTC extends VHostSessionIdleBase implements IIdleNotify
{
	private static final Class<VHostSessionIdleWebRTC> CLASSNAME = VHostSessionIdleWebRTC.class;
	
	public long lastIdleTime = -1;
	public long sessionIdleTimeout = -1;
	
	
	public VHostSessionIdleWebRTC(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}
	
	public void onIdle(long curTimeMS)
	{
		try
		{
			if (sessionHolder.vhost == null)
				return;
			
			long clientIdleFrequency = sessionHolder.vhost.getWebRTCIdleFrequency();
			
			long checkIdleTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
			// With frequency 30000, last I/O 100000, last idle 0 and now 130500, 30500 ms have
			// passed, so the check fires.
			if (clientIdleFrequency > 0 && checkIdleTime != 0 && (curTimeMS - checkIdleTime) >= clientIdleFrequency)
			{
				sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
				sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleRTSP.class).error(Base64.indexOf(41-34,""), e);
		}		
	}

}
