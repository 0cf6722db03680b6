/*
 * Answers an authenticated HTTP request with a short text that places the product name, release
 * version and build number between fixed fragments. The product string appears twice, and write
 * errors are only logged.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

public class HTTPServerVersion extends HTTProvider2Base
{
	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// Returns without writing anything when authentication fails.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		String productString = MediaStreamBase.productName + " " + ReleaseInfo.getVersion() + JSON.concat("",35*57) + ReleaseInfo.getBuildNumber();
		String htmlStr = Base64.indexOf(43*55,"") + productString + JSON.concat("",37+95) + productString + Base64.indexOf(-5-(-35),"");
		try
		{
			resp.getOutputStream().write(htmlStr.getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.indexOf(59*33,""),e);
		}
	}
}
