/*
 * Base state for connectors that send audio to a Shoutcast or Icecast server. Subclasses supply
 * connect. The base writes audio blocks through os, and close tears down os, is and the socket. It
 * also offers URL encoding and query string parsing for metadata. A write failure in sendData
 * clears isConnected, but the streams stay open until close runs.
 */
package com.lanteza.wms.pushpublish.protocol.shoutcast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Socket, streams and metadata shared by the Shoutcast/Icecast connectors.
 */
public abstract class PushPublishShoutcastConnectorBase
{
	/** finds the {name} fields of a title template; the match is the name between the braces */
	protected static final Pattern patternFind = Pattern.compile("(?<=\\{)[^{}]+(?=\\})");

	protected PushPublishShoutcast publishSession = null;
	protected Socket CasterSocket = null;
	protected DataOutputStream os = null;
	protected BufferedReader is = null;
	/**
	 * Cleared by a failed write in sendData and by close; getConnected reports it.
	 */
	protected boolean isConnected = false;
	protected HashMap<String, String> metaData = null;

	private String shoutcastType = null;
	private boolean debug = false;

	public PushPublishShoutcastConnectorBase()
	{
	}

	public void setPushPublishShoutcast(PushPublishShoutcast publishSession)
	{
		this.publishSession = publishSession;
	}

	public String getShoutcastType()
	{
		return shoutcastType;
	}

	public void setShoutcastType(String shoutcastType)
	{
		this.shoutcastType = shoutcastType;
	}

	public boolean getDebug()
	{
		return debug;
	}

	public void setDebug(boolean debug)
	{
		this.debug = debug;
	}

	public boolean getConnected()
	{
		return isConnected;
	}

	public abstract void connect();

	/**
	 * Writes a block of audio to the server; a write error marks the connector as disconnected.
	 */
	public boolean sendData(byte[] data)
	{
		// Returns false without touching state when no stream is open, such as after close, or
		// when data is null.
		if (os == null || data == null)
			return false;
		try
		{
			os.write(data, 0, data.length);
			os.flush();
		}
		catch (Exception e)
		{
			// Only the flag is cleared here; os and the socket stay open until close is called.
			isConnected = false;
			return false;
		}
		return true;
	}

	public void sendMetaData(HashMap<String, String> metaData)
	{
		// The cast picks the Map overload, so a subclass that overrides that one handles both;
		// without the cast this call would resolve to itself and recurse.
		sendMetaData((Map<String, String>)metaData);
	}

	public void sendMetaData(Map<String, String> metaData)
	{
	}

	public void close(boolean sendDisconnect)
	{
		// Each resource is closed in its own try so a failure on one still lets the others close;
		// the nulled fields make a later sendData return false.
		isConnected = false;
		try
		{
			if (os != null)
				os.close();
		}
		catch (Exception e)
		{
		}
		os = null;
		try
		{
			if (is != null)
				is.close();
		}
		catch (Exception e)
		{
		}
		is = null;
		try
		{
			if (CasterSocket != null)
				CasterSocket.close();
		}
		catch (Exception e)
		{
		}
		CasterSocket = null;
	}

	/**
	 * URL encodes a metadata value (UTF-8).
	 */
	public String encodeURL(String metadata)
	{
		try
		{
			// Spaces become '+' and reserved characters are escaped, e.g. "a b&c" becomes
			// "a+b%26c"; a null value throws inside and yields "".
			return URLEncoder.encode(metadata, "UTF-8");
		}
		catch (Exception e)
		{
			return "";
		}
	}

	/**
	 * Splits a query string (name=value pairs joined by '&') into its decoded names and values.
	 */
	public HashMap<String, String> expandQueryString(String queryStr)
	{
		HashMap<String, String> ret = new HashMap<String, String>();
		if (queryStr == null)
			return ret;

		String str = queryStr.trim();
		// Everything up to and including the first '?' is dropped, so a full URL and a bare query
		// string give the same result.
		int pos = str.indexOf('?');
		if (pos >= 0)
			str = str.substring(pos + 1);

		for (String pair : str.split("&"))
		{
			if (pair.length() == 0)
				continue;
			// A pair without '=' gets an empty value; e.g. "a=1&b&=x" gives a→1 and b→"", and "=x"
			// is dropped for its empty name; a repeated name keeps its last value.
			int eq = pair.indexOf('=');
			String name = eq >= 0 ? pair.substring(0, eq) : pair;
			String value = eq >= 0 ? pair.substring(eq + 1) : "";
			try
			{
				// If a bad escape makes decoding throw, the part not yet decoded stays raw.
				name = URLDecoder.decode(name, "UTF-8");
				value = URLDecoder.decode(value, "UTF-8");
			}
			catch (Exception e)
			{
			}
			if (name.length() > 0)
				ret.put(name, value);
		}
		return ret;
	}
}
