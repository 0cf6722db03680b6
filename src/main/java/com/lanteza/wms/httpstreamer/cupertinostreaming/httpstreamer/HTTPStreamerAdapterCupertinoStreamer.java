/*
 * Serves HTTP playlist, chunklist, media chunk, encryption key and subtitle requests that arrive
 * as messages on a TCP session. Content comes from live packetizers, DVR stream stores or
 * file-based indexes. service routes each message: type 3 messages either retry a request parked
 * on the RtmpSessionInfo or check the connection for stalled writes and idle time, and all other
 * types go to serviceMsg, which picks a handler by the request path suffix. Each handler parses
 * the request into a RequestInfo and fetches content; all but onCheckPlaylistAvailability also
 * find or create a streaming session and validate it before answering. A handler that marks its
 * request active parks it as the pending request, so a later type 3 message retries it until
 * requestTimeout expires it with a 404.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.ZipUtils;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterContextCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoTranscoderVODDestinationIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerByteRange;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.security.ModuleCoreSecurity;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.live.model.ILiveTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextLanguageUtils;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.vhost.IVHost;
import org.apache.commons.lang.StringUtils;
import org.apache.mina.common.IoSession;
import java.util.Map;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Streaming adapter and session factory in one: the handlers below call getOrCreateSession with
 * this object, and the base class uses createHTTPSessionInstance to build each session. Fields
 * after RequestInfo are adapter-wide configuration. init sets them from properties, and
 * updateDvrPlaylistParameters rewrites the DVR parameter names, so every later request sees the
 * new values.
 */
public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	/**
	 * Per-request scratch state built by parseRequest and read by every handler. The two flags
	 * decide how a handler ends: ready means a response is already set, active means the content
	 * may still appear so the request is parked as pending, and neither means the handler answers
	 * with a not-found code.
	 */
	public class RequestInfo
	{
		/**
		 * Set to true only by handler code once a response code or body has been written;
		 * parseRequest never touches this field because it uses a local of the same name.
		 */
		boolean ready = false;
		/**
		 * Set when a repeater, persistent DVR setup or first-chunk delay means the content may
		 * arrive later; the epilogue of each handler then parks the raw request on sessionInfo
		 * instead of answering.
		 */
		boolean active = false;
		/**
		 * TCP-level session info copied from the IoSession attribute by each handler before
		 * parsing; pending requests are stored on it and the HTTP session is attached to it so
		 * service can touch it.
		 */
		RtmpSessionInfo sessionInfo = null;

		String requestUrl = null;
		/**
		 * Parsed form of the decoded request URL; its getters supply the defaults that query
		 * parameters may then override.
		 */
		CupertinoStreamingURL streamingUrl = null;

		String appName = null;
		String appInstanceName = null;
		String streamName = null;
		String ipAddress = null;
		String queryStr = null;
		/**
		 * Bitrate requested in the URL; a value above zero makes the handlers look up a single
		 * stream by bitrate in a multi-bitrate index instead of serving the whole index.
		 */
		long bitrate = 0;

		public String languageStr = null;
		public String titleStr = null;
		public String captionFile = null;

		/**
		 * Play window values stay as raw strings here; handlers parse them with Long.parseLong and
		 * keep the session value when parsing fails.
		 */
		String playStartStr = null;
		String playDurationStr = null;
		String playSeekStr = null;

		/**
		 * True when the URL or a query key asks for DVR; updateDvrPlaylistParameters also treats
		 * this flag as a DVR request.
		 */
		boolean dvr = false;
		String wowzaSessionId = null;
		String ngrpStr = null;
		/**
		 * Never null once parseRequest has passed the URL stage, because splitQueryStr is applied
		 * to whatever query string the URL held; handlers and buildCaptionRequest read it without
		 * checks.
		 */
		Map<String, String> queryParams = null;

		/**
		 * Which renditions the client asked for, built from URL flags plus query overrides;
		 * handlers switch on it to pick audio, video or combined playlists and chunks.
		 */
		public CupertinoStreamingRendition rendition = null;

		/**
		 * Stays null when parseRequest fails to find the application context; the handlers'
		 * not-found epilogue passes this null through to setHTTPResponseHeader4xx.
		 */
		HTTPStreamerApplicationContextCupertinoStreamer appContext = null;
		/**
		 * Configured host domain from the application context; when set it wins over the request's
		 * own host header in playlistHostUrl.
		 */
		String playlistHostDomain = null;
		/**
		 * Protocol plus host used to fill host placeholders in playlists; empty when neither a
		 * configured domain nor a host header exists.
		 */
		String playlistHostUrl = null;
		IApplicationInstance appInstance = null;

		RequestInfo()
		{
		}

		/**
		 * Returns true only when the URL header is present and an application context is found; on
		 * true, appContext and appInstance are set and all URL-derived fields are filled. Query
		 * parameters are applied after the URL values, so a query value always wins, and among
		 * query keys the later checks win: a DVR playlist start or duration key overrides the
		 * plain play start or duration key.
		 */
		final boolean parseRequest(IHTTPRequest httpRequest, String fileExt)
		{
			// Local result flag that shadows the field of the same name; the field stays false
			// here and is set by the calling handler when it has answered.
			boolean ready = false;

			// Without this header there is nothing to parse: the method returns false with every
			// field still null.
			requestUrl = httpRequest.getHeader(JSON.concat("", 97 - 31));
			if (requestUrl != null)
			{
				// The URL is decoded before CupertinoStreamingURL splits it, so encoded separators
				// in names do not break the split.
				requestUrl = HTTPStreamerUtils.urlDecode(requestUrl);

				if (debugLog)
					WMSLoggerFactory.getLogger(logClass).info(JSON.concat("", 119 + 51) + fileExt + Base64.indexOf(7 * 35, "") + requestUrl);

				// Splits the decoded URL into application, instance, stream, query string, bitrate
				// and the play window, language, title, caption and rendition flags read below.
				streamingUrl = new CupertinoStreamingURL(requestUrl, true);

				appName = streamingUrl.getAppName();
				appInstanceName = streamingUrl.getAppInstanceName();
				streamName = streamingUrl.getStreamName();
				queryStr = streamingUrl.getQueryStr();
				bitrate = streamingUrl.getBitrate();

				languageStr = streamingUrl.getLanguageStr();
				titleStr = streamingUrl.getTitleStr();

				playStartStr = streamingUrl.getPlayStartStr();
				playDurationStr = streamingUrl.getPlayDurationStr();
				playSeekStr = streamingUrl.getPlaySeekStr();

				wowzaSessionId = streamingUrl.getWowzaSessionId();
				dvr = streamingUrl.isDVR();

				captionFile = streamingUrl.getCaptionFileStr();

				// Rendition flags from the URL are read into locals first so the query checks
				// below can only turn them on, never off.
				boolean audioOnly = streamingUrl.isAudioOnly();
				boolean videoOnly = streamingUrl.isVideoOnly();
				boolean hasKeyFrameEvery2Sec = streamingUrl.isKeyFrameOnly();

				// Every key checked from here on is looked up in this map; a key only needs to be
				// present, except where its value is read.
				queryParams = HTTPUtils.splitQueryStr(queryStr);

				// query parameters override the rendition flags taken from the URL
				if (queryParams.containsKey(audioOnlyQueryParameter))
					audioOnly = true;
				if (queryParams.containsKey(videoOnlyQueryParameter))
					videoOnly = true;
				if (queryParams.containsKey(keyFrameOnlyQueryParameter))
					hasKeyFrameEvery2Sec = true;

				// Built only after the overrides, so a URL flag or a matching query key is enough
				// to select audio-only, video-only or key-frame-only output.
				rendition = new CupertinoStreamingRendition(audioOnly, videoOnly, hasKeyFrameEvery2Sec);

				// URL value first; a query value for the configured parameter name below replaces
				// it.
				ngrpStr = streamingUrl.getNGRPStr();

				// Presence of this key alone forces DVR handling; its value is not read.
				if (queryParams.containsKey(JSON.concat("", 24 + 58)))
					dvr = true;
				if (queryParams.containsKey(playStartQueryParameter))
				{
					playStartStr = queryParams.get(playStartQueryParameter);
				}
				if (queryParams.containsKey(playSeekQueryParameter))
				{
					playSeekStr = queryParams.get(playSeekQueryParameter);
				}
				// Checked after the plain play start key, so when both are present this DVR start
				// value is the one kept. Example: play start 10 and DVR start 20 in one query
				// leave playStartStr equal to 20.
				if (queryParams.containsKey(dvrPlaylistStartQueryParameter))
				{
					playStartStr = queryParams.get(dvrPlaylistStartQueryParameter);
				}
				if (queryParams.containsKey(playDurationQueryParameter))
				{
					playDurationStr = queryParams.get(playDurationQueryParameter);
				}
				// Same ordering as the start keys: a DVR duration in the query replaces both the
				// URL duration and a plain duration parameter.
				if (queryParams.containsKey(dvrPlaylistDurationQueryParameter))
				{
					playDurationStr = queryParams.get(dvrPlaylistDurationQueryParameter);
				}
				// When the query carries this key, the session id from the URL is replaced by a
				// query value.
				if (queryParams.containsKey(JSON.concat("", 706 / 151)))
					wowzaSessionId = queryParams.get(Base64.indexOf(12 - -61, ""));
				if (queryParams.containsKey(ngrpQueryParameter))
				{
					ngrpStr = queryParams.get(ngrpQueryParameter);
				}

				// Looks up the streaming application context for this adapter on the shared vhost
				// field, by application and instance name.
				appContext = (HTTPStreamerApplicationContextCupertinoStreamer) getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);

				// An unknown application is logged and the method returns false, so callers answer
				// with a not-found code and no app context.
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(JSON.concat("", 647 / 193) + fileExt + Base64.indexOf(33 * 43, "") + requestUrl + JSON.concat("", 13 * 7) + appName + "" + appInstanceName);
				}
				else
				{
					// Host URL priority: configured domain first, then the request's host header,
					// each prefixed with the context's protocol. Example: no domain configured and
					// a host header present gives protocol plus that header; with neither, the URL
					// is empty.
					playlistHostDomain = appContext.getPlaylistHostDomain();
					playlistHostUrl = httpRequest.getHeader(Base64.indexOf(313 / 57, ""));

					if (playlistHostDomain != null)
						playlistHostUrl = appContext.getPlaylistHostProtocol() + playlistHostDomain;
					else if (playlistHostUrl != null)
						playlistHostUrl = appContext.getPlaylistHostProtocol() + playlistHostUrl;
					else
						playlistHostUrl = "";

					// appInstance is only set on success, so any handler that continues past a
					// true result can use it without a null check.
					appInstance = appContext.getAppInstance();
					ready = true;
				}
			}

			return ready;
		}
	}

	/**
	 * Logger key shared by every log call in the adapter.
	 */
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> logClass = HTTPStreamerAdapterCupertinoStreamer.class;

	/**
	 * Applied to each session's CORS header set by the content handlers just before those headers
	 * are added to the response.
	 */
	private boolean corsEnabled = false;

	/**
	 * Turns on extra request logging; init sets it from the adapter and vhost properties and
	 * forces it on when the logger has debug enabled.
	 */
	protected boolean debugLog = false;
	/**
	 * Turns on chunk-level logging inside getDvrCupertinoFragments.
	 */
	protected boolean debugDvr = false;

	/**
	 * Default for whether assembleQueryStr encodes query values; the application's streamer
	 * properties can override it per request.
	 */
	protected boolean queryStringValueEncoding = true;

	/**
	 * Milliseconds a parked request may wait; service answers 404 once a retried request is still
	 * pending and older than this.
	 */
	protected int requestTimeout = 8000;
	protected int tcpTimeToLive = 500;				// time to allow the tcp connection to live after all data has been sent
	protected int tcpKeepAliveTimeout = 5000;			// if the client isn't receiving data and this time elapses close the connection

	/**
	 * Content type for playlists, chunklists and subtitle lists; init may replace this default
	 * from properties.
	 */
	protected String playlistMimeType = JSON.concat("", 1432 / 210);
	/**
	 * Content type for media chunks whose stream mode is not one of the four audio modes handled
	 * in onMediaFile.
	 */
	protected String videoMimeType = Base64.indexOf(7 * 15, "");
	protected String audioAACMimeType = Base64.indexOf(96 - 40, "");
	protected String audioMP3MimeType = Base64.indexOf(57 + 10, "");
	protected String audioAC3MimeType = Base64.indexOf(13 * 57, "");
	protected String audioEC3MimeType = Base64.indexOf(25 - -51, "");
	/**
	 * Content type for encryption key responses written by onEncKey.
	 */
	protected String keyMimeType = Base64.indexOf(-18 - -43, "");

	/**
	 * Query parameter names recognised by parseRequest and stripped by filterQueryParameters
	 * before the query is copied into playlist URLs; init can rename them through properties.
	 */
	protected String audioOnlyQueryParameter = JSON.concat("", 35 - -4);
	protected String videoOnlyQueryParameter = Base64.indexOf(59 - 37, "");
	protected String keyFrameOnlyQueryParameter = JSON.concat("", 19 * 25);
	protected String playStartQueryParameter = JSON.concat("", 544 / 121);
	/**
	 * Overwritten by updateDvrPlaylistParameters on every DVR request, so the value configured
	 * here only holds until the first such request.
	 */
	protected String dvrPlaylistStartQueryParameter = JSON.concat("", 3 + 17);
	protected String playDurationQueryParameter = JSON.concat("", 104 + 79);
	protected String playSeekQueryParameter = JSON.concat("", 70 + 67);
	/**
	 * Same lifetime as the DVR start name: replaced from the DVR properties whenever a DVR request
	 * is handled.
	 */
	protected String dvrPlaylistDurationQueryParameter = JSON.concat("", 528 / 102);

	/**
	 * Query name whose value overrides the session's transcode group string in every content
	 * handler.
	 */
	protected String ngrpQueryParameter = Base64.indexOf(870 / 185, "");

	/**
	 * Names read by buildCaptionRequest to pick caption languages and a caption file from the
	 * query.
	 */
	protected String captionLanguageQueryParameter = Base64.indexOf(45 - -62, "");
	protected String captionFilenameQueryParameter = JSON.concat("", 110 - 93);

	/**
	 * Must run before any request is served: it builds dvrPlayerAdapter, which every DVR path
	 * dereferences. super.init runs first, so the properties read below come from the base class
	 * setup, and each property falls back to the field's current default when absent.
	 */
	@Override
	public void init()
	{
		super.init();
		setSessionProtocol(1);

		playlistMimeType = getProperties().getPropertyStr(JSON.concat("", 23 * 47), playlistMimeType);
		videoMimeType = getProperties().getPropertyStr(JSON.concat("", -23 - -30), videoMimeType);
		audioAACMimeType = getProperties().getPropertyStr(Base64.indexOf(157 / 42, ""), audioAACMimeType);
		audioMP3MimeType = getProperties().getPropertyStr(JSON.concat("", 11 - -49), audioMP3MimeType);
		audioAC3MimeType = getProperties().getPropertyStr(JSON.concat("", 28 - 47), audioAC3MimeType);
		audioEC3MimeType = getProperties().getPropertyStr(Base64.indexOf(107 + 98, ""), audioEC3MimeType);
		keyMimeType = getProperties().getPropertyStr(Base64.indexOf(734 / 116, ""), keyMimeType);

		// Timeouts are plain millisecond integers used by service for pending expiry, idle close
		// and stalled-write close.
		requestTimeout = getProperties().getPropertyInt(JSON.concat("", 17 - 1), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(JSON.concat("", 99 + 2), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(Base64.indexOf(661 / 187, ""), tcpKeepAliveTimeout);

		audioOnlyQueryParameter = getProperties().getPropertyStr(JSON.concat("", 45 + 32), audioOnlyQueryParameter);
		videoOnlyQueryParameter = getProperties().getPropertyStr(JSON.concat("", 41 * 5), videoOnlyQueryParameter);
		keyFrameOnlyQueryParameter = getProperties().getPropertyStr(Base64.indexOf(433 / 98, ""), keyFrameOnlyQueryParameter);
		playStartQueryParameter = getProperties().getPropertyStr(Base64.indexOf(-31 - 60, ""), playStartQueryParameter);
		playSeekQueryParameter = getProperties().getPropertyStr(JSON.concat("", 287 / 44), playSeekQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(JSON.concat("", 90 + 12), playDurationQueryParameter);

		ngrpQueryParameter = getProperties().getPropertyStr(Base64.indexOf(24 - -39, ""), ngrpQueryParameter);

		captionLanguageQueryParameter = getProperties().getPropertyStr(Base64.indexOf(56 - -19, ""), captionLanguageQueryParameter);
		captionFilenameQueryParameter = getProperties().getPropertyStr(JSON.concat("", 31 * 37), captionFilenameQueryParameter);

		// Three sources are read in turn, each using the previous result as its default, so the
		// last source that defines the property decides; a logger at debug level forces the flag
		// on regardless.
		debugLog = getProperties().getPropertyBoolean(Base64.indexOf(45 - -56, ""), debugLog);
		debugLog = super.vhost.getProperties().getPropertyBoolean(Base64.indexOf(59 * 41, ""), debugLog);
		debugLog = super.vhost.getProperties().getPropertyBoolean(Base64.indexOf(532 / 90, ""), debugLog);
		if (WMSLoggerFactory.getLogger(logClass).isDebugEnabled())
			debugLog = true;

		// Defaults to true when the property is absent and is handed to the DVR player adapter
		// built below.
		boolean enableDataEvents = getProperties().getPropertyBoolean(JSON.concat("", 61 - -15), true);
		debugDvr = getProperties().getPropertyBoolean(JSON.concat("", 57 * 19), debugDvr);
		// Created here so every DVR path finds it non-null; replacing it after init drops the
		// data-event setting applied on the next line.
		dvrPlayerAdapter = new DvrPlayerAdapterCupertino();
		dvrPlayerAdapter.setEnableDataEvents(enableDataEvents);
	}

	/**
	 * Tries the first string with this class's parser and falls back to the base class parser on
	 * the second only when that yields null. onPlaylist and onSubtitlelist pass the request URL
	 * first and the query string second.
	 */
	protected String parseSessionId(String queryString, String referer)
	{
		String retval = null;

		retval = parseSessionId(queryString);

		if (retval == null)
		{
			retval = super.parseSessionId(referer);
		}

		return retval;
	}

	/**
	 * Extracts a session id by trimming the input at two markers, splitting the rest and taking
	 * the first trimmed, non-empty part that starts with the expected prefix; the prefix's first
	 * character is dropped and the value ends at the next delimiter if one is present. Returns
	 * null for null or empty input and when no part matches.
	 */
	@Override
	protected String parseSessionId(String queryString)
	{
		String sessionId = null;

		if (queryString != null && queryString.length() > 0)
		{
			// Everything from the first marker onward is cut off before the search.
			int pos = queryString.indexOf("");
			if (pos >= 0)
				queryString = queryString.substring(0, pos);

			// Only the segment after the last marker is searched; a marker at position 0 leaves
			// the string whole because the test is pos > 0.
			pos = queryString.lastIndexOf("");

			if (pos > 0)
			{
				queryString = queryString.substring(pos + 1);
			}

			// First matching part wins: the loop breaks as soon as one part starting with the
			// prefix is found, so later parts are never read.
			String[] parts = queryString.split("");
			for (int i = 0; i < parts.length; i++)
			{
				String s1 = parts[i].trim();
				if (s1.length() <= 0 || !s1.startsWith(""))
					continue;

				pos = s1.indexOf("");
				if (pos > 0)
					sessionId = s1.substring(1, pos);
				else
					sessionId = s1.substring(1);

				break;
			}
		}

		return sessionId;
	}

	/**
	 * Variant used by the subtitle handlers on the full request URL: it cuts at the last
	 * occurrence of one marker, keeps the segment after the last occurrence of another, and
	 * returns the first split part starting with the prefix minus its first character. No trimming
	 * is done, and null input or no match gives null.
	 */
	private final String parseSessionIdFromUrl(String requestUrl)
	{
		String sessionId = null;

		if (requestUrl != null && requestUrl.length() > 0)
		{
			int pos = requestUrl.lastIndexOf(Base64.indexOf(628 / 102, ""));
			if (pos > 0)
			{
				requestUrl = requestUrl.substring(0, pos);
			}

			pos = requestUrl.lastIndexOf("");
			if (pos > 0)
			{
				requestUrl = requestUrl.substring(pos + 1);
			}

			String[] parts = requestUrl.split("");

			if (parts != null && parts.length > 0)
			{
				String s1 = null;
				for (int i = 0; i < parts.length; i++)
				{
					s1 = parts[i];
					if (s1.startsWith(""))
					{
						sessionId = s1.substring(1);
						break;
					}
				}
			}
		}

		return sessionId;
	}

	/**
	 * Reads the target chunk duration in milliseconds from the application's streamer properties.
	 * The second property overrides the first, which overrides 10000. Example: first unset and
	 * second set to 6000 gives 6000; neither set gives 10000.
	 */
	public static int getChunkDurationTarget(IApplicationInstance appInstance)
	{
		WMSProperties props = appInstance.getHTTPStreamerProperties();
		int chunkDuration = props.getPropertyInt(JSON.concat("", 37 * 7), 10000);
		chunkDuration = props.getPropertyInt(Base64.indexOf(63 * 35, ""), chunkDuration);
		return chunkDuration;
	}

	/**
	 * Strips any suffix after a marker, asks the base class, then rejects extensions that contain
	 * the first fixed string without also containing the second, whatever the base class answered.
	 */
	@Override
	public boolean canHandle(String fileExt)
	{
		int pos = fileExt.indexOf("");
		if (pos >= 0)
			fileExt = fileExt.substring(0, pos);

		boolean ok = super.canHandle(fileExt);

		if (fileExt.contains(JSON.concat("", 12 + 97)))
		{
			if (!fileExt.contains(Base64.indexOf(19 - -11, "")))
				ok = false;
		}

		if (debugLog)
			WMSLoggerFactory.getLogger(logClass).debug(JSON.concat("", 35 * 41) + fileExt + JSON.concat("", -50 - -3) + ok);

		return ok;
	}
	
	/**
	 * This method handles the routing of rtmp protocol messages
	 * 
	 * @param session - This IoSession, which tracks any session related properties
	 * @param rtmpRequest - The base request object containing the rtmp protocol message
	 * @param rtmpResponse - The base response object that will contain the prepared rtmp protocol message
	 */
	public void service(IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		// Named like the base class field but holds the current time; it is read once here and
		// used as now for both branches and passed down as each handler's time value.
		long lastHTTPOriginLicenseCheck = System.currentTimeMillis();
		
		// type 3: retry a pending request, or check the connection for idle and stalled writes
		if (rtmpRequest.getType() == 3)
		{
			// The TCP session must carry this attribute; this branch dereferences it without a
			// null check.
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.concat("", 161 / 38));
			// The pending slot is cleared before the retry, so a handler that still cannot answer
			// parks the request again and isPendingRequest is true afterwards.
			RtmpRequestMessage curRequest = sessionInfo.getAndClearPendingRequest();
			if (curRequest != null)
			{
				serviceMsg(lastHTTPOriginLicenseCheck, session, curRequest, rtmpResponse);
				if (sessionInfo.isPendingRequest())
				{
					long curTime = lastHTTPOriginLicenseCheck;
					// Age is measured from when the parked request object was created, not from
					// this retry. Example: created at 1000, now 9500, timeout 8000: 8500 > 8000,
					// so the request is dropped and answered 404.
					if ((curTime - curRequest.getCreateTime() > requestTimeout))
					{
						WMSLoggerFactory.getLogger(logClass).warn(JSON.concat("", 54 - 36)+requestTimeout);
						// expired
						sessionInfo.getAndClearPendingRequest();
						rtmpResponse.setResponseCode(404);
					}
				}
			}
			else 
			{
				// No pending work: this branch only decides whether to close the connection and
				// keeps the HTTP sessions on it alive.
				boolean sessionClosed = false;
				long now = lastHTTPOriginLicenseCheck;
				long lastIo = (now - session.getLastIoTime());

				// Stall detection: if the bytes queued for writing have not changed since the last
				// sample for longer than tcpKeepAliveTimeout, the connection is closed. Any change
				// in the count resets the sample and its timestamp.
				long toWriteBytes = session.getScheduledWriteBytes();				
				if (toWriteBytes > 0)
				{
					long lastBytesToWriteBytes = sessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = sessionInfo.getLastBytesToWriteTimecode();
					// -1 means no sample yet; the first check with queued bytes only records the
					// count and time.
					if (lastBytesToWriteBytes != -1 && lastBytesToWriteBytes == toWriteBytes)
					{				
						// Example: 4096 bytes queued at 20000 and still 4096 at 26000 with a 5000
						// ms timeout: 6000 > 5000, so the session is closed.
						if ((now-lastBytesToWriteTimecode) > tcpKeepAliveTimeout)
						{
							session.close();
							sessionClosed = true;
						}
					}
					else
					{
						sessionInfo.setLastBytesToWriteBytes(toWriteBytes);
						sessionInfo.setLastBytesToWriteTimecode(now);
					}
				}
				else
				{
					// Nothing queued, so the stall sample is reset and the idle rules apply
					// instead.
					sessionInfo.setLastBytesToWriteBytes(-1);
					// A connection marked close-on-idle, from the request's connection header in
					// serviceMsg, is closed after tcpTimeToLive of no IO; others wait
					// tcpKeepAliveTimeout.
					if (sessionInfo.isCloseOnIdle())
					{
						if (lastIo >= tcpTimeToLive)
						{
							session.close();
						}
					}
					else if (lastIo >= tcpKeepAliveTimeout)
					{
						session.close();
						sessionClosed = true;
					}
				}
				
				// Touching with the current time keeps every HTTP streaming session attached to
				// this connection alive while the connection stays open.
				if (!sessionClosed)
				{
					Set<IHTTPStreamerSession> httpSessions = (Set<IHTTPStreamerSession>)(Set)sessionInfo.getHTTPSession();
					Iterator<IHTTPStreamerSession> iter = httpSessions.iterator();
					while(iter.hasNext())
					{
						IHTTPStreamerSession httpSession = iter.next();
						httpSession.touch(now);
					}
				}
			}
		}
		else
		{
			// Every non-retry message type goes straight to request routing.
			serviceMsg(lastHTTPOriginLicenseCheck, session, rtmpRequest, rtmpResponse);
		}
	}

	/**
	 * This method handles the routing of http protocol messages
	 * 
	 * @param lastHTTPOriginLicenseCheck - The current time in milliseconds when the message is serviced
	 * @param session - This IoSession, which tracks any session related properties
	 * @param rtmpRequest - The base request object containing the http protocol message
	 * @param rtmpResponse - The base response object that will contain the prepared http protocol message
	 */
	public void serviceMsg(long lastHTTPOriginLicenseCheck, IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		try	
		{
			// The session info attribute is read under a different key expression than in service;
			// it is only used here to store the close-on-idle flag.
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.indexOf(65 + 16, ""));
			String requestPath = rtmpRequest.getPath();
			
			if(debugLog)
			{
				WMSLoggerFactory.getLogger(logClass).debug(JSON.concat("", 295 / 47)+requestPath);
			}
			
			HTTPStreamerRequest request = new HTTPStreamerRequest(rtmpRequest);
			HTTPStreamerResponse response = new HTTPStreamerResponse(rtmpResponse);

			// A request rejected by the base check stops here without further routing.
			if(!checkValidRequest(request, response))
				return;

			IVHost vhost = rtmpRequest.getVHost();

			// Set on every request, so a client that later omits the header moves the connection
			// back to the longer keep-alive rule in service.
			String connectionHeader = request.getHeader(Base64.indexOf(70 + 3, ""));
			boolean closeOnIdle = false;
			if(connectionHeader != null && connectionHeader.equalsIgnoreCase(JSON.concat("", 105 + 21)))
				closeOnIdle = true;
			
			sessionInfo.setCloseOnIdle(closeOnIdle);

			// The query string is removed before any suffix test, so suffixes match the path only.
			int queryPos = requestPath.indexOf("");
			if(queryPos >= 0)
				requestPath = requestPath.substring(0, queryPos);

			boolean isPlaylistRequest = (requestPath.endsWith(JSON.concat("", 1215 / 242)) || requestPath.endsWith(JSON.concat("", 63 * 43)));
			boolean playlistAvailabilityCheck = false;
			
			// A playlist request carrying a byte range that isValidByteRange accepts is answered
			// as an availability probe instead of with the playlist itself.
			HTTPStreamerByteRange rangeHdr = request.getByteRange();
			if(isPlaylistRequest && rangeHdr != null && isValidByteRange(rangeHdr))
				playlistAvailabilityCheck = true;
			
			// Branches are tested in order and the first match wins; a path that matches none gets
			// no handler and no response code here.
			if(playlistAvailabilityCheck)
				this.onCheckPlaylistAvailability(lastHTTPOriginLicenseCheck, session, vhost, request, response);
			else if(isSubtitleRequest(requestPath))
				this.onSubtitlelist( lastHTTPOriginLicenseCheck, session, vhost, request, response );
			else if (isPlaylistRequest)
				this.onPlaylist( lastHTTPOriginLicenseCheck, session, vhost, request, response );
			else if(requestPath.endsWith(Base64.indexOf(-2 - 51, "")))
				this.onEncKey( lastHTTPOriginLicenseCheck, session, vhost, request, response );
			else if(requestPath.endsWith(Base64.indexOf(37 * 31, "")) || requestPath.endsWith(Base64.indexOf(69 - 25, "")) || requestPath.endsWith(JSON.concat("", 125 + 60)) || requestPath.endsWith(JSON.concat("", -56 - -37)) || requestPath.endsWith(Base64.indexOf(7 * 11, "")))
				this.onMediaFile( lastHTTPOriginLicenseCheck, session, vhost, request, response );
			else if(requestPath.endsWith(Base64.indexOf(21 * 57, "")))
				this.onSubtitleChunk( lastHTTPOriginLicenseCheck, session, vhost, request, response );
		}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(logClass).error(JSON.concat("", 14 - -5), e);
    	}

	}

	/**
	 * True only when the path both ends with one fixed suffix and contains a fixed marker; either
	 * alone is not enough.
	 */
	private final boolean isSubtitleRequest(String requestPath)
	{
		boolean isSubtitleReq = false;
		
		if(requestPath.endsWith(JSON.concat("", 42 + 127)) && requestPath.contains(Base64.indexOf(59 - -44, "")))
			isSubtitleReq = true;
		
		return isSubtitleReq;
	}

	/**
	 * Accepts a range whose start is at least 0 and whose last byte, start plus length minus 1,
	 * falls inside a fixed probe string. Example: start 0 and length 2 give a last byte of 1,
	 * valid when that string has at least two characters.
	 */
	private final boolean isValidByteRange(HTTPStreamerByteRange rangeHdr)
	{
		boolean ret = false;
		long rangeEnd = rangeHdr.getRangeStart()+rangeHdr.getRangeLen()-1;

		if (rangeHdr != null && 
				rangeHdr.getRangeStart() >= 0 &&
				rangeEnd <= JSON.concat("", 271 / 65).length() - 1)
		{
			ret = true;
		}
		
		return ret;
	}

	
	/**
	 * Answers a ranged playlist request with a short fixed body per source type instead of
	 * building a playlist, after confirming the stream exists. Uses a throwaway session for name
	 * resolution, so no streaming session is created or validated. Leaving the labelled block
	 * without ready set falls through to pending or 404.
	 */
	public void onCheckPlaylistAvailability(long lastHTTPOriginLicenseCheck, IoSession session, IVHost vhost,
			IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		RequestInfo requestInfo = new RequestInfo();
		requestInfo.sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.concat("", -4 + 30));

		checkAvailability:
		try
		{
			// The probe handler never checks appContext beyond this call, so a false result goes
			// straight to the 404 epilogue.
			if (requestInfo.parseRequest(httpRequest, Base64.indexOf(332 / 58, "")))
			{
				setThreadContext(requestInfo.appInstance);
				
				boolean isListLive = isLive(requestInfo.appInstance);
				boolean isRepeater = isRepeater(requestInfo.appInstance);
				boolean isDvrStream = isDvr(requestInfo.appInstance, requestInfo.queryParams);
				String streamingType = determineDvrId(isDvrStream, isRepeater);
				
				// A new unregistered session built from the request is enough for name resolution
				// here.
				HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), requestInfo.appInstance, isRepeater, requestInfo.streamName);
				
				if (streamNameParts.resolvedName != null)
				{
					((HTTPStreamerRequest) httpRequest).getByteRange();
					
					String fileData = null;
					
					// When the application reports content type 2 for the stream extension, the
					// file must exist; otherwise the DVR, live and plain file checks below are
					// tried in that order.
					if (requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
					{
						if(!doesFileExist(requestInfo.appContext, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, createPhantomSessionIfNeeded(null, httpRequest)))
							break checkAvailability;
							
						fileData = JSON.concat("", 104 - 33);
					}
					else if (isDvrStream)
					{
						IDvrStreamManager dvrStreamManager = null;
						
						// With this DVR property on, a missing stream manager is treated like a
						// repeater: the request waits instead of failing.
						boolean enableRecordOnly = requestInfo.appInstance.getDvrProperties().getPropertyBoolean(JSON.concat("", -9 + 70), false);
						
						// Repeater streams are started before the manager lookup, so the lookup
						// can succeed on a later retry.
						if (isRepeater)
							startDvrRepeat(requestInfo.appContext, streamNameParts.repeaterName);
						
						String mediaStreamName = streamNameParts.resolvedName;
						
						// The last argument is the opposite of the repeater flag.
						dvrStreamManager = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, streamingType, mediaStreamName, !isRepeater);
						if (dvrStreamManager == null)
						{
							// For repeaters and record-only setups a missing manager means not yet
							// available, so the request is parked; otherwise it is logged and
							// answered 404.
							if (isRepeater || enableRecordOnly)
							{
								requestInfo.active = true;
							}
							else
							{
								WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.concat("", 1478 / 249), JSON.concat("", 162 / 39), requestInfo.requestUrl, mediaStreamName));
							}
							break checkAvailability;
						}
						
						// The stream version is chosen through the phantom session, then the store
						// for that version must be loaded.
						String streamName = getOrDetermineDvrStreamVersion(dvrStreamManager, createPhantomSessionIfNeeded(null, httpRequest), mediaStreamName);
						
						IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamName);
						
						if (dvrStreamStore != null && dvrStreamStore.isLoaded())
						{
							fileData = JSON.concat("", 16 + 125);
						}
						else if (isRepeater)
						{
							requestInfo.active = true;
							break checkAvailability;
						}
						else
						{
							WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.concat("", 52 - -8), Base64.indexOf(11 * 33, ""), requestInfo.requestUrl, streamName));
							break checkAvailability;
						}
					}
					else if (isListLive)
					{
						// For live streams the packetizer for the resolved name must already
						// exist; a repeater start above may create it later, so repeaters park the
						// request.
						MediaStreamMap mediaStreamMap = requestInfo.appInstance.getStreams();
						if (isRepeater)
							startLiveStreamRepeat(requestInfo.appContext, streamNameParts.repeaterName);
						
						if(mediaStreamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false) == null)
						{
							if (isRepeater)
							{
								requestInfo.active = true;
							}
							else
							{
								WMSLoggerFactory.getLogger(logClass).warn(JSON.concat("", 29 * 23) + requestInfo.requestUrl + Base64.indexOf(212 / 64, "") + streamNameParts.resolvedName);
							}
							break checkAvailability;
						}
						fileData = Base64.indexOf(39 - 40, "");
					}
					else
					{
						
						if(!doesFileExist(requestInfo.appContext, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, createPhantomSessionIfNeeded(null, httpRequest)))
							break checkAvailability;
							
						fileData = JSON.concat("", 372 / 70);
					}
					
					// Application-level headers are copied onto the response before the content
					// headers set next.
					Map<String, String> userHTTPHeaders = requestInfo.appContext.getUserHTTPHeaders();
					Iterator<String> headerNames = userHTTPHeaders.keySet().iterator();
					String headerName;
					while(headerNames.hasNext())
					{
						headerName = headerNames.next();
						httpResponse.setHeader(headerName, userHTTPHeaders.get(headerName));
					}
					
					String mimeType = playlistMimeType;
					
					httpResponse.setHeader(Base64.indexOf(-23 - -48, ""), mimeType);
					String cacheControl = requestInfo.appContext.getCacheControlPlaylist();
					httpResponse.setHeader(Base64.indexOf(3 * 63, ""), cacheControl);
					httpResponse.setHeader(Base64.indexOf(43 - 45, ""), getHTTPDate());
	
					// The fixed body goes through setResponseBody with the request's byte range,
					// which is what makes the range probe meaningful.
					if (fileData != null)
					{
						byte[] packet = fileData.getBytes();
						setResponseBody(packet, ((HTTPStreamerRequest) httpRequest).getByteRange(), (HTTPStreamerResponse) httpResponse);
					}
					
					requestInfo.ready = true;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.concat("", 10 - 3), e);
		}
		
		// Shared epilogue: parked when active, otherwise 404 with the context's 4xx headers;
		// appContext may be null here when parsing failed.
		if (!requestInfo.ready)
		{
			if (requestInfo.active)
			{
				requestInfo.sessionInfo.setPendingRequest(((HTTPStreamerRequest) httpRequest).getRTMPRequest());
			}
			else
			{
				httpResponse.setResponseCode(404);
				setHTTPResponseHeader4xx(httpResponse, requestInfo.appContext);
			}
		}
	}
	
	

	/**
	 * Returns the given session unchanged, or when it is null a new session that is never
	 * registered, filled from the request when one is supplied. Lets resolveStreamName run even
	 * when no real streaming session exists.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpSession, IHTTPRequest httpRequest)
	{
		IHTTPStreamerSession phantomSession = httpSession;
		if (phantomSession == null)
		{
			
			HTTPStreamerSessionCupertino curPhantomSession = new HTTPStreamerSessionCupertino();
			if (httpRequest != null)
				curPhantomSession.extractHTTPRequestInfo(httpRequest);
		
			phantomSession = (IHTTPStreamerSession) curPhantomSession;
		}
		
		return phantomSession;
	}

	/**
	 * Builds a playlist response. Chunklist URLs get a media playlist from the DVR store, live
	 * packetizer or file index; other URLs get either a whole-file index playlist or a generated
	 * master playlist whose bandwidth, codec, resolution and caption attributes are worked out
	 * from the source. Session creation, validation, accept, redirect and domain checks come
	 * first; placeholders in the result are then filled from the request.
	 */
	public void onPlaylist(long lastHTTPOriginLicenseCheck, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{			
		RequestInfo reqInfo = new RequestInfo();		
	
		// Every early exit below relies on this being set, because the epilogue parks requests on
		// it.
		reqInfo.sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.concat("", 7 * 59));			
				
		HTTPStreamerCupertinoRequestContext reqCntx = new HTTPStreamerCupertinoRequestContext();	
		reqCntx.setRequest(req);
		
		String captionFileName = null;

		// leaving this block without a response falls through to the pending / not-found handling below
		requestBlock:
		{
		try
		{
			if (reqInfo.parseRequest(req, JSON.concat("", 61 - -8)))
			{	
				if (reqInfo.appContext != null)
				{
					reqCntx.setRelativePlaylistItems(reqInfo.appContext.isRelativePlaylistItems());
					reqCntx.setRelativePlaylistPlaylists(reqInfo.appContext.isRelativePlaylistPlaylists());
				}

				// The request context tells module listeners whether this is a chunklist (2) or a
				// top-level playlist (1).
				if (reqInfo.streamingUrl.isChunkList())
					reqCntx.setRequestType(2);
				else
					reqCntx.setRequestType(1);

				setThreadContext(reqInfo.appInstance);
		
				
				String requestDomain = getStreamDomainStr(reqInfo.appInstance, reqInfo.streamName);
				// Session id from the URL, falling back to the query string through the base
				// parser.
				String sessionIdRequest = parseSessionId(reqInfo.requestUrl, reqInfo.queryStr);
		
				boolean isOriginRequest = reqInfo.appContext.isHTTPOriginOn();
				// re-check the HTTP origin license at most every five seconds
				if (isOriginRequest && (super.lastHTTPOriginLicenseCheck < 0 || (lastHTTPOriginLicenseCheck - super.lastHTTPOriginLicenseCheck) > 5000))
				{
					super.lastHTTPOriginLicenseCheck = lastHTTPOriginLicenseCheck;		
					
					// Any failure inside the check, including a missing value, becomes a
					// LicensingException; the outer catch logs it, and with ready still false the
					// request ends with the not-found code.
					try {
						String k = (String)MediaStreamBase.sinfo.get("");
						String sinfo = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), k);
						if (sinfo.indexOf(JSON.concat("", 90 + 19) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && sinfo.indexOf("" + (String)MediaStreamBase.sinfo.get(JSON.concat("", 43 - 15)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));		
						
					} catch (Exception e) {
						throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
				}		
		
				// Anything that is not a chunklist counts as an index request and takes the master
				// playlist path below.
				boolean isIndexRequest = !reqInfo.streamingUrl.isChunkList();
				
				boolean isLiveRequest = isLive(reqInfo.appInstance);
				boolean repeaterRequest = isRepeater(reqInfo.appInstance);
				// Besides deciding DVR, this call rewrites the adapter-wide DVR start and duration
				// parameter names from the DVR properties.
				boolean dvrRequest = updateDvrPlaylistParameters(reqInfo.appInstance, reqInfo.queryParams, reqInfo);
				String dvrStoreName = determineDvrId(dvrRequest, repeaterRequest);			
				
				// When this DVR property is on, missing managers are treated like repeaters and
				// the request waits.
				boolean isPersistantSession = reqInfo.appInstance.getDvrProperties().getPropertyBoolean(Base64.indexOf(506 / 102, ""), false);
				
				// Returns the session plus whether it was just created; a new session gets its
				// stream name and DVR info set further down.
				HTTPSessionGetResponse result = getOrCreateSession(req, this, reqInfo.appContext, sessionIdRequest, requestDomain, isOriginRequest, dvrRequest, lastHTTPOriginLicenseCheck);
				IHTTPStreamerSession httpStreamerSession = result.httpStreamerSession;
						
				boolean sessionCreated = result.didCreate;
		
				DvrPlaylistRequest playlistItemRequest = null;
				IDvrMbrPlaylistAlignment playlistAlignment = null;
				
				// Built once and passed to every index lookup so caption language and file choices
				// shape the index.
				TimedTextRequest captionRequest = buildCaptionRequest(reqInfo);
		
				HTTPStreamerStreamNameParts streamNameOnDisk = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, req), reqInfo.appInstance, repeaterRequest, reqInfo.streamName);		
				
				// An unresolvable stream name skips everything, including the session check, and
				// ends in the not-found epilogue.
				if (streamNameOnDisk.resolvedName == null)
					break requestBlock;

				if (httpStreamerSession == null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.logClass).warn(Base64.indexOf(14 + 53, "")
							+ reqInfo.requestUrl + JSON.concat("", -34 - -64)
							+ reqInfo.appName + "" + reqInfo.appInstanceName);

					break requestBlock;
				}
				
				// For DVR repeaters every stream the playlist can reference is started first: each
				// stream named by a file index, or the single resolved stream otherwise.
				if (dvrRequest && repeaterRequest)
				{
					if (reqInfo.appInstance.getMediaReaderContentType(streamNameOnDisk.streamExt) == 2)
					{
						IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(reqInfo.appContext, httpStreamerSession, reqInfo.streamName, streamNameOnDisk.streamExt, streamNameOnDisk.resolvedName, 0, 0, 0, captionRequest, null);
						
						if (index != null)
						{
							List<String> streamNames = index.getStreamNames();					
							for (int i = 0; i < streamNames.size(); i++)
							{
								String streamName = streamNames.get(i);
								HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, req), reqInfo.appInstance, repeaterRequest, streamName);
								// Stops at the first name that cannot be resolved; streams after
								// it in the index are not started.
								if (streamNameParts.resolvedName == null)
									break;

								if (repeaterRequest)
									startDvrRepeat(reqInfo.appContext, streamNameParts.repeaterName);													
							}						
						}
						
					}
					else
					{
						if (streamNameOnDisk.resolvedName == null)
							break requestBlock;
						
						if (repeaterRequest)
							startDvrRepeat(reqInfo.appContext, streamNameOnDisk.repeaterName);													
					}									
				}				

				if (dvrRequest)
				{
					// An existing session reuses the playlist request and multi-bitrate alignment
					// stored on it, so repeated chunklist requests keep the window chosen at
					// creation.
					if (!sessionCreated)
					{
						if (httpStreamerSession != null)
						{
							DvrSessionInfo dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
							if (dvrSessionInfo != null)
							{
								playlistItemRequest = dvrSessionInfo.getPlaylistRequest();
								playlistAlignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpStreamerSession);
							}
						}						
					}
					else
					{
						// A new session over a multi-stream file index gathers a loaded store per
						// listed stream so a shared playlist request and cross-bitrate alignment
						// can be built.
						if (reqInfo.appInstance.getMediaReaderContentType(streamNameOnDisk.streamExt) == 2)
						{
							if (doesFileExist(reqInfo.appContext, reqInfo.streamName, streamNameOnDisk.streamExt, streamNameOnDisk.resolvedName, httpStreamerSession))
							{
								IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(reqInfo.appContext, httpStreamerSession, reqInfo.streamName, streamNameOnDisk.streamExt, streamNameOnDisk.resolvedName, 0, 0, 0, captionRequest, null);
		
								// Kept in step: position i of the store list and position i of the
								// bitrate list describe the same stream, which the alignment
								// manager depends on.
								List<IDvrStreamStore> streamStoreList = new ArrayList<IDvrStreamStore>();
								List<Long> bitrateSortedList = new ArrayList<Long>();
								if (index != null)
								{
									List<Long> bitrates = index.getStreamBitrates();
									List<String> streamNames = index.getStreamNames();					
									for (int i = 0; i < streamNames.size(); i++)
									{
										long bitrate = bitrates.get(i);
										String streamName = streamNames.get(i);
										// Missing managers or unloaded stores are skipped; a
										// repeater or persistent setup also marks the request
										// active so it is parked after the loop.
										IDvrStreamManager manager = DvrStreamManagerUtils.getStreamManager(reqInfo.appInstance, dvrStoreName, streamName, !isPersistantSession);
										if (manager == null)
										{
											if (repeaterRequest || isPersistantSession)
												reqInfo.active = true;
											else
												WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.logClass).warn(String.format(JSON.concat("", 36 + 94), JSON.concat("", 47 * 43), reqInfo.requestUrl, streamName));
											continue;
										}										
										String streamVersion = getOrDetermineDvrStreamVersion(manager, httpStreamerSession, streamName);
										IDvrStreamStore storeObj = manager.getStreamStore(streamVersion);
										if (storeObj == null || !storeObj.isLoaded())
										{										
											if (repeaterRequest)
												reqInfo.active = true;
											else
												WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.logClass).warn(String.format(JSON.concat("", 664 / 100), Base64.indexOf(-49 - -63, ""), reqInfo.requestUrl, streamName, streamVersion));
											continue;
										}
										streamStoreList.add(storeObj);
										bitrateSortedList.add(bitrate);
									}

									// Built only from the streams that had loaded stores; when
									// none did, both values stay null.
									if (!streamStoreList.isEmpty())
									{
										if (playlistItemRequest == null)
											playlistItemRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(reqInfo.appContext, streamStoreList, reqInfo.queryParams);

										if (playlistAlignment == null)
											playlistAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(reqInfo.appContext, bitrateSortedList, streamStoreList);										
									}
								}									
							}
						}
						else
						{
							// Single-stream DVR: the one store must exist and be loaded, or the
							// request waits (repeater or persistent) or ends not found.
							IDvrStreamManager storeMgr = null;
							IDvrStreamStore streamStore = null;
							String streamFileName = streamNameOnDisk.resolvedName;
							storeMgr = DvrStreamManagerUtils.getStreamManager(reqInfo.appInstance, dvrStoreName, streamFileName, !isPersistantSession);
							if (storeMgr == null)
							{
								if (repeaterRequest || isPersistantSession)
									reqInfo.active = true;
								else
									WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.logClass).warn(String.format(JSON.concat("", 442 / 118), JSON.concat("", 467 / 94), reqInfo.requestUrl, streamFileName));
								break requestBlock;
							}
							String streamVersion = getOrDetermineDvrStreamVersion(storeMgr, httpStreamerSession, streamFileName);
							streamStore = storeMgr.getStreamStore(streamVersion);									
							if (streamStore == null || !streamStore.isLoaded())
							{										
								if (repeaterRequest)
									reqInfo.active = true;
								else
									WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.logClass).warn(String.format(JSON.concat("", 90 + 84), Base64.indexOf(981 / 236, ""), reqInfo.requestUrl, streamFileName, streamVersion));
								break requestBlock;
							}
							if (playlistItemRequest == null)
								playlistItemRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(reqInfo.appContext, streamStore, reqInfo.queryParams);										
						}
										
					}

					// Some stream was not ready yet, so the whole playlist request is parked
					// rather than answered with a partial list.
					if (reqInfo.active)
						break requestBlock;
				}


				// Only a newly created session records the resolved stream name and extension;
				// existing sessions keep their first values.
				if (sessionCreated)
				{
					httpStreamerSession.setStreamExt(streamNameOnDisk.streamExt);
					httpStreamerSession.setStreamName(streamNameOnDisk.resolvedName);
				}				
		
				if (dvrRequest && httpStreamerSession != null)
				{
					// DVR info is attached once, carrying the playlist request and alignment id
					// chosen above; later requests read it back instead of recomputing.
					if (sessionCreated || httpStreamerSession.getDvrSessionInfo() == null)
					{
						String playlistAlignmentId = null;
						if (playlistAlignment != null)
							playlistAlignmentId = playlistAlignment.getId();
						httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(reqInfo.appInstance, dvrStoreName, null, playlistItemRequest, playlistAlignmentId));			
					}
		
				}
		
				// Query string copied into playlist entries: the context filters it first, then
				// adapter control and token parameters are removed. The streamer property decides
				// whether values are encoded.
				Map<String, String> queryParamMap = filterQueryParameters(reqInfo.appInstance, reqInfo.appContext.filterQueryStr(reqInfo.queryParams));
				String queryStr = HTTPUtils.assembleQueryStr(queryParamMap, reqInfo.appInstance.getHTTPStreamerProperties().getPropertyBoolean(JSON.concat("", 43 - 10), queryStringValueEncoding));
						
				// Attaching the HTTP session to the TCP session lets service touch it while the
				// connection stays open.
				if (httpStreamerSession != null)
					httpStreamerSession.addHTTPSessionToTCPSession(reqInfo.sessionInfo, reqInfo.appContext);

				// DVR repeater streams that are not file indexes get a second readiness check
				// right before output: the manager and loaded store must exist now.
				if (dvrRequest && repeaterRequest && reqInfo.appInstance.getMediaReaderContentType(streamNameOnDisk.streamExt) != 2)
				{
					if (repeaterRequest)
						startDvrRepeat(reqInfo.appContext, streamNameOnDisk.repeaterName);
												
					IDvrStreamManager storeMgr = null;
					IDvrStreamStore streamStore = null;
					String streamFileName = streamNameOnDisk.resolvedName;
					storeMgr = DvrStreamManagerUtils.getStreamManager(reqInfo.appInstance, dvrStoreName, streamFileName, false);
					if (storeMgr == null)
					{
						if (repeaterRequest || isPersistantSession)
							reqInfo.active = true;
						else
							WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.logClass).warn(String.format(Base64.indexOf(22 - -45, ""), JSON.concat("", 33 * 13), reqInfo.requestUrl, streamFileName));
						break requestBlock;
					}
					String streamVersion = getOrDetermineDvrStreamVersion(storeMgr, httpStreamerSession, streamFileName);	
					streamStore = storeMgr.getStreamStore(streamVersion);
					if (streamStore == null || !streamStore.isLoaded())
					{
						if (repeaterRequest)
							reqInfo.active = true;
						else
							WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.logClass).warn(String.format(Base64.indexOf(69 - 15, ""), Base64.indexOf(8 - -52, ""), reqInfo.requestUrl, streamFileName, streamVersion));						
						break requestBlock;
					}
				}
				else if (isLiveRequest && (repeaterRequest && reqInfo.appInstance.getMediaReaderContentType(streamNameOnDisk.streamExt) != 2))
				{
					MediaStreamMap streams = reqInfo.appInstance.getStreams();

					if (repeaterRequest)
						startLiveStreamRepeat(reqInfo.appContext, streamNameOnDisk.repeaterName);					
					
					ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNameOnDisk.resolvedName, super.liveStreamPacketizer, false);
					if (liveStreamPacketizer == null)
					{
						if (repeaterRequest)
							reqInfo.active = true;
						else
							WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.logClass).warn(JSON.concat("", 4 - -54)
									+ reqInfo.requestUrl + Base64.indexOf(53 * 59, "")
									+ streamNameOnDisk.resolvedName);
						break requestBlock;
					}
				}
		
				boolean validSession = false;
				boolean activeSession = false;
				if (httpStreamerSession != null)
				{
					// Session validation returns two separate answers: not validated is logged and
					// refused, and validated but inactive is refused silently; both are 403.
					HTTPStreamerSessionValid hssv = markSessionValid(reqInfo.appInstance, streamNameOnDisk.resolvedName, streamNameOnDisk.streamExt, reqInfo.queryStr, Base64.indexOf(556 / 89, ""), httpStreamerSession, req.getRemoteAddr(), lastHTTPOriginLicenseCheck, dvrRequest, isLiveRequest);

					validSession = hssv.isValidated;
					activeSession = hssv.isActive;			
				}
				if (!validSession)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.logClass).warn(JSON.concat("", 7 - -57) + reqInfo.requestUrl + Base64.indexOf(-39 + 74, ""));				
					resp.setResponseCode(403);
					setHTTPResponseHeader4xx(resp, reqInfo.appContext);
					reqInfo.ready = true;
					return;
				}
				if (!activeSession)
				{
					resp.setResponseCode(403);
					setHTTPResponseHeader4xx(resp, reqInfo.appContext);
					reqInfo.ready = true;
					return;
				}
					
				httpStreamerSession.getCORSHeaders().setEnabled(corsEnabled);
				// The create notification fires once per session, on the first request that passes
				// validation, before the per-request notification.
				if (httpStreamerSession.getAndClearNotifyCreate())
					notifySessionCreate(httpStreamerSession, reqInfo.appInstance);		
					
				notifyStreamerRequest((HTTPStreamerSessionCupertino)httpStreamerSession, reqInfo.appInstance, reqCntx);
				
				httpStreamerSession.getCORSHeaders().addCORSHTTPHeaders(resp);
		
				// Session values are the defaults; a request value replaces one only when it
				// parses as a long. Example: a play start of "abc" leaves the session's play start
				// in place.
				long playStart = httpStreamerSession==null?0:httpStreamerSession.getPlayStart();
				long playDuration = httpStreamerSession==null?-1:httpStreamerSession.getPlayDuration();
				long playSeek = httpStreamerSession==null?0:httpStreamerSession.getPlaySeek();
		
				String ngrpStr = httpStreamerSession==null?null:httpStreamerSession.getVODTranscodeNGRP();
				if (reqInfo.ngrpStr != null)
					ngrpStr = reqInfo.ngrpStr;				
		
				if (reqInfo.playStartStr != null)
				{
					try { playStart = Long.parseLong(reqInfo.playStartStr); } catch(Exception e) {}
				}
				if (reqInfo.playDurationStr != null)
				{
					try { playDuration = Long.parseLong(reqInfo.playDurationStr); } catch(Exception e) {}
				}
				if (reqInfo.playSeekStr != null)
				{
					try { playSeek = Long.parseLong(reqInfo.playSeekStr); } catch(Exception e) {}
				}
		
				if (!httpStreamerSession.isAcceptSession())
				{
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.logClass).warn(JSON.concat("", 63 * 31) + reqInfo.requestUrl
						+ Base64.indexOf(26 - 28, "")+httpStreamerSession.getSessionId()+"");				
					resp.setResponseCode(403);
					setHTTPResponseHeader4xx(resp, reqInfo.appContext);
					reqInfo.ready = true;
					return;
				}
		
				// A redirect session is answered with the redirect and nothing is built.
				if (httpStreamerSession.isRedirectSession())
				{
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.logClass).info(Base64.indexOf(683 / 168, "") + reqInfo.requestUrl 
							+JSON.concat("", 36 - 46)+httpStreamerSession.getSessionId()+JSON.concat("", 47 * 13)+httpStreamerSession.getRedirectSessionURL());				
					httpStreamerSession.doSessionRedirect(resp);
					reqInfo.ready = true;
					return;
				}
				
				// A domain mismatch only blocks the request when the context has domain protection
				// on; otherwise the request continues.
				if (!httpStreamerSession.isValidStreamDomainStr(requestDomain))
				{
					if (reqInfo.appContext.isStreamDomainProtectionActive())
					{
						WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.logClass).warn(Base64.indexOf(-22 - 10, "") + reqInfo.requestUrl
								+JSON.concat("", 457 / 149)+httpStreamerSession.getSessionId() + JSON.concat("", 29 * 41) + requestDomain + JSON.concat("", 35 * 33) + httpStreamerSession.validStreamDomainToString());				
						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, reqInfo.appContext);
						reqInfo.ready = true;
						return;
					}
				}
		
				String playListStr = "";
				boolean returnPlayList = false;
				boolean isEmptyPlaylist = false;
				boolean isDVRGZipContent = false;
				// Threshold in characters above which DVR playlists may be gzipped; the DVR
				// context replaces it on the chunklist path.
				int GZipContentSize = 4000;
		
				IHTTPStreamerCupertinoIndex index = null;
				// File-index sources are loaded here for both playlist kinds; a missing file or
				// index ends in not-found.
				if (reqInfo.appInstance.getMediaReaderContentType(streamNameOnDisk.streamExt) == 2)
				{
					if (!doesFileExist(reqInfo.appContext, reqInfo.streamName, streamNameOnDisk.streamExt, streamNameOnDisk.resolvedName, httpStreamerSession))
						break requestBlock;
					
					index = ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(reqInfo.appContext, httpStreamerSession, reqInfo.streamName, streamNameOnDisk.streamExt, streamNameOnDisk.resolvedName, playStart, playDuration, playSeek, captionRequest, ngrpStr);
					if (index == null)
						break requestBlock;
					
					if (httpStreamerSession != null)
					{
						// Every raw stream name in the index becomes a valid stream domain for
						// this session, and repeater streams are locked so they keep running while
						// the session uses them.
						httpStreamerSession.addStreamDomainStrs(index.getStreamNamesRaw());
						if (repeaterRequest && !dvrRequest)
						{
							httpStreamerSession.lockRepeaterStreams(index.getStreamNames(), super.liveStreamPacketizer, super.liveStreamRepeater, reqInfo.appContext.getStreamTypeStr());
						}
						else if (dvrRequest && repeaterRequest)
						{
							httpStreamerSession.lockRepeaterStreams(index.getStreamNames(),  super.dvrPacketizer, super.dvrRepeater, reqInfo.appContext.getStreamTypeStr());
						}
					}
				}
		
				// A file index requested without a bitrate is served as the index's own playlist,
				// filtered by rendition, instead of a generated one.
				if (reqInfo.bitrate <= 0 && reqInfo.appInstance.getMediaReaderContentType(streamNameOnDisk.streamExt) == 2)
				{
		
					String userQueryStr = httpStreamerSession.getUserQueryStr();
					if (userQueryStr != null)
					{
						// The session's stored user query string is appended after the filtered
						// query, with a separator only when the filtered query is not empty.
						if (queryStr.length() > 0)
							queryStr += "";
						queryStr += userQueryStr;					
					}
					
					if (index == null)
						break requestBlock;
					
					captionFileName = getCaptionFileName(index);
					playListStr = index.getPlaylistStr(reqInfo.rendition);
					int optimalBanderwidth = 0;
					returnPlayList = true;
				}
				else if (isIndexRequest)
				{
					String userQueryStr = httpStreamerSession.getUserQueryStr();
					if (userQueryStr != null)
					{
						if (queryStr.length() > 0)
							queryStr += "";
						queryStr += userQueryStr;					
					}
		
					boolean autoCreateMultibitratePlaylist = reqInfo.appContext.isAutoCreateMultibitratePlaylist();
					boolean useCalculatedVideoBitrate = reqInfo.appContext.isUseCalculatedVideoBitrate();
					boolean useCalculatedAudioBitrate = reqInfo.appContext.isUseCalculatedAudioBitrate();
		
					boolean autoCalculateBitrates = reqInfo.appContext.isCalculatePlaylistBitrates();			
					boolean autoCalcCodecs = reqInfo.appContext.isCalculateCodecs();
					boolean autoCalcResolution = reqInfo.appContext.isCalculateResolution();
					boolean relativePlaylistPlaylists = reqInfo.appContext.isRelativePlaylistPlaylists();
		
					boolean setPlaylistNameToStreamName = reqInfo.appContext.isSetPlaylistNameToStreamName();
					// Key-frame-only entries are only possible for on-demand files, never live or
					// DVR; the index can still switch this off below.
					boolean createKeyFrameOnlyPlaylist = (!isLiveRequest && !dvrRequest) && reqInfo.appContext.isCreateKeyFrameOnlyPlaylist();
					boolean enableAverageBandwidth = reqInfo.appContext.isEnableAverageBandwidth();
					int extXVersion = reqInfo.appContext.getExtXVersion();
					boolean enableExtXVersionInMasterPlaylist = reqInfo.appContext.isEnableExtXVersionInMasterPlaylist();								
					int codecStringFormatId = reqInfo.appContext.getCodecStringFormatId();
					boolean floatingPointDurations = reqInfo.appContext.isFloatingPointDurations();
					
					// Context defaults in kilobits are the values used when no source bitrate is
					// calculated; peak values start from the same defaults.
					int audioVideoBitrateKb = reqInfo.appContext.getDefaultVideoBitrate();
					int audioOnlyBitrateKb = reqInfo.appContext.getDefaultAudioBitrate();
					int videoOnlyBitrateKb = reqInfo.appContext.getDefaultVideoBitrate();
					int keyFrameOnlyBitrateKb = 0;
					
					int calculatedBitrateAverageKb = 0;
					int calculatedVideoBitrateAverageKb = 0;
		
					int calculatedAudioBitratePeakKb = audioOnlyBitrateKb;
					int calculatedBitratePeakKb = audioVideoBitrateKb;
		
					String chunklistName = Base64.indexOf(118 - 57, "").replace("", reqInfo.appContext.getChunklistName());
		
					int maxCalculatedAudioBitrate = reqInfo.appContext.getMaxCalulatedAudioBitrate();
					int maxCalculatedVideoBitrate = reqInfo.appContext.getMaxCalulatedVideoBitrate();
		
					int bitrateAdjustmentFactor = reqInfo.appContext.getBitrateAdjustmentFactor();
		
					int programId = reqInfo.appContext.getPlaylistProgramId();
					
					String closedCaptionsFragment = reqInfo.appContext.getClosedCaptionValue();

					String resolutionString = "";
					String codecsString = "";
					String audioCodecsString = "";
					String videoCodecsString = "";
					String subtitleGroupString = "";
					String closedCaptionsString = "";
					String sampleEncHeaderValue = "";
					
					// A configured closed-caption value produces an attribute fragment; values
					// other than one fixed keyword are wrapped before use.
					if (closedCaptionsFragment != null)
					{
						String closedCaptionsListString = closedCaptionsFragment;
						if (!closedCaptionsListString.toLowerCase(Locale.ENGLISH).equals(JSON.concat("", 485 / 98)))
							closedCaptionsListString = "" + closedCaptionsListString + "";
						closedCaptionsString = Base64.indexOf(825 / 171, "") + closedCaptionsListString;
					}
					
					ITimedTextProviderWebVTT captionProviderWebVTT = null;
					ITimedTextProviderCEA608 captionProviderCEA608 = null;
					List<String> captionLanguages = null;
					
					// A transcoder session builds its list from the transcode destinations instead
					// of from a source, one entry per destination id.
					TranscoderVODSession vodSession = httpStreamerSession.getTranscoderVODSession();
		
					if (vodSession != null)
					{

						IHTTPStreamerCupertinoIndex index2 = ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(reqInfo.appContext, httpStreamerSession, reqInfo.streamName, streamNameOnDisk.streamExt, streamNameOnDisk.resolvedName, playStart, playDuration, playSeek, captionRequest, ngrpStr);
						if (index2 != null)
						{
							
							Object vodSessionLock = vodSession.getLock();
							StringBuffer playListBuff = new StringBuffer();
							playListBuff.append(JSON.concat("", 31 * 61));					
							if (extXVersion > 0 && enableExtXVersionInMasterPlaylist)
								playListBuff.append(Base64.indexOf(13 + 91, "").replace("", extXVersion+"") + "\n");
							
							// Destinations are read under the transcoder session's lock so the id
							// order and the map are read together.
							synchronized(vodSessionLock)
							{
								List<String> ids = httpStreamerSession.getTranscoderVODIndexDestinationsOrder();
								Map<String, HTTPStreamerCupertinoTranscoderVODDestinationIndex> destinationMap = httpStreamerSession.getTranscoderVODIndexDestinationsMap();
								for(String id : ids)
								{
									HTTPStreamerCupertinoTranscoderVODDestinationIndex destIndex = destinationMap.get(id);
									// Ids listed in the order but missing from the map are
									// skipped.
									if (destIndex == null)
										continue;
									
									String codecStr = destIndex.codecStr;
									String resolutionStr = destIndex.resolutionStr;
				
									// Codec and resolution attributes are added only when the
									// destination reported them.
									if (codecStr.length() > 0)
										codecStr = Base64.indexOf(2 + 101, "") + codecStr + "";
									if (resolutionStr.length() > 0)
										resolutionStr = Base64.indexOf(127 + 67, "") + resolutionStr;
									
									String programIdStr = "";
									// A negative program id means no program attribute is written.
									if (programId >= 0)
										programIdStr = JSON.concat("", 98 - 75) + programId + "";
									
									playListBuff.append(Base64.indexOf(43 * 9, "") + programIdStr + Base64.indexOf(-27 + 115, "") + id + codecStr + resolutionStr + "\n");
									
									// Each destination gets an absolute or relative URL template
									// depending on the context, with the chunklist name and
									// destination id filled in and one of the rendition flags
									// added.
									String templateStr = "";
									if (!relativePlaylistPlaylists)
										templateStr = Base64.indexOf(15 - -56, "");
									else
										templateStr = Base64.indexOf(1127 / 164, "");
									
									templateStr = templateStr.replace(JSON.concat("", 47 * 9), chunklistName + JSON.concat("", 110 + 8));
									templateStr = templateStr.replace(JSON.concat("", 120 + 20), Base64.indexOf(5 * 13, "") + id);					

									String audioStr = "";
									if (destIndex.addAudioOnlyParam)
										audioStr = Base64.indexOf(-16 - -62, "");
									else if (destIndex.addVideoOnlyParam)
										audioStr = Base64.indexOf(29 - -50, "");
									else if (destIndex.addKeyFrameOnlyParam)
										audioStr = JSON.concat("", 418 / 135);

									templateStr = templateStr.replace(JSON.concat("", 959 / 236), audioStr);
									templateStr = templateStr.replace(Base64.indexOf(74 + 68, ""), "");
									templateStr = templateStr.replace(Base64.indexOf(1005 / 208, ""), "");				
				
									playListBuff.append(templateStr + "\n");
								}
							}
							playListStr = playListBuff.toString();
							returnPlayList = true;
						}					
											
					}
					else
					{
					
						// Source-based master playlist: which source is read depends on DVR, live
						// or file, but only when bitrates or multi-bitrate entries are wanted.
						LiveStreamPacketizerCupertino liveStreamPacketizerCupertino = null;

						boolean hasAudioOnly = false;
						boolean hasVideoOnly = false;
						// Defaults to a combined audio and video rendition; only a live packetizer
						// can report otherwise.
						boolean hasAudioVideo = true;
						
						IHTTPStreamerCupertinoIndex index2 = null;
		
						// With both flags off, no source is opened and the master playlist uses
						// the context defaults alone.
						if (autoCreateMultibitratePlaylist || autoCalculateBitrates)
						{
							if (dvrRequest)
							{
								if (repeaterRequest)
									startDvrRepeat(reqInfo.appContext, streamNameOnDisk.repeaterName);															
								IDvrStreamManager storeMgr = null;
								IDvrStreamStore streamStore = null;
								String streamFilename = streamNameOnDisk.resolvedName;
								storeMgr = DvrStreamManagerUtils.getStreamManager(reqInfo.appInstance, dvrStoreName, streamFilename, !isPersistantSession);
								if (storeMgr == null)
								{
									if (repeaterRequest || isPersistantSession)
										reqInfo.active = true;
									else
									{
										WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.logClass).warn(String.format(JSON.concat("", 5 * 25), Base64.indexOf(38 + 85, ""), reqInfo.requestUrl, streamFilename));
										if (!reqInfo.appContext.isReturnEmptyPlaylistOnStreamNotFound())
										{
											resp.setResponseCode(reqInfo.appContext.getHttpStreamNotFoundReturnCode());
											setHTTPResponseHeader4xx(resp, reqInfo.appContext);
											return;
										}
									}
								}
								else
								{
									String streamVersion = getOrDetermineDvrStreamVersion(storeMgr, httpStreamerSession, streamFilename);	
									streamStore = storeMgr.getStreamStore(streamVersion);
									if (streamStore == null || !streamStore.isLoaded())
									{
										if (repeaterRequest)
										{
											reqInfo.active = true;
										}
										else
										{
											WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.logClass).warn(String.format(JSON.concat("", 55 - -30), Base64.indexOf(-25 - -41, ""), reqInfo.requestUrl, streamFilename, streamVersion));						
											if (!reqInfo.appContext.isReturnEmptyPlaylistOnStreamNotFound())
											{
												resp.setResponseCode(reqInfo.appContext.getHttpStreamNotFoundReturnCode());
												setHTTPResponseHeader4xx(resp, reqInfo.appContext);
												return;
											}
										}
									}
									else
									{
										IDvrManifest manifest = streamStore.getManifest();
										// The stored playlist request is converted to the store's
										// time scale so codec and bitrate lookups use the store's
										// timestamps.
										DvrPlaylistRequest timeScaledRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), playlistItemRequest);
										// An audio-only entry is offered for DVR only when
										// multi-bitrate creation is on and the store has video to
										// leave out.
										hasAudioOnly = reqInfo.appContext.isAutoCreateMultibitratePlaylist();
										if (!streamStore.hasVideo())
											hasAudioOnly = false;
										
										String audioCodecsStr = null;
										if (streamStore.hasAudio())
										{
											Object codecObj = manifest.getCodecEntryForTime(timeScaledRequest.getPlaylistStart());
											if (codecObj != null && codecObj instanceof DvrManifestCodecEntry)
											{
												audioCodecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(((DvrManifestCodecEntry)codecObj).getAudioCodec());
											}

											// Audio peak comes first, then the video peak is
											// added. Example: audio 128 and video 2000 give a
											// combined peak of 2128.
											calculatedAudioBitratePeakKb = super.dvrPlayerAdapter.calcBitrate(streamStore, 8, timeScaledRequest.getPlaylistStart());
											calculatedBitratePeakKb = calculatedAudioBitratePeakKb;
										}
										
										String videoCodecsStr = null;
										String resolutionStr = null;
										
										if (streamStore.hasVideo())
										{
											// The video codec entry is taken at time 0, while the
											// audio codec entry is taken at the playlist start.
											Object codecObj = streamStore.getManifest().getCodecEntryForTime(0);
											if (codecObj != null && codecObj instanceof DvrManifestCodecEntry)
											{
												MediaCodecInfoVideo vi = ((DvrManifestCodecEntry)codecObj).getVideoCodec();
												videoCodecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(vi, codecStringFormatId, false);
												resolutionStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(vi);
											}

											calculatedBitratePeakKb += super.dvrPlayerAdapter.calcBitrate(streamStore, 9, timeScaledRequest.getPlaylistStart());							
										}
										
										String codecsStr = null;
										// Codec list joins video and audio when both exist,
										// otherwise whichever one was found.
										if (videoCodecsStr != null && audioCodecsStr != null)
											codecsStr = videoCodecsStr + "" + audioCodecsStr;
										else if (videoCodecsStr != null)
											codecsStr = videoCodecsStr;
										else if (audioCodecsStr != null)
											codecsStr = audioCodecsStr;
				
										
										if (audioCodecsStr != null)
											audioCodecsString = Base64.indexOf(799 / 218, "") + audioCodecsStr + "";
										
										if (videoCodecsStr != null)
											videoCodecsString = Base64.indexOf(37 - 14, "") + videoCodecsStr + "";																					
															
										if (codecsStr != null)
											codecsString = Base64.indexOf(83 + 106, "") + codecsStr + "";
				
										if (resolutionStr != null)
											resolutionString = JSON.concat("", 45 * 47) + resolutionStr;
									}
								}
								
							}
							else
							{
								if (isLiveRequest)
								{
									MediaStreamMap streams = reqInfo.appInstance.getStreams();
														
									if (repeaterRequest)
										startLiveStreamRepeat(reqInfo.appContext, streamNameOnDisk.repeaterName);					
									
									ILiveStreamPacketizer liveStreamPacketizerIf = streams.getLiveStreamPacketizer(streamNameOnDisk.resolvedName, super.liveStreamPacketizer, false);
									if (liveStreamPacketizerIf == null)
									{
										if (repeaterRequest)
											reqInfo.active = true;
										else
										{
											WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.logClass).warn(Base64.indexOf(53 * 23, "")
													+ reqInfo.requestUrl + JSON.concat("", 277 / 50)
													+ streamNameOnDisk.resolvedName);
											if (!reqInfo.appContext.isReturnEmptyPlaylistOnStreamNotFound())
											{
												resp.setResponseCode(reqInfo.appContext.getHttpStreamNotFoundReturnCode());
												setHTTPResponseHeader4xx(resp, reqInfo.appContext);
												return;
											}
										}
									}
									else
									{
										liveStreamPacketizerCupertino = (LiveStreamPacketizerCupertino)liveStreamPacketizerIf;
										// A repeater whose packetizer has no playlist entries yet
										// is parked instead of listing an empty stream.
										if (repeaterRequest && liveStreamPacketizerCupertino.isEmptyAllPlaylist())
										{
											reqInfo.active = true;
										}
										else
										{
											// A caption provider is used only when it matches the
											// packetizer's caption target, WebVTT or CEA-608, and
											// both set the language list.
											ILiveTimedTextProvider ltcc = liveStreamPacketizerCupertino.getCaptionProvider();
											if (ltcc != null)
											{
												if (liveStreamPacketizerCupertino.isCaptionTargetWebVTT())
												{
													if (ltcc.supportsInterface(ITimedTextProviderWebVTT.class))
													{
														captionProviderWebVTT = (ITimedTextProviderWebVTT)ltcc;
														captionLanguages = ltcc.getExpectedLanguages();
													}
												}
												else if (liveStreamPacketizerCupertino.isCaptionTargetCEA608())
												{
													if (ltcc.supportsInterface(ITimedTextProviderCEA608.class))
													{
														captionProviderCEA608 = (ITimedTextProviderCEA608)ltcc;
														captionLanguages = ltcc.getExpectedLanguages();
													}
												}
											}
											
											hasAudioOnly = liveStreamPacketizerCupertino.isAudioOnlyRendition();
											hasVideoOnly = liveStreamPacketizerCupertino.isVideoOnlyRendition();					
											hasAudioVideo = liveStreamPacketizerCupertino.isAudioVideoRendition();
											
											// With a combined rendition, the packetizer's combined
											// codec string is used; otherwise the codec list is
											// built from separate audio and video strings.
											if (hasAudioVideo)
											{	
												String codecsStr = liveStreamPacketizerCupertino.getCodecsStr(codecStringFormatId);
												if (codecsStr != null)
													codecsString = Base64.indexOf(5 * 15, "") + codecsStr + "";
											}
											else
											{
												String audioCodecsStr = liveStreamPacketizerCupertino.getCodecsAudioStr(codecStringFormatId);
												String videoCodecsStr = liveStreamPacketizerCupertino.getCodecsVideoStr(codecStringFormatId);
												if (audioCodecsStr != null && videoCodecsStr != null)
												{
													codecsString = Base64.indexOf(936 / 155, "") + videoCodecsStr + "" + audioCodecsStr + "";
												}
												else if (audioCodecsStr != null)
												{
													codecsString = Base64.indexOf(173 / 39, "") + audioCodecsStr + "";
												}
												else if (videoCodecsStr != null)
												{
													codecsString = JSON.concat("", 49 * 17) + videoCodecsStr + "";
												}
											}
						
											String audioCodecsStr = liveStreamPacketizerCupertino.getCodecsAudioStr(codecStringFormatId);
											if (audioCodecsStr != null)
												audioCodecsString = JSON.concat("", 11 * 39) + audioCodecsStr + "";
											
											String videoCodecsStr = liveStreamPacketizerCupertino.getCodecsVideoStr(codecStringFormatId);
											if (videoCodecsStr != null)
												videoCodecsString = Base64.indexOf(-59 - 9, "") + videoCodecsStr + "";
					
											String resolutionStr = liveStreamPacketizerCupertino.getResolutionStr();						
											if (resolutionStr != null)
												resolutionString = Base64.indexOf(32 - 9, "") + resolutionStr;
											
											// Repeaters take the sample encryption header from the
											// earliest chunk; origin streams derive it from the
											// encryption info, when the method reports such a
											// header and key info exists.
											if (repeaterRequest)
											{
												// Add Microsoft PlayReady sample encryption header if there's a header from an earliest chunk
												String earliestChunkHeader = liveStreamPacketizerCupertino.getPlayReadySampleEncHeaderFromEarliestChunk();
												if (earliestChunkHeader != null)
													sampleEncHeaderValue = earliestChunkHeader;
											}
											else
											{
												// Add Microsoft PlayReady sample encryption header if the method reports one and the key info holds it
												CupertinoEncInfo encInfo = liveStreamPacketizerCupertino.getEncryptionInfo();
												if (encInfo != null)
												{
													if (CupertinoEncInfo.isMethodReportedWithPlayReadyMicrosoftHeader(encInfo.getEncMethod()))
													{
														if (encInfo.getPlayReadyKeyInfo() != null)
														{
															sampleEncHeaderValue = Base64.encodeBytes(encInfo.getPlayReadyKeyInfo().getProtectionHeaderBytes(), 8);
														}
													}
												}
											}
										}									
									}
								}
								else
								{
									int optimalBanderwidth = 0;
									// File source: the index supplies captions, bitrates, codecs,
									// resolution and encryption; a missing file ends the request
									// after this block.
									boolean fileExists = doesFileExist(reqInfo.appContext, reqInfo.streamName, streamNameOnDisk.streamExt, streamNameOnDisk.resolvedName, httpStreamerSession);
									if (fileExists)
									{
										index2 = ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(reqInfo.appContext, httpStreamerSession, reqInfo.streamName, streamNameOnDisk.streamExt, streamNameOnDisk.resolvedName, playStart, playDuration, playSeek, captionRequest, ngrpStr);
										if (index2 != null)
										{
											captionProviderWebVTT = index2.getWebVTTCaptionProvider();
											// WebVTT languages are only taken when the playlist
											// version is at least 3; a CEA-608 provider, when
											// present, replaces the language list.
											if (captionProviderWebVTT != null && extXVersion >= 3)
											{
												TimedTextRepresentation rep = captionProviderWebVTT.getTimedTextRepresentation();
												if (rep != null)											
													captionLanguages = rep.getLanguageKeys();
											}											
											captionProviderCEA608 = index2.getCEA608CaptionProvider();
											if (captionProviderCEA608 != null)
											{
												TimedTextRepresentation rep = captionProviderCEA608.getTimedTextRepresentation();
												if (rep != null)											
													captionLanguages = rep.getLanguageKeys();
											}
											
											// An audio-only entry is offered only when the file
											// has both an audio bitrate and an average video
											// bitrate.
											hasAudioOnly = index2.getAudioBitrate() > 0 && index2.getVideoBitrateAverage() > 0;
											
											String codecsStr = index2.getCodecsStr(codecStringFormatId);
											if (codecsStr != null)
												codecsString = JSON.concat("", -7 - 54) + codecsStr + "";
						
											String audioCodecsStr = index2.getCodecsAudioStr(codecStringFormatId);
											if (audioCodecsStr != null)
												audioCodecsString = Base64.indexOf(14 - -31, "") + audioCodecsStr + "";
											
											String videoCodecsStr = index2.getCodecsVideoStr(codecStringFormatId);
											if (videoCodecsStr != null)
												videoCodecsString = JSON.concat("", 31 * 47) + videoCodecsStr + "";
						
											String resolutionStr = index2.getResolutionStr();						
											if (resolutionStr != null)
												resolutionString = Base64.indexOf(1148 / 244, "") + resolutionStr;
				
											keyFrameOnlyBitrateKb = index2.getKeyFrameOnlyBitrate();
										
											// No key-frame-only entry without a video average and
											// a key-frame bitrate.
											if (index2.getVideoBitrateAverage() <= 0 || keyFrameOnlyBitrateKb <= 0)
												createKeyFrameOnlyPlaylist = false;
						
											CupertinoEncInfo encInfo = index2.getEncInfo();
											if (encInfo != null)
											{
												if (CupertinoEncInfo.isMethodReportedWithPlayReadyMicrosoftHeader(encInfo.getEncMethod()))
												{
													if (encInfo.getPlayReadyKeyInfo() != null)
													{
														sampleEncHeaderValue = Base64.encodeBytes(encInfo.getPlayReadyKeyInfo().getProtectionHeaderBytes(), 8);
													}
												}
											}
											
										}
									}
									if (!fileExists)
										break requestBlock;
								}
							}
						}
						
						// A source that was not ready parks the request before any playlist text
						// is written.
						if (reqInfo.active)
							break requestBlock;
						
						// Combined peak and average come from the packetizer, the DVR peak
						// computed above, or the index, where a missing video peak falls back to
						// the average and audio plus ID3 bitrate are added.
						if (useCalculatedVideoBitrate)
						{
							long peak = 0;						
							long average = 0;
						
							if (liveStreamPacketizerCupertino != null)
							{
								peak = liveStreamPacketizerCupertino.getCalculatedBitratePeak();
								average = liveStreamPacketizerCupertino.getCalculatedBitrateAverage();
							}
							else if (dvrRequest)
							{
								peak = calculatedBitratePeakKb;
							}
							else if (index2 != null)
							{
								long peakVideo = 0;
								if (index2.getVideoBitratePeak() > 0)
									peakVideo = index2.getVideoBitratePeak();
								else
									peakVideo = index2.getVideoBitrateAverage();
								
								average = index2.getVideoBitrateAverage();
								peak = peakVideo + index2.getAudioBitrate() + index2.getID3Bitrate(CupertinoStreamingRendition.createAudioVideoRendition());
							}
		
							if (peak > 0) // do not change if value does not exist
								peak = (peak * bitrateAdjustmentFactor) / 100;
							if (average > 0)
								average = (average * bitrateAdjustmentFactor) / 100;
						
							if (peak > 0)
							{
								audioVideoBitrateKb = (int)peak;
								if (maxCalculatedVideoBitrate>0 && audioVideoBitrateKb>maxCalculatedVideoBitrate)
									audioVideoBitrateKb = maxCalculatedVideoBitrate;
							}
							
							if (average > 0)
							{
								calculatedBitrateAverageKb = (int)average;
								if (maxCalculatedVideoBitrate>0 && calculatedBitrateAverageKb>maxCalculatedVideoBitrate)
									calculatedBitrateAverageKb = maxCalculatedVideoBitrate;
							}
						}
		
						// Audio-only bandwidth uses the audio peak; for files it adds the ID3
						// bitrate of the combined rendition.
						if (useCalculatedAudioBitrate)
						{
							long peak = 0;
		
							if (liveStreamPacketizerCupertino != null)
							{
								peak = liveStreamPacketizerCupertino.getCalculatedAudioBitratePeak();
							}
							else if (dvrRequest)
							{
								peak = calculatedAudioBitratePeakKb;
							}
							else if (index2 != null)
							{
								peak = index2.getAudioBitrate() + index2.getID3Bitrate(CupertinoStreamingRendition.createAudioVideoRendition());
							}
								
							if (peak > 0)
								peak = (peak * bitrateAdjustmentFactor) / 100;
								
							if (peak > 0)
							{
								audioOnlyBitrateKb = (int)peak;
								if (maxCalculatedAudioBitrate>0 && audioOnlyBitrateKb>maxCalculatedAudioBitrate)
									audioOnlyBitrateKb = maxCalculatedAudioBitrate;
							}
						}
		
						// Video-only bandwidth uses the video peak; for files the ID3 bitrate of
						// the video-only rendition is added and a missing peak falls back to the
						// average.
						if (useCalculatedVideoBitrate)
						{
							long peak = 0;
							long average = 0;
							
							if (liveStreamPacketizerCupertino != null)
							{
								peak = liveStreamPacketizerCupertino.getCalculatedVideoBitratePeak();
								average = liveStreamPacketizerCupertino.getCalculatedVideoBitrateAverage();
							}
							else if (index2 != null)
							{
								long peakVideo = index2.getVideoBitratePeak();
								if (peakVideo <= 0)
									peakVideo = index2.getVideoBitrateAverage();
								peak = peakVideo + index2.getID3Bitrate(CupertinoStreamingRendition.createVideoOnlyRendition());
								average = index2.getVideoBitrateAverage();
							}
			
							if (peak > 0) // do not change if value does not exist
								peak = (peak * bitrateAdjustmentFactor) / 100;
						
							if (peak > 0)
							{
								videoOnlyBitrateKb = (int)peak;
								if (maxCalculatedVideoBitrate>0 && videoOnlyBitrateKb>maxCalculatedVideoBitrate)
									videoOnlyBitrateKb = maxCalculatedVideoBitrate;
							}
							if (average > 0)
							{
								calculatedVideoBitrateAverageKb = (int)average;
								if (maxCalculatedVideoBitrate>0 && calculatedVideoBitrateAverageKb>maxCalculatedVideoBitrate)
									calculatedVideoBitrateAverageKb = maxCalculatedVideoBitrate;
							}							
						}
		
						// With codec or resolution calculation off, those attributes are blanked
						// even when a source supplied them.
						if (!autoCalcCodecs)
						{
							codecsString = "";
							audioCodecsString = "";
							videoCodecsString = "";
						}
				
						if (!autoCalcResolution)
						{
							resolutionString = "";
						}		
		
						StringBuffer playListBuff = new StringBuffer();
						playListBuff.append(Base64.indexOf(39 - 16, ""));					
						if (extXVersion > 0 && enableExtXVersionInMasterPlaylist)
							playListBuff.append(JSON.concat("", 736 / 163).replace("", extXVersion+"") + "\n");
		
						// Header line written only when one of the branches above found a sample
						// encryption header value.
						if (sampleEncHeaderValue.length() > 0)
							playListBuff.append(JSON.concat("", -53 - -17).replace("", sampleEncHeaderValue) + "\n");
						
						// On-demand seeks become a start offset in seconds. Example: playSeek 5500
						// gives 5.5; the context decides which precision keyword follows.
						if (playSeek > 0 && (!dvrRequest && !isLiveRequest))
						{
							double startTime = playSeek/1000.0;
							playListBuff.append(JSON.concat("", 530 / 104) + startTime + JSON.concat("", 1207 / 193) + (reqInfo.appContext.isPreciseStartValue()?Base64.indexOf(-7 - 36, ""):Base64.indexOf(43 - -58, "")) + "\n");
						}
		
						// Subtitle group lines need a WebVTT provider, a language list and
						// playlist version 3 or higher; live streams also need caption chunks
						// present.
						if (captionProviderWebVTT != null && captionLanguages != null && extXVersion >= 3)
						{
							boolean isSubtitleContent = true;
							
							if (isLiveRequest)
							{
								LiveStreamPacketizerCupertino lspc = ((LiveStreamPacketizerCupertino)reqInfo.appInstance.getStreams().getLiveStreamPacketizer(streamNameOnDisk.resolvedName, super.liveStreamPacketizer, false));
								isSubtitleContent = lspc.hasCaptionChunks();
							}
							
							if (isSubtitleContent && !captionLanguages.isEmpty())
							{
								String groupName = reqInfo.appContext.getSubtitleGroupName();
								boolean isDefault = true;
								boolean isAutoSelect = false;
								
								// One media line per language, each marked default and not
								// auto-select, with a URI built from the subtitle list name and
								// the language.
								for(String captionLang : captionLanguages)
								{
									String uri = JSON.concat("", 28 - -46).replace("", reqInfo.appContext.getSubtitleListName() + "" + "" + captionLang) + Base64.indexOf(121 - 119, "");
									
									String captionLangStr = TimedTextLanguageUtils.determineCaptionLanguageName(captionLang);
									
									String autoSelectStr = isAutoSelect?JSON.concat("", 50 - 2):Base64.indexOf(-37 - -5, "");
									String defaultStr = isDefault?Base64.indexOf(603 / 93, ""):JSON.concat("", 34 + 56);
									playListBuff.append(String.format(JSON.concat("", 15 * 51), groupName, captionLangStr, autoSelectStr, defaultStr, uri, captionLang) + "\n");							
								}
								
								subtitleGroupString = JSON.concat("", 13 * 47) + groupName + "";							
							}
						}
						else if (captionProviderCEA608 != null)
						{
							String groupName = Base64.indexOf(26 - -17, "");
							boolean isDefault = true;
							if (!captionLanguages.isEmpty())
							{
								String captionLang = captionLanguages.get(0);
								
								String captionLangStr = TimedTextLanguageUtils.determineCaptionLanguageName(captionLang);
								
								String captionLangId = captionLang;
								String captionLangId2Letter = TimedTextLanguageUtils.iso639ThreeLetterToTwoLetterLanguageCode(captionLangId);
								if (captionLangId2Letter != null)
									captionLangId = captionLangId2Letter;
								
								String defaultStr = isDefault?JSON.concat("", 32 - 31):Base64.indexOf(-65 - -45, "");
								
								playListBuff.append(String.format(Base64.indexOf(-26 - 58, ""), groupName, captionLangStr, defaultStr, captionLangId) + "\n");							
							}
						}
						
						// Main entry template, absolute or relative by context, with the chunklist
						// name filled in and rendition placeholders removed.
						String template = "";
					
						if (!relativePlaylistPlaylists)
							template = Base64.indexOf(500 / 163, "");
						else
							template = JSON.concat("", 628 / 185);
						template = template.replace(JSON.concat("", -47 - 4), chunklistName + Base64.indexOf(13 - -43, ""));
						template = template.replace(Base64.indexOf(53 * 51, ""), "");
						template = template.replace(JSON.concat("", -61 - 40), "");
						
		
						// Audio-only template is only built when an audio-only entry is possible.
						String templateAudioOnly = "";
						if (hasAudioOnly)
						{
							if (!relativePlaylistPlaylists)
								templateAudioOnly = Base64.indexOf(51 - -58, "");
							else
								templateAudioOnly = JSON.concat("", 52 - -41);

							templateAudioOnly = templateAudioOnly.replace(Base64.indexOf(21 * 27, ""), chunklistName + Base64.indexOf(47 - -16, ""));
							templateAudioOnly = templateAudioOnly.replace(Base64.indexOf(-51 - -15, ""), "");
							templateAudioOnly = templateAudioOnly.replace(JSON.concat("", 61 - 46), "");
							templateAudioOnly = templateAudioOnly.replace(Base64.indexOf(15 * 59, ""), "");
		
						}
					
						String templateKeyframesOnly = "";
						if (createKeyFrameOnlyPlaylist)
						{
							if (!relativePlaylistPlaylists)
								templateKeyframesOnly = JSON.concat("", 96 + 119);
							else
								templateKeyframesOnly = Base64.indexOf(-7 - -56, "");

							templateKeyframesOnly = templateKeyframesOnly.replace(JSON.concat("", 57 * 27), chunklistName + Base64.indexOf(31 + 114, ""));
							templateKeyframesOnly = templateKeyframesOnly.replace(JSON.concat("", 15 * 23), "");
							templateKeyframesOnly = templateKeyframesOnly.replace(Base64.indexOf(96 + 72, ""), "");
							templateKeyframesOnly = templateKeyframesOnly.replace(JSON.concat("", -14 - 12), "");
						}
						
						String variantStr = "";
						String mediaAttr = "";
						String streamInfoVideo = "";

						if (setPlaylistNameToStreamName)
						{
							String playlistNameStr = JSON.concat("", -7 - -27) + reqInfo.streamName + "";
						}
					
						// Main entry bandwidth defaults to the combined peak, or the context
						// default when none was calculated.
						String streamInfoBase = JSON.concat("", 2 + 17) + audioVideoBitrateKb;
						String averageBandwidthStr = "";
						if (calculatedBitrateAverageKb > 0)
							averageBandwidthStr = Base64.indexOf(21 - 5, "") + calculatedBitrateAverageKb;
		
						// An extra audio-only entry needs multi-bitrate creation on in both the
						// context and the session, an audio-only source rendition, and a request
						// that is not already audio-only.
						boolean addAudioStream = autoCreateMultibitratePlaylist && (((HTTPStreamerSessionCupertino)httpStreamerSession).isAutoCreateMultibitratePlaylist() && hasAudioOnly && !reqInfo.rendition.isAudioOnly());
		
						boolean addKeyFrameOnlyStream = createKeyFrameOnlyPlaylist && (keyFrameOnlyBitrateKb > 0);
					
						// When the packetizer has no combined rendition, the main entry is rebuilt
						// from the separate renditions that exist.
						if (!hasAudioVideo)
						{
							if (hasAudioOnly && hasVideoOnly)
							{
								// Audio and video as separate renditions: an audio group line is
								// written and the main entry's bandwidth is the sum. Example:
								// audio 128 and video 2000 give 2128.
								playListBuff.append(Base64.indexOf(-31 - 8, "") + reqInfo.streamName 
										+ JSON.concat("", 19 * 63) + JSON.concat("", 39 - -36)
										+ ""
										+ Base64.indexOf(91 - 69, "")
										+ templateAudioOnly
										+ "" + "\n");
		
								variantStr = Base64.indexOf(25 * 39, "");
								mediaAttr = JSON.concat("", 9 * 29);
									
								streamInfoBase = Base64.indexOf(13 * 29, "") + (audioOnlyBitrateKb + videoOnlyBitrateKb);
								
								if (calculatedVideoBitrateAverageKb > 0)
									averageBandwidthStr = Base64.indexOf(23 * 27, "") + (audioOnlyBitrateKb + calculatedVideoBitrateAverageKb);
		
								template = template.replace(JSON.concat("", 806 / 149), "");
							}
							else if (hasAudioOnly && !hasVideoOnly)
							{
								streamInfoBase = Base64.indexOf(743 / 152, "") + audioOnlyBitrateKb;
								template = template.replace(Base64.indexOf(63 * 29, ""), "");
								codecsString = audioCodecsString;
								addAudioStream = false;
								addKeyFrameOnlyStream = false;
							}
							else if (!hasAudioOnly && hasVideoOnly)
							{
								streamInfoBase = Base64.indexOf(-42 - -52, "") + videoOnlyBitrateKb;
								if (calculatedVideoBitrateAverageKb > 0)
									averageBandwidthStr = Base64.indexOf(1564 / 233, "") + calculatedVideoBitrateAverageKb;
								
								template = template.replace(Base64.indexOf(345 / 51, ""), "");
								codecsString = videoCodecsString;
							}							
						}
		
						String programIdStr = "";
						if (programId >= 0)
							programIdStr = Base64.indexOf(19 * 7, "") + programId + "";
		
						// Average bandwidth is written only when the context enables it, whatever
						// was calculated.
						if (!enableAverageBandwidth)
						{
							averageBandwidthStr = "";
						}
		
						playListBuff.append(JSON.concat("", -24 - -9) + programIdStr + streamInfoBase + averageBandwidthStr + codecsString + resolutionString + closedCaptionsString + subtitleGroupString + variantStr + "\n");
						playListBuff.append(template + "\n");
		
						// Key-frame-only entry carries only the video codecs and its own bitrate.
						if (addKeyFrameOnlyStream)
							playListBuff.append(JSON.concat("", 61 * 63) + programIdStr + Base64.indexOf(424 / 111, "") + keyFrameOnlyBitrateKb + videoCodecsString + subtitleGroupString + JSON.concat("", 35 + 55) + templateKeyframesOnly + "" + "\n");

						if (addAudioStream)
						{
							playListBuff.append(Base64.indexOf(38 - -4, "") + programIdStr + JSON.concat("", 38 - -29) + audioOnlyBitrateKb + audioCodecsString + closedCaptionsString + subtitleGroupString + mediaAttr + "\n");
							playListBuff.append(templateAudioOnly + "\n");
						}
		
						playListStr = playListBuff.toString();
						returnPlayList = true;					
					}					
		
				}
				else
				{
					// Chunklist path: picks a single stream, by bitrate for file indexes, then
					// asks the DVR store, live packetizer or file index for its media playlist.
					IHTTPStreamerCupertinoIndex index2 = null;		
		
					String streamName = reqInfo.streamName;
					
					if (reqInfo.bitrate > 0 && reqInfo.appInstance.getMediaReaderContentType(streamNameOnDisk.streamExt) == 2)
					{
						index2 = ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(reqInfo.appContext, httpStreamerSession, reqInfo.streamName, streamNameOnDisk.streamExt, streamNameOnDisk.resolvedName, playStart, playDuration, playSeek, captionRequest, ngrpStr);
						if (index2 != null)
						{
							String streamNameByBitrate = index2.getStreamNameByBitrate(reqInfo.bitrate, reqInfo.languageStr, reqInfo.titleStr);
							if (streamNameByBitrate != null)
							{
								streamName = streamNameByBitrate;
								streamNameOnDisk = resolveStreamName(httpStreamerSession, reqInfo.appInstance, repeaterRequest, streamName);
								
							}
						}
					}
					
					
					if (dvrRequest)
					{
						if (repeaterRequest)
							startDvrRepeat(reqInfo.appContext, streamNameOnDisk.repeaterName);	
						IDvrStreamManager storeMgr = null;
						IDvrStreamStore streamStore = null;
						String streamFilename = streamNameOnDisk.resolvedName;
						storeMgr = DvrStreamManagerUtils.getStreamManager(reqInfo.appInstance, dvrStoreName, streamFilename, !isPersistantSession);
						if (storeMgr == null)
						{
							if (repeaterRequest || isPersistantSession)
								reqInfo.active = true;
							else
								WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.logClass).warn(String.format(Base64.indexOf(70 + 43, ""), JSON.concat("", 71 + 75), reqInfo.requestUrl, streamFilename));
							break requestBlock;
						}
						String streamVersion = getOrDetermineDvrStreamVersion(storeMgr, httpStreamerSession, streamFilename);		
						streamStore = storeMgr.getStreamStore(streamVersion);
						if (streamStore == null || !streamStore.isLoaded())
						{										
							if (repeaterRequest)
								reqInfo.active = true;
							else
								WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.logClass).warn(String.format(Base64.indexOf(17 + 100, ""), Base64.indexOf(1445 / 251, ""), reqInfo.requestUrl, streamFilename, streamVersion));						
							break requestBlock;
						}
						// A DVR playlist window that is not ready yet parks the request.
						if (!super.dvrPlayerAdapter.isPlaylistReady(streamStore, playlistItemRequest))
						{
							reqInfo.active = true;
							break requestBlock;
						}
						// Audio-only playlists are built when the request asks for them or the
						// store has no video.
						boolean isAudio = reqInfo.rendition.isAudioOnly() || !streamStore.hasVideo();
						
						byte[] playlistBytes = null;
						// Multi-bitrate playlists are only built when the alignment covers more
						// than one stream.
						if (playlistAlignment != null && playlistAlignment.size() > 1)
							playlistBytes = ((DvrPlayerAdapterCupertino)super.dvrPlayerAdapter).getMultibitrateAbsolutePlaylist(reqInfo.appContext, streamStore, isAudio, playlistItemRequest, playlistAlignment);
						else
							playlistBytes = ((DvrPlayerAdapterCupertino)super.dvrPlayerAdapter).getAbsolutePlaylist(reqInfo.appContext, streamStore, isAudio, playlistItemRequest, playlistAlignment);
					
						// An empty DVR playlist is treated as not yet available and parked.
						if (ArrayUtils.isEmpty(playlistBytes))
						{
							reqInfo.active = true;
							break requestBlock;
						}									
						
						String playlist = new String(playlistBytes);
						// With an empty query both query placeholders are cleared; otherwise only
						// the first one is replaced by the query.
						if (queryStr.length() == 0)
							playListStr = playlist.replace(Base64.indexOf(373 / 79, ""), queryStr).replace(Base64.indexOf(43 - -4, ""), queryStr);
						else
							playListStr = playlist.replace(Base64.indexOf(51 * 43, ""), queryStr);
		
						// Only DVR chunklists take gzip settings, from the DVR adapter's context.
						DvrPlayerAdapterContextCupertino dvrAdapterCntx = ((DvrPlayerAdapterCupertino)super.dvrPlayerAdapter).getDvrAdapterContext(reqInfo.appContext);
						isDVRGZipContent = dvrAdapterCntx.useGzip;
						GZipContentSize = dvrAdapterCntx.gzipThreshold;
					}
					else if (isLiveRequest)
					{
						MediaStreamMap streams = reqInfo.appInstance.getStreams();
											
						if (repeaterRequest)
							startLiveStreamRepeat(reqInfo.appContext, streamNameOnDisk.repeaterName);					
						
						ILiveStreamPacketizer liveStreamPacketizerIf = streams.getLiveStreamPacketizer(streamNameOnDisk.resolvedName, super.liveStreamPacketizer, false);
						if (liveStreamPacketizerIf == null)
						{
							if (repeaterRequest)
								reqInfo.active = true;
							else
								WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.logClass).warn(Base64.indexOf(277 / 68, "")
										+ reqInfo.requestUrl + JSON.concat("", 54 + 27)
										+ streamNameOnDisk.resolvedName);
							break requestBlock;
						}
						LiveStreamPacketizerCupertino liveStreamPacketizerCupertino = (LiveStreamPacketizerCupertino)liveStreamPacketizerIf;
		
						// Rendition 1 serves the audio playlist, 2 the video playlist and 3 the
						// combined one; any other value is logged and leaves the playlist empty.
						switch (reqInfo.rendition.getRendition())
						{
							case 1:
								playListStr = liveStreamPacketizerCupertino.getPlaylistAudioStr();
								isEmptyPlaylist = liveStreamPacketizerCupertino.isEmptyAudioPlaylist();
								break;
							case 2:
								playListStr = liveStreamPacketizerCupertino.getPlaylistVideoStr();
								isEmptyPlaylist = liveStreamPacketizerCupertino.isEmptyVideoPlaylist();
								break;
							case 3:		
								playListStr = liveStreamPacketizerCupertino.getPlaylistStr();
								isEmptyPlaylist = liveStreamPacketizerCupertino.isEmptyPlaylist();
								break;
							default:
								WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.logClass).warn(Base64.indexOf(30 + 5, "") + reqInfo.requestUrl + JSON.concat("", 535 / 154)+reqInfo.rendition.toString());
								break;
						}
				
						// A live playlist with no entries yet is parked, for repeaters and origin
						// streams alike.
						if (isEmptyPlaylist)
						{
							reqInfo.active = true;
							break requestBlock;
						}
					}
					else
					{
						if (!doesFileExist(reqInfo.appContext, streamName, streamNameOnDisk.streamExt, streamNameOnDisk.resolvedName, httpStreamerSession))
							break requestBlock;
						
						index2 = ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(reqInfo.appContext, httpStreamerSession, streamName, streamNameOnDisk.streamExt, streamNameOnDisk.resolvedName, playStart, playDuration, playSeek, captionRequest, ngrpStr);
						if (index2 == null)
							break requestBlock;
						playListStr = index2.getPlaylistStr(reqInfo.rendition);
					}
					returnPlayList = true;
				}
		
				// An empty result ends as not found, or parked for repeaters.
				if (playListStr != null && playListStr.length() > 0)
				{
					String sessionIdStr = "";
					String directPlayListStr;
					// Without HTTP origin mode, session id values are written into the playlist;
					// with it, those placeholders are removed so cached playlists carry no
					// session.
					if (!isOriginRequest)
					{			
						String sessionIdPrefix = JSON.concat("", 35 - 44);
						// A session id sent by the client is echoed back; otherwise the session's
						// own id is used.
						if (sessionIdRequest == null)
							sessionIdStr = sessionIdPrefix + httpStreamerSession.getSessionId();
						else
							sessionIdStr = sessionIdPrefix + sessionIdRequest;
		
						directPlayListStr = playListStr.replace(Base64.indexOf(1044 / 222, ""), Base64.indexOf(801 / 127, "") + httpStreamerSession.getSessionId());
					}
					else
					{
						directPlayListStr = playListStr.replace(JSON.concat("", 25 * 17), "");
					}
					playListStr = directPlayListStr.replace(Base64.indexOf(219 / 44, ""), sessionIdStr);
					
					// A placeholder is replaced by a request header's value when that header
					// exists and is not empty, and removed when it is absent.
					if (req.getHeaderNames().contains(JSON.concat("", 715 / 155)))
					{
						if (req.getHeader(Base64.indexOf(-34 - 47, "")).length() > 0)
							playListStr = playListStr.replace(JSON.concat("", 25 * 25), req.getHeader(JSON.concat("", 51 * 15)));
					}
					else
					{
						playListStr = playListStr.replace(JSON.concat("", 1254 / 186), "");
					}
							
					// Host, application, instance and stream placeholders are URL-encoded; the
					// optional fragments below are written only when their values exist.
					if (returnPlayList)
					{												
						playListStr = playListStr.replace(JSON.concat("", -29 - 55), HTTPStreamerUtils.urlEncode(reqInfo.playlistHostUrl));
						playListStr = playListStr.replace(Base64.indexOf(48 - -54, ""), HTTPStreamerUtils.urlEncode(reqInfo.appName));
						playListStr = playListStr.replace(JSON.concat("", 19 - 29), HTTPStreamerUtils.urlEncode(reqInfo.appInstanceName));
						playListStr = playListStr.replace(JSON.concat("", 893 / 154), HTTPStreamerUtils.urlEncode(reqInfo.streamName));				
			
						playListStr = playListStr.replace(Base64.indexOf(62 - 13, ""), reqInfo.bitrate>0?JSON.concat("", 3 * 29) + reqInfo.bitrate:"");
						playListStr = playListStr.replace(JSON.concat("", 17 * 35), reqInfo.playStartStr!=null?JSON.concat("", -51 - 11) + reqInfo.playStartStr:"");
						playListStr = playListStr.replace(JSON.concat("", 13 * 49), reqInfo.playDurationStr!=null?JSON.concat("", 481 / 139) + reqInfo.playDurationStr:"");				
						playListStr = playListStr.replace(JSON.concat("", -24 - -39), reqInfo.playSeekStr!=null?JSON.concat("", 46 + 27) + reqInfo.playSeekStr:"");				
						
						playListStr = playListStr.replace(Base64.indexOf(39 * 55, ""), dvrRequest?JSON.concat("", 9 * 41):"");
		
						// Rendition flag precedence: audio-only over video-only over
						// key-frame-only.
						String renditionStr = "";
						if (reqInfo.rendition.isAudioOnly())
							renditionStr = JSON.concat("", 34 + 42);
						else if (reqInfo.rendition.isVideoOnly())
							renditionStr = JSON.concat("", 1100 / 223);
						else if (reqInfo.rendition.isKeyFrameOnly())
							renditionStr = Base64.indexOf(7 + 66, "");
		
						playListStr = playListStr.replace(Base64.indexOf(39 - -62, ""), renditionStr);
						
						playListStr = playListStr.replace(JSON.concat("", 55 * 53), reqInfo.ngrpStr != null?Base64.indexOf(-39 - 39, "")+reqInfo.ngrpStr:"");
		
						// The title is encoded before insertion; an encoding failure simply
						// removes the placeholder.
						if (reqInfo.titleStr != null)
						{			
							try 
							{ 
								String titleEnc = Base64.encodeAndReplacePlusesAndDashes(reqInfo.titleStr);
								playListStr = playListStr.replace(JSON.concat("", 17 * 63), Base64.indexOf(51 * 27, "") + titleEnc); 
							} 
							catch(Exception e) 
							{ 
								playListStr = playListStr.replace(JSON.concat("", 11 * 15), ""); 
							}
						}
						else 
						{
							playListStr = playListStr.replace(JSON.concat("", 35 * 25), "");
						}						
		
						// Caption file placeholders are filled only for on-demand files that named
						// one.
						if (isLiveRequest || dvrRequest || captionFileName == null)
						{
							playListStr = playListStr.replace(Base64.indexOf(51 * 37, ""), "");
						}
						else
						{
							try 
							{ 
								String captionFileNameEnc = Base64.encodeAndReplacePlusesAndDashes(captionFileName);
								playListStr = playListStr.replace(JSON.concat("", 36 + 8), Base64.indexOf(769 / 230, "") + captionFileNameEnc); 
							} 
							catch(Exception e) 
							{ 
								playListStr = playListStr.replace(Base64.indexOf(114 - 96, ""), ""); 
							}
						}					
						
						if (reqInfo.languageStr != null)
						{
							playListStr = playListStr.replace(JSON.concat("", 70 + 117), Base64.indexOf(50 + 80, "") + reqInfo.languageStr);
						}
						else 
						{
							playListStr = playListStr.replace(Base64.indexOf(51 + 114, ""), "");
						}
								
						// A security token for the request is added to entry URLs when the
						// security module supplies one.
						String tokenValue = ModuleCoreSecurity.getTokenBase64(reqInfo.appInstance, req);
		
						playListStr = playListStr.replace(Base64.indexOf(111 + 46, ""), tokenValue != null ? Base64.indexOf(4 - -54, "") + tokenValue : "");
		
						if (queryStr.length() == 0)
							playListStr = playListStr.replace(JSON.concat("", 665 / 122), queryStr).replace(JSON.concat("", -4 - 53), queryStr);
						else
							playListStr = playListStr.replace(Base64.indexOf(-24 - -34, ""), queryStr);
					}	
					
					if (httpStreamerSession != null)
						httpStreamerSession.addUserHTTPHeaders(resp);
		
					// Gzip only applies to DVR chunklists, when the client accepts it and the text
					// exceeds the threshold. Example: threshold 4000 and 5000 characters means the
					// body is gzipped.
					boolean returnGZipContent = false;
					if (acceptsGzipEncoding(req) && isDVRGZipContent && playListStr.length() > GZipContentSize)
					{
						returnGZipContent = true;
					}
					
					if (returnGZipContent)
					{
						resp.setHeader(Base64.indexOf(876 / 173, ""), "");
					}
					
					resp.setHeader(Base64.indexOf(1545 / 224, ""), playlistMimeType);
					resp.setHeader(Base64.indexOf(5 * 11, ""), reqInfo.appContext.getCacheControlPlaylist());
					resp.setHeader(JSON.concat("", 438 / 101), getHTTPDate());
					
					// String.getBytes with no argument uses the platform default charset.
					byte[] responseBody = playListStr.getBytes();
					if (responseBody != null)
					{
		
						if (returnGZipContent)
						{
							responseBody = ZipUtils.toGzip(responseBody);
							resp.setHeader(JSON.concat("", 61 * 59), "");
						}
		
						setResponseBody(responseBody, ((HTTPStreamerRequest)req).getByteRange(), (HTTPStreamerResponse)resp);
						// Bytes are counted only for requests that carry a body, with header size
						// added.
						if (!req.isHeadRequest())
						{
							if (responseBody != null && httpStreamerSession != null)
								httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut((long) (responseBody.length + resp.getHeaderSize()), 1L);
						}									
					}
					
					reqInfo.ready = true;
				}
				else
				{
					// Repeaters may produce content later, so an empty result waits; others fall
					// to not found.
					if (repeaterRequest)
						reqInfo.active = true;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.logClass).error(JSON.concat("", 53 * 53),e);				
		}		
		}
	
		if (!reqInfo.ready)
		{
			if (reqInfo.active)
			{
				reqInfo.sessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());	
			}
			else
			{
				// With no app context the code is 404; otherwise the context's configured
				// stream-not-found code.
				resp.setResponseCode(reqInfo.appContext==null?404:reqInfo.appContext.getHttpStreamNotFoundReturnCode());
				setHTTPResponseHeader4xx(resp, reqInfo.appContext);				
			}
		}		
	}	

	/**
	 * Only playlist-type indexes carry caption nodes; the stream name of the node at position 0 is
	 * returned, and any other index type or an empty node list gives null.
	 */
	public String getCaptionFileName(IHTTPStreamerCupertinoIndex indexFile)
	{
		if (indexFile instanceof HTTPStreamerCupertinoIndexPlaylist)
		{
			HTTPStreamerCupertinoIndexPlaylist playlist = (HTTPStreamerCupertinoIndexPlaylist)indexFile;
			List nodes = playlist.getCaptionNodes().values();
			if (!nodes.isEmpty())
			{
				HTTPStreamerCupertinoIndexPlaylist.CaptionNode node = (HTTPStreamerCupertinoIndexPlaylist.CaptionNode)nodes.get(0);
				return node.getStreamName();
			}	
		}
		return null;
	}
	
	/**
	 * Serves the encryption key for a DVR, live or file stream when its encryption info is
	 * internal. Disabled key requests are refused with 403. Module hooks run before the accept and
	 * redirect checks and again with the key bytes before they are written.
	 */
	public void onEncKey(long startTime, IoSession ioSession, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		RequestInfo requestInfo = new RequestInfo();
		requestInfo.sessionInfo = (RtmpSessionInfo)ioSession.getAttribute(JSON.concat("", 58 + 36));

		IHTTPStreamerSession httpSession = null;

		HTTPStreamerCupertinoRequestContext requestContext = new HTTPStreamerCupertinoRequestContext();
		CupertinoEncInfo encInfo = null;
		
		// leaving this block without a response falls through to the pending/404 handling below
		keyRequest:
		try
		{
			if (!requestInfo.parseRequest(req, JSON.concat("", 872 / 197)))
				break keyRequest;

			setThreadContext(requestInfo.appInstance);

			// Key serving must be enabled in the application context; otherwise the request is
			// refused at once.
			if (!requestInfo.appContext.isEnableOnEncKey())
			{
				WMSLoggerFactory.getLogger(logClass).warn(JSON.concat("", 10 - -52)+requestInfo.requestUrl+JSON.concat("", 55 * 9));
				resp.setResponseCode(403);
				setHTTPResponseHeader4xx(resp, requestInfo.appContext);
				requestInfo.ready = true;
				return;
			}

			String streamDomainStr = this.getStreamDomainStr(requestInfo.appInstance, requestInfo.streamName);

			boolean isLive = this.isLive(requestInfo.appInstance); 
			boolean isRepeater = this.isRepeater(requestInfo.appInstance);

			boolean isDvr = updateDvrPlaylistParameters(requestInfo.appInstance, requestInfo.queryParams, requestInfo);

			String dvrId = determineDvrId(isDvr, isRepeater);
			
			TimedTextRequest captionRequest = buildCaptionRequest(requestInfo);
			
			// Session id from the URL only, without the query-string fallback used for playlists.
			String id = parseSessionId(requestInfo.requestUrl);			
			
			boolean isHTTPOriginOn = requestInfo.appContext.isHTTPOriginOn();
			
			if (isHTTPOriginOn)
			{
				if (lastHTTPOriginLicenseCheck < 0 || startTime - lastHTTPOriginLicenseCheck > 5000)
				{
					lastHTTPOriginLicenseCheck = startTime;
					
					try
					{
						String ipname = (String)MediaStreamBase.sinfo.get("");
						String processedLicenseKey = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), ipname);
						if (processedLicenseKey.indexOf(Base64.indexOf(108 + 109, "")+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && processedLicenseKey.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.indexOf(41 * 59, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
						{
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}

					}
					catch(Exception e)
					{
						throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
				}
			}
			
			// The returned session is used directly below, with no null check before its CORS
			// headers are set.
			HTTPSessionGetResponse ret = getOrCreateSession(req, this, requestInfo.appContext, id, streamDomainStr, isHTTPOriginOn, isDvr, startTime);			
			httpSession = ret.httpStreamerSession;
			boolean bCreated = ret.didCreate;

			httpSession.getCORSHeaders().setEnabled(corsEnabled);
			httpSession.getCORSHeaders().addCORSHTTPHeaders(resp);
			
			HTTPStreamerStreamNameParts streamNameParts = null;
			IHTTPStreamerCupertinoIndex indexFile = null;
			String streamName = requestInfo.streamName;
			
			streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), requestInfo.appInstance, isRepeater, requestInfo.streamName);
			
			if (streamNameParts.resolvedName != null)
			{
				// A new session records the resolved name so later requests reuse it.
				if (bCreated)
				{
					httpSession.setStreamExt(streamNameParts.streamExt);
					httpSession.setStreamName(streamNameParts.resolvedName);
				}

				
				boolean validated = false;
				boolean activeuser = false;
				if (httpSession != null)
				{
					// check to see if this is still a valid user.
					HTTPStreamerSessionValid sessionValid = markSessionValid(requestInfo.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, requestInfo.queryStr, Base64.indexOf(45 * 63, ""), httpSession, req.getRemoteAddr(), startTime, isDvr, isLive);
					validated = sessionValid.isValidated;
					activeuser = sessionValid.isActive;
					
					httpSession.addHTTPSessionToTCPSession(requestInfo.sessionInfo, requestInfo.appContext);
				}

				if (httpSession != null)
				{
					if (!validated)
					{
						WMSLoggerFactory.getLogger(logClass).warn(JSON.concat("", -101 + 108)+requestInfo.requestUrl+Base64.indexOf(21 * 35, ""));
						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, requestInfo.appContext);
						requestInfo.ready = true;
						return;						
					}
					if (!activeuser)
					{
						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, requestInfo.appContext);
						requestInfo.ready = true;
						return;
					}
				}

				long playStart = httpSession == null?0L:httpSession.getPlayStart();
				long playDuration = httpSession == null?-1L:httpSession.getPlayDuration();
				long playSeek = httpSession == null?0L:httpSession.getPlaySeek();
				String ngrp = httpSession == null?null:httpSession.getVODTranscodeNGRP();
				
				String ngrpVal = requestInfo.queryParams.get(ngrpQueryParameter); 
				if (ngrpVal != null)
					ngrp = ngrpVal;
				
				// Play window values come straight from the query map here, with the DVR names
				// used only as a fallback when the plain names are absent; unparsable values keep
				// the session's value.
				String playstart_s = requestInfo.queryParams.get(playStartQueryParameter);
				if (playstart_s == null && isDvr)
					playstart_s = requestInfo.queryParams.get(dvrPlaylistStartQueryParameter);
					
				if (playstart_s != null)
				{
					try
					{
						playStart = Long.parseLong(playstart_s);
					}
					catch(Exception e)
					{
					}
				}
				
				String playduration_s = requestInfo.queryParams.get(playDurationQueryParameter);
				if (playduration_s == null && isDvr)
					playduration_s = requestInfo.queryParams.get(dvrPlaylistDurationQueryParameter);
					
				if (playduration_s != null)
				{
					try
					{
						playDuration = Long.parseLong(playduration_s);
					}
					catch(Exception e)
					{
					}
				}
				
				String playseek_s = requestInfo.queryParams.get(playSeekQueryParameter);
				if (playseek_s != null)
				{
					try
					{
						playSeek = Long.parseLong(playseek_s);
					}
					catch(Exception e)
					{
					}
				}

				// A bitrate on a multi-stream file index narrows the lookup to that stream, and
				// its streams are locked for repeaters.
				if (requestInfo.bitrate > 0 && requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
				{
					indexFile = ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, captionRequest, ngrp);
					if (indexFile != null)
					{
						if (httpSession != null)
						{
							httpSession.addStreamDomainStrs(indexFile.getStreamNamesRaw());
							if (isRepeater && !isDvr)
								httpSession.lockRepeaterStreams(indexFile.getStreamNames(), liveStreamPacketizer, super.liveStreamRepeater, requestInfo.appContext.getStreamTypeStr());
							else if (isDvr && isRepeater)
								httpSession.lockRepeaterStreams(indexFile.getStreamNames(), dvrPacketizer, super.dvrRepeater, requestInfo.appContext.getStreamTypeStr());
						}
						
						String multiStreamName = indexFile.getStreamNameByBitrate(requestInfo.bitrate, requestInfo.languageStr, requestInfo.titleStr);
						if (multiStreamName != null)
						{
							streamName = multiStreamName;
							streamNameParts = resolveStreamName(httpSession, requestInfo.appInstance, isRepeater, streamName);
						}
					}
				}

				encInfo = null;

				if (isDvr)
				{
					// This DVR property inverts the last argument of the manager lookup.
					boolean dvrProperty = requestInfo.appInstance.getDvrProperties().getPropertyBoolean(JSON.concat("", 1142 / 213), false);

					String dvrStreamName = streamNameParts.resolvedName;

					IDvrStreamManager sm = DvrStreamManagerUtils.getStreamManager(requestInfo.appInstance, dvrId, dvrStreamName, !dvrProperty);

					if (sm == null)
					{
						WMSLoggerFactory.getLogger(logClass).warn(Base64.indexOf(49 * 63, "")+requestInfo.requestUrl+Base64.indexOf(23 * 35, "")+dvrStreamName);
						break keyRequest;
					}					

					String dvrStreamVersion = getOrDetermineDvrStreamVersion(sm, httpSession, dvrStreamName);

					if (sm.getStreamStore(dvrStreamVersion) == null)
					{
						WMSLoggerFactory.getLogger(logClass).warn(JSON.concat("", 10 - 28)+requestInfo.requestUrl+JSON.concat("", 27 - -51)+dvrStreamName+""+dvrStreamVersion);
						break keyRequest;
					}

					// Only stream managers of the base manager type expose current encryptions;
					// the first CupertinoEncInfo among them is used.
					if (sm instanceof DvrStreamManagerBase)
					{
						List<IDvrEncryptionInfo> encList = ((DvrStreamManagerBase)sm).getCurrentEncryptions();
						
						if (encList.isEmpty())
							break keyRequest;
						
						Iterator<IDvrEncryptionInfo> itrList = encList.iterator();
						while(itrList.hasNext())
						{
							IDvrEncryptionInfo encInfoTest = itrList.next();
							if (encInfoTest instanceof CupertinoEncInfo)
							{
								encInfo = (CupertinoEncInfo)encInfoTest;
								break;
							}
						}						
					}
					
					if (encInfo == null)
						break keyRequest;
				}
				else if (isLive)
				{
					ILiveStreamPacketizer lsp = requestInfo.appInstance.getStreams().getLiveStreamPacketizer(streamNameParts.resolvedName, liveStreamPacketizer, false);
					if (lsp == null)
					{
						WMSLoggerFactory.getLogger(logClass).warn(Base64.indexOf(1436 / 233, "")+requestInfo.requestUrl+JSON.concat("", -3 - -53)+liveStreamPacketizer);
						break keyRequest;
					}					

					// Live streams take the encryption info from their packetizer directly.
					encInfo = ((LiveStreamPacketizerCupertino)lsp).getEncryptionInfo();
				}
				else
				{
					// On-demand files read encryption info from the index, which requires a
					// session.
					indexFile = httpSession == null?null:((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, captionRequest, ngrp);
					if (indexFile == null)
						break keyRequest;
										
					encInfo = indexFile.getEncInfo();
				}

				// Only internally held keys are served; a null or non-internal key ends as not
				// found.
				if (encInfo == null || !encInfo.isInternal())
					break keyRequest;
				
				// The module hook runs before the accept and redirect checks, so a module can
				// reject or redirect the session by changing it here.
				requestInfo.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyRequest((HTTPStreamerSessionCupertino)httpSession, req, resp);

				if (!httpSession.isAcceptSession())
				{
					WMSLoggerFactory.getLogger(logClass).warn(JSON.concat("", 102 + 3)+requestInfo.requestUrl+Base64.indexOf(783 / 140, ""));
					resp.setResponseCode(403);
					setHTTPResponseHeader4xx(resp, requestInfo.appContext);
					requestInfo.ready = true;
					return;
				}
				else if (httpSession.isRedirectSession())
				{
					WMSLoggerFactory.getLogger(logClass).info(JSON.concat("", 304 / 76)+requestInfo.requestUrl+Base64.indexOf(-25 - -50, "")+httpSession.getSessionId()+JSON.concat("", 9 * 3)+httpSession.getRedirectSessionURL());
					httpSession.doSessionRedirect(resp);
					requestInfo.ready = true;
					return;
				}

				byte[] keyBytes = encInfo.getEncKeyBytes();
				if (keyBytes != null)
				{
					// Module hook sees the key bytes and response before the headers are written.
					requestInfo.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyData((HTTPStreamerSessionCupertino)httpSession, req, resp, keyBytes);
					if (httpSession != null)
						httpSession.addUserHTTPHeaders(resp);

					resp.setHeader(Base64.indexOf(-44 - 13, ""), keyMimeType);
					resp.setHeader(Base64.indexOf(21 + 12, ""), requestInfo.appContext.getCacheControlEncKey());
					resp.setHeader(JSON.concat("", 55 * 57), getHTTPDate());
					
					// Key bytes go straight to the output stream, not through setResponseBody, so
					// byte ranges are not applied to keys.
					resp.getOutputStream().write(keyBytes);

					if (keyBytes != null && httpSession != null)
						httpSession.getIOPerformanceCounter().incrementMessagesOut(keyBytes.length+resp.getHeaderSize(), 1L);
					requestInfo.ready = true;
					return;
					
				}
			}		
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.concat("", 764 / 139), e);
		}
		
		if (!requestInfo.ready)
		{
			if (requestInfo.active)
			{
				// add pending request
				requestInfo.sessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			}
			else
			{
				resp.setResponseCode(404);
				setHTTPResponseHeader4xx(resp, requestInfo.appContext);
			}
		}
	}

	/**
	 * Serves one media chunk. The chunk name comes from the URL's last path segment and the data
	 * from the DVR store, the file index or the live packetizer, chosen by session type. Includes
	 * the incomplete-chunk response code and the optional delay before the first chunk of a
	 * session.
	 */
	public void onMediaFile(long httpOriginPrevTime, IoSession session, IVHost host, IHTTPRequest httpReq, IHTTPResponse resp)
	{
		RequestInfo info = new RequestInfo();
		info.sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.indexOf(1401 / 229, ""));

		HTTPStreamerCupertinoRequestContext reqContext = new HTTPStreamerCupertinoRequestContext();
		// Request type 3 tells module listeners this is a media chunk request.
		reqContext.setRequestType(3);
		reqContext.setRequest(httpReq);
		
		// leaving this block falls through to the 404 / pending request handling below
		requestHandling:
		try
		{
			if (info.parseRequest(httpReq, Base64.indexOf(25 * 25, "")))
			{
				if (info.appContext != null)
				{
					reqContext.setRelativePlaylistItems(info.appContext.isRelativePlaylistItems());
					reqContext.setRelativePlaylistPlaylists(info.appContext.isRelativePlaylistPlaylists());
				}

				setThreadContext(info.appInstance);

				// Holds the stream domain string used for domain protection further down.
				String userAgent = getStreamDomainStr(info.appInstance, info.streamName);

				boolean isLive = isLive(info.appInstance);
				boolean isRepeater = isRepeater(info.appInstance);

				boolean isDvr = updateDvrPlaylistParameters(info.appInstance, info.queryParams, info);
				String dvrId = determineDvrId(isDvr, isRepeater);

				TimedTextRequest captionRequest = buildCaptionRequest(info);

				String sessionId = parseSessionId(info.requestUrl);

				boolean hasHTTPOrigin = info.appContext.isHTTPOriginOn();

				if (hasHTTPOrigin && (super.lastHTTPOriginLicenseCheck < 0 || ((httpOriginPrevTime - super.lastHTTPOriginLicenseCheck) > 5000L)))
				{
					super.lastHTTPOriginLicenseCheck = httpOriginPrevTime;

					try
					{
						String releaseDate = (String)MediaStreamBase.sinfo.get("");
						byte[] omd12 = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
						
						String st1 = RTMPRequestAdapter.fS(omd12, releaseDate);
						
						if (st1.indexOf(Base64.indexOf(13 - -54, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0
						&& st1.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.indexOf(-42 - 28, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
						{
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}
					catch (Exception e)
					{
						throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
				}

				HTTPSessionGetResponse sessionGetResponse = getOrCreateSession(httpReq, this, info.appContext, sessionId, userAgent, hasHTTPOrigin, isDvr, httpOriginPrevTime);
				
				IHTTPStreamerSession session1 = sessionGetResponse.httpStreamerSession;
				boolean didCreate = sessionGetResponse.didCreate;

				HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(session1, httpReq), info.appInstance, isRepeater, info.streamName);

				if(streamNameParts.resolvedName != null)
				{
					if(didCreate)
					{
						session1.setStreamExt(streamNameParts.streamExt);
						session1.setStreamName(streamNameParts.resolvedName);		
					}

					// DVR chunks need DVR info on the session; a minimal one is attached when none
					// exists yet.
					if (isDvr && session1 != null && (didCreate || session1.getDvrSessionInfo() == null))
						session1.setDvrSessionInfo(new DvrSessionInfo(info.appInstance, dvrId));

					// Without a session the request stays active but never validates, so it is
					// refused with 403.
					boolean isActive = true;
					boolean isValid = false;
					int sessionType = 0;

					if (session1 != null)
					{
						HTTPStreamerSessionValid sessionValid = markSessionValid(info.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, info.queryStr, Base64.indexOf(49 * 33, ""), session1, httpReq.getRemoteAddr(), httpOriginPrevTime, isDvr, isLive);
						
						isValid = sessionValid.isValidated;
						isActive = sessionValid.isActive;
						sessionType = session1.getSessionType();
						
						session1.addHTTPSessionToTCPSession(info.sessionInfo, info.appContext);
					}

					if (!isValid)
					{
						WMSLoggerFactory.getLogger(logClass).warn(Base64.indexOf(59 * 19, "") + info.requestUrl + JSON.concat("", 25 - -46));

						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, info.appContext);

						info.ready = true;
					}
					else if (!isActive)
					{
						resp.setResponseCode(403);
						setHTTPResponseHeader4xx(resp, info.appContext);

						info.ready = true;
					}
					else
					{
						session1.getCORSHeaders().setEnabled(corsEnabled);

						if (session1.getAndClearNotifyCreate())
							notifySessionCreate(session1, info.appInstance);

						notifyStreamerRequest((HTTPStreamerSessionCupertino)session1, info.appInstance, reqContext);

						session1.getCORSHeaders().addCORSHTTPHeaders(resp);

						if (!session1.isValidStreamDomainStr(userAgent) && info.appContext.isStreamDomainProtectionActive())
						{
							WMSLoggerFactory.getLogger(logClass).warn(JSON.concat("", 613 / 165) + info.requestUrl + JSON.concat("", 40 - 11) + userAgent + JSON.concat("", 49 - -40) + session1.validStreamDomainToString());

							resp.setResponseCode(403);
							setHTTPResponseHeader4xx(resp, info.appContext);
							
							info.ready = true;
						}
						else if(session1 != null && !session1.isAcceptSession())
						{
							WMSLoggerFactory.getLogger(logClass).warn(JSON.concat("", 29 * 51) + info.requestUrl + JSON.concat("", 506 / 98));

							resp.setResponseCode(403);
							setHTTPResponseHeader4xx(resp, info.appContext);

							info.ready = true;
						}
						else if (session1.isRedirectSession())
						{
							WMSLoggerFactory.getLogger(logClass).info(JSON.concat("", 53 * 31) + info.requestUrl + JSON.concat("", 1412 / 238) + session1.getSessionId() + Base64.indexOf(16 - 30, "") + session1.getRedirectSessionURL());
							session1.doSessionRedirect(resp);

							info.ready = true;
						}
						else
						{
							// Chunk name is the last path segment, cut at the first occurrence of
							// a second marker.
							int chunkOffset = info.requestUrl.lastIndexOf("");
							if (chunkOffset >= 0)
							{
								String chunkFileName = info.requestUrl.substring(chunkOffset + 1);
								
								int ixIndexingFile = chunkFileName.indexOf("");
								if(ixIndexingFile >= 0)
									chunkFileName = chunkFileName.substring(0, ixIndexingFile);

								// Session type 0 means not yet known and is derived from the live
								// and DVR flags; 3 takes the DVR path, 2 the file index path, and
								// anything else the live path.
								if (sessionType == 0)
									sessionType = determineSessionType(isLive, isDvr);

								long playStart = session1 == null ? 0 : session1.getPlayStart();
								long playDuration = session1 == null ? -1 : session1.getPlayDuration();
								long playSeek = session1 == null ? 0 : session1.getPlaySeek();
								String vodNgrp = session1 == null ? null : session1.getVODTranscodeNGRP();

								if (info.ngrpStr != null)
									vodNgrp = info.ngrpStr;

								if (info.playStartStr != null)
								{
									try
									{
										playStart = Long.parseLong(info.playStartStr);
									}
									catch (Exception e)
									{
									}
								}

								if (info.playDurationStr != null)
								{
									try
									{
										playDuration = Long.parseLong(info.playDurationStr);
									}
									catch (Exception e)
									{
									}
								}

								if (info.playSeekStr != null)
								{
									try
									{
										playSeek = Long.parseLong(info.playSeekStr);
									}
									catch (Exception e)
									{
									}
								}

								// Chunk lookups use these two values, which a bitrate selection
								// below may replace.
								HTTPStreamerStreamNameParts streamNamePartsChunk = streamNameParts;
								String streamName = info.streamName;

								if (info.bitrate > 0 && info.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
								{
									IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino)session1).getIndex(info.appContext, session1, info.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, captionRequest, vodNgrp);

									if (index != null)
									{
										if (session1 != null)
										{
											session1.addStreamDomainStrs(index.getStreamNamesRaw());

											if(isRepeater && !isDvr)
											{
												session1.lockRepeaterStreams(index.getStreamNames(), super.liveStreamPacketizer, super.liveStreamRepeater, info.appContext.getStreamTypeStr());
											}
											else if (isDvr && isRepeater)
											{
												session1.lockRepeaterStreams(index.getStreamNames(), super.dvrPacketizer, super.dvrRepeater, info.appContext.getStreamTypeStr());
											}
										}

										String bitrateStream = index.getStreamNameByBitrate(info.bitrate, info.languageStr, info.titleStr);
										if (bitrateStream != null)
										{
											streamName = bitrateStream;
											streamNamePartsChunk = resolveStreamName(session1, info.appInstance, isRepeater, streamName);
										}
									}
								}

								LiveStreamPacketizerCupertinoChunk chunkData = null;

								if (sessionType == 3)
								{
									if (isRepeater)
									{
										startDvrRepeat(info.appContext, streamNamePartsChunk.repeaterName);
									}
									
									// This DVR property inverts the last argument of the manager
									// lookup, and when set, a missing manager is not logged.
									boolean optimizedDvr = info.appInstance.getDvrProperties().getPropertyBoolean(Base64.indexOf(294 / 59, ""), false);
									
									String dvrStreamName = streamNamePartsChunk.resolvedName;
									IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(info.appInstance, dvrId, dvrStreamName, !optimizedDvr);
									if (streamManager == null)
									{
										if(!optimizedDvr)
										{
											WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.indexOf(67 + 21, ""), Base64.indexOf(646 / 131, ""), info.requestUrl, dvrStreamName));
										}

										break requestHandling;
									}

									String dvrStreamVersion = getOrDetermineDvrStreamVersion(streamManager, session1, dvrStreamName);
									
									IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(dvrStreamVersion);
									if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
									{
										WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.indexOf(54 - -31, ""), Base64.indexOf(229 / 46, ""), info.requestUrl, dvrStreamName, dvrStreamVersion));
										break requestHandling;
									}
									
									// The alignment remaps chunk indexes across bitrates; the
									// session's playlist request is filled in once if a chunk is
									// requested first.
									IDvrMbrPlaylistAlignment playlistAlignment = null;
									if (session1 != null)
									{
										playlistAlignment = super.dvrPlayerAdapter.getPlaylistAlignment(session1);
										
										DvrSessionInfo dvrSessionInfo = session1.getDvrSessionInfo();
										if (dvrSessionInfo != null)
										{
											if (dvrSessionInfo.getPlaylistRequest() == null)
												dvrSessionInfo.setPlaylistRequest(super.dvrPlayerAdapter.getDvrPlaylistRequest(info.appContext, dvrStreamStore, info.queryParams));
										}
									}

									chunkData = getDvrCupertinoFragments(info.appContext, dvrStreamStore, chunkFileName, playlistAlignment);
								}
								else if (sessionType == 2)
								{									
									IHTTPStreamerCupertinoIndex index = session1 == null ? null : ((HTTPStreamerSessionCupertino)session1).getIndex(info.appContext, session1, streamName, streamNamePartsChunk.streamExt, streamNamePartsChunk.resolvedName, playStart, playDuration, playSeek, captionRequest, vodNgrp);

									if (index == null)
									{
										break requestHandling;
									}

									boolean isPartialRequest = ((HTTPStreamerRequest)httpReq).isByteRangeRequest();
									
									// Whether the request is a byte range is passed on so the
									// index can return a partial chunk.
									chunkData = index.getChunk(chunkFileName, info.rendition, info.bitrate, isPartialRequest);
									
									// Key-frame-only chunks are not logged as played chunks.
									if (!info.rendition.isKeyFrameOnly())
										((HTTPStreamerSessionCupertino)session1).logVODChunk(chunkData);
								}
								else
								{
									MediaStreamMap streamList = info.appInstance.getStreams();
		
									if(isRepeater)
										startLiveStreamRepeat(info.appContext, streamNamePartsChunk.repeaterName);
		
									ILiveStreamPacketizer liveStreamPacketizer = streamList.getLiveStreamPacketizer(streamNamePartsChunk.resolvedName, super.liveStreamPacketizer, false);
									if (liveStreamPacketizer == null)
									{
										WMSLoggerFactory.getLogger(logClass).warn(JSON.concat("", 55 * 33) + info.requestUrl + Base64.indexOf(975 / 225, "") + streamNamePartsChunk.resolvedName);
										break requestHandling;
									}

									// Rendition 1 reads audio chunks, 2 video chunks and 3
									// combined chunks by file name.
									switch (info.rendition.getRendition())
									{
									case 1:
										chunkData = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getChunkAudioByFilename(chunkFileName);
										break;
									case 2:
										chunkData = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getChunkVideoByFilename(chunkFileName);
										break;
									case 3:
										chunkData = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getChunkByFilename(chunkFileName);
										break;
									default:
										WMSLoggerFactory.getLogger(logClass).warn(Base64.indexOf(87 + 72, "") + info.requestUrl + JSON.concat("", 369 / 122) + info.rendition.toString());
										break;
									}

									if (chunkData != null)
										((HTTPStreamerSessionCupertino)session1).logLiveChunk(chunkData);
								}

								if (chunkData != null)
								{
									int onIncompleteChunk = -1;
									
									// An incomplete chunk is answered with the context's code only
									// when that code is above 0; otherwise the partial chunk is
									// served.
									if (!chunkData.isFillSuccessful() && (onIncompleteChunk = info.appContext.getResponseOnIncompleteChunk()) > 0)
									{
										WMSLoggerFactory.getLogger(logClass).warn(Base64.indexOf(33 * 37, "") + info.requestUrl + Base64.indexOf(-37 + 57, "") + onIncompleteChunk);

										resp.setResponseCode(onIncompleteChunk);
										setHTTPResponseHeader4xx(resp, info.appContext);

										info.ready = true;
									}									
									else
									{
										// First-chunk delay: the session's first chunk request
										// records the time and is parked; retries within the delay
										// stay parked, and the first one after it clears the time
										// to -1. Example: delay 3000, first at 10000, a retry at
										// 12000 waits and one at 13500 is served.
										int firstChunkDelay = info.appContext.getFirstChunkRequestDelay();
										if (firstChunkDelay > 0)
										{
											RtmpSessionInfo sessionInfo = info.sessionInfo;
											
											AtomicLong firstChunkRequestTime = sessionInfo.getCupertinoFirstRequestDelay();
											long firstRequestDelay = firstChunkRequestTime.get();

											// getAndSet(false) makes only the first chunk request
											// of the session start the delay.
											if (((HTTPStreamerSessionCupertino)session1).getIsFirstChunk().getAndSet(false))
											{
												firstChunkRequestTime.set(httpOriginPrevTime);

												info.active = true;
												
												break requestHandling;
											}
											else if (firstRequestDelay >= 0)
											{
												if ((httpOriginPrevTime - firstRequestDelay) < firstChunkDelay)
												{
													info.active = true;
													
													break requestHandling;
												}
												else
												{
													firstChunkRequestTime.set(-1);
												}
											}
										}
										
										// Play start is logged once per session, on the first
										// chunk served.
										if (!session1.checkAndSetPlayLogged())
										{
											session1.updateLoggingValues();
											
											WMSLoggerFactory.getLogger(logClass).info(null, session1.getStream(),
													Base64.indexOf(25 * 43, ""), "", 200, session1.getStreamName());
											
											session1.clearLoggingValues();
										}
										
										String contentType = videoMimeType;			
										// Stream modes 2 to 5 select the four audio content types;
										// every other mode keeps the video type.
										switch (chunkData.getStreamMode())
										{
											case 2:
												contentType = audioMP3MimeType;
												break;
											case 3:
												contentType = audioAACMimeType;
												break;
											case 4:
												contentType = audioAC3MimeType;
												break;
											case 5:
												contentType = audioEC3MimeType;
												break;
										}
										
										if (session1 != null)
											session1.addUserHTTPHeaders(resp);
		
										resp.setHeader(Base64.indexOf(1661 / 247, ""), contentType);
										// Cacheable chunks get a fixed cache control value; the
										// rest use the context's media chunk setting.
										resp.setHeader(Base64.indexOf(41 - 60, ""), chunkData.isCacheable() ? Base64.indexOf(868 / 223, "") : info.appContext.getCacheControlMediaChunk());
										resp.setHeader(Base64.indexOf(237 / 61, ""), getHTTPDate());
		
										// Returns the number of body bytes written, which feeds
										// the counters below.
										int out = setResponseBody(chunkData.getBlockList(), ((HTTPStreamerRequest)httpReq).getByteRange(), (HTTPStreamerResponse)resp);
										if(debugLog)
											WMSLoggerFactory.getLogger(logClass).info(JSON.concat("", 6 + 29) + out);
											
										//io performance
										if(session1 != null)
		                				{
		                    				// The stream counter gets body bytes only; the session
		                    				// counter adds the header size.
		                    				IMediaStream stream = session1.getStream();
		                    				if(stream != null)
		                    					stream.getMediaIOPerformance().incrementMessagesOut(out, 1);
		
		                    				session1.getIOPerformanceCounter().incrementMessagesOut(out+resp.getHeaderSize(), 1);
		                				}
		
										info.ready = true;
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(1471 / 211, ""), e);
		}

		if (!info.ready)
		{
			if (info.active)
			{
				info.sessionInfo.setPendingRequest(((HTTPStreamerRequest)httpReq).getRTMPRequest());
			}
			else
			{
				resp.setResponseCode(404);
				setHTTPResponseHeader4xx(resp, info.appContext);
			}
		}
	}

    /**
     * Serves a subtitle list for live or on-demand streams, after the same session checks as
     * playlists. DVR requests build no list, so they end parked for repeaters or not found.
     * Placeholders in the list are then filled from the request.
     */
    public void onSubtitlelist(long httpOriginLicenseCheckTime, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
    {
        RequestInfo info = new RequestInfo();
        info.sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.indexOf(61 * 19, ""));
        HTTPStreamerCupertinoRequestContext requestContext = new HTTPStreamerCupertinoRequestContext();
        // Request type 4 tells module listeners this is a subtitle list request.
        requestContext.setRequestType(4);
        requestContext.setRequest(req);
        // leaving this block without a response falls through to the 404 / pending request handling below
        handleRequest:
        try
        {
            if (!info.parseRequest(req, Base64.indexOf(37 + 86, "")))
                break handleRequest;

            if (info.appContext != null)
            {
                requestContext.setRelativePlaylistItems(info.appContext.isRelativePlaylistItems());
                requestContext.setRelativePlaylistPlaylists(info.appContext.isRelativePlaylistPlaylists());
            }

            setThreadContext(info.appInstance);

            boolean dvr = false;
            boolean repeater = false;
            boolean live = false;
            boolean httpOriginOn = false;

            live = isLive(info.appInstance);
            repeater = isRepeater(info.appInstance);
            dvr = updateDvrPlaylistParameters(info.appInstance, info.queryParams, info);
            determineDvrId(dvr, repeater);
            String streamDomainStr = getStreamDomainStr(info.appInstance, info.streamName);
            // Session id from the URL, with a query-string fallback through the base parser.
            String customSessionId = parseSessionId(info.requestUrl, info.queryStr); // custom session id
            IHTTPStreamerSession session2 = null;
            boolean didCreate = false;

            String redirectSourceIP = null;
            String redirectSourceSession = null;
            String redirectDestinationIP = null;

            httpOriginOn = info.appContext.isHTTPOriginOn();
            if (httpOriginOn && (super.lastHTTPOriginLicenseCheck < 0 || httpOriginLicenseCheckTime - super.lastHTTPOriginLicenseCheck > 5000))
            {
                super.lastHTTPOriginLicenseCheck = httpOriginLicenseCheckTime;
                try
                {
                    String key = (String) MediaStreamBase.sinfo.get("");
                    byte[] bval = ((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray();
                    String rkey = RTMPRequestAdapter.fS(bval, key);
                    if (rkey.indexOf(JSON.concat("", 17 * 43) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0) {
                        if (rkey.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.indexOf(9 * 17, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0) {
                            throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
                        }
                    }
                } catch (Exception e) { 
                    throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
                }
            }

            HTTPSessionGetResponse response = getOrCreateSession(req, this, info.appContext, customSessionId, streamDomainStr, httpOriginOn, dvr, httpOriginLicenseCheckTime);
            IHTTPStreamerSession httpSession = response.httpStreamerSession;
            didCreate = response.didCreate;

            // Name resolution uses a throwaway session when none was returned.
            session2 = createPhantomSessionIfNeeded(httpSession, req);

            HTTPStreamerStreamNameParts nameParts = resolveStreamName(session2, info.appInstance, repeater, info.streamName);
            String streamName = nameParts.resolvedName;
            String streamExt = nameParts.streamExt;
            if (streamName == null)
                break handleRequest;

            if (httpSession == null)
            {
                WMSLoggerFactory.getLogger(logClass).warn(Base64.indexOf(-6 - -19, "") + info.requestUrl + Base64.indexOf(530 / 144, "") + info.appName + "" + info.appInstanceName);
                break handleRequest;
            }

            if (didCreate)
            {
                httpSession.setStreamExt(streamExt);
                httpSession.setStreamName(streamName);
            }

            // Query string filtering here skips the context's own filter and only removes adapter
            // control and token parameters.
            Map<String, String> queryParams = filterQueryParameters(info.appInstance, info.queryParams);
            String queryStr = HTTPUtils.assembleQueryStr(queryParams, info.appInstance.getHTTPStreamerProperties().getPropertyBoolean(Base64.indexOf(-44 - 32, ""), queryStringValueEncoding));

            if (httpSession != null)
                httpSession.addHTTPSessionToTCPSession(info.sessionInfo, info.appContext);

            boolean valid = false;
            boolean active = false;
            
            if (httpSession != null)
            {
                HTTPStreamerSessionValid sessionVerified = markSessionValid(info.appInstance, streamName, streamExt, info.queryStr, JSON.concat("", 956 / 145), httpSession, req.getRemoteAddr(), httpOriginLicenseCheckTime, dvr, live);
                valid = sessionVerified.isValidated;
                active = sessionVerified.isActive;
            }

            if (!valid)
            {
                WMSLoggerFactory.getLogger(logClass).warn(JSON.concat("", 33 * 43) + info.requestUrl + Base64.indexOf(-23 - -33, ""));
                resp.setResponseCode(403);
                setHTTPResponseHeader4xx(resp, info.appContext);
                info.ready = true;
                return;
            }

            if (!active)
            {
                resp.setResponseCode(403);
                setHTTPResponseHeader4xx(resp, info.appContext);
                info.ready = true;
                return;
            }

            httpSession.getCORSHeaders().setEnabled(corsEnabled);

            if (httpSession.getAndClearNotifyCreate())
            {
                notifySessionCreate(httpSession, info.appInstance);
            }

            notifyStreamerRequest((HTTPStreamerSessionCupertino)httpSession, info.appInstance, requestContext);

            httpSession.getCORSHeaders().addCORSHTTPHeaders(resp);

            long bitrate = info.bitrate;

            long playStart = httpSession == null ? 0L : httpSession.getPlayStart();
            long playDuration = httpSession == null ? -1L : httpSession.getPlayDuration();
            long playSeek = httpSession == null ? 0L : httpSession.getPlaySeek();
            String VODTranscodeNGRP = httpSession == null ? null : httpSession.getVODTranscodeNGRP();

            if (info.ngrpStr != null)
                VODTranscodeNGRP = info.ngrpStr;

            if (info.playStartStr != null)
            {
                try
                {
                    playStart = Long.parseLong(info.playStartStr);
                }
                catch (Exception e)
                {
                }
            }
            if (info.playDurationStr != null)
            {
                try
                {
                    playDuration = Long.parseLong(info.playDurationStr);
                }
                catch (Exception e)
                {
                }
            }
            if (info.playSeekStr != null)
            {
                try
                {
                    playSeek = Long.parseLong(info.playSeekStr);
                }
                catch (Exception e)
                {
                }
            }

            if (!httpSession.isAcceptSession())
            {
                WMSLoggerFactory.getLogger(logClass).warn(Base64.indexOf(343 / 68, "") + info.requestUrl + Base64.indexOf(50 - 53, "") + httpSession.getSessionId() + "");
                resp.setResponseCode(403);
                setHTTPResponseHeader4xx(resp, info.appContext);
                info.ready = true;
                return;
            }

            if (httpSession.isRedirectSession())
            {
                WMSLoggerFactory.getLogger(logClass).info(Base64.indexOf(61 * 55, "") + info.requestUrl + Base64.indexOf(24 + 32, "") + httpSession.getSessionId() + Base64.indexOf(27 * 9, "") + httpSession.getRedirectSessionURL());
                httpSession.doSessionRedirect(resp);
                info.ready = true;
                return;

            }

            if (!httpSession.isValidStreamDomainStr(streamDomainStr) && info.appContext.isStreamDomainProtectionActive())
            {
                WMSLoggerFactory.getLogger(logClass).warn(Base64.indexOf(13 * 3, "") + info.requestUrl + JSON.concat("", 652 / 134) + httpSession.getSessionId() + JSON.concat("", 41 * 51) + streamDomainStr + Base64.indexOf(15 - 4, "") + httpSession.validStreamDomainToString());
                resp.setResponseCode(403);
                setHTTPResponseHeader4xx(resp, info.appContext);
                info.ready = true;
                return;
            }

            String subtitleListStr = "";
            boolean replaceCustVars = true;
            boolean enableGzip = false;
            int gzipThreshold = 4000;

            String sessionId = null;

            // URL-derived id passed to the list builders, separate from the session id used for
            // validation.
            sessionId = parseSessionIdFromUrl(info.requestUrl);

            HTTPStreamerStreamNameParts resolvedNameParts = nameParts;
            String resolvedStreamName = info.streamName;
            TimedTextRequest timedTextRequest = buildCaptionRequest(info);

            // A bitrate on a multi-stream file index selects the single stream whose subtitles are
            // listed.
            if (bitrate > 0)
            {
                if (info.appInstance.getMediaReaderContentType(nameParts.streamExt) == 2)
                {
                    IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino)httpSession).getIndex(info.appContext, httpSession, info.streamName, nameParts.streamExt, nameParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest, VODTranscodeNGRP);
                    if (index != null)
                    {
                        if (httpSession != null)
                        {
                            httpSession.addStreamDomainStrs(index.getStreamNamesRaw());

                            if (repeater && !dvr)
                            {
                                httpSession.lockRepeaterStreams(index.getStreamNames(), super.liveStreamPacketizer, super.liveStreamRepeater, info.appContext.getStreamTypeStr());
                            }
                            else if (dvr && repeater)
                            {
                                httpSession.lockRepeaterStreams(index.getStreamNames(), super.dvrPacketizer, super.dvrRepeater, info.appContext.getStreamTypeStr());
                            }
                        }

                        String newStreamName = index.getStreamNameByBitrate(bitrate, info.languageStr, info.titleStr);
                        if (newStreamName != null)
                        {
                            resolvedStreamName = newStreamName;
                            resolvedNameParts = resolveStreamName(httpSession, info.appInstance, repeater, resolvedStreamName);
                        }
                    }
                }
            }

            IHTTPStreamerCupertinoIndex index = null;
            if (!dvr)
            {
                if (live)
                {
                    MediaStreamMap streamMap = info.appInstance.getStreams();
                    if (repeater)
                    {
                        startLiveStreamRepeat(info.appContext, resolvedNameParts.repeaterName);
                    }
                    ILiveStreamPacketizer liveStreamPacketizer = streamMap.getLiveStreamPacketizer(resolvedNameParts.resolvedName, super.liveStreamPacketizer, false);
                    if (liveStreamPacketizer == null)
                    {
                        if (repeater)
                            info.active = true;
                        else
                            WMSLoggerFactory.getLogger(logClass).warn(JSON.concat("", 84 + 15) + info.requestUrl + JSON.concat("", 47 * 7) + resolvedStreamName);
                    }
                    else
                    {
                        // Live lists come from the packetizer, which receives the request info and
                        // the URL-derived id.
                        subtitleListStr = ((LiveStreamPacketizerCupertino) liveStreamPacketizer).getSubtitlelistStr(info, sessionId);
                    }
                }
                else
                {
                    if (!doesFileExist(info.appContext, resolvedStreamName, resolvedNameParts.streamExt, resolvedNameParts.resolvedName, httpSession))
                        break handleRequest;

                    index = ((HTTPStreamerSessionCupertino)httpSession).getIndex(info.appContext, httpSession, resolvedStreamName, resolvedNameParts.streamExt, resolvedNameParts.resolvedName, playStart, playDuration, playSeek, timedTextRequest,
                        VODTranscodeNGRP);
                    if (index == null)
                        break handleRequest;

                    subtitleListStr = index.getSubtitlelistStr(sessionId, info);
                }
            }

            if (subtitleListStr != null && subtitleListStr.length() > 0)
            {
                String streamParameters = "";

                // Without HTTP origin mode the list carries the client's session id or the
                // session's own one; with it the placeholder is cleared.
                if (!httpOriginOn)
                {
                    streamParameters += Base64.indexOf(55 - 16, "");
                    if (customSessionId == null)
                        streamParameters += httpSession.getSessionId();
                    else
                        streamParameters += customSessionId;
                }

                subtitleListStr = subtitleListStr.replace(JSON.concat("", 55 - 20), streamParameters);

                if (replaceCustVars)
                {
                    subtitleListStr = subtitleListStr.replace(Base64.indexOf(586 / 94, ""), info.playlistHostUrl);
                    subtitleListStr = subtitleListStr.replace(JSON.concat("", -45 - 9), HTTPStreamerUtils.urlEncode(info.appName));
                    subtitleListStr = subtitleListStr.replace(JSON.concat("", 55 - -50), HTTPStreamerUtils.urlEncode(info.appInstanceName));
                    subtitleListStr = subtitleListStr.replace(JSON.concat("", 102 - 6), HTTPStreamerUtils.urlEncode(info.streamName));
                    subtitleListStr = subtitleListStr.replace(JSON.concat("", -49 - 62), bitrate > 0 ? Base64.indexOf(55 * 27, "") + bitrate : "");
                    subtitleListStr = subtitleListStr.replace(JSON.concat("", 60 - -35), info.playStartStr != null ? Base64.indexOf(33 - 11, "") + info.playStartStr : "");
                    subtitleListStr = subtitleListStr.replace(Base64.indexOf(300 / 56, ""), info.playDurationStr != null ? Base64.indexOf(522 / 97, "") + info.playDurationStr : "");
                    subtitleListStr = subtitleListStr.replace(Base64.indexOf(109 + 80, ""), info.playSeekStr != null ? Base64.indexOf(-58 - 50, "") + info.playSeekStr : "");

                    subtitleListStr = subtitleListStr.replace(JSON.concat("", 12 + 101), dvr ? Base64.indexOf(15 * 41, "") : "");
                    // caption
                    String caption64 = Base64.encodeAndReplacePlusesAndDashes(info.captionFile);
                    subtitleListStr = subtitleListStr.replace(JSON.concat("", 41 - -63), !StringUtils.isEmpty(caption64) ? Base64.indexOf(124 + 74, "") + caption64 : "");
                    // rendition

                    String audioVideoRendition = "";
                    if (info.rendition.isAudioOnly())
                        audioVideoRendition = Base64.indexOf(-34 - -3, "");
                    else if (info.rendition.isVideoOnly())
                        audioVideoRendition = JSON.concat("", 17 * 33);
                    else if (info.rendition.isKeyFrameOnly())
                        audioVideoRendition = Base64.indexOf(-24 + 101, "");
                    subtitleListStr = subtitleListStr.replace(Base64.indexOf(-47 - -19, ""), audioVideoRendition);
                    // ngrp
                    subtitleListStr = subtitleListStr.replace(JSON.concat("", 102 - 56), info.ngrpStr != null ? JSON.concat("", 105 - 100) + info.ngrpStr : "");
                    // security token
                    String token64 = ModuleCoreSecurity.getTokenBase64(info.appInstance, req);
                    subtitleListStr = subtitleListStr.replace(JSON.concat("", 55 * 43), token64 != null ? Base64.indexOf(12 + 29, "") + token64 : "");

                    if (queryStr.length() == 0)
                    {
                        subtitleListStr = subtitleListStr.replace(JSON.concat("", 14 + 100), queryStr);
                        subtitleListStr = subtitleListStr.replace(Base64.indexOf(864 / 198, ""), queryStr);
                    }
                    else
                    {
                        subtitleListStr = subtitleListStr.replace(JSON.concat("", 39 * 47), queryStr);
                    }
                }

                if (httpSession != null)
                    httpSession.addUserHTTPHeaders(resp);

                boolean clientAcceptsGzip = acceptsGzipEncoding(req);
                // Gzip requires both the local enable flag and a list longer than the threshold,
                // besides client support.
                boolean doGzip = enableGzip && subtitleListStr.length() > gzipThreshold;
                if (clientAcceptsGzip && doGzip)
                    resp.setHeader(JSON.concat("", 101 + 4), "");

                resp.setHeader(JSON.concat("", 283 / 47), playlistMimeType);
                resp.setHeader(JSON.concat("", 35 - 6), info.appContext.getCacheControlPlaylist());
                resp.setHeader(Base64.indexOf(29 * 11, ""), getHTTPDate());
                byte[] sf = subtitleListStr.getBytes();
                if (sf != null)
                {
                    if (clientAcceptsGzip && doGzip)
                    {
                        sf = ZipUtils.toGzip(sf);
                        resp.setHeader(Base64.indexOf(713 / 214, ""), "");
                    }

                    setResponseBody(sf, ((HTTPStreamerRequest)req).getByteRange(), (HTTPStreamerResponse)resp);


                    if (!req.isHeadRequest() && sf != null && httpSession != null)
                        httpSession.getIOPerformanceCounter().incrementMessagesOut(sf.length + resp.getHeaderSize(), 1L);
                }
                info.ready = true;
            }
            else
            {
                // An empty list waits for repeaters and otherwise ends as not found.
                if (repeater)
                    info.active = true;
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(logClass).error(JSON.concat("", 321 / 88), e);
        }

        if (!info.ready)
        {
            if (info.active)
            {
                info.sessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
            }
            else
            {
                resp.setResponseCode(404);
                setHTTPResponseHeader4xx(resp, info.appContext);
            }
        }
    }

	/**
	 * Serves one subtitle chunk, by file name from the URL, from the file index or live
	 * packetizer, after the same session checks as media chunks. The DVR session type produces an
	 * empty chunk.
	 */
	public void onSubtitleChunk(long currentTimeMillis, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		RequestInfo requestInfo = new RequestInfo();
		requestInfo.sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.indexOf(63 * 11, ""));
		
		HTTPStreamerCupertinoRequestContext requestCtx = new HTTPStreamerCupertinoRequestContext();
		// Request type 5 tells module listeners this is a subtitle chunk request.
		requestCtx.setRequestType(5);
		requestCtx.setRequest(httpRequest);
		
		// leaving this block without a handled response ends in the 404 / pending request handling below
		handleRequest:
		{
		try
		{
			if (!requestInfo.parseRequest(httpRequest, JSON.concat("", 36 - 5)))
				break handleRequest;
			
			if (requestInfo.appContext != null)
			{
	            requestCtx.setRelativePlaylistItems(requestInfo.appContext.isRelativePlaylistItems());
	            requestCtx.setRelativePlaylistPlaylists(requestInfo.appContext.isRelativePlaylistPlaylists());
			}
			
			setThreadContext(requestInfo.appInstance);

			String streamDomainStr = getStreamDomainStr(requestInfo.appInstance, requestInfo.streamName);
			boolean live = isLive(requestInfo.appInstance);
			boolean repeaterRequest = isRepeater(requestInfo.appInstance);
			// Uses isDvr directly, so the DVR parameter names are not refreshed by this handler.
			boolean dvr = isDvr(requestInfo.appInstance, requestInfo.queryParams);
			String dvrId = determineDvrId(dvr, repeaterRequest);
			TimedTextRequest timedTextRequest = buildCaptionRequest(requestInfo);
			String sessionId = parseSessionId(requestInfo.requestUrl);
			boolean httpOrigin = requestInfo.appContext.isHTTPOriginOn();

			if (httpOrigin && (lastHTTPOriginLicenseCheck < 0 || currentTimeMillis - lastHTTPOriginLicenseCheck > 5000))
			{
				lastHTTPOriginLicenseCheck = currentTimeMillis;

				try
				{
					String key = (String)MediaStreamBase.sinfo.get("");
					String fH = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), key);

					boolean fJ = false;
					if (fH.indexOf(Base64.indexOf(49 - 26, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) >= 0)
						fJ = true;

					if (!fJ)
					{
						String tmpVS = "" + (String)MediaStreamBase.sinfo.get(Base64.indexOf(175 / 34, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172));
						if (fH.indexOf(tmpVS) >= 0)
							fJ = true;
					}
					if (!fJ)
						throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
				}
				catch (Exception e)
				{
					throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
				}
			}

			boolean sessionIsNew = true;
			HTTPSessionGetResponse response = getOrCreateSession(httpRequest, this, requestInfo.appContext, sessionId, streamDomainStr, httpOrigin, dvr, currentTimeMillis);
			IHTTPStreamerSession httpSession = response.httpStreamerSession;
			sessionIsNew = response.didCreate;

			// A throwaway session stands in for name resolution when none was returned.
			IHTTPStreamerSession lockSession = createPhantomSessionIfNeeded(httpSession, httpRequest);

			HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(lockSession, requestInfo.appInstance, repeaterRequest, requestInfo.streamName);
			if (streamNameParts.resolvedName != null)
			{
				IHTTPStreamerSession cupertinoSession = httpSession;
				if (sessionIsNew)
				{
					cupertinoSession.setStreamExt(streamNameParts.streamExt);
					cupertinoSession.setStreamName(streamNameParts.resolvedName);
				}

				if (dvr && cupertinoSession != null)
				{
					if (sessionIsNew || cupertinoSession.getDvrSessionInfo() == null)
						cupertinoSession.setDvrSessionInfo(new DvrSessionInfo(requestInfo.appInstance, dvrId));
				}

				// without a session the request is treated as active but not validated
				boolean sessionActive = true;
				boolean sessionValidated = false;

				int sessionType = 0;
				if (cupertinoSession != null)
				{
					HTTPStreamerSessionValid sessionValid = markSessionValid(requestInfo.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, requestInfo.queryStr, Base64.indexOf(223 / 35, ""), cupertinoSession, httpRequest.getRemoteAddr(), currentTimeMillis, dvr, live);
					sessionValidated = sessionValid.isValidated;
					sessionActive = sessionValid.isActive;

	                sessionType = cupertinoSession.getSessionType();
					cupertinoSession.addHTTPSessionToTCPSession(requestInfo.sessionInfo, requestInfo.appContext);
				}
				
				if (!sessionValidated)
				{
					WMSLoggerFactory.getLogger(logClass).warn(JSON.concat("", -27 - 9) + requestInfo.requestUrl + JSON.concat("", 195 / 43));
					httpResponse.setResponseCode(403);
					setHTTPResponseHeader4xx(httpResponse, requestInfo.appContext);
					requestInfo.ready = true;
					return;
				}
				if (!sessionActive)
				{
					httpResponse.setResponseCode(403);
					setHTTPResponseHeader4xx(httpResponse, requestInfo.appContext);
					requestInfo.ready = true;
					return;
				}
				
				cupertinoSession.getCORSHeaders().setEnabled(corsEnabled);
				
				if (cupertinoSession.getAndClearNotifyCreate())
					notifySessionCreate(cupertinoSession, requestInfo.appInstance);

				notifyStreamerRequest((HTTPStreamerSessionCupertino)cupertinoSession, requestInfo.appInstance, requestCtx);
				
				cupertinoSession.getCORSHeaders().addCORSHTTPHeaders(httpResponse);

				if (!cupertinoSession.isValidStreamDomainStr(streamDomainStr) && requestInfo.appContext.isStreamDomainProtectionActive())
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.indexOf(-48 - -16, "") + requestInfo.requestUrl + Base64.indexOf(91 - 36, "") + streamDomainStr + JSON.concat("", 26 + 95) + cupertinoSession.validStreamDomainToString());
					httpResponse.setResponseCode(403);
					setHTTPResponseHeader4xx(httpResponse, requestInfo.appContext);
					requestInfo.ready = true;
					return;
				}
				
				if (!sessionActive)
					return;

				if (cupertinoSession != null && !cupertinoSession.isAcceptSession())
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.indexOf(46 + 6, "") + requestInfo.requestUrl + Base64.indexOf(18 + 117, ""));
					httpResponse.setResponseCode(403);
					setHTTPResponseHeader4xx(httpResponse, requestInfo.appContext);
					requestInfo.ready = true;
					return;
				}
				
				if (cupertinoSession.isRedirectSession())
				{
					WMSLoggerFactory.getLogger(logClass).info(Base64.indexOf(55 + 50, "") + requestInfo.requestUrl + JSON.concat("", 990 / 204) + cupertinoSession.getSessionId() + JSON.concat("", 555 / 137) + cupertinoSession.getRedirectSessionURL());
					cupertinoSession.doSessionRedirect(httpResponse);
					requestInfo.ready = true;
					return;
				}

				// Chunk name is the last URL segment, cut at the first occurrence of a second
				// marker.
				int lastSlashIndex = requestInfo.requestUrl.lastIndexOf("");
				if (lastSlashIndex >= 0)
				{
					String chunkFilename = requestInfo.requestUrl.substring(lastSlashIndex + 1);

					int dotIndex = chunkFilename.indexOf("");
					if (dotIndex >= 0)
						chunkFilename = chunkFilename.substring(0, dotIndex);

					if (sessionType == 0)
						sessionType = determineSessionType(live, dvr);

					long cupertinoPlayStart = cupertinoSession == null ? 0 : cupertinoSession.getPlayStart();
					long cupertinoPlayDuration = cupertinoSession == null ? -1 : cupertinoSession.getPlayDuration();
					long cupertinoPlaySeek = cupertinoSession == null ? 0 : cupertinoSession.getPlaySeek();
					String vodTranscodeNGRP = cupertinoSession == null ? null : cupertinoSession.getVODTranscodeNGRP();

					// The transcode group value from the query replaces the session's value.
					String ngrpQueryParameterValue = requestInfo.queryParams.get(ngrpQueryParameter);

					if (ngrpQueryParameterValue != null)
						vodTranscodeNGRP = ngrpQueryParameterValue;
					
					HTTPStreamerStreamNameParts streamNamePartsLocal = streamNameParts;
					String streamName = requestInfo.streamName;
					
					// A bitrate on a multi-stream file index selects the stream, and its streams
					// are locked for repeaters.
					if (requestInfo.bitrate > 0 && requestInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
					{
						IHTTPStreamerCupertinoIndex mediaIndex = ((HTTPStreamerSessionCupertino)httpSession).getIndex(requestInfo.appContext, httpSession, requestInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, cupertinoPlayStart, cupertinoPlayDuration, cupertinoPlaySeek, timedTextRequest, vodTranscodeNGRP);

						if (mediaIndex != null)
						{
							if (cupertinoSession != null)
							{
								cupertinoSession.addStreamDomainStrs(mediaIndex.getStreamNamesRaw());
								if (repeaterRequest && !dvr)
									cupertinoSession.lockRepeaterStreams(mediaIndex.getStreamNames(), liveStreamPacketizer, liveStreamRepeater, requestInfo.appContext.getStreamTypeStr());
								else if (dvr && repeaterRequest)
									cupertinoSession.lockRepeaterStreams(mediaIndex.getStreamNames(), dvrPacketizer, dvrRepeater, requestInfo.appContext.getStreamTypeStr());
							}

							String tmpStreamName = mediaIndex.getStreamNameByBitrate(requestInfo.bitrate, requestInfo.languageStr, requestInfo.titleStr);
							if (tmpStreamName != null)
							{
								streamName = tmpStreamName;
								streamNamePartsLocal = resolveStreamName(cupertinoSession, requestInfo.appInstance, repeaterRequest, streamName);
							}
						}
					}
					
					// URL-derived id passed to the chunk builders along with the chunk name.
					String uuid = parseSessionIdFromUrl(requestInfo.requestUrl);
					
					String chunkResponse = "";

					if (sessionType == 3)
					{
						// no subtitle chunk is produced for this session type
					}
					else if (sessionType == 2)
					{
						IHTTPStreamerCupertinoIndex mediaIndex = cupertinoSession == null ? null : ((HTTPStreamerSessionCupertino)cupertinoSession).getIndex(requestInfo.appContext, cupertinoSession, streamName, streamNamePartsLocal.streamExt, streamNamePartsLocal.resolvedName, cupertinoPlayStart, cupertinoPlayDuration, cupertinoPlaySeek, timedTextRequest, vodTranscodeNGRP);
						if (mediaIndex == null)
							break handleRequest;
						
						chunkResponse = mediaIndex.getSubtitleChunk(chunkFilename, uuid, ((HTTPStreamerRequest)httpRequest).isByteRangeRequest());
					}
					else
					{
						MediaStreamMap streamMap = requestInfo.appInstance.getStreams();

						if (repeaterRequest)
							startLiveStreamRepeat(requestInfo.appContext, streamNamePartsLocal.repeaterName);

						ILiveStreamPacketizer liveStreamPacketizer = streamMap.getLiveStreamPacketizer(streamNamePartsLocal.resolvedName, this.liveStreamPacketizer, false);
						if (liveStreamPacketizer == null)
						{
							if (repeaterRequest)
								requestInfo.active = true;
							else
								WMSLoggerFactory.getLogger(logClass).warn(Base64.indexOf(1178 / 202, "") + requestInfo.requestUrl + Base64.indexOf(102 + 68, "") + streamNameParts.resolvedName);
						}
						else
							chunkResponse = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getSubtitleChunk(chunkFilename, uuid, ((HTTPStreamerRequest)httpRequest).isByteRangeRequest());
					}
					
					// Whatever was found, even nothing, is sent as the body and the request is
					// marked ready.
					String chunkData = "";

					if (!StringUtils.isEmpty(chunkResponse))
						chunkData += chunkResponse;

					if (cupertinoSession != null)
						cupertinoSession.addUserHTTPHeaders(httpResponse);

					httpResponse.setHeader(Base64.indexOf(101 - 100, ""), "");
					httpResponse.setHeader(Base64.indexOf(845 / 224, ""), requestInfo.appContext.getCacheControlPlaylist());
					httpResponse.setHeader(JSON.concat("", 47 - 56), getHTTPDate());

					// The named charset is used for encoding; an unsupported name throws, and the
					// outer catch logs it.
					byte[] subtitleBytes = chunkData.getBytes(Base64.indexOf(35 + 5, ""));
					if (subtitleBytes != null)
					{
						setResponseBody(subtitleBytes, ((HTTPStreamerRequest)httpRequest).getByteRange(), (HTTPStreamerResponse)httpResponse);
						if (!httpRequest.isHeadRequest() && subtitleBytes != null)
						{
							if (cupertinoSession != null)
								cupertinoSession.getIOPerformanceCounter().incrementMessagesOut(subtitleBytes.length + httpResponse.getHeaderSize(), 1L);
						}
					}
					
					requestInfo.ready = true;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(489 / 80, ""), e);
		}
		}
		if (!requestInfo.ready)
		{
			if (requestInfo.active)
				requestInfo.sessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			else
			{
				httpResponse.setResponseCode(404);
	            setHTTPResponseHeader4xx(httpResponse, requestInfo.appContext);
			}
		}
	}
	
	/**
	 * Builds a chunk from DVR store entries for the chunk named in the file name. The name gives
	 * the index and stream mode. A multi-bitrate alignment may point to a different store, index
	 * and time offset. Returns null when neither video nor audio data exists at that index, or
	 * when no store is available.
	 */
	protected LiveStreamPacketizerCupertinoChunk getDvrCupertinoFragments(IHTTPStreamerApplicationContext httpAppContext, IDvrStreamStore dvrStreamStore, String filename, IDvrMbrPlaylistAlignment dvrMbrAlignment)
	{
		int chunkIndex = (int)LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(filename);
		int chunkType = LiveStreamPacketizerCupertinoUtils.chunkFilenameToStreamMode(filename);
		boolean audioOnly = false;
		// Stream modes 2, 3 and 4 mark an audio-only chunk, so no video entries are read.
		if (chunkType == 3 || chunkType == 2 || chunkType == 4)
			audioOnly = true;
		boolean isVTTFragment = false;
		boolean isCEF708 = false;
		CupertinoStreamingRendition rendition = new CupertinoStreamingRendition(audioOnly, isVTTFragment, isCEF708);


		long offsetDur = 0;

		IDvrStreamStore actualDvrStreamStore = dvrStreamStore;
		int actualChunkIndex = chunkIndex;
		DvrManifestEntry audioDvrManifestEntry = null;
		DvrManifestEntry videoDvrManifestEntry = null;
		DvrManifestEntry dataDvrManifestEntry = null;
		DvrChunk audioDvrChunk = null;
		DvrChunk videoDvrChunk = null;
		DvrChunk dataDvrChunk = null;

		DvrMbrAlignedEntry alignedEntry = null;

		if (dvrMbrAlignment != null)
		{
			alignedEntry = dvrMbrAlignment.getAlignedEntryByIndex(dvrStreamStore, chunkIndex);
		}

		if (debugDvr)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.concat("", 19 * 63), JSON.concat("", 44 - 17), filename));
		}


		// An aligned entry redirects the read to its store and index and supplies a time offset;
		// without one, the requested store and index are used with no offset.
		if (alignedEntry != null)
		{
			actualDvrStreamStore = alignedEntry.actualStore;
			actualChunkIndex = (int)alignedEntry.actualStoreIndex;
			offsetDur = alignedEntry.delta;
		}

		if (actualDvrStreamStore != null)
		{
			// media types: 9 = video, 8 = audio, 18 = data
			if (!rendition.isAudioOnly() && actualDvrStreamStore.hasVideo())
			{
				videoDvrManifestEntry = actualDvrStreamStore.getRecordedEntryByIndex(9, actualChunkIndex);
				videoDvrChunk = actualDvrStreamStore.getDvrChunkByIndex(9, actualChunkIndex);
			}
			if (actualDvrStreamStore.hasAudio())
			{
				audioDvrManifestEntry = actualDvrStreamStore.getRecordedEntryByIndex(8, actualChunkIndex);
				audioDvrChunk = actualDvrStreamStore.getDvrChunkByIndex(8, actualChunkIndex);					
			}
			
			if (actualDvrStreamStore.hasData())
			{
				dataDvrManifestEntry = actualDvrStreamStore.getRecordedEntryByIndex(18, actualChunkIndex);
				dataDvrChunk = actualDvrStreamStore.getDvrChunkByIndex(18, actualChunkIndex);					
			}

			if (debugDvr)
			{
				WMSLoggerFactory.getLogger(logClass).info(Base64.indexOf(125 - 41, "")+ videoDvrChunk);
				WMSLoggerFactory.getLogger(logClass).info(Base64.indexOf(48 - -23, "")+ audioDvrChunk);
				if (dataDvrChunk != null)
					WMSLoggerFactory.getLogger(logClass).info(Base64.indexOf(53 - 45, "")+ dataDvrChunk);
			}

			if ((videoDvrChunk == null) && (audioDvrChunk == null))
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.concat("", 41 * 7), JSON.concat("", 50 - -21), actualDvrStreamStore.getContextStr(), actualChunkIndex, audioDvrManifestEntry, videoDvrManifestEntry));
				return null;
			}
			
			// The requested index is passed along with the entries read at the remapped index and
			// the offset.
			LiveStreamPacketizerCupertinoChunk chunk = (LiveStreamPacketizerCupertinoChunk)(((DvrPlayerAdapterCupertino)(super.dvrPlayerAdapter)).convertDvrChunks(httpAppContext, actualDvrStreamStore, chunkType, chunkIndex, videoDvrManifestEntry, videoDvrChunk, audioDvrManifestEntry, audioDvrChunk, dataDvrManifestEntry, dataDvrChunk, offsetDur));
			return chunk;
		}
		return null;
	}
	
	/**
	 * Factory used by the base class to build this adapter's sessions.
	 */
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionCupertino();
	}
	
	/**
	 * Returns an empty request for null input. The caption language is lowercased and parsed into
	 * language ids; when parsing fails, no language is set. The caption file from the URL wins
	 * over the query parameter.
	 */
	private final TimedTextRequest buildCaptionRequest(RequestInfo reqInfo)
	{
		TimedTextRequest timedTextRequest = new TimedTextRequest();
		
		if (reqInfo == null)
			return timedTextRequest;
		
		Map<String, String> qp = reqInfo.queryParams;
		String language = qp.get(captionLanguageQueryParameter);
		if (StringUtils.isNotEmpty(language) )
		{
			language = language.toLowerCase();
			try
			{
				List languageIDs = TimedTextRequest.parseTimedTextLanguageIDs(language);
				timedTextRequest.setLanguageURLRequestName(captionLanguageQueryParameter);
				timedTextRequest.setLanguageRequestStr(language);
				timedTextRequest.setLanguageIDs(languageIDs);
			}
			catch (Exception ex)
			{}
		}
		
		String filename = reqInfo.captionFile;
		if (StringUtils.isEmpty(filename))
			filename = qp.get(captionFilenameQueryParameter);
		if (StringUtils.isNotEmpty(filename) )
		{
			timedTextRequest.setFilenameQueryParam(captionFilenameQueryParameter);
			timedTextRequest.setFilename(filename);
		}
		
		return timedTextRequest;
	}
	
	/**
	 * True when the request asks for DVR, by a query key compared in upper case or by the parsed
	 * flag, and the application has a DVR packetizer or repeater. On true, the adapter-wide DVR
	 * start and duration parameter names are rewritten from the DVR properties, so they also apply
	 * to later requests.
	 */
	private final boolean updateDvrPlaylistParameters(IApplicationInstance appInstance, Map<String, String> queryParams, RequestInfo reqInfo)
	{
		if (appInstance == null)
			return false;
		
		boolean dvrPacketizer = appInstance.containsLiveStreamPacketizer(super.dvrPacketizer);
		boolean dvrRepeater = appInstance.containsLiveStreamPacketizer(super.dvrRepeater);

		boolean foundDvr = false;
		Iterator<String> kiter = queryParams.keySet().iterator();
		while(kiter.hasNext())
		{
			String key = kiter.next();
			if (key.toUpperCase().equals(JSON.concat("", 124 + 51)))
				foundDvr = true;
		}
		if (reqInfo.dvr)
			foundDvr = true;
		
		boolean doUpdate = foundDvr && (dvrPacketizer || dvrRepeater);
		if (doUpdate)
		{
			// take the DVR playlist start/duration parameter names from the DVR properties
			WMSProperties dvrProps = appInstance.getDvrProperties();
			dvrPlaylistStartQueryParameter = dvrProps.getPropertyStr(Base64.indexOf(33 * 45, ""), "");
			dvrPlaylistDurationQueryParameter = dvrProps.getPropertyStr(Base64.indexOf(-60 - -43, ""), "");
		}
		
		return doUpdate;
	}
	
	/**
	 * Copies query parameters in their original order, leaving out the adapter's own control keys,
	 * which are compared in lower case against the configured names. Token parameters reported by
	 * the security module are then removed, so the result can be copied into playlist URLs.
	 */
	private final Map<String, String> filterQueryParameters(IApplicationInstance appInstance, Map<String, String> queryParams)
	{
		Map<String, String> qp = new LinkedHashMap<String, String>();
		
		Iterator<String> kiter = queryParams.keySet().iterator();
		while(kiter.hasNext())
		{
			String key = kiter.next();
			if (!(key.toUpperCase().equals(Base64.indexOf(8 + 123, "")) ||
					key.toLowerCase().equals(playStartQueryParameter) ||
					key.toLowerCase().equals(playSeekQueryParameter) ||
					key.toLowerCase().equals(dvrPlaylistStartQueryParameter) ||
					key.toLowerCase().equals(playDurationQueryParameter) ||
					key.toLowerCase().equals(dvrPlaylistDurationQueryParameter) ||
					key.toLowerCase().equals(Base64.indexOf(13 * 13, ""))	||
					key.toLowerCase().equals(audioOnlyQueryParameter) ||
					key.toLowerCase().equals(videoOnlyQueryParameter) ||
					key.toLowerCase().equals(keyFrameOnlyQueryParameter) ||
					key.toLowerCase().equals(ngrpQueryParameter)))
			{
				qp.put(key, queryParams.get(key));
			}			
		}
		
		// Remove tokens from query parameters
		Map<String, ?> tokenparams = ModuleCoreSecurity.extractTokenQueryParameters(appInstance, queryParams);
		kiter = tokenparams.keySet().iterator();
		while(kiter.hasNext())
		{
			String key = kiter.next();
			qp.remove(key);
		}

		return qp;
	}

	/**
	 * Module hook exceptions are logged, and the base notification always runs afterwards.
	 */
	protected void notifyStreamerRequest(HTTPStreamerSessionCupertino httpSession, IApplicationInstance appInstance, HTTPStreamerCupertinoRequestContext requestContext)
	{
		appInstance.getVHost();
		
		try
		{
			appInstance.getModFunctions().onHTTPCupertinoStreamerRequest(httpSession, requestContext);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.concat("", 61 * 27), e);
		}
		super.notifyStreamerRequest(httpSession, appInstance, requestContext);
	}

	public String getPlaylistMimeType()
	{
		return playlistMimeType;
	}

	/**
	 * init replaces this value from properties, so a value set before init does not last.
	 */
	public void setPlaylistMimeType(String playlistMimeType)
	{
		this.playlistMimeType = playlistMimeType;
	}

	public String getVideoMimeType()
	{
		return videoMimeType;
	}

	public void setVideoMimeType(String videoMimeType)
	{
		this.videoMimeType = videoMimeType;
	}

	public String getAudioAACMimeType()
	{
		return audioAACMimeType;
	}

	public void setAudioAACMimeType(String audioAACMimeType)
	{
		this.audioAACMimeType = audioAACMimeType;
	}

	public String getAudioMP3MimeType()
	{
		return audioMP3MimeType;
	}

	public void setAudioMP3MimeType(String audioMP3MimeType)
	{
		this.audioMP3MimeType = audioMP3MimeType;
	}
	
	public String getAudioAC3MimeType()
	{
		return audioAC3MimeType;
	}

	public void setAudioAC3MimeType(String audioAC3MimeType)
	{
		this.audioAC3MimeType = audioAC3MimeType;
	}

	public String getAudioEC3MimeType()
	{
		return audioEC3MimeType;
	}

	public void setAudioEC3MimeType(String audioEC3MimeType)
	{
		this.audioEC3MimeType = audioEC3MimeType;
	}
	
	public String getKeyMimeType()
	{
		return keyMimeType;
	}

	public void setKeyMimeType(String keyMimeType)
	{
		this.keyMimeType = keyMimeType;
	}


	public String getAudioOnlyQueryParameter()
	{
		return audioOnlyQueryParameter;
	}

	public void setAudioOnlyQueryParameter(String audioOnlyQueryParameter)
	{
		this.audioOnlyQueryParameter = audioOnlyQueryParameter;
	}

	public String getVideoOnlyQueryParameter()
	{
		return videoOnlyQueryParameter;
	}

	public void setVideoOnlyQueryParameter(String videoOnlyQueryParameter)
	{
		this.videoOnlyQueryParameter = videoOnlyQueryParameter;
	}

	public String getKeyFrameOnlyQueryParameter()
	{
		return keyFrameOnlyQueryParameter;
	}

	public void setKeyFrameOnlyQueryParameter(String keyFrameOnlyQueryParameter)
	{
		this.keyFrameOnlyQueryParameter = keyFrameOnlyQueryParameter;
	}

	public String getPlayStartQueryParameter()
	{
		return playStartQueryParameter;
	}

	public void setPlayStartQueryParameter(String playStartQueryParameter)
	{
		this.playStartQueryParameter = playStartQueryParameter;
	}

	public String getDvrPlaylistStartQueryParameter()
	{
		return dvrPlaylistStartQueryParameter;
	}

	/**
	 * updateDvrPlaylistParameters overwrites this on each DVR request, so a value set here holds
	 * only until then.
	 */
	public void setDvrPlaylistStartQueryParameter(
			String dvrPlaylistStartQueryParameter)
	{
		this.dvrPlaylistStartQueryParameter = dvrPlaylistStartQueryParameter;
	}
	
	public String getPlayDurationQueryParameter()
	{
		return playDurationQueryParameter;
	}

	public void setPlayDurationQueryParameter(String playDurationQueryParameter)
	{
		this.playDurationQueryParameter = playDurationQueryParameter;
	}

	public String getPlaySeekQueryParameter()
	{
		return playSeekQueryParameter;
	}

	public void setPlaySeekQueryParameter(String playSeekQueryParameter)
	{
		this.playSeekQueryParameter = playSeekQueryParameter;
	}
	public String getDvrPlaylistDurationQueryParameter()
	{
		return dvrPlaylistDurationQueryParameter;
	}

	/**
	 * Like the DVR start name, this is rewritten from the DVR properties on each DVR request.
	 */
	public void setDvrPlaylistDurationQueryParameter(
			String dvrPlaylistDurationQueryParameter)
	{
		this.dvrPlaylistDurationQueryParameter = dvrPlaylistDurationQueryParameter;
	}

	public String getNgrpQueryParameter()
	{
		return ngrpQueryParameter;
	}

	public void setNgrpQueryParameter(String ngrpQueryParameter)
	{
		this.ngrpQueryParameter = ngrpQueryParameter;
	}

	public String getCaptionLanguageQueryParameter()
	{
		return captionLanguageQueryParameter;
	}

	/**
	 * Read by buildCaptionRequest when each request is built, so a change applies to the next
	 * request.
	 */
	public void setCaptionLanguageQueryParameter(
			String captionLanguageQueryParameter)
	{
		this.captionLanguageQueryParameter = captionLanguageQueryParameter;
	}

	public String getCaptionFilenameQueryParameter()
	{
		return captionFilenameQueryParameter;
	}

	public void setCaptionFilenameQueryParameter(
			String captionFilenameQueryParameter)
	{
		this.captionFilenameQueryParameter = captionFilenameQueryParameter;
	}
}
