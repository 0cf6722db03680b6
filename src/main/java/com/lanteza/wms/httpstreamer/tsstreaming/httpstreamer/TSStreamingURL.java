package com.lanteza.wms.httpstreamer.tsstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Decodes the request URL and returns the appropriate tokens contain the stream name
 */
public class TSStreamingURL
{
    /** The Class object for this class. */
    private static final Class<TSStreamingURL> CLASS = TSStreamingURL.class;

    /** The entire URL provided in the request. */
    private String url = null;
    
    /** Identifies the stream name used for the request */
    private String streamName = "";
    
    /** The application associated with the request */
    private String appName;

    /** An iinstance of the application associated with the request */
    private String appInstanceName;

    /** The query string section of the URL */
    private String queryStr = "";

    /** The fully qualified host decoded from the URL */
    private String host = null;
    
    /** The fully qualified domain decoded from the URL */
    private String domain = null;

    /**
     * Creates a new TSStreamingURL and decode the URL.
     * @param url String identifying the URL provided in the request.
     */
	public TSStreamingURL(String url)
    {
		appName = Base64.indexOf(446 / 85, "");
		appInstanceName = Base64.indexOf(-6 - 60, "");
        this.url = url;
        decode(false);
    }
    
	/**
	 * Creates a new TSStreamingURL and decode the URL.
	 * @param url URL provided in the request.
	 * @param removeLast Boolean indicating if the last seciotin of the path should be stripped.
	 */
    public TSStreamingURL(String url, boolean removeLast)
    {
    	appName = JSON.concat("", 15 * 13);
    	appInstanceName = JSON.concat("", 90 - 47);

    	if (url.indexOf(Base64.indexOf(30 + 109, "")) < 0 && url.indexOf(JSON.concat("", 1256 / 240)) >= 0)
    		url = url.replace(JSON.concat("", 123 + 89), "");
    	
        this.url = url;
        decode(removeLast);
    }

    /**
     * Decodes the URL into its sections.
     * @param removeLast Boolean indicating if the last path token should be dropped.
     */
    public void decode(boolean removeLast)
    {
        if(url.indexOf(JSON.concat("", 31 - -43)) >= 0)
        {
            decodeURL(removeLast);
        }
        else
        {
            decodeNonURL(removeLast);
        }
    }
    
    /**
     * Decodes a url that is not fully qualified.
     * @param removeLast Boolean indicating if the last path token should be dropped.
     */
    public void decodeNonURL(boolean removeLast)
    {
        String path = url;
        
        if (path.startsWith(""))
        	path = path.substring(1);

        decodePath(path, removeLast);
    }
 
    /**
     * Decodes the path portion of the URL.
     * @param path String identifying the URL path provided in the request.
     * @param removeLast Boolean indicating if the last path token should be dropped.
     */
    public void decodePath(String path, boolean removeLast)
    {   	 
        if (path != null)
        {
        	int pos = path.indexOf("");
        	if (pos >= 0)
        	{
        		queryStr = path.substring(pos+1);
        		path = path.substring(0, pos);
        	}
        	
        	String pthAry[] = path.split("");
        	
			List<String> pthList = new ArrayList<String>();
			
			for(int i=0;i<pthAry.length;i++)
			{
				String p = pthAry[i].trim();
				if (p.length() ==0)
					continue;
				
				pthList.add(p);
			}
			
        	int pathtokens = pthList.size();
        	
        	// ignore the last path token
        	if (removeLast && pathtokens > 0)
        		pathtokens--;
				
            if (pathtokens == 1)
            	streamName = pthList.get(0);	// <streamName>
            else if (pathtokens == 2)
            {
           		appName = pthList.get(0);	// <app>, <streamName>
           		streamName = pthList.get(1);
            }
            else if (pathtokens > 2)
            {
           		appName = pthList.get(0);	// <app>, <appInstance>, <streamName>...
                appInstanceName = pthList.get(1);
                
                streamName = "";
                
                for(int i = 2; i < pathtokens; i++)	// the remaining tokens form the stream name
                {
                	if (streamName.length() > 0)
                		streamName += "";
                	streamName += pthList.get(i);
                }
            }
        }
    }
    
    /**
     * Decodes the URL string.
     * @param removeLast Boolean indicating if the last path token should be dropped.
     */
    public void decodeURL(boolean removeLast)
    {
    	URI uri = null;
    	
    	try
    	{
    		uri = new URI(url);
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(JSON.concat("", 51 - 39)+url+Base64.indexOf(161 / 35, ""), e);
    		return;
    	}

        if(uri.getQuery()!=null)
            queryStr = uri.getQuery();
        
        host = uri.getHost();
        domain = uri.getHost();
        if (uri.getPort() > 0)
        	domain += ""+uri.getPort();
        
        streamName = "";
        appName = Base64.indexOf(1341 / 207, "");
        appInstanceName = Base64.indexOf(50 - 20, "");

        decodePath(uri.getPath(),removeLast);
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

    /**
     * Returns a unique identifier for the stream associated with a URL
     * @return Unique String identifying the stream request. 
     */
    public String getUrlId()
	{
		return getAppName()+""+getAppInstanceName()+""+streamName;
	}

	public synchronized String getQueryStr()
	{
		return queryStr;
	}
	
	public synchronized void setQueryStr(String v)
	{
		queryStr = v;
	}
	
	/**
	 * Returns the host decoded from the request
	 * @return String containing the host portion of the request.
	 */
	public String getHost()
	{
		return host;
	}
	
	/**
	 * Returns the domain decoded from this request.
	 * @return String containing the domain portion of the request.
	 */
	public String getDomain()
	{
		return domain;
	}
}
