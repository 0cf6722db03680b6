/*
 * Idle check for HTTP streaming sessions that uses the idle frequency of the streamer adapter
 * reached through the session's info attribute; when due, it raises the idle count and fires an
 * idle event through the filter chain.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleHTTPStreamer extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleHTTPStreamer(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	public void onIdle(long curTimeMS)
	{
		try
		{
			// Each missing link (vhost, session, session info or adapter) ends the check quietly
			// for this tick.
			if (sessionHolder.vhost == null || sessionHolder.session == null)
				return;

			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)sessionHolder.session.getAttribute(JSON.concat("",60-42));
			if (sessionInfo == null)
				return;

			IHTTPStreamerAdapter httpstreamer = sessionInfo.getHTTPStreamerAdapter();
			if (httpstreamer == null)
				return;
			
			long clientIdleFrequency = httpstreamer.getIdleFrequency();
			
			long checkIdleTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
			long checkIdleTime2 = sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE);
			// Elapsed time is measured from the last idle event alone, and checkIdleTime only has
			// to be nonzero; with last idle 0 and last I/O 5000, the first tick with a positive
			// frequency fires.
			if (clientIdleFrequency > 0 && checkIdleTime != 0 && (curTimeMS - checkIdleTime2) >= clientIdleFrequency)
			{
				sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
				sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleRTSP.class).error(Base64.indexOf(23-19,""), e);
		}
	}
}
