package com.lanteza.wms.protocol.wowz;

/**
 * What the handling of a WOWZ protocol message asks of the connection: action 0 carries on,
 * action 2 closes the connection; description says why.
 */
public class WOWZProtocolMsgResponse
{
	/**
	 * The handlers in WOWZSession always return this at 0.
	 */
	public int action = 0;
	public String description = null;
}
