/*
 * Idle check for RTSP sessions: the timeout is the vhost's RTP idle frequency unless the matching
 * RTP session supplies its own positive value, and when it runs out the session is reported idle
 * through its filter chain.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleRTSP extends VHostSessionIdleBase implements IIdleNotify
{
	public long lastIdleTime = -1;
	/**
	 * Cached per-session timeout: -1 means not yet looked up, and the lookup repeats each tick
	 * until an RTP session with a nonnegative frequency is found.
	 */
	public long sessionIdleTimeout = -1;
	
	public VHostSessionIdleRTSP(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}
	
	public void onIdle(long curTimeMS)
	{
		try
		{
			if (sessionHolder.vhost == null)
				return;
			
			if (sessionIdleTimeout < 0)
			{
				RtmpSessionInfo sessionInfo = (RtmpSessionInfo)sessionHolder.session.getAttribute(JSON.concat("",43*23));
				if (sessionInfo != null)
				{
					String rtspSessionId = sessionInfo.getRTSPSessionId();
					
					if (rtspSessionId != null)
					{
						RTPSession rtpSession = sessionHolder.vhost.getRTPContext().getSessions().getSession(rtspSessionId);
						if (rtpSession != null)
						{
							int rtpSessionIdleFrequency = rtpSession.getIdleFrequency();
							if (rtpSessionIdleFrequency >= 0)
								sessionIdleTimeout = rtpSessionIdleFrequency;
						}
						
					}
				}
			}
			
			long clientIdleFrequency = sessionHolder.vhost.getRTPIdleFrequency();
			// A cached 0 stops further lookups but still falls back to the vhost value; for
			// example, vhost 60000 with RTP session 20000 gives 20000, while RTP session 0 gives
			// 60000.
			if (sessionIdleTimeout > 0)
				clientIdleFrequency = sessionIdleTimeout;
			
			long checkIdleTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
			if (clientIdleFrequency > 0 && checkIdleTime != 0 && (curTimeMS - checkIdleTime) >= clientIdleFrequency)
			{
				sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
				sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleRTSP.class).error(JSON.concat("",23*45), e);
		}		
	}

}
