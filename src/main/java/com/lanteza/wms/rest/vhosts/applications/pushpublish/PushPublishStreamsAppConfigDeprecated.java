/*
 * Accepts POSTs on the hidden sourcestreams route and creates one index-addressed push-publish
 * entry. Listing and loading are inherited from PushPublishStreamsAppConfig; only post is
 * replaced. The new post delegates to PushPublishStreamAppConfigDeprecated, so the new entry's
 * name comes from its index.
 */
package com.lanteza.wms.rest.vhosts.applications.pushpublish;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("PushPublishStreamsDeprecated")
@WMSDescription(text = "Application PushPublish Streams (DEPRECATED)", post="Adds a PushPublish Stream to list of PushPublish Streams for the specified Application (DEPRECATED)", postModel="PushPublishStreamAppConfigDeprecated")
@WMSConfig(
		restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/pushpublish/sourcestreams", 
		restVerbs = "POST",
		xmlFilename = "",
		hiddenAPI=true,
		releaseBuild = 15089)
public class PushPublishStreamsAppConfigDeprecated extends PushPublishStreamsAppConfig
{
	public PushPublishStreamsAppConfigDeprecated()
	{
		
	}
	
	public PushPublishStreamsAppConfigDeprecated(String vhostName, String appName)
	{
		super(vhostName, appName);
	}

	@Override
	public Representation post(Representation entity)
	{
		// This follows the parent post but uses the deprecated entry type. The shared key map and
		// the request go to that entry, and its status and any exception XML are copied to this
		// response.
		PushPublishStreamAppConfigDeprecated restObj = new PushPublishStreamAppConfigDeprecated();
		restObj.stringKeyMap = this.stringKeyMap;
		entity = restObj.post(entity, getRequest());
		
		setStatus(restObj.getStatus());

		if (restObj.currentException != null)
			getResponse().setEntity(restObj.currentException.getXML(), MediaType.APPLICATION_XML);
		
		return entity;
	}
}
