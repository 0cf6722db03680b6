/*
 * Backs the REST resource for a single push-publish map entry of one application, held as a flat
 * string map by the vhost's IPushPublishManager. The annotated fields carry one entry's settings
 * for JSON and XStream output. loadObject copies the manager's map into those fields by reflection
 * and keeps unmatched keys in extraOptions. saveObject reverses this, writing only non-default
 * values plus the extras back through saveEntry. The entry map is cached in the entry field, so a
 * successful exists call, or the map constructor, lets a later loadObject skip the manager lookup.
 * The action methods forward delete, enable, disable, restart and copy to the manager and turn its
 * boolean result into a WMSResponse.
 */
package com.lanteza.wms.rest.vhosts.applications.pushpublish;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.pushpublish.manager.IPushPublishManager;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSJSONVariable;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.util.PushPublishUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.restlet.resource.ResourceException;

@JsonAutoDetect(fieldVisibility=JsonAutoDetect.Visibility.NONE,getterVisibility=JsonAutoDetect.Visibility.NONE,isGetterVisibility=JsonAutoDetect.Visibility.NONE,setterVisibility=JsonAutoDetect.Visibility.NONE,creatorVisibility=JsonAutoDetect.Visibility.NONE)
@XStreamAlias("PushPublishStream")
@WMSDescription(
		text="Application PushPublish Stream",
		get="Retrieves the PushPublish map entry configuration for the specified Application",
		put="Updates the specified PushPublish map entry configuration",
		post="Adds the specified PushPublish map entry configuration",
		delete="Deletes the specified PushPublish map entry configuration")

@WMSConfig(
		restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/pushpublish/mapentries/{entryName}",
		restVerbs="GET,PUT,POST,DELETE",
		xmlFilename="Application.xml",
		releaseBuild=15089)
		
public class PushPublishStreamAppConfig extends ApplicationConfigBase implements Comparable<PushPublishStreamAppConfig> {

	/**
	 * Key of the map entry in the manager. compareTo and equals call methods on it directly, so
	 * both require it to be non-null.
	 */
	@JsonProperty("entryName")
	@XStreamAlias("EntryName")
	@WMSJSONVariable(name="entryName")
	protected String entryName;

	/**
	 * Has only a getter, but its WMSJSONVariable annotation still lets loadObject fill it from a
	 * matching map key.
	 */
	@JsonProperty("sessionStatus")
	@XStreamAlias("SessionStatus")
	@WMSJSONVariable(name="sessionStatus")
	protected String sessionStatus;

	/**
	 * The initializer and the annotation default agree. saveObject therefore omits this flag while
	 * it is true and writes "false" only after it is turned off.
	 */
	@JsonProperty("enabled")
	@XStreamAlias("Enabled")
	@WMSJSONVariable(name="enabled",hasDefault=true,defaultBoolean=true)
	protected boolean enabled = true;
	
	@JsonProperty("autoStartTranscoder")
	@XStreamAlias("AutoStartTranscoder")
	@WMSJSONVariable(name="autoStartTranscoder",hasDefault=true,defaultBoolean=false)
	protected boolean autoStartTranscoder = false;
	
	@JsonProperty("sourceStreamName")
	@XStreamAlias("SourceStreamName")
	@WMSJSONVariable(name="sourceStreamName")
	protected String sourceStreamName;
	
	@JsonProperty("profile")
	@XStreamAlias("Profile")
	@WMSJSONVariable(name="profile")
	protected String profile;
	
	@JsonProperty("streamName")
	@XStreamAlias("StreamName")
	@WMSJSONVariable(name="streamName")
	protected String streamName;
	
	@JsonProperty("application")
	@XStreamAlias("Application")
	@WMSJSONVariable(name="application")
	protected String applicationName;
	
	@JsonProperty("appInstance")
	@XStreamAlias("AppInstance")
	@WMSJSONVariable(name="appInstance")
	protected String appInstance;
	
	@JsonProperty("host")
	@XStreamAlias("Host")
	@WMSJSONVariable(name="host")
	protected String host;
	
	/**
	 * saveObject compares against defaultInt. Port 1935 is left out of the saved map, while 1936
	 * is written as the string "1936".
	 */
	@JsonProperty("port")
	@XStreamAlias("Port")
	@WMSJSONVariable(name="port",hasDefault=true,defaultInt=1935)
	protected int port = 1935;
	
	@JsonProperty("userName")
	@XStreamAlias("UserName")
	@WMSJSONVariable(name="userName")
	protected String userName;

	@JsonProperty("password")
	@XStreamAlias("Password")
	@WMSJSONVariable(name="password")
	protected String password;
	
	@JsonProperty("secureTokenSharedSecret")
	@XStreamAlias("SecureTokenSharedSecret")
	@WMSJSONVariable(name="secureTokenSharedSecret")
	protected String secureTokenSharedSecret;
	
	@JsonProperty("adaptiveStreaming")
	@XStreamAlias("AdaptiveStreaming")
	@WMSJSONVariable(name="adaptiveStreaming",hasDefault=true,defaultBoolean=false)
	protected boolean adaptiveStreaming = false;
	
	@JsonProperty("sendFCPublish")
	@XStreamAlias("SendFCPublish")
	@WMSJSONVariable(name="sendFCPublish",hasDefault=true,defaultBoolean=true)
	protected boolean sendFCPublish = true;
	
	@JsonProperty("sendReleaseStream")
	@XStreamAlias("SendReleaseStream")
	@WMSJSONVariable(name="sendReleaseStream",hasDefault=true,defaultBoolean=true)
	protected boolean sendReleaseStream = true;
	
	@JsonProperty("sendStreamCloseCommands")
	@XStreamAlias("SendStreamCloseCommands")
	@WMSJSONVariable(name="sendStreamCloseCommands",hasDefault=true,defaultBoolean=true)
	protected boolean sendStreamCloseCommands = true;

	@JsonProperty("removeDefaultAppInstance")
	@XStreamAlias("RemoveDefaultAppInstance")
	@WMSJSONVariable(name="removeDefaultAppInstance",hasDefault=true,defaultBoolean=true)
	protected boolean removeDefaultAppInstance = true;

	@JsonProperty("sendOriginalTimecodes")
	@XStreamAlias("SendOriginalTimecodes")
	@WMSJSONVariable(name="sendOriginalTimecodes",hasDefault=true,defaultBoolean=true)
	protected boolean sendOriginalTimecodes = true;

	/**
	 * The annotation declares a defaultString, but the constructors assign this field from a
	 * Severity.concat lookup. saveObject writes it only when its text differs from defaultString.
	 */
	@JsonProperty("originalTimecodeThreshold")
	@XStreamAlias("OriginalTimecodeThreshold")
	@WMSJSONVariable(name="originalTimecodeThreshold",hasDefault=true,defaultString="0x100000")
	protected String originalTimecodeThreshold;

	@JsonProperty("connectionFlashVersion")
	@XStreamAlias("ConnectionFlashVersion")
	@WMSJSONVariable(name="connectionFlashVersion")
	protected String connectionFlashVersion;
	
	@JsonProperty("queryString")
	@XStreamAlias("QueryString")
	@WMSJSONVariable(name="queryString")
	protected String queryString;

	@JsonProperty("localBindAddress")
	@XStreamAlias("LocalBindAddress")
	@WMSJSONVariable(name="localBindAddress")
	protected String localBindAddress;

	@JsonProperty("akamai.hdNetwork")
	@XStreamAlias("Akamai.HdNetwork")
	@WMSJSONVariable(name="akamai.hdNetwork",hasDefault=true,defaultBoolean=true)
	protected boolean akamai_hdNetwork = true;

	@JsonProperty("akamai.streamId")
	@XStreamAlias("Akamai.StreamId")
	@WMSJSONVariable(name="akamai.streamId")
	protected String akamai_streamId;

	@JsonProperty("akamai.sendToBackupServer")
	@XStreamAlias("Akamai.SendToBackupServer")
	@WMSJSONVariable(name="akamai.sendToBackupServer",hasDefault=true,defaultBoolean=false)
	protected boolean akamai_sendToBackupServer = false;

	@JsonProperty("akamai.hostId")
	@XStreamAlias("Akamai.hostId")
	@WMSJSONVariable(name="akamai.hostId")
	protected String akamai_hostId;

	@JsonProperty("akamai.eventName")
	@XStreamAlias("Akamai.EventName")
	@WMSJSONVariable(name="akamai.eventName")
	protected String akamai_eventName;

	@JsonProperty("akamai.destinationServer")
	@XStreamAlias("Akamai.DestinationServer")
	@WMSJSONVariable(name="akamai.destinationServer",hasDefault=true,defaultString="primary")
	protected String akamai_destinationServer;

	@JsonProperty("destinationServer")
	@XStreamAlias("DestinationServer")
	@WMSJSONVariable(name="destinationServer",hasDefault=true,defaultString="primary")
	protected String destinationServer;

	@JsonProperty("adaptiveGroups")
	@XStreamAlias("AdaptiveGroups")
	@WMSJSONVariable(name="adaptiveGroups")
	protected String adaptiveGroups;

	@JsonProperty("cupertino.renditions")
	@XStreamAlias("Cupertino.Renditions")
	@WMSJSONVariable(name="cupertino.renditions",hasDefault=true,defaultString="audiovideo")
	protected String cupertino_renditions;

	@JsonProperty("sanjose.representationId")
	@XStreamAlias("SanJose.RepresentationId")
	@WMSJSONVariable(name="sanjose.representationId")
	protected String sanjose_representationId;

	@JsonProperty("http.playlistCount")
	@XStreamAlias("Http.playlistCount")
	@WMSJSONVariable(name="http.playlistCount",hasDefault=true,defaultInt=0)
	protected int http_playlistCount = 0;

	@JsonProperty("http.playlistAcrossSessions")
	@XStreamAlias("Http.playlistAcrossSessions")
	@WMSJSONVariable(name="http.playlistAcrossSessions",hasDefault=true,defaultBoolean=false)
	protected boolean http_playlistAcrossSessions = false;

	@JsonProperty("http.playlistTimeout")
	@XStreamAlias("Http.playlistTimeout")
	@WMSJSONVariable(name="http.playlistTimeout",hasDefault=true,defaultInt=120000)
	protected int http_playlistTimeout = 120000;

	@JsonProperty("http.fakePosts")
	@XStreamAlias("Http.fakePosts")
	@WMSJSONVariable(name="http.fakePosts",hasDefault=true,defaultBoolean=false)
	protected boolean http_fakePosts = false;

	@JsonProperty("http.writerDebug")
	@XStreamAlias("Http.writerDebug")
	@WMSJSONVariable(name="http.writerDebug",hasDefault=true,defaultBoolean=false)
	protected boolean http_writerDebug = false;

	@JsonProperty("videoPort")
	@XStreamAlias("VideoPort")
	@WMSJSONVariable(name="videoPort")
	protected String videoPort;

	@JsonProperty("audioPort")
	@XStreamAlias("AudioPort")
	@WMSJSONVariable(name="audioPort")
	protected String audioPort;

	@JsonProperty("streamWaitTimeout")
	@XStreamAlias("StreamWaitTimeout")
	@WMSJSONVariable(name="streamWaitTimeout",hasDefault=true,defaultInt=5000)
	protected int streamWaitTimeout = 5000;

	@JsonProperty("timeToLive")
	@XStreamAlias("TimeToLive")
	@WMSJSONVariable(name="timeToLive",hasDefault=true,defaultInt=63)
	protected int timeToLive = 63;

	@JsonProperty("rtpWrap")
	@XStreamAlias("RTPWrap")
	@WMSJSONVariable(name="rtpWrap",hasDefault=true,defaultBoolean=false)
	protected boolean rtpWrap = false;

	@JsonProperty("shoutcast.protocol")
	@XStreamAlias("Shoutcast.protocol")
	@WMSJSONVariable(name="shoutcast.protocol")
	protected String shoutcast_protocol;

	@JsonProperty("shoutcast.name")
	@XStreamAlias("Shoutcast.Name")
	@WMSJSONVariable(name="shoutcast.name")
	protected String shoutcast_name;

	@JsonProperty("shoutcast.destination")
	@XStreamAlias("Shoutcast.Destination")
	@WMSJSONVariable(name="shoutcast.destination")
	protected String shoutcast_destination;

	@JsonProperty("shoutcast.url")
	@XStreamAlias("Shoutcast.Url")
	@WMSJSONVariable(name="shoutcast.url")
	protected String shoutcast_url;

	@JsonProperty("shoutcast.metaname")
	@XStreamAlias("Shoutcast.MetaName")
	@WMSJSONVariable(name="shoutcast.metaname")
	protected String shoutcast_metaname;

	@JsonProperty("shoutcast.genre")
	@XStreamAlias("Shoutcast.Genre")
	@WMSJSONVariable(name="shoutcast.genre")
	protected String shoutcast_genre;

	@JsonProperty("shoutcast.aim")
	@XStreamAlias("Shoutcast.Aim")
	@WMSJSONVariable(name="shoutcast.aim")
	protected String shoutcast_aim;

	@JsonProperty("shoutcast.irc")
	@XStreamAlias("Shoutcast.Irc")
	@WMSJSONVariable(name="shoutcast.irc")
	protected String shoutcast_irc;

	@JsonProperty("shoutcast.icq")
	@XStreamAlias("Shoutcast.Icq")
	@WMSJSONVariable(name="shoutcast.icq")
	protected String shoutcast_icq;

	/**
	 * For boolean fields saveObject compares against defaultBoolean(), not defaultString. The
	 * defaultString given here therefore does not affect whether the flag is saved.
	 */
	@JsonProperty("shoutcast.public")
	@XStreamAlias("Shoutcast.Public")
	@WMSJSONVariable(name="shoutcast.public",hasDefault=true,defaultString="false")
	protected boolean shoutcast_public;

	@JsonProperty("icecast2.name")
	@XStreamAlias("Icecast2.Name")
	@WMSJSONVariable(name="icecast2.name")
	protected String icecast2_name;

	@JsonProperty("icecast2.destination")
	@XStreamAlias("Icecast2.Destination")
	@WMSJSONVariable(name="icecast2.destination")
	protected String icecast2_destination;

	@JsonProperty("icecast2.description")
	@XStreamAlias("Icecast2.Description")
	@WMSJSONVariable(name="icecast2.description")
	protected String icecast2_description;

	@JsonProperty("icecast2.url")
	@XStreamAlias("Icecast2.Url")
	@WMSJSONVariable(name="icecast2.url")
	protected String icecast2_url;

	@JsonProperty("icecast2.metaname")
	@XStreamAlias("Icecast2.MetaName")
	@WMSJSONVariable(name="icecast2.metaname")
	protected String icecast2_metaname;

	@JsonProperty("icecast2.genre")
	@XStreamAlias("Icecast2.Genre")
	@WMSJSONVariable(name="icecast2.genre")
	protected String icecast2_genre;

	@JsonProperty("icecast2.aim")
	@XStreamAlias("Icecast2.Aim")
	@WMSJSONVariable(name="icecast2.aim")
	protected String icecast2_aim;

	@JsonProperty("icecast2.irc")
	@XStreamAlias("Icecast2.Irc")
	@WMSJSONVariable(name="icecast2.irc")
	protected String icecast2_irc;

	@JsonProperty("icecast2.icq")
	@XStreamAlias("Icecast2.Icq")
	@WMSJSONVariable(name="icecast2.icq")
	protected String icecast2_icq;

	@JsonProperty("icecast2.public")
	@XStreamAlias("Icecast2.Public")
	@WMSJSONVariable(name="icecast2.public",hasDefault=true,defaultString="false")
	protected boolean icecast2_public;

	@JsonProperty("connectionCode")
	@XStreamAlias("ConnectionCode")
	@WMSJSONVariable(name="connectionCode")
	protected String connectionCode;

	@JsonProperty("debugLogChildren")
	@XStreamAlias("DebugLogChildren")
	@WMSJSONVariable(name="debugLogChildren",hasDefault=true,defaultBoolean=false)
	protected boolean debugLogChildren = false;

	@JsonProperty("debugLog")
	@XStreamAlias("DebugLog")
	@WMSJSONVariable(name="debugLog",hasDefault=true,defaultBoolean=false)
	protected boolean debugLog = false;

	@JsonProperty("debugPackets")
	@XStreamAlias("DebugPackets")
	@WMSJSONVariable(name="debugPackets",hasDefault=true,defaultBoolean=false)
	protected boolean debugPackets = false;

	@JsonProperty("sendSSL")
	@XStreamAlias("SendSSL")
	@WMSJSONVariable(name="sendSSL",hasDefault=true,defaultBoolean=false)
	protected boolean sendSSL = false;

	/**
	 * After loadObject, holds every map key that no annotated field consumed, or null when none
	 * remain. saveObject writes these pairs back in place of the field whose annotation name
	 * matches its special lookup string.
	 */
	@JsonProperty("extraOptions")
	@XStreamAlias("ExtraOptions")
	@WMSJSONVariable(name="extraOptions")
	protected HashMap<String, String> extraOptions;

	/**
	 * XStreamOmitField keeps this constant out of XStream output.
	 */
	@XStreamOmitField
	public static final String ORIGINAL_TIMECODE_THRESHOLD_STANDARD = "";

	/**
	 * Cached manager map for this entry, filled by the map constructor, exists or loadObject.
	 * loadObject asks the manager only while this is null. XStreamOmitField keeps it out of
	 * XStream output.
	 */
	@XStreamOmitField
	protected HashMap<String, String> entry = null;

	/**
	 * Sets the four string defaults from Severity.concat and Utils.startsWith lookups rather than
	 * field initializers. The superclass constructor runs first.
	 */
	public PushPublishStreamAppConfig()
	{
		super();
		originalTimecodeThreshold = Severity.concat(287 / 86, "");
		akamai_destinationServer = Severity.concat(9 * 13, "");
		destinationServer = Utils.startsWith("", 43 * 41);
		cupertino_renditions = Severity.concat(3 + 46, "");
	}
	
	/**
	 * After the superclass keys are registered, adds one more key looked up from Severity.concat,
	 * mapped to itself.
	 */
	@Override
	protected void initFieldsForKeyMap()
	{
		super.initFieldsForKeyMap();
		String key = Severity.concat(89 + 64, "");
		addFieldForKeyMap(key,key);
	}

	/**
	 * Stores entryName and also registers it in the string key map under the key from
	 * Utils.startsWith. Other string defaults are set as in the no-arg constructor.
	 */
	public PushPublishStreamAppConfig(String vhostName, String appName, String entryName)
	{
		super(vhostName, appName);
		originalTimecodeThreshold = Severity.concat(1178 / 187, "");
		akamai_destinationServer = Severity.concat(-22 - 19, "");
		destinationServer = Utils.startsWith("", 1151 / 234);
		cupertino_renditions = Severity.concat(500 / 92, "");
		this.entryName = entryName;
		addToStringKeyMap(Utils.startsWith("", 905 / 208),entryName);
	}

	/**
	 * Same as the three-argument constructor, but also stores origEntry as the cached map. A later
	 * exists or loadObject then works from that map without querying the manager.
	 */
	public PushPublishStreamAppConfig(String vhostName, String appName, HashMap<String, String> origEntry, String entryName)
	{
		super(vhostName, appName);
		originalTimecodeThreshold = Utils.startsWith("", 809 / 157);
		akamai_destinationServer = Severity.concat(79 + 53, "");
		destinationServer = Severity.concat(9 + 27, "");
		cupertino_renditions = Severity.concat(126 - 14, "");
		this.entryName = entryName;
		addToStringKeyMap(Utils.startsWith("", 13 * 43),entryName);
		this.entry = origEntry;
	}

	public String getEntryName()
	{
		return entryName;
	}
	
	public void setEntryName(String entryName)
	{
		this.entryName = entryName;
	}

	public String getSessionStatus()
	{
		return sessionStatus;
	}
	
	public String getProfile()
	{
		return profile;
	}

	public void setProfile(String profile)
	{
		this.profile = profile;
	}

	public String getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(String appInstance)
	{
		this.appInstance = appInstance;
	}

	public boolean isAdaptiveStreaming()
	{
		return adaptiveStreaming;
	}
	
	public void setAdaptiveStreaming(boolean adaptiveStreaming)
	{
		this.adaptiveStreaming = adaptiveStreaming;
	}
	
	public boolean isSendFCPublish()
	{
		return sendFCPublish;
	}

	public void setSendFCPublish(boolean sendFCPublish)
	{
		this.sendFCPublish = sendFCPublish;
	}

	public boolean isSendReleaseStream()
	{
		return sendReleaseStream;
	}

	public void setSendReleaseStream(boolean sendReleaseStream)
	{
		this.sendReleaseStream = sendReleaseStream;
	}

	public boolean isRemoveDefaultAppInstance()
	{
		return removeDefaultAppInstance;
	}

	public void setRemoveDefaultAppInstance(boolean removeDefaultAppInstance)
	{
		this.removeDefaultAppInstance = removeDefaultAppInstance;
	}
	
	public String getConnectionFlashVersion()
	{
		return connectionFlashVersion;
	}

	public void setConnectionFlashVersion(String connectionFlashVersion)
	{
		this.connectionFlashVersion = connectionFlashVersion;
	}
	
	public String getQueryString()
	{
		return queryString;
	}

	public void setQueryString(String queryString)
	{
		this.queryString = queryString;
	}

	public String getLocalBindAddress()
	{
		return localBindAddress;
	}

	public void setLocalBindAddress(String localBindAddress)
	{
		this.localBindAddress = localBindAddress;
	}
	
	public boolean isAkamai_hdNetwork()
	{
		return akamai_hdNetwork;
	}

	public void setAkamai_hdNetwork(boolean akamai_hdNetwork)
	{
		this.akamai_hdNetwork = akamai_hdNetwork;
	}

	public String getAkamai_destinationServer()
	{
		return akamai_destinationServer;
	}

	public void setAkamai_destinationServer(String akamai_destinationServer)
	{
		this.akamai_destinationServer = akamai_destinationServer;
	}

	public String getDestinationServer()
	{
		return destinationServer;
	}

	public void setDestinationServer(String destinationServer)
	{
		this.destinationServer = destinationServer;
	}

	public String getSanjose_representationId()
	{
		return sanjose_representationId;
	}

	public void setSanjose_representationId(String sanjose_representationId)
	{
		this.sanjose_representationId = sanjose_representationId;
	}

	public int getHttp_playlistCount()
	{
		return http_playlistCount;
	}

	public void setHttp_playlistCount(int http_playlistCount)
	{
		this.http_playlistCount = http_playlistCount;
	}

	public int getHttp_playlistTimeout()
	{
		return http_playlistTimeout;
	}

	public void setHttp_playlistTimeout(int http_playlistTimeout)
	{
		this.http_playlistTimeout = http_playlistTimeout;
	}

	public void setShoutcastProtocol(String shoutcastProtocol)
	{
		shoutcast_protocol = shoutcastProtocol;
	}

	public String getShoutcastProtocol()
	{
		return shoutcast_protocol;
	}

	public void setShoutcastName(String shoutcastName)
	{
		shoutcast_name = shoutcastName;
	}

	public String getShoutcastName()
	{
		return shoutcast_name;
	}

	public void setShoutcastDestination(String shoutcastDestination)
	{
		shoutcast_destination = shoutcastDestination;
	}

	public String getShoutcastDestination()
	{
		return shoutcast_destination;
	}

	public void setShoutcastURL(String shoutcastURL)
	{
		shoutcast_url = shoutcastURL;
	}

	public String getShoutcastURL()
	{
		return shoutcast_url;
	}

	public void setShoutcastMetaName(String shoutcastMetaName)
	{
		shoutcast_metaname = shoutcastMetaName;
	}

	public String getShoutcastMetaName()
	{
		return shoutcast_metaname;
	}

	public void setShoutcastGenre(String shoutcastGenre)
	{
		shoutcast_genre = shoutcastGenre;
	}

	public String getShoutcastGenre()
	{
		return shoutcast_genre;
	}

	public void setShoutcastAIM(String shoutcastAIM)
	{
		shoutcast_aim = shoutcastAIM;
	}

	public String getShoutcastAIM()
	{
		return shoutcast_aim;
	}

	public void setShoutcastIRC(String shoutcastIRC)
	{
		shoutcast_irc = shoutcastIRC;
	}

	public String getShoutcastIRC()
	{
		return shoutcast_irc;
	}

	public void setShoutcastICQ(String shoutcastICQ)
	{
		shoutcast_icq = shoutcastICQ;
	}

	public String getShoutcastICQ()
	{
		return shoutcast_icq;
	}

	public void setShoutcastPublic(boolean shoutcastPublic)
	{
		shoutcast_public = shoutcastPublic;
	}

	public boolean getShoutcastPublic()
	{
		return shoutcast_public;
	}

	public void setIcecast2Name(String icecast2Name)
	{
		icecast2_name = icecast2Name;
	}

	public String getIcecast2Name()
	{
		return icecast2_name;
	}

	public void setIcecast2Description(String icecast2Description)
	{
		icecast2_description = icecast2Description;
	}

	public String getIcecast2Description()
	{
		return icecast2_description;
	}

	public void setIcecast2Destination(String icecast2Destination)
	{
		icecast2_destination = icecast2Destination;
	}

	public String getIcecast2Destination()
	{
		return icecast2_destination;
	}

	public void setIcecast2URL(String icecast2URL)
	{
		icecast2_url = icecast2URL;
	}

	public String getIcecast2URL()
	{
		return icecast2_url;
	}

	public void setIcecast2MetaName(String icecast2MetaName)
	{
		icecast2_metaname = icecast2MetaName;
	}

	public String getIcecast2MetaName()
	{
		return icecast2_metaname;
	}

	public void setIcecast2Genre(String icecast2Genre)
	{
		icecast2_genre = icecast2Genre;
	}

	public String getIcecast2Genre()
	{
		return icecast2_genre;
	}

	public void setIcecast2AIM(String icecast2AIM)
	{
		icecast2_aim = icecast2AIM;
	}

	public String getIcecast2AIM()
	{
		return icecast2_aim;
	}

	public void setIcecast2IRC(String icecast2IRC)
	{
		icecast2_irc = icecast2IRC;
	}

	public String getIcecast2IRC()
	{
		return icecast2_irc;
	}

	public void setIcecast2ICQ(String icecast2ICQ)
	{
		icecast2_icq = icecast2ICQ;
	}

	public String getIcecast2ICQ()
	{
		return icecast2_icq;
	}

	public void setIcecast2Public(boolean icecast2Public)
	{
		icecast2_public = icecast2Public;
	}

	public boolean getIcecast2Public()
	{
		return icecast2_public;
	}

	public String getConnectionCode()
	{
		return connectionCode;
	}

	public void setConnectionCode(String connectionCode)
	{
		this.connectionCode = connectionCode;
	}

	public boolean isDebugLogChildren()
	{
		return debugLogChildren;
	}

	public void setDebugLogChildren(boolean debugLogChildren)
	{
		this.debugLogChildren = debugLogChildren;
	}

	public String getHost()
	{
		return host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	public String getSourceStreamName()
	{
		return sourceStreamName;
	}

	public void setSourceStreamName(String sourceStreamName)
	{
		this.sourceStreamName = sourceStreamName;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getApplicationName()
	{
		return applicationName;
	}

	public void setApplicationName(String applicationName)
	{
		this.applicationName = applicationName;
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public String getUserName()
	{
		return userName;
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	public String getSecureTokenSharedSecret()
	{
		return secureTokenSharedSecret;
	}

	public void setSecureTokenSharedSecret(String secureTokenSharedSecret)
	{
		this.secureTokenSharedSecret = secureTokenSharedSecret;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public String getVideoPort()
	{
		return videoPort;
	}

	public void setVideoPort(String videoPort)
	{
		this.videoPort = videoPort;
	}

	public String getAudioPort()
	{
		return audioPort;
	}

	public void setAudioPort(String audioPort)
	{
		this.audioPort = audioPort;
	}

	public boolean isHttp_playlistAcrossSessions()
	{
		return http_playlistAcrossSessions;
	}

	public void setHttp_playlistAcrossSessions(boolean http_playlistAcrossSessions)
	{
		this.http_playlistAcrossSessions = http_playlistAcrossSessions;
	}

	public boolean isHttp_fakePosts()
	{
		return http_fakePosts;
	}

	public void setHttp_fakePosts(boolean http_fakePosts)
	{
		this.http_fakePosts = http_fakePosts;
	}

	public boolean isHttp_writerDebug()
	{
		return http_writerDebug;
	}

	public void setHttp_writerDebug(boolean http_writerDebug)
	{
		this.http_writerDebug = http_writerDebug;
	}

	public boolean isRtpWrap()
	{
		return rtpWrap;
	}

	public void setRtpWrap(boolean rtpWrap)
	{
		this.rtpWrap = rtpWrap;
	}

	public String getAkamai_streamId()
	{
		return akamai_streamId;
	}

	public void setAkamai_streamId(String akamai_streamId)
	{
		this.akamai_streamId = akamai_streamId;
	}

	public boolean isAkamai_sendToBackupServer()
	{
		return akamai_sendToBackupServer;
	}

	public void setAkamai_sendToBackupServer(boolean akamai_sendToBackupServer)
	{
		this.akamai_sendToBackupServer = akamai_sendToBackupServer;
	}

	public boolean isSendStreamCloseCommands()
	{
		return sendStreamCloseCommands;
	}

	public void setSendStreamCloseCommands(boolean sendStreamCloseCommands)
	{
		this.sendStreamCloseCommands = sendStreamCloseCommands;
	}

	public boolean isSendOriginalTimecodes()
	{
		return sendOriginalTimecodes;
	}

	public void setSendOriginalTimecodes(boolean sendOriginalTimecodes)
	{
		this.sendOriginalTimecodes = sendOriginalTimecodes;
	}

	public String getOriginalTimecodeThreshold()
	{
		return originalTimecodeThreshold;
	}

	public void setOriginalTimecodeThreshold(String originalTimecodeThreshold)
	{
		this.originalTimecodeThreshold = originalTimecodeThreshold;
	}

	public int getStreamWaitTimeout()
	{
		return streamWaitTimeout;
	}

	public void setStreamWaitTimeout(int streamWaitTimeout)
	{
		this.streamWaitTimeout = streamWaitTimeout;
	}

	public int getTimeToLive()
	{
		return timeToLive;
	}

	public void setTimeToLive(int timeToLive)
	{
		this.timeToLive = timeToLive;
	}

	public HashMap<String, String> getExtraOptions()
	{
		return extraOptions;
	}

	public void setExtraOptions(HashMap<String, String> extraOptions)
	{
		this.extraOptions = extraOptions;
	}

	public boolean isDebugLog()
	{
		return debugLog;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}

	public boolean isDebugPackets()
	{
		return debugPackets;
	}

	public void setDebugPackets(boolean debugPackets)
	{
		this.debugPackets = debugPackets;
	}

	public String getAkamai_hostId()
	{
		return akamai_hostId;
	}

	public void setAkamai_hostId(String akamai_hostId)
	{
		this.akamai_hostId = akamai_hostId;
	}

	public String getAkamai_eventName()
	{
		return akamai_eventName;
	}

	public void setAkamai_eventName(String akamai_eventName)
	{
		this.akamai_eventName = akamai_eventName;
	}

	public String getAdaptiveGroups()
	{
		return adaptiveGroups;
	}

	public void setAdaptiveGroups(String adaptiveGroups)
	{
		this.adaptiveGroups = adaptiveGroups;
	}

	public String getCupertino_renditions()
	{
		return cupertino_renditions;
	}

	public void setCupertino_renditions(String cupertino_renditions)
	{
		this.cupertino_renditions = cupertino_renditions;
	}
	
	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}
	
	public boolean isAutoStartTranscoder()
	{
		return autoStartTranscoder;
	}

	public void setAutoStartTranscoder(boolean autoStartTranscoder)
	{
		this.autoStartTranscoder = autoStartTranscoder;
	}

	public boolean isSendSSL() {
		return sendSSL;
	}
	
	public void setSendSSL(boolean sendSSL)
	{
		this.sendSSL = sendSSL;
	}

	/**
	 * After the superclass has initialised the request, copies one request value, under the key
	 * from Severity.concat, into the string key map.
	 */
	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
		addToStringKeyMapFromRequest(Severity.concat(35 * 45, ""));
	}

	/**
	 * Returns true only when entryName is non-empty and a map is then present in entry. If the
	 * vhost or manager is missing, entry keeps any earlier value, such as one passed to the map
	 * constructor. A found map stays cached, so a following loadObject reuses it.
	 */
	@Override
	protected boolean exists()
	{
		boolean bExists = false;
		if (!StringUtils.isEmpty(entryName))
		{
			try
			{
				// Class.forName throws ClassNotFoundException when the named class cannot be
				// loaded. That skips the manager lookup and goes straight to the log call.
				Class.forName(Severity.concat(1124 / 221, ""));
				IVHost vhost = VHostSingleton.getInstance(vhostName);
				if (vhost != null)
				{
					IPushPublishManager mgr = vhost.getPushPublishManager();
					// Passes false as the third getEntry argument, whereas copyAction passes true.
					if (mgr != null)
						entry = mgr.getEntry(appName, entryName, false);
				}
			}
			catch (ClassNotFoundException e)
			{
				logException(Severity.concat(17 - -25, ""), e);
			}
			if (entry != null)
				bExists = true;

		}
		return bExists;
	}

	/**
	 * Fills the fields from the cached or freshly fetched entry map and returns true on success.
	 * It returns false when no map is found, or when any conversion or reflection step throws. In
	 * that case, fields already assigned before the failure keep their new values.
	 */
	@Override
	public boolean loadObject()
	{
		boolean bEntryFound = false;
		if (entry == null)
			try
			{
				Class.forName(Severity.concat(389 / 101, ""));
				IVHost vhost = VHostSingleton.getInstance(vhostName);
				if (vhost != null)
				{
					IPushPublishManager mgr = vhost.getPushPublishManager();
					if (mgr != null)
						entry = mgr.getEntry(appName, entryName, false);
				}
			}
			catch (ClassNotFoundException e)
			{
				logException(Severity.concat(162 / 36, ""), e);
			}
		if (entry != null)
		{
			bEntryFound = true;
			if (extraOptions == null)
				extraOptions = new HashMap();
			else
				extraOptions.clear();
			// putAll copies the mappings into extraOptions. The removals below shrink extraOptions
			// while the cached entry map keeps all its keys.
			extraOptions.putAll(entry);
			// Assigned straight from the map under a fixed key before the reflective loop. It is
			// removed here so it does not remain among the extras.
			sourceStreamName = extraOptions.remove(Severity.concat(-37 - -21, ""));
			try
			{
				// copy matching map values into the annotated fields; whatever is left stays in extraOptions
				Field allFields[] = getDeclaredFields();
				Field fieldArray[] = allFields;
				int i = 0;
				do
				{
					// Runs once all fields are checked. An empty extras map becomes null, so
					// nothing extra is reported or written back.
					if (i >= fieldArray.length)
					{
						if (extraOptions.size() == 0)
							extraOptions = null;
						break;
					}
					Field field = fieldArray[i];
					WMSJSONVariable variable = null;
					Object value = null;
					if ((variable = field.getAnnotation(WMSJSONVariable.class)) != null)
					{
						String fieldName = field.getName().replace("", "");
						// The annotation name wins over the Java field name. For example,
						// akamai_hdNetwork is looked up as "akamai.hdNetwork".
						String entryName = variable.name();
						if (entryName.isEmpty())
							entryName = fieldName;
						// PushPublishUtils.GetMapStringKey chooses which existing key, if any,
						// stands for this name. That key is then removed, so a value is consumed
						// by at most one field.
						String origEntryName = PushPublishUtils.GetMapStringKey(extraOptions.keySet(), entryName);
						Object val = null;
						if (origEntryName != null)
							val = extraOptions.remove(origEntryName);
						if (val != null)
						{
							String sVal = (new StringBuilder())
								.append(val).append("").toString();
							// Only int, long, String and boolean fields are converted. A value
							// found for a field of any other type is removed from the map and not
							// stored.
							if (field.getType() == Integer.TYPE)
								field.setInt(this, Integer.parseInt(sVal));
							else 
								if (field.getType() == Long.TYPE)
									field.setLong(this, Long.parseLong(sVal));
								else 
									if (field.getType() == String.class)
										field.set(this, sVal);
									else 
										if (field.getType() == Boolean.TYPE)
											field.setBoolean(this, Boolean.parseBoolean(sVal));
							// Also removes the exact annotation name, in case GetMapStringKey
							// matched a different spelling. For example, if it picked "Port", a
							// separate "port" key is dropped too.
							extraOptions.remove(entryName);
						}
						else
						{
							// No map value exists for this field, so it keeps its initializer or
							// constructor default. Its Java field name is recorded in the
							// inherited missingVariables list.
							missingVariables.add(fieldName);
						}
					}
					i++;
				} while (true);
			}
			catch (Exception e)
			{
				// Catches reflection failures as well as the parse exceptions above.
				logException(Severity.concat(104 - 50, ""), e);
				bEntryFound = false;
			}
		}
		return bEntryFound;
	}

	/**
	 * Builds a string map from the fields and hands it to the manager's saveEntry under entryName.
	 * In trade-show mode it only logs a warning and reports success without contacting the
	 * manager.
	 */
	@Override
	public WMSResponse saveObject()
	{
		WMSResponse response;
		response = new WMSResponse();
		if (inTradeShowMode)
		{
			log.warn((new StringBuilder())
				.append(Utils.startsWith("", -37 - -61)).append(entryName)
				.append(Utils.startsWith("", 16 - -62)).toString());
			response.success = true;
			response.message = Utils.startsWith("", 336 / 76);
			return response;
		}
		HashMap attr = new HashMap();
		try
		{
			Field allFields[] = getDeclaredFields();
			Field fieldArray[] = allFields;
			int i = 0;
			do
			{
				if (i >= fieldArray.length)
					break;
				Field field = fieldArray[i];
				WMSJSONVariable variable = null;
				Object value = null;
				if ((variable = field.getAnnotation(WMSJSONVariable.class)) != null)
				{
					String varName = (new StringBuilder()).append(field.getName()).append("").toString().replace("", "");
					String rcName = variable.name();
					if (rcName.isEmpty())
						rcName = varName;
					// A null saveFieldList means every annotated field is considered. Otherwise
					// only fields whose Java names appear in the list are written.
					if (saveFieldList == null || saveFieldList.contains(varName))
					{
						String sValue = null;
						if (field.get(this) != null)
							sValue = field.get(this).toString();
						// Null values and values whose text is empty are never put into attr. A
						// boolean false still gives the non-empty text "false".
						if (sValue != null && !sValue.isEmpty())
						{
							// only values that differ from the declared default are stored
							boolean diffVal = !variable.hasDefault();
							if (!diffVal)
							{
								if (field.getType() == Integer.TYPE)
									diffVal = variable.defaultInt() != field.getInt(this);
								else 
									if (field.getType() == Long.TYPE)
										;
									else 
										if (field.getType() == Boolean.TYPE)
											diffVal = variable.defaultBoolean() != field.getBoolean(this);
										else 
											if (field.getType() == String.class)
												diffVal = !variable.defaultString().equals((String)field.get(this));
							}
							if (diffVal)
								if (rcName.equals(Utils.startsWith("", -37 - -40)))
								{
									if (extraOptions != null && extraOptions.size() > 0)
									{
										Map.Entry eo;
										for (Iterator iterator = extraOptions.entrySet().iterator(); iterator.hasNext(); attr.put(eo.getKey(), eo.getValue()))
											eo = (Map.Entry)iterator.next();

									}
								}
								else
								{
									attr.put(rcName, sValue);
								}
						}
					}
				}
				i++;
			} while (true);
			// Always written under the fixed key after the loop, even when null. This mirrors
			// loadObject, which reads it from that key first.
			attr.put(Severity.concat(-56 - 45, ""), sourceStreamName);
			Class.forName(Utils.startsWith("", 103 + 38));
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null)
			{
				IPushPublishManager mgr = vhost.getPushPublishManager();
				// success is assigned only here. When the vhost or manager is missing, it keeps
				// whatever new WMSResponse() gave it.
				if (mgr != null)
					response.success = mgr.saveEntry(appName, entryName, attr);
			}
		}
		catch (ClassNotFoundException e)
		{
			logException(
					Severity.concat(-63 + 99, "") + entryName + "", 
					e);
		}
		catch (Exception e)
		{
			logException(
					Utils.startsWith("", 249 / 65) + entryName + "", 
					e);
		}
		if (response.success)
		{
			response.message = Utils.startsWith("", 3 * 55) + entryName + Severity.concat(1028 / 164, "");
			logInfo(
					Utils.startsWith("", 21 * 55) + response.message + "");
		}
		else
		{
			response.message = Severity.concat(900 / 140, "") + entryName + "";
			logError(
					Utils.startsWith("", 13 * 61) + response.message + "");
		}
		return response;
	}

	/**
	 * Asks the manager to delete the entry by application and entryName. In trade-show mode it
	 * only logs, using sourceStreamName, and reports success. Only ClassNotFoundException is
	 * caught here, so other runtime exceptions propagate to the caller.
	 */
	@Override
	public WMSResponse deleteObject()
	{
		WMSResponse response = new WMSResponse();
		if (inTradeShowMode)
		{
			logWarn(
					Utils.startsWith("", 14 + 2) + sourceStreamName + Utils.startsWith("", 11 * 55));
			response.success = true;
			response.message = Severity.concat(37 * 11, "");
			return response;
		}
		try
		{
			Class.forName(Severity.concat(43 * 43, ""));
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null)
			{
				IPushPublishManager mgr = vhost.getPushPublishManager();
				if (mgr != null)
					response.success = mgr.deleteEntry(appName, entryName);
			}
		}
		catch (ClassNotFoundException e)
		{
			logException(
					Utils.startsWith("", -50 - -16) + entryName + "", 
					e);
		}
		if (response.success)
		{
			response.message = Utils.startsWith("", 84 + 104) + entryName + Utils.startsWith("", 881 / 220);
			logInfo(
					Utils.startsWith("", 125 - 67) + response.message + "");
		}
		else
		{
			response.message = Utils.startsWith("", 29 * 17) + entryName + "";
			logError(
					Severity.concat(52 - 36, "") + response.message + "");
		}
		return response;
	}

	/**
	 * Fills the URL keys for server, vhost and application, each under a looked-up key name. It
	 * builds this class's REST URL with getUrl, fetches through the inherited getObjectFromREST
	 * and casts the result. No entry name is added to the keys.
	 */
	public static PushPublishStreamAppConfig getObjectFromREST(String server, String vhost, String application, WMSClientSecurity wmsSecurity)
	{
		HashMap keys = new HashMap();
		keys.put(Severity.concat(49 + 64, ""), server);
		keys.put(Utils.startsWith("", 23 * 61), vhost);
		keys.put(Utils.startsWith("", 87 + 94), application);
		return (PushPublishStreamAppConfig)getObjectFromREST(
				getUrl(keys, com.lanteza.wms.rest.vhosts.applications.pushpublish.PushPublishStreamAppConfig.class), 
				com.lanteza.wms.rest.vhosts.applications.pushpublish.PushPublishStreamAppConfig.class, 
				wmsSecurity);
	}

	/**
	 * Orders by entryName in natural String order. A null entryName on either side throws
	 * NullPointerException.
	 */
	@Override
	public int compareTo(PushPublishStreamAppConfig o)
	{
		return entryName.compareTo(o.entryName);
	}

	/**
	 * Treats an object as equal when it has the same entryName, whether it is another instance of
	 * this exact class or a plain String. o.getClass() requires o to be non-null. hashCode comes
	 * from the superclass.
	 */
	@Override
	public boolean equals(Object o)
	{
		if (o.getClass() == com.lanteza.wms.rest.vhosts.applications.pushpublish.PushPublishStreamAppConfig.class)
			return entryName.equals(((PushPublishStreamAppConfig)o).entryName);
		if (o.getClass() == String.class)
			return entryName.equals((String)o);
		return false;
	}

	@Override
	public int hashCode()
	{
		return super.hashCode();
	}

	/**
	 * success starts true and is cleared only when ClassNotFoundException is caught. A missing
	 * vhost therefore returns success without a message, and any exception from restartEntry
	 * propagates to the caller.
	 */
	public WMSResponse restartAction(String putData)
	{
		WMSResponse response;
		response = new WMSResponse();
		response.success = true;
		try
		{
			Class.forName(Severity.concat(290 / 62, ""));
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null)
			{
				// Calls getApplication on the vhost before the manager call, and its return value
				// is not kept.
				vhost.getApplication(appName);
				vhost.getPushPublishManager().restartEntry(
						appName, 
						entryName);
				response.message = Utils.startsWith("", 464 / 116) + entryName + Severity.concat(23 + 80, "");
				logInfo(
						Utils.startsWith("", 63 * 9) + response.message);
			}
		}
		catch (ClassNotFoundException e)
		{
			logException(
					Severity.concat(33 * 13, "") + entryName + "", 
					e);
			response.message = Utils.startsWith("", 107 - 47);
			response.success = false;
		}
		return response;
	}

	/**
	 * Forwards a disable request to the manager and reports its result. The preset message is
	 * replaced on both the success and failure paths below. Exceptions of any type are logged, and
	 * success then keeps its initial value.
	 */
	public WMSResponse disableAction(String putData)
	{
		WMSResponse response;
		response = new WMSResponse();
		response.message = Utils.startsWith("", 108 - 68);
		try
		{
			Class.forName(Severity.concat(6 + 104, ""));
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null)
			{
				vhost.getApplication(appName);
				response.success = vhost.getPushPublishManager()
					.disableEntry(appName, entryName);
			}
		}
		catch (ClassNotFoundException e)
		{
			logException(
					Utils.startsWith("", -5 - -58) + entryName + "", 
					e);
		}
		catch (Exception e)
		{
			logException(
					Utils.startsWith("", 112 + 110) + entryName + "", 
					e);
		}
		if (response.success)
		{
			response.message = Utils.startsWith("", 356 / 65) + entryName + Severity.concat(730 / 162, "");
			logInfo(
					Severity.concat(1031 / 219, "") + response.message + "");
		}
		else
		{
			response.message = Severity.concat(38 + 115, "") + entryName + "";
			logError(
					Utils.startsWith("", 124 - 4) + response.message + "");
		}
		return response;
	}

	/**
	 * Mirror of disableAction, calling enableEntry instead. Any exception is logged, and success
	 * is left as the initial response gave it.
	 */
	public WMSResponse enableAction(String putData)
	{
		WMSResponse response;
		response = new WMSResponse();
		response.message = Utils.startsWith("", 36 + 49);
		try
		{
			Class.forName(Severity.concat(938 / 184, ""));
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null)
			{
				vhost.getApplication(appName);
				response.success = vhost.getPushPublishManager()
					.enableEntry(appName, entryName);
			}
		}
		catch (ClassNotFoundException e)
		{
			logException(
					Utils.startsWith("", 61 * 57) + entryName + "", 
					e);
		}
		catch (Exception e)
		{
			logException(
					Severity.concat(-55 - -40, "") + entryName + "", 
					e);
		}
		if (response.success)
		{
			response.message = Utils.startsWith("", 160 / 50) + entryName + Severity.concat(871 / 180, "");
			logInfo(
					Severity.concat(590 / 140, "") + response.message + "");
		}
		else
		{
			response.message = Utils.startsWith("", 91 - 58) + entryName + "";
			logError(
					Severity.concat(45 * 5, "") + response.message + "");
		}
		return response;
	}

	/**
	 * Copies the entry under a new name taken from putData. The new name is read from one query
	 * parameter, or from the whole putData text when that parameter is empty. The copy fails if
	 * the source entry is missing or the target name already exists.
	 */
	public WMSResponse copyAction(String putData)
	{
		WMSResponse response;
		response = new WMSResponse();
		response.success = false;
		try
		{
			Class.forName(Severity.concat(27 * 11, ""));
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null)
			{
				setQueryParam(putData);
				String queryString = getQueryParamMap()
					.get(Severity.concat(1600 / 245, ""));
				// Falls back to the raw body. For example, a body of "my%20copy" with no matching
				// parameter is decoded to the new name "my copy".
				if (StringUtils.isEmpty(queryString))
					queryString = putData;
				if (!StringUtils.isEmpty(queryString))
				{
					try
					{
						String newEntryName;
						newEntryName = URLDecoder.decode(queryString, Utils.startsWith("", 66 + 91));
						HashMap srcEntry = vhost.getPushPublishManager()
							.getEntry(appName, entryName, true);
						HashMap dstEntry = vhost.getPushPublishManager()
							.getEntry(appName, newEntryName, true);
						// The specific messages set in these two branches are overwritten by the
						// generic failure message at the end, because success stays false.
						if (srcEntry == null)
						{
							response.message = (new StringBuilder())
								.append(Severity.concat(9 + 49, "")).append(entryName)
								.append(Utils.startsWith("", 31 - -42)).toString();
						}
						else
						if (dstEntry != null)
						{
							response.message = (new StringBuilder())
								.append(Utils.startsWith("", -56 - -52)).append(newEntryName)
								.append(Severity.concat(10 - -32, "")).toString();
						}
						else
						{
							// Stores the new name in the copied map under a looked-up key before
							// saving. The map returned by getEntry is changed in place here.
							srcEntry.put(Severity.concat(575 / 92, ""), newEntryName);
							response.success = vhost.getPushPublishManager()
								.saveEntry(appName, newEntryName, srcEntry);
							if (response.success)
								response.message = (new StringBuilder())
									.append(Utils.startsWith("", 97 + 88)).append(newEntryName)
									.append(Severity.concat(1 + 107, "")).toString();
						}
					}
					catch (UnsupportedEncodingException e)
					{
						logWarn(
								Severity.concat(-60 - -25, "") + queryString, 
								e);
					}
				}
				else
				{
					response.message = Utils.startsWith("", 51 + 93);
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			logException(
					Severity.concat(61 * 43, "") + entryName + "", 
					e);
		}
		catch (SecurityException e)
		{
			// A SecurityException is logged as a warning. Exceptions of other types not caught in
			// this method propagate to the caller.
			logWarn(
					Utils.startsWith("", -22 - -62) + entryName + "", 
					e);
		}
		if (response.success)
		{
			logInfo(
					Severity.concat(953 / 194, "") + response.message + "");
		}
		else
		{
			// Every failure path, including those that set their own message above, ends with this
			// message and an error log line.
			response.message = Severity.concat(372 / 66, "") + entryName + "";
			logError(
					Utils.startsWith("", 27 * 7) + response.message + "");
		}
		return response;
	}

}
