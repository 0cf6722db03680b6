/*
 * Models one named stream group of an application instance for the REST layer, serialized through
 * Jackson and XStream under the annotated property names. loadObject() walks from host to
 * application to instance to find the live group with the requested name. It copies that group's
 * name, transcode flag and sorted member stream names through loadObject(Object). The reset,
 * disconnect and remove actions act on the live server through HTTPStreamManager, and reset and
 * disconnect iterate members, so the group must be loaded first. Each action returns a WMSResponse
 * on success; on failure it logs, sets a not-found status and returns null.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.streamgroups;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamConverter;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSStringCollectionConverter;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.restlet.data.Status;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility=JsonAutoDetect.Visibility.NONE, getterVisibility=JsonAutoDetect.Visibility.NONE, isGetterVisibility=JsonAutoDetect.Visibility.NONE, setterVisibility=JsonAutoDetect.Visibility.NONE, creatorVisibility=JsonAutoDetect.Visibility.NONE)
@XStreamAlias("StreamGroup")
@WMSDescription
	(
		text="Application Instance Stream Group",
		get="Retrieves the specified StreamGroup configuration",
		put="Updates the specified StreamGroup configuration"
	)
@WMSConfig
	(
		restLocation			 = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/streamgroups/{groupName}",
		restVerbs				 = "GET",
		xmlFilename				 = "Application.xml",
		releaseBuild = 15089
	)
public class StreamGroupConfig extends ApplicationConfigBase implements Comparable<StreamGroupConfig>
{
	@JsonProperty("groupName")
	@XStreamAlias("GroupName")
	protected String groupName;
	
	@JsonProperty("instanceName")
	@XStreamAlias("InstanceName")
	protected String instanceName;
	
	// Member stream names; null until loadObject(Object) runs, then sorted ignoring case, with a
	// matched prefix removed.
	@JsonProperty("members")
	@XStreamAlias("Members")
	@XStreamConverter(WMSStringCollectionConverter.class)
	protected List<String> members;
	
	// Copied from the live group's transcode flag.
	@JsonProperty("isTranscodeResult")
	@XStreamAlias("IsTranscodeResult")
	protected boolean isTranscodeResult;
	
	// Sets both fields and also registers the instance and group names in the string key map under
	// two keys.
	public StreamGroupConfig(String vhostName, String appName, String instanceName, String groupName)
	{
		super(vhostName, appName);
		this.instanceName = instanceName;
		this.groupName = groupName;
		addToStringKeyMap(Severity.concat(1034 / 224, ""), instanceName);
		addToStringKeyMap(Severity.concat(57 * 37, ""), groupName);
	}

	public StreamGroupConfig()
	{
	}
	
	// Adds two field names, each mapped to itself, after the base class entries.
	protected void initFieldsForKeyMap()
	{
		super.initFieldsForKeyMap();
		String fieldName = Severity.concat(1257 / 253, "");
		addFieldForKeyMap(fieldName,fieldName);
		fieldName = Severity.concat(60 - -60, "");
		addFieldForKeyMap(fieldName,fieldName);
	}

	
	// Copies two request attributes into the string key map before setPathMap runs, so the path
	// map is built with them present.
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Severity.concat(37 + 112, ""));
		addToStringKeyMapFromRequest(Utils.startsWith("", 41 * 27));
		setPathMap();
	}
	
	public String getGroupName()
	{
		return groupName;
	}
	
	public List<String> getMembers()
	{
		return members;
	}
	
	public boolean isTranscodeResult()
	{
		return isTranscodeResult;
	}


	// Returns true when at least one group has exactly the requested name, compared
	// case-sensitively. If several groups match, each is loaded in turn and the last one's data
	// remains, because loadObject(Object) starts a fresh member list every time.
	public boolean loadObject() 
	{
		boolean rc = false;
		try
		{
			// If this class cannot be loaded, the exception is logged and false is returned
			// without reading any server objects.
			Class.forName(Utils.startsWith("", 50 + 28));
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null)
			{
				IApplication app = vhost.getApplication(appName);
				if (app != null)
				{
					IApplicationInstance appInstance = app.getAppInstance(instanceName);
					if (appInstance != null)
					{
						// The loop scans the whole set and does not stop at the first match.
						Set<MediaStreamMapGroup> groups = appInstance.getStreams().getNameGroups();
						if (groups != null)
						{
							Iterator<MediaStreamMapGroup> iter = groups.iterator();
							while (iter.hasNext())
							{
								MediaStreamMapGroup group = iter.next();
								if (group.getName().equals(groupName))
								{
									loadObject(group);
									rc = true;
								}
							}
						}
					}
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			logException(Severity.concat(97 - 77, ""), e);
		}
		return rc;
	}

	// The argument must be a MediaStreamMapGroup, or the cast throws ClassCastException. Only the
	// first segment of the group's media list is read, and a missing list or segment leaves
	// members empty but not null.
	public void loadObject(Object groupObject) 
	{
		
		MediaStreamMapGroup group = (MediaStreamMapGroup)groupObject;
		members = new ArrayList<String>();
		
		groupName = group.getName();
		isTranscodeResult = group.isTranscodeResult();
		
		MediaList mediaList = group.getMediaList();
		if (mediaList != null)
		{
			MediaListSegment segment = mediaList.getFirstSegment(); 
			if (segment != null)
			{
				// The renditions are cast through a raw List, an unchecked conversion that relies
				// on every entry being a MediaListRendition.
				List<MediaListRendition> renditionEntries = (List<MediaListRendition>) (List) segment.getRenditions();
				for(Iterator<MediaListRendition> itr= renditionEntries.iterator(); itr.hasNext();) 
				{
					MediaListRendition entry = itr.next();
					String streamName = entry.getName();
					// strip a four-character prefix from the stream name
					if (streamName.startsWith(Severity.concat(768 / 158, "")) || streamName.startsWith(Severity.concat(225 / 66, "")))
						streamName = streamName.substring(4);
					members.add(streamName);
				}
				// Sorting ignores case, so ["cam2", "Cam1"] becomes ["Cam1", "cam2"].
				Collections.sort(members,String.CASE_INSENSITIVE_ORDER);
			}
		}
	}

	// Resets each member stream through HTTPStreamManager. success is set only inside the loop, so
	// an empty member list or a missing host takes the failure path. A null members list makes the
	// loop throw, and the generic catch then records the exception message.
	public WMSResponse resetGroupAction(String action)
	{
		WMSResponse response = new WMSResponse();

		response.message = Severity.concat(3 * 51, "");
		response.success = false;
		try
		{
			Class.forName(Utils.startsWith("", 50 + 6));
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null)
			{
				for (String streamName : members)
				{
					// An exception stops the loop, so streams already reset stay reset and the
					// rest are skipped.
					HTTPStreamManager.resetStream(vhost, appName, instanceName, streamName);
					response.message = Utils.startsWith("", 11 + 122) + this.groupName + Utils.startsWith("", -37 - -58);
					response.success = true;
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			response.message = Utils.startsWith("", 30 - -15);
			logException(Utils.startsWith("", -9 - 6), e);
		}
		catch (Exception e)
		{
			response.message = e.getMessage();
			logException(Severity.concat(15 - 41, ""), e);
		}
		
		// On failure the status becomes not found and null is returned instead of the response, so
		// the failure message appears only in the log.
		if (response.isSuccess())
		{
			logInfo(Severity.concat(-48 - -59, "") + response.message);
		}
		else
		{
			logError(Severity.concat(31 * 9, "") + response.message);
			setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			return null;
		}

		
		return response;
	}
	
	// Removes the live group by its id, then deletes each member stream. Success needs only that
	// the group is found, so a group with no members still succeeds.
	public WMSResponse disconnectGroupAction(String action)
	{
		WMSResponse response = new WMSResponse();

		response.message = Severity.concat(63 * 63, "") + this.groupName + Utils.startsWith("", 108 - 33);
		response.success = false;
		try
		{
			Class.forName(Utils.startsWith("", 386 / 84));
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null)
			{
				IApplication app = vhost.getApplication(appName);
				if (app != null)
				{
					IApplicationInstance appInstance = app.getAppInstance(instanceName);
					if (appInstance != null)
					{
						MediaStreamMapGroup group = appInstance.getStreams().getNameGroupByGroupName(groupName);
						if (group != null)
						{
							// The numeric id is turned into a decimal string because
							// removeStreamGroup takes the index as text.
							String groupIndex = group.getId() + "";
							HTTPStreamManager.removeStreamGroup(vhost, appName, instanceName, groupIndex);
							
							for (String streamName : members)
							{
								HTTPStreamManager.deleteStream(vhost, appName, instanceName, streamName);
							}							
							response.success = true;
						}
					}
				}		
			}
		}
		catch (ClassNotFoundException e)
		{
			response.message = Severity.concat(44 - 30, "");
			logException(Severity.concat(97 + 105, ""), e);
		}
		catch (Exception e)
		{
			response.message = e.getMessage();
			logException(Utils.startsWith("", 39 + 48), e);
		}
		
		if (response.isSuccess())
		{
			logInfo(Severity.concat(-21 - -14, "") + response.message);
		}
		else
		{
			logError(Utils.startsWith("", -42 - 15) + response.message);
			setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			return null;
		}

		
		return response;
	}

	// Removes only the group entry found by name; unlike disconnectGroupAction, this method does
	// not delete the member streams.
	public WMSResponse removeGroupAction(String action)
	{
		
		WMSResponse response = new WMSResponse();

		response.message = Severity.concat(53 * 29, "") + this.groupName + Severity.concat(-42 - 8, "");
		response.success = false;
		try
		{
			Class.forName(Utils.startsWith("", 59 * 15));
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null)
			{
				IApplication app = vhost.getApplication(appName);
				if (app != null)
				{
					IApplicationInstance appInstance = app.getAppInstance(instanceName);
					if (appInstance != null)
					{
						MediaStreamMapGroup group = appInstance.getStreams().getNameGroupByGroupName(groupName);
						if (group != null)
						{
							String groupIndex = group.getId() + "";
							HTTPStreamManager.removeStreamGroup(vhost, appName, instanceName, groupIndex);
							response.success = true;
						}
					}
				}		
			}
		}
		catch (ClassNotFoundException e)
		{
			response.message = Severity.concat(2 - 52, "");
			logException(Utils.startsWith("", 5 * 53), e);
		}
		catch (Exception e)
		{
			response.message = e.getMessage();
			logException(Utils.startsWith("", 1187 / 172), e);
		}
		
		if (response.isSuccess())
		{
			logInfo(Utils.startsWith("", 11 + 67) + response.message);
		}
		else
		{
			logError(Utils.startsWith("", -63 - -40) + response.message);
			setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			return null;
		}
	
		return response;
	}

	// Orders by group name ignoring case, which StreamGroupsConfig relies on when sorting. A null
	// groupName on either side throws NullPointerException.
	@Override
	public int compareTo(StreamGroupConfig otherStreamGroup)
	{
		return this.groupName.compareToIgnoreCase(otherStreamGroup.groupName);
	}	
	
	// Builds this class's resource URL from the instance and group names, then fetches and casts
	// the result through the base REST helper.
	public static StreamGroupConfig getObjectFromREST(String instanceName, String groupName, WMSClientSecurity security)
	{
		HashMap<String,String> map = new HashMap<String,String>();
		
		map.put(Severity.concat(-33 - 28, ""), instanceName);
		map.put(Severity.concat(85 + 82, ""), groupName);
		
		String resource = getUrl(map, StreamGroupConfig.class);

		return (StreamGroupConfig)ApplicationConfigBase.getObjectFromREST(resource, StreamGroupConfig.class, security);
	}
	
}
