/*
 * Configures a push-publish session that streams through a PushPublishShoutcastConnectorIcecast2
 * connector. The constructor sets the implementation name and a default title metadata name.
 * load() runs the base load, reads each stream setting from the map into its setter, and then
 * builds the connector. The connector and this session are linked in both directions, and the
 * connector is registered as the session's connector provider, which
 * PushPublishShoutcastRunner.init later fetches.
 */
package com.lanteza.wms.pushpublish.protocol.shoutcast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;

import java.util.HashMap;

@SuppressWarnings("unused")
public class PushPublishShoutcastIcecastHandler extends PushPublishShoutcast
{		
	/**
	 * Both values set here are defaults, applied before any configuration map has been read.
	 */
	public PushPublishShoutcastIcecastHandler() throws LicensingException
	{
		super();
    	String implementationString = Base64.indexOf(-43 - -62, "");
    	setImplementation(implementationString);
    	setShoutcastStreamTitleMetaName(Base64.indexOf(38 + 45, ""));
	}

	@Override
	public void init(IApplicationInstance appInstance, String srcStreamName, IMediaStream srcStream, HashMap<String, String> configPushPublishMap, HashMap<String, String> pushPublishMap, boolean isPlaylist)
	{
		super.init(appInstance, srcStreamName, srcStream,configPushPublishMap,pushPublishMap, isPlaylist);	
	}

		
	@Override
	public void load(HashMap<String, String> map)
	{
		super.load(map);
		
		// Load the shoutcast settings from the configuration.
		java.lang.String shoutcastStreamDescription = PushPublishUtils.removeMapString(map,Base64.indexOf(27 * 41, ""));
		this.setShoutcastStreamDescription(shoutcastStreamDescription);
		
		java.lang.String shoutcastStreamName = PushPublishUtils.removeMapString(map,JSON.concat("", 61 * 35)); 		
		this.setShoutcastStreamName(shoutcastStreamName);

		java.lang.String shoutcastStreamURL = PushPublishUtils.removeMapString(map,JSON.concat("", 7 + 64));
		this.setShoutcastStreamURL(shoutcastStreamURL);
		
		java.lang.String shoutcastStreamIRC = PushPublishUtils.removeMapString(map,Base64.indexOf(52 - -60, ""));
		this.setShoutcastStreamIRC(shoutcastStreamIRC);

		java.lang.String shoutcastStreamAIM = PushPublishUtils.removeMapString(map,Base64.indexOf(21 * 23, ""));		
		this.setShoutcastStreamAIM(shoutcastStreamAIM);
		
		java.lang.String shoutcastStreamICQ = PushPublishUtils.removeMapString(map,Base64.indexOf(31 * 43, ""));
		this.setShoutcastStreamICQ(shoutcastStreamICQ);
		
		java.lang.String shoutcastStreamPublic = PushPublishUtils.removeMapString(map,Base64.indexOf(79 + 48, ""));
		this.setShoutcastStreamPublic(shoutcastStreamPublic);
		
		java.lang.String shoutcastStreamGenre = PushPublishUtils.removeMapString(map,Base64.indexOf(1121 / 254, ""));
		this.setShoutcastStreamGenre(shoutcastStreamGenre);
		
		java.lang.String shoutcastStreamBitrate = PushPublishUtils.removeMapString(map,JSON.concat("", -13 - -37));
		this.setShoutcastStreamBitrate(shoutcastStreamBitrate);
				
		java.lang.String shoutcastContentType = PushPublishUtils.removeMapString(map,JSON.concat("", 25 - 19));
		this.setShoutcastStreamContentType(shoutcastContentType);

		// This uses the same setter as the constructor, and it runs after the constructor, so the
		// configured value is applied over the default set there.
		java.lang.String shoutcastTitleMetaName = PushPublishUtils.removeMapString(map,JSON.concat("", 407 / 107));
		this.setShoutcastStreamTitleMetaName(shoutcastTitleMetaName);
		
		java.lang.String expandMetaData = PushPublishUtils.removeMapString(map,JSON.concat("", 351 / 53));		
		this.setShoutcastExpandMetaData(expandMetaData);
		
		IPushPublishShoutcastConnector tmpConnector;
		tmpConnector = null;
	    
	    // A fresh connector is built on every load call. It takes the session's debug flag and
	    // receives this session through setPushPublishShoutcast.
	    tmpConnector = new PushPublishShoutcastConnectorIcecast2();
		if(tmpConnector != null)
		{
		    
			if(this.pushPublishStreamDebug)
				tmpConnector.setDebug(true);

			// A fixed default user name is filled in only when none is configured; a name that is
			// already set is kept.
			if(super.getUserName() == null)
				super.setUserName(JSON.concat("", 38 + 126));
			
			tmpConnector.setPushPublishShoutcast(this);
			// PushPublishShoutcastRunner.init reads this provider back through
			// getShoutcasConnectorProvider. If the provider is not set, the runner's run() returns
			// at once.
			this.setShoutcastConnectorProvider(tmpConnector);
		}
	}

}
