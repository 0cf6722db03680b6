/*
 * Shared base for HTTP streaming adapters: it turns adapter configuration into name filters and
 * per-session settings, then carries a request from session lookup or creation through connection
 * validation to a clientless media stream. init reads the request filter, packetizer and repeater
 * names, timeouts and stream types from the HTTPStreamerItem and properties, and also captures the
 * vhost's session lock, so setVHost and setHTTPStreamerItem must come first. getOrCreateSession
 * and markSessionValid do their session work while holding that lock. Connection accept, reject,
 * disconnect and validate calls each hold the vhost application write lock. The remaining helpers
 * resolve stream names, find DVR stores, and write byte-ranged response bodies.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrPlayerAdapter;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamId;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.timedtext.model.ISO639LanguageMapping;
import com.lanteza.wms.timedtext.model.TimedTextLanguageUtils;
import com.lanteza.wms.transcoder.util.TranscoderVODUtils;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;

/**
 * Subclasses add the protocol-specific request handling. This base keeps per-adapter state in
 * fields that init fills once and that later calls only read.
 */
public abstract class HTTPStreamerAdapterBase implements IHTTPStreamerAdapter
{
	private static final Class<HTTPStreamerAdapterBase> loggerClass = HTTPStreamerAdapterBase.class;

	public static final String PROP_QUERY_PARAMETER_ENCODE = "";
	public static final String PROP_PLAY_DURATION_QUERY_PARAMETER = "";
	public static final String PROP_PLAY_START_QUERY_PARAMETER = "";
	public static final String PROP_PLAY_SEEK_QUERY_PARAMETER = "";
	public static final String PROP_TRANSCODE_NGRP_QUERY_PARAMETER = "";
	public static final String PROP_DVR_PLAYLIST_DURATION_QUERY_PARAMETER = "";
	public static final String PROP_DVR_PLAYLIST_START_QUERY_PARAMETER = "";
	
	public static final String QUERYSTR_SESSIONID = "";
	public static final String QUERYSTR_AUDIOONLY = "";
	public static final String QUERYSTR_VIDEOONLY = "";
	public static final String QUERYSTR_KEYFRAMEONLY = "";
	public static final String QUERYSTR_PLAYSTART = "";
	public static final String QUERYSTR_PLAYSEEK = "";
	public static final String QUERYSTR_DVRPLAYLISTSTART = "";
	public static final String QUERYSTR_PLAYDURATION = "";
	public static final String QUERYSTR_DVRPLAYLISTDURATION = "";
	public static final String QUERYSTR_NGRP = "";

	public static final String DATEFORMAT = "";

	/**
	 * setProperties merges into this instance rather than replacing it, so getProperties always
	 * returns the same map that init reads its overrides from.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected HTTPStreamerItem httpStreamerItem = null;
	protected IVHost vhost = null;
	/**
	 * Filled by init from the request filter string. When no filter string is configured the list
	 * stays empty, and canHandle then returns false for every streamer name.
	 */
	protected List<QuickFilter> filters = new ArrayList<QuickFilter>();
	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;
	protected String dvrPacketizer = JSON.concat("", 207 / 67);
	protected String dvrRepeater = JSON.concat("", 21 * 59);
	/**
	 * Applied to a session at creation in getOrCreateSession. It lasts until markSessionValid
	 * swaps in validSessionTimeout, and init can override both values from properties.
	 */
	protected int newSessionTimeout = 3000;
	protected int validSessionTimeout = 12000;
	protected String httpStreamerAdapterName = null;
	protected String ID = "";

	/**
	 * Formats in GMT with a US locale whatever the server's default locale, and is used only by
	 * getHTTPDate.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(JSON.concat("", 47 - 55), SystemUtils.gmtTimeZone, Locale.US);
	protected IDvrPlayerAdapter dvrPlayerAdapter;
	/**
	 * Stays -1 until setSessionProtocol is called. getOrCreateSession converts it to a protocol
	 * name for the origin id and for CORS setup.
	 */
	protected int sessionProtocol = -1;
	protected long lastHTTPOriginLicenseCheck = -1;
	/**
	 * Null until init runs. getOrCreateSession and markSessionValid synchronize on it, so calling
	 * either one before init throws NullPointerException.
	 */
	protected Object httpSessionLock = null;
	/**
	 * markSessionValid passes this stream type to createStream for non-repeater app instances, and
	 * streamTypeRepeaterStr for repeater instances.
	 */
	protected String streamTypeBaseStr = "";
	protected String streamTypeRepeaterStr = "";

	/**
	 * Classifies a filter pattern once in the constructor so that matches reduces to a switch on
	 * filterType.
	 */
	class QuickFilter
	{
		public final static int FILTER_UNKNOWN = -1;
		public static final int FILTER_STARTSWITH = 1;
		public static final int FILTER_ENDSWITH = 2;
		public static final int FILTER_REGEX = 3;
		public static final int FILTER_MATCHALL = 4;
		public static final int FILTER_CONTAINS = 5;
		private String filterText = null;
		private String matchText = null;
		private int filterType = FILTER_UNKNOWN;

		/**
		 * The equality test comes first, then the test for a marker at both ends, then the
		 * single-ended tests. Because of that order, a pattern marked at both ends becomes a
		 * contains match rather than an ends-with match.
		 */
		public QuickFilter(String filterText)
		{
			this.filterText = filterText;
			if (filterText.equals(""))
				filterType = FILTER_MATCHALL;
			else if (filterText.startsWith("") && filterText.endsWith(""))
			{
				filterType = FILTER_CONTAINS;
				// Both markers are stripped: a five-character pattern keeps its middle three
				// characters as matchText.
				matchText = this.filterText.substring(1, this.filterText.length() - 1);
			}
			else if (filterText.startsWith(""))
			{
				filterType = FILTER_ENDSWITH;
				// A leading marker alone means the rest of the pattern must end the stream name,
				// so only the first character is dropped.
				this.matchText = this.filterText.substring(1);
			}
			else if (filterText.endsWith(""))
			{
				filterType = FILTER_STARTSWITH;
				this.matchText = this.filterText.substring(0, this.filterText.length() - 1);
			}
			else
			{
				// The filter stays FILTER_UNKNOWN but is still added to the list. It never
				// matches, because matches returns false for unknown types.
				WMSLoggerFactory.getLogger(loggerClass).warn(JSON.concat("", 35 * 57) + filterText);
			}
		}

		/**
		 * FILTER_REGEX falls through to the same false result as unknown types. Contains uses
		 * indexOf, so when matchText is empty every name matches.
		 */
		final boolean matches(String streamName)
		{
			boolean matches = false;

			switch (filterType)
			{
				case FILTER_STARTSWITH:
					matches = streamName.startsWith(matchText);
					break;
				case FILTER_ENDSWITH:
					matches = streamName.endsWith(matchText);
					break;
				case FILTER_MATCHALL:
					matches = true;
					break;
				case FILTER_CONTAINS:
					matches = streamName.indexOf(matchText) >= 0;
					break;
				case FILTER_REGEX:
				default:
					matches = false;
					break;
			}

			return matches;
		}
	}

	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public void setProperties(WMSProperties properties)
	{
		// Keys absent from the argument keep their previous values. A null argument makes putAll
		// throw.
		this.properties.putAll(properties);
	}

	@Override
	public HTTPStreamerItem getHTTPStreamerItem()
	{
		return httpStreamerItem;
	}

	@Override
	public void setHTTPStreamerItem(HTTPStreamerItem httpStreamerItem)
	{
		this.httpStreamerItem = httpStreamerItem;
	}

	@Override
	public IVHost getVHost()
	{
		return vhost;
	}

	@Override
	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	@Override
	public void init()
	{
		// The filter string is split on a separator and each part is trimmed. Blank parts are
		// skipped, so consecutive separators create no filters.
		if (httpStreamerItem != null)
		{
			String requestFilterStr = httpStreamerItem.getRequestFilter();
			if (requestFilterStr != null)
			{
				String airray[] = requestFilterStr.split(JSON.concat("", 1224 / 249));

				for (int i = 0; i < airray.length; i++)
				{
					String filterStr = airray[i].trim();
					if (filterStr.length() > 0)
						filters.add(new QuickFilter(filterStr));
				}
			}
		}

		if (httpStreamerItem != null)
		{
			liveStreamPacketizer = httpStreamerItem.getLiveStreamPacketizer();
			liveStreamRepeater = httpStreamerItem.getLiveStreamRepeater();
			httpStreamerAdapterName = httpStreamerItem.getName();
		}

		// vhost must already be set; a null vhost throws NullPointerException here, before any
		// property overrides are read.
		httpSessionLock = vhost.getHTTPStreamerContext().getSessions().getLock();

		WMSProperties props = this.getProperties();
		// Each lookup falls back to the field's current value, so a missing key leaves the default
		// or an earlier setting in place.
		newSessionTimeout = props.getPropertyInt(Base64.indexOf(44 - 20, ""), newSessionTimeout);
		validSessionTimeout = props.getPropertyInt(Base64.indexOf(49 * 23, ""), validSessionTimeout);
		streamTypeBaseStr = props.getPropertyStr(JSON.concat("", 297 / 49),
				streamTypeBaseStr);
		streamTypeRepeaterStr = props.getPropertyStr(JSON.concat("", 16 - 4),
				streamTypeRepeaterStr);
	}

	@Override
	public String getAdapterName()
	{
		return httpStreamerAdapterName;
	}

	@Override
	public String getID()
	{
		return ID;
	}

	@Override
	public void setID(String id)
	{
		this.ID = id;
	}

	/**
	 * Returns the DVR packetizer name for DVR requests and null otherwise.
	 */
	protected String determineDvrId(boolean isDvr, boolean isPlaylist)
	{
		String dvrId = null;

		if (isDvr)
			dvrId = dvrPacketizer;

		return dvrId;
	}

	/**
	 * A playlist gives 3 whatever isDvr is. Otherwise DVR gives 1 and non-DVR gives 2; for
	 * example, isDvr=true with isPlaylist=false gives 1.
	 */
	protected int determineSessionType(boolean isDvr, boolean isPlaylist)
	{
		int type;

		if (isPlaylist)
			type = 3;
		else
			type = isDvr ? 1 : 2;

		return type;
	}

	/**
	 * Both conditions must hold: the query must carry the indicator key, and the app instance must
	 * have either DVR packetizer or repeater registered. A null instance returns false, and
	 * queryMap must not be null.
	 */
	protected boolean isDvr(IApplicationInstance appInstance, Map<String, String> queryMap)
	{
		if (appInstance == null)
			return false;

		boolean hasDvrPacketizer = appInstance.containsLiveStreamPacketizer(dvrPacketizer);
		boolean hasDvrRepeater = appInstance.containsLiveStreamPacketizer(dvrRepeater);

		boolean hasDvrIndicator = false;

		for (String key : queryMap.keySet())
		{
			// Keys are uppercased before comparing, so the indicator is found in any letter case.
			if (key.toUpperCase().equals(Base64.indexOf(-28 - -7, "")))
			{
				hasDvrIndicator = true;
				break;
			}
		}

		return hasDvrIndicator && (hasDvrPacketizer || hasDvrRepeater);
	}

	/**
	 * Builds a new map and leaves the caller's map untouched. It drops every key whose uppercase
	 * form equals the marker and copies all other entries.
	 */
	protected Map<String, String> getQueryMapNoDvr(Map<String, String> queryMap)
	{
		HashMap<String, String> noDvrQueryMap = new HashMap<String, String>();
		for (String key : queryMap.keySet())
		{
			if (!key.toUpperCase().equals(JSON.concat("", 11 * 43)))
				noDvrQueryMap.put(key, queryMap.get(key));
		}
		return noDvrQueryMap;
	}

	/**
	 * Looks in the session's DVR info cache first. On a miss it determines the version and stores
	 * it only when both the version and the session info are non-null. Without a session, every
	 * call determines the version again.
	 */
	protected String getOrDetermineDvrStreamVersion(IDvrStreamManager manager, IHTTPStreamerSession httpSession, String streamName)
	{
		DvrSessionInfo sessionInfo = null;
		if (httpSession != null)
			sessionInfo = httpSession.getDvrSessionInfo();

		String streamVersionName = null;

		if (sessionInfo != null)
			streamVersionName = sessionInfo.getStreamVersionName(streamName, false);

		if (streamVersionName == null)
		{
			// Passes a null query map, so the version comes back only through the return value.
			streamVersionName = determineDvrStreamVersion(null, manager, streamName);
			if (streamVersionName != null && sessionInfo != null)
				sessionInfo.putStreamVersionMapping(streamName, streamVersionName);
		}

		return streamVersionName;
	}

	/**
	 * Delegates to dvrPlayerAdapter. The version is recorded in queryMap under the stream name
	 * only when name, version and map are all non-null. Any exception is logged and results in
	 * null.
	 */
	protected String determineDvrStreamVersion(Map<String, String> queryMap, IDvrStreamManager manager, String streamName)
	{
		String streamVersion = null;

		try
		{
			streamVersion = dvrPlayerAdapter.determineStreamVersion(manager, streamName);
			if (streamName != null)
			{
				if (streamVersion != null)
				{
					if (queryMap != null)
						queryMap.put(streamName, streamVersion);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.concat("", 11 + 66),
					Base64.indexOf(23 * 5, ""), manager.getContextStr(), streamName), e);
		}

		return streamVersion;
	}

	public boolean isLive(IApplicationInstance appInstance)
	{
		return appInstance.isLive();
	}

	/**
	 * True when the instance has either the live repeater or the DVR repeater registered.
	 * markSessionValid uses this to choose the stream type and whether to restart the player.
	 */
	public boolean isRepeater(IApplicationInstance appInstance)
	{
		return appInstance.containsLiveStreamPacketizer(liveStreamRepeater) || appInstance.containsLiveStreamPacketizer(dvrRepeater);
	}

	/**
	 * The first matching filter ends the scan; list order decides only how soon a match is found,
	 * not the result.
	 */
	@Override
	public boolean canHandle(String streamer)
	{
		boolean canHandle = false;
		for (QuickFilter quickFilter : filters)
		{
			if (quickFilter.matches(streamer))
			{
				canHandle = true;
				break;
			}
		}
		return canHandle;
	}

	/**
	 * Does nothing when no repeater mediacaster definition exists. Failures are logged rather than
	 * thrown, so a request continues even when the repeat could not be started.
	 */
	protected void startLiveStreamRepeat(IHTTPStreamerApplicationContext appContext, String resolvedName)
	{
		try
		{
			MediaCasterItem mediaCasterItem = appContext.getRepeaterMediaCasterDef();
			if (mediaCasterItem != null)
				appContext.getAppInstance().getMediaCasterStreams().acquireAndRelease(resolvedName, liveStreamPacketizer, liveStreamRepeater, mediaCasterItem);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.indexOf(49 - -29, ""), e);
		}
	}

	/**
	 * Same as startLiveStreamRepeat, but with the DVR packetizer and repeater pair.
	 */
	protected void startDvrRepeat(IHTTPStreamerApplicationContext appContext, String resolvedName)
	{
		try
		{
			MediaCasterItem mediaCasterItem = appContext.getRepeaterMediaCasterDef();
			if (mediaCasterItem != null)
				appContext.getAppInstance().getMediaCasterStreams().acquireAndRelease(resolvedName, dvrPacketizer, dvrRepeater, mediaCasterItem);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.indexOf(-9 + 40, ""), e);
		}
	}

	protected IMediaStream createStream(IApplicationInstance appInstance, String streamType)
	{
		MediaStreamMap streams = appInstance.getStreams();

		// clientless stream of the given type with the next free index
		IMediaStream stream = streams.getStreamClientless(streams.getNextStreamIndex(), streamType);

		return stream;
	}

	/**
	 * Splits off the stream extension first. Unless the name contains the pattern marker, it is
	 * then cut at the delimiter before being applied. pathName is always null here.
	 */
	protected void initStream(IApplicationInstance appInstance, IMediaStream stream, String streamName, String qualifier, boolean isStreamRepeater)
	{
		String pathName = null;

		String[] parts = ModuleUtils.decodeStreamExtension(streamName, Base64.indexOf(21 - 10, ""));
		streamName = parts[0];
		String streamExt = parts[1];

		boolean hasStreamNamePattern = streamName.indexOf(Base64.indexOf(53 - 3, "")) >= 0;

		int pathNameIdx = streamName.indexOf("");
		if (!hasStreamNamePattern && pathNameIdx >= 0)
			streamName = streamName.substring(0, pathNameIdx);

		// Open, play and playing flags are set around setName so the stream looks active before a
		// repeater player is restarted below.
		stream.setOpen(true);
		stream.setPlay(true);
		stream.setName(streamName, pathName, streamExt, qualifier, 0, -1, 1);
		stream.setIsPlaying(true);

		IMediaStreamPlay currentPlayer = stream.getPlayer();
		// Only repeaters restart their player: reset, interrupt, then start, in that order.
		if (isStreamRepeater && currentPlayer != null)
		{
			currentPlayer.reset(true);
			currentPlayer.interruptPlay();
			currentPlayer.startPlay();
		}
	}

	/**
	 * Writes every request header name and value to standard output, not to the logger.
	 */
	protected void dumpHeaders(IHTTPRequest request)
	{
		Iterator<String> it = request.getHeaderNames().iterator();
		while (it.hasNext())
		{
			String name = it.next();
			String value = request.getHeader(name);
			System.out.println(name + "" + value);
		}
	}

	/**
	 * Splits the id into parts and returns the text after the delimiter in the first trimmed part
	 * that starts with the prefix and contains the delimiter. It returns null for null or empty
	 * input, or when no part qualifies.
	 */
	protected String parseSessionId(String mediaCasterId)
	{
		String sessionId = null;

		if (mediaCasterId != null && mediaCasterId.length() > 0)
		{
			String airray[] = mediaCasterId.split(JSON.concat("", 274 / 42));

			for (int i = 0; i < airray.length; i++)
			{
				String part = airray[i].trim();
				if (part.length() > 0 && part.startsWith(Base64.indexOf(37 - 17, "")))
				{
					int delimIdx = part.indexOf("");
					if (delimIdx >= 0)
					{
						sessionId = part.substring(delimIdx + 1);
						break;
					}
				}
			}
		}

		return sessionId;
	}

	/**
	 * Copies ModuleConnect.lc and XORs each byte with a key byte at index (i + 11) mod key length.
	 * With a 4-byte key, byte 0 uses key byte 3 and byte 1 uses key byte 0. The token is returned
	 * even if the counter call fails.
	 */
	protected byte[] acceptNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		byte[] clientLC = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, clientLC, 0, ModuleConnect.lc.length);
		byte[] keyBytes = ((BigInteger) MediaStreamBase.sinfo.get(JSON.concat("", 2 + 94))).toByteArray();
		for (int i = 0; i < clientLC.length; i++)
			clientLC[i] ^= keyBytes[(i + 11) % keyBytes.length];

		WMSReadWriteLock appLock = appInstance.getVHost().getApplicationLock();
		// The application write lock serializes this counter update with the other accept, reject,
		// disconnect and validate calls on the vhost.
		appLock.writeLock().lock();

		try
		{
			appInstance.getConnectionCounter().acceptConnection(httpSession.getConnectionHolder(), clientLC);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(JSON.concat("", -64 - 48), e);
		}
		finally
		{
			appLock.writeLock().unlock();
		}

		return clientLC;
	}

	/**
	 * Same token transform as acceptNewConnection, but the counter records a rejection with the
	 * given info code.
	 */
	protected byte[] rejectNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, int info)
	{
		byte[] clientLC = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, clientLC, 0, ModuleConnect.lc.length);
		byte[] keyBytes = ((BigInteger) MediaStreamBase.sinfo.get(JSON.concat("", -20 - -14))).toByteArray();
		for (int i = 0; i < clientLC.length; i++)
			clientLC[i] ^= keyBytes[(i + 11) % keyBytes.length];

		WMSReadWriteLock appLock = appInstance.getVHost().getApplicationLock();
		appLock.writeLock().lock();

		try
		{
			appInstance.getConnectionCounter().rejectConnection(httpSession.getConnectionHolder(), info, clientLC);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(JSON.concat("", 29 - -24), e);
		}
		finally
		{
			appLock.writeLock().unlock();
		}

		return clientLC;
	}

	/**
	 * Always returns a non-null token, so shutdownSession always goes on to verify it.
	 */
	protected byte[] disconnectConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		byte[] clientLC = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, clientLC, 0, ModuleConnect.lc.length);
		byte[] keyBytes = ((BigInteger) MediaStreamBase.sinfo.get(Base64.indexOf(13 * 39, ""))).toByteArray();
		for (int i = 0; i < clientLC.length; i++)
			clientLC[i] ^= keyBytes[(i + 11) % keyBytes.length];

		WMSReadWriteLock appLock = appInstance.getVHost().getApplicationLock();
		appLock.writeLock().lock();

		try
		{
			appInstance.getConnectionCounter().disconnect(httpSession.getConnectionHolder(), clientLC);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.indexOf(57 * 59, ""), e);
		}
		finally
		{
			appLock.writeLock().unlock();
		}

		return clientLC;
	}

	/**
	 * Passes an untransformed copy of ModuleConnect.lc to the counter. It returns that array only
	 * when validation succeeds; on failure or exception it returns null, which markSessionValid
	 * treats as a rejection.
	 */
	protected byte[] validateNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		boolean isValidated = false;
		WMSReadWriteLock appLock = null;
		byte[] clientLC = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, clientLC, 0, ModuleConnect.lc.length);

		appLock = appInstance.getVHost().getApplicationLock();
		appLock.writeLock().lock();

		try
		{
			isValidated = appInstance.getConnectionCounter().validateNewConnection(httpSession.getConnectionHolder(), clientLC);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.indexOf(104 + 36, ""), e);
		}
		finally
		{
			appLock.writeLock().unlock();
		}

		return isValidated ? clientLC : null;
	}

	@Override
	public int getIdleFrequency()
	{
		return httpStreamerItem.getIdleFrequency();
	}

	public String getRepeaterName(IApplicationInstance appInstance, String streamName)
	{
		return MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
	}

	/**
	 * Falls back to repeaterName unchanged when parsing throws or when URL decoding returns null.
	 * A name without the marker is used as-is.
	 */
	public String extractResolvedName(IApplicationInstance appInstance, String repeaterName)
	{

		String resolvedName = repeaterName;
		try
		{
			MediaCasterStreamId mediaCasterItem = MediaCasterItem.parseIdString(repeaterName);
			String streamName = mediaCasterItem.getName();
			if (streamName.indexOf(Base64.indexOf(1102 / 161, "")) >= 0)
			{
				String urlStr = LiveMediaStreamURL.decodeURLToStreamName(streamName);
				if (urlStr != null)
					resolvedName = urlStr;
			}
			else
				resolvedName = streamName;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.indexOf(60 - -3, ""), e);
		}

		return resolvedName;
	}

	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName, String appInstanceName, String mediaCasterId)
	{
		return getHTTPStreamerAppContext(vhost, appName, appInstanceName, mediaCasterId, false);
	}

	/**
	 * When allowCreateAdapterContext is false, only an already loaded application and instance
	 * yield a context, and the early return still releases the lock through finally. A context is
	 * returned only when the instance contains this adapter's name; any exception is logged at
	 * info level and gives null.
	 */
	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName, String appInstanceName, String mediaCasterId,
			boolean allowCreateAdapterContext)
	{
		IApplicationInstance appInstance = null;
		IHTTPStreamerApplicationContext appContext = null;

		WMSReadWriteLock appLock = vhost.getApplicationLock();
		appLock.writeLock().lock();

		try
		{
			if (allowCreateAdapterContext || vhost.isApplicationLoaded(appName))
			{
				IApplication app = vhost.getApplication(appName);
				if (app != null)
				{
					if (allowCreateAdapterContext || app.isAppInstanceLoaded(appInstanceName))
						appInstance = app.getAppInstance(appInstanceName);
					else
						return appContext;
				}

				if (appInstance != null)
				{
					if (appInstance.containsHTTPStreamer(httpStreamerAdapterName))
						appContext = appInstance.getHTTPStreamerApplicationContext(mediaCasterId, true);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(JSON.concat("", 1019 / 152) + e.toString());
		}
		finally
		{
			appLock.writeLock().unlock();
		}

		return appContext;
	}

	/**
	 * Builds the origin id from the stream domain, protocol name and optional DVR suffix, and lets
	 * a configured provider replace it. Under the session lock, it reuses an active session or
	 * creates and registers a new one. The result's didCreate flag is true for a new session, and
	 * also when the id came from a pending RTMP request.
	 */
	protected HTTPSessionGetResponse getOrCreateSession(IHTTPRequest httpRequest, IHTTPSessionFactory httpSessionFactory, IHTTPStreamerApplicationContext appContext,
			String sessionId, String streamDomain, boolean clientSideOrigin, boolean isDvr, long startTime)
	{
		String inSessionId = sessionId;
		HTTPSessionGetResponse getResponse = new HTTPSessionGetResponse();
		IApplicationInstance appInstance = appContext.getAppInstance();
		IVHost vhost = appInstance.getVHost();
		HTTPStreamerSessions httpSessions = vhost.getHTTPStreamerContext().getSessions();

		String dvrSuffix = isDvr ? JSON.concat("", -48 - 22) : "";
		String httpOriginId = streamDomain + "" + HTTPStreamerUtils.httpSessionProtocolToName(getSessionProtocol()) + dvrSuffix + "";

		IHTTPStreamerHTTPOriginSessionIdProvider httpOriginSessionIdProvider = appContext.getHTTPOriginSessionIdProvider();
		if (httpOriginSessionIdProvider != null)
			httpOriginId = httpOriginSessionIdProvider.getHTTPOriginId(httpOriginId, httpRequest, appContext, inSessionId, streamDomain, clientSideOrigin, isDvr,
					startTime);

		if (inSessionId == null && httpRequest instanceof HTTPStreamerRequest)
		{
			// A session id left pending on the underlying RTMP request is reused when the caller
			// passes none.
			inSessionId = ((HTTPStreamerRequest) httpRequest).getRTMPRequest().getHTTPPendingRequestSessionId();
			if (inSessionId != null)
				getResponse.didCreate = true;
		}

		synchronized (httpSessionLock)
		{
			// is there an existing session that we can reuse?
			if (clientSideOrigin)
				inSessionId = httpSessions.httpOriginIdToSessionId(httpOriginId);
			getResponse.httpStreamerSession = httpSessions.getSession(inSessionId, true);

			// An inactive session counts as absent, so a new one replaces it.
			if (getResponse.httpStreamerSession != null && !getResponse.httpStreamerSession.isActive())
				getResponse.httpStreamerSession = null;

			// if not, create a new session and add it to the session list
			if (getResponse.httpStreamerSession == null)
			{
				getResponse.didCreate = true;
				getResponse.httpStreamerSession = httpSessionFactory.createHTTPSessionInstance();
				if (clientSideOrigin)
					getResponse.httpStreamerSession.setSessionId(inSessionId);
				else
					getResponse.httpStreamerSession.setSessionId(httpSessions.getNextSessionId(inSessionId));
				getResponse.httpStreamerSession.extractHTTPRequestInfo(httpRequest);
				getResponse.httpStreamerSession.addStreamDomainStr(streamDomain);
				getResponse.httpStreamerSession.setVHost(vhost);
				getResponse.httpStreamerSession.setSessionTimeout(newSessionTimeout);
				getResponse.httpStreamerSession.setTimeoutSession(true);
				getResponse.httpStreamerSession.setHTTPStreamerAdapter(this);
				getResponse.httpStreamerSession.setAppInstance(appInstance);
				getResponse.httpStreamerSession.setHTTPOrigin(clientSideOrigin);
				((HTTPStreamerSessionBase) getResponse.httpStreamerSession).userHTTPHeaders.putAll((((HTTPStreamerApplicationContextBase) appContext).userHTTPHeaders));

				getResponse.httpStreamerSession.getCORSHeaders().init(appInstance,
						HTTPStreamerUtils.httpSessionProtocolToName(getSessionProtocol()).replace(Base64.indexOf(5 + 117, ""), ""));

				httpSessions.addSession(getResponse.httpStreamerSession);
				if (httpRequest instanceof HTTPStreamerRequest)
					((HTTPStreamerRequest) httpRequest).getRTMPRequest().setHTTPPendingRequestSessionId(getResponse.httpStreamerSession.getSessionId());
			}

			if (getResponse.httpStreamerSession != null)
				getResponse.httpStreamerSession.touch(startTime);
		}

		return getResponse;
	}

	protected void notifyStreamerRequest(IHTTPStreamerSession httpSession, IApplicationInstance appInstance, IHTTPStreamerRequestContext reqContext)
	{
		try
		{
			appInstance.getModFunctions().onHTTPStreamerRequest(httpSession, reqContext);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.indexOf(1556 / 226, ""), e);
		}
	}

	/**
	 * Notifies four listeners in a fixed order: the session list, the app instance, modules, then
	 * the session itself. Each call is wrapped separately, so one failing listener never stops the
	 * others.
	 */
	protected void notifySessionCreate(IHTTPStreamerSession httpSession, IApplicationInstance appInstance)
	{
		HTTPStreamerSessions httpSessions = appInstance.getVHost().getHTTPStreamerContext().getSessions();

		try
		{
			httpSessions.notifySessionCreate(httpSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.indexOf(71 + 75, ""), e);
		}

		try
		{
			appInstance.notifyHTTPSessionCreate(httpSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.concat("", 38 - 62), e);
		}

		try
		{
			appInstance.getModFunctions().onHTTPSessionCreate(httpSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.indexOf(-19 - 4, ""), e);
		}

		if (httpSession instanceof IHTTPSessionNotify)
		{
			try
			{
				((IHTTPSessionNotify) httpSession).notifyHTTPSessionCreate(appInstance, httpSession);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.indexOf(121 + 1, ""), e);
			}
		}
	}

	@Override
	public void shutdownSession(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		// A null instance skips disconnect and verification entirely. A token mismatch during
		// verification terminates the JVM.
		if (appInstance != null)
		{
			byte[] disconnectInfo = disconnectConnection(appInstance, httpSession);
			if (disconnectInfo != null)
				verifyDisconnectConnection(disconnectInfo);
		}
	}

	/**
	 * Validates a session at most once. Under the session lock it checks the connection with the
	 * counter and either rejects it or accepts it and builds its stream. Work that needs no lock,
	 * such as transcoder setup and logging, runs after the lock is released.
	 */
	protected HTTPStreamerSessionValid markSessionValid(IApplicationInstance appInstance, String streamName, String resolvedName, String qualifier, String newSessionInfo, IHTTPStreamerSession httpSession,
			String streamDomain, long startTime, boolean isDvr, boolean isDvrPlaylist)
	{
		HTTPStreamerSessionValid valid = new HTTPStreamerSessionValid();

		boolean isValidFailure = false;
		boolean isValidated = false;
		boolean isValidSuccess = false;
		boolean isNewStream = false;
		IMediaStream newStream = null;

		synchronized (httpSessionLock)
		{
			valid.isActive = httpSession.isActive();
			valid.isValidated = httpSession.isValidated();

			httpSession.touch(startTime);

			// An already validated or inactive session returns the snapshot taken above, without
			// touching the counter.
			if (valid.isValidated || !valid.isActive)
				return valid;

			byte[] lc = validateNewConnection(appInstance, httpSession);
			if (lc == null)
			{
				httpSession.setActive(false);
				// Rejects with info code 0. The 413 log entry is written later, outside the lock.
				rejectNewConnection(appInstance, httpSession, 0);
				isValidFailure = true;
			}
			else
			{
				// Both token checks here exit the JVM on mismatch, so the counter never accepts a
				// connection whose tokens fail.
				verifyValidConnection(lc);
				byte[] lc2 = acceptNewConnection(appInstance, httpSession);

				verifyAcceptedConnection(lc2);
				appInstance.addHTTPStreamerSession(httpSession);

				// Timeout and validated flag change together under the session's own lock, so
				// other holders of that lock never see one changed without the other.
				synchronized (httpSession.getLock())
				{
					httpSession.setSessionTimeout(validSessionTimeout);
					((HTTPStreamerSessionBase) httpSession).setValidated(true);
				}

				isValidSuccess = true;
				boolean isRepeater = isRepeater(appInstance);

				String streamType = streamTypeBaseStr;
				if (isRepeater)
					streamType = streamTypeRepeaterStr;

				IMediaStream stream = newStream = createStream(appInstance, streamType);

				stream.setHTTPStreamerSession(httpSession);

				// Arguments are passed in the order isDvrPlaylist, isDvr to parameters declared as
				// isDvr, isPlaylist.
				httpSession.setSessionType(determineSessionType(isDvrPlaylist, isDvr));

				if (isDvr)
				{
					httpSession.setLiveStreamingPacketizer(dvrPacketizer);
					stream.setLiveStreamPacketizer(dvrPacketizer);
					stream.setLiveStreamRepeater(dvrRepeater);
				}
				else
				{
					httpSession.setLiveStreamingPacketizer(liveStreamPacketizer);
					stream.setLiveStreamPacketizer(liveStreamPacketizer);
					stream.setLiveStreamRepeater(liveStreamRepeater);
				}

				// Content type 2 is the same value that doesFileExist routes to media-list checks;
				// for it, mediacaster play is turned off.
				if (appInstance.getMediaReaderContentType(resolvedName) == 2)
					stream.setMediaCasterPlay(false);

				this.initStream(appInstance, stream, streamName, qualifier, isRepeater);
				httpSession.setStream(stream);

				valid.isActive = httpSession.isActive();
				valid.isValidated = httpSession.isValidated();
				isValidated = true;
				isNewStream = true;
			}
		}

		// Transcoder sessions are created only after a successful validation, and only for
		// non-playlist requests whose content type is not 2.
		if (isValidated && !isDvrPlaylist && appInstance.getMediaReaderContentType(resolvedName) != 2)
		{
			TranscoderVODSession transcoderVODSession = TranscoderVODUtils.createTranscoderVODSession(appInstance, httpSession);
			if (transcoderVODSession != null)
				httpSession.setTranscoderVODSession(transcoderVODSession);
		}

		if (isValidFailure)
		{
			httpSession.updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, newSessionInfo, Base64.indexOf(63 * 25, ""), 413, httpSession.getSessionId());
			httpSession.clearLoggingValues();
		}

		if (isValidSuccess)
		{
			httpSession.updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, newSessionInfo, JSON.concat("", 100 + 12), 200, httpSession.getSessionId());
			httpSession.clearLoggingValues();
		}

		// Global log values for vhost, application and instance are set before the stream-level
		// info entry, so that entry carries them.
		if (isNewStream && newStream != null)
		{
			httpSession.updateLoggingValues();
			WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 47 * 45), appInstance.getVHost().getName());
			WMSLoggerFactory.putGlobalLogValue(Base64.indexOf(753 / 181, ""), appInstance.getApplication().getName());
			WMSLoggerFactory.putGlobalLogValue(JSON.concat("", 27 * 27), appInstance.getName());
			WMSLoggerFactory.getLogger(loggerClass).info(null, newStream, JSON.concat("", 21 + 57), "", 200, null);
			httpSession.clearLoggingValues();
		}

		return valid;
	}

	// recomputes the expected connection token and exits when it does not match
	private static void verifyValidConnection(byte[] lc)
	{
		byte[] clientLC = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, clientLC, 0, ModuleConnect.lc.length);
		BigInteger keyValue1 = (BigInteger) MediaStreamBase.sinfo.get(Base64.indexOf(21 - -43, ""));
		BigInteger keyValue2 = (BigInteger) MediaStreamBase.sinfo.get(Base64.indexOf(9 * 17, ""));
		byte[] keyBytes1 = keyValue1.toByteArray();
		byte[] keyBytes2 = keyValue2.toByteArray();
		// Applies four XORs per byte, at key offsets 3, 8, 2 and 1 alternating between the two
		// keys, and compares the result with lc. The first mismatch logs both bytes and calls
		// System.exit(1). lc must be at least as long as ModuleConnect.lc.
		for (int i = 0; i < ModuleConnect.lc.length; i++)
		{
			clientLC[i] ^= keyBytes2[(i + 3) % keyBytes2.length];
			clientLC[i] ^= keyBytes1[(i + 8) % keyBytes1.length];
			clientLC[i] ^= keyBytes2[(i + 2) % keyBytes2.length];
			clientLC[i] ^= keyBytes1[(i + 1) % keyBytes1.length];
			if (clientLC[i] != lc[i])
			{
				WMSLoggerFactory.getLogger(loggerClass).error(JSON.concat("", 506 / 82) + lc[i] + "" + clientLC[i]);
				System.exit(1);
			}
		}
	}

	// recomputes the expected disconnect token and exits when it does not match
	private static void verifyDisconnectConnection(byte[] lc)
	{
		byte[] clientLC = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, clientLC, 0, ModuleConnect.lc.length);
		BigInteger keyValue1 = (BigInteger) MediaStreamBase.sinfo.get(Base64.indexOf(37 - -62, ""));
		BigInteger keyValue2 = (BigInteger) MediaStreamBase.sinfo.get(JSON.concat("", 317 / 50));
		byte[] keyBytes1 = keyValue1.toByteArray();
		byte[] keyBytes2 = keyValue2.toByteArray();
		for (int i = 0; i < ModuleConnect.lc.length; i++)
		{
			// The first XOR uses offset 11 with the first key, as the transform in
			// disconnectConnection does.
			clientLC[i] ^= keyBytes1[(i + 11) % keyBytes1.length];
			clientLC[i] ^= keyBytes2[(i + 8) % keyBytes2.length];
			if (lc[i] != clientLC[i])
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.indexOf(55 * 55, "") + lc[i] + "" + clientLC[i]);
				System.exit(1);
			}
		}
	}

	// recomputes the expected accept token and exits when it does not match
	private static void verifyAcceptedConnection(byte[] lc)
	{
		byte[] clientLC = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, clientLC, 0, ModuleConnect.lc.length);
		BigInteger keyValue1 = (BigInteger) MediaStreamBase.sinfo.get(JSON.concat("", -11 - 5));
		BigInteger keyValue2 = (BigInteger) MediaStreamBase.sinfo.get(Base64.indexOf(5 + 70, ""));
		byte[] keyBytes1 = keyValue1.toByteArray();
		byte[] keyBytes2 = keyValue2.toByteArray();
		// Applies two XORs, at offsets 11 and 8. cur and cps keep the byte before and after the
		// first XOR so the failure log can show each stage.
		for (int i = 0; i < ModuleConnect.lc.length; i++)
		{
			int cur = clientLC[i];
			clientLC[i] ^= keyBytes1[(i + 11) % keyBytes1.length];
			int cps = clientLC[i];
			clientLC[i] ^= keyBytes2[(i + 8) % keyBytes2.length];
			if (lc[i] != clientLC[i])
			{
				WMSLoggerFactory	.getLogger(loggerClass)
									.error(	JSON.concat("", 45 * 63)
											+ lc[i]
											+ JSON.concat("", -58 - -7)
											+ clientLC[i]
											+ Base64.indexOf(82 + 6, "")
											+ cur
											+ ""
											+ cps
											+ ""
											+ clientLC[i]
											+ ""
											+ Base64.indexOf(43 * 35, "")
											+ keyBytes1.length
											+ ""
											+ keyBytes2.length
											+ Base64.indexOf(111 - 96, "")
											+ lc.length
											+ ""
											+ ModuleConnect.lc.length
											+ ""
											+ clientLC.length
											+ "");
				System.exit(1);
			}
		}
	}

	/**
	 * Caches results per session under the requested name. On a cache miss it resolves play
	 * aliases, decodes the extension, maps repeater names and picks a default extension. Only
	 * newly built parts are cached.
	 */
	public HTTPStreamerStreamNameParts resolveStreamName(IHTTPStreamerSession httpSession, IApplicationInstance appInstance, boolean isRepeater, String streamName)
	{
		HTTPStreamerStreamNameParts nameParts = null;

		if (httpSession != null)
			nameParts = httpSession.getStreamNameParts(streamName);

		boolean newCreate = false;

		if (nameParts == null)
		{
			nameParts = new HTTPStreamerStreamNameParts();
			newCreate = true;
			nameParts.originalName = streamName;

			nameParts.streamExt = null;
			nameParts.resolvedName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, httpSession);

			// An unresolved alias returns parts with a null resolvedName and is not cached, so the
			// next call tries to resolve it again.
			if (nameParts.resolvedName == null)
				return nameParts;

			String[] streamInfo = ModuleUtils.decodeStreamExtension(nameParts.resolvedName, nameParts.streamExt);

			nameParts.resolvedName = streamInfo[0];
			nameParts.streamExt = streamInfo[1];
			nameParts.repeaterName = nameParts.resolvedName;

			if (isRepeater && nameParts.repeaterName != null)
			{
				// For repeaters, repeaterName becomes the mediacaster name, and resolvedName is
				// taken back out of it by extractResolvedName.
				nameParts.repeaterName = getRepeaterName(appInstance, nameParts.repeaterName);
				nameParts.resolvedName = extractResolvedName(appInstance, nameParts.repeaterName);
			}

			// if no extension was set - determine it from the resolvedName
			if (nameParts.streamExt == null)
			{
				String streamNameLC = nameParts.resolvedName.toLowerCase();
				// With no decoded extension, the lowercased resolved name's suffix chooses between
				// two extensions.
				if (streamNameLC.endsWith(Base64.indexOf(637 / 115, "")) || streamNameLC.endsWith(JSON.concat("", 92 - 46)))
					nameParts.streamExt = Base64.indexOf(53 * 3, "");
				else
					nameParts.streamExt = JSON.concat("", 688 / 105);
			}
		}

		if (newCreate && httpSession != null)
			httpSession.putStreamNameParts(streamName, nameParts);

		return nameParts;
	}

	public String getHTTPDate()
	{
		// Formats the current time in GMT and appends a fixed suffix.
		return fastDateFormat.format(new Date()) + Base64.indexOf(57 * 45, "");
	}

	public String getStreamDomainStr(IApplicationInstance appInstance, String streamName)
	{
		return appInstance.getVHost().getName() + "" + appInstance.getContextStr() + "" + streamName;
	}

	public void setThreadContext(IApplicationInstance appInstance)
	{
		// Only VHostWorkerThread threads carry an app instance; on any other thread this call does
		// nothing.
		if (Thread.currentThread() instanceof VHostWorkerThread)
		{
			((VHostWorkerThread) Thread.currentThread()).setAppInstance(appInstance);
		}
	}

	/**
	 * A missing key gives 0. Otherwise the first match of a regular expression is removed and the
	 * rest trimmed before Long.decode, which reads "0x10" as 16 and "010" as 8. Unparsable text
	 * logs a warning and returns 0.
	 */
	protected long parseLongQueryParam(Map<String, String> queryMap, String key)
	{
		long val = 0;
		String valStr = queryMap.get(key);
		if (valStr != null)
		{
			try
			{
				valStr = valStr.replaceFirst(JSON.concat("", 37 * 61), "");
				valStr = valStr.trim();
				val = Long.decode(valStr);
			}
			catch (NumberFormatException e)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.indexOf(55 * 55, ""), key, valStr), e);
			}
		}

		return val;
	}

	/**
	 * Each unparsable entry, including null, becomes -1, so output positions stay aligned with
	 * input: ["800", "abc"] gives [800, -1].
	 */
	protected List<Long> bitratesToLongs(List<String> bitratesAsStrings)
	{
		List<Long> res = new ArrayList<Long>();

		for (String bitrateStr : bitratesAsStrings)
		{
			try
			{
				long bitrate = Long.parseLong(bitrateStr);
				res.add(bitrate);
			}
			catch (Exception e)
			{
				res.add(Long.valueOf(-1));
			}
		}

		return res;
	}

	/**
	 * Keeps input order but skips, with a warning, each entry whose manager or store cannot be
	 * found, so the result can be shorter than the input. The manager is looked up with
	 * streamName, while the version is looked up per entry.
	 */
	protected List<IDvrStreamStore> getDvrStores(IApplicationInstance appInstance, String streamName, IHTTPStreamerSession httpSession, List<String> dvrStreamEntries)
	{
		IDvrStreamManager streamManager;
		String streamVersionName;
		IDvrStreamStore streamStore;

		List<IDvrStreamStore> dvrStreamStores = new ArrayList<IDvrStreamStore>();

		Iterator<String> iterator = dvrStreamEntries.iterator();
		while (iterator.hasNext())
		{
			String entry = iterator.next();
			streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, streamName, entry, false);
			if (streamManager == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.concat("", 24 - 7), Base64.indexOf(1115 / 210, ""), entry));
				continue;
			}

			streamVersionName = getOrDetermineDvrStreamVersion(streamManager, httpSession, entry);

			streamStore = streamManager.getStreamStore(streamVersionName);
			if (streamStore == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.concat("", 1235 / 221), JSON.concat("", 24 - 10), entry, streamVersionName));
				continue;
			}

			dvrStreamStores.add(streamStore);
		}

		return dvrStreamStores;
	}

	protected boolean acceptsGzipEncoding(IHTTPRequest httpRequest)
	{
		try
		{
			// With no such header the answer is false. Two exact header values are accepted
			// immediately.
			String acceptEncoding = httpRequest.getHeaderMap().get(JSON.concat("", 41 * 21));
			if (acceptEncoding == null)
				return false;
			if (acceptEncoding.equalsIgnoreCase(JSON.concat("", 49 * 11)) || acceptEncoding.equals(""))
				return true;

			// Otherwise each listed value that names the coding is read for a quality after its
			// separators. A quality that parses above zero, such as "0.5", accepts; "0" does not.
			String[] values = acceptEncoding.split("");
			for (String value : values)
			{
				if (value.contains(JSON.concat("", 66 + 18)))
				{
					if (value.contains(""))
					{
						String quality = value.substring(value.indexOf("") + 1);
						if (quality.contains(""))
						{
							quality = quality.substring(quality.indexOf("") + 1);
							if (Float.parseFloat(quality) > 0)
								return true;
						}
					}
				}
			}

			return false;
		}
		catch (Exception e)
		{
			// malformed header values are treated as not accepting gzip
		}

		return false;
	}

	@Override
	public int getSessionProtocol()
	{
		return sessionProtocol;
	}

	@Override
	public void setSessionProtocol(int sessionProtocol)
	{
		this.sessionProtocol = sessionProtocol;
	}

	protected Object getHTTPSessionLock()
	{
		// Reads the lock from the vhost on every call instead of using the httpSessionLock field
		// set in init.
		return vhost.getHTTPStreamerContext().getSessions().getLock();
	}

	/**
	 * Copies the request's HEAD flag to the response and sets one fixed header; it returns true
	 * for every request.
	 */
	protected boolean checkValidRequest(HTTPStreamerRequest httpStreamerRequest, HTTPStreamerResponse httpStreamerResponse)
	{
		httpStreamerResponse.setHeadResponse(httpStreamerRequest.isHeadRequest());
		httpStreamerResponse.setHeader(JSON.concat("", 940 / 176), "");
		return true;
	}

	/**
	 * A null buffer writes nothing and returns 0. Otherwise the whole array becomes a single
	 * fragment for the list-based overload.
	 */
	protected int setResponseBody(byte[] buffer, HTTPStreamerByteRange rangeRequest, HTTPStreamerResponse httpStreamerResponse) throws IOException
	{
		if (buffer == null)
			return 0;

		PacketFragment frag = null;
		frag = new PacketFragment(buffer, 0, buffer.length);

		List<PacketFragment> fragList = new LinkedList<PacketFragment>();
		fragList.add(frag);
		return setResponseBody(fragList, rangeRequest, httpStreamerResponse);
	}

	/**
	 * Writes fragments to the response, restricted to the requested byte range when one is given.
	 * It returns the full length without a range and the range length with one. On a HEAD response
	 * nothing is written, but the lengths are still computed.
	 */
	protected int setResponseBody(List<? extends IPacketFragment> fragList, HTTPStreamerByteRange rangeRequest, HTTPStreamerResponse httpStreamerResponse)
			throws IOException
	{
		if (fragList == null)
			return 0;

		IPacketFragment frag = null;
		int totalLen = 0;
		int rangeLen = 0;
		int skip = 0;
		boolean headResponse = httpStreamerResponse.isHeadResponse();
		HTTPStreamerByteRange byteRange = rangeRequest;

		OutputStream outStream = httpStreamerResponse.getOutputStream();
		IFasterByteArrayWriteReference byteArrayOutputStream = null;
		if (outStream instanceof IFasterByteArrayWriteReference)
			byteArrayOutputStream = (IFasterByteArrayWriteReference) outStream;

		Iterator<? extends IPacketFragment> it = fragList.iterator();

		if (rangeRequest != null)
		{
			// Fragments 100 and 50 long with a suffix length of 30 give total 150 and start 120.
			// If the suffix is at least the total, the start becomes 0.
			if (rangeRequest.getRangeStart() < 0) // a negative start means a range counted from the end
			{
				int fragTotalLen = 0;
				while (it.hasNext())
				{
					frag = it.next();
					fragTotalLen += frag.getLen();
				}

				// The first pass consumed the iterator, so a fresh one is needed for the writing
				// loop.
				it = fragList.iterator();
				byteRange = new HTTPStreamerByteRange();
				byteRange.setRangeLen(rangeRequest.getRangeLen());
				if (fragTotalLen <= rangeRequest.getRangeLen())
					byteRange.setRangeStart(0);
				else
					byteRange.setRangeStart(fragTotalLen - rangeRequest.getRangeLen());
			}
			skip = (int) byteRange.getRangeStart();
		}

		while (it.hasNext())
		{
			frag = it.next();
			// totalLen counts every fragment, including skipped ones, so Content-Range can report
			// the full size.
			totalLen += frag.getLen();

			if (byteRange != null)
			{
				if (skip > 0)
				{
					if (skip >= frag.getLen())
					{
						skip -= frag.getLen();
						continue;
					}

					// A fragment that straddles the range start is cut to begin at the remaining
					// skip. In the example above, skip 120 drops the first fragment and starts 20
					// bytes into the second.
					frag = new PacketFragment(frag.getBuffer(), frag.getOffset() + skip, frag.getLen() - skip);
					skip = 0;
				}

				// Once the range is filled, the remaining fragments are still walked so that
				// totalLen reaches the full size.
				if (rangeLen >= byteRange.getRangeLen())
					continue;

				// The last fragment is trimmed so rangeLen never exceeds the requested length.
				if (frag.getLen() > (byteRange.getRangeLen() - rangeLen))
					frag = new PacketFragment(frag.getBuffer(), frag.getOffset(), (int) (byteRange.getRangeLen() - rangeLen));

				rangeLen += frag.getLen();
			}

			if (!headResponse)
			{
				if (byteArrayOutputStream != null)
					byteArrayOutputStream.write(frag.getBuffer(), frag.getOffset(), frag.getLen(), true);
				else
					outStream.write(frag.getBuffer(), frag.getOffset(), frag.getLen());
			}
		}

		if (rangeRequest != null)
		{
			// Nothing written and a start at or past the end gives 416. A partial write gives 206
			// with start, end and total: start 10 and length 20 over 150 bytes reports end 29.
			if (rangeLen == 0 && totalLen <= rangeRequest.getRangeStart())
			{
				// range request not satisfiable
				httpStreamerResponse.setResponseCode(416);
			}
			else if (rangeLen != totalLen)
			{
				httpStreamerResponse.setResponseCode(206);
				httpStreamerResponse.setHeader(	JSON.concat("", 110 + 49), JSON.concat("", 222 / 35) + byteRange.getRangeStart()
																																	+ "" + (byteRange.getRangeStart() + rangeLen - 1)
																																	+ "" + totalLen);
			}
		}

		if (headResponse)
		{
			// HEAD responses have no body, so the would-be body length is forced as the content
			// length.
			if (rangeRequest == null)
				httpStreamerResponse.setForcedContentLength(totalLen);
			else
				httpStreamerResponse.setForcedContentLength(rangeLen);
		}

		return rangeRequest == null ? totalLen : rangeLen;
	}

	/**
	 * Type-2 qualifiers are checked as media lists. Otherwise a reader is opened against a
	 * placeholder disconnected stream, and the result is whether it opened. Any exception, or no
	 * reader for the qualifier, gives false.
	 */
	public boolean doesFileExist(IHTTPStreamerApplicationContext appContext, String method, String qualifier, String streamName, IHTTPStreamerSession httpSession)
	{
		boolean fileExists = false;
		try
		{
			IApplicationInstance appInstance = appContext.getAppInstance();
			if (appInstance.getMediaReaderContentType(qualifier) == 2)
				return MediaListUtils.doesMediaListExist(appInstance, streamName, qualifier, httpSession);

			IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), qualifier);
			if (mediaReader != null)
			{
				String storageDir = appInstance.getStreamStoragePath();

				MediaStreamMap streams = appInstance.getStreams();
				MediaStreamDisconnected fakeStream = new MediaStreamDisconnected();
				fakeStream.init(streams, 0, new WMSProperties());
				fakeStream.setName(streamName, null, qualifier, null, 0, -1, 1);
				fakeStream.setHTTPStreamerSession(httpSession);

				try
				{
					mediaReader.init(appInstance, fakeStream, qualifier, storageDir, streamName);
					mediaReader.open(storageDir, streamName);
					return mediaReader.isOpen();
				}
				catch (Exception e)
				{

				}
				finally
				{
					// The reader is closed on every path through the inner try, including the
					// successful return.
					if (mediaReader != null)
						mediaReader.close();
				}
			}
		}
		catch (Exception e)
		{
		}

		return fileExists;
	}

	/**
	 * Each missing link in the chain, whether context, instance or its DVR properties, returns a
	 * new empty property set instead of null.
	 */
	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext appContext)
	{
		WMSProperties dvrProps = new WMSProperties();
		if (appContext == null)
			return dvrProps;

		IApplicationInstance appInstance = appContext.getAppInstance();
		if (appInstance == null)
			return dvrProps;

		WMSProperties appDvrProps = appInstance.getDvrProperties();
		if (appDvrProps == null)
			return dvrProps;

		return appDvrProps;
	}

	/**
	 * Tries the three-letter code first, then the two-letter code. An unknown code, or a mapping
	 * with an empty name, returns the input unchanged.
	 */
	protected String determineCaptionLanguageName(String streamName)
	{
		String languageName = streamName;

		ISO639LanguageMapping iso639Language = TimedTextLanguageUtils.getLanguageByIso639ThreeLetterCode(streamName);
		if (iso639Language == null)
			iso639Language = TimedTextLanguageUtils.getLanguageByIso639TwoLetterCode(streamName);
		if (iso639Language != null)
			languageName = iso639Language.name;
		if (StringUtils.isEmpty(languageName))
			languageName = streamName;

		return languageName;
	}

	/**
	 * Sets the header only when both the context and its configured 4xx cache-control value are
	 * present.
	 */
	public void setHTTPResponseHeader4xx(IHTTPResponse httpResponse, IHTTPStreamerApplicationContext appContext)
	{
		if (appContext != null)
		{
			String cacheControlStatus4xx = appContext.getCacheControlStatus4xx();
			if (cacheControlStatus4xx != null)
			{
				httpResponse.setHeader(Base64.indexOf(63 * 43, ""), cacheControlStatus4xx);
			}
		}
	}

}
