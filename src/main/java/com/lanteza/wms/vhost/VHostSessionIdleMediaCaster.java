/*
 * Idle check for media caster sessions: the timeout comes from the media caster stored as a
 * session attribute, and the session is reported idle through its filter chain once that much time
 * has passed since the later of its last I/O and last idle event.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleMediaCaster extends VHostSessionIdleBase implements IIdleNotify
{	
	public VHostSessionIdleMediaCaster(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}
	
	public void onIdle(long curTimeMS)
	{
		try
		{
			IMediaCaster mediacaster = (IMediaCaster)sessionHolder.session.getAttribute(JSON.concat("",1493/247));
			// There is no null check here: a missing attribute throws, and the catch below logs
			// it.
			long clientIdleFrequency = mediacaster.getIdleTimeout();
			
			long checkIdleTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
			if (clientIdleFrequency > 0 && checkIdleTime != 0 && (curTimeMS - checkIdleTime) >= clientIdleFrequency)
			{
				sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
				sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleMediaCaster.class).error(JSON.concat("",-23+102), e);
		}		
	}

}
