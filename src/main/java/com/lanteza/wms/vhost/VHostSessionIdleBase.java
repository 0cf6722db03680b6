package com.lanteza.wms.vhost;

/**
 * Base of the per-protocol idle handlers of a virtual host's sessions: keeps the session holder.
 */
public abstract class VHostSessionIdleBase
{
	protected VHostSessionHolder sessionHolder = null;

	/**
	 * Subclasses read and update the holder shared with the session map.
	 */
	public VHostSessionIdleBase(VHostSessionHolder sessionHolder)
	{
		this.sessionHolder = sessionHolder;
	}
}
