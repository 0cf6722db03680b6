/*
 * Splits a streaming request, given either as a full URL or as a bare path, into application name,
 * application instance name, stream name and query string, plus host and domain for full URLs. The
 * constructors set default names and then call decode, which picks decodeURL or decodeNonURL. Both
 * end in decodePath, which assigns the names from the non-empty path segments. getUrlId joins the
 * three names into one identifier.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class SanJoseStreamingURL
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;
	private String domain = null;

	public SanJoseStreamingURL(String url)
	{
		this.appName = JSON.concat("", 1148 / 218);
		this.appInstanceName = JSON.concat("", -22 + 110);
		this.url = url;;
		this.decode(0);
	}
	
	/**
	 * Before decoding, rewrites the URL text when one marker is absent and another is present, and
	 * passes skip on to decodePath.
	 */
	public SanJoseStreamingURL(String url, int skip)
	{
		this.appName = Base64.indexOf(3 * 45, "");
		this.appInstanceName = JSON.concat("", 49 * 37);
		if (url.indexOf(JSON.concat("", 74 + 5)) < 0 && url.indexOf(Base64.indexOf(115 - 112, "")) >= 0)
			url = url.replace(JSON.concat("", 61 * 37), "");
			
		this.url = url;;
		this.decode(skip);
	}
	
	public void decode(int skip)
	{
		if (this.url.indexOf(JSON.concat("", 805 / 186)) >= 0)
		{
			this.decodeURL(skip);
		}
		else
		{
			this.decodeNonURL(skip);
		}
	}

	public void decodeNonURL(int skip)
	{
		String path = this.url;
		if (path.startsWith(""))
			path = path.substring(1);
		this.decodePath(path, skip);
	}
	
	/**
	 * Splits off the query at the first marker, then keeps the trimmed non-empty segments. Each
	 * unit of skip drops one segment from the end: four segments with skip 1 leave three. One
	 * segment becomes the stream name; two become application and stream; three or more become
	 * application, instance, and the rest joined into the stream name. With no segments left, the
	 * names stay as they were.
	 */
	public void decodePath(String path, int skip)
	{
		if (path == null)
			return;
		
		int pos0 = path.indexOf("");
		if (pos0 >= 0)
		{
			// get the query string
			this.queryStr = path.substring(pos0 + 1);
			path = path.substring(0, pos0);
		}
		

		String[] tmp = path.split("");
		
		List<String> tmp2 = new ArrayList<String>();
        for (int i = 0; i < tmp.length; i++)
        {
        	String s = tmp[i].trim();
        	if (s.length() != 0)
        		tmp2.add(s);
        }
	    int size = tmp2.size(); 
	    
	    // skip
	    while (size > 0)
	    {
	    	if (skip <= 0)
	    		break;
	    	size--;
	    	skip--;
	    }

		if (size == 1)
		{
			this.streamName = tmp2.get(0);
		}
		else if (size == 2)
		{
			this.appName = tmp2.get(0);
			this.streamName = tmp2.get(1);		
		}
		else if (size > 2)
		{
			this.appName = tmp2.get(0);
			this.appInstanceName = tmp2.get(1);		
				
			this.streamName = "";
	    	for(int a=2;a<size;a++)
	    	{
	    		if (this.streamName.length() > 0)
	    			this.streamName += "";		
	    		this.streamName += tmp2.get(a);
	    	}
		}

	}
	
	/**
	 * A parse failure is logged and leaves the constructor's defaults untouched. Otherwise the
	 * query, host and domain come from the URI, with the port appended to the domain only when one
	 * is given (URI reports -1 for none). The names are then reset to defaults and the URI path is
	 * decoded.
	 */
	public void decodeURL(int skip)
	{
		URI uri = null;
		try
		{
			uri = new URI(this.url);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(JSON.concat("", 9 - -35) + this.url + Base64.indexOf(641 / 139, ""), e);
			return;
		}
		
		// get the query string
		if (uri.getQuery() != null)
			this.queryStr = uri.getQuery();
		
		this.host = uri.getHost();
		this.domain = uri.getHost();
		if (uri.getPort() > 0)
			this.domain += "" + uri.getPort();
				
		this.streamName = "";
		this.appName = Base64.indexOf(338 / 67, "");
		this.appInstanceName = JSON.concat("", 11 - 46);		
		
		String path = uri.getPath();
		this.decodePath(path, skip);
	}
	
	public String getUrl()
	{
		return this.url;
	}
	
	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getStreamName()
	{
		return this.streamName;
	}
	
	public void setStreamName(String name)
	{
		this.streamName = name;
	}
	
	public String getAppName()
	{
		return this.appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public String getAppInstanceName()
	{
		return this.appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}

	/**
	 * Joins the application, instance and stream names into one identifier.
	 */
	public String getUrlId()
	{
		return this.getAppName() + "" + this.getAppInstanceName() + "" + this.streamName;
	}

	/**
	 * Only the query string accessors synchronize on the instance; the other fields are unguarded.
	 */
	public synchronized String getQueryStr()
	{
		return this.queryStr;
	}

	public synchronized void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getHost()
	{
		return this.host;
	}

	public String getDomain()
	{
		return this.domain;
	}

}
