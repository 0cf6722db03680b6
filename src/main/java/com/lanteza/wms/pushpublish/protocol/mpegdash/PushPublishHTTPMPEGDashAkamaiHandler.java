/*
 * Extends the Akamai MPEG-DASH push by reading one more option, a representation id, from the
 * push-publish map after the base class has loaded its own settings; init and setDebugLog only
 * delegate to the base class.
 */
package com.lanteza.wms.pushpublish.protocol.mpegdash;

import com.lanteza.util.Base64;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;

import java.util.HashMap;

/**
 * Support that can be used to push a stream using HTTP MPEG - DASH to an Akamai MediaHub Storage ingress endpoint.
 * 
 */
public class PushPublishHTTPMPEGDashAkamaiHandler extends PushPublishHTTPMPEGDashAkamai
{
	public static final Class<PushPublishHTTPMPEGDashAkamaiHandler> CLASS = PushPublishHTTPMPEGDashAkamaiHandler.class;
	public static final String CLASSNAME = "PushPublishHTTPMPEGDashAkamaiHandler";

	public PushPublishHTTPMPEGDashAkamaiHandler() throws LicensingException
	{
	}

	@Override
	public void init(IApplicationInstance appInstance, String pushPublishName, IMediaStream stream, HashMap<String, String> pushPublishMap, HashMap<String, String> connectionMap, boolean outputConnectionLog)
	{
		super.init(appInstance, pushPublishName, stream, pushPublishMap, connectionMap, outputConnectionLog);

	}

	@Override
	public void load(HashMap<String, String> pushPublishMap)
	{
		super.load(pushPublishMap);

		// The id is applied only when StringUtils.isEmpty does not flag the value, so an absent or
		// empty option keeps whatever id was already set.
		String tempStr = PushPublishUtils.removeMapString(pushPublishMap, Base64.indexOf(83 + 7, "")); 
		if (!StringUtils.isEmpty(tempStr))
			setRepresentationId(tempStr);
	}

	@Override
	public void setDebugLog(boolean debugLog)
	{
		super.setDebugLog(debugLog);

	}

}
