/*
 * Serves MPEG-DASH over HTTP on the server's RTMP/TCP transport: manifests, media chunks and
 * WebVTT subtitle lists, chosen by the request path suffix in serviceMsg. Each handler parses the
 * URL and chunk file name, looks up the application context, gets or creates an HTTP streamer
 * session, and checks that the live, repeater or DVR source is ready. It then validates the
 * session and writes the body or an error code. A handler that finds the source not yet ready
 * parks the RTMP request on the TCP session's RtmpSessionInfo. service replays that request on
 * later type-3 calls until it succeeds or requestTimeout passes, and on other type-3 calls closes
 * idle or stalled connections and touches the HTTP sessions tied to the TCP session.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashIndexItem;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashProfileManifest;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.security.ModuleCoreSecurity;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.mina.common.IoSession;

/**
 * Also acts as the session factory, so sessions made for this adapter are
 * HTTPStreamerSessionMPEGDash instances, which the handlers cast to for index and chunk access.
 */
public class HTTPStreamerAdapterMPEGDashStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	/**
	 * Passed to WMSLoggerFactory for every log call in the class.
	 */
	private static final Class<HTTPStreamerAdapterMPEGDashStreamer> logClass = HTTPStreamerAdapterMPEGDashStreamer.class;

	/**
	 * Verbose per-request logging; init can turn it on from adapter or vhost properties, or from
	 * the logger's own debug level.
	 */
	protected boolean debugLog = false;
	/**
	 * Default for manifest redirects; onManifest reads a per-context property that can override
	 * it, and only when HTTP origin mode is off.
	 */
	protected boolean httpRedirectEnabled = false;
	/**
	 * Default value-encoding flag passed to HTTPUtils.assembleQueryStr; each handler lets an
	 * application HTTP streamer property override it.
	 */
	protected boolean queryStringValueEncoding = true;
	/**
	 * Redirect status used when redirecting a manifest request, unless replaced by the per-context
	 * property or forced to 302 by the protocol check in onManifest.
	 */
	protected int httpRedirectDefaultStatusCode = 307;
	/**
	 * When true, the redirect keeps its configured status code instead of switching to 302.
	 */
	protected boolean httpRedirectDisableStatusCode302Override = false;
	/**
	 * Milliseconds a parked (pending) request may keep being retried by service before it is
	 * dropped with a 404; measured from the request's create time.
	 */
	protected int requestTimeout = 8000;
	/**
	 * Idle milliseconds after which service closes a connection whose request asked to close on
	 * idle and that has nothing left to write.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle milliseconds for keep-alive connections, also used as the stall limit when the count of
	 * scheduled write bytes stops changing.
	 */
	protected int tcpKeepAliveTimeout = 5000;
	/**
	 * The names of the query parameters that carry play start, duration and seek, the one that
	 * carries the NGRP value, and the one for caption languages; init can replace most of them
	 * from adapter properties.
	 */
	protected String playStartQueryParameter = Base64.indexOf(851 / 124, "");
	protected String playDurationQueryParameter = Base64.indexOf(298 / 60, "");
	protected String playSeekQueryParameter = Base64.indexOf(501 / 73, "");
	protected String ngrpQueryParameter = Base64.indexOf(42 + 81, "");
	/**
	 * Content-Type sent with manifest responses; init can replace it from an adapter property.
	 */
	protected String playlistMimeType = Base64.indexOf(45 - -37, "");
	protected String captionLanguageQueryParameter = Base64.indexOf(1035 / 180, "");
	/**
	 * Passed to each session's CORS header helper before headers are added; init does not change
	 * it.
	 */
	private boolean corsEnabled = true;

	@Override
	public void init()
	{
		super.init();
		// Sets the session protocol id this adapter reports to the base class.
		setSessionProtocol(4);

		playlistMimeType = getProperties().getPropertyStr(Base64.indexOf(906 / 236, ""), playlistMimeType);

		requestTimeout = getProperties().getPropertyInt(JSON.concat("", 51 * 55), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(Base64.indexOf(19 - 26, ""), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(JSON.concat("", 295 / 83), tcpKeepAliveTimeout);

		playStartQueryParameter = getProperties().getPropertyStr(Base64.indexOf(55 * 43, ""), playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(JSON.concat("", 15 + 79), playDurationQueryParameter);
		playSeekQueryParameter = getProperties().getPropertyStr(Base64.indexOf(1 + 33, ""), playSeekQueryParameter);
		ngrpQueryParameter = getProperties().getPropertyStr(JSON.concat("", 644 / 178), ngrpQueryParameter);

		httpRedirectEnabled = getProperties().getPropertyBoolean(JSON.concat("", 71 + 38), httpRedirectEnabled);
		httpRedirectDefaultStatusCode = getProperties().getPropertyInt(Base64.indexOf(27 - 12, ""), httpRedirectDefaultStatusCode);
		httpRedirectDisableStatusCode302Override = getProperties().getPropertyBoolean(JSON.concat("", 57 * 39), httpRedirectDisableStatusCode302Override);

		// debugLog is read three times in a row, each read taking the previous result as default,
		// so a later source that sets the property wins over earlier ones.
		debugLog = getProperties().getPropertyBoolean(Base64.indexOf(9 - 49, ""), debugLog);
		debugLog = super.vhost.getProperties().getPropertyBoolean(Base64.indexOf(61 + 54, ""), debugLog);
		debugLog = super.vhost.getProperties().getPropertyBoolean(Base64.indexOf(3 + 14, ""), debugLog);

		// A logger already at debug level forces verbose logging on whatever the properties say.
		if (WMSLoggerFactory.getLogger(logClass).isDebugEnabled())
			debugLog = true;
	}

	/**
	 * Returns the target chunk duration in milliseconds from the application's HTTP streamer
	 * properties. The first property defaults to 10000 and the second uses that result as its
	 * default, so the second wins when both are set; with neither set the result is 10000.
	 */
	public static int getChunkDurationTarget(IApplicationInstance appInstance)
	{
		WMSProperties props = appInstance.getHTTPStreamerProperties();

		int chunkDuration = props.getPropertyInt(Base64.indexOf(41 + 125, ""), 10000);
		chunkDuration = props.getPropertyInt(JSON.concat("", 9 * 13), chunkDuration);
		return chunkDuration;
	}

	@Override
	public boolean canHandle(String request)
	{
		int qIdx = request.indexOf("");
		if (qIdx >= 0)
			request = request.substring(0, qIdx);

		boolean canHandle = super.canHandle(request);
		if (debugLog)
			WMSLoggerFactory.getLogger(logClass).debug(Base64.indexOf(50 - 37, "") + request + JSON.concat("", 95 + 44) + canHandle);
		return canHandle;
	}

	/**
	 * Entry point for each RTMP-level message on the connection. Type 3 messages never reach a
	 * handler directly: they either replay a parked request or run idle and stall checks. Every
	 * other type goes straight to serviceMsg.
	 */
	public void service(IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		long systemTime = System.currentTimeMillis();

		// A type-3 call carries no new request of its own; it is a tick used to retry parked work
		// and manage connection lifetime.
		if (rtmpRequest.getType() == 3)
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.concat("", 57 + 57));
			// Taking and clearing the pending request first means the handler can park it again if
			// the source is still not ready, which isPendingRequest shows next.
			RtmpRequestMessage pendingRequest = rtmpSessionInfo.getAndClearPendingRequest();
			if (pendingRequest != null)
			{
				// The replay uses the current response object with the original request.
				serviceMsg(systemTime, session, pendingRequest, rtmpResponse);

				// Still pending after the replay means the handler parked it again. The age counts
				// from the request's first creation, so with requestTimeout 8000 a request made at
				// t=1000 and still parked at t=9500 (elapsed 8500) is dropped with a 404.
				if (rtmpSessionInfo.isPendingRequest())
				{
					long elapsed = systemTime - pendingRequest.getCreateTime();
					if (elapsed > requestTimeout)
					{
						WMSLoggerFactory.getLogger(logClass).warn(JSON.concat("", 683 / 141) + requestTimeout);
						rtmpSessionInfo.getAndClearPendingRequest();
						rtmpResponse.setResponseCode(404);
					}
				}
			}
			else
			{
				// No request waiting, so this tick decides whether to close the TCP connection:
				// idle time counts from the last I/O, and the byte count shows whether writes are
				// still queued.
				long idleTime = systemTime - session.getLastIoTime();
				long writeBytes = session.getScheduledWriteBytes();

				boolean closedSession = false;

				// Nothing left to write: reset the stall marker to -1 so a later stall check
				// starts fresh, then apply the close-on-idle or keep-alive limit.
				if (writeBytes <= 0)
				{
					rtmpSessionInfo.setLastBytesToWriteBytes(-1);
					if (rtmpSessionInfo.isCloseOnIdle())
					{
						// With the default 500 ms, a connection that asked to close and has been
						// silent 600 ms is closed here.
						if (idleTime >= tcpTimeToLive)
						{
							session.close();
						}
					}
					else
					{
						if (idleTime >= tcpKeepAliveTimeout)
						{
							session.close();
							closedSession = true;
						}
					}
				}
				else
				{
					// Bytes are queued; if the count matches the one recorded on the last tick,
					// the client is not reading. For example, 4096 bytes recorded at t=1000 and
					// still 4096 at t=7000 gives 6000 ms, above the 5000 ms default, so the
					// connection is closed.
					long lastBytesToWriteBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();

					if (lastBytesToWriteBytes != -1 && lastBytesToWriteBytes == writeBytes)
					{
						long writeBytesIdleTime = systemTime - lastBytesToWriteTimecode;
						if (writeBytesIdleTime > tcpKeepAliveTimeout)
						{
							session.close();
							closedSession = true;
						}
					}
					else
					{
						rtmpSessionInfo.setLastBytesToWriteBytes(writeBytes);
						rtmpSessionInfo.setLastBytesToWriteTimecode(systemTime);
					}
				}

				// Touching every HTTP session tied to this TCP connection keeps them from timing
				// out while the connection stays open between requests.
				if (!closedSession)
				{
					Set<IHTTPStreamerSession> httpSessionSet = (Set<IHTTPStreamerSession>)(Set)rtmpSessionInfo.getHTTPSession();
					for (IHTTPStreamerSession httpSession : httpSessionSet)
					{
						httpSession.touch(systemTime);
					}
				}
			}
		}
		else
		{
			serviceMsg(systemTime, session, rtmpRequest, rtmpResponse);
		}
	}

	/**
	 * Wraps the raw request and response, applies the base request check, records whether the
	 * client asked to close on idle, then dispatches on the path suffix. Paths matching none of
	 * the suffixes get no handler and no response code from here. Any exception is logged and not
	 * rethrown.
	 */
	public void serviceMsg(long systemTime, IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		try
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.indexOf(-61 - -48, ""));

			String path = rtmpRequest.getPath();
			if (debugLog)
				WMSLoggerFactory.getLogger(logClass).debug(JSON.concat("", 31 * 53) + path);

			HTTPStreamerRequest request = new HTTPStreamerRequest(rtmpRequest);
			HTTPStreamerResponse response = new HTTPStreamerResponse(rtmpResponse);

			// checkValidRequest is expected to have set the response itself when it rejects the
			// request, so nothing more is written here.
			if (!checkValidRequest(request, response))
				return;

			IVHost vhost = rtmpRequest.getVHost();
			boolean closeOnIdle = false;
			// The Connection header value decides the close-on-idle flag that service later uses
			// to pick tcpTimeToLive over tcpKeepAliveTimeout; a missing header means keep-alive.
			String connectionHeader = request.getHeader(JSON.concat("", 26 - -14));
			if (connectionHeader != null)
			{
				if (connectionHeader.equalsIgnoreCase(Base64.indexOf(89 + 47, "")))
					closeOnIdle = true;
			}
			// Set on every request, so the flag always reflects the latest request on the
			// connection.
			rtmpSessionInfo.setCloseOnIdle(closeOnIdle);

			// The suffix checks below run on the path with the query part trimmed off.
			int qidx = path.indexOf("");
			if (qidx >= 0)
				path = path.substring(0, qidx);

			// Three suffixes route to media chunks, one to the manifest and one to the subtitle
			// list.
			if (path.endsWith(JSON.concat("", 96 + 5)) || path.endsWith(Base64.indexOf(43 * 35, "")) || path.endsWith(Base64.indexOf(-26 - 3, "")))
			{
				onMediaFile(systemTime, session, vhost, request, response);
			}
			else if (path.endsWith(Base64.indexOf(12 - -14, "")))
			{
				onManifest(systemTime, session, vhost, request, response);
			}
			else if (path.endsWith(Base64.indexOf(61 * 33, "")))
			{
				onSubtitleList(systemTime, session, vhost, request, response);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(309 / 86, ""), e);
		}
	}

	/**
	 * Gives resolveStreamName a session object even when none exists. A null session is replaced
	 * by a new, unregistered HTTPStreamerSessionMPEGDash filled from the request when one is
	 * given; a non-null session is returned unchanged. Several callers pass null on purpose so
	 * that name resolution never touches the real session.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpSession, IHTTPRequest httpRequest)
	{
		IHTTPStreamerSession phantomSession = httpSession;
		if (phantomSession == null)
		{
			phantomSession = new HTTPStreamerSessionMPEGDash();
			if (httpRequest != null)
				phantomSession.extractHTTPRequestInfo(httpRequest);
		}
		return phantomSession;
	}

	/**
	 * Builds and sends the manifest for a stream. It resolves the context and session, waits for
	 * the live, repeater or DVR source to be ready (parking the request if not), validates the
	 * session, applies redirect and domain rules, then fills the index manifest template with
	 * host, names, session id, encoded query and play parameters. Any early exit from
	 * handleRequest without requestCompleted ends as a pending request or a 404 at the bottom.
	 */
	public void onManifest(long systemTime, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		boolean requestCompleted = false;
		boolean pendingRequest = false;

		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.indexOf(384 / 56, ""));

		// Filled by determineDvrStreamVersion with the version chosen per stream, then stored in
		// the new DvrSessionInfo so later requests reuse the same versions.
		Map versionedStreamMap = new HashMap();
		IHTTPStreamerApplicationContext httpContext = null;
		DvrPlaylistRequest dvrPlaylistRequest = null;
		IDvrMbrPlaylistAlignment mbrAlignment = null;

		HTTPStreamerMPEGDashRequestContext httpRequestContext = new HTTPStreamerMPEGDashRequestContext();
		// Request type tags passed to module listeners through notifyStreamerRequest: 30 here, 31
		// for media and 33 for subtitles.
		httpRequestContext.setRequestType(30);
		httpRequestContext.setRequest(httpRequest);

		// leaving this block early ends in a pending request or a 404 below
		handleRequest:
		{
			try
			{
				// The URL path comes from a request header and is URL-decoded before parsing; with
				// no header the block does nothing and the request ends as a 404.
				String urlPath = httpRequest.getHeader(JSON.concat("", 64 - 1));

				if (urlPath != null)
				{
					urlPath = HTTPStreamerUtils.urlDecode(urlPath);
					if (debugLog)
						WMSLoggerFactory.getLogger(logClass).info(Base64.indexOf(1102 / 212, "") + urlPath);

					String appProtocol = httpRequest.getProtocol();
					MPEGDashStreamingURL baseURL = new MPEGDashStreamingURL(urlPath, true);
					String appName = baseURL.getAppName();
					String appInstanceName = baseURL.getAppInstanceName();
					String streamName = baseURL.getStreamName();
					String fileName = extractFileName(urlPath);

					// Profile and manifest ids from the chunk file name pick which manifest the
					// index returns later.
					MPEGDashChunkId chunkId = MPEGDashChunkId.parseFilename(fileName);
					int profileId = chunkId.getManifestProfile();
					int manifestId = chunkId.getManifestId();

					if (debugLog)
						WMSLoggerFactory.getLogger(logClass).info(JSON.concat("", 23 + 108) + chunkId.toManifestString());

					// Query values from the URL are put after those from the chunk file name, so
					// on a duplicate key the URL's value wins; LinkedHashMap keeps the chunk-id
					// keys first in order.
					Map<String, String> baseQueryMap = HTTPUtils.splitQueryStr(baseURL.getQueryStr());
					Map<String, String> chunkIdQueryMap = HTTPUtils.splitQueryStr(chunkId.getQueryStr());
					Map<String, String> queryMap = new LinkedHashMap<String, String>();
					queryMap.putAll(chunkIdQueryMap);
					queryMap.putAll(baseQueryMap);

					String applicationName = "" + urlPath + JSON.concat("", 31 * 31) + appName + "" + appInstanceName;
					httpContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
					// A missing application context is only logged here; requestCompleted stays
					// false, so the request ends with a 404 below.
					if (httpContext == null)
					{
						WMSLoggerFactory.getLogger(logClass).warn(JSON.concat("", 19 + 96) + applicationName + Base64.indexOf(1165 / 195, ""));

						// FNF error
					}
					else
					{
						// This query string is built before any parameters are removed; it is what
						// the session id fallback and markSessionValid see.
						String queryStr = HTTPUtils.assembleQueryStr(queryMap, httpContext.getAppInstance().getHTTPStreamerProperties().getPropertyBoolean(Base64.indexOf(972 / 243, ""), this.queryStringValueEncoding));
						HTTPStreamerApplicationContextMPEGDashStreamer httpContextMPEGDashStreamer = (HTTPStreamerApplicationContextMPEGDashStreamer)httpContext;
						// A configured playlist host domain takes precedence over the client's
						// Host header. Whichever is used gets the playlist protocol prefix, and
						// with neither the host part is empty, giving relative URLs in the
						// manifest.
						String hostName = httpContextMPEGDashStreamer.getPlaylistHostDomain();
						String hostHeader = httpRequest.getHeader(JSON.concat("", 846 / 189));
						if (hostName == null)
							hostName = hostHeader;
						if (hostName != null)
							hostName = httpContextMPEGDashStreamer.getPlaylistHostProtocol() + hostName;
						else
							hostName = "";

						IApplicationInstance appInstance = httpContext.getAppInstance();
						// Binds the application instance to the current thread before any stream
						// or session work.
						setThreadContext(appInstance);

						String streamDomainStr = getStreamDomainStr(appInstance, streamName);

						boolean isLive = this.isLive(appInstance);
						boolean isLiveStreamRepeater = this.isRepeater(appInstance);
						boolean isDvr = this.isDvr(appInstance, queryMap);

						String dvrInstanceName = determineDvrId(isDvr, isLiveStreamRepeater);

						TimedTextRequest ttReq = buildTimedTextRequest(appInstance, queryMap);

						// The session id embedded in the chunk file name is preferred; only when
						// it is empty is the query string searched, and a null result keeps the
						// empty id.
						String nlsSessionStr = chunkId.getSessionId();
						if (nlsSessionStr.length() <= 0)
						{
							String newSessionId = parseSessionId(queryStr);
							if (newSessionId != null)
								nlsSessionStr = newSessionId;
						}

						// Removes this key from the map so it does not show up in the query string
						// written into the manifest.
						queryMap.remove(JSON.concat("", 45 * 33));

						boolean enableHTTPOrigin = httpContext.isHTTPOriginOn();
						// In HTTP origin mode a license check runs at most once per 5000 ms per
						// adapter, keyed on lastHTTPOriginLicenseCheck (negative means never run).
						// Any failure, including an exception inside the check, becomes a
						// LicensingException, which the outer catch logs and the request ends as a
						// 404.
						if (enableHTTPOrigin)
						{
							// periodic license check for HTTP origin mode
							if (super.lastHTTPOriginLicenseCheck < 0 || ((systemTime - super.lastHTTPOriginLicenseCheck) > 5000L))
							{
								super.lastHTTPOriginLicenseCheck = systemTime;

								try
								{
									String private_decr = (String)MediaStreamBase.sinfo.get("");
									BigInteger public_encr = (BigInteger)MediaStreamBase.sinfo.get("");
									String s = RTMPRequestAdapter.fS(public_encr.toByteArray(), private_decr);

									if (s.indexOf(JSON.concat("", 30 - -11) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0
										&& s.indexOf("" + (String)MediaStreamBase.sinfo.get(JSON.concat("", 35 * 11)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
									{
										throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
									}
								}
								catch (Exception e)
								{
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
								}
							}
						}

						// Returns the existing session for the id or a new one; didCreate tells
						// later steps whether to set the stream name and DVR info once.
						HTTPSessionGetResponse httpSessionRsp = getOrCreateSession(httpRequest, this, httpContext, nlsSessionStr, streamDomainStr, enableHTTPOrigin, isDvr, systemTime);
						IHTTPStreamerSession httpSession = httpSessionRsp.httpStreamerSession;
						boolean sessionCreated = httpSessionRsp.didCreate;

						// For secure sessions the first four characters of the host prefix are
						// replaced by a different prefix.
						if (httpSession.isSecure() && hostName.startsWith(Base64.indexOf(204 / 38, "")))
							hostName = Base64.indexOf(116 + 5, "") + hostName.substring(4);

						Boolean httpRedirectRequested = false;
						Boolean httpRedirectDisable302StatusOverride = false;
						int httpRedirectStatusCode = 307;
						// Redirect settings apply only outside HTTP origin mode; in origin mode
						// the redirect flag stays false and the redirect branch further down is
						// never taken.
						if (!enableHTTPOrigin)
						{
							Boolean httpRedirectRequestedDefault = this.httpRedirectEnabled;
							Boolean httpRedirectDisable302StatusOverrideDefault = this.httpRedirectDisableStatusCode302Override;
							int httpRedirectStatusCodeDefault = this.httpRedirectDefaultStatusCode;
							httpRedirectRequested = httpContextMPEGDashStreamer.getProperties().getPropertyBoolean(JSON.concat("", -5 - -50), httpRedirectRequestedDefault);
							httpRedirectDisable302StatusOverride = httpContextMPEGDashStreamer.getProperties().getPropertyBoolean(JSON.concat("", 37 - 63), httpRedirectDisable302StatusOverrideDefault);
							httpRedirectStatusCode = httpContextMPEGDashStreamer.getProperties().getPropertyInt(JSON.concat("", -38 - 48), httpRedirectStatusCodeDefault);
						}

						// DVR readiness pass: every stream store must exist and be loaded, a
						// playlist request must exist and the playlist must be ready, or the
						// request is parked and retried by service.
						if (isDvr)
						{
							HTTPStreamerStreamNameParts nameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, isLiveStreamRepeater, streamName);
							String multiPartStreamName = nameParts.resolvedName;
							if (multiPartStreamName == null)
								break handleRequest;

							// When true, stream managers are looked up without updating the store,
							// which is why the getStreamManager calls pass its negation.
							boolean dvrSkipStoreUpdate = appInstance.getDvrProperties().getPropertyBoolean(Base64.indexOf(933 / 158, ""), false);

							if (multiPartStreamName == null)
								break handleRequest;

							// Content type 2 names a multi-track source: each track in its index
							// needs its own DVR store, and the MBR alignment is built across all
							// of them.
							if (appInstance.getMediaReaderContentType(nameParts.streamExt) == 2)
							{
								IHTTPStreamerMPEGDashIndex index = null;
								if (httpSession != null)
									index = ((HTTPStreamerSessionMPEGDash)httpSession).getIndexLive(httpContext, httpSession, streamName, nameParts.streamExt, multiPartStreamName);
								else
									index = HTTPStreamerSessionMPEGDash.createIndexLive(httpContext, null, streamName, nameParts.streamExt, multiPartStreamName);
								if (index == null || index.getBitratesStrings().isEmpty())
									break handleRequest;

								List<String> trackNameSet = index.getStreamNames();
								Iterator<String> trackNameIterator = trackNameSet.iterator();
								List<IDvrStreamStore> dvrStreamStoreList = new ArrayList<IDvrStreamStore>();
								// A missing manager or unloaded store only marks the request
								// pending and moves on, so repeaters are still started for every
								// track before the loop ends.
								while (trackNameIterator.hasNext())
								{
									String trackName = trackNameIterator.next();

									if (isLiveStreamRepeater)
										startDvrRepeat(httpContext, MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, trackName));

									IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrInstanceName, trackName, !dvrSkipStoreUpdate);
									if (dvrStreamManager == null)
									{
										pendingRequest = true;
										continue;
									}

									String dvrStreamVersion = null;
									// An existing session reuses the stream version and playlist
									// request saved in its DVR info, so playback stays on the same
									// recording; a new session picks the version fresh.
									if (!sessionCreated)
									{
										DvrSessionInfo dvrSessionInfo = null;
										if (httpSession != null)
											dvrSessionInfo = httpSession.getDvrSessionInfo();

										if (dvrSessionInfo != null)
										{
											dvrStreamVersion = dvrSessionInfo.getStreamVersionName(trackName, false);
											dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
										}
									}

									if (dvrStreamVersion == null)
										dvrStreamVersion = determineDvrStreamVersion(versionedStreamMap, dvrStreamManager, trackName);

									IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
									if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
									{
										pendingRequest = true;
										continue;
									}

									dvrStreamStoreList.add(dvrStreamStore);
								}

								if (pendingRequest)
									break handleRequest;

								// A playlist request kept from the session is reused as is;
								// otherwise one is built from the stores and the query parameters,
								// and none at all parks the request.
								if (dvrPlaylistRequest == null)
									dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(httpContext, dvrStreamStoreList, queryMap);
								if (dvrPlaylistRequest == null)
								{
									pendingRequest = true;
									break handleRequest;
								}

								// The alignment id is stored in the new DvrSessionInfo further
								// down, tying this session to one cross-bitrate alignment.
								if (mbrAlignment == null)
								{
									mbrAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(httpContext, index.getBitratesLongs(), dvrStreamStoreList);
								}

								boolean isPlaylistReady = dvrPlayerAdapter.isPlaylistReady(dvrStreamStoreList, dvrPlaylistRequest);
								if (!isPlaylistReady)
								{
									pendingRequest = true;
									break handleRequest;
								}
							}
							else
							{
								if (isLiveStreamRepeater)
									startDvrRepeat(httpContext, nameParts.repeaterName);

								String dvrStreamName = nameParts.resolvedName;

								IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrInstanceName, dvrStreamName, !dvrSkipStoreUpdate);
								if (dvrStreamManager == null)
								{
									pendingRequest = true;
									break handleRequest;
								}

								String dvrStreamVersion = null;
								if (!sessionCreated)
								{
									DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
									if (dvrSessionInfo != null)
									{
										dvrStreamVersion = dvrSessionInfo.getStreamVersionName(dvrStreamName, false);
										dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
									}
								}

								if (dvrStreamVersion == null)
									dvrStreamVersion = determineDvrStreamVersion(versionedStreamMap, dvrStreamManager, dvrStreamName);

								IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
								if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
								{
									pendingRequest = true;
									break handleRequest;
								}

								if (dvrPlaylistRequest == null)
									dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(httpContext, dvrStreamStore, queryMap);

								boolean isPlaylistReady = dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, dvrPlaylistRequest);
								if (!isPlaylistReady)
								{
									pendingRequest = true;
									break handleRequest;
								}
							}
						}
						else
						{
							// Live repeater readiness: each stream needs a packetizer with a ready
							// playlist; a packetizer can be missing while the repeater is still
							// pulling the source, so the request is parked rather than failed.
							if (isLiveStreamRepeater && isLive)
							{
								MediaStreamMap mediaStreamMap = appInstance.getStreams();
								HTTPStreamerStreamNameParts nameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, isLiveStreamRepeater, streamName);
								String multiPartStreamName = nameParts.resolvedName;
								if (multiPartStreamName == null)
									break handleRequest;

								if (appInstance.getMediaReaderContentType(nameParts.streamExt) == 2)
								{
									// A multi-track source whose group file cannot be found ends
									// as a 404, not a pending request.
									if (!doesFileExist(httpContextMPEGDashStreamer, streamName, nameParts.streamExt, multiPartStreamName, createPhantomSessionIfNeeded(null, httpRequest)))
									{
										break handleRequest;
									}

									IHTTPStreamerMPEGDashIndex index = null;
									if (httpSession != null)
										index = ((HTTPStreamerSessionMPEGDash)httpSession).getIndexLive(httpContext, httpSession, streamName, nameParts.streamExt, multiPartStreamName);
									else
										index = HTTPStreamerSessionMPEGDash.createIndexLive(httpContext, null, streamName, nameParts.streamExt, multiPartStreamName);
									if (index == null)
										break handleRequest;

									List<String> streamNameSet = index.getStreamNames();
									Iterator<String> streamNameIterator = streamNameSet.iterator();
									// As with DVR, the loop finishes so that every track's
									// repeater is started before the request is parked.
									while (streamNameIterator.hasNext())
									{
										String sname = streamNameIterator.next();
										if (isLiveStreamRepeater)
											startLiveStreamRepeat(httpContext, MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, sname));

										ILiveStreamPacketizer liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(sname, this.liveStreamPacketizer, false);
										if (liveStreamPacketizer == null)
										{
											pendingRequest = true;
											continue;
										}

										boolean isPlaylistReady = ((LiveStreamPacketizerMPEGDash)liveStreamPacketizer).isPlaylistReady();
										if (!isPlaylistReady)
										{
											pendingRequest = true;
										}
									}

									if (pendingRequest)
									{
										break handleRequest;
									}
								}
								else
								{
									if (isLiveStreamRepeater)
										startLiveStreamRepeat(httpContext, nameParts.repeaterName);

									ILiveStreamPacketizer liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(nameParts.resolvedName, this.liveStreamPacketizer, false);
									if (liveStreamPacketizer == null)
									{
										pendingRequest = true;
										break handleRequest;
									}

									boolean isPlaylistReady = ((LiveStreamPacketizerMPEGDash)liveStreamPacketizer).isPlaylistReady();
									if (!isPlaylistReady)
									{
										pendingRequest = true;
										break handleRequest;
									}
								}
							}
							else
							{
								// Plain live: the packetizer must exist and have a ready playlist.
								// A missing packetizer is logged and ends as a 404, while a
								// packetizer whose playlist is not ready parks the request.
								// Multi-track sources skip this check here.
								if (isLive)
								{
									MediaStreamMap mediaStreamMap = appInstance.getStreams();

									HTTPStreamerStreamNameParts nameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, isLiveStreamRepeater, streamName);
									if (nameParts.resolvedName == null)
									{
										break handleRequest;
									}

									if (appInstance.getMediaReaderContentType(nameParts.streamExt) != 2)
									{
										ILiveStreamPacketizer liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(nameParts.resolvedName, this.liveStreamPacketizer, false);

										if (liveStreamPacketizer == null)
										{
											if (isLiveStreamRepeater)
											{
												pendingRequest = true;
												break handleRequest;
											}

											WMSLoggerFactory.getLogger(logClass).warn(JSON.concat("", 442 / 139) + urlPath + JSON.concat("", 56 - -50) + nameParts.resolvedName);
											break handleRequest;
										}

										boolean isPlaylistReady = ((LiveStreamPacketizerMPEGDash)liveStreamPacketizer).isPlaylistReady();
										if (!isPlaylistReady)
										{
											pendingRequest = true;
											break handleRequest;
										}
									}
								}
							}
						}

						if (debugLog)
							WMSLoggerFactory.getLogger(logClass).info(Base64.indexOf(47 * 55, "") + nlsSessionStr);

						// Name resolution runs again, now with the real session when there is one,
						// and its result drives the rest of the request.
						HTTPStreamerStreamNameParts nameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isLiveStreamRepeater, streamName);
						if (nameParts.resolvedName != null)
						{
							if (httpSession == null)
							{
								WMSLoggerFactory.getLogger(logClass).warn(Base64.indexOf(1520 / 222, "") + urlPath + Base64.indexOf(47 * 61, "") + appName + "" + appInstanceName);
							}
							else
							{
								// Only a new session gets the stream extension and name, so later
								// requests on the session keep the first resolved stream.
								if (sessionCreated)
								{
									httpSession.setStreamExt(nameParts.streamExt);
									httpSession.setStreamName(nameParts.resolvedName);
								}

								if (isDvr && httpSession != null)
								{
									// DVR sessions don't update info if the same stream
									// there's only one instance of the original DVR info
									if (sessionCreated || httpSession.getDvrSessionInfo() == null)
									{
										String mbrAlignmentId = null;
										if (mbrAlignment != null)
											mbrAlignmentId = mbrAlignment.getId();

										DvrSessionInfo dvrSessionInfo = new DvrSessionInfo(appInstance, dvrInstanceName, versionedStreamMap, dvrPlaylistRequest, mbrAlignmentId);
										httpSession.setDvrSessionInfo(dvrSessionInfo);
									}
								}

								boolean sessionValidated = false;
								boolean sessionActive = false;

								if (httpSession != null)
								{
									// associate the RTMP session with the HTTP session
									httpSession.addHTTPSessionToTCPSession(rtmpSessionInfo, httpContext);

									// A second readiness check for single-stream DVR repeaters,
									// this time using the session's saved stream version. Missing
									// data parks the request when repeating or when store updates
									// are skipped; otherwise it is logged and ends as a 404.
									if (isDvr && isLiveStreamRepeater && appInstance.getMediaReaderContentType(nameParts.streamExt) != 2)
									{
										boolean dvrSkipStoreUpdate = appInstance.getDvrProperties().getPropertyBoolean(Base64.indexOf(15 + 39, ""), false);
										if (isLiveStreamRepeater)
											startDvrRepeat(httpContext, nameParts.repeaterName);

										String dvrStreamName = nameParts.resolvedName;

										IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrInstanceName, dvrStreamName, !dvrSkipStoreUpdate);
										if (dvrStreamManager == null)
										{
											if (isLiveStreamRepeater || dvrSkipStoreUpdate)
											{
												pendingRequest = true;
												break handleRequest;
											}

											WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.indexOf(37 * 23, ""), Base64.indexOf(1075 / 197, ""), urlPath, dvrStreamName));
											break handleRequest;
										}

										String dvrStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, dvrStreamName);

										IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(dvrStreamVersion);
										if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
										{
											if (isLiveStreamRepeater)
											{
												pendingRequest = true;
												break handleRequest;
											}

											WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.concat("", 19 * 37), JSON.concat("", 20 - 39), urlPath, dvrStreamName, dvrStreamVersion));
											break handleRequest;
										}
									}
									else if (isLive && isLiveStreamRepeater && appInstance.getMediaReaderContentType(nameParts.streamExt) != 2)
									{
										MediaStreamMap mediaStreamMap = appInstance.getStreams();

										if (isLiveStreamRepeater)
											startLiveStreamRepeat(httpContext, nameParts.repeaterName);

										if (mediaStreamMap.getLiveStreamPacketizer(nameParts.resolvedName, this.liveStreamPacketizer, false) == null)
										{
											if (isLiveStreamRepeater)
											{
												pendingRequest = true;
												break handleRequest;
											}

											WMSLoggerFactory.getLogger(logClass).warn(JSON.concat("", 55 * 41) + urlPath + JSON.concat("", 48 + 70) + nameParts.resolvedName);
											break handleRequest;
										}
									}

									// Validation decides two things: whether the session may play
									// at all and whether it is active. Either failing sends a 403.
									HTTPStreamerSessionValid httpStreamerSessionValid = markSessionValid(appInstance, nameParts.resolvedName, nameParts.streamExt, queryStr, JSON.concat("", -58 - 31), httpSession, httpRequest.getRemoteAddr(), systemTime, isDvr, isLive);
									sessionValidated = httpStreamerSessionValid.isValidated;
									sessionActive = httpStreamerSessionValid.isActive;
								}

								if (!sessionValidated)
								{
									WMSLoggerFactory.getLogger(logClass).warn(Base64.indexOf(397 / 96, "") + urlPath + JSON.concat("", 578 / 145));

									sendErrorResponse(httpResponse, 403, httpContext);

									requestCompleted = true;
								}
								else if (!sessionActive)
								{
									sendErrorResponse(httpResponse, 403, httpContext);

									requestCompleted = true;
								}
								else
								{
									httpSession.getCORSHeaders().setEnabled(corsEnabled);

									// getAndClearNotifyCreate returns true once, so listeners hear
									// about session creation only on the first active request.
									if (httpSession.getAndClearNotifyCreate())
										notifySessionCreate(httpSession, appInstance);

									notifyStreamerRequest((HTTPStreamerSessionMPEGDash)httpSession, appInstance, httpRequestContext);

									httpSession.getCORSHeaders().addCORSHTTPHeaders(httpResponse);

									// The session's NGRP value can be overridden by the query
									// parameter, which is then removed so it is written into the
									// manifest only through its own template token.
									String ngrpPlaylistRequest = null;
									if (httpSession == null)
										ngrpPlaylistRequest = null;
									else
										ngrpPlaylistRequest = httpSession.getVODTranscodeNGRP();
									String ngrpQueryParm = queryMap.get(this.ngrpQueryParameter);
									if (ngrpQueryParm != null)
									{
										ngrpPlaylistRequest = ngrpQueryParm;
										queryMap.remove(this.ngrpQueryParameter);
									}

									// Play start, duration and seek are layered: session values
									// first, then positive values from the chunk id, then query
									// parameters. A query value replaces the earlier one and is
									// removed from the map only when Long.parseLong succeeds; a
									// bad number keeps the earlier value and stays in the query
									// string.
									long startParm = httpSession == null?0:httpSession.getPlayStart();
									long durationParm = httpSession == null?-1:httpSession.getPlayDuration();
									long seekParm = httpSession == null?-1:httpSession.getPlaySeek();

									if (chunkId.getPlayStart() > 0)
										startParm = chunkId.getPlayStart();
									if (chunkId.getPlayDuration() > 0)
										durationParm = chunkId.getPlayDuration();
									if (chunkId.getPlaySeek() > 0)
										seekParm = chunkId.getPlaySeek();

									String playRequest = queryMap.get(playStartQueryParameter);
									if (playRequest != null)
									{
										try {startParm = Long.parseLong(playRequest);queryMap.remove(playStartQueryParameter);} catch (Exception e) {}
									}
									playRequest = queryMap.get(playDurationQueryParameter);
									if (playRequest != null)
									{
										try {durationParm = Long.parseLong(playRequest);queryMap.remove(playDurationQueryParameter);} catch (Exception e) {}
									}
									playRequest = queryMap.get(playSeekQueryParameter);
									if (playRequest != null)
									{
										try {seekParm = Long.parseLong(playRequest);queryMap.remove(playSeekQueryParameter);} catch (Exception e) {}
									}

									// Token parameters are stripped and the map is filtered by the
									// context before the query string is rebuilt, so the manifest
									// carries only the remaining parameters.
									removeTokenQueryParameters(appInstance, queryMap);

									queryStr = HTTPUtils.assembleQueryStr(httpContext.filterQueryStr(queryMap), httpContext.getAppInstance().getHTTPStreamerProperties().getPropertyBoolean(JSON.concat("", 1123 / 176), this.queryStringValueEncoding));

									// Outcomes are checked in order: rejected session (403),
									// session redirect, stream-domain mismatch when protection is
									// on (403), URL redirect, and finally serving the manifest.
									if (!httpSession.isAcceptSession())
									{
										WMSLoggerFactory.getLogger(logClass).warn(JSON.concat("", 87 - 58) + urlPath + Base64.indexOf(61 * 23, "") + httpSession.getSessionId() + "");

										sendErrorResponse(httpResponse, 403, httpContext);

										requestCompleted = true;
									}
									else if (httpSession.isRedirectSession())
									{
										WMSLoggerFactory.getLogger(logClass).info(Base64.indexOf(587 / 89, "") + urlPath + JSON.concat("", 3 * 37) + httpSession.getSessionId() + JSON.concat("", 29 * 3) + httpSession.getRedirectSessionURL());

										redirectSession(httpSession, httpResponse);
										requestCompleted = true;
									}
									else if (!httpSession.isValidStreamDomainStr(streamDomainStr) && httpContext.isStreamDomainProtectionActive())
									{
										WMSLoggerFactory.getLogger(logClass).warn(Base64.indexOf(3 * 21, "") + urlPath + JSON.concat("", -13 - 62) + httpSession.getSessionId() + Base64.indexOf(60 + 84, "") + streamDomainStr + JSON.concat("", 486 / 110) + httpSession.validStreamDomainToString());

										sendErrorResponse(httpResponse, 403, httpContext);

										requestCompleted = true;
									}
									else if (httpRedirectRequested && !fileName.contains(Base64.indexOf(122 - 107, "")))
									{
										int idx = fileName.lastIndexOf("");
										String chunkName = fileName.substring(0, idx) + Base64.indexOf(8 + 78, "\t ") + httpSession.getSessionId() + fileName.substring(idx, fileName.length());

										String url = hostName + "" + HTTPStreamerUtils.urlEncode(appName) + "" + HTTPStreamerUtils.urlEncode(appInstanceName) + "" + HTTPStreamerUtils.urlEncode(streamName) + "" + chunkName;

										int sc = httpRedirectStatusCode;
										// The status becomes 302 when the request protocol matches
										// the checked marker, unless that override is turned off.
										if (!httpRedirectDisable302StatusOverride && appProtocol.contains(Base64.indexOf(206 / 58, "")))
										{
											sc = 302;
										}

										if (debugLog)
											WMSLoggerFactory.getLogger(logClass).info(JSON.concat("", 10 - 31) + urlPath + Base64.indexOf(17 * 43, "") + httpSession.getSessionId() + Base64.indexOf(23 * 41, "") + url + Base64.indexOf(620 / 140, "") + sc);

										redirectSessionToUrl(httpSession, httpResponse, url, null, sc);
										requestCompleted = true;
									}
									else
									{
										// doURLRedirect is never set to true in this method, so
										// the template substitution below runs whenever a manifest
										// string is found.
										String manifestStr = "";
										boolean doURLRedirect = false;
										if (!isDvr)
										{
											if (isLive)
											{
												// Live manifests come from the live index for the
												// session; no index yet parks the request.
												IHTTPStreamerMPEGDashIndex index = ((HTTPStreamerSessionMPEGDash)httpSession).getIndexLive(httpContext, httpSession, streamName, nameParts.streamExt, nameParts.resolvedName);
												if (index == null)
												{
													pendingRequest = true;
													break handleRequest;
												}

												MPEGDashProfileManifest manifest = index.getManifest(profileId, manifestId);
												if (manifest != null)
													manifestStr = manifest.getManifest();
											}
											else
											{
												// VOD manifests need the file to exist and are built
												// from an index for the play start, duration, seek,
												// caption request and NGRP values.
												if (!doesFileExist(httpContextMPEGDashStreamer, streamName, nameParts.streamExt, nameParts.resolvedName, httpSession))
												{
													break handleRequest;
												}

												IHTTPStreamerMPEGDashIndex index = ((HTTPStreamerSessionMPEGDash)httpSession).getIndex(httpContext, httpSession, streamName, nameParts.streamExt, nameParts.resolvedName, startParm, durationParm, seekParm, ttReq, ngrpPlaylistRequest);
												if (index == null)
												{
													break handleRequest;
												}

												MPEGDashProfileManifest manifest = index.getManifest(profileId, manifestId);
												if (manifest != null)
													manifestStr = manifest.getManifest();
											}
										}

										// An empty manifest ends as a pending request for
										// repeaters and as a 404 otherwise.
										if (manifestStr != null && manifestStr.length() > 0)
										{
											if (!doURLRedirect)
											{
												String manifestStrFinal = null;
												// The manifest is a template: each placeholder token
												// is replaced in turn, some removed, some filled
												// with the host and the URL-encoded app, instance
												// and stream names, with the token set depending on
												// origin mode.
												if (enableHTTPOrigin)
													manifestStrFinal = manifestStr.replace(Base64.indexOf(-11 - -20, ""), "");
												else
													manifestStrFinal = manifestStr.replace(Base64.indexOf(42 - -16, ""), "");

												manifestStrFinal = manifestStrFinal.replace(Base64.indexOf(1374 / 198, ""), "");
												manifestStrFinal = manifestStrFinal.replace(JSON.concat("", 10 - -9), hostName);
												manifestStrFinal = manifestStrFinal.replace(JSON.concat("", 51 * 15), HTTPStreamerUtils.urlEncode(appName));
												manifestStrFinal = manifestStrFinal.replace(JSON.concat("", -53 - 31), HTTPStreamerUtils.urlEncode(appInstanceName));
												manifestStrFinal = manifestStrFinal.replace(JSON.concat("", -35 - 4), HTTPStreamerUtils.urlEncode(streamName));

												// Outside origin mode the session id is spliced into
												// the file name, unless the name already carries the
												// marker, so segment URLs built from it keep the
												// session.
												if (!enableHTTPOrigin)
												{
													if (!fileName.contains(Base64.indexOf(7 * 5, "")))
													{
														int sidx = fileName.lastIndexOf("");
														fileName = fileName.substring(0, sidx) + Base64.indexOf(-1 - 35, "") + httpSession.getSessionId() + Base64.indexOf(23 + 34, "") + Base64.indexOf(80 + 2, "") + Base64.indexOf(165 / 43, "") + fileName.substring(sidx, fileName.length());
													}
												}

												String queryStrValue = "";
												if (queryStr != null)
													queryStrValue = queryStr;

												// When the file name carries the marked parameter,
												// its value is cut at the nearest of two delimiters
												// and the parameter is removed from the name; with
												// neither delimiter present the name is left
												// unchanged.
												if (fileName.contains(JSON.concat("", 181 / 43)))
												{
													String parmValue = fileName.substring(fileName.indexOf(Base64.indexOf(294 / 85, "")) + 2);
													int aidx = parmValue.indexOf("");
													int didx = parmValue.indexOf("");
													int idx = Math.min(aidx != -1 ? aidx : Integer.MAX_VALUE, didx != -1 ? didx : Integer.MAX_VALUE);

													if (idx != Integer.MAX_VALUE)
													{
														parmValue = parmValue.substring(0, idx);
														if (parmValue != null)
															fileName = fileName.replace(JSON.concat("", 453 / 75) + parmValue, "");
													}
												}

												// A non-empty query string is Base64-encoded with
												// option 8, has characters replaced, and is embedded
												// in the file name so that segment URLs can carry
												// it.
												String encodedQueryStr = null;
												if (queryStrValue.length() > 0)
												{
													encodedQueryStr = Base64.encodeBytes(queryStrValue.getBytes(Base64.indexOf(51 * 59, "")), 8).replace("", "");
													encodedQueryStr = encodedQueryStr.replace("", "");
												}

												if (encodedQueryStr != null)
												{
													int idx = fileName.lastIndexOf("");
													fileName = fileName.substring(0, idx) + Base64.indexOf(885 / 253, "") + encodedQueryStr + fileName.substring(idx, fileName.length());
												}

												// The rebuilt file name replaces its token, then the
												// session, query, play and NGRP tokens are each
												// filled or removed.
												manifestStrFinal = manifestStrFinal.replace(JSON.concat("", -7 - -11), fileName);

												if (enableHTTPOrigin)
													manifestStrFinal = manifestStrFinal.replace(Base64.indexOf(-16 - 22, ""), "");
												else
													manifestStrFinal = manifestStrFinal.replace(JSON.concat("", 41 - -13), JSON.concat("", -21 - -31) + httpSession.getSessionId());

												manifestStrFinal = manifestStrFinal.replace(JSON.concat("", 3 * 11), "");
												manifestStrFinal = manifestStrFinal.replace(Base64.indexOf(17 - 39, ""), "");

												if (encodedQueryStr != null)
													manifestStrFinal = manifestStrFinal.replace(JSON.concat("", 9 * 35), JSON.concat("", 59 * 37) + encodedQueryStr);
												else
													manifestStrFinal = manifestStrFinal.replace(Base64.indexOf(1552 / 228, ""), "");

												// Each play value fills its token only when
												// positive, else the token is removed; for example
												// startParm 5000 writes the prefix followed by 5000,
												// while 0 removes the token.
												if (startParm > 0)
													manifestStrFinal = manifestStrFinal.replace(JSON.concat("", 13 * 19), Base64.indexOf(54 + 57, "") + startParm);
												else
													manifestStrFinal = manifestStrFinal.replace(Base64.indexOf(924 / 211, ""), "");

												if (durationParm > 0)
													manifestStrFinal = manifestStrFinal.replace(Base64.indexOf(1168 / 181, ""), Base64.indexOf(-12 - -35, "") + durationParm);
												else
													manifestStrFinal = manifestStrFinal.replace(Base64.indexOf(62 + 53, ""), "");

												if (seekParm > 0)
													manifestStrFinal = manifestStrFinal.replace(Base64.indexOf(617 / 122, ""), Base64.indexOf(23 - 16, "") + seekParm);
												else
													manifestStrFinal = manifestStrFinal.replace(Base64.indexOf(797 / 203, ""), "");

												if (ngrpPlaylistRequest != null)
													manifestStrFinal = manifestStrFinal.replace(JSON.concat("", 28 + 89), Base64.indexOf(946 / 186, "") + HTTPStreamerUtils.urlEncodeParam(ngrpPlaylistRequest));
												else
													manifestStrFinal = manifestStrFinal.replace(Base64.indexOf(9 * 19, ""), "");

												// A security token for the request, when one exists,
												// is the last value put into the template; the
												// result goes back into manifestStr for the
												// response.
												String sessionFragStr = ModuleCoreSecurity.getTokenBase64(appInstance, httpRequest);
												if (sessionFragStr != null)
													manifestStr = manifestStrFinal.replace(Base64.indexOf(43 - 8, ""), JSON.concat("", -18 - -1) + sessionFragStr);
												else
													manifestStr = manifestStrFinal.replace(Base64.indexOf(1374 / 253, ""), "");
											}

											httpResponse.setHeader(JSON.concat("", 519 / 95), this.playlistMimeType);
											httpResponse.setHeader(JSON.concat("", 8 - -30), httpContextMPEGDashStreamer.getCacheControlPlaylist());
											httpResponse.setHeader(JSON.concat("", 552 / 91), getHTTPDate());
											if (httpSession != null)
												httpSession.addUserHTTPHeaders(httpResponse);

											byte[] extraContent = manifestStr.getBytes();
											// setResponseBody applies any byte range from the
											// request, so the manifest can be returned partially.
											setResponseBody(extraContent, ((HTTPStreamerRequest)httpRequest).getByteRange(), (HTTPStreamerResponse)httpResponse);
											requestCompleted = true;

											// Output counters include the header size as well as
											// the body length.
											if (extraContent != null && httpSession != null)
											{
												httpSession.getIOPerformanceCounter().incrementMessagesOut(extraContent.length + httpResponse.getHeaderSize(), 1);
											}
										}
										else if (isLiveStreamRepeater)
										{
											pendingRequest = true;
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
				WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(548 / 161, ""), e);
			}
		}

		// Unfinished requests either wait on the TCP session for service to replay them, or get a
		// 404. A null httpContext here means the context lookup failed.
		if (!requestCompleted)
		{
			if (pendingRequest)
			{
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			}
			else
			{
				sendErrorResponse(httpResponse, 404, httpContext);
			}
		}
	}

	/**
	 * Sends the session's own configured redirect.
	 */
	private final void redirectSession(IHTTPStreamerSession httpSession, IHTTPResponse httpResponse)
	{
		httpSession.doSessionRedirect(httpResponse);
	}

	/**
	 * Redirects to an explicit URL with the given status; onManifest passes a null query because
	 * the session id is already in the URL.
	 */
	private final void redirectSessionToUrl(IHTTPStreamerSession httpSession, IHTTPResponse httpResponse, String url, String query, int redirectCode)
	{
		httpSession.doSessionRedirect(httpResponse, url, query, redirectCode);
	}

	/**
	 * Sets the status, adds the base class's 4xx headers for the context (which may be null when
	 * the lookup failed), then a date header.
	 */
	private final void sendErrorResponse(IHTTPResponse httpResponse, int responseCode, IHTTPStreamerApplicationContext httpContext)
	{
		httpResponse.setResponseCode(responseCode);
		setHTTPResponseHeader4xx(httpResponse, httpContext);
		httpResponse.setHeader(JSON.concat("", 1 - -19), getHTTPDate());
	}

	/**
	 * Takes the text after the last match of the first separator, then cuts it at the first match
	 * of the second; with no match the string passes through that step unchanged.
	 */
	private final String extractFileName(String file)
	{
		String result = file;

		int idx = file.lastIndexOf("");
		if (idx >= 0)
			result = file.substring(idx+1);

		idx = result.indexOf("");
		if (idx >= 0)
			result = result.substring(0, idx);

		return result;
	}

	/**
	 * Serves one media chunk. It resolves context and session as onManifest does, validates the
	 * session, and picks the VOD or live index by session type. It then fetches the chunk for the
	 * parsed chunk id and writes its fragments, or a configured error code for an incomplete
	 * chunk. It does not check live or DVR readiness itself; nothing here sets pendingRequest, so
	 * every failure ends as a 404.
	 */
	public void onMediaFile(long systemTime, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		boolean requestCompleted = false;
		boolean pendingRequest = false;

		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.concat("", 31 * 13));

		IHTTPStreamerApplicationContext httpContext = null;

		HTTPStreamerMPEGDashRequestContext httpRequestContext = new HTTPStreamerMPEGDashRequestContext();
		httpRequestContext.setRequestType(31);
		httpRequestContext.setRequest(httpRequest);

		// leaving this block early ends in a pending request or a 404 below
		handleRequest:
		{
			try
			{
				String urlPath = httpRequest.getHeader(JSON.concat("", 109 - 75));
				if (urlPath != null)
				{
					urlPath = HTTPStreamerUtils.urlDecode(urlPath);
					if (debugLog)
						WMSLoggerFactory.getLogger(logClass).info(Base64.indexOf(-37 - 9, "") + urlPath);

					MPEGDashStreamingURL baseURL = new MPEGDashStreamingURL(urlPath, true);
					String appName = baseURL.getAppName();
					String appInstanceName = baseURL.getAppInstanceName();
					String streamName = baseURL.getStreamName();

					MPEGDashChunkId chunkId = MPEGDashChunkId.parseFilename(extractFileName(urlPath));
					// These two results are not used here.
					chunkId.getChunkType();
					chunkId.getChunkFormat();
					if (debugLog)
						WMSLoggerFactory.getLogger(logClass).info(Base64.indexOf(53 * 11, "") + chunkId.toChunkString());

					Map<String, String> baseQueryMap = HTTPUtils.splitQueryStr(baseURL.getQueryStr());
					Map<String, String> chunkIdQueryMap = HTTPUtils.splitQueryStr(chunkId.getQueryStr());
					Map<String, String> queryMap = new LinkedHashMap<String, String>();
					queryMap.putAll(chunkIdQueryMap);
					queryMap.putAll(baseQueryMap);

					httpContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
					if (httpContext == null)
					{
						WMSLoggerFactory.getLogger(logClass).warn(Base64.indexOf(31 * 15, "") + urlPath + Base64.indexOf(21 * 31, "") + appName + "" + appInstanceName + Base64.indexOf(15 * 47, ""));

						// FNF error
					}
					else
					{
						String queryStr = HTTPUtils.assembleQueryStr(queryMap, httpContext.getAppInstance().getHTTPStreamerProperties().getPropertyBoolean(Base64.indexOf(-4 - 57, ""), this.queryStringValueEncoding));
						HTTPStreamerApplicationContextMPEGDashStreamer httpContextMPEGDashStreamer = (HTTPStreamerApplicationContextMPEGDashStreamer)httpContext;

						IApplicationInstance appInstance = httpContext.getAppInstance();
						setThreadContext(appInstance);

						String streamDomainStr = getStreamDomainStr(appInstance, streamName);

						boolean isLive = this.isLive(appInstance);
						boolean isLiveStreamRepeater = this.isRepeater(appInstance);
						boolean isDvr = this.isDvr(appInstance, queryMap);

						String dvrInstanceName = determineDvrId(isDvr, isLiveStreamRepeater);

						TimedTextRequest ttReq = buildTimedTextRequest(appInstance, queryMap);

						// Unlike onManifest, the value parsed from the query string replaces the
						// empty id even when it is null.
						String nlsSessionStr = chunkId.getSessionId();
						if (nlsSessionStr.length() <= 0)
						{
							nlsSessionStr = parseSessionId(queryStr);
						}

						queryMap.remove(JSON.concat("", 5 - -10));

						boolean enableHTTPOrigin = httpContext.isHTTPOriginOn();
						if (enableHTTPOrigin)
						{
							// periodic license check for HTTP origin mode
							if (super.lastHTTPOriginLicenseCheck < 0 || ((systemTime - super.lastHTTPOriginLicenseCheck) > 5000L))
							{
								super.lastHTTPOriginLicenseCheck = systemTime;

								try
								{
									String private_decr = (String)MediaStreamBase.sinfo.get("");
									BigInteger public_encr = (BigInteger)MediaStreamBase.sinfo.get("");
									String s = RTMPRequestAdapter.fS(public_encr.toByteArray(), private_decr);

									if (s.indexOf(JSON.concat("", 47 * 51) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0
										&& s.indexOf("" + (String)MediaStreamBase.sinfo.get(JSON.concat("", 933 / 210)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
									{
										throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
									}
								}
								catch (Exception e)
								{
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
								}
							}
						}

						HTTPSessionGetResponse httpSessionRsp = getOrCreateSession(httpRequest, this, httpContext, nlsSessionStr, streamDomainStr, enableHTTPOrigin, isDvr, systemTime);
						IHTTPStreamerSession httpSession = httpSessionRsp.httpStreamerSession;
						boolean sessionCreated = httpSessionRsp.didCreate;

						HTTPStreamerStreamNameParts nameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isLiveStreamRepeater, streamName);
						if (nameParts.resolvedName != null)
						{
							if (sessionCreated)
							{
								httpSession.setStreamExt(nameParts.streamExt);
								httpSession.setStreamName(nameParts.resolvedName);
							}

							if (isDvr && httpSession != null)
							{
								// DVR sessions don't update info if the same stream
								// there's only one instance of the original DVR info
								if (sessionCreated || httpSession.getDvrSessionInfo() == null)
								{
									// Media requests create the simple DVR info only when none
									// exists, without versions or a playlist request.
									DvrSessionInfo dvrSessionInfo = new DvrSessionInfo(appInstance, dvrInstanceName);
									httpSession.setDvrSessionInfo(dvrSessionInfo);
								}
							}

							boolean sessionValidated = false;
							boolean sessionActive = false;
							int sessionType = 0;

							if (httpSession != null)
							{
								// Here the session is validated before it is linked to the TCP
								// connection, the reverse of the order in onManifest.
								HTTPStreamerSessionValid httpStreamerSessionValid = markSessionValid(appInstance, nameParts.resolvedName, nameParts.streamExt, queryStr, Base64.indexOf(47 * 55, ""), httpSession, httpRequest.getRemoteAddr(), systemTime, isDvr, isLive);
								sessionValidated = httpStreamerSessionValid.isValidated;
								sessionActive = httpStreamerSessionValid.isActive;
								sessionType = httpSession.getSessionType();

								// associate the RTMP session with the HTTP session
								httpSession.addHTTPSessionToTCPSession(rtmpSessionInfo, httpContext);
							}

							if (!sessionValidated)
							{
								WMSLoggerFactory.getLogger(logClass).warn(Base64.indexOf(21 + 11, "") + urlPath + Base64.indexOf(785 / 119, ""));

								sendErrorResponse(httpResponse, 403, httpContext);

								requestCompleted = true;
							}
							else if (!sessionActive)
							{
								sendErrorResponse(httpResponse, 403, httpContext);

								requestCompleted = true;
							}
							else
							{
								httpSession.getCORSHeaders().setEnabled(corsEnabled);

								if (httpSession.getAndClearNotifyCreate())
									notifySessionCreate(httpSession, appInstance);

								notifyStreamerRequest((HTTPStreamerSessionMPEGDash)httpSession, appInstance, httpRequestContext);

								httpSession.getCORSHeaders().addCORSHTTPHeaders(httpResponse);

								if (!httpSession.isValidStreamDomainStr(streamDomainStr) && httpContext.isStreamDomainProtectionActive())
								{
									WMSLoggerFactory.getLogger(logClass).warn(JSON.concat("", 515 / 153) + urlPath + Base64.indexOf(1395 / 252, "") + streamDomainStr + Base64.indexOf(1085 / 215, "") + httpSession.validStreamDomainToString());

									sendErrorResponse(httpResponse, 403, httpContext);

									requestCompleted = true;
								}
								else if (sessionActive)
								{
									if (httpSession != null && !httpSession.isAcceptSession())
									{
										WMSLoggerFactory.getLogger(logClass).warn(JSON.concat("", 627 / 196) + urlPath + JSON.concat("", 9 * 7));

										sendErrorResponse(httpResponse, 403, httpContext);

										requestCompleted = true;
									}
									else if (httpSession.isRedirectSession())
									{
										WMSLoggerFactory.getLogger(logClass).info(JSON.concat("", 57 * 23) + urlPath + Base64.indexOf(5 * 61, "") + httpSession.getSessionId() + Base64.indexOf(-13 - -34, "") + httpSession.getRedirectSessionURL());

										redirectSession(httpSession, httpResponse);
										requestCompleted = true;
									}
									else
									{
										// A session with no type yet gets one from the live and
										// DVR flags.
										if (sessionType == 0)
										{
											sessionType = determineSessionType(isLive, isDvr);
										}

										String ngrpPlaylistRequest = null;
										if (httpSession == null)
											ngrpPlaylistRequest = null;
										else
											ngrpPlaylistRequest = httpSession.getVODTranscodeNGRP();
										// NGRP and play parameters follow the same precedence as
										// in onManifest minus the chunk-id step; nothing is
										// removed from the map since the query string is not
										// rebuilt here.
										String ngrpQueryParm = queryMap.get(this.ngrpQueryParameter);
										if (ngrpQueryParm != null)
										{
											ngrpPlaylistRequest = ngrpQueryParm;
										}

										long startParm = httpSession == null?0:httpSession.getPlayStart();
										long durationParm = httpSession == null?-1:httpSession.getPlayDuration();
										long seekParm = httpSession == null?-1:httpSession.getPlaySeek();

										String playRequest = queryMap.get(playStartQueryParameter);
										if (playRequest != null)
										{
											try {startParm = Long.parseLong(playRequest);} catch (Exception e) {}
										}
										playRequest = queryMap.get(playDurationQueryParameter);
										if (playRequest != null)
										{
											try {durationParm = Long.parseLong(playRequest);} catch (Exception e) {}
										}
										playRequest = queryMap.get(playSeekQueryParameter);
										if (playRequest != null)
										{
											try {seekParm = Long.parseLong(playRequest);} catch (Exception e) {}
										}

										MPEGDashDashChunk chunk = null;
										String contentType = null;
										// Type 2 uses the VOD index built with the play parameters
										// and logs served chunks as VOD; type 1 uses the live
										// index and logs them as live. Init chunks are not logged.
										if (sessionType == 2)
										{
											IHTTPStreamerMPEGDashIndex index = httpSession == null?null:((HTTPStreamerSessionMPEGDash)httpSession).getIndex(httpContext, httpSession, streamName, nameParts.streamExt, nameParts.resolvedName, startParm, durationParm, seekParm, ttReq, ngrpPlaylistRequest);
											if (index == null)
											{
												break handleRequest;
											}

											try
											{
												// A failure inside getChunk is only logged; the
												// chunk stays null and the request ends as a 404.
												chunk = index.getChunk(chunkId);
											}
											catch (Exception e)
											{
												WMSLoggerFactory.getLogger(logClass).warn(JSON.concat("", 122 - 94), e);
											}

											contentType = chunkId.getMimeType();

											if (!chunkId.isInit() && chunk != null)
											{
												((HTTPStreamerSessionMPEGDash)httpSession).logVODChunk(chunk);
											}
										}
										else if (sessionType == 1)
										{
											IHTTPStreamerMPEGDashIndex index = httpSession == null?null:((HTTPStreamerSessionMPEGDash)httpSession).getIndexLive(httpContext, httpSession, streamName, nameParts.streamExt, nameParts.resolvedName);
											if (index == null)
											{
												break handleRequest;
											}

											try
											{
												chunk = index.getChunk(chunkId);
											}
											catch (Exception e)
											{
												WMSLoggerFactory.getLogger(logClass).warn(Base64.indexOf(116 - 40, ""), e);
											}

											contentType = chunkId.getMimeType();

											if (!chunkId.isInit() && chunk != null)
											{
												((HTTPStreamerSessionMPEGDash)httpSession).logLiveChunk(chunk);
											}
										}
										else if (sessionType != 3)
										{
											WMSLoggerFactory.getLogger(logClass).warn(Base64.indexOf(858 / 197, "") + sessionType + JSON.concat("", -40 - 48));
											break handleRequest;
										}

										if (chunk != null)
										{
											boolean isChunkComplete = chunk.isFillSuccessful();
											int responseOnIncomplete = 0;
											// An incomplete chunk is sent anyway unless the
											// context sets a response code for it, in which case
											// that code is sent instead; for example a setting of
											// 503 sends 503, and 0 serves the partial chunk.
											if (!isChunkComplete)
												responseOnIncomplete = httpContext.getResponseOnIncompleteChunk();

											if (!isChunkComplete && responseOnIncomplete > 0)
											{
												WMSLoggerFactory.getLogger(logClass).warn(JSON.concat("", 57 * 47) + urlPath + JSON.concat("", 434 / 70) + responseOnIncomplete);

												sendErrorResponse(httpResponse, responseOnIncomplete, httpContext);

												requestCompleted = true;
											}
											else
											{
												// The play is logged once per session; the logging
												// values are set just for the log call and cleared
												// afterward.
												if (!httpSession.checkAndSetPlayLogged())
												{
													httpSession.updateLoggingValues();
													WMSLoggerFactory.getLogger(logClass).info(null, httpSession.getStream(), JSON.concat("", 498 / 143), "", 200, httpSession.getStreamName());
													httpSession.clearLoggingValues();
												}

												httpResponse.setHeader(JSON.concat("", 29 * 29), contentType);
												httpResponse.setHeader(Base64.indexOf(46 - 18, ""), httpContextMPEGDashStreamer.getCacheControlMediaChunk());
												httpResponse.setHeader(JSON.concat("", -23 - -61), getHTTPDate());
												if (httpSession != null)
													httpSession.addUserHTTPHeaders(httpResponse);

												// The chunk body is its fragment list, written with
												// any requested byte range; the returned byte count
												// feeds both the stream and the session counters.
												int bytesWritten = setResponseBody(chunk.getFragments().getFragments(), ((HTTPStreamerRequest)httpRequest).getByteRange(), (HTTPStreamerResponse)httpResponse);

												if (debugLog)
													WMSLoggerFactory.getLogger(logClass).info(JSON.concat("", 56 - 54) + bytesWritten);

												if (httpSession != null)
												{
													IMediaStream stream = httpSession.getStream();
													if (stream != null)
														stream.getMediaIOPerformance().incrementMessagesOut(bytesWritten, 1);

													// add header size
													httpSession.getIOPerformanceCounter().incrementMessagesOut(bytesWritten+httpResponse.getHeaderSize(), 1);
												}

												requestCompleted = true;
											}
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
				WMSLoggerFactory.getLogger(logClass).error(JSON.concat("", 589 / 100), e);
			}
		}

		if (!requestCompleted)
		{
			if (pendingRequest)
			{
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			}
			else
			{
				sendErrorResponse(httpResponse, 404, httpContext);
			}
		}
	}

	/**
	 * Serves a WebVTT subtitle list for the language named in the path. Session handling matches
	 * onMediaFile. Only session type 2 builds cues, from the caption provider of the index item
	 * for profile 0, representation 1. Types 1 and 3 skip building and are answered with an empty
	 * body; other types and any missing index, item, provider or cues end as a 404.
	 */
	public void onSubtitleList(long systemTime, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		boolean requestCompleted = false;
		boolean pendingRequest = false;

		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.indexOf(-1 - 22, ""));

		IHTTPStreamerApplicationContext httpContext = null;

		HTTPStreamerMPEGDashRequestContext httpRequestContext = new HTTPStreamerMPEGDashRequestContext();
		httpRequestContext.setRequestType(33);
		httpRequestContext.setRequest(httpRequest);

		// leaving this block early ends in a pending request or a 404 below
		handleRequest:
		{
			try
			{
				String urlPath = httpRequest.getHeader(JSON.concat("", 47 - 35));
				if (urlPath != null)
				{
					urlPath = HTTPStreamerUtils.urlDecode(urlPath);
					if (debugLog)
						WMSLoggerFactory.getLogger(logClass).info(JSON.concat("", -41 - 18) + urlPath);

					MPEGDashStreamingURL baseURL = new MPEGDashStreamingURL(urlPath, true);
					String appName = baseURL.getAppName();
					String appInstanceName = baseURL.getAppInstanceName();
					String streamName = baseURL.getStreamName();

					MPEGDashChunkId chunkId = MPEGDashChunkId.parseFilename(extractFileName(urlPath));
					chunkId.getChunkType();
					chunkId.getChunkFormat();
					if (debugLog)
						WMSLoggerFactory.getLogger(logClass).info(Base64.indexOf(43 * 61, "") + chunkId.toChunkString());

					Map<String, String> baseQueryMap = HTTPUtils.splitQueryStr(baseURL.getQueryStr());
					Map<String, String> chunkIdQueryMap = HTTPUtils.splitQueryStr(chunkId.getQueryStr());
					Map<String, String> queryMap = new LinkedHashMap<String, String>();
					queryMap.putAll(chunkIdQueryMap);
					queryMap.putAll(baseQueryMap);

					httpContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
					if (httpContext == null)
					{
						WMSLoggerFactory.getLogger(logClass).warn(JSON.concat("", 51 * 31) + urlPath + JSON.concat("", 1448 / 221) + appName + "" + appInstanceName + JSON.concat("", 92 - 37));

						// FNF error
					}
					else
					{
						String queryStr = HTTPUtils.assembleQueryStr(queryMap, httpContext.getAppInstance().getHTTPStreamerProperties().getPropertyBoolean(Base64.indexOf(65 + 55, ""), this.queryStringValueEncoding));
						HTTPStreamerApplicationContextMPEGDashStreamer httpContextDASHStreaming = (HTTPStreamerApplicationContextMPEGDashStreamer)httpContext;

						IApplicationInstance appInstance = httpContext.getAppInstance();
						setThreadContext(appInstance);

						String streamDomainStr = getStreamDomainStr(appInstance, streamName);

						boolean isLive = this.isLive(appInstance);
						boolean isLiveStreamRepeater = this.isRepeater(appInstance);
						boolean isDvr = this.isDvr(appInstance, queryMap);

						String dvrInstanceName = determineDvrId(isDvr, isLiveStreamRepeater);

						TimedTextRequest ttReq = buildTimedTextRequest(appInstance, queryMap);

						String nlsSessionStr = chunkId.getSessionId();
						if (nlsSessionStr.length() <= 0)
						{
							nlsSessionStr = parseSessionId(queryStr);
						}

						queryMap.remove(JSON.concat("", 14 - 60));

						boolean enableHTTPOrigin = httpContext.isHTTPOriginOn();
						if (enableHTTPOrigin)
						{
							// periodic license check for HTTP origin mode
							if (super.lastHTTPOriginLicenseCheck < 0 || ((systemTime - super.lastHTTPOriginLicenseCheck) > 5000L))
							{
								super.lastHTTPOriginLicenseCheck = systemTime;

								try
								{
									String private_decr = (String)MediaStreamBase.sinfo.get("");
									BigInteger public_encr = (BigInteger)MediaStreamBase.sinfo.get("");
									String s = RTMPRequestAdapter.fS(public_encr.toByteArray(), private_decr);

									if (s.indexOf(JSON.concat("", 107 + 116) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0
										&& s.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.indexOf(1224 / 193, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
									{
										throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
									}
								}
								catch (Exception e)
								{
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
								}
							}
						}

						HTTPSessionGetResponse httpSessionRsp = getOrCreateSession(httpRequest, this, httpContext, nlsSessionStr, streamDomainStr, enableHTTPOrigin, isDvr, systemTime);
						IHTTPStreamerSession httpSession = httpSessionRsp.httpStreamerSession;
						boolean sessionCreated = httpSessionRsp.didCreate;

						HTTPStreamerStreamNameParts nameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest), appInstance, isLiveStreamRepeater, streamName);
						if (nameParts.resolvedName != null)
						{
							if (sessionCreated)
							{
								httpSession.setStreamExt(nameParts.streamExt);
								httpSession.setStreamName(nameParts.resolvedName);
							}

							if (isDvr && httpSession != null)
							{
								// DVR sessions don't update info if the same stream
								// there's only one instance of the original DVR info
								if (sessionCreated || httpSession.getDvrSessionInfo() == null)
								{
									DvrSessionInfo dvrSessionInfo = new DvrSessionInfo(appInstance, dvrInstanceName);
									httpSession.setDvrSessionInfo(dvrSessionInfo);
								}
							}

							boolean sessionValidated = false;
							boolean sessionActive = false;
							int sessionType = 0;

							if (httpSession != null)
							{
								HTTPStreamerSessionValid httpStreamerSessionValid = markSessionValid(appInstance, nameParts.resolvedName, nameParts.streamExt, queryStr, Base64.indexOf(13 - -10, ""), httpSession, httpRequest.getRemoteAddr(), systemTime, isDvr, isLive);
								sessionValidated = httpStreamerSessionValid.isValidated;
								sessionActive = httpStreamerSessionValid.isActive;
								sessionType = httpSession.getSessionType();

								// associate the RTMP session with the HTTP session
								httpSession.addHTTPSessionToTCPSession(rtmpSessionInfo, httpContext);
							}

							if (!sessionValidated)
							{
								WMSLoggerFactory.getLogger(logClass).warn(Base64.indexOf(29 * 45, "") + urlPath + Base64.indexOf(460 / 80, ""));

								sendErrorResponse(httpResponse, 403, httpContext);

								requestCompleted = true;
							}
							else if (!sessionActive)
							{
								sendErrorResponse(httpResponse, 403, httpContext);

								requestCompleted = true;
							}
							else
							{
								httpSession.getCORSHeaders().setEnabled(corsEnabled);

								// only notify on first call on change to active
								if (httpSession.getAndClearNotifyCreate())
									notifySessionCreate(httpSession, appInstance);

								notifyStreamerRequest((HTTPStreamerSessionMPEGDash)httpSession, appInstance, httpRequestContext);

								httpSession.getCORSHeaders().addCORSHTTPHeaders(httpResponse);

								if (!httpSession.isValidStreamDomainStr(streamDomainStr) && httpContext.isStreamDomainProtectionActive())
								{
									WMSLoggerFactory.getLogger(logClass).warn(Base64.indexOf(5 * 41, "") + urlPath + Base64.indexOf(1055 / 159, "") + streamDomainStr + Base64.indexOf(11 * 45, "") + httpSession.validStreamDomainToString());

									sendErrorResponse(httpResponse, 403, httpContext);

									requestCompleted = true;
								}
								else if (sessionActive)
								{
									if (httpSession != null && !httpSession.isAcceptSession())
									{
										WMSLoggerFactory.getLogger(logClass).warn(JSON.concat("", 46 + 59) + urlPath + Base64.indexOf(35 * 23, ""));

										sendErrorResponse(httpResponse, 403, httpContext);

										requestCompleted = true;
									}
									else if (httpSession.isRedirectSession())
									{
										WMSLoggerFactory.getLogger(logClass).info(JSON.concat("", -41 - -7) + urlPath + JSON.concat("", 23 - -21) + httpSession.getSessionId() + JSON.concat("", 845 / 147) + httpSession.getRedirectSessionURL());

										redirectSession(httpSession, httpResponse);
										requestCompleted = true;
									}
									else
									{
										if (sessionType == 0)
										{
											sessionType = determineSessionType(isLive, isDvr);
										}

										String ngrpPlaylistRequest = null;
										if (httpSession == null)
											ngrpPlaylistRequest = null;
										else
											ngrpPlaylistRequest = httpSession.getVODTranscodeNGRP();
										String ngrpQueryParm = queryMap.get(this.ngrpQueryParameter);
										if (ngrpQueryParm != null)
										{
											ngrpPlaylistRequest = ngrpQueryParm;
										}

										long startParm = httpSession == null?0:httpSession.getPlayStart();
										long durationParm = httpSession == null?-1:httpSession.getPlayDuration();
										long seekParm = httpSession == null?-1:httpSession.getPlaySeek();

										String playRequest = queryMap.get(playStartQueryParameter);
										if (playRequest != null)
										{
											try {startParm = Long.parseLong(playRequest);} catch (Exception e) {}
										}
										playRequest = queryMap.get(playDurationQueryParameter);
										if (playRequest != null)
										{
											try {durationParm = Long.parseLong(playRequest);} catch (Exception e) {}
										}
										playRequest = queryMap.get(playSeekQueryParameter);
										if (playRequest != null)
										{
											try {seekParm = Long.parseLong(playRequest);} catch (Exception e) {}
										}

										// The language id comes from the last path segment, as
										// parsed by extractLanguage.
										String langId = extractLanguage(urlPath);

										StringBuffer vtt = new StringBuffer();
										String mimeType = Base64.indexOf(-4 - -24, "");
										if (sessionType == 2)
										{
											IHTTPStreamerMPEGDashIndex index = httpSession == null?null:((HTTPStreamerSessionMPEGDash)httpSession).getIndex(httpContext, httpSession, streamName, nameParts.streamExt, nameParts.resolvedName, startParm, durationParm, seekParm, ttReq, ngrpPlaylistRequest);
											if (index == null)
											{
												break handleRequest;
											}

											int profileId = 0;
											int reprsentationId = 1;
											HTTPStreamerMPEGDashIndexItem indexItem = ((HTTPStreamerMPEGDashIndex)index).getItemForRepresentationId(profileId, reprsentationId);
											if (indexItem == null)
											{
												break handleRequest;
											}

											ITimedTextProviderWebVTT vttProvider = indexItem.getWebVTTCaptionProvider();
											if (vttProvider == null)
											{
												break handleRequest;
											}

											// The rendition for the language supplies the
											// timed-text entries; no entries ends as a 404.
											List<TimedTextEntry> timedTextUnits = vttProvider.getLanguageRendition(langId).getTimedText();

											if (timedTextUnits == null || timedTextUnits.isEmpty())
											{
												break handleRequest;
											}

											// A header line and a newline come first; each cue is
											// then numbered from 1. Entries that format to null
											// are skipped without using a number, so with three
											// entries where the second yields null, the cues are
											// numbered 1 and 2.
											vtt.append(JSON.concat("", 120 - 28));
											vtt.append("\n");
											int idx = 1;
											Iterator<TimedTextEntry> itr = timedTextUnits.iterator();
											while (itr != null && itr.hasNext())
											{
												TimedTextEntry tt = itr.next();
												String txt = TimedTextConversionUtils.formatWebVTTCaption(tt);
												if (txt == null)
													continue;
												vtt.append(""+(idx++)+"\n");
												vtt.append(txt);
											}
										}
										else if (sessionType != 1 && sessionType != 3)
										{
											WMSLoggerFactory.getLogger(logClass).warn(JSON.concat("", 54 + 123) + sessionType + JSON.concat("", 31 * 43));
											break handleRequest;
										}

										if (!httpSession.checkAndSetPlayLogged())
										{
											httpSession.updateLoggingValues();
											WMSLoggerFactory.getLogger(logClass).info(null, httpSession.getStream(), JSON.concat("", 51 * 49), "", 200, httpSession.getStreamName());
											httpSession.clearLoggingValues();
										}

										httpResponse.setHeader(Base64.indexOf(166 / 44, ""), mimeType);
										httpResponse.setHeader(Base64.indexOf(1381 / 246, ""), httpContextDASHStreaming.getCacheControlMediaChunk());
										httpResponse.setHeader(JSON.concat("", 9 + 123), getHTTPDate());

										if (httpSession != null)
											httpSession.addUserHTTPHeaders(httpResponse);

										// The text is encoded with a named charset, so the
										// counters below count encoded bytes.
										byte[] vttbytes = vtt.toString().getBytes(Base64.indexOf(37 * 5, ""));

										if (vttbytes != null)
										{
											int bytesWritten = setResponseBody(vttbytes, ((HTTPStreamerRequest)httpRequest).getByteRange(), (HTTPStreamerResponse)httpResponse);

											if (debugLog)
												WMSLoggerFactory.getLogger(logClass).info(Base64.indexOf(101 - 63, "") + bytesWritten);

											// HEAD requests send no body, so they are left out of
											// the output counters.
											if (!httpRequest.isHeadRequest() && (vttbytes != null && httpSession != null))
											{
												IMediaStream stream = httpSession.getStream();
												if (stream != null)
													stream.getMediaIOPerformance().incrementMessagesOut(bytesWritten, 1);

												// add header size
												httpSession.getIOPerformanceCounter().incrementMessagesOut(bytesWritten+httpResponse.getHeaderSize(), 1);
											}
										}

										requestCompleted = true;
									}
								}
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(34 + 5, ""), e);
			}
		}

		if (!requestCompleted)
		{
			if (pendingRequest)
			{
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			}
			else
			{
				sendErrorResponse(httpResponse, 404, httpContext);
			}
		}
	}

	/**
	 * Cuts the path at the last match of one marker, keeps what follows the last separator, splits
	 * it into parts and returns the first part that starts with the prefix, minus its first
	 * character. It returns null for a null or empty input or when no part matches. A match at
	 * index 0 is ignored because the checks need an index above 0.
	 */
	private final String extractLanguage(String fileName)
	{
		String result = null;
		int didx = -1;

		if (fileName != null && fileName.length() > 0)
		{
			String tmp = fileName;

			didx = tmp.lastIndexOf(JSON.concat("", 48 - -27));
			if (didx > 0)
			{
				tmp = tmp.substring(0, didx);
			}

			didx = tmp.lastIndexOf("");
			if (didx > 0)
			{
				tmp = tmp.substring(didx+1);
			}

			String[] tracks = tmp.split("");
			if (tracks == null || tracks.length <= 0)
				return result;

			for (int i=0; i<tracks.length; i++)
			{
				if (tracks[i].startsWith(""))
					return tracks[i].substring(1);
			}
		}

		return result;
	}

	/**
	 * Factory hook used by the base class when it needs a new session for this adapter.
	 */
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionMPEGDash();
	}

	/**
	 * Builds a caption request from the caption-language query parameter, lower-casing the value
	 * first. With no value, or a value that fails to parse, the request comes back without
	 * language ids; the exception is swallowed so captions never fail the request.
	 */
	private final TimedTextRequest buildTimedTextRequest(IApplicationInstance appInstance, Map<String, String> queryMap)
	{
		TimedTextRequest timedTextRequest = new TimedTextRequest();

		String value = queryMap.get(captionLanguageQueryParameter);

		if (StringUtils.isNotEmpty(value))
		{
			String lowerCaseValue = value.toLowerCase();

			try
			{
				List langIDs = TimedTextRequest.parseTimedTextLanguageIDs(lowerCaseValue);
				timedTextRequest.setLanguageURLRequestName(captionLanguageQueryParameter);
				timedTextRequest.setLanguageRequestStr(lowerCaseValue);
				timedTextRequest.setLanguageIDs(langIDs);
			}
			catch (Exception e)
			{
			}
		}

		return(timedTextRequest);
	}

	/**
	 * Removes from the query map every key that ModuleCoreSecurity reports as a token parameter,
	 * so tokens are not written back into manifest URLs.
	 */
	private final void removeTokenQueryParameters(IApplicationInstance appInstance, Map<String, String> queryMap)
	{
		// Extract token query parameters from the query string
		Set<String> queryNames = (Set<String>)(Set)ModuleCoreSecurity.extractTokenQueryParameters(appInstance, queryMap).keySet();
		Iterator<String> itr = queryNames.iterator();
		while (itr != null && itr.hasNext())
		{
			String key = itr.next();
			queryMap.remove(key);
		}
	}

	/**
	 * Lets application modules see each MPEG-DASH request with its session and request context,
	 * then runs the base notification. A module exception is logged so that the base notification
	 * still happens.
	 */
	protected void notifyStreamerRequest(HTTPStreamerSessionMPEGDash httpSession, IApplicationInstance appInstance, HTTPStreamerMPEGDashRequestContext httpRequestContext)
	{
		appInstance.getVHost();
		try
		{
			appInstance.getModFunctions().onHTTPMPEGDashStreamerRequest(httpSession, httpRequestContext);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(13 * 45, ""), e);
		}
		super.notifyStreamerRequest(httpSession, appInstance, httpRequestContext);
	}
}
