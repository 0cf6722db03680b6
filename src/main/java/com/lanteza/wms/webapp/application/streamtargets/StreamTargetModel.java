/*
 * Holds one push-publish stream target as flat, form-friendly fields and converts it to and from a
 * PushPublishStreamAppConfig. The usual path starts with loadRESTObjects, which fetches the
 * config. loadUIData then runs the base loading, loadOptions and setUIData, which spreads the
 * config's single host, port and stream name over per-protocol fields and derives protocol,
 * destinationName and status from the profile and extra options. commitUIData reverses this: it
 * picks the per-protocol fields that match protocol, rebuilds the profile and writes everything
 * back into the same config object, which getAllConfigBaseObjects adds to the base-class list. The
 * extraOptions map is shared by both directions: setUIData strips two reserved keys from it and
 * turns the rest into customList rows through loadCustom, and commitUIData rebuilds it from those
 * keys plus saveCustom.
 */
package com.lanteza.wms.webapp.application.streamtargets;

import com.lanteza.util.Base64;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.rest.AdvancedSetting;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.vhosts.applications.pushpublish.PushPublishStreamAppConfig;
import com.lanteza.wms.webapp.application.ApplicationModelBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.Valid;

public class StreamTargetModel extends ApplicationModelBase
{
	/**
	 * Reserved extra-option key that carries destinationName; setUIData removes it from the map
	 * and commitUIData writes it back, so it is never shown as a custom row.
	 */
	private static final String DESTINATION_NAME_KEY = "destinationName";
	/**
	 * Values held in destinationName. setUIData falls back to some of them from the profile when
	 * the extra option is absent, and commitUIData uses them to choose between the RTMP, HLS and
	 * HDS profile variants.
	 */
	private static final String DESTINATION_NAME_AKAMAI = "akamai";
	private static final String DESTINATION_NAME_LIMELIGHT = "limelight";
	private static final String DESTINATION_NAME_TATA = "tata";
	private static final String DESTINATION_NAME_MIRRORIMAGE = "mirrorimage";
	private static final String DESTINATION_NAME_YOUTUBE = "youtube";
	private static final String DESTINATION_NAME_WSE = "wowzastreamingengine";
	private static final String DESTINATION_NAME_WSC = "wowzastreamingcloud";
	private static final String DESTINATION_NAME_RTP = "rtp";
	private static final String DESTINATION_NAME_MPEGTS = "mpegts";
	private static final String DESTINATION_NAME_RTMP = "rtmp";
	private static final String DESTINATION_NAME_SHOUTCAST1 = "shoutcast1";
	private static final String DESTINATION_NAME_SHOUTCAST2 = "shoutcast2";
	private static final String DESTINATION_NAME_ICECAST2 = "icecast2";
	/**
	 * Second reserved extra-option key. commitUIData writes it back only for the cloud profile,
	 * and a value of "streamTarget" makes the stored source stream name act as a prefix.
	 */
	private static final String WOWZA_CLOUD_DESTINATION_TYPE_KEY = "wowzaCloudDestinationType";
	
	protected String streamTargetName = null;
	/**
	 * Stays "Waiting..." unless setUIData finds the config disabled or finds a non-empty session
	 * status other than "NotFound".
	 */
	protected String status = "Waiting...";
	protected String sourceStreamName = null;
	protected String sourceStreamNamePrefix = null;
	/**
	 * Not a config field: it is read from the extra option under DESTINATION_NAME_KEY or guessed
	 * from the profile. It decides the RTMP, HLS and HDS profile written on commit as well as the
	 * required-field flags.
	 */
	protected String destinationName = null;
	
	protected boolean enabled = true;
	protected boolean autoStart = false;

	/**
	 * Transport label ("RTMP", "RTP", "MPEG-TS", "HLS", "HDS", "CloudConfig" or one of the three
	 * audio-server profile names), derived from the profile in setUIData and mapped back to a
	 * profile in commitUIData; an unlisted profile leaves it unchanged.
	 */
	protected String protocol = null;

	/**
	 * The config has one stream name, host and port. setUIData copies each into every per-protocol
	 * variant here, and commitUIData sends back only the variant that belongs to protocol, so
	 * edits made in another protocol's fields are not saved.
	 */
	protected String destStreamNameRTMP = null;
	protected String destStreamNameRTP = null;
	protected String destStreamNameMPEGTS = null;
	protected String destStreamNameHTTP = null;
	protected String destApplication = null;
	protected String destAppInstance = null;
	protected String destHostRTMP = null;
	protected String destHostRTP = null;
	protected String destHostMPEGTS = null;
	/**
	 * Ports, counts and timeouts are held as text; setUIData builds them by string concatenation
	 * and commitUIData parses them back only when they are non-empty.
	 */
	protected String destPortRTMP = null;
	protected String destPortMPEGTS = null;

	protected String username = null;
	protected String password = null;

	protected boolean sendSSL = false;
	protected String secureTokenSharedSecret = null;

	protected boolean adaptiveStreaming = true;
	protected boolean sendFCPublish = false;
	protected boolean sendReleaseStream = false;
	protected boolean sendStreamCloseCommands = false;
	protected boolean removeDefaultAppInstance = false;
	protected boolean sendOriginalTimecodes = false;
	/**
	 * Copied from the config as text on load. On commit it replaces the config's value only when
	 * non-empty, and a fixed value is used instead for a new "rtmp-limelight" entry.
	 */
	protected String originalTimecodeThreshold = null;
	protected String connectionFlashVersion = null;
	protected String queryString = null;
	protected String localBindAddress = null;
	protected boolean akamaiHdNetwork = false;
	protected String akamaiStreamIdRTMP = null;
	protected String akamaiStreamIdHTTP = null;
	protected boolean akamaiSendToBackupServer = false;
	protected String akamaiHostId = null;
	protected String akamaiEventName = null;
	protected String akamaiDestinationServer = null;
	protected String wowzaCloudDestinationServer = null;

	/**
	 * Held as a comma-and-space separated list for display; both load and commit drop empty and
	 * whitespace-only groups.
	 */
	protected String adaptiveGroups = null;
	
	/**
	 * Each flag mirrors whether the config's cupertino renditions text contains "audiovideo" or
	 * "audioonly"; setUIData only ever turns them on, never off.
	 */
	protected boolean cupertinoRenditionAudioVideo = false;
	protected boolean cupertinoRenditionAudioOnly = false;
	protected String sanjoseRepresentationId = null;

	protected String httpPlaylistCount = null;
	protected boolean httpPlaylistAcrossSessions = false;
	protected String httpPlaylistTimeout = null;
	protected boolean httpFakePosts = false;
	protected boolean httpWriterDebug = false;

	protected String videoPort = null;
	protected String audioPort = null;
	protected String streamWaitTimeout = null;
	protected String timeToLiveRTP = null;
	protected String timeToLiveMPEGTS = null;
	protected boolean rtpWrap = false;
	protected String connectionCode = null;
	/**
	 * Read from and written to the reserved extra option rather than a dedicated config field.
	 */
	protected String wowzaCloudDestinationType = null;

	protected boolean debugLogChildren = false;
	protected boolean debugLog = false;
	protected boolean debugPackets = false;

	/**
	 * These fields serve both shoutcast profiles and "icecast2". setUIData fills them from the
	 * matching config getters and commitUIData writes them to the matching setters, also reusing
	 * shoutcastHost and shoutcastPort as the destination host and port.
	 */
	protected String shoutcastHost = null;
	protected String shoutcastPort = null;
	protected String shoutcastUsername = null;
	protected String shoutcastPassword = null;
	protected String shoutcastDestination = null;
	protected String shoutcastName = null;
	protected String shoutcastGenre = null;
	protected String shoutcastURL = null;
	protected String shoutcastAIM = null;
	protected String shoutcastIRC = null;
	protected String shoutcastICQ = null;
	protected boolean shoutcastPublic = false;
	protected String shoutcastMetaFormat = null;
	protected String shoutcastProtocol = null;
	protected String shoutcastDescription = null;

	/**
	 * Editable rows for every extra option except the two reserved keys; loadCustom builds them
	 * and saveCustom turns them back into map entries.
	 */
	protected List<AdvancedSetting> customList = new ArrayList<AdvancedSetting>();

	/**
	 * Extra options as last loaded or as rebuilt on commit; commitUIData always replaces it with a
	 * fresh map before passing it to the config.
	 */
	protected HashMap<String, String> extraOptions = new HashMap<String, String>();

	/**
	 * Hints for the form, set in setUIData from protocol and destinationName. Nothing in this
	 * class enforces them, and setUIData only ever sets them to true.
	 */
	protected boolean destApplicationRequired = false;
	protected boolean destAppInstanceRequired = false;
	protected boolean usernameRequired = false;
	protected boolean passwordRequired = false;

	/**
	 * When true, commitUIData applies a fixed original timecode threshold for the "rtmp-limelight"
	 * profile instead of the entered value.
	 */
	protected boolean newEntry = false;

	@Valid
	protected PushPublishStreamAppConfig streamTargetConfig = null;

	/**
	 * Leaves every field at its initializer, including a null streamTargetConfig, so a config must
	 * be set through setStreamTargetConfig before commitUIData runs.
	 */
	public StreamTargetModel()
	{
		// Nothing to do.
	}

	public StreamTargetModel(String vhost, String appName, String appType, String streamTargetName)
	{
		// The fixed "streamtarget" value is passed to the base constructor alongside the caller's
		// vhost, application name and type.
		super(vhost, appName, appType, "streamtarget");
		this.streamTargetName = streamTargetName;
		// Builds a fresh config keyed by the base-class vhost and uiAppName plus the target name;
		// loadRESTObjects later replaces it with the fetched object.
		this.streamTargetConfig = new PushPublishStreamAppConfig(this.vhost, uiAppName, this.streamTargetName);
	}

	public StreamTargetModel(PushPublishStreamAppConfig streamTargetConfig)
	{
		// Only the config is set here; the base class is built through its no-argument constructor
		// rather than from a vhost and application name.
		this.streamTargetConfig = streamTargetConfig;
	}

	public PushPublishStreamAppConfig getStreamTargetConfig()
	{
		return streamTargetConfig;
	}

	public void setStreamTargetConfig(PushPublishStreamAppConfig streamTargetConfig)
	{
		this.streamTargetConfig = streamTargetConfig;
	}

	public String getStreamTargetName()
	{
		return streamTargetName;
	}

	public void setStreamTargetName(String streamTargetName)
	{
		this.streamTargetName = streamTargetName;
	}

	public String getProtocol()
	{
		return protocol;
	}

	public void setProtocol(String protocol)
	{
		this.protocol = protocol;
	}

	public String getStatus()
	{
		return status;
	}

	public String getSourceStreamName()
	{
		return sourceStreamName;
	}

	public void setSourceStreamName(String sourceStreamName)
	{
		this.sourceStreamName = sourceStreamName;
	}

	public String getSourceStreamNamePrefix()
	{
		return sourceStreamNamePrefix;
	}

	public void setSourceStreamNamePrefix(String sourceStreamNamePrefix)
	{
		this.sourceStreamNamePrefix = sourceStreamNamePrefix;
	}

	public String getDestinationName()
	{
		return destinationName;
	}

	public void setDestinationName(String destinationName)
	{
		this.destinationName = destinationName;
	}

	public String getWowzaCloudDestinationType()
	{
		return wowzaCloudDestinationType;
	}

	public void setWowzaCloudDestinationType(String wowzaCloudDestinationType)
	{
		this.wowzaCloudDestinationType = wowzaCloudDestinationType;
	}

	public boolean isAdaptiveStreaming()
	{
		return adaptiveStreaming;
	}

	public void setAdaptiveStreaming(boolean adaptiveStreaming)
	{
		this.adaptiveStreaming = adaptiveStreaming;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public boolean isAutoStart()
	{
		return autoStart;
	}

	public void setAutoStart(boolean autoStart)
	{
		this.autoStart = autoStart;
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

	public boolean isSendStreamCloseCommands()
	{
		return sendStreamCloseCommands;
	}

	public void setSendStreamCloseCommands(boolean sendStreamCloseCommands)
	{
		this.sendStreamCloseCommands = sendStreamCloseCommands;
	}

	public boolean isRemoveDefaultAppInstance()
	{
		return removeDefaultAppInstance;
	}

	public void setRemoveDefaultAppInstance(boolean removeDefaultAppInstance)
	{
		this.removeDefaultAppInstance = removeDefaultAppInstance;
	}

	public boolean isSendOriginalTimecodes()
	{
		return sendOriginalTimecodes;
	}

	public void setSendOriginalTimecodes(boolean sendOriginalTimecodes)
	{
		this.sendOriginalTimecodes = sendOriginalTimecodes;
	}

	public boolean isAkamaiHdNetwork()
	{
		return akamaiHdNetwork;
	}

	public void setAkamaiHdNetwork(boolean akamaiHdNetwork)
	{
		this.akamaiHdNetwork = akamaiHdNetwork;
	}
	
	public boolean isAkamaiSendToBackupServer()
	{
		return akamaiSendToBackupServer;
	}

	public void setAkamaiSendToBackupServer(boolean akamaiSendToBackupServer)
	{
		this.akamaiSendToBackupServer = akamaiSendToBackupServer;
	}

	public boolean isHttpPlaylistAcrossSessions()
	{
		return httpPlaylistAcrossSessions;
	}

	public void setHttpPlaylistAcrossSessions(boolean httpPlaylistAcrossSessions)
	{
		this.httpPlaylistAcrossSessions = httpPlaylistAcrossSessions;
	}

	public boolean isHttpFakePosts()
	{
		return httpFakePosts;
	}

	public void setHttpFakePosts(boolean httpFakePosts)
	{
		this.httpFakePosts = httpFakePosts;
	}

	public boolean isHttpWriterDebug()
	{
		return httpWriterDebug;
	}

	public void setHttpWriterDebug(boolean httpWriterDebug)
	{
		this.httpWriterDebug = httpWriterDebug;
	}
	
	public boolean isDebugLogChildren()
	{
		return debugLogChildren;
	}

	public void setDebugLogChildren(boolean debugLogChildren)
	{
		this.debugLogChildren = debugLogChildren;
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

	public String getDestStreamNameRTMP()
	{
		return destStreamNameRTMP;
	}

	public void setDestStreamNameRTMP(String destStreamNameRTMP)
	{
		this.destStreamNameRTMP = destStreamNameRTMP;
	}

	public String getDestStreamNameRTP()
	{
		return destStreamNameRTP;
	}

	public void setDestStreamNameRTP(String destStreamNameRTP)
	{
		this.destStreamNameRTP = destStreamNameRTP;
	}

	public String getDestStreamNameMPEGTS()
	{
		return destStreamNameMPEGTS;
	}

	public void setDestStreamNameMPEGTS(String destStreamNameMPEGTS)
	{
		this.destStreamNameMPEGTS = destStreamNameMPEGTS;
	}

	public String getDestStreamNameHTTP()
	{
		return destStreamNameHTTP;
	}

	public void setDestStreamNameHTTP(String destStreamNameHTTP)
	{
		this.destStreamNameHTTP = destStreamNameHTTP;
	}

	public String getDestApplication()
	{
		return destApplication;
	}

	public void setDestApplication(String destApplication)
	{
		this.destApplication = destApplication;
	}

	public String getDestAppInstance()
	{
		return destAppInstance;
	}

	public void setDestAppInstance(String destAppInstance)
	{
		this.destAppInstance = destAppInstance;
	}

	public String getDestHostRTMP()
	{
		return destHostRTMP;
	}

	public void setDestHostRTMP(String destHostRTMP)
	{
		this.destHostRTMP = destHostRTMP;
	}

	public String getDestHostRTP()
	{
		return destHostRTP;
	}

	public void setDestHostRTP(String destHostRTP)
	{
		this.destHostRTP = destHostRTP;
	}

	public String getDestHostMPEGTS()
	{
		return destHostMPEGTS;
	}

	public void setDestHostMPEGTS(String destHostMPEGTS)
	{
		this.destHostMPEGTS = destHostMPEGTS;
	}

	public String getDestPortRTMP()
	{
		return destPortRTMP;
	}

	public void setDestPortRTMP(String destPortRTMP)
	{
		this.destPortRTMP = destPortRTMP;
	}

	public String getDestPortMPEGTS()
	{
		return destPortMPEGTS;
	}

	public void setDestPortMPEGTS(String destPortMPEGTS)
	{
		this.destPortMPEGTS = destPortMPEGTS;
	}

	public String getUsername()
	{
		return username;
	}

	public void setUsername(String username)
	{
		this.username = username;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public boolean isSendSSL()
	{
		return sendSSL;
	}

	public void setSendSSL(boolean sendSSL)
	{
		this.sendSSL = sendSSL;
	}

	public String getSecureTokenSharedSecret()
	{
		return secureTokenSharedSecret;
	}

	public void setSecureTokenSharedSecret(String secureTokenSharedSecret)
	{
		this.secureTokenSharedSecret = secureTokenSharedSecret;
	}

	public String getOriginalTimecodeThreshold()
	{
		return originalTimecodeThreshold;
	}

	public void setOriginalTimecodeThreshold(String originalTimecodeThreshold)
	{
		this.originalTimecodeThreshold = originalTimecodeThreshold;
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

	public String getAkamaiStreamIdRTMP()
	{
		return akamaiStreamIdRTMP;
	}

	public void setAkamaiStreamIdRTMP(String akamaiStreamIdRTMP)
	{
		this.akamaiStreamIdRTMP = akamaiStreamIdRTMP;
	}

	public String getAkamaiStreamIdHTTP()
	{
		return akamaiStreamIdHTTP;
	}

	public void setAkamaiStreamIdHTTP(String akamaiStreamIdHTTP)
	{
		this.akamaiStreamIdHTTP = akamaiStreamIdHTTP;
	}

	public String getAkamaiHostId()
	{
		return akamaiHostId;
	}

	public void setAkamaiHostId(String akamaiHostId)
	{
		this.akamaiHostId = akamaiHostId;
	}

	public String getAkamaiEventName()
	{
		return akamaiEventName;
	}

	public void setAkamaiEventName(String akamaiEventName)
	{
		this.akamaiEventName = akamaiEventName;
	}

	public String getAkamaiDestinationServer()
	{
		return akamaiDestinationServer;
	}

	public void setAkamaiDestinationServer(String akamaiDestinationServer)
	{
		this.akamaiDestinationServer = akamaiDestinationServer;
	}
	
	public void setShoutcastHost(String host)
	{
		this.shoutcastHost = host;
	}
	
	public String getShoutcastHost()
	{
		return this.shoutcastHost;
	}
	
	public void setShoutcastPort(String port)
	{
		this.shoutcastPort = port;
	}
	
	public String getShoutcastPort()
	{
		return this.shoutcastPort;
	}
	
	public void setShoutcastUsername(String userName)
	{
		this.shoutcastUsername = userName;
	}
	
	public String getShoutcastUsername()
	{
		return this.shoutcastUsername;
	}
	
	public void setShoutcastPassword(String password)
	{
		this.shoutcastPassword = password;
	}
	
	public String getShoutcastPassword()
	{
		return this.shoutcastPassword;
	}
	
	public void setShoutcastName(String shoutcastName)
	{
		this.shoutcastName = shoutcastName;
	}
	
	public String getShoutcastName()
	{
		return this.shoutcastName;
	}
	
	public void setShoutcastDestination(String dest)
	{
		this.shoutcastDestination = dest;
	}
	
	public String getShoutcastDestination()
	{
		return this.shoutcastDestination;
	}
	
	public void setShoutcastGenre(String genre)
	{
		this.shoutcastGenre = genre;
	}
	
	public String getShoutcastGenre()
	{
		return this.shoutcastGenre;
	}
	
	public void setShoutcastURL(String url)
	{
		this.shoutcastURL = url;
	}
	
	public String getShoutcastURL()
	{
		return this.shoutcastURL;
	}
	
	public void setShoutcastAIM(String aim)
	{
		this.shoutcastAIM = aim;
	}
	
	public String getShoutcastAIM()
	{
		return this.shoutcastAIM;
	}
	
	public void setShoutcastIRC(String irc)
	{
		this.shoutcastIRC = irc;
	}
	
	public String getShoutcastIRC()
	{
		return this.shoutcastIRC;
	}
	
	public void setShoutcastICQ(String icq)
	{
		this.shoutcastICQ = icq;
	}
	
	public String getShoutcastICQ()
	{
		return this.shoutcastICQ;
	}
	
	public void setShoutcastPublic(boolean flag)
	{
		this.shoutcastPublic = flag;
	}
	
	public boolean getShoutcastPublic()
	{
		return this.shoutcastPublic;
	}
	
	public void setShoutcastMetaFormat(String format)
	{
		this.shoutcastMetaFormat = format;
	}
	
	/**
	 * Returns the plain meta text. setUIData has already decoded the stored value.
	 */
	public String getShoutcastMetaFormat()
	{
		return this.shoutcastMetaFormat;
	}
	
	public void setShoutcastDescription(String desc)
	{
		this.shoutcastDescription = desc;
	}
	
	public String getShoutcastDescription()
	{
		return this.shoutcastDescription;
	}

	public String getWowzaCloudDestinationServer()
	{
		return wowzaCloudDestinationServer;
	}

	public void setWowzaCloudDestinationServer(String wowzaCloudDestinationServer)
	{
		this.wowzaCloudDestinationServer = wowzaCloudDestinationServer;
	}

	public String getAdaptiveGroups()
	{
		return adaptiveGroups;
	}

	public void setAdaptiveGroups(String adaptiveGroups)
	{
		this.adaptiveGroups = adaptiveGroups;
	}

	public boolean isCupertinoRenditionAudioVideo()
	{
		return cupertinoRenditionAudioVideo;
	}

	public void setCupertinoRenditionAudioVideo(boolean cupertinoRenditionAudioVideo)
	{
		this.cupertinoRenditionAudioVideo = cupertinoRenditionAudioVideo;
	}

	public boolean isCupertinoRenditionAudioOnly()
	{
		return cupertinoRenditionAudioOnly;
	}

	public void setCupertinoRenditionAudioOnly(boolean cupertinoRenditionAudioOnly)
	{
		this.cupertinoRenditionAudioOnly = cupertinoRenditionAudioOnly;
	}

	public String getSanjoseRepresentationId()
	{
		return sanjoseRepresentationId;
	}

	public void setSanjoseRepresentationId(String sanjoseRepresentationId)
	{
		this.sanjoseRepresentationId = sanjoseRepresentationId;
	}

	public String getHttpPlaylistCount()
	{
		return httpPlaylistCount;
	}

	public void setHttpPlaylistCount(String httpPlaylistCount)
	{
		this.httpPlaylistCount = httpPlaylistCount;
	}

	public String getHttpPlaylistTimeout()
	{
		return httpPlaylistTimeout;
	}

	public void setHttpPlaylistTimeout(String httpPlaylistTimeout)
	{
		this.httpPlaylistTimeout = httpPlaylistTimeout;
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

	public String getStreamWaitTimeout()
	{
		return streamWaitTimeout;
	}

	public void setStreamWaitTimeout(String streamWaitTimeout)
	{
		this.streamWaitTimeout = streamWaitTimeout;
	}

	public String getTimeToLiveRTP()
	{
		return timeToLiveRTP;
	}

	public void setTimeToLiveRTP(String timeToLiveRTP)
	{
		this.timeToLiveRTP = timeToLiveRTP;
	}

	public String getTimeToLiveMPEGTS()
	{
		return timeToLiveMPEGTS;
	}

	public void setTimeToLiveMPEGTS(String timeToLiveMPEGTS)
	{
		this.timeToLiveMPEGTS = timeToLiveMPEGTS;
	}

	public boolean isRtpWrap()
	{
		return rtpWrap;
	}

	public void setRtpWrap(boolean rtpWrap)
	{
		this.rtpWrap = rtpWrap;
	}

	public String getConnectionCode()
	{
		return connectionCode;
	}

	public void setConnectionCode(String connectionCode)
	{
		this.connectionCode = connectionCode;
	}

	public boolean isDestApplicationRequired()
	{
		return destApplicationRequired;
	}

	public void setDestApplicationRequired(boolean destApplicationRequired)
	{
		this.destApplicationRequired = destApplicationRequired;
	}

	public boolean isDestAppInstanceRequired()
	{
		return destAppInstanceRequired;
	}

	public void setDestAppInstanceRequired(boolean destAppInstanceRequired)
	{
		this.destAppInstanceRequired = destAppInstanceRequired;
	}

	public boolean isUsernameRequired()
	{
		return usernameRequired;
	}

	public void setUsernameRequired(boolean usernameRequired)
	{
		this.usernameRequired = usernameRequired;
	}

	public boolean isPasswordRequired()
	{
		return passwordRequired;
	}

	public void setPasswordRequired(boolean passwordRequired)
	{
		this.passwordRequired = passwordRequired;
	}

	public List<AdvancedSetting> getCustomList()
	{
		return customList;
	}

	public void setCustomList(List<AdvancedSetting> customList)
	{
		this.customList = customList;
	}

	/**
	 * Turns each extra option into a removable "Custom" row and infers its type from the value:
	 * "42" or "-7" becomes Integer, "TRUE" becomes Boolean with uiBooleanValue true, and anything
	 * else becomes String. Rows are appended to customList as it stands, since the list is not
	 * cleared first.
	 */
	public void loadCustom()
	{
		if (extraOptions != null && !extraOptions.isEmpty())
		{
			for (Map.Entry<String, String> entry : extraOptions.entrySet())
			{
				String name = entry.getKey();
				// setUIData calls this before it removes these keys from the map, so they must be
				// skipped here to keep them out of the custom rows.
				if (DESTINATION_NAME_KEY.equals(name) || WOWZA_CLOUD_DESTINATION_TYPE_KEY.equals(name))
					continue;

				AdvancedSetting adv = new AdvancedSetting();
				adv.name = name;
				adv.value = entry.getValue();
				adv.canRemove = true;
				adv.defaultValue = null;
				adv.documented = false;
				adv.enabled = true;
				adv.section = "Custom";
				adv.sectionName = "Custom";
				if (isInteger(adv.value))
					adv.type = "Integer";
				else if (isBoolean(adv.value))
				{
					adv.type = "Boolean";
					// uiBooleanValue holds the checkbox state; saveCustom copies it back into
					// value for Boolean rows.
					adv.uiBooleanValue = getBooleanValue(adv.value);
				}
				else
					adv.type = "String";

				customList.add(adv);
			}
		}
	}

	/**
	 * Copies rows into extraOptions, which commitUIData has just replaced with a map holding the
	 * reserved keys. A row with the same name as a reserved key overwrites it, and a later
	 * duplicate name overwrites an earlier one.
	 */
	public void saveCustom()
	{
		if (customList != null && !customList.isEmpty())
		{
			for (AdvancedSetting entry : customList)
			{
				// If the name is empty or the row is removed skip over it
				if (!StringUtils.isEmpty(entry.name) && !entry.isRemoved())
				{
					// For Boolean rows the checkbox state wins over the text value, so value
					// becomes "true" or "false".
					if (entry.type.equals("Boolean"))
						entry.value = Boolean.toString(entry.uiBooleanValue);

					// A row whose value is empty is left out of the rebuilt map, so clearing a
					// value drops that option.
					if (!StringUtils.isEmpty(entry.value))
						extraOptions.put(entry.name, entry.value);
				}
			}
		}
	}

	/**
	 * Accepts an optional leading minus followed by one or more ASCII digits: "-12" and "007"
	 * pass, while "", "-", "+5", "1.5" and " 3" fail. Length is not limited, so "99999999999"
	 * passes even though it exceeds the int range.
	 */
	public static boolean isInteger(String str)
	{
		if (str == null)
			return false;
		int length = str.length();
		if (length == 0)
			return false;
		int i = 0;
		if (str.charAt(0) == '-')
		{
			if (length == 1)
				return false;
			i = 1;
		}
		for (; i < length; i++)
		{
			char c = str.charAt(i);
			// '/' and ':' are the ASCII characters just before '0' and just after '9', so this
			// test rejects every non-digit.
			if (c <= '/' || c >= ':')
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Matches only "true" or "false", ignoring case; null, "yes" and "1" give false.
	 */
	public static boolean isBoolean(String str)
	{
		if ("true".equalsIgnoreCase(str) || "false".equalsIgnoreCase(str))
			return true;

		return false;
	}

	/**
	 * Boolean.parseBoolean gives true only for "true" in any case, and false for everything else,
	 * null included.
	 */
	public static boolean getBooleanValue(String str)
	{
		boolean val = false;
		try
		{
			val = Boolean.parseBoolean(str);
		}
		catch (Exception ex)
		{

		}
		return val;
	}

	/**
	 * Replaces streamTargetConfig with the copy fetched for this vhost, application and target
	 * name using the base-class client security. The fetch result is not checked, and true is
	 * always returned.
	 */
	@Override
	public boolean loadRESTObjects()
	{
		streamTargetConfig = PushPublishStreamAppConfig.getObjectFromREST(vhost, uiAppName, streamTargetName, getClientSecurity());
		return true;
	}

	@Override
	public boolean loadUIData()
	{
		// Runs the base loading first. loadOptions and setUIData run only if it succeeds, and the
		// result is then whatever setUIData returns.
		boolean retVal = false;
		if (super.loadUIData())
		{
			loadOptions();
			retVal = setUIData();
		}
		return retVal;
	}

	/**
	 * Spreads the config over the flat fields, and returns false without changing anything when
	 * there is no config. Derived values follow a fixed order: extra options first, then
	 * destinationName from them or from the profile, then protocol, then the audio-server fields,
	 * and last the required flags, which need both protocol and destinationName.
	 */
	public boolean setUIData()
	{
		boolean retVal = false;
		if (streamTargetConfig != null)
		{
			// The target name is overwritten from the config's entry name, so the model follows
			// the stored entry.
			streamTargetName = streamTargetConfig.getEntryName();
			sourceStreamName = streamTargetConfig.getSourceStreamName();
			enabled = streamTargetConfig.isEnabled();
			autoStart = streamTargetConfig.isAutoStartTranscoder();

			destStreamNameRTMP = streamTargetConfig.getStreamName();
			destStreamNameRTP = streamTargetConfig.getStreamName();
			destStreamNameMPEGTS = streamTargetConfig.getStreamName();
			destStreamNameHTTP = streamTargetConfig.getStreamName();
			destApplication = streamTargetConfig.getApplicationName();
			destAppInstance = streamTargetConfig.getAppInstance();
			destHostRTMP = streamTargetConfig.getHost();
			destHostRTP = streamTargetConfig.getHost();
			destHostMPEGTS = streamTargetConfig.getHost();
			// Concatenating with "" turns the config value into text, so a port of 1935 becomes
			// "1935".
			destPortRTMP = streamTargetConfig.getPort() + "";
			destPortMPEGTS = streamTargetConfig.getPort() + "";

			username = streamTargetConfig.getUserName();
			password = streamTargetConfig.getPassword();

			sendSSL = streamTargetConfig.isSendSSL();
			secureTokenSharedSecret = streamTargetConfig.getSecureTokenSharedSecret();

			adaptiveStreaming = streamTargetConfig.isAdaptiveStreaming();
			sendFCPublish = streamTargetConfig.isSendFCPublish();
			sendReleaseStream = streamTargetConfig.isSendReleaseStream();
			sendStreamCloseCommands = streamTargetConfig.isSendStreamCloseCommands();
			removeDefaultAppInstance = streamTargetConfig.isRemoveDefaultAppInstance();
			sendOriginalTimecodes = streamTargetConfig.isSendOriginalTimecodes();
			originalTimecodeThreshold = streamTargetConfig.getOriginalTimecodeThreshold() + "";
			connectionFlashVersion = streamTargetConfig.getConnectionFlashVersion();
			queryString = streamTargetConfig.getQueryString();
			localBindAddress = streamTargetConfig.getLocalBindAddress();

			akamaiHdNetwork = streamTargetConfig.isAkamai_hdNetwork();
			// The single stream id is copied into both the RTMP and the HTTP variant, in the same
			// way as the stream names.
			akamaiStreamIdRTMP = streamTargetConfig.getAkamai_streamId();
			akamaiStreamIdHTTP = streamTargetConfig.getAkamai_streamId();
			akamaiSendToBackupServer = streamTargetConfig.isAkamai_sendToBackupServer();
			akamaiHostId = streamTargetConfig.getAkamai_hostId();
			akamaiEventName = streamTargetConfig.getAkamai_eventName();

			wowzaCloudDestinationServer = streamTargetConfig.getDestinationServer();
			akamaiDestinationServer = streamTargetConfig.getAkamai_destinationServer();

			sanjoseRepresentationId = streamTargetConfig.getSanjose_representationId();

			httpPlaylistCount = streamTargetConfig.getHttp_playlistCount() + "";
			httpPlaylistAcrossSessions = streamTargetConfig.isHttp_playlistAcrossSessions();
			httpPlaylistTimeout = streamTargetConfig.getHttp_playlistTimeout() + "";
			httpFakePosts = streamTargetConfig.isHttp_fakePosts();
			httpWriterDebug = streamTargetConfig.isHttp_writerDebug();

			videoPort = streamTargetConfig.getVideoPort();
			audioPort = streamTargetConfig.getAudioPort();
			streamWaitTimeout = streamTargetConfig.getStreamWaitTimeout() + "";

			timeToLiveRTP = streamTargetConfig.getTimeToLive() + "";
			timeToLiveMPEGTS = streamTargetConfig.getTimeToLive() + "";
			rtpWrap = streamTargetConfig.isRtpWrap();
			connectionCode = streamTargetConfig.getConnectionCode();

			debugLogChildren = streamTargetConfig.isDebugLogChildren();
			debugLog = streamTargetConfig.isDebugLog();
			debugPackets = streamTargetConfig.isDebugPackets();

			// Each word is checked on its own, so "audiovideo|audioonly" sets both flags.
			String cupertinoRenditions = streamTargetConfig.getCupertino_renditions();
			if (cupertinoRenditions != null)
			{
				if (cupertinoRenditions.contains("audiovideo"))
					cupertinoRenditionAudioVideo = true;
				if (cupertinoRenditions.contains("audioonly"))
					cupertinoRenditionAudioOnly = true;
			}

			// the adaptive grps are saved using a | separator in the rest layer
			String adaptiveGroups = streamTargetConfig.getAdaptiveGroups();
			if (adaptiveGroups != null)
			{
				// Example: "a|b, c||" becomes "a,b, c,,". The split then gives "a", "b", " c" and
				// empty pieces, and the result is "a, b, c".
				adaptiveGroups = adaptiveGroups.replace("|", ",");
				String[] splits = adaptiveGroups.split(",");
				StringBuffer groupsBuf = new StringBuffer();
				for (String grp : splits)
				{
					if (!StringUtils.isEmpty(grp.trim()))
					{
						String separator = groupsBuf.toString().equals("") ? "" : ", ";
						groupsBuf.append(separator + grp.trim());
					}
				}
				this.adaptiveGroups = groupsBuf.toString();
			}

			// Session status is consulted only for enabled targets. An empty status leaves status
			// as it was, which is "Waiting..." on a fresh model.
			if (streamTargetConfig.isEnabled())
			{
				String sessionStatus = streamTargetConfig.getSessionStatus();
				if(!StringUtils.isEmpty(sessionStatus))
				{
					if (sessionStatus.equals("NotFound"))
						status = "Waiting...";
					else
						status = sessionStatus;
				}
			}
			else
			{
				status = "Disabled";
			}

			// The map returned by the config is used as is, and the remove calls below act on that
			// same map object.
			extraOptions = streamTargetConfig.getExtraOptions();
			// Must run after extraOptions is assigned; it relies on skipping the reserved keys,
			// because they are removed only further down.
			loadCustom();

			String profile = streamTargetConfig.getProfile();
			destinationName = null;
			// The stored key wins; the profile is consulted only when the key is absent or mapped
			// to null.
			if (extraOptions != null && !extraOptions.isEmpty())
				destinationName = extraOptions.remove(DESTINATION_NAME_KEY);

			// Fallback from the profile. For example, "cupertino-akamai" gives
			// DESTINATION_NAME_AKAMAI and "rtp" stays "rtp". Any other non-empty profile,
			// including the audio-server ones, gives DESTINATION_NAME_RTMP, while an empty or null
			// profile leaves destinationName null.
			if (destinationName == null && !StringUtils.isEmpty(profile))
			{
				if (profile.equals("rtmp-akamai") || profile.equals("cupertino-akamai")
						|| profile.equals("sanjose-akamai"))
				{
					destinationName = DESTINATION_NAME_AKAMAI;
				}
				else if (profile.equals("rtmp-limelight"))
				{
					destinationName = DESTINATION_NAME_LIMELIGHT;
				}
				else if (profile.equals("wowza-streaming-cloud"))
				{
					destinationName = DESTINATION_NAME_WSC;
				}
				else if (profile.equals("rtmp")
						|| profile.equals("rtp")
						|| profile.equals("mpegts"))
				{
					destinationName = profile;
				}
				else
				{
					destinationName = DESTINATION_NAME_RTMP;
				}
			}

			wowzaCloudDestinationType = null;
			if (extraOptions != null && !extraOptions.isEmpty())
				wowzaCloudDestinationType = extraOptions.remove(WOWZA_CLOUD_DESTINATION_TYPE_KEY);

			// For this cloud destination type, the config's source stream name is shown as a
			// prefix instead, and commitUIData writes the prefix back into the same config field.
			if ("streamTarget".equals(wowzaCloudDestinationType))
			{
				sourceStreamName = null;
				sourceStreamNamePrefix = streamTargetConfig.getSourceStreamName();
			}

			// Maps the profile to protocol, ignoring case. A profile not listed here, or null,
			// leaves protocol at its previous value, which is null on a fresh model.
			if ("mpegts".equalsIgnoreCase(profile))
			{
				protocol = "MPEG-TS";
			}
			else if ("rtmp".equalsIgnoreCase(profile) || "rtmp-akamai".equalsIgnoreCase(profile) || "rtmp-limelight".equalsIgnoreCase(profile))
			{
				protocol = "RTMP";
			}
			else if("rtp".equalsIgnoreCase(profile))
			{
				protocol = "RTP";
			}
			else if("wowza-streaming-cloud".equalsIgnoreCase(profile))
			{
				protocol = "CloudConfig";
			}
			else if("cupertino-akamai".equalsIgnoreCase(profile))
			{
				protocol = "HLS";
			}
			else if("sanjose-akamai".equalsIgnoreCase(profile))
			{
				protocol = "HDS";
			}
			else if("shoutcast1".equalsIgnoreCase(profile))
			{
				protocol = "shoutcast1";
			}
			else if("shoutcast2".equalsIgnoreCase(profile))
			{
				protocol = "shoutcast2";
			}
			else if("icecast2".equalsIgnoreCase(profile))
			{
				protocol = "icecast2";
			}

			// The shoutcast profiles and "icecast2" share one set of model fields but read
			// different config getters; host, port, credentials and the destination stream name
			// come from the general config fields.
			if(profile != null)
			{
				if(profile.equalsIgnoreCase("shoutcast1")
						|| profile.equalsIgnoreCase("shoutcast2"))
				{
					shoutcastHost = streamTargetConfig.getHost();
					shoutcastPort = streamTargetConfig.getPort() + "";
					shoutcastUsername = streamTargetConfig.getUserName();
					shoutcastPassword = streamTargetConfig.getPassword();
					shoutcastName = streamTargetConfig.getShoutcastName();
					shoutcastDestination = streamTargetConfig.getStreamName();

					shoutcastGenre = streamTargetConfig.getShoutcastGenre();
					shoutcastURL = streamTargetConfig.getShoutcastURL();
					shoutcastAIM = streamTargetConfig.getShoutcastAIM();
					shoutcastICQ = streamTargetConfig.getShoutcastICQ();
					shoutcastIRC = streamTargetConfig.getShoutcastIRC();
					shoutcastGenre = streamTargetConfig.getShoutcastGenre();
					shoutcastPublic = streamTargetConfig.getShoutcastPublic();
					
					// If decoding throws, the stored meta name is used as is, so a value that is
					// not encoded still shows.
					try
					{
						byte[] info = Base64.decode(streamTargetConfig.getShoutcastMetaName(), 8);
						String newString = new String(info, "UTF-8");
						shoutcastMetaFormat = newString;
					}
					catch (Exception noDecode)
					{
						shoutcastMetaFormat = streamTargetConfig.getShoutcastMetaName();
					}
					
					shoutcastProtocol = streamTargetConfig.getShoutcastProtocol();
				}
				
				if(profile.equalsIgnoreCase("icecast2"))
				{
					shoutcastHost = streamTargetConfig.getHost();
					shoutcastPort = streamTargetConfig.getPort() + "";
					shoutcastUsername = streamTargetConfig.getUserName();
					shoutcastPassword = streamTargetConfig.getPassword();
					shoutcastName = streamTargetConfig.getIcecast2Name();
					shoutcastDestination = streamTargetConfig.getStreamName();

					shoutcastGenre = streamTargetConfig.getIcecast2Genre();
					shoutcastURL = streamTargetConfig.getIcecast2URL();
					shoutcastAIM = streamTargetConfig.getIcecast2AIM();
					shoutcastICQ = streamTargetConfig.getIcecast2ICQ();
					shoutcastIRC = streamTargetConfig.getIcecast2IRC();
					shoutcastGenre = streamTargetConfig.getIcecast2Genre();
					shoutcastPublic = streamTargetConfig.getIcecast2Public();
					
					try
					{
						byte[] info = Base64.decode(streamTargetConfig.getIcecast2MetaName(), 8);
						String newString = new String(info, "UTF-8");
						shoutcastMetaFormat = newString;
					}
					catch (Exception noDecode)
					{
						shoutcastMetaFormat = streamTargetConfig.getIcecast2MetaName();
					}
					
					shoutcastDescription = streamTargetConfig.getIcecast2Description();
				}				
			}

			// Example: protocol "RTMP" with DESTINATION_NAME_TATA makes the application and the
			// instance required. With DESTINATION_NAME_AKAMAI, only the user name and password
			// become required.
			if (protocol != null)
			{
				if (protocol.equals("RTMP") && !destinationName.equals(DESTINATION_NAME_AKAMAI))
					destApplicationRequired = true;
				if (protocol.equals("RTMP") && (destinationName.equals(DESTINATION_NAME_MIRRORIMAGE) || destinationName.equals(DESTINATION_NAME_TATA)))
					destAppInstanceRequired = true;
				if (protocol.equals("RTMP") && (destinationName.equals(DESTINATION_NAME_AKAMAI) || destinationName.equals(DESTINATION_NAME_LIMELIGHT)))
				{
					usernameRequired = true;
					passwordRequired = true;
				}
			}

			retVal = true;
		}
		
		return retVal;
	}

	public boolean isNewEntry()
	{
		return newEntry;
	}

	public void setNewEntry(boolean newEntry)
	{
		this.newEntry = newEntry;
	}

	/**
	 * Writes the flat fields back into streamTargetConfig in place and rebuilds its extra options.
	 * It returns true, but non-numeric text in a port, playlist count, timeout or time-to-live
	 * field makes Integer.parseInt or Integer.valueOf throw NumberFormatException out of this
	 * method.
	 */
	@Override
	public boolean commitUIData()
	{
		boolean retVal = true;

		streamTargetConfig.setEntryName(streamTargetName);
		streamTargetConfig.setSourceStreamName(sourceStreamName);
		streamTargetConfig.setEnabled(enabled);
		streamTargetConfig.setAutoStartTranscoder(autoStart);
		
		// General fields are written first. The audio-server and per-protocol blocks below may
		// overwrite host, port, user name, password and stream name, so this order must be kept.
		streamTargetConfig.setApplicationName(destApplication);
		streamTargetConfig.setAppInstance(destAppInstance);

		streamTargetConfig.setUserName(username);
		streamTargetConfig.setPassword(password);

		streamTargetConfig.setSendSSL(sendSSL);
		streamTargetConfig.setSecureTokenSharedSecret(secureTokenSharedSecret);

		streamTargetConfig.setAdaptiveStreaming(adaptiveStreaming);
		streamTargetConfig.setSendFCPublish(sendFCPublish);
		streamTargetConfig.setSendReleaseStream(sendReleaseStream);
		streamTargetConfig.setSendStreamCloseCommands(sendStreamCloseCommands);
		streamTargetConfig.setRemoveDefaultAppInstance(removeDefaultAppInstance);
		streamTargetConfig.setSendOriginalTimecodes(sendOriginalTimecodes);
		streamTargetConfig.setConnectionFlashVersion(connectionFlashVersion);
		streamTargetConfig.setQueryString(queryString);
		streamTargetConfig.setLocalBindAddress(localBindAddress);

		streamTargetConfig.setAkamai_hdNetwork(akamaiHdNetwork);
		streamTargetConfig.setAkamai_sendToBackupServer(akamaiSendToBackupServer);
		streamTargetConfig.setAkamai_hostId(akamaiHostId);
		streamTargetConfig.setAkamai_eventName(akamaiEventName);

		streamTargetConfig.setAkamai_destinationServer(akamaiDestinationServer);
		streamTargetConfig.setDestinationServer(wowzaCloudDestinationServer);

		streamTargetConfig.setSanjose_representationId(sanjoseRepresentationId);
		
		// Only non-empty text is parsed, so a blank field keeps the config's current value.
		if (!StringUtils.isEmpty(httpPlaylistCount))
			streamTargetConfig.setHttp_playlistCount(Integer.parseInt(httpPlaylistCount));
		streamTargetConfig.setHttp_playlistAcrossSessions(httpPlaylistAcrossSessions);
		if (!StringUtils.isEmpty(httpPlaylistTimeout))
			streamTargetConfig.setHttp_playlistTimeout(Integer.parseInt(httpPlaylistTimeout));
		streamTargetConfig.setHttp_fakePosts(httpFakePosts);
		streamTargetConfig.setHttp_writerDebug(httpWriterDebug);

		streamTargetConfig.setVideoPort(videoPort);
		streamTargetConfig.setAudioPort(audioPort);
		if (!StringUtils.isEmpty(streamWaitTimeout))
			streamTargetConfig.setStreamWaitTimeout(Integer.parseInt(streamWaitTimeout));
		streamTargetConfig.setRtpWrap(rtpWrap);
		streamTargetConfig.setConnectionCode(connectionCode);

		streamTargetConfig.setDebugLogChildren(debugLogChildren);
		streamTargetConfig.setDebugLog(debugLog);
		streamTargetConfig.setDebugPackets(debugPackets);
		
		// For the shoutcast profiles, these writes replace the general user name and password set
		// above, and the port must be numeric text for Integer.valueOf.
		if( "shoutcast1".equalsIgnoreCase(protocol) ||
			"shoutcast2".equalsIgnoreCase(protocol))
		{
			streamTargetConfig.setHost(shoutcastHost);
			streamTargetConfig.setPort(Integer.valueOf(shoutcastPort));
			streamTargetConfig.setUserName(shoutcastUsername);
			streamTargetConfig.setPassword(shoutcastPassword);
			streamTargetConfig.setShoutcastName(shoutcastName);
			streamTargetConfig.setStreamName(shoutcastDestination);
			streamTargetConfig.setShoutcastAIM(shoutcastAIM);
			streamTargetConfig.setShoutcastGenre(shoutcastGenre);
			streamTargetConfig.setShoutcastICQ(shoutcastICQ);
			streamTargetConfig.setShoutcastIRC(shoutcastIRC);
			// The value is encoded before it is stored, and the field keeps the plain text.
			// Encoding uses the platform default charset, while decoding uses UTF-8.
			streamTargetConfig.setShoutcastMetaName(Base64.encodeBytes(shoutcastMetaFormat.getBytes(), 8));
			streamTargetConfig.setShoutcastPublic(shoutcastPublic);
			streamTargetConfig.setShoutcastURL(shoutcastURL);
			streamTargetConfig.setShoutcastProtocol(shoutcastProtocol);
		}
		
		// Works like the shoutcast block but uses the icecast2 setters; the description is written
		// only for this profile.
		if("icecast2".equalsIgnoreCase(protocol))
		{
			streamTargetConfig.setHost(shoutcastHost);
			streamTargetConfig.setPort(Integer.valueOf(shoutcastPort));
			streamTargetConfig.setUserName(shoutcastUsername);
			streamTargetConfig.setPassword(shoutcastPassword);
			streamTargetConfig.setIcecast2Name(shoutcastName);
			streamTargetConfig.setStreamName(shoutcastDestination);
			streamTargetConfig.setIcecast2AIM(shoutcastAIM);
			streamTargetConfig.setIcecast2Genre(shoutcastGenre);
			streamTargetConfig.setIcecast2ICQ(shoutcastICQ);
			streamTargetConfig.setIcecast2IRC(shoutcastIRC);
			streamTargetConfig.setIcecast2MetaName(Base64.encodeBytes(shoutcastMetaFormat.getBytes(), 8));
			streamTargetConfig.setIcecast2Public(shoutcastPublic);
			streamTargetConfig.setIcecast2URL(shoutcastURL);
			streamTargetConfig.setIcecast2Description(shoutcastDescription);
		}

		// Reverses the load-time formatting: "a, b, c" becomes "a| b| c" and then "a|b|c", with
		// blank pieces dropped.
		String gps = adaptiveGroups.replace(",", "|");
		String[] splits = gps.split("\\|");
		StringBuffer groups = new StringBuffer();
		for (String grp : splits)
		{
			if (!StringUtils.isEmpty(grp.trim()))
			{
				String separator = groups.toString().equals("") ? "" : "|";
				groups.append(separator + grp.trim());
			}
		}
		streamTargetConfig.setAdaptiveGroups(groups.toString());

		// These locals collect the values for the chosen protocol. Anything left null or empty is
		// not written, so the config keeps its previous profile, stream name, host, port, time to
		// live or stream id.
		String profile = null;
		String destStreamName = null;
		String destHost = null;
		String destPort = null;
		String timeToLive = null;
		String akamaiStreamId = null;

		// Picks the per-protocol variants; for example, protocol "RTP" sends destStreamNameRTP,
		// destHostRTP and timeToLiveRTP, but no port.
		if ("MPEG-TS".equalsIgnoreCase(protocol))
		{
			profile = "mpegts";
			destStreamName = destStreamNameMPEGTS;
			destHost = destHostMPEGTS;
			destPort = destPortMPEGTS;
			timeToLive = timeToLiveMPEGTS;
		}
		else if ("RTMP".equalsIgnoreCase(protocol))
		{
			// destinationName selects the RTMP variant: DESTINATION_NAME_AKAMAI gives
			// "rtmp-akamai", DESTINATION_NAME_LIMELIGHT gives "rtmp-limelight", and anything else,
			// null included, gives plain "rtmp".
			if (DESTINATION_NAME_AKAMAI.equalsIgnoreCase(destinationName))
				profile = "rtmp-akamai";
			else if (DESTINATION_NAME_LIMELIGHT.equalsIgnoreCase(destinationName))
				profile = "rtmp-limelight";
			else
				profile = "rtmp";

			destStreamName = destStreamNameRTMP;
			destHost = destHostRTMP;
			destPort = destPortRTMP;
			akamaiStreamId = akamaiStreamIdRTMP;
		}
		else if ("RTP".equalsIgnoreCase(protocol))
		{
			profile = "rtp";
			destStreamName = destStreamNameRTP;
			destHost = destHostRTP;
			timeToLive = timeToLiveRTP;
		}
		else if ("HLS".equalsIgnoreCase(protocol) || "HDS".equalsIgnoreCase(protocol))
		{
			// HLS and HDS get a profile only for DESTINATION_NAME_AKAMAI; otherwise profile stays
			// null and the config keeps its old one.
			if("HLS".equalsIgnoreCase(protocol))
			{
				if (DESTINATION_NAME_AKAMAI.equalsIgnoreCase(destinationName))
					profile = "cupertino-akamai";
			}
			else if ("HDS".equalsIgnoreCase(protocol))
			{
				if (DESTINATION_NAME_AKAMAI.equalsIgnoreCase(destinationName))
					profile = "sanjose-akamai";
			}
			
			destStreamName = destStreamNameHTTP;
			akamaiStreamId = akamaiStreamIdHTTP;
		}
		else if ("CloudConfig".equalsIgnoreCase(protocol))
		{
			profile = "wowza-streaming-cloud";
			// Replaces the source stream name written at the start of this method with the prefix,
			// so this write must stay after that earlier one.
			if ("streamTarget".equals(wowzaCloudDestinationType))
			{
				streamTargetConfig.setSourceStreamName(sourceStreamNamePrefix);
			}
		}
		else if("shoutcast1".equalsIgnoreCase(protocol))
		{
			// Host and port were already written in the shoutcast block above; setting them again
			// here gives the same values.
			profile = "shoutcast1";
			destHost = shoutcastHost;
			destPort = shoutcastPort;
		}
		else if("shoutcast2".equalsIgnoreCase(protocol))
		{
			profile = "shoutcast2";
			destHost = shoutcastHost;
			destPort = shoutcastPort;
		}
		else if("icecast2".equalsIgnoreCase(protocol))
		{
			profile = "icecast2";
			destHost = shoutcastHost;
			destPort = shoutcastPort;
		}

		if (!StringUtils.isEmpty(profile))
			streamTargetConfig.setProfile(profile);

		if (!StringUtils.isEmpty(destStreamName))
			streamTargetConfig.setStreamName(destStreamName);

		if (!StringUtils.isEmpty(destHost))
			streamTargetConfig.setHost(destHost);

		if (!StringUtils.isEmpty(destPort))
			streamTargetConfig.setPort(Integer.parseInt(destPort));

		if (!StringUtils.isEmpty(timeToLive))
			streamTargetConfig.setTimeToLive(Integer.parseInt(timeToLive));

		if (!StringUtils.isEmpty(akamaiStreamId))
			streamTargetConfig.setAkamai_streamId(akamaiStreamId);

		// Starts from the config's own value, so an empty model value leaves it unchanged; the
		// local name shadows the field, which is read through this. Example: a new entry with
		// profile "rtmp-limelight" and any non-empty entered value gets the fixed threshold.
		String originalTimecodeThreshold = streamTargetConfig.getOriginalTimecodeThreshold();
		if (!StringUtils.isEmpty(this.originalTimecodeThreshold))
		{
			if (newEntry && ("rtmp-limelight".equals(profile)))
				originalTimecodeThreshold = "0x100000";
			else
				originalTimecodeThreshold = this.originalTimecodeThreshold;
		}
		streamTargetConfig.setOriginalTimecodeThreshold(originalTimecodeThreshold);

		String cupertinoRenditions = "";
		// Example: both flags give "audiovideo|audioonly", and only the audio-only flag gives
		// "audioonly". With neither flag set, or for any other protocol, the config's existing
		// renditions are written back unchanged.
		if ("HLS".equalsIgnoreCase(protocol))
		{
			if (cupertinoRenditionAudioVideo)
				cupertinoRenditions += "audiovideo";
			if (cupertinoRenditionAudioOnly)
				cupertinoRenditions += (cupertinoRenditions.equals("") ? "" : "|") + "audioonly";
			if (StringUtils.isEmpty(cupertinoRenditions))
				cupertinoRenditions = streamTargetConfig.getCupertino_renditions();
		}
		else
		{
			cupertinoRenditions = streamTargetConfig.getCupertino_renditions();
		}
		streamTargetConfig.setCupertino_renditions(cupertinoRenditions);

		// A fresh map, so any old extra option not listed here or in customList is dropped. The
		// destinationName entry is put even when null, since HashMap accepts null values.
		extraOptions = new HashMap<String, String>();
		extraOptions.put(DESTINATION_NAME_KEY, destinationName);
		if ("wowza-streaming-cloud".equals(profile))
			extraOptions.put(WOWZA_CLOUD_DESTINATION_TYPE_KEY, wowzaCloudDestinationType);

		// saveCustom must run after the map is replaced and before setExtraOptions, or the custom
		// rows would go into the old map and be lost.
		saveCustom();
		streamTargetConfig.setExtraOptions(extraOptions);

		return retVal;
	}

	/**
	 * Adds this model's config to the base-class list, so whatever the base class does with these
	 * objects also covers the stream target.
	 */
	@Override
	protected List<ConfigBase> getAllConfigBaseObjects()
	{
		List<ConfigBase> retVal = super.getAllConfigBaseObjects();
		retVal.add(streamTargetConfig);
		return retVal;
	}
	
	/**
	 * Reads the config's version text as a number; a missing or non-numeric version, or a null
	 * config, gives 0.
	 */
	@Override
	public long getDataVersion()
	{
		long retVal = 0;

		try
		{
			// Long.parseLong throws NumberFormatException for null or non-numeric text, which the
			// catch below turns into the default of 0.
			retVal = Long.parseLong(streamTargetConfig.getVersion());
		}
		catch (Exception ex)
		{
		}

		return retVal;
	}
}
