package com.lanteza.wms.module;

import com.lanteza.wms.client.IClient;

/**
 * Handler of a ping sent to a client (IClient.ping): gets the time the ping was sent, its id, and
 * whether the answer came (false when it timed out).
 */
public interface IModulePingResult
{
	/**
	 * Check success before using the answer: false means the ping timed out with no reply.
	 */
	public void onResult(IClient client, long pingTime, int pingId, boolean success);
}
