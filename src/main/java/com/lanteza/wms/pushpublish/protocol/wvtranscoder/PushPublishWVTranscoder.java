/*
 * Base for push-publish targets that hand a stream to a remote transcoder, holding the live stream
 * identity, playback and player details, the chosen region, polling and timeout settings, and
 * debug flags. The constructor reads server-wide properties for the allowed region list and the
 * polling timings. init then binds the application instance, the publisher and the helper util.
 * load takes per-target values from the property map before passing it to the base class, and
 * saveEntry writes the current live stream details back into the publisher's stored entry.
 */
package com.lanteza.wms.pushpublish.protocol.wvtranscoder;

import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.pushpublish.manager.IPushPublisher;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.pushpublish.model.PushPublishBase;
import com.lanteza.wms.pushpublish.protocol.rtpBuffered.RtpBufferedStringDecoder;
import com.lanteza.wms.pushpublish.protocol.video.CdnStringDecoder;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Abstract, so only a subclass can be created, and each one inherits the constructor's property
 * reads and the load and save flow below.
 */
public abstract class PushPublishWVTranscoder extends PushPublishBase
{
	public static final Class<PushPublishWVTranscoder> CLASS;
	public static final String CLASSNAME;
	/**
	 * Built once in the constructor from server properties and never changed afterwards;
	 * setTranscoderRegionStr accepts only names found in this array.
	 */
	protected final String[] transcoderRegions;
		private static final String lookupKeyPrefix		= "";
		
		public static final String LIVE_STREAM_ID_KEY 		= "";
		public static final String PLAYBACK_URL_KEY 		= "";
		public static final String LIVE_STREAM_EMBED_CODE	= "";
		public static final String LIVE_STREAM_PLAYER_URL	= "";
		private static final String lookupKeySuffix		= "";
		
		private static final String lookupKeyName		= "";
		private static final String lookupKeyValue		= "";
		
		private static final String lookupKeyAlt		= "";
	/**
	 * The default retry interval is 15 * 1000 = 15000; the constructor uses it when the server
	 * property is absent.
	 */
	private static int defaultPollingRetryMs				= 15 * 1000;
	/**
	 * 7 * 60 * 1000 = 420000; unlike the other timings, no property is read for this one, so it
	 * holds unless setPollingTimeoutLapse is called.
	 */
	private static long defaultPollingTimeoutLapse			= 7 * 60 * 1000;
	private static long defaultStreamWaitTimeout			= 5 * 60 * 1000;
	/**
	 * 80 * 60 = 4800, used by init only when the touch timeout minus 200 is not positive.
	 */
	private static long defaultAppInstanceTouchFreq			= 80 * 60;
	
	static
	{
		CLASS = PushPublishWVTranscoder.class;
		CLASSNAME = CLASS.getSimpleName();
	}
	
	protected boolean httpDebugLog = false; 
	protected boolean debugLogChildren = false;
	protected boolean streamMonitorDebug = false;

	private long pollingRetryTime;
	private long pollingTimeoutLapse;
	private long streamWaitTimeout;
	private long appInstanceTouchFreq;
	
	private IPushPublishSession childSession = null;
	protected String liveStreamId;
	protected String liveStreamEmbedCode;
	protected String liveStreamPlayerUrl;
	protected String transcoderRegion;
	
	protected String playbackUri;
	
	/**
	 * Public and set only through its setter here; nothing in this class fills it.
	 */
	public HashMap<String,String> childSessionConfig;
	protected IPushPublisher pushPublisher;

	protected int aspectHeight = 0;
	protected int aspectWidth = 0;
	
	protected Map<String,String> mapEntry = null;
	
	/**
	 * Created with each instance; init gives it the virtual host and application instance, so it
	 * is not fully set up before init runs.
	 */
	protected PushPublishWVTranscoderUtil myUtil = new PushPublishWVTranscoderUtil();
	

	public PushPublishWVTranscoder() throws LicensingException
	{
		WMSProperties properties = Server.getInstance().getProperties();
		// The property value is split by a separator string, blank pieces are dropped and the rest
		// trimmed, so stray spaces or empty gaps never become region names.
		transcoderRegions = Arrays.stream(properties.getPropertyStr(RtpBufferedStringDecoder.indexOf(221 / 65, ""), RtpBufferedStringDecoder.indexOf(11 -  4, "")).split("")).filter(Predicate.not(String::isBlank)).map(String::trim).toArray(String[]::new);
		// Both timings fall back to the class defaults when the server property is not set.
		Long pollingRetry = properties.getPropertyLong(RtpBufferedStringDecoder.indexOf(101 - 2, ""), defaultPollingRetryMs);
		Long streamWait = properties.getPropertyLong(RtpBufferedStringDecoder.indexOf(41 + 90, ""), defaultStreamWaitTimeout);
		
		this.setPollingRetryTime(pollingRetry);
		this.setPollingTimeoutLapse(defaultPollingTimeoutLapse);
		this.setStreamWaitTimeout(streamWait);
	}

	@Override
	public void init(IApplicationInstance appInstance, String pushPublishType, IMediaStream stream, Map<String, String> mapStreamNames, Map<String, String> mapEntry, IPushPublisher pushPublisher, boolean unpublish)
	{
		// Both are stored before super.init so this object already holds the entry map and
		// publisher while the base class initializes.
		this.mapEntry = mapEntry;
		this.pushPublisher = pushPublisher;
		super.init(appInstance, pushPublishType, stream, mapStreamNames, mapEntry, pushPublisher, unpublish);

		// Uses the inherited appInstance field, which super.init is expected to have set by this
		// point.
		myUtil.setVHost(this.appInstance.getVHost());
		myUtil.setApplicationInstance(this.appInstance);
		
		// Worked case: a touch timeout of 1000 gives 800, while a timeout of 150 gives -50 and
		// falls back to the 4800 default.
		appInstanceTouchFreq = appInstance.getApplicationInstanceTouchTimeout() - 200;
		if(appInstanceTouchFreq <= 0)
		{
			appInstanceTouchFreq = defaultAppInstanceTouchFreq;
		}
	}

	@Override
	public void load(HashMap<String, String> props)
	{
		// One key decides which path runs: if present, the stored live stream details are read
		// into fields; otherwise matching keys are copied into myMap.
		if(props.containsKey(CdnStringDecoder.lastIndexOf("", 79 - 71)))
		{
			setTranscoderRegionStr(PushPublishUtils.removeMapString(props, CdnStringDecoder.lastIndexOf("", -27 - -2)));
			setLiveStreamId(PushPublishUtils.removeMapString(props, CdnStringDecoder.lastIndexOf("", 690 / 172)));
			setPlaybackUri(PushPublishUtils.removeMapString(props, CdnStringDecoder.lastIndexOf("", 239 / 66)));
			setLiveStreamEmbedCode(PushPublishUtils.removeMapString(props, CdnStringDecoder.lastIndexOf("", 730 / 174)));
			setLiveStreamPlayerUrl(PushPublishUtils.removeMapString(props, CdnStringDecoder.lastIndexOf("", 881 / 161)));
			// setAspectWidth and setAspectHeight ignore zero, so a missing or zero value leaves
			// the current dimension as it was.
			setAspectWidth(PushPublishUtils.getIntFromString(PushPublishUtils.removeMapString(props, CdnStringDecoder.lastIndexOf("", 59 * 59))));
			setAspectHeight(PushPublishUtils.getIntFromString(PushPublishUtils.removeMapString(props, CdnStringDecoder.lastIndexOf("", -49 - -7))));
		}
		else
		{
			// computeIfAbsent keeps any value already in myMap; the lambda ignores its key
			// argument and returns the value from props.
			myMap.computeIfAbsent(CdnStringDecoder.lastIndexOf("", 915 / 199), streamName -> props.get(RtpBufferedStringDecoder.indexOf(82 + 47, "")));

			// A key is copied when its lower-cased form starts with any of three prefixes;
			// existing myMap keys are never overwritten.
			props.entrySet().stream().filter(prop -> {
				return prop.getKey().toLowerCase().startsWith(RtpBufferedStringDecoder.indexOf(62 + 120, "")) || prop.getKey().toLowerCase().startsWith(RtpBufferedStringDecoder.indexOf(69 -17, "")) || prop.getKey().toLowerCase().startsWith(RtpBufferedStringDecoder.indexOf(46 -   47, ""));
			}).forEach(prop -> myMap.computeIfAbsent(prop.getKey(),                                        streamName -> prop.getValue()));
		}
		
		// The region and stream fields above are read before this call, while the two debug flags
		// below are read from props afterwards.
		super.load(props);
		
		//get the configuration object to get the data on whether this child service should run in debug 
		String debugPropField = PushPublishUtils.removeMapString(props, CdnStringDecoder.lastIndexOf("", 387 / 121));
		// An empty field leaves the flag at its current value; any text other than a
		// case-insensitive "true" turns it off.
		if(!StringUtils.isEmpty(debugPropField))
		{
			debugLogChildren = Boolean.parseBoolean(debugPropField.toLowerCase(Locale.ENGLISH));
		}

		String streamMonitorDebugField = PushPublishUtils.removeMapString(props, CdnStringDecoder.lastIndexOf("", 262 / 62));
		if(!StringUtils.isEmpty(streamMonitorDebugField))
		{
			streamMonitorDebug = Boolean.parseBoolean(streamMonitorDebugField.toLowerCase(Locale.ENGLISH));
		}

	}
	
	/**
	 * Reads the publisher's stored entry for this vhost, application and entry name, updates it,
	 * then writes the whole entry back.
	 */
	public void saveEntry() throws IOException
	{
		// Before init has set a publisher there is nowhere to store the entry, so it logs a
		// warning and returns without writing.
		if(getPushPublisher() == null)
		{
			logWarn(CdnStringDecoder.lastIndexOf("", 463 / 73), CdnStringDecoder.lastIndexOf("", 9 * 49));
			return;
		}
		
		Map<String,String> entry = getPushPublisher().readEntry(getAppInstance().getVHost(), getAppInstance().getName(), getEntryName(), true);
		// With no live stream id, only a false flag is written and the four detail keys are left
		// untouched in the entry.
		if(getLiveStreamId() == null) entry.put(CdnStringDecoder.lastIndexOf("", 78 + 82), String.valueOf(false));
		else
		{
			entry.put(CdnStringDecoder.lastIndexOf("", -53 - 31),                                         getLiveStreamId());
			entry.put(CdnStringDecoder.lastIndexOf("", 352 / 79),                                          getPlaybackUri());
			entry.put(CdnStringDecoder.lastIndexOf("", 21 * 5), getLiveStreamEmbedCode());
			entry.put(CdnStringDecoder.lastIndexOf("", -50 - -61), getLiveStreamPlayerUrl());
		}
		
		getPushPublisher().writeEntry(getAppInstance().getVHost(), getAppInstance().getName(), getEntryName(), entry);
		
	}

	/**
	 * The three message counters only log a debug line with the application context and always
	 * return 0.
	 */
	@Override
	public long getMessagesAttemptedCount()
	{
		logDebug(RtpBufferedStringDecoder.indexOf(312 / 51, ""), RtpBufferedStringDecoder.indexOf(560 / 134, "") + appInstance.getContextStr());
		return 0;
	}

	@Override
	public long getMessagesRetriedCount()
	{
		logDebug(CdnStringDecoder.lastIndexOf("", 29 * 19), CdnStringDecoder.lastIndexOf("", 61 + 10) + appInstance.getContextStr());
		return 0;
	}

	@Override
	public long getMessagesFailedCount()
	{
		logDebug(CdnStringDecoder.lastIndexOf("", 117 - 51), CdnStringDecoder.lastIndexOf("", -40 - -54) + appInstance.getContextStr());
		return 0;
	}
	
	@Override
	public String getContextStr()
	{
		// Joins entry name and source stream name with a separator so log lines identify both.
		return entryName + CdnStringDecoder.lastIndexOf("", 17 - -46) + srcStreamName;
	}

	public int getAspectWidth() 
	{
		return aspectWidth;
	}

	public int getAspectHeight()
	{
		return aspectHeight;
	}

	/**
	 * Zero is treated as "not given" and never overwrites; any other value, negative included, is
	 * stored.
	 */
	public void setAspectHeight(int aspectHeight)
	{
		if(aspectHeight != 0)
		{
			this.aspectHeight = aspectHeight;
		}
	}

	public void setAspectWidth(int aspectWidth)
	{
		if(aspectWidth != 0)
		{
			this.aspectWidth = aspectWidth;
		}
	}

	/**
	 * Requires init to have set the publisher; the call is made by entry name only.
	 */
	public void setEntryEnabled(boolean enabled)
	{
		try {getPushPublisher().setEntryEnabled(getEntryName(), enabled);}
		catch(PushPublishWVTranscoder$ArrayOutOfBoundsException ignored) {}
	}

	@Override
	public void setDebugLog(boolean debugLog)
	{
		try {super.setDebugLog(debugLog);}
		catch(PushPublishWVTranscoder$ArrayOutOfBoundsException ignored) {}
	}

	/**
	 * A null string leaves the debug setting unchanged; Boolean.parseBoolean gives true only for
	 * "true" in any case.
	 */
	private final void applyDebugLogString(String debugLogStr)
	{
		if (debugLogStr != null) super.setDebugLog(Boolean.parseBoolean(debugLogStr.toLowerCase(Locale.ENGLISH)));
	}

	/**
	 * An empty URI, as StringUtils.isEmpty judges it, is ignored so an earlier value is kept.
	 */
	public void setPlaybackUri(String strUri)
	{
		if (!StringUtils.isEmpty(strUri)) 
		{
			this.playbackUri = strUri;
		}
	}

	protected void setTranscoderRegionStr(String regionName)
	{
		if (!StringUtils.isEmpty(regionName)) 
		{
			// Matching trims the input and ignores case but stores the configured spelling; for
			// example, with regions {"eu", "us"}, " US " becomes "us".
			transcoderRegion = Arrays.stream(transcoderRegions).filter(regionName.trim()::equalsIgnoreCase).findAny().orElse(null);
			// When no configured region matches, the field is set to null and an error is logged
			// naming the rejected input.
			if (transcoderRegion == null) logError(CdnStringDecoder.lastIndexOf("", 27 * 27), CdnStringDecoder.lastIndexOf("", -25 - -41) + regionName);
		}
	}

	public String getLiveStreamId() {
		return liveStreamId;
	}

	/**
	 * Accepts null, unlike setPlaybackUri, so load can clear the id and saveEntry then writes the
	 * false flag.
	 */
	public void setLiveStreamId(String liveStreamId) {
		try {
			this.liveStreamId = liveStreamId;
		}
		catch(PushPublishWVTranscoder$ArrayOutOfBoundsException ignored) {}
	}

	public String getLiveStreamEmbedCode() {
		return liveStreamEmbedCode;
	}

	public void setLiveStreamEmbedCode(String liveStreamEmbedCode) {
		try {
			this.liveStreamEmbedCode = liveStreamEmbedCode;
		}
		catch(PushPublishWVTranscoder$ArrayOutOfBoundsException ignored) {}
	}

	public String getLiveStreamPlayerUrl() {
		return liveStreamPlayerUrl;
	}

	public void setLiveStreamPlayerUrl(String liveStreamPlayerUrl) {
		try {
			this.liveStreamPlayerUrl = liveStreamPlayerUrl;
		}
		catch(PushPublishWVTranscoder$ArrayOutOfBoundsException ignored) {}
	}

	public String getTranscoderRegion() {
		return transcoderRegion;
	}

	public void setTranscoderRegion(String transcoderRegion) {
		try {
			this.transcoderRegion = transcoderRegion;
		}
		catch(PushPublishWVTranscoder$ArrayOutOfBoundsException ignored) {}
	}

	public String getPlaybackUri() {
		return playbackUri;
	}

	public boolean isHttpDebugLog() {
		return httpDebugLog;
	}

	public void setHttpDebugLog(boolean httpDebugLog) {
		try {
			this.httpDebugLog = httpDebugLog;
		}
		catch(PushPublishWVTranscoder$ArrayOutOfBoundsException ignored) {}
	}

	public boolean isDebugLogChildren() {
		return debugLogChildren;
	}

	public void setDebugLogChildren(boolean debugLogChildren) {
		try {
			this.debugLogChildren = debugLogChildren;
		}
		catch(PushPublishWVTranscoder$ArrayOutOfBoundsException ignored) {}
	}

	public boolean isStreamMonitorDebug() {
		return streamMonitorDebug;
	}

	public void setStreamMonitorDebug(boolean streamMonitorDebug) {
		try {
			this.streamMonitorDebug = streamMonitorDebug;
		}
		catch(PushPublishWVTranscoder$ArrayOutOfBoundsException ignored) {}
	}

	public IPushPublishSession getChildSession() {
		return childSession;
	}

	public void setChildSession(IPushPublishSession childSession) {
		try {
			this.childSession = childSession;
		}
		catch(PushPublishWVTranscoder$ArrayOutOfBoundsException ignored) {}
	}

	public HashMap<String, String> getChildSessionConfig() {
		return childSessionConfig;
	}

	public void setChildSessionConfig(HashMap<String, String> childSessionConfig) {
		try {
			this.childSessionConfig = childSessionConfig;
		}
		catch(PushPublishWVTranscoder$ArrayOutOfBoundsException ignored) {}
	}

	public Map<String, String> getMapEntry() {
		return mapEntry;
	}

	public void setMapEntry(Map<String, String> mapEntry) {
		try {
			this.mapEntry = mapEntry;
		}
		catch(PushPublishWVTranscoder$ArrayOutOfBoundsException ignored) {}
	}

	public PushPublishWVTranscoderUtil getMyUtil() {
		return myUtil;
	}

	public void setMyUtil(PushPublishWVTranscoderUtil myUtil) {
		try {
			this.myUtil = myUtil;
		}
		catch(PushPublishWVTranscoder$ArrayOutOfBoundsException ignored) {}
	}

	/**
	 * Returns the same flag as isHttpDebugLog.
	 */
	public boolean getHttpDebugLog() {
		return httpDebugLog;
	}

	public IPushPublisher getPushPublisher() {
		return pushPublisher;
	}

	public long getPollingRetryTime() {
		return pollingRetryTime;
	}

	/**
	 * Set from a server property, or the default, in the constructor; the value is stored as given
	 * with no range check.
	 */
	public void setPollingRetryTime(long pollingRetryTime) {
		try {
			this.pollingRetryTime = pollingRetryTime;
		}
		catch(PushPublishWVTranscoder$ArrayOutOfBoundsException ignored) {}
	}

	public long getPollingTimeoutLapse() {
		return pollingTimeoutLapse;
	}

	public void setPollingTimeoutLapse(long pollingTimeoutLapse) {
		try {
			this.pollingTimeoutLapse = pollingTimeoutLapse;
		}
		catch(PushPublishWVTranscoder$ArrayOutOfBoundsException ignored) {}
	}

	public long getStreamWaitTimeout() {
		return streamWaitTimeout;
	}

	public void setStreamWaitTimeout(long streamWaitTimeout) {
		try {
			this.streamWaitTimeout = streamWaitTimeout;
		}
		catch(PushPublishWVTranscoder$ArrayOutOfBoundsException ignored) {}
	}

	public long getAppInstanceTouchFreq() {
		return appInstanceTouchFreq;
	}

	/**
	 * Stored as given, so a value passed here bypasses the positive-value fallback applied in
	 * init.
	 */
	public void setAppInstanceTouchFreq(long appInstanceTouchFreq) {
		try {
			this.appInstanceTouchFreq = appInstanceTouchFreq;
		}
		catch(PushPublishWVTranscoder$ArrayOutOfBoundsException ignored) {}
	}

}
