package com.lanteza.wms.webrtc.model;

/**
 * WebRTC settings of an application instance that its sessions consult.
 */
public class WebRTCApplicationContext
{
	/**
	 * Off by default, so sessions log their settings only when this is set.
	 */
	private boolean debugLog = false;

	// log the WebRTC settings each new session of the application instance gets
	public boolean isDebugLog()
	{
		return debugLog;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}
}
