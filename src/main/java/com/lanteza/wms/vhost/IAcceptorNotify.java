package com.lanteza.wms.vhost;

import java.util.Map;

/**
 * Listener on a virtual host: told when an acceptor is bound to one of its host ports or removed,
 * with the acceptor's data (acceptor, handler).
 */
public interface IAcceptorNotify
{
	/**
	 * acceptorData is a raw Map, so the listener must cast the values it reads.
	 */
	public void onAcceptorCreate(HostPort hostPort, Map acceptorData);
	public void onAcceptorDestroy(HostPort hostPort, Map acceptorData);
}
