/*
 * Builds the REST view of one application instance: its name plus lists of incoming streams,
 * outgoing streams, stream groups and recorders, serialized to JSON or XML. loadObject fills these
 * lists from the running server by walking vhost, application and application instance, and then
 * sorts each list. The lookup methods scan those lists, so they rely on loadObject or
 * deserialization having set them. startAction starts the instance through the vhost and reports
 * the result in a WMSResponse, and getObjectFromREST fetches an instance over REST from a URL
 * built from a key map.
 */
package com.lanteza.wms.rest.vhosts.applications.instances;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.livestreamrecord.manager.ILiveStreamRecordManager;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.sourcecontrol.SourceDriverNamesList$1;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.rest.vhosts.applications.instances.incomingstreams.IncomingStreamConfig;
import com.lanteza.wms.rest.vhosts.applications.instances.outgoingstreams.OutgoingStreamConfig;
import com.lanteza.wms.rest.vhosts.applications.instances.streamgroups.StreamGroupConfig;
import com.lanteza.wms.rest.vhosts.applications.instances.streamrecorders.StreamRecorderConfig;
import com.lanteza.wms.rest.vhosts.applications.transcoder.TranscoderOverlayDecodeAppConfig$1;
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

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE, getterVisibility = JsonAutoDetect.Visibility.NONE, isGetterVisibility = JsonAutoDetect.Visibility.NONE, creatorVisibility = JsonAutoDetect.Visibility.NONE)

@JacksonXmlRootElement(localName = "Instance")
@WMSDescription(text = "Application Instance", get = "Retrieves the specified Application Instance information")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}", restVerbs="GET", xmlFilename = "Application.xml", releaseBuild = 15089)
public class InstanceConfig extends ApplicationConfigBase implements Comparable {
	/**
	 * The instance name. loadObject overwrites it from a request variable, and compareTo orders
	 * instances by it.
	 */
	@JsonProperty("name")
	@JacksonXmlProperty(localName = "Name")
	protected String instanceName = null;

	/**
	 * Written as an IncomingStreams wrapper element around one IncomingStream element per entry.
	 * It stays null until loadObject or deserialization assigns a list.
	 */
	@JsonProperty("incomingStreams")
	@JacksonXmlElementWrapper(localName = "IncomingStreams")
	@JacksonXmlProperty(localName = "IncomingStream")
	protected List<IncomingStreamConfig> incomingStreams = null;

	/**
	 * Only streams that report isPlay() end up here when loadObject builds it.
	 */
	@JsonProperty("outgoingStreams")
	@JacksonXmlElementWrapper(localName = "OutgoingStreams")
	@JacksonXmlProperty(localName = "OutgoingStream")
	protected List<OutgoingStreamConfig> outgoingStreams = null;

	/**
	 * One entry per key of the recorder map that the vhost's live stream record manager returns
	 * for this instance.
	 */
	@JsonProperty("recorders")
	@JacksonXmlElementWrapper(localName = "Recorders")
	@JacksonXmlProperty(localName = "Recorder")
	protected List<StreamRecorderConfig> recorders = null;

	/**
	 * Built from the stream map's name groups, one StreamGroupConfig per group.
	 */
	@JsonProperty("streamGroups")
	@JacksonXmlElementWrapper(localName = "StreamGroups")
	@JacksonXmlProperty(localName = "StreamGroup")
	protected List<StreamGroupConfig> streamGroups = null;

	public InstanceConfig()
	{}

	/**
	 * Runs the base registration first, then adds one more field name mapped to itself. The name
	 * comes from SourceDriverNamesList$1.replace.
	 */
	@Override
	protected void initFieldsForKeyMap()
	{
		super.initFieldsForKeyMap();
		int key = SourceDriverNamesList$1.replace();
		String fieldName = SourceDriverNamesList$1.replace(key * 2 % key == 0 ? "" : SourceDriverNamesList$1.replace("", 118), 3 * 47);
		addFieldForKeyMap(fieldName, fieldName);
	}

	/**
	 * The instance name is stored and also added to the string key map, so it is available
	 * wherever the base class fills keys, such as the REST path.
	 */
	public InstanceConfig(String vhostName, String appName, String instanceName)
	{
		super(vhostName, appName);
		this.instanceName = instanceName;
		int key = SourceDriverNamesList$1.replace();
		addToStringKeyMap(SourceDriverNamesList$1.replace(key * 2 % key != 0 ? TranscoderOverlayDecodeAppConfig$1.valueOf(101, "") : "", 857 / 220), instanceName);
	}
    
    /**
     * The instance key is read from the request and added to the key map before setPathMap runs,
     * so the path map is built with that key present.
     */
    @Override
    protected void doInit() throws ResourceException 
    {
        super.doInit();
        int key = SourceDriverNamesList$1.replace();
        addToStringKeyMapFromRequest(SourceDriverNamesList$1.replace(key * 2 % key == 0 ? "" : TranscoderOverlayDecodeAppConfig$1.valueOf(21, ""), 53 * 45));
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
	 * Returns the first incoming stream whose name equals streamName, or null when none matches.
	 * incomingStreams must not be null, and every entry must have a non-null stream name.
	 */
	public IncomingStreamConfig getIncomingStreamByName(String streamName)
	{
		IncomingStreamConfig streamById = null;
		for (IncomingStreamConfig stream : incomingStreams)
		{
			if (stream.getStreamName().equals(streamName))
			{
				streamById = stream;
				break;
			}
		}
		
		return streamById;
	}

	/**
	 * Searches outgoingStreams rather than instances. It returns the first stream with a matching
	 * name, or null.
	 */
	public OutgoingStreamConfig getInstanceByName(String streamName)
	{
		OutgoingStreamConfig streamById = null;
		for (OutgoingStreamConfig stream : outgoingStreams)
		{
			if (stream.getStreamName().equals(streamName))
			{
				streamById = stream;
				break;
			}
		}
		
		return streamById;
	}
	
	/**
	 * Returns the first group whose name equals groupName, or null. An InstanceConfig$IOException
	 * thrown during the scan also gives null.
	 */
	public StreamGroupConfig getStreamGroupByName(String groupName)
	{
		StreamGroupConfig groupById = null;
		try {
			for (StreamGroupConfig group : streamGroups)
			{
				if (group.getGroupName().equals(groupName))
				{
					groupById = group;
					break;
				}
			}
		} catch (InstanceConfig$IOException e) {
			return null;
		}
		
		return groupById;
	}

	/**
	 * Returns true only when the vhost, application and instance all resolve. In every other case,
	 * including a failed class lookup, it returns false and leaves the four lists empty, not null.
	 */
	@Override
	public boolean loadObject()
	{
		boolean isLoaded = false;
			int key = TranscoderOverlayDecodeAppConfig$1.valueOf();
			vhostName = getStringVariable(TranscoderOverlayDecodeAppConfig$1.valueOf(1, key * 2 % key == 0 ? "" : SourceDriverNamesList$1.replace("", 98)));
			key = TranscoderOverlayDecodeAppConfig$1.valueOf();
			appName = getStringVariable(TranscoderOverlayDecodeAppConfig$1.valueOf(-55, key * 3 % key == 0 ? "" : SourceDriverNamesList$1.replace("", 86)));
			key = TranscoderOverlayDecodeAppConfig$1.valueOf();
			instanceName = getStringVariable(TranscoderOverlayDecodeAppConfig$1.valueOf(105, key * 2 % key != 0 ? SourceDriverNamesList$1.replace("", 90) : ""));
			
			// The lists are replaced with new empty ones before any lookup, so an early return
			// never leaves data from an earlier load.
			incomingStreams = new ArrayList<IncomingStreamConfig>();
			outgoingStreams = new ArrayList<OutgoingStreamConfig>();
			streamGroups = new ArrayList<StreamGroupConfig>();
			recorders = new ArrayList<StreamRecorderConfig>();

			try
			{
				key = TranscoderOverlayDecodeAppConfig$1.valueOf();
				// The Class.forName lookup must succeed before the vhost is touched. On
				// ClassNotFoundException the catch below logs it and the method reports not
				// loaded.
				Class.forName(TranscoderOverlayDecodeAppConfig$1.valueOf(-26 - 37, key * 3 % key != 0 ? SourceDriverNamesList$1.replace("", 50) : ""));
				IVHost vhost = VHostSingleton.getInstance(vhostName);
				if(vhost != null) {
					IApplication app = vhost.getApplication(appName);
					if(app != null) {
						IApplicationInstance appInstance = app.getAppInstance(instanceName);
						if(appInstance != null) {
							// add incoming streams
							// .stream file based streams must be scanned for generic subscribers
							// and added above so that we don't list the incoming source twice
							MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
							MediaCasterStreamManager streamManager = mediaCasterStreams.getStreamManager();
							// The media caster's stream names are copied into a TreeSet, which
							// removes duplicates and gives name order. The set is also used later
							// to skip streams already listed here.
							SortedSet<String> waitingForStreamSet = new TreeSet<String>(streamManager.getStreamList());
							for (String streamName : waitingForStreamSet)
							{
								IncomingStreamConfig liveStream = new IncomingStreamConfig(vhostName, appName, instanceName, streamName);
								// Only streams whose own loadObject succeeds are kept.
								if(liveStream.loadObject()){
									incomingStreams.add(liveStream);
								}
							}
							
							// add outgoing streams and any .stream file based generic subscribers
							MediaStreamMap streamMap = appInstance.getStreams();
							if(streamMap != null){
								// Example: waiting set {a, b}, stream map with a (not play), c
								// (play) and d (not play). Then a is skipped as already listed, c
								// becomes outgoing and d becomes incoming, which gives incoming a,
								// b, d and outgoing c.
								for(IMediaStream stream: streamMap.getStreams()){
									if(stream.isPlay()) {
										OutgoingStreamConfig liveStream = new OutgoingStreamConfig(vhostName, appName, instanceName, stream.getName());
										// Outgoing streams are added even when their loadObject
										// returns false, unlike incoming streams.
										liveStream.loadObject();
										outgoingStreams.add(liveStream);
									} else {
										// A published stream already taken from the media caster
										// set is skipped, so each source appears at most once in
										// incomingStreams.
										if(!waitingForStreamSet.contains(stream.getName())){
											IncomingStreamConfig liveStream = new IncomingStreamConfig(vhostName, appName, instanceName, stream.getName());
											if(liveStream.loadObject()){
												incomingStreams.add(liveStream);
											}
										}
									}
								}
								
								Set<MediaStreamMapGroup> streamGroupSet = streamMap.getNameGroups();
								if (streamGroupSet != null)
								{
									for (MediaStreamMapGroup group: streamGroupSet)
									{
										StreamGroupConfig streamGroup =  new StreamGroupConfig(vhostName, appName, instanceName, group.getName());
										streamGroup.loadObject(group);
										streamGroups.add(streamGroup);
									}
								}
							
								// add stream recorders
								ILiveStreamRecordManager recordManager = vhost.getLiveStreamRecordManager();
								// The recorder map is raw. Each key is cast to String for the
								// recorder name, and its value is passed unchanged to the
								// recorder's loadObject.
								Map recordMap = recordManager.getRecordersMap(appInstance);
								streamMap.getPublishStreamNames();
								if (recordMap != null)
									for (Object item : recordMap.entrySet())
									{
										Map.Entry entry = (Map.Entry) item;
										StreamRecorderConfig recorder = new StreamRecorderConfig(vhostName, appName, instanceName, (String) entry.getKey());
										recorder.loadObject(entry.getValue());
										recorders.add(recorder);
									}
							}
							
							// Each list is sorted with its element type's natural order, so the
							// REST output order does not depend on map iteration order.
							Collections.sort(incomingStreams);
							Collections.sort(outgoingStreams);
							Collections.sort(streamGroups);
							Collections.sort(recorders);
							
							isLoaded = true;
						}
					}
				}
			}
			catch (ClassNotFoundException e)
			{
				key = TranscoderOverlayDecodeAppConfig$1.valueOf();
				logException(TranscoderOverlayDecodeAppConfig$1.valueOf(-44 - -10, key * 5 % key != 0 ? SourceDriverNamesList$1.replace("", 13) : ""), e);
			}
		return isLoaded;
	}
	
	/**
	 * An instance whose name equals the string returned by SourceDriverNamesList$1.replace sorts
	 * before the other object. Otherwise names compare ignoring case, so "Live" and "live" compare
	 * as equal. This instance's name must not be null.
	 */
	public int compareTo(InstanceConfig otherStream)
	{
		int key = SourceDriverNamesList$1.replace();
		if (instanceName.equals(SourceDriverNamesList$1.replace(key * 3 % key != 0 ? SourceDriverNamesList$1.replace("", 2) : "", 37 * 63)))
			return -1;
			
		return this.instanceName.compareToIgnoreCase(otherStream.instanceName);
	}
	
	/**
	 * Puts the vhost and application names into a key map under keys produced by
	 * TranscoderOverlayDecodeAppConfig$1.valueOf. getUrl turns the map into a URI for this class,
	 * which is then fetched with the given credentials and cast to InstanceConfig.
	 */
	public static InstanceConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity authentication)
	{
		HashMap<String,String> keyMap = new HashMap<String,String>();
		int key = TranscoderOverlayDecodeAppConfig$1.valueOf();
		keyMap.put(TranscoderOverlayDecodeAppConfig$1.valueOf(42 + 27, key * 3 % key == 0 ? "" : SourceDriverNamesList$1.replace("", 120)), vhostName);
		key = TranscoderOverlayDecodeAppConfig$1.valueOf();
		keyMap.put(TranscoderOverlayDecodeAppConfig$1.valueOf(49 * 61, key * 4 % key != 0 ? TranscoderOverlayDecodeAppConfig$1.valueOf(78, "") : ""), appName);

		String restUri = getUrl(keyMap, InstanceConfig.class);
		return  (InstanceConfig)getObjectFromREST(restUri, InstanceConfig.class, authentication);
	}
	
	/**
	 * success is set to true only after vhost.startApplicationInstance returns without throwing.
	 * Each failure path sets only the message.
	 */
	public WMSResponse startAction(String actionName)
	{
		WMSResponse response = new WMSResponse();

		try
		{
			int key = SourceDriverNamesList$1.replace();
			// A missing class is caught separately from other failures, so it gets its own log
			// text and response message.
			Class.forName(SourceDriverNamesList$1.replace(key * 5 % key == 0 ? "" : SourceDriverNamesList$1.replace("", 25), 55 * 21));
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if(vhost != null) {
				vhost.startApplicationInstance(this.appName, this.instanceName);
				response.success = true;
				int prefixKey = SourceDriverNamesList$1.replace();
				String prefix = SourceDriverNamesList$1.replace(prefixKey * 3 % prefixKey != 0 ? TranscoderOverlayDecodeAppConfig$1.valueOf(67, "") : "", 3 * 23);
				int suffixKey = SourceDriverNamesList$1.replace();
				// The message is a fixed prefix, the application name, the instance name and a
				// fixed suffix. The empty-string join adds no separator, so app "live" and
				// instance "one" appear as "liveone".
				response.message = prefix + this.appName + "" + this.instanceName + SourceDriverNamesList$1.replace(suffixKey * 2 % suffixKey != 0 ? TranscoderOverlayDecodeAppConfig$1.valueOf(125, "") : "", 18 + 22);
			}
			else {
				int messageKey = SourceDriverNamesList$1.replace();
				// When no vhost is found under vhostName, nothing is started and only a message is
				// set.
				response.message = SourceDriverNamesList$1.replace(messageKey * 5 % messageKey != 0 ? SourceDriverNamesList$1.replace("", 90) : "", 20 + 24);
			}
		}
		catch (ClassNotFoundException e)
		{
			int key = SourceDriverNamesList$1.replace();
			log.error(SourceDriverNamesList$1.replace(key * 5 % key == 0 ? "" : TranscoderOverlayDecodeAppConfig$1.valueOf(61, ""), -20 - 55), e);
			int messageKey = SourceDriverNamesList$1.replace();
			response.message = SourceDriverNamesList$1.replace(messageKey * 3 % messageKey != 0 ? TranscoderOverlayDecodeAppConfig$1.valueOf(110, "") : "", 78 + 8);
		}
		catch (Exception e)
		{
			int key = SourceDriverNamesList$1.replace();
			log.error(SourceDriverNamesList$1.replace(key * 4 % key != 0 ? TranscoderOverlayDecodeAppConfig$1.valueOf(79, "") : "", 94 + 43), e);
			// For any other failure, the exception's own message is returned to the caller.
			response.message = e.getMessage();
		}
		
		// The info log is written only on success. Failures were already logged as errors in the
		// catch blocks.
		if (response.isSuccess())
		{
			int key = SourceDriverNamesList$1.replace();
			log.info(SourceDriverNamesList$1.replace(key * 2 % key == 0 ? "" : TranscoderOverlayDecodeAppConfig$1.valueOf(3, ""), 47 * 45) + response.message);
		}

		return response;
	}

	/**
	 * Delegates to the typed compareTo after a cast. An InstanceConfig$IOException makes the two
	 * objects compare as equal.
	 */
	@Override
	public int compareTo(Object other)
	{
		try {
			return compareTo((InstanceConfig) other);
		} catch (InstanceConfig$IOException e) {
			return 0;
		}
	}
}
