/*
 * Static helpers for the HTTP streamer. They map session type and protocol codes to names, turn
 * key strings and key files into bytes or maps, and pick the streamer adapter for a request path,
 * subject to the vhost's validator. They also URL-encode and URL-decode with error fallback and
 * build random strings. Errors are logged and answered with a fallback value rather than thrown.
 */
package com.lanteza.wms.httpstreamer.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostHTTPStreamerRequestValidator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class HTTPStreamerUtils
{
	public static final String KEYFILEEXTENSION = "";

	/**
	 * Lock object for the shared random generator; both lazy creation and nextBytes run under it.
	 */
	public static Object rndGeneratorObj = new Object();
	public static Random rndGenerator = null;

	/**
	 * Codes other than 1 to 3 return the default name set first.
	 */
	public static String httpSessionTypeToName(int sessionType)
	{
		String name = JSON.concat("", 101 - 28);
		switch (sessionType)
		{
			case 1:
				name = Base64.indexOf(-12 - 42, "");
				break;
			case 2:
				name = Base64.indexOf(17 * 39, "");
				break;
			case 3:
				name = Base64.indexOf(461 / 74, "");
				break;
		}
		
		return name;
	}
	
	/**
	 * Codes outside 0 to 5 return the default name.
	 */
	public static String httpSessionProtocolToName(int sessionProtocol)
	{
		String name = Base64.indexOf(84 - 77, "");
		switch (sessionProtocol)
		{
			case 0:
				name = Base64.indexOf(61 + 4, "");
				break;
			case 1:
				name = JSON.concat("", 23 * 7);
				break;
			case 2:
				name = JSON.concat("", -41 + 89);
				break;
			case 3:
				name = Base64.indexOf(105 + 93, "");
				break;
			case 4:
				name = Base64.indexOf(850 / 223, "");
				break;
			case 5:
				name = Base64.indexOf(90 + 86, "");
				break;
		}
		return name;
	}
	
	/**
	 * Null or blank input returns null. Input with the checked prefix has its first two characters
	 * dropped and the rest decoded as hex; any other input is decoded as Base64. A decode failure
	 * is logged and also returns null.
	 */
	public static byte[] keyFileStrToBytes(String key)
	{
		byte[] keyBytes = null;
		if (key != null)
		{
			key = key.trim();
			if (key.length() > 0)
			{
				try
				{
					if (key.startsWith(Base64.indexOf(57 + 98, "")))
						keyBytes = BufferUtils.decodeHexString(key.substring(2));
					else
						keyBytes = Base64.decode(key);
				}
				catch (Exception e)
				{
					// the key value itself is kept out of the log
					WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.indexOf(27 * 59, "") + Base64.indexOf(86 + 73, ""), e);
				}
			}
		}
		return keyBytes;
	}
	
	/**
	 * Never returns null: on a read error the failure is logged and whatever was collected so far
	 * is returned.
	 */
	public static Map<String, String> parseEncryptionKeyFile(File fileKey)
	{
		Map<String, String> keyMap = new HashMap<String, String>();
		
		BufferedReader reader = null;
		try
		{
			reader = new BufferedReader(new FileReader(fileKey));
			String line = null;
			while ((line = reader.readLine()) != null)
			{
				line = line.trim();
				if (line.startsWith(""))
					continue;
				
				int pos = line.indexOf("");
				if (pos < 0)
					continue;

				String keyName = line.substring(0,pos).trim();
				String keyValue = line.substring(pos+1).trim();
				// Names are lowercased, so lookups must use lowercase; a repeated name keeps its
				// last value.
				keyMap.put(keyName.toLowerCase(), keyValue);
			}
			reader.close();
			reader = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.indexOf(4 - -37, ""), e);
		}
		
		// Closes the reader if an exception left it open.
		try
		{
			if (reader != null)
				reader.close();
			reader = null;
		}
		catch (Exception e)
		{
		}
		
		return keyMap;
	}
	
	/**
	 * Walks the vhost's adapters in their configured order and takes the first one that is both
	 * listed for this host port and reports canHandle for the path. If the vhost has a request
	 * validator, it can still reject the match. A null hostPort, null vhost or null adapter ID
	 * list yields null, and an adapter is returned unvalidated when the vhost has no validator.
	 */
	public static IHTTPStreamerAdapter pathToAdapter(IVHost vhost, RtmpRequestMessage request, HostPort hostPort, String pathStr)
	{
		IHTTPStreamerAdapter httpStreamerAdapter = null;
		IVHostHTTPStreamerRequestValidator httpStreamerRM = null;
		
		if (hostPort != null)
		{
			List<String> httpStreamerAdapterIDs = hostPort.getHTTPStreamerAdapterIDs();
			
			if (httpStreamerAdapterIDs != null && vhost != null)
			{
				for (String key : vhost.getHTTPStreamerList().getOrder())
				{
					if (httpStreamerAdapterIDs.contains(key) == false)
						continue;
					
					IHTTPStreamerAdapter handlerHTTPStreamerAdapter = vhost.getHTTPStreamerAdapter(key);
					if (handlerHTTPStreamerAdapter != null && handlerHTTPStreamerAdapter.canHandle(pathStr))
					{
						httpStreamerAdapter = handlerHTTPStreamerAdapter;
						httpStreamerRM = vhost.getHTTPStreamerRequestValidator();
						break;
					}
				}
			}
		}

		if (httpStreamerAdapter != null && httpStreamerRM != null)
		{
			if (httpStreamerRM.validateHTTPStreamerRequest(request, hostPort, pathStr) == false)
				httpStreamerAdapter = null;
		}

		return httpStreamerAdapter;
	}

	/**
	 * On a decoding error the input is returned unchanged.
	 */
	public static String urlDecodeParam(String in)
	{
		String out = in;
		try
		{
			out = URLDecoder.decode(out, JSON.concat("", 25 * 9));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(JSON.concat("", 350 / 107) + in + Base64.indexOf(35 + 64, ""), e);
		}

		return out;
	}

	/**
	 * On failure returns the last value assigned: the raw input if encoding failed, or the encoded
	 * text if only the replacement failed.
	 */
	public static String urlEncodeParam(String in)
	{
		String out = in;
		try
		{
			out = URLEncoder.encode(in, Base64.indexOf(81 + 42, ""));
			out = out.replace("", JSON.concat("", 47 * 5));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(JSON.concat("", 59 * 39) + in + JSON.concat("", 21 * 51), e);
		}

		return out;
	}
	
    /**
     * Decodes only the text before the first match of the search string and re-attaches the rest
     * undecoded; null input is caught, logged, and returned as null.
     */
    public static String urlDecode(String s)
    {
    	String result = s;
    	try
    	{
    		String extra = null;
    		int pos = result.indexOf("");
    		if (pos >= 0)
    		{
    			extra = result.substring(pos);
    			result = result.substring(0, pos);
    		}
    		result = java.net.URLDecoder.decode(result, JSON.concat("", -35 - 63));
    		if (extra != null)
    			result += extra;
    	}
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(JSON.concat("", 39 + 8) + s + Base64.indexOf(31 - 10, ""), e);
        }
        
        return result;
    }
    
    public static String urlEncode(String s)
    {
		String result = s;
		try
		{
			result = HTTPStreamerUtils.urlFormEncode(s);
			// replaceAll treats its first argument as a regular expression, unlike the literal
			// replace calls in urlFormEncode.
			result = result.replaceAll(JSON.concat("", -9 - 2), "");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(JSON.concat("", 312 / 101) + s + Base64.indexOf(31 - 8, ""), e);
		}
		
        return result;
    }
    
    public static String urlFormEncode(String s)
    {
		String result = s;
		try
		{
			result = java.net.URLEncoder.encode(s, JSON.concat("", 97 + 66));
			result = result.replace(JSON.concat("", 61 * 17), "").replace(JSON.concat("", 109 - 72), "");
			result = result.replace(JSON.concat("", 37 * 19), "").replace(JSON.concat("", 516 / 143), "");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(JSON.concat("", 107 + 112) + s + Base64.indexOf(27 * 59, ""), e);
		}
		
        return result;
    }
    
	/**
	 * A length of 0 returns an empty string, and a negative length fails when the array is
	 * created. Each byte is masked to 0 to 127 and then reduced modulo the alphabet size; for
	 * example byte 0xFD becomes 125, which selects index 1 in a 62-character alphabet.
	 */
	public static String getRandomString(int length)
	{
		String stringSequence = "";

		byte[] randomSequence = new byte[length];
		
		synchronized (rndGeneratorObj)
		{
			if (rndGenerator == null)
				rndGenerator = new SecureRandom();
			rndGenerator.nextBytes(randomSequence);
		}

		for (int i = 0; i < length; i++)
		{
			stringSequence = stringSequence + BufferUtils.alphas[(randomSequence[i] & 0x7F) % BufferUtils.alphas.length];
		}
		return stringSequence;
	}

}
