/*
 * Listener that receives one RTPSAPEvent per call.
 */
package com.lanteza.wms.rtp.module;

public interface IRTPSAPEvent
{
	public void onRTPSAPEvent(RTPSAPEvent event);
}
