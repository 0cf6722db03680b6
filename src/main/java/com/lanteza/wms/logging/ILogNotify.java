package com.lanteza.wms.logging;

import com.lanteza.wms.stream.IMediaStream;

import org.apache.log4j.Level;

/**
 * Server-wide log listener (Server.logNotifier): WMSLogger hands it every enabled message with
 * its context, after the message's global log values are set and before the appenders run.
 */
public interface ILogNotify
{
	/**
	 * Called before the appenders run, so slow work here holds up every logged message.
	 */
	public void onLog(Level level, String message, IMediaStream stream, String category, String event, int status, String comment);
}
