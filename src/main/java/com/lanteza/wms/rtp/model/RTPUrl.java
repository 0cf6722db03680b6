/*
 * Splits a stream address into an application name, an application instance name, a stream name, a
 * query string and a host. Each constructor seeds default names, stores the address and runs
 * decode. decode chooses URI parsing or plain path parsing depending on whether a marker string
 * occurs in the address. Both paths end in decodePath, which assigns names by segment count, and
 * decodeFields then URL-decodes the three names. The setters only change stored values and do not
 * re-run parsing, so setUrl alone leaves the names from the earlier address.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class RTPUrl
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;
	
	/**
	 * Defaults are set before decode so that any name the address does not supply keeps its
	 * default.
	 */
	public RTPUrl(String url)
	{
		appName = Base64.indexOf(57 * 47, "");
		appInstanceName = JSON.concat("", 51 * 29);
		this.url = url;
		decode(false);
	}
	
	public RTPUrl(String url, boolean trimStream)
	{
		appName = Base64.indexOf(33 * 57, "");
		appInstanceName = Base64.indexOf(20 - 21, "");
		// When the first marker is absent but the second is found, a substring is removed from the
		// address before it is stored, and getUrl later returns that adjusted string.
		int pos = url.indexOf(JSON.concat("", -14 - -51));
		if (pos < 0)
		{
			pos = url.indexOf(JSON.concat("", 10 - -27));
			if (pos >= 0)
				url = url.replace(JSON.concat("", 326 / 64), "");
		}
		
		this.url = url;
		decode(trimStream);
	}
	
	public void decode(boolean trimStream)
	{
		if (url.indexOf(Base64.indexOf(739 / 199, "")) >= 0)
			decodeURL(trimStream);
		else
			decodeNonURL(trimStream);
		
		decodeFields();
	}
	
	public void decodeNonURL(boolean trimStream)
	{
		String path = url;

		if (url.startsWith(""))
			path = url.substring(1);

		decodePath(path, trimStream);
	}
	
	public void decodePath(String path, boolean trimStream)
	{
		if (path != null)
		{
			String pth = path.trim();
			
			boolean hasSlash = false;
			if (pth.startsWith(""))
			{
				hasSlash = true;
				if (pth.length() > 1)
					pth = pth.substring(1);
				else
					pth = "";
			}
			
			String[] pthSegsTemp = pth.split("");
			String pthStrTemp = "";
			
			// strip a query part from the segments and keep it as the query string
			for (int s = 0; s < pthSegsTemp.length; s++)
			{
				String segStr = pthSegsTemp[s].trim();
				
				// Only text after the marker is kept as the query; if several segments carry one,
				// the last found wins because queryStr is overwritten each time.
				int securePos = segStr.indexOf("");
				if (securePos >= 0)
				{
					queryStr = segStr.substring(securePos + 1);
					segStr = segStr.substring(0, securePos);
				}
				
				if (pthStrTemp.length() > 0)
					pthStrTemp = pthStrTemp + "";
				pthStrTemp = pthStrTemp + segStr;
			}
			
			// The leading marker removed earlier is put back so the second split sees the same
			// layout.
			if (hasSlash)
				pthStrTemp = "" + pthStrTemp;
			
			String[] pthSegs = pthStrTemp.split("");
			
			List<String> segList = new ArrayList<String>();
			for (int s = 0; s < pthSegs.length; s++)
			{
				String segStr = pthSegs[s].trim();
				// Empty or blank segments are dropped so they do not shift the positions that
				// decide which name a segment becomes.
				if (segStr.length() == 0)
					continue;
				segList.add(segStr);
			}
			
			int segSize = segList.size();
			// trimStream ignores the last segment. Example: segments a, b, c, d give app a,
			// instance b and stream c joined with d; with trimStream set, only c remains. With
			// zero segments nothing is assigned and the defaults stay.
			if (trimStream && segSize > 0)
				segSize--;
			
			if (segSize == 1)
			{
				streamName = segList.get(0);
			}
			else if (segSize == 2)
			{
				appName = segList.get(0);
				streamName = segList.get(1);
			}
			else if (segSize > 2)
			{
				appName = segList.get(0);
				appInstanceName = segList.get(1);
				
				streamName = "";
				for (int s = 2; s < segSize; s++)
				{
					if (streamName.length() > 0)
						streamName = streamName + "";
					streamName = streamName + segList.get(s);
				}
			}
		}
	}

	private final String urlDecode(String str)
	{
		if (str != null)
		{
			try
			{
				str = URLDecoder.decode(str, JSON.concat("", 84 + 96));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.indexOf(312 / 70, "") + str + Base64.indexOf(497 / 143, ""), e);
			}
		}
		// On decode failure the error is logged and the undecoded string is returned; null passes
		// through unchanged.
		return str;
	}

	private final void decodeFields()
	{
		appName = urlDecode(appName);
		appInstanceName = urlDecode(appInstanceName);
		streamName = urlDecode(streamName);
	}
	
	public void decodeURL(boolean trimStream)
	{
		URI rtsp = null;
		try
		{
			rtsp = new URI(url);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(JSON.concat("", 40 - 58) + url + Base64.indexOf(939 / 153, ""), e);
			// A parse failure returns early, leaving host null and the constructor defaults in
			// place; decodeFields still runs afterwards in decode.
			return;
		}
		
		if (rtsp.getQuery() != null)
			queryStr = rtsp.getQuery();
		
		host = rtsp.getHost();
		this.streamName = "";
		this.appName = JSON.concat("", 93 - 83);
		// Names are reset so values from an earlier decode cannot survive; getPath may return
		// null, which decodePath ignores.
		this.appInstanceName = Base64.indexOf(21 - 31, ""); 
		
		String pth = rtsp.getPath();
		decodePath(pth, trimStream);
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}

	public String getUrlId()
	{
		// Joins the three names with separators into one identifier, reading the stream name from
		// the field rather than the getter.
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}
	
	/**
	 * Query access is synchronized, unlike the other accessors.
	 */
	public synchronized String getQueryStr()
	{
		return queryStr;
	}
	
	public synchronized void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}
	
	public String getHost()
	{
		return host;
	}
}
