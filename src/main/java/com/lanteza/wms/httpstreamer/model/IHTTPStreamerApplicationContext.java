/*
 * Declares the state one HTTP streamer keeps per application instance. init binds it to an
 * application instance and a streamer item. The other members are getters and setters for
 * properties, origin mode, response headers, session limits and the origin session id provider,
 * plus filterQueryStr, which takes a form map and returns a map of the same type.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

/**
 * Per application instance state of one HTTP streamer (cupertino, mpegdash, smooth, ...):
 * its merged properties, repeater MediaCaster, HTTP origin mode and response header settings.
 */
public interface IHTTPStreamerApplicationContext
{
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem);

	public WMSProperties getProperties();

	public IApplicationInstance getAppInstance();

	public IVHost getVHost();

	public MediaCasterItem getRepeaterMediaCasterDef();

	public void setRepeaterMediaCasterDef(MediaCasterItem repeaterMediaCasterDef);

	public String getStreamTypeStr();

	public void setStreamTypeStr(String streamTypeStr);

	public boolean isStreamDomainProtectionActive();

	public void setStreamDomainProtectionActive(boolean streamDomainProtectionActive);

	public int getHTTPOriginMode();

	public void setHTTPOriginMode(int httpOriginMode);

	public boolean isHTTPOriginOn();

	public void setUserHTTPHeader(String key, String val);

	public Map<String, String> getUserHTTPHeaders();

	public void addQueryStrRemoveList(String queryStrRemove);

	public Map<String,String> filterQueryStr(Map<String,String> form);

	public String getCacheControlStatus4xx();

	public void setCacheControlStatus4xx(String cacheControlStatus4xx);

	public int getResponseOnIncompleteChunk();

	public void setResponseOnIncompleteChunk(int responseOnIncompleteChunk);

	public int getMaxHTTPSessionsPerTCPSession();

	public void setMaxHTTPSessionsPerTCPSession(int maxHTTPSessionsPerTCPSession);

	/**
	 * The provider's getHTTPOriginId receives this context as one of its arguments, so a provider
	 * can read these settings while it builds the id.
	 */
	public IHTTPStreamerHTTPOriginSessionIdProvider getHTTPOriginSessionIdProvider();

	public void setHTTPOriginSessionIdProvider(IHTTPStreamerHTTPOriginSessionIdProvider httpOriginSessionIdProvider);

}
