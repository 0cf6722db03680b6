/*
 * Idle check for HTTP sessions: once the vhost keep-alive timeout has passed since the later of
 * the last I/O and the last idle event, it raises the session's idle count and sends an idle event
 * down its filter chain.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleHTTP extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleHTTP(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	public void onIdle(long curTimeMS)
	{
		try
		{
			long clientIdleFrequency = sessionHolder.vhost.getKeepAliveTimeout();
			
			long checkIdleTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
			// A timeout of zero or less turns the check off.
			if (clientIdleFrequency > 0 && checkIdleTime != 0 && (curTimeMS - checkIdleTime) >= clientIdleFrequency)
			{
				sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
				sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleHTTP.class).error(Base64.indexOf(46-58,""), e);
		}
	}
}
