/*
 * Lists every MediaCaster of a server, read-only over GET. The base class fills the list from
 * MediaCasters.xml through the WMSXMLList mapping, and loadObject then sorts it by caster name,
 * ignoring case.
 */
package com.lanteza.wms.rest.server.mediacasters;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLList;

import java.util.Collections;
import java.util.List;

@JsonAutoDetect(fieldVisibility=JsonAutoDetect.Visibility.NONE,
				setterVisibility=JsonAutoDetect.Visibility.NONE,
				getterVisibility=JsonAutoDetect.Visibility.NONE,
				isGetterVisibility=JsonAutoDetect.Visibility.NONE,
				creatorVisibility=JsonAutoDetect.Visibility.NONE)
@XStreamAlias("MediaCasters")
@WMSDescription(
		text = "Server MediaCasters",
		get = "Retrieves the list of MediaCasters"
	)
@WMSConfig(restLocation = "/v2/servers/{serverName}/mediacasters", restVerbs = "GET", xmlFilename = "MediaCasters.xml", releaseBuild=15089)
public class MediaCastersConfig extends ConfigBase
{
	
	/**
	 * Each MediaCaster element under /Root/MediaCasters becomes one entry, and its Name is bound
	 * to the mediacastername variable of that entry.
	 */
	@JsonProperty("mediaCasters")
	@XStreamImplicit(itemFieldName="MediaCaster")
	@WMSXMLList(xpath="/Root/MediaCasters", keyxpath="/MediaCaster/Name", keyName="mediacastername")
	protected List<MediaCasterConfig> mediaCastersList;
	
	
	public MediaCastersConfig()
	{
		super.useLocalResourceIfAvailable = true;
	}
	
	public List<MediaCasterConfig> getMediaCastersList()
	{
		return mediaCastersList;
	}
	
	@Override
	protected boolean exists()
	{
		// The list resource always reports that it exists, even when no casters are configured.
		return true;
	}
	
	@Override
	public boolean loadObject()
	{
		boolean result = super.loadObject();
		// The list may still be null after loading, so it is sorted only when present, using
		// MediaCasterConfig.compareTo.
		if (mediaCastersList!=null)
			Collections.sort(mediaCastersList);
		// Returns the base load's result, whether or not a sort took place.
		return result;
	}
	
	public static MediaCastersConfig getObjectFromREST(WMSClientSecurity security)
	{
		return (MediaCastersConfig) ConfigBase.getObjectFromREST(ConfigBase.getUrl(MediaCastersConfig.class), MediaCastersConfig.class, security);
	}
}
