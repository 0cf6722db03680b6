package com.lanteza.wms.vhost;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.support.BaseIoSession;

/**
 * A network session of a virtual host (VHostSessionMap): the session, when it was opened (-1 once
 * identified), and, once its protocol is known, the protocol id, the client and the idle handler.
 */
public class VHostSessionHolder
{
	public BaseIoSession session = null;
	public IVHost vhost = null;
	/**
	 * Set to the open time in milliseconds when added, and reset to -1 once a protocol is
	 * identified.
	 */
	public long startTime = -1;
	public int protocol = 0;
	public Client client = null;
	public IIdleNotify idleNotify = null;
}
