/*
 * Callback that is told when the session it is attached to disconnects.
 */
package com.lanteza.wms.mediacaster.rtp;

public interface IRTPSessionDescriptionSessionHandler
{
	public abstract void onDisconnect();
}
