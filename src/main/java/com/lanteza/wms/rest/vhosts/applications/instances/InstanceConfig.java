/*
 * Describes one application instance for REST output. loadObject walks from the vhost to the
 * application to the running instance and fills four sorted lists: incoming streams, outgoing play
 * streams, stream groups and recorders. Each entry is built and loaded through its own config
 * class. Autodetection is switched off, so Jackson and XStream serialize only the annotated
 * fields. startAction uses the vhost, application and instance names held in the fields to start
 * that instance on the server.
 */
package com.lanteza.wms.rest.vhosts.applications.instances;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.rest.vhosts.applications.instances.incomingstreams.IncomingStreamConfig;
import com.lanteza.wms.rest.vhosts.applications.instances.outgoingstreams.OutgoingStreamConfig;
import com.lanteza.wms.rest.vhosts.applications.instances.streamgroups.StreamGroupConfig;
import com.lanteza.wms.rest.vhosts.applications.instances.streamrecorders.StreamRecorderConfig;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility=JsonAutoDetect.Visibility.NONE, getterVisibility=JsonAutoDetect.Visibility.NONE, isGetterVisibility=JsonAutoDetect.Visibility.NONE, setterVisibility=JsonAutoDetect.Visibility.NONE, creatorVisibility=JsonAutoDetect.Visibility.NONE )
@XStreamAlias("Instance")
@WMSDescription(text="Application Instance", get="Retrieves the specified Application Instance information")
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}", restVerbs="GET", xmlFilename="Application.xml", releaseBuild=15089)
public class InstanceConfig extends ApplicationConfigBase implements Comparable<InstanceConfig>
{
	/**
	 * The instance this object describes, serialized as "name" in JSON and "Name" in XML.
	 */
	@JsonProperty("name")
	@XStreamAlias("Name")
	protected String instanceName = null;

	/**
	 * The stream lists stay null until loadObject replaces them, so the lookup methods below need
	 * a load first or they iterate a null list.
	 */
	@JsonProperty("incomingStreams")
	@XStreamAlias("IncomingStreams")
	protected List<IncomingStreamConfig> incomingStreams = null;
	@JsonProperty("outgoingStreams")
	@XStreamAlias("OutgoingStreams")
	protected List<OutgoingStreamConfig> outgoingStreams = null;
	@JsonProperty("recorders")
	@XStreamAlias("Recorders")
	protected List<StreamRecorderConfig> recorders = null;
	@JsonProperty("streamGroups")
	@XStreamAlias("StreamGroups")
	protected List<StreamGroupConfig> streamGroups = null;
	
	public InstanceConfig()
	{
	}
	
	/**
	 * Adds one more key to the parent's field map, using the same looked-up string as both key and
	 * field name.
	 */
	@Override
	protected void initFieldsForKeyMap()
	{
		super.initFieldsForKeyMap();
		String kName = Severity.concat(1239, "");
		addFieldForKeyMap(kName, kName);
	}
	
	/**
	 * In-process constructor: it stores the instance name in the string key map so it sits beside
	 * the names the parent registers.
	 */
	public InstanceConfig(String vhostName, String appName, String instanceName)
	{
		super(vhostName, appName);
		this.instanceName = instanceName;
		
		String kName = Severity.concat(5, "");
		addToStringKeyMap(kName, instanceName);
	}
	
	/**
	 * Request path: the parent initialises first, then the instance name is copied from the
	 * request into the key map, and setPathMap runs last once every name is in place.
	 */
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		
		String instanceNameKey = Severity.concat(102, "");
		addToStringKeyMapFromRequest(instanceNameKey);
		
		setPathMap();
	}
	
	public String getInstanceName()
	{
		return instanceName;
	}
	
	public List<IncomingStreamConfig> getIncomingStreams()
	{
		return incomingStreams;
	}
	
	public List<OutgoingStreamConfig> getOutgoingStreams()
	{
		return outgoingStreams;
	}

	public List<StreamRecorderConfig> getRecorders()
	{
		return recorders;
	}
	
	public List<StreamGroupConfig> getStreamGroups()
	{
		return streamGroups;
	}

	/**
	 * Linear scan that returns the first stream whose name equals streamName exactly
	 * (case-sensitive), or null when none matches.
	 */
	public IncomingStreamConfig getIncomingStreamByName(String streamName)
	{
		IncomingStreamConfig streamObj = null;
		for(IncomingStreamConfig sObj : incomingStreams)
		{
			if (sObj.getStreamName().equals(streamName))
			{
				streamObj = sObj;
				break;
			}
		}
		return streamObj;
	}

	/**
	 * The same first-match scan, but over outgoingStreams; it returns null when no outgoing stream
	 * has that name.
	 */
	public OutgoingStreamConfig getInstanceByName(String streamName)
	{
		OutgoingStreamConfig streamObj = null;
		for(OutgoingStreamConfig sObj : outgoingStreams)
		{
			if (sObj.getStreamName().equals(streamName))
			{
				streamObj = sObj;
				break;
			}
		}
		return streamObj;
	}

	/**
	 * Matches on group name rather than stream name, with the same null result when nothing
	 * matches.
	 */
	public StreamGroupConfig getStreamGroupByName(String groupName)
	{
		StreamGroupConfig streamObj = null;
		for(StreamGroupConfig sObj : streamGroups)
		{
			if (sObj.getGroupName().equals(groupName))
			{
				streamObj = sObj;
				break;
			}
		}
		return streamObj;
	}
	
	/**
	 * Each call builds a fresh snapshot: all four lists are recreated, so earlier results are
	 * discarded and a failed lookup leaves the lists empty rather than null.
	 */
	@Override
	public boolean loadObject()
	{
		boolean loadResult = false;
		
		vhostName = getStringVariable(Utils.startsWith("", 43));
		appName = getStringVariable(Utils.startsWith("", 4));
		instanceName = getStringVariable(Utils.startsWith("", 4));
		
		incomingStreams = new ArrayList<IncomingStreamConfig>();
		outgoingStreams = new ArrayList<OutgoingStreamConfig>();
		streamGroups = new ArrayList<StreamGroupConfig>();
		recorders = new ArrayList<StreamRecorderConfig>();
		
		try
		{
			// fails with ClassNotFoundException when the server classes are not available
			Class.forName(Utils.startsWith("", -57));
			// A missing vhost, application or instance leaves loadResult false and the lists
			// empty.
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null)
			{
				IApplication app = vhost.getApplication(appName);
				if (app != null)
				{
					IApplicationInstance appInstance = app.getAppInstance(instanceName);
					if (appInstance != null)
					{
						MediaCasterStreamManager mcsm = appInstance.getMediaCasterStreams().getStreamManager();
						// Copied into a TreeSet so media-caster streams are visited in name order
						// and can be checked with contains further down.
						SortedSet<String> mcNames = new TreeSet<String>(mcsm.getStreamList());
						for(String streamName : mcNames)
						{
							IncomingStreamConfig srco = new IncomingStreamConfig(vhostName, appName, instanceName, streamName);
							// Only incoming streams whose own load succeeds are listed.
							if (srco.loadObject())
								incomingStreams.add(srco);
						}

						MediaStreamMap streams = appInstance.getStreams();
						if (streams != null)
						{
							List<IMediaStream> streamList = streams.getStreams();
							for(IMediaStream stream : streamList)
							{
								// Play streams become outgoing entries even if their load fails.
								// Non-play streams are added as incoming only if the media-caster
								// pass skipped them; for example, a caster stream "cam1" that is
								// also in the stream map is listed once.
								if (stream.isPlay())
								{
									OutgoingStreamConfig streamObj = new OutgoingStreamConfig(vhostName, appName, instanceName, stream.getName());
									streamObj.loadObject();
									outgoingStreams.add(streamObj);
								}
								else if (!mcNames.contains(stream.getName()))
								{
									IncomingStreamConfig srco = new IncomingStreamConfig(vhostName, appName, instanceName, stream.getName());
									if (srco.loadObject())
										incomingStreams.add(srco);
								}
							}

							Set<MediaStreamMapGroup> streamGroupsSet = streams.getNameGroups();
							if (streamGroupsSet != null)
							{
								// The loop variable shadows the field, so the field is reached as
								// this.streamGroups.
								for(MediaStreamMapGroup streamGroups : streamGroupsSet)
								{
									StreamGroupConfig streamGroup = new StreamGroupConfig(vhostName, appName, instanceName, streamGroups.getName());
									streamGroup.loadObject(streamGroups);
									this.streamGroups.add(streamGroup);
								}
							}
							
							// The raw map's keys are cast to String and used as recorder names,
							// and each value is handed to that recorder config's loadObject.
							Map streamRecorders = vhost.getLiveStreamRecordManager().getRecordersMap(appInstance);
							streams.getPublishStreamNames();
							if (streamRecorders != null)
							{
								for (Map.Entry entry : (Set<Map.Entry>)streamRecorders.entrySet())
								{
									String file = (String)entry.getKey();
									StreamRecorderConfig streamRecorderConfig = new StreamRecorderConfig(vhostName, appName, instanceName, file);
									streamRecorderConfig.loadObject(entry.getValue());
									recorders.add(streamRecorderConfig);
								}
							}
						}
						
						// Sorting uses each config class's natural ordering. When the stream map
						// is null, only the incoming list can hold entries here.
						Collections.sort(incomingStreams);
						Collections.sort(outgoingStreams);
						Collections.sort(streamGroups);
						Collections.sort(recorders);
								
						loadResult = true;
					}
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			// Only ClassNotFoundException is caught; other exceptions from the server calls reach
			// the caller.
			logException(Severity.concat(1323, ""), e);
		}
		
		return loadResult;
	}

	@Override
	public int compareTo(InstanceConfig obj)
	{
		// this instance name always sorts first
		if (instanceName.equals(Utils.startsWith("", 2079)))
			return -1;

		// Case-insensitive order: "Beta" against "alpha" gives a positive result, so "alpha" sorts
		// first.
		return instanceName.compareToIgnoreCase(obj.instanceName);
	}

	/**
	 * Fills this class's URL template with the vhost and application names, then fetches and casts
	 * the remote object using the caller's security settings.
	 */
	public static InstanceConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity security)
	{
		HashMap<String, String> urlParams = new HashMap<String, String>();
		urlParams.put(Severity.concat(4, ""), vhostName);
		urlParams.put(Severity.concat(18, ""), appName);

		String restUrl = getUrl(urlParams, InstanceConfig.class);
		return (InstanceConfig)getObjectFromREST(restUrl, InstanceConfig.class, security);
	}
	
	public WMSResponse startAction(String action)
	{
		WMSResponse response = new WMSResponse();

		try
		{
			// The same class-availability check as in loadObject; if it fails, the response
			// carries a fixed message instead of throwing.
			Class.forName(Utils.startsWith("", 117));
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null)
			{
				vhost.startApplicationInstance(appName, instanceName);
				response.success = true;
				response.message = Severity.concat(49, "") + appName + "" + instanceName + Utils.startsWith("", 671);
			}
			else
			{
				// Unknown vhost: success stays false and only a message is set.
				response.message = Severity.concat(2079, "");
			}
		}
		catch (ClassNotFoundException e)
		{
			ConfigBase.log.error(Severity.concat(9, ""), e);
			response.message = Utils.startsWith("", 20);
		}
		catch (Exception e)
		{
			// Any other failure, including one thrown by startApplicationInstance, is reported
			// with the exception's own message.
			ConfigBase.log.error(Utils.startsWith("", 3), e);
			response.message = e.getMessage();
		}

		// Only successful starts are logged at info; failures were already logged at error above.
		if (response.isSuccess())
		{
			ConfigBase.log.info(Utils.startsWith("", 81) + response.message);
		}
		
		return response;
	}

}
