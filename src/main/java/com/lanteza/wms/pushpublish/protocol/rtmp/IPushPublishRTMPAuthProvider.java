package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.request.RequestFunction;

/**
 * Authenticates an RTMP push publisher with the destination server: adds the credentials to the connect query
 * string and reads the server's answer to the connect call.
 */
public interface IPushPublishRTMPAuthProvider
{
	public void init(PushPublishRTMP publisher);
	public PushPublishRTMP getPublisher();

	public String getUserName();
	public void setUserName(String userName);
	public String getPassword();
	public void setPassword(String password);

	/**
	 * Gets the query string built from the configured and appended parts, possibly empty. It must
	 * not return null, because the caller calls length() on the result.
	 */
	public String addAuthQueryString(String queryStr);
	/**
	 * Called for every connect result that carries an info object, before the publisher checks the
	 * status.
	 */
	public void handleConnectResponse(RequestFunction function, AMFDataList parameters);
}
