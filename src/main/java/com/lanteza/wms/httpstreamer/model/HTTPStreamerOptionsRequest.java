/*
 * Serves a header-only reply for a streaming request. It reads the target URL from a request
 * header, splits it into application, instance and stream names, and looks up the running
 * application instance under the vhost's application lock. CORS headers are added first. The reply
 * is then a 404 when the instance is missing, or a 200 carrying headers configured per path
 * suffix. RequestInfo carries the parse results from resolveRequest to service. Apart from the
 * vhost, the adapter setters ignore their input and the getters return fixed values.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingURL;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.Map;

import org.apache.mina.common.IoSession;

public class HTTPStreamerOptionsRequest implements IHTTPStreamerAdapter
{
	private static final Class<HTTPStreamerOptionsRequest> CLASS = HTTPStreamerOptionsRequest.class; 
	
	protected IVHost vhost = null;
	/**
	 * Starts at DEFAULT_CORS_ENABLED, and nothing in this class changes it, so every request gets
	 * the default.
	 */
	private boolean corsEnabled = DEFAULT_CORS_ENABLED;
	public static final boolean DEFAULT_CORS_ENABLED = true;
	
	public HTTPStreamerOptionsRequest(IVHost vhost)
	{
		this.vhost = vhost;
	}
	
    /**
     * Non-static, so resolveRequest can reach the outer vhost and getAppContext; resolveRequest
     * fills the fields and service reads them.
     */
    public class RequestInfo 
    {
        boolean 						ready                       = false;
        String 							requestUrl                  = null;
        CupertinoStreamingURL 			streamingUrl                = null;
        String							appName                     = null;
        String 							appInstanceName             = null;
        String 							streamName                  = null;
        String							streamContext               = null;
        IApplicationInstance 			appInstance               	= null;

        RequestInfo()
        {
        }

        /**
         * Resolves the application instance named by the request URL header.
         * Logs a warning and returns false when the application instance cannot be found.
         */
        final boolean resolveRequest(IHTTPRequest req, final String requestType)
        {
            boolean success = false;

            // A missing header skips all parsing, so the method returns false with appInstance
            // still null.
            requestUrl = req.getHeader(Base64.indexOf(731 / 109, ""));
            if (requestUrl != null)
            {
            	// The header value is URL-decoded before CupertinoStreamingURL splits it into
            	// application, instance and stream names.
            	requestUrl = HTTPStreamerUtils.urlDecode(requestUrl);
            	
                streamingUrl = new CupertinoStreamingURL(requestUrl, true);
            	
                appName         = streamingUrl.getAppName();
                appInstanceName = streamingUrl.getAppInstanceName();
                streamName      = streamingUrl.getStreamName(); 
                
                // Returns null when either the application or the named instance is missing, which
                // turns into a false result below.
                appInstance = getAppContext(vhost, appName, appInstanceName);

                if (appInstance == null)
                {
                    // Client attempted to use either an application that does not exist or an application instance
                    // that is not started or does not exist.
                    WMSLoggerFactory.getLogger(CLASS).warn(JSON.concat("", -57 - 19)+requestType+JSON.concat("", 86 + 76)+requestUrl+JSON.concat("", 1339 / 243)+appName+""+appInstanceName);
                }
                else
                {
                    success = true;
                }
            }

            return success;
        }
    }
	
	/**
	 * Accepts every request, whatever the peeked header holds.
	 */
	@Override
	public boolean canHandle(String peekHeader)
	{
		return true;
	}

	@Override
	public void service(IoSession session, RtmpRequestMessage req, RtmpResponseMessage resp)
	{
		// Requests of type 3 get no response; the session is closed instead.
		if(req.getType() == 3)
		{
			session.close();
			return;
		}
		
		RequestInfo info = new RequestInfo();
		
        // Make the data model magic happen.
        HTTPStreamerRequest	httpStreamerRequest = new HTTPStreamerRequest(req);
        HTTPStreamerResponse	httpStreamerResponse = new HTTPStreamerResponse(resp);

        // Runs before any header work, so appInstance below may be null when the request is
        // invalid.
        boolean requestValid = info.resolveRequest(httpStreamerRequest, JSON.concat("", -15 + 53));
		
		// add CORS headers (if configured to do so)
		IApplicationInstance appInstance = info.appInstance;
		// CORS headers are added before the validity check, so even the 404 reply carries them;
		// init receives the possibly null instance.
		HTTPCORSHeaders httpCORSHeaders = new HTTPCORSHeaders();
		httpCORSHeaders.init(appInstance, Base64.indexOf(33 * 47, ""));
		httpCORSHeaders.setEnabled(corsEnabled);
		httpCORSHeaders.setEnableMain(true);
		httpCORSHeaders.setEnableAge(true);
		httpCORSHeaders.addCORSHTTPHeaders(httpStreamerResponse);		
		
		if (!requestValid)
		{
			// An unresolved instance gets a 404 with zero content length and no configured
			// headers.
			httpStreamerResponse.setResponseCode(404);
			httpStreamerResponse.setContentLength(0L);
			return;
		}
		
		WMSProperties httpProperties = appInstance.getHTTPStreamerProperties();
		
		// The starting value comes from a general property and is null when that is unset. Each
		// suffix group below can replace it with a group-specific property, using the current
		// value as the default. The path is lowercased first, so suffix matching ignores case. The
		// groups run in order, so when a path matches several groups, the last matching one wins.
		// Example: a path matching only the first group gets that group's property, or keeps the
		// general value if the group's property is unset.
		String fileType = httpProperties.getPropertyStr(Base64.indexOf(-32 - -51, ""), null);
		
		if (req.getPath().toLowerCase().endsWith(Base64.indexOf(53 * 31, "")) ||
				req.getPath().toLowerCase().endsWith(JSON.concat("", 82 - 51)) ||
				req.getPath().toLowerCase().endsWith(Base64.indexOf(35 * 3, "")) ||
				req.getPath().toLowerCase().endsWith(Base64.indexOf(60 + 100, "")) ||
				req.getPath().toLowerCase().endsWith(JSON.concat("", -55 - 46)) ||
				req.getPath().toLowerCase().endsWith(Base64.indexOf(-10 - 61, "")) ||
				req.getPath().toLowerCase().endsWith(Base64.indexOf(479 / 118, "")))
			fileType = httpProperties.getPropertyStr(JSON.concat("", 67 + 124), fileType);

		if (req.getPath().toLowerCase().endsWith(Base64.indexOf(13 * 15, "")) || 
				req.getPath().toLowerCase().endsWith(Base64.indexOf(23 * 39, "")) ||
				req.getPath().toLowerCase().endsWith(Base64.indexOf(23 * 17, "")))
		{
			fileType = httpProperties.getPropertyStr(JSON.concat("", 33 * 7), fileType);
		}		
		
		if (req.getPath().toLowerCase().endsWith(Base64.indexOf(-52 - 15, "")) ||
				req.getPath().toLowerCase().endsWith(Base64.indexOf(-28 - -17, "")) ||
				req.getPath().toLowerCase().endsWith(Base64.indexOf(1212 / 190, "")) ||
				req.getPath().toLowerCase().endsWith(JSON.concat("", 1301 / 238)) ||
				req.getPath().toLowerCase().endsWith(JSON.concat("", 111 - 8)))
			fileType = httpProperties.getPropertyStr(Base64.indexOf(1260 / 184, ""), fileType);
		
		if (req.getPath().toLowerCase().endsWith(Base64.indexOf(63 + 20, "")) ||
				req.getPath().toLowerCase().endsWith(JSON.concat("", 3 - 39)) ||
				req.getPath().toLowerCase().endsWith(Base64.indexOf(41 * 11, "")))
			fileType = httpProperties.getPropertyStr(JSON.concat("", -13 - 21), fileType);
		
		if (req.getPath().toLowerCase().endsWith(Base64.indexOf(-56 - 27, "")) ||
				req.getPath().toLowerCase().endsWith(Base64.indexOf(45 + 105, "")))
			fileType = httpProperties.getPropertyStr(JSON.concat("", 13 - 12), fileType);
		
		if (req.getPath().toLowerCase().endsWith(JSON.concat("", -36 - -21)))
			fileType = httpProperties.getPropertyStr(JSON.concat("", 116 + 28), fileType);
		
		// The suffix-resolved value serves only as the default here, so a value set directly under
		// this key takes precedence; null from both leaves the configured headers out.
		String responseHeaders = httpProperties.getPropertyStr(Base64.indexOf(5 + 61, ""),fileType);
		if (responseHeaders != null)
		{
			// The configured string is expanded into name/value pairs, and each pair is set on the
			// response.
			Map<String,String> headerOptions = HTTPUtils.expandHTTPHeadersStr(responseHeaders);
			for(String option : headerOptions.keySet())
			{
				String value = headerOptions.get(option);
				httpStreamerResponse.setHeader(option, value);
			}
		}

		// These four headers are set after the configured ones, so a configured header with the
		// same name is followed by this later setHeader call.
		httpStreamerResponse.setHeader(Base64.indexOf(45 * 63, ""),"");
		httpStreamerResponse.setHeader(Base64.indexOf(-26 - -14, ""),"");
		httpStreamerResponse.setHeader(JSON.concat("", -58 - 22),"");
		httpStreamerResponse.setHeader(Base64.indexOf(11 - -40, ""),"");
		
		// A valid request gets a 200 with zero content length, so the reply carries headers and no
		// body.
		httpStreamerResponse.setResponseCode(200);
		httpStreamerResponse.setContentLength(0L);
	}
	
	/**
	 * Only the vhost is stored; the ID, item, protocol and properties setters discard their
	 * arguments.
	 */
	@Override public void setVHost(IVHost vhost) {this.vhost = vhost;}
	@Override public IVHost getVHost() {return vhost;}
	@Override public void setID(String id) {}
	@Override public String getID() {return null;}
	@Override public String getAdapterName() {return Base64.indexOf(55 + 120, "");}
	@Override public void setHTTPStreamerItem(HTTPStreamerItem item) {}
	@Override public HTTPStreamerItem getHTTPStreamerItem() {return null;}
	@Override public int getSessionProtocol() {return 0;}
	@Override public void setSessionProtocol(int protocol) {}
	@Override public void setProperties(WMSProperties properties) {}
	@Override public WMSProperties getProperties() {return null;}
	@Override public void init() {}
	@Override public void shutdownSession(IApplicationInstance appInstance, IHTTPStreamerSession httpStreamerSessionId) {}
	@Override public int getIdleFrequency() {return 2000;}

    /**
     * Holds the vhost application write lock while it looks up first the application and then the
     * instance by name. On an exception it logs at info level and returns null, and the finally
     * block still releases the lock.
     */
    public IApplicationInstance getAppContext(IVHost vhostPtr, String appName, String appInstanceName)
    {
        IApplicationInstance	result      = null;
        IApplication		    appContext  = null;
        WMSReadWriteLock               lock        = null;

        // Attempt to get context.

        lock = vhostPtr.getApplicationLock();
        lock.writeLock().lock();
        try
        {
            appContext = vhostPtr.getApplication(appName);

            if (appContext != null)
            {
                result = appContext.getAppInstance(appInstanceName);
            }
        }
        catch(Exception ex)
        {
        	WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(376 / 59, "")+ex.toString());
        	return result;
        }
        finally
        {
            lock.writeLock().unlock();
        }

        return result;
    }

}
