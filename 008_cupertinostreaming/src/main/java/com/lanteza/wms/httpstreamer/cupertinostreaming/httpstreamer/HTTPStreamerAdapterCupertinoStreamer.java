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
import java.util.Map;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	public class RequestInfo
	{
		boolean ready = false;
		boolean active = false;
		RtmpSessionInfo sessionInfo = null;

		String requestUrl = null;
		CupertinoStreamingURL streamingUrl = null;

		String appName = null;
		String appInstanceName = null;
		String streamName = null;
		String ipAddress = null;
		String queryStr = null;
		long bitrate = 0;

		public String languageStr = null;
		public String titleStr = null;
		public String captionFile = null;

		String playStartStr = null;
		String playDurationStr = null;
		String playSeekStr = null;

		boolean dvr = false;
		String wowzaSessionId = null;
		String ngrpStr = null;
		Map<String, String> queryParams = null;

		public CupertinoStreamingRendition rendition = null;

		HTTPStreamerApplicationContextCupertinoStreamer appContext = null;
		String playlistHostDomain = null;
		String playlistHostUrl = null;
		IApplicationInstance appInstance = null;

		RequestInfo()
		{
		}

		final boolean parseRequest(IHTTPRequest httpRequest, String fileExt)
		{
			boolean ready = false;

			requestUrl = httpRequest.getHeader(JSON.concat("", 97 - 31));
			if (requestUrl != null)
			{
				requestUrl = HTTPStreamerUtils.urlDecode(requestUrl);

				if (debugLog)
					WMSLoggerFactory.getLogger(logClass).info(JSON.concat("", 119 + 51) + fileExt + Base64.indexOf(7 * 35, "") + requestUrl);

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

				boolean audioOnly = streamingUrl.isAudioOnly();
				boolean videoOnly = streamingUrl.isVideoOnly();
				boolean hasKeyFrameEvery2Sec = streamingUrl.isKeyFrameOnly();

				queryParams = HTTPUtils.splitQueryStr(queryStr);

				// query parameters override the rendition flags taken from the URL
				if (queryParams.containsKey(audioOnlyQueryParameter))
					audioOnly = true;
				if (queryParams.containsKey(videoOnlyQueryParameter))
					videoOnly = true;
				if (queryParams.containsKey(keyFrameOnlyQueryParameter))
					hasKeyFrameEvery2Sec = true;

				rendition = new CupertinoStreamingRendition(audioOnly, videoOnly, hasKeyFrameEvery2Sec);

				ngrpStr = streamingUrl.getNGRPStr();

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
				if (queryParams.containsKey(dvrPlaylistStartQueryParameter))
				{
					playStartStr = queryParams.get(dvrPlaylistStartQueryParameter);
				}
				if (queryParams.containsKey(playDurationQueryParameter))
				{
					playDurationStr = queryParams.get(playDurationQueryParameter);
				}
				if (queryParams.containsKey(dvrPlaylistDurationQueryParameter))
				{
					playDurationStr = queryParams.get(dvrPlaylistDurationQueryParameter);
				}
				if (queryParams.containsKey(JSON.concat("", 706 / 151)))
					wowzaSessionId = queryParams.get(Base64.indexOf(12 - -61, ""));
				if (queryParams.containsKey(ngrpQueryParameter))
				{
					ngrpStr = queryParams.get(ngrpQueryParameter);
				}

				appContext = (HTTPStreamerApplicationContextCupertinoStreamer) getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);

				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(JSON.concat("", 647 / 193) + fileExt + Base64.indexOf(33 * 43, "") + requestUrl + JSON.concat("", 13 * 7) + appName + "" + appInstanceName);
				}
				else
				{
					playlistHostDomain = appContext.getPlaylistHostDomain();
					playlistHostUrl = httpRequest.getHeader(Base64.indexOf(313 / 57, ""));

					if (playlistHostDomain != null)
						playlistHostUrl = appContext.getPlaylistHostProtocol() + playlistHostDomain;
					else if (playlistHostUrl != null)
						playlistHostUrl = appContext.getPlaylistHostProtocol() + playlistHostUrl;
					else
						playlistHostUrl = "";

					appInstance = appContext.getAppInstance();
					ready = true;
				}
			}

			return ready;
		}
	}

	private static final Class<HTTPStreamerAdapterCupertinoStreamer> logClass = HTTPStreamerAdapterCupertinoStreamer.class;

	private boolean corsEnabled = false;

	protected boolean debugLog = false;
	protected boolean debugDvr = false;

	protected boolean queryStringValueEncoding = true;

	protected int requestTimeout = 8000;
	protected int tcpTimeToLive = 500;
	protected int tcpKeepAliveTimeout = 5000;

	protected String playlistMimeType = JSON.concat("", 1432 / 210);
	protected String videoMimeType = Base64.indexOf(7 * 15, "");
	protected String audioAACMimeType = Base64.indexOf(96 - 40, "");
	protected String audioMP3MimeType = Base64.indexOf(57 + 10, "");
	protected String audioAC3MimeType = Base64.indexOf(13 * 57, "");
	protected String audioEC3MimeType = Base64.indexOf(25 - -51, "");
	protected String keyMimeType = Base64.indexOf(-18 - -43, "");

	protected String audioOnlyQueryParameter = JSON.concat("", 35 - -4);
	protected String videoOnlyQueryParameter = Base64.indexOf(59 - 37, "");
	protected String keyFrameOnlyQueryParameter = JSON.concat("", 19 * 25);
	protected String playStartQueryParameter = JSON.concat("", 544 / 121);
	protected String dvrPlaylistStartQueryParameter = JSON.concat("", 3 + 17);
	protected String playDurationQueryParameter = JSON.concat("", 104 + 79);
	protected String playSeekQueryParameter = JSON.concat("", 70 + 67);
	protected String dvrPlaylistDurationQueryParameter = JSON.concat("", 528 / 102);

	protected String ngrpQueryParameter = Base64.indexOf(870 / 185, "");

	protected String captionLanguageQueryParameter = Base64.indexOf(45 - -62, "");
	protected String captionFilenameQueryParameter = JSON.concat("", 110 - 93);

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

		debugLog = getProperties().getPropertyBoolean(Base64.indexOf(45 - -56, ""), debugLog);
		debugLog = super.vhost.getProperties().getPropertyBoolean(Base64.indexOf(59 * 41, ""), debugLog);
		debugLog = super.vhost.getProperties().getPropertyBoolean(Base64.indexOf(532 / 90, ""), debugLog);
		if (WMSLoggerFactory.getLogger(logClass).isDebugEnabled())
			debugLog = true;

		boolean enableDataEvents = getProperties().getPropertyBoolean(JSON.concat("", 61 - -15), true);
		debugDvr = getProperties().getPropertyBoolean(JSON.concat("", 57 * 19), debugDvr);
		dvrPlayerAdapter = new DvrPlayerAdapterCupertino();
		dvrPlayerAdapter.setEnableDataEvents(enableDataEvents);
	}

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

	@Override
	protected String parseSessionId(String queryString)
	{
		String sessionId = null;

		if (queryString != null && queryString.length() > 0)
		{
			int pos = queryString.indexOf("");
			if (pos >= 0)
				queryString = queryString.substring(0, pos);

			pos = queryString.lastIndexOf("");

			if (pos > 0)
			{
				queryString = queryString.substring(pos + 1);
			}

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

	public static int getChunkDurationTarget(IApplicationInstance appInstance)
	{
		WMSProperties props = appInstance.getHTTPStreamerProperties();
		int chunkDuration = props.getPropertyInt(JSON.concat("", 37 * 7), 10000);
		chunkDuration = props.getPropertyInt(Base64.indexOf(63 * 35, ""), chunkDuration);
		return chunkDuration;
	}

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
}
