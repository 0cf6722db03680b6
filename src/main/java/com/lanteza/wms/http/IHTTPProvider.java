/*
 * Contract for an HTTP provider tied to a virtual host: bind and unbind callbacks, property
 * configuration, request handling, and adding CORS headers to responses.
 */
package com.lanteza.wms.http;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

public interface IHTTPProvider 
{
    public void onBind(IVHost vhost, HostPort hostPort);
    public void onUnbind(IVHost vhost, HostPort hostPort);
    public void setProperties(WMSProperties props);
    public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp);
    public void addCORSHeaders(IHTTPResponse resp);
}
