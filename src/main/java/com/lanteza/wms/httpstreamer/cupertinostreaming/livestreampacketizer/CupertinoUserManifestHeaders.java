/*
 * Keeps user-defined manifest headers as a map from header name to a map of property name to
 * value, with every access synchronized on one private lock object. The typed addHeader overloads
 * turn numbers and booleans into unquoted text, while the String overloads wrap a non-null value
 * in double quotes. All of them funnel into the four-argument addHeader. getHeaders hands out the
 * result of LiveStreamPacketizerCupertinoUtils.deepCopyUserManifestHeaders, taken under the lock,
 * rather than the field itself.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;

import java.util.HashMap;
import java.util.Map;

public class CupertinoUserManifestHeaders {

	public static final Map<String, Map<String, String>> EMPTYHEADERS = new HashMap<String, Map<String, String>>();
	
	/**
	 * The lock is a separate object because setHeaders can replace the headers field, and every
	 * method must still synchronize on the same monitor.
	 */
	private Object lock = new Object();
	private Map<String, Map<String, String>> headers = new HashMap<String, Map<String, String>>();
	
	public void addHeader(String header, String propName, double propValue)
	{
		// isString is false here, so the value is stored as plain text without quotes, for example
		// 2.5 becomes 2.5 rather than "2.5".
		addHeader(header, propName, propValue+"", false);
	}
	
	public void addHeader(String header, String propName, boolean propValue)
	{
		addHeader(header, propName, propValue+"", false);
	}
	
	public void addHeader(String header, String propName, long propValue)
	{
		addHeader(header, propName, propValue+"", false);
	}
	
	public void addHeader(String header, String propName, int propValue)
	{
		addHeader(header, propName, propValue+"", false);
	}
	
	public void addHeader(String header, String propName)
	{
		// Stores propName with a null value; quoting is skipped because the value is null.
		addHeader(header, propName, null, true);
	}
	
	public void addHeader(String header)
	{
		// Only ensures that the header exists, with an empty property map, since propName is null.
		addHeader(header, null, null, true);
	}
	
	public void addHeader(String header, String propName, String propValue)
	{
		addHeader(header, propName, propValue, true);
	}
	
	/**
	 * The header's property map is created even when propName is null, so a header can exist with
	 * no properties. A string value abc is stored as "abc" with the quotes included, and an
	 * existing property of the same name is overwritten.
	 */
	public void addHeader(String header, String propName, String propValue, boolean isString)
	{
		synchronized(lock)
		{
			Map<String, String> map = null;
			if (headers.containsKey(header))
				map = headers.get(header);
			else
			{
				map = new HashMap<String, String>();
				headers.put(header, map);
			}
			
			if (isString && propValue != null)
				propValue = "\"" + propValue + "\"";
			
			if (propName != null)
				map.put(propName, propValue);
		}
	}
	
	public void clearHeaders()
	{
		synchronized (lock) {
			headers.clear();
		}
	}
	
	/**
	 * Remove a header
	 * 
	 * @param header
	 * @return true if removed. false if it didn't exist or an error occurred
	 */
	public boolean removeHeader(String header)
	{
		return removeHeader(header, null);
	}
	
	/**
	 * Remove a header or property
	 * 
	 * @param header name of header
	 * @param propName name of property or null
	 * @return true if removed. false if it didn't exist or an error occurred
	 */
	public boolean removeHeader(String header, String propName)
	{
		boolean bRet = false;
		synchronized (lock) {
			
			if (header != null)
			{
				// With a null propName the whole header and all its properties go. Otherwise only
				// that property goes, and the header stays even if its map is left empty.
				if (header != null && propName == null)
				{
					bRet = (headers.remove(header) != null);
				}
				else if (header != null && propName != null)
				{
					Map<String, String> map = headers.get(header);
					if (map != null)
						bRet = (map.remove(propName) != null);
				}
			}
		}
		
		return bRet;
	}
	
	public boolean isEmpty()
	{
		boolean bRet = false;
		synchronized (lock)
		{
			// Counts headers, not properties, so a header added with no properties makes this
			// return false.
			bRet = headers.size() <= 0;
		}
		return bRet;
	}

	public void setHeaders(Map<String, Map<String, String>> headers)
	{
		synchronized (lock) {
			// Stores the caller's map object itself, so later addHeader and removeHeader calls
			// change that map.
			this.headers = headers;
		}
	}
	
	public Map<String, Map<String, String>> getHeaders()
	{
		Map<String, Map<String, String>> outMap = null;
		
		synchronized (lock) {
			outMap = LiveStreamPacketizerCupertinoUtils.deepCopyUserManifestHeaders(headers);
		}
		
		return outMap;
	}
}
