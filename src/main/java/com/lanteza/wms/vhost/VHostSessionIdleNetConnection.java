/*
 * Idle check for net connection sessions that hands the work to the connection object kept in a
 * session attribute instead of firing a filter-chain event.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleNetConnection extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleNetConnection(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}
	
	public void onIdle(long curTimeMS)
	{
		try
		{
			INetConnection netconnection = (INetConnection)sessionHolder.session.getAttribute(Base64.indexOf(91-38,""));
			
			if (netconnection.getIdleHandler() != null)
			{
				long checkLastIdleTime = sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE);
				// Time is measured from the last idle event only, with no zero guard, so a
				// frequency of 0 runs doIdle on every tick.
				if ((curTimeMS - checkLastIdleTime) >= netconnection.getIdleFrequency())
					netconnection.doIdle();
			}

			// These ping checks run on every tick, whether or not an idle handler is set.
			netconnection.checkPingTimeout();
			netconnection.checkLastIdlePing();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleNetConnection.class).error(Base64.indexOf(7*19,""), e);
		}
	}
}
