/*
 * Lists media cache sources as name-and-URL entries and forwards creation of a new source to
 * MediaCacheSourceConfig. loadObject reads the full media cache configuration and rebuilds the
 * list from it. post passes the request body to a fresh MediaCacheSourceConfig, then copies its
 * status and any error into this response. The list is the class's only state.
 */
package com.lanteza.wms.rest.server.mediacache;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;

import java.util.ArrayList;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;

@JsonAutoDetect(fieldVisibility=JsonAutoDetect.Visibility.NONE,getterVisibility=JsonAutoDetect.Visibility.NONE,isGetterVisibility=JsonAutoDetect.Visibility.NONE,setterVisibility=JsonAutoDetect.Visibility.NONE,creatorVisibility=JsonAutoDetect.Visibility.NONE)
@XStreamAlias("MediaCacheSources")
@WMSDescription(text="MediaCache Sources",
	get="Retrieves the list of MediaCache Sources",
	post="Adds the specified MediaCache Source to the list",
	postModel="MediaCacheSourceConfig"
)
@WMSConfig(restLocation="/v2/servers/{serverName}/mediacache/sources", restVerbs="GET,POST", xmlFilename="MediaCache.xml", releaseBuild=15089)
public class MediaCacheSourcesConfig extends ConfigBase
{
	/**
	 * XStream writes each entry as its own Sources element with no wrapping list element.
	 */
	@JsonProperty("sources")
	@XStreamImplicit(itemFieldName = "Sources")
	private List<ShortObject> sources = new ArrayList<ShortObject>();

	public List<ShortObject> getSources()
	{
		return sources;
	}
	
	public void setSources(List<ShortObject> sources)
	{
		this.sources = sources;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}
	
	@Override
	public boolean hasWarnings()
	{
		return false;
	}

	@Override
	public boolean loadObject()
	{
		// A fresh MediaCacheConfig is loaded on every call, and its own load result is not
		// checked; this method returns true whatever it reports.
		MediaCacheConfig mediaCacheObj = new MediaCacheConfig();
		mediaCacheObj.loadObject();

		// Clearing first keeps repeated loads from duplicating entries. If getUrl returns U, a
		// source named a is listed with URL U + "/a".
		sources.clear();
		for (MediaCacheSourceConfig mediaSrc : mediaCacheObj.mediaCacheSources)
			this.sources.add(new ShortObject(mediaSrc.name, this.getUrl() + "/" + mediaSrc.name));
		return true;
	}

	@Override
	public Representation post(Representation entity)
	{
		MediaCacheSourceConfig cfg = new MediaCacheSourceConfig();
		Representation rep=cfg.post(entity, getRequest());
		// The child's status is copied whether or not it succeeded. When it recorded an exception,
		// that exception's XML becomes the response entity as APPLICATION_XML.
		setStatus(cfg.getStatus());
		if (cfg.currentException!=null)
		{
			getResponse().setEntity(cfg.currentException.getXML(), MediaType.APPLICATION_XML);
		}
		return rep;
	}

	public static MediaCacheSourcesConfig getObjectFromREST(WMSClientSecurity security)
	{
		return (MediaCacheSourcesConfig)getObjectFromREST(getUrl(MediaCacheSourcesConfig.class), MediaCacheSourcesConfig.class, security);
	}
}
