/*
 * Registry of per-stream encode data for one transcoder session, keyed by stream name. Every
 * access to the map is synchronized on lock. getLock exposes that same monitor, so callers can
 * hold it across several operations.
 */
package com.lanteza.wms.transcoder.model;

import java.util.HashMap;
import java.util.Map;

public class TranscoderSessionData
{
	private Object lock = new Object();
	private Map<String, TranscoderSessionDataEncode> encodeSessions = new HashMap<String, TranscoderSessionDataEncode>();
	private TranscoderSession session = null;

	public TranscoderSessionData(TranscoderSession transcoderSession)
	{
		this.session = transcoderSession;
	}

	/**
	 * The entry is built outside the lock, and an existing entry with the same name is replaced.
	 */
	public TranscoderSessionDataEncode addEncodeSession(String streamName)
	{
		TranscoderSessionDataEncode sessionDataEncode = new TranscoderSessionDataEncode(streamName);
		synchronized(this.lock)
		{
			this.encodeSessions.put(streamName, sessionDataEncode);
		}
		return sessionDataEncode;
	}
	
	/**
	 * Returns null when no entry has been added for streamName.
	 */
	public TranscoderSessionDataEncode getEncode(String streamName)
	{
		TranscoderSessionDataEncode sessionDataEncode = null;
		synchronized(this.lock)
		{
			sessionDataEncode = this.encodeSessions.get(streamName);
		}
		return sessionDataEncode;
	}
	
	public Object getLock()
	{
		return lock;
	}
}
