package com.lanteza.wms.pushpublish.model;

/**
 * State kept in the virtual host's {@link PushPublishContext} across push publishing sessions; the context's
 * watchdog drops it once it is no longer valid.
 */
public interface IPushPublishCrossSession
{
	/**
	 * False once the watchdog may drop this state.
	 */
	public boolean isSessionValid();
}
