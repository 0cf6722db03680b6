package com.lanteza.wms.client;

import com.lanteza.wms.module.IModulePingResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Pings sent to a client and waiting for their answer, by ping id. An answer, or a timeout after 12
 * seconds, hands the ping to its result handler.
 */
public class ClientPingResults
{
	/**
	 * Compared with currentTime minus pingTime, so both must use the same clock, in milliseconds,
	 * to give 12 seconds.
	 */
	private static final long PING_TIMEOUT = 12000;

	private static class PendingPing
	{
		long pingTime = 0;
		IModulePingResult result = null;

		PendingPing(long pingTime, IModulePingResult result)
		{
			this.pingTime = pingTime;
			this.result = result;
		}
	}

	private Map<Integer, PendingPing> pendingPings = new HashMap<Integer, PendingPing>();

	public synchronized int add(long pingTime, int pingId, IModulePingResult result)
	{
		// Reusing a pending pingId replaces the earlier ping, whose handler is then never called.
		pendingPings.put(new Integer(pingId), new PendingPing(pingTime, result));
		return pingId;
	}

	/**
	 * Hands the ping to its handler (once) with success true when the client answered, false when it
	 * timed out. Returns the time the ping was sent, 0 for an unknown id.
	 */
	public long handleResult(IClient client, int pingId, boolean success)
	{
		PendingPing pendingPing = null;
		// Removing under the lock lets only one caller get the ping. The handler then runs outside
		// the lock.
		synchronized (this)
		{
			pendingPing = pendingPings.remove(new Integer(pingId));
		}

		if (pendingPing == null)
			return 0;

		if (pendingPing.result != null)
			pendingPing.result.onResult(client, pendingPing.pingTime, pingId, success);

		return pendingPing.pingTime;
	}

	public void checkPingTimeout(IClient client, long currentTime)
	{
		// Ids are only collected under the lock. handleResult removes each again, so a ping
		// answered meanwhile gets 0 and is not handled twice.
		List<Integer> timedOut = new ArrayList<Integer>();
		synchronized (this)
		{
			Iterator<Map.Entry<Integer, PendingPing>> it = pendingPings.entrySet().iterator();
			while (it.hasNext())
			{
				Map.Entry<Integer, PendingPing> entry = it.next();
				// Strictly greater: a ping exactly 12000 ms old is not yet timed out.
				if ((currentTime - entry.getValue().pingTime) > PING_TIMEOUT)
					timedOut.add(entry.getKey());
			}
		}

		for (Integer pingId : timedOut)
			handleResult(client, pingId.intValue(), false);
	}
}
