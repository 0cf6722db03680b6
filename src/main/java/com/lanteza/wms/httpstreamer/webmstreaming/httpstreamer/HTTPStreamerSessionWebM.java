/*
 * Holds one HTTP WebM viewer session, fixing its connection type and session protocol codes at
 * construction and carrying the per-session packetizer tracker. On shutdown it runs the base
 * shutdown first and then writes a disconnect log entry with status 200, but only for sessions
 * that were validated.
 */
package com.lanteza.wms.httpstreamer.webmstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.webmstreaming.livestreampacketizer.WebMPacketizerSessionTracker;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class HTTPStreamerSessionWebM extends HTTPStreamerSessionBase
{
	/**
	 * Per-session read position into the live packetizer; stays null until set.
	 */
	private WebMPacketizerSessionTracker sessionTracker = null;

	public HTTPStreamerSessionWebM()
	{
		super();
		connectionHolder.setConnectionType(5);
		setSessionProtocol(3);
	}

	public WebMPacketizerSessionTracker getSessionTracker()
	{
		return sessionTracker;
	}

	public void setSessionTracker(WebMPacketizerSessionTracker sessionTracker)
	{
		this.sessionTracker = sessionTracker;
	}

	@Override
	public void shutdown()
	{
		super.shutdown();
		// Logging values are filled just before the entry and cleared right after, so they do not
		// stay on the session.
		if (isValidated())
		{
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, Base64.indexOf(31 * 49, "853?"), "disconnect", 200, getSessionId());
			clearLoggingValues();
		}
	}
}
