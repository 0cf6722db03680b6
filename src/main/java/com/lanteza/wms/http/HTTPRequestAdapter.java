/*
 * Hands one incoming request to the first provider of its host port that accepts its path. A
 * single HTTPRequest and HTTPResponse pair wraps the messages and is shared by every provider
 * tried.
 */
package com.lanteza.wms.http;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.HostPort;

import java.util.Iterator;
import java.util.List;

public class HTTPRequestAdapter
{
	static public void service(RtmpRequestMessage req, RtmpResponseMessage res)
	{
		HostPort hostport = req.getHostPort();
		// With no host port or no provider list nothing is dispatched and the response is left
		// untouched.
		List<IHTTPProvider> coll = hostport == null ? null : hostport.getHttpProviders();
		
		if (coll != null)
		{
			HTTPRequest wReq = new HTTPRequest(req);
			HTTPResponse wRes = new HTTPResponse(res);
			String path = req.getPath();
			Iterator<IHTTPProvider> it = coll.iterator();
			while(it.hasNext())
			{
				try
				{
					IHTTPProvider prov = it.next();
					if (prov==null)
						continue;
					
					// Providers that are not IHTTPProvider2 accept every path, so their list
					// position decides whether later providers are reached.
					boolean b = true;
					if (prov instanceof IHTTPProvider2)
					{
						b = ((IHTTPProvider2)prov).canHandle(path);
					}
					
					if (b)
					{
						prov.addCORSHeaders(wRes);
						prov.onHTTPRequest(req.getVHost(), wReq, wRes);
						// Stops after the first provider that accepts; if a provider throws, the
						// error is logged and the loop moves on to later providers.
						break;
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPRequestAdapter.class).error(JSON.concat("", 813 / 129), e);	
				}
			}
		}
	}
}
