/*
 * Serves the list of MediaCache stores for a server and accepts new stores by POST. GET builds a
 * list of name-and-link entries from a freshly loaded MediaCacheConfig instead of from an XPath
 * list of its own. POST creates a MediaCacheStoreConfig, hands it the request body, and copies its
 * status and any error onto this response.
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

@JsonAutoDetect(fieldVisibility=JsonAutoDetect.Visibility.NONE,
	setterVisibility=JsonAutoDetect.Visibility.NONE,
	getterVisibility=JsonAutoDetect.Visibility.NONE,
	isGetterVisibility=JsonAutoDetect.Visibility.NONE,
	creatorVisibility=JsonAutoDetect.Visibility.NONE)
@XStreamAlias("MediaCacheStores")
@WMSDescription(
	text = "Server MediaCache Stores",
	get = "Retrieves the list of MediaCache Stores",
	post = "Adds the specified MediaCache Store to the list",
	postModel = "MediaCacheStoreConfig"
)
@WMSConfig(restLocation = "/v2/servers/{serverName}/mediacache/stores", restVerbs = "GET,POST", xmlFilename = "MediaCache.xml", releaseBuild=15089)
public class MediaCacheStoresConfig extends ConfigBase
{
	@JsonProperty("stores")
	@XStreamImplicit(itemFieldName="Stores")
	private List<ShortObject> stores = new ArrayList<>();
	
	public MediaCacheStoresConfig()
	{
		// intentionally empty
	}

	public List<ShortObject> getStores()
	{
		return stores;
	}

	public void setStores(List<ShortObject> stores)
	{
		this.stores = stores;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}

	@Override
	public boolean hasWarnings()
	{
		// The listing never reports warnings.
		return false;
	}

	@Override
	public boolean loadObject()
	{
		MediaCacheConfig config = new MediaCacheConfig();
		// The boolean result of this load is ignored; the loop below uses whatever
		// mediaCacheStores holds afterwards.
		config.loadObject();

		// Cleared first so that repeated loads on the same object do not add duplicate entries.
		stores.clear();

		for (MediaCacheStoreConfig store : config.mediaCacheStores)
			stores.add(new ShortObject(store.getName(), getUrl() + "/" + store.getName()));

		// Always reports success, even when the inner load returned false.
		return true;
	}
	
	@Override
	public Representation post(Representation entity)
	{
		Representation resp = null;
		
		MediaCacheStoreConfig storeConfig = new MediaCacheStoreConfig();
		resp = storeConfig.post(entity, getRequest());
		
		// The single store's outcome becomes this response's status.
		setStatus(storeConfig.getStatus());

		// On failure the response body is set to the exception's XML, while the representation
		// from the store's post is still returned.
		if (storeConfig.currentException != null)
			getResponse().setEntity(storeConfig.currentException.getXML(), MediaType.APPLICATION_XML);
		
		return resp;
	}

	public static MediaCacheStoresConfig getObjectFromREST(WMSClientSecurity security)
	{
		return (MediaCacheStoresConfig) getObjectFromREST(ConfigBase.getUrl(MediaCacheStoresConfig.class), MediaCacheStoresConfig.class, security);
	}

}
