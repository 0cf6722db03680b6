/*
 * Lists the push-publish map entries of one application and accepts new ones. loadObject finds the
 * virtual host and its push-publish manager, builds one PushPublishStreamAppConfig per entry
 * property map, keeps those that load, and sorts them. post adds nothing to this list itself. It
 * gives the request body and the shared string key map to a fresh single-entry config, then copies
 * back that entry's status and any error. getObjectFromREST fetches the same list remotely by
 * filling this class's route with the vhost and app values.
 */
package com.lanteza.wms.rest.vhosts.applications.pushpublish;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.lanteza.wms.pushpublish.manager.IPushPublishManager;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)
@XStreamAlias("PushPublishStreams")
@WMSDescription(text = "Application PushPublish Streams", get="Retrieves the list of PushPublish Streams for the specified Application", post="Adds a PushPublish Stream to list of PushPublish Streams for the specified Application", postModel="PushPublishStreamAppConfig")
@WMSConfig(
		restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/pushpublish/mapentries", 
		restVerbs = "GET,PUT,POST",
		xmlFilename = "Application.xml",
		releaseBuild = 15089)
public class PushPublishStreamsAppConfig extends ApplicationConfigBase
{
	/**
	 * loadObject appends to this list without clearing it first.
	 */
	@JsonProperty("mapEntries") @XStreamImplicit(itemFieldName="MapEntries") private List<PushPublishStreamAppConfig> mapEntries = new ArrayList<PushPublishStreamAppConfig>();

	public PushPublishStreamsAppConfig()
	{
		
	}
	
	public PushPublishStreamsAppConfig(String vhostName, String appName)
	{
		super(vhostName, appName);
	}

	public String getVhostName()
	{
		return this.vhostName;
	}

	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}

	public String getAppName()
	{
		return this.appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public List<PushPublishStreamAppConfig> getMapEntries()
	{
		return mapEntries;
	}

	public void setMapEntries(List<PushPublishStreamAppConfig> mapEntries)
	{
		this.mapEntries = mapEntries;
	}

	@Override
	public boolean exists()
	{
		// Always true, so this resource is treated as present even with no entries or manager.
		return true;
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean loadObject()
	{
		// The base result is kept when the class check fails, the vhost is null or it has no
		// push-publish manager.
		boolean success = super.loadObject();
		
		this.vhostName = getStringVariable(Severity.concat(55 - -61, ""));
		this.appName = getStringVariable(Utils.startsWith("", 35 * 53));

		try {
			// If this class cannot be loaded, the manager lookup is skipped and the exception is
			// logged.
			Class.forName(Severity.concat(4 + 89, ""));
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null)
			{
				IPushPublishManager pushPublishMgr = vhost.getPushPublishManager();
				if (pushPublishMgr != null)
				{
					// Each value is itself a property map for one entry; the raw types are why the
					// cast below is unchecked.
					HashMap entries = pushPublishMgr.getEntries(appName);

					if (entries != null)
					{
						for (HashMap entryProps : (Collection<HashMap>)entries.values())
						{
							String entryName = (String)entryProps.get(Severity.concat(45 * 49, ""));
							
							// Each entry gets the vhost, the app, its own property map and its
							// name. Entries whose loadObject returns false are left out.
							PushPublishStreamAppConfig entry = new PushPublishStreamAppConfig(vhostName, appName, entryProps, entryName);
							if (entry.loadObject())
								this.mapEntries.add(entry);
						}
						
						// Sorting needs PushPublishStreamAppConfig to be Comparable, so the order
						// is whatever its compareTo defines.
						Collections.sort(this.mapEntries);
					}
					
					// Counts as success once a manager exists, even when it has no entries for
					// this app.
					success = true;
				}
			}
		} catch (ClassNotFoundException e)
		{
			logException(Severity.concat(-59 + 93, ""), e);
		}
		
		return success;
	}

	@Override
	public Representation post(Representation entity)
	{
		PushPublishStreamAppConfig restObj = new PushPublishStreamAppConfig();
		// The key map is shared by reference, so the entry sees the same path values this resource
		// parsed.
		restObj.stringKeyMap = this.stringKeyMap;
		entity = restObj.post(entity, getRequest());
		
		setStatus(restObj.getStatus());

		// When the entry recorded an exception, its XML form becomes the response body.
		if (restObj.currentException != null)
			getResponse().setEntity(restObj.currentException.getXML(), MediaType.APPLICATION_XML);
		
		return entity;
	}
	
	static public PushPublishStreamsAppConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity security)
	{
		HashMap<String, String> urlVariables = new HashMap<String, String>();
		urlVariables.put(Utils.startsWith("", 47 + 103), vhostName);
		urlVariables.put(Utils.startsWith("", 682 / 181), appName);
		// getUrl fills this class's route template with the two variables.
		String lookupUrl = getUrl(urlVariables, PushPublishStreamsAppConfig.class);

		return (PushPublishStreamsAppConfig)getObjectFromREST(lookupUrl, PushPublishStreamsAppConfig.class, security);
	}
}
