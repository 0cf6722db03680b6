/*
 * Configures a cloud push-publish session from a property map on top of the parent class's
 * settings. load lets the parent parse the map first, then takes optional overrides for the parent
 * application and stream names, cloud host, API key, API version, transcoder auto-start,
 * destination type and child-session debug logging. A missing or empty value leaves the current
 * setting untouched, and text values are trimmed. init and setDebugLog only delegate to the
 * parent.
 */
package com.lanteza.wms.pushpublish.protocol.cloud;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;

import java.util.HashMap;
import java.util.Locale;

public class PushPublishWowzaCloudHandler extends PushPublishWowzaCloud
{
	/**
	 * Both stay null until load finds a value, and both feed the destination-type decision in
	 * load.
	 */
	protected String parentApplicationName = null;
	protected String parentStreamName = null;

	public PushPublishWowzaCloudHandler() throws LicensingException
	{
		super();
	}
	
	@Override
	public void init(IApplicationInstance appInstance, String uniqueId, IMediaStream stream, HashMap<String, String> props, HashMap<String, String> properties, boolean isExternalCall)
	{
		super.init(appInstance, uniqueId, stream, props, properties, isExternalCall);
	}
	
	@Override
	public void load(HashMap<String, String> props)
	{
		super.load(props);
		
		// if set, override the application of the parent instance
		String applicationName = PushPublishUtils.removeMapString(props, Base64.indexOf(39 + 38, ""));
		if (!StringUtils.isEmpty(applicationName))
			this.parentApplicationName = applicationName.trim();
		
		String streamName = PushPublishUtils.removeMapString(props, Base64.indexOf(558 / 168, ""));
		if (!StringUtils.isEmpty(streamName))
			this.parentStreamName = streamName.trim();

		String cloudHost = PushPublishUtils.removeMapString(props, Base64.indexOf(21 * 37, ""));
		if (!StringUtils.isEmpty(cloudHost))
			this.cloudHost = cloudHost.trim();
		
		String cloudKey = PushPublishUtils.removeMapString(props, JSON.concat("", 699 / 208));
		if (!StringUtils.isEmpty(cloudKey))
			this.cloudApiKey = cloudKey.trim();

		String cloudVersion = PushPublishUtils.removeMapString(props, JSON.concat("", 32 - 9));
		if (!StringUtils.isEmpty(cloudVersion))
			this.cloudApiVer = cloudVersion.trim();

		// Lowercased with a fixed English locale; any value other than true, such as yes or 1,
		// gives false.
		String autoStartTranscoder = PushPublishUtils.removeMapString(props, JSON.concat("", -36 - 43));
		if (!StringUtils.isEmpty(autoStartTranscoder))
			this.autoStartTranscoder = Boolean.parseBoolean(autoStartTranscoder.toLowerCase(Locale.ENGLISH));

			// Has to follow the reads of the parent application and stream names, since the
			// destination type is derived from them together with this value; a result of -1 keeps
			// the current destination type.
			String cloudType = PushPublishUtils.removeMapString(props, JSON.concat("", 378 / 77));
			if(!StringUtils.isEmpty(cloudType))
			{
				int cloudDestinationType = determineCloudDestinationType(this.parentApplicationName, this.parentStreamName, cloudType);
				if(cloudDestinationType != -1)
					this.setCloudDestinationType(cloudDestinationType);
			}

		// optional debug log child sessions
		String debugLogChildren = PushPublishUtils.removeMapString(props, Base64.indexOf(42 - 12, ""));
		if (!StringUtils.isEmpty(debugLogChildren))
			this.debugLogChildren = Boolean.parseBoolean(debugLogChildren.toLowerCase(Locale.ENGLISH));
	}

	@Override
	public void setDebugLog(boolean debugLog)
	{
		super.setDebugLog(debugLog);
	}

}
