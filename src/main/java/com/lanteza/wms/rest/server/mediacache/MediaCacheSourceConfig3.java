package com.lanteza.wms.rest.server.mediacache;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import com.lanteza.wms.rest.WMSConfig;

import java.lang.reflect.Field;

/**
 * One MediaCache source of the version 3 MediaCache configuration (MediaCacheConfig3): the same
 * settings and MediaCache.xml paths as the version 2 source (keyed by sourceName), read from the
 * MediaCache.xml of the list that holds it. Not a REST resource of its own.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@JacksonXmlRootElement(localName = "MediaCacheSourceConfig3")
@WMSConfig(xmlFilename = "MediaCache.xml", releaseBuild = 15089)
public class MediaCacheSourceConfig3 extends MediaCacheSourceConfig
{
	public MediaCacheSourceConfig3()
	{
	}

	/**
	 * Returns the fields declared by MediaCacheSourceConfig rather than by this class, so anything
	 * reflecting through this hook sees exactly the version 2 source field set. A field added here
	 * would not appear in it.
	 */
	@Override
	protected Field[] getDeclaredFields()
	{
		return this.getClass().getSuperclass().getDeclaredFields();
	}
}
