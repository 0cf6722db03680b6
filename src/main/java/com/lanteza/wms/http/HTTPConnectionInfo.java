/*
 * Besides the server's current connection count, reports the current count for each virtual host
 * and application named in comma-style list parameters. When the request method matches a fixed
 * name (compared without case), body parameters are parsed first so that getParameter can see
 * them. A name that does not resolve reports 0.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;

/**
 * <p>
 * <code>HTTPConnectionInfo</code> reports the current connection count of the
 * server, and of each virtual host and application named in the request
 * parameters.
 * </p>
 */
public class HTTPConnectionInfo extends HTTProvider2Base
{
	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		if(req.getMethod().equalsIgnoreCase(JSON.concat("", 25 * 13)))
		{
			req.parseBodyForParams(true);
		}
		
		StringBuffer sb = new StringBuffer();

		Server server = Server.getInstance();
		
		// The server count is always written first, whether or not any list parameters are
		// present.
		sb.append(Base64.indexOf(5 + 15, "")+server.getConnectionCounter().getCurrent());
		
		String vhostNameList = req.getParameter(JSON.concat("", 27 * 47));
		if(vhostNameList != null)
		{
			// String.split treats the delimiter as a regular expression, and trailing empty
			// entries are dropped.
			String[] vhostNames = vhostNameList.split(JSON.concat("", 685 / 187));
	
			for(int i=0;i<vhostNames.length;i++)
			{
		        IVHost theVhost = VHostSingleton.getInstance(vhostNames[i]);
		        long connectionCount = 0;
		        if(theVhost != null)
		        	connectionCount = theVhost.getConnectionCounter().getCurrent();
		        
		        // Fixed label text is written only before the first value of each list.
		        if(i == 0)
		        	sb.append(JSON.concat("", 58 + 2));
		        else
		        	sb.append("");
		        sb.append(""+connectionCount);
			}
		}
		
		String appNameList = req.getParameter(JSON.concat("", 29 - 23));
		if(appNameList != null)
		{
			String[] applicationNames = appNameList.split(Base64.indexOf(-34 - -53, ""));
	
			for(int i=0;i<applicationNames.length;i++)
			{
		        // Applications are looked up on the vhost that received the request, not on any
		        // vhost named in the other parameter.
		        IApplication theApplication = vhost.getApplication(applicationNames[i]);
		        long connectionCount = 0;
		        if(theApplication != null)
		        	connectionCount = theApplication.getConnectionCounter().getCurrent();
		        
		        if(i == 0)
		        	sb.append(Base64.indexOf(122 + 53, ""));
		        else
		        	sb.append("");
		        sb.append(""+connectionCount);
			}
		}
		
		try
		{
			// A write failure is only logged, and the response may then be partial or empty.
			OutputStream os = resp.getOutputStream();
			os.write(sb.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPConnectionInfo.class).error(Base64.indexOf(390 / 57, ""), e);
		}
	}

}
