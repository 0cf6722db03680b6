/*
 * Handles each RTSP method request for one media session and appends the reply to the shared
 * RTSPResponseMessages. Each public handler first calls the session's matching on-hook and checks
 * session validity, which leads to 403 when the session is invalid. It then acts on the session's
 * RTSP stream and copies the RTPRequestStatus code and message, the request CSeq and the session
 * id into the reply. DESCRIBE, ANNOUNCE and SETUP (when the session has no stream yet) build the
 * stream through createRTSPStream, which resolves the play alias and splits the stream name; SETUP
 * then binds a track and transport, and PLAY or RECORD start it with an optional range. Each
 * handler catches and logs its own exceptions, so none reaches the caller.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPStreamPlayResult;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Holds only static constants and static handlers with no instance state, so handlers share
 * nothing except the session, request and response objects passed to them.
 */
public class RTSPCore
{
	public static final String HEADER_SESSION = "";
	public static final String HEADER_CONTEXT = "";
	public static final String HEADER_PUBLIC = "";
	public static final String HEADER_USERAGENT = "";
	public static final String HEADER_TRANSPORT = "";

	/*
		createRTSPStream
	*/
	
	private static RTPStream createRTSPStream(RTPRequestStatus status, RTPSession mediaSession, RTSPRequestMessage request, RTSPResponseMessages responses, int streamMode, String sdpStr, boolean useStreamIdFromSetup)
	{
		// Stays null if anything before construction throws, and the caller then receives null; an
		// exception after construction returns a partly configured stream.
		RTPStream stream = null;
		
		try
		{
			// SETUP passes true and DESCRIBE and ANNOUNCE pass false. The resulting URL id becomes
			// the stream id, and SETUP uses the same kind of id to look up cached streams.
			RTPUrl rtpUrl = RTSPRequestAdapter.getRTPUrl(request, useStreamIdFromSetup);
			String streamId = rtpUrl.getUrlId();
			
			RTPContext rtpContext = request.getVHost().getRTPContext();
			
			// Without SDP (DESCRIBE, SETUP) an empty stream is built; with SDP (the ANNOUNCE body)
			// decodeStreamInfo builds the stream from it against the session's application
			// instance.
			if (sdpStr == null)
				stream = new RTPStream(rtpContext, streamId);
			else
				stream = RTPUtils.decodeStreamInfo(mediaSession.getAppInstance(), rtpContext, streamId, sdpStr);

			String ipAddress = request.getWMSSessionInfo().getIpAddress();
			
			// Mode 1 is an outgoing (played) stream and mode 2 an incoming (recorded) one,
			// matching what parseStreamMode returns.
			stream.setRTSP(true);
			stream.setMode(streamMode);
			stream.setOutHost(ipAddress);
			
			// The stream is attached to the session before alias resolution, so it stays attached
			// even when resolution fails below.
			mediaSession.addRTSPStream(stream);
			
			// A host already on the stream, for example one set while decoding SDP, is kept; only
			// a missing host is filled from the URL.
			if (stream.getHost() == null)
				stream.setHost(rtpUrl.getHost());
			
			stream.setAppName(rtpUrl.getAppName());
			stream.setAppInstanceName(rtpUrl.getAppInstanceName());

			String queryStr = rtpUrl.getQueryStr();
			String includedStreamName = rtpUrl.getStreamName();
						
			String streamExtSep = JSON.concat("", -34 - -56);

			IApplicationInstance appInstance = mediaSession.getAppInstance();
			
			// Alias resolution is only reachable on the concrete ApplicationInstance. Any other
			// IApplicationInstance implementation throws ClassCastException here, which the catch
			// below logs.
			String resolvedStreamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(includedStreamName, mediaSession);
						
			// A failed alias lookup gives 404 and invalidates the session, but the stream is still
			// returned; DESCRIBE then sees the invalid session and answers 403.
			if (resolvedStreamName == null)
			{
				RTSPStatics.setStatus(status, 404);
				mediaSession.setSessionValid(false);
			}
			else
			{
				// The resolved name is split at the separator into the name (index 0) and the
				// extension (index 1); name, extension and query string are stored before
				// createStream uses them.
				String[] urlParts = ModuleUtils.decodeStreamExtension(resolvedStreamName,streamExtSep);
				String streamName = urlParts[0];
				String streamExt = urlParts[1];
				
				stream.setStreamName(streamName);
				stream.setStreamNameLogging(streamName);
				stream.setStreamExt(streamExt);
				stream.setStreamQueryStr(queryStr);

				// Failures inside createStream are reported through status rather than thrown.
				stream.createStream(status, appInstance);
			}
		}
		catch (Exception e)
		{
			// Exceptions are logged and swallowed, so callers must cope with a null or half-built
			// stream.
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.indexOf(423 / 85, ""), e);
		}
		
		return stream;
	}

	/**
	 * Wraps this stream's name in a one-element list because lockRepeaterStreams takes a list. It
	 * is called before a play-mode describe, both from DESCRIBE and from SETUP without a prior
	 * DESCRIBE.
	 */
	private static void lockStreamRepeaters(RTPStream stream)
	{
		List<String> streamNames = new ArrayList<String>();
		streamNames.add(stream.getStreamName());
		stream.lockRepeaterStreams(streamNames);

	}
	
	public static void describe(RTPSession mediaSession, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();

			String sdpStr = null;

			// Set when the published stream is not ready and this is not the last deferral. In
			// that case no reply is added; the request is only flagged with setDefer(true).
			boolean deferDescribe = false;			
			boolean redirected = false;
			IApplicationInstance appInstance = null;

			// Read up front because both the redirect log line and the echoed header in the normal
			// reply use it.
			String requestHeader = request.getHeader(Base64.indexOf(723 / 194, ""));

			// A stream from an earlier request on this session is reused; otherwise a play-mode
			// (1) stream is created without SDP.
			RTPStream stream = mediaSession.getRTSPStream();

			if (stream == null)
				stream = createRTSPStream(status, mediaSession, request, responses, 1, null, false);

			// The hook runs after stream creation and may invalidate or redirect the session,
			// which the branches below check in that order.
			if (mediaSession != null)
				mediaSession.onDescribe(request, responses);

			if (mediaSession != null && !mediaSession.isSessionValid())
			{
				RTSPStatics.setStatus(status, 403);
			}
			else if (mediaSession != null && mediaSession.isRedirectSession())
			{
				// The redirect reply is complete here, with the redirect code, an optional phrase
				// and an optional location header. The redirected flag skips the normal reply, but
				// the failed-status shutdown below still runs before returning.
				RTSPStatics.setStatus(status, mediaSession.getRedirectSessionCode());
				
				RTSPResponseMessage response = new RTSPResponseMessage();
				response.setResponseCode(status.getResponseCode());
				String phrase = mediaSession.getRedirectSessionMessage();
				if (phrase != null)
					response.setResponseMessage(phrase);
				response.setCSeq(request.getCSeq());
				response.setHeader(JSON.concat("", 9 * 47), "");
				String redirectLocation = mediaSession.getRedirectSessionURL();
				if (redirectLocation != null)
					response.setHeader(JSON.concat("", -63 - 63), redirectLocation);
				if (mediaSession != null)
					response.setSession(mediaSession.getSessionId());
				responses.addMessage(response);
				redirected = true;
				WMSLoggerFactory.getLogger(RTSPCore.class).info(JSON.concat("", 33 - 61) + requestHeader + Base64.indexOf(53 + 121, "") + phrase + "" + mediaSession.getRedirectSessionCode() + JSON.concat("", -65 - -59) + redirectLocation);
			}
			else
			{
				// Repeater streams are locked before the application instance is checked and SDP
				// is produced.
				lockStreamRepeaters(stream);
				
				appInstance = stream.getAppInstance();
				// A stream with no application instance leads to a warning naming the app, 403 and
				// an invalid session.
				if (appInstance == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(JSON.concat("", 31 * 35) + stream.getAppName() + Base64.indexOf(1503 / 223, ""));
					RTSPStatics.setStatus(status, 403);
					mediaSession.setSessionValid(false);
				}
				else
				{
					if (mediaSession != null)
						mediaSession.setDescribe(true);
					// SDP is produced when the published stream is ready or no further deferral is
					// allowed; stream.describe may return null and sets status.
					if (request.isLastDefer() || stream.isPublishStreamReady())
					{
						sdpStr = stream.describe(mediaSession, status);
						
						if (sdpStr != null && mediaSession.isDebugRTSPSession())
							WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.indexOf(1070 / 224, "") + sdpStr);
					}
					else
					{
						deferDescribe = true;
					}
				}
			}
			
			// Any failure invalidates and shuts down the session and asks for the connection to
			// close. Clearing sdpStr keeps the failure reply free of a body.
			if (!status.isGood())
			{
				mediaSession.setSessionValid(false);
				mediaSession.shutdown(status);
				responses.setIsDidClose(true);
				sdpStr = null;
			}
			
			if (redirected)
				return;

			if (deferDescribe)
			{
				request.setDefer(true);
				return;
			}

			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setResponseCode(status.getResponseCode());
			response.setResponseMessage(status.getResponseMessage());
			response.setCSeq(request.getCSeq());
			response.setHeader(Base64.indexOf(-42 - -36, ""), "");
			Date now = new Date();
			// FastDateFormat instances are cached and thread-safe. Locale.US keeps day and month
			// names in English whatever the server locale. The same formatted date fills two
			// headers.
			String dateStr = FastDateFormat.getInstance(JSON.concat("", 8 + 64),SystemUtils.defaultTimeZone, Locale.US).format(now);
			response.setHeader(Base64.indexOf(43 * 55, ""), dateStr);
			response.setHeader(JSON.concat("", 103 - 74), dateStr);
			response.setHeader(Base64.indexOf(91 - 6, ""), "");
			
			// The request header read at the start is echoed only if it contains the tested
			// substring, after it is trimmed, cut at a delimiter and given a suffix if missing.
			String requestRange = null;
			if (requestHeader != null && requestHeader.indexOf(Base64.indexOf(506 / 113, "")) >= 0)
			{
				requestRange = requestHeader.trim();
				int s = requestRange.indexOf("");
				if (s >= 0)
					requestRange = requestRange.substring(0,s);
				if (!requestRange.endsWith(""))
					requestRange += "";
			}
			
			if (requestRange != null)
				response.setHeader(Base64.indexOf(-48 - -39, ""), requestRange);

			if (mediaSession != null)
				response.setSession(mediaSession.getSessionId());
			if (sdpStr != null)
			{
				try
				{
					// getBytes() encodes with the platform default charset. A write failure is
					// logged and the reply is still added.
					response.getOutputStream().write(sdpStr.getBytes());
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.concat("", 5 * 15), e);
				}
			}
			responses.addMessage(response);
			
			// One access-log entry per valid session. Logging values are updated before the entry
			// and cleared after it.
			if (mediaSession.isSessionValid())
			{
				mediaSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.indexOf(33 + 98, ""), "", 200, mediaSession.getSessionId());
				mediaSession.clearLoggingValues();
			}
		}
		catch (Exception e)
		{
			// An exception thrown before addMessage leaves this request without any reply.
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.indexOf(86 + 25, ""), e);
		}
	}
		
	/**
	 * Answers ANNOUNCE by building a record-mode (2) stream whose tracks come from the SDP body;
	 * stream.announce sets the status.
	 */
	public static void announce(RTPSession mediaSession, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		try
		{
			RTPStream stream = null;
			
			RTPRequestStatus status = new RTPRequestStatus();
			
			if (mediaSession != null)
				mediaSession.onAnnounce(request, responses);

			if (mediaSession != null && !mediaSession.isSessionValid())
			{
				RTSPStatics.setStatus(status, 403);
			}
			else
			{
				RTPContext rtpContext = request.getVHost().getRTPContext();
				
				// The body may be null, in which case createRTSPStream builds an empty stream
				// instead of decoding SDP.
				String sdparam = request.getBodyAsString();
				
				if (sdparam != null)
				{
					if (mediaSession != null && mediaSession.isDebugRTSPSession())
						WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.indexOf(10 + 40, "") + sdparam);
				}
				
				stream = createRTSPStream(status, mediaSession, request, responses, 2, sdparam, false);
				
				if (mediaSession == null)
					rtpContext.cacheRTPStream(stream);
				else
					mediaSession.addRTSPStream(stream);
				
				IApplicationInstance appInstance = stream.getAppInstance();
				
				if (appInstance == null)
				{
					// With no application instance the status becomes 403, but unlike DESCRIBE the
					// session is invalidated only by the failed-status block below.
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.indexOf(34 + 31, "") + stream.getAppName() + Base64.indexOf(43 * 35, ""));
					RTSPStatics.setStatus(status, 403);
				}
				else
				{
					if (mediaSession != null)
						mediaSession.setAnnounce(true);

					stream.announce(status);
					
					if (mediaSession != null && mediaSession.isSessionValid())
					{
						mediaSession.updateLoggingValues();
						WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.indexOf(84 + 90, ""), "", 200, mediaSession.getSessionId());
						mediaSession.clearLoggingValues();
					}
				}
			}
			
			// On failure the session is shut down and closing is requested, yet the reply below is
			// still sent with the failure code.
			if (!status.isGood())
			{
				if (mediaSession != null)
				{
					mediaSession.setSessionValid(false);
					mediaSession.shutdown(status);
				}
				responses.setIsDidClose(true);
			}
			
			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setResponseCode(status.getResponseCode());
			response.setResponseMessage(status.getResponseMessage());
			response.setCSeq(request.getCSeq());
			response.setHeader(JSON.concat("", 106 + 114), "");
			if (mediaSession != null)
				response.setSession(mediaSession.getSessionId());
			responses.addMessage(response);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.concat("", 212 / 58), e);
		}
	}
	
	/*
		GET_PARAMETER
	*/
	
	public static void getParameter(RTPSession mediaSession, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		try
		{
			// The reply never takes a code or message from status; the 403 set on an invalid
			// session is only followed by returning.
			RTPRequestStatus status = new RTPRequestStatus();

			if (mediaSession != null)
			{
				mediaSession.onGetParameter(request, responses);
				if (!mediaSession.isSessionValid())
				{
					RTSPStatics.setStatus(status, 403);
					// Returning before addMessage means an invalid session gets no GET_PARAMETER
					// reply.
					return;
				}
			}
			
			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setCSeq(request.getCSeq());
			response.setHeader(JSON.concat("", 17 * 47), "");
			if (mediaSession != null)
				response.setSession(mediaSession.getSessionId());
			responses.addMessage(response);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.concat("", -45 - -61), e);
		}
	}
	
	/*
		SET_PARAMETER
	*/
	
	public static void setParameter(RTPSession mediaSession, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		try
		{
			// Follows the same pattern as GET_PARAMETER: the hook runs, an invalid session returns
			// with no reply, and otherwise only CSeq, one header and the session id are set.
			RTPRequestStatus status = new RTPRequestStatus();

			if (mediaSession != null)
			{
				mediaSession.onSetParameter(request, responses);
				if (!mediaSession.isSessionValid())
				{
					RTSPStatics.setStatus(status, 403);
					return;
				}
			}
			
			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setCSeq(request.getCSeq());
			response.setHeader(JSON.concat("", 1287 / 235), "");
			if (mediaSession != null)
				response.setSession(mediaSession.getSessionId());
			responses.addMessage(response);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.indexOf(5 * 9, ""), e);
		}
	}
	
	/*
		OPTIONS
	*/
	
	public static void options(RTPSession mediaSession, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();

			if (mediaSession != null)
			{
				// An invalid session returns before any reply is added.
				mediaSession.onOptions(request, responses);
				if (!mediaSession.isSessionValid())
				{
					RTSPStatics.setStatus(status, 403);
					return;
				}
			}
			
			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setCSeq(request.getCSeq());
			response.setHeader(Base64.indexOf(33 + 19, ""), "");

			if (mediaSession != null)
				response.setSession(mediaSession.getSessionId());
			
			// The two extra headers carry fixed values and are added after the session id.
			response.setHeader(JSON.concat("", 449 / 90), "");
			response.setHeader(JSON.concat("", 75 + 5), "");

			responses.addMessage(response);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.concat("", 44 - 30), e);
		}
	}
		
	/*
		PAUSE
	*/
	
	public static void pause(RTPSession mediaSession, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		try
		{
			request.getTrackId();
			RTPStream stream = null;
			RTPRequestStatus status = new RTPRequestStatus();
			IApplicationInstance appInstance = null;
			
			if (mediaSession != null)
			{
				mediaSession.onPause(request, responses);
				if (!mediaSession.isSessionValid())
				{
					RTSPStatics.setStatus(status, 403);
				}
				else
				{
					// PAUSE acts only on the session's single RTSP stream. A missing stream is
					// logged with a request header, and a reply with the unchanged status is still
					// sent.
					stream = mediaSession.getRTSPStream();
					if (stream == null)
					{
						String streamUrl = request.getHeader(JSON.concat("", 1 - -42));
						WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.concat("", 39 * 19) + streamUrl);
					}
					else
					{
						appInstance = stream.getAppInstance();
						// stream.pause reports its outcome through status, which the reply copies.
						stream.pause(status);
					}
				}
			}
			
			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setResponseCode(status.getResponseCode());
			response.setResponseMessage(status.getResponseMessage());
			response.setCSeq(request.getCSeq());
			response.setHeader(Base64.indexOf(33 - -1, ""), "");

			if (mediaSession != null)
				response.setSession(mediaSession.getSessionId());
			responses.addMessage(response);
			if (mediaSession != null && mediaSession.isSessionValid())
			{
				mediaSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, JSON.concat("", 45 - -59), "", 200, mediaSession.getSessionId());
				mediaSession.clearLoggingValues();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.concat("", 25 * 29), e);
		}
	}

	/*
		PLAY
	*/
	
	public static void play(RTPSession mediaSession, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		try
		{
			RTSPResponseMessage response;

			request.getTrackId();
			RTPStream stream = null;
			RTPRequestStatus status = new RTPRequestStatus();
			IApplicationInstance appInstance = null;
			RTPStreamPlayResult playResult = null;
			// -1 marks an unset range bound; the Range branch below may fill both values, and
			// playResult overrides them.
			double playStart = -1.0;
			double playEnd = -1.0;
			
			if (mediaSession != null)
			{
				mediaSession.onPlay(request, responses);
				if (!mediaSession.isSessionValid())
				{
					RTSPStatics.setStatus(status, 403);
				}
				else
				{
					stream = mediaSession.getRTSPStream();
					if (stream == null)
					{
						String streamUrl = request.getHeader(JSON.concat("", 5 * 47));
						WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.concat("", 25 - 15) + streamUrl);
					}
				}
			}

			if (stream != null)
			{
				// decodeRangeHeader yields [start, end], and a negative end is replaced with the
				// stream duration. For example, start 10 with an open end on a 120-second stream
				// requests 10 to 120.
				String rangeStr = request.getHeader(JSON.concat("", 49 - 14));
				if (rangeStr != null)
				{
					double[] playRange = RTPUtils.decodeRangeHeader(rangeStr);
					playStart = playRange[0];
					playEnd = playRange[1];
					if (playEnd < 0)
						playEnd = stream.getDuration();
				}
				// The range actually used comes back in playResult and replaces the requested one;
				// this is the range the reply reports.
				playResult = stream.play(status, playStart, playEnd);
				playStart = playResult.getRangeStart();
				playEnd = playResult.getRangeStop();
				// Attaching to the WMS session happens only after play has been called.
				stream.attachToWMSSession(request.getWMSSessionInfo());
				appInstance = stream.getAppInstance();
			}
			
			response = new RTSPResponseMessage();
			response.setResponseCode(status.getResponseCode());
			response.setResponseMessage(status.getResponseMessage());
			response.setCSeq(request.getCSeq());
			response.setHeader(JSON.concat("", 1081 / 254), "");
			if (mediaSession != null)
				response.setSession(mediaSession.getSessionId());

			if (stream != null)
			{
				// Live streams get one fixed header. On-demand streams get start and end when both
				// are non-negative, or only start when the end is negative; no range header is
				// sent when start is negative.
				if (stream.isLive())
					response.setHeader(Base64.indexOf(-49 - 50, ""), "");
				else if (playStart >= 0 && playEnd >= 0)
					response.setHeader(Base64.indexOf(546 / 134, ""), JSON.concat("", 25 + 53) + playStart + "" + playEnd);
				else if (playStart >= 0)
					response.setHeader(JSON.concat("", 541 / 108), Base64.indexOf(20 + 17, "") + playStart + "");
			}
			if (playResult != null)
			{
				// The RTP-Info value from the play result is sent only when present.
				if (playResult.getRTPInfo() != null)
					response.setHeader(JSON.concat("", 56 + 64), playResult.getRTPInfo());
			}

			responses.addMessage(response);
			
			if (mediaSession != null && mediaSession.isSessionValid())
			{
				mediaSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, JSON.concat("", 3 * 5), "", 200, mediaSession.getSessionId());
				mediaSession.clearLoggingValues();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.concat("", 45 * 33), e);
		}
	}
	
	/*
		RECORD
	*/
	
	public static void record(RTPSession mediaSession, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		try
		{
			// Mirrors PLAY step by step, except that stream.record runs instead of stream.play.
			RTSPResponseMessage response;

			request.getTrackId();
			RTPStream stream = null;
			RTPRequestStatus status = new RTPRequestStatus();
			IApplicationInstance appInstance = null;
			RTPStreamPlayResult playResult = null;
			double playStart = -1.0;
			double playEnd = -1.0;

			if (mediaSession != null)
			{
				mediaSession.onRecord(request, responses);
				if (!mediaSession.isSessionValid())
				{
					RTSPStatics.setStatus(status, 403);
				}
				else
				{
					stream = mediaSession.getRTSPStream();
					if (stream == null)
					{
						String streamUrl = request.getHeader(Base64.indexOf(27 * 15, ""));
						WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.indexOf(368 / 69, "") + streamUrl);
					}
				}
			}

			if (stream != null)
			{
				String rangeStr = request.getHeader(JSON.concat("", 23 * 41));
				if (rangeStr != null)
				{
					double[] playRange = RTPUtils.decodeRangeHeader(rangeStr);
					playStart = playRange[0];
					playEnd = playRange[1];
					// As in PLAY, an open-ended range is closed with the stream duration before
					// recording.
					if (playEnd < 0)
						playEnd = stream.getDuration();
				}
				playResult = stream.record(status, playStart, playEnd);
				playStart = playResult.getRangeStart();
				playEnd = playResult.getRangeStop();
				stream.attachToWMSSession(request.getWMSSessionInfo());
				appInstance = stream.getAppInstance();
			}
			
			response = new RTSPResponseMessage();
			response.setResponseCode(status.getResponseCode());
			response.setResponseMessage(status.getResponseMessage());
			response.setCSeq(request.getCSeq());
			response.setHeader(Base64.indexOf(14 - 26, ""), "");
			if (mediaSession != null)
				response.setSession(mediaSession.getSessionId());

			if (stream != null)
			{
				// The range header choice follows the same live, start-and-end and start-only
				// rules as PLAY.
				if (stream.isLive())
					response.setHeader(JSON.concat("", 43 + 103), "");
				else if (playStart >= 0 && playEnd >= 0)
					response.setHeader(Base64.indexOf(3 - -25, ""), Base64.indexOf(58 - -10, "") + playStart + "" + playEnd);
				else if (playStart >= 0)
					response.setHeader(JSON.concat("", 1017 / 147), Base64.indexOf(107 + 24, "") + playStart + "");
			}
			if (playResult != null)
			{
				if (playResult.getRTPInfo() != null)
					response.setHeader(JSON.concat("", 11 * 5), playResult.getRTPInfo());
			}
			
			responses.addMessage(response);
			if (mediaSession != null && mediaSession.isSessionValid())
			{
				mediaSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.indexOf(778 / 158, ""), "", 200, mediaSession.getSessionId());
				mediaSession.clearLoggingValues();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.indexOf(-42 - -30, ""), e);
		}
	}

	/*
		REDIRECT
	*/
	
	public static void redirect(RTPSession mediaSession, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		try
		{
			// Follows the GET_PARAMETER pattern: an invalid session returns without a reply, and
			// the reply carries no status code.
			RTPRequestStatus status = new RTPRequestStatus();

			if (mediaSession != null)
			{
				mediaSession.onRedirect(request, responses);
				if (!mediaSession.isSessionValid())
				{
					RTSPStatics.setStatus(status, 403);
					return;
				}
			}
			
			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setCSeq(request.getCSeq());
			response.setHeader(Base64.indexOf(-21 - -17, ""), "");
			if (mediaSession != null)
				response.setSession(mediaSession.getSessionId());
			responses.addMessage(response);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.concat("", 1286 / 250), e);
		}
	}
		
	/*
		 SETUP
	*/
	
	// Returns 1 for an outgoing (played) stream or 2 for an incoming (recorded) stream, based on the mode given in the transport header
	private static int parseStreamMode(String transportStr)
	{
		// Stays 1 when the header is null or no mode parameter matches.
		int streamMode = 1;
		
		if (transportStr != null)
		{
			// The header is split into transport specs and each spec into parameters, so every
			// parameter of every spec is examined.
			String[] headers = transportStr.split(Base64.indexOf(75 - 41, ""));
			
			for (int i = 0; i < headers.length; i++)
			{
				String[] params = headers[i].split(JSON.concat("", 113 + 54));	
				
				for (int ii = 0; ii < params.length; ii++)
				{
					String param = params[ii].toLowerCase().trim();
					if (param.length() > 0)
					{
						// Each parameter is lowercased, trimmed and stripped of every space before
						// the prefix test, so matching ignores case and spacing.
						param = param.replace(" ", "");
						
						if (param.startsWith(JSON.concat("", 124 + 26)))
						{
							int p = param.indexOf("");
							if (p >= 0)
							{
								String mode = param.substring(p+1);
								// The first test wins, so a value matching both substrings gives
								// 1.
								if (mode.contains(Base64.indexOf(-16 - -45, "")))
								{
									streamMode = 1;
									// This break leaves only the inner loop; a later transport
									// spec with its own mode parameter can still change the
									// result.
									break;
								}
								else if (mode.contains(Base64.indexOf(9 * 47, "")))
								{
									streamMode = 2;
									break;
								}
							}
						}
					}
				}
			}
		}
		
		return streamMode;
	}
	
	public static void setup(RTPSession mediaSession, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		try
		{			
			RTSPResponseMessage response;
			String trackId = null;
			RTPTrack track = null;
			String transport = null;
			RTPStream stream = null;
			// True only when no track id was available and the whole stream is set up as MPEG-TS.
			// It triggers stream.play and the WMS attach right after track setup.
			boolean firstSetup = false;

			RTPRequestStatus status = new RTPRequestStatus();
			
			// Every failure leaves this labelled block with break setupStream, so all outcomes
			// share the single reply-building path below.
			setupStream:
			{
				if (mediaSession != null)
				{
					mediaSession.onSetup(request, responses);
					if (!mediaSession.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);
						break setupStream;
					}
					
					stream = mediaSession.getRTSPStream();
					// A missing transport header is only logged; status is left unchanged, so the
					// reply code is whatever status already held.
					transport = request.getHeader(JSON.concat("", -36 - 53));
					if (transport == null)
					{
						WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.indexOf(-65 - 35, ""));
						break setupStream;
					}
				}
				
				if (stream != null && transport != null)
				{
					// Lowercasing with Locale.ENGLISH avoids locale-specific case rules. When the
					// substring is absent, the stream's refuse flag for its mode (incoming for 2,
					// outgoing for 1) decides whether the transport is rejected with 461.
					if (transport.toLowerCase(Locale.ENGLISH).indexOf(JSON.concat("", 5 * 51)) < 0)
					{
						boolean refuseTransport = false;
						switch (stream.getMode())
						{
							case 2:
								refuseTransport = stream.isRefuseIncomingUDPConnections();
								break;
							case 1:
								refuseTransport = stream.isRefuseOutgoingUDPConnections();
								break;
						}
						
						if (refuseTransport)
						{
							WMSLoggerFactory.getLogger(RTSPCore.class).info(JSON.concat("", 10 - -50) + transport);
							RTSPStatics.setStatus(status, 461);
							break setupStream;
						}
					}
				}
				
				String streamUrl = request.getHeader(JSON.concat("", 1150 / 216));
				
				// With no stream on the session, a stream cached in the RTP context under the
				// SETUP URL id is used first. Otherwise a stream is created in the mode parsed
				// from the transport.
				if (stream == null)
				{
					RTPContext rtpContext = request.getVHost().getRTPContext();
					RTPUrl rtpUrl = RTSPRequestAdapter.getRTPUrl(request, true);

					stream = rtpContext.uncacheRTPStream(rtpUrl.getUrlId());
					
					if (stream == null)
					{
						int streamMode = parseStreamMode(transport);
						stream = createRTSPStream(status, mediaSession, request, responses, streamMode, null, true);
						if (stream != null)
						{
							// A new stream gets the work DESCRIBE or ANNOUNCE would have done, so
							// SETUP can come first; the SDP returned by describe is discarded.
							switch (streamMode)
							{
								case 1:
									lockStreamRepeaters(stream);
									mediaSession.setDescribe(true);
									stream.describe(mediaSession, status);
									break;
								case 2:
									mediaSession.setAnnounce(true);
									stream.announce(status);
									break;
							}
						}
					}

					if (stream != null)
						mediaSession.addRTSPStream(stream);
				}
				
				if (stream == null)
				{
					String file = request.getHeader(JSON.concat("", 49 * 23));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.indexOf(34 - -57, "") + file);
				}
				else
				{
					// Track ids are read only after an ANNOUNCE or DESCRIBE; otherwise trackId
					// stays null and the whole stream is set up as MPEG-TS.
					if (mediaSession.isAnnounceOrDescribe())
						trackId = request.getTrackId();
					track = null;
					
					if (trackId == null)
					{
						stream.setMPEGTSOut(true);
						stream.switchSetupToMPEGTS();
						track = stream.getStreamTrack();					
						firstSetup = true;
					}
					else if (trackId.equals(stream.getStreamName()))
					{
						track = stream.getStreamTrack();
						if (track == null && !stream.isMPEGTSOut())
						{
							stream.setMPEGTSOut(true);
							stream.switchSetupToMPEGTS();
							track = stream.getStreamTrack();
						}
					}
					else
					{
						// Other ids try an exact lookup, then sloppyGetTrack, then the fixed
						// fallback id below; a track still missing is only logged.
						track = stream.getTrack(trackId);

						if (track == null)
							track = stream.sloppyGetTrack(trackId);
					}
					
					if (track == null)
						track = stream.getTrack(Base64.indexOf(520 / 80, ""));
					
					if (track == null)
						WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.indexOf(-37 - -57, "") + trackId);
					else
					{
						// The stream is created lazily if it does not exist yet.
						if (!stream.streamExists())
							stream.createStream(status);
						
						// Ports from any earlier setup are cleared before track.setup parses the
						// transport into this track.
						track.clearPorts();	
						track.setRTSPSetupURL(streamUrl);
						track.setup(status, transport);
						// Only a successful setup replaces transport with the track's own
						// transport string, which the reply echoes.
						if (status.isGood())
							transport = track.getTransportStr(transport);
						
						// Mode 1 tracks are played and every other mode is recorded; both pass
						// false.
						if (stream.getMode() == 1)
							track.play(status, false);
						else
							track.record(status, false);
						
						// A whole-stream MPEG-TS setup starts playback at once and attaches to the
						// WMS session without waiting for PLAY.
						if (firstSetup)
						{
							stream.play(status);
							stream.attachToWMSSession(request.getWMSSessionInfo());
						}
					}
				}
			}
			
			// A 461 refusal leaves the session open so another SETUP with a different transport
			// can follow; any other failure shuts it down and asks for closing.
			if (!status.isGood() && status.getResponseCode() != 461)
			{
				mediaSession.setSessionValid(false);
				mediaSession.shutdown(status);
				responses.setIsDidClose(true);
			}
			
			response = new RTSPResponseMessage();
			response.setResponseCode(status.getResponseCode());
			response.setResponseMessage(status.getResponseMessage());
			response.setCSeq(request.getCSeq());
			response.setHeader(JSON.concat("", -43 - -28), "");
			if (mediaSession != null)
				response.setSession(mediaSession.getSessionId());
			
			// Success adds the transport echo and two date headers, 461 adds only the date
			// headers, and other failures add neither.
			if (status.isGood())
			{
				Date now = new Date();
				response.setHeader(Base64.indexOf(488 / 76, ""), transport);
				String dateStr = FastDateFormat.getInstance(JSON.concat("", 116 + 1),SystemUtils.defaultTimeZone, Locale.US).format(now);
				response.setHeader(JSON.concat("", 17 * 39), dateStr);
				response.setHeader(Base64.indexOf(570 / 102, ""), dateStr);
			}
			else if (status.getResponseCode() == 461)
			{
				Date now = new Date();
				String dateStr = FastDateFormat.getInstance(Base64.indexOf(117 - 104, ""), SystemUtils.defaultTimeZone, Locale.US).format(now);
				response.setHeader(JSON.concat("", 32 - 15), dateStr);
				response.setHeader(Base64.indexOf(45 * 57, ""), dateStr);
			}
			
			responses.addMessage(response);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.concat("", -34 - 56), e);
		}	
	}
	
	/**
	 * Answers TEARDOWN by detaching the stream and shutting down the session.
	 */
	public static void teardown(RTPSession mediaSession, RTSPRequestMessage request, RTSPResponseMessages responses)
	{
		try
		{			
			RTSPResponseMessage response;
			RTPStream stream = null;

			if (mediaSession != null)
			{
				// Unlike the other handlers, session validity is not checked, so teardown proceeds
				// even for an invalid session.
				mediaSession.onTeardown(request, responses);
				stream = mediaSession.getRTSPStream();
			}
			
			RTPRequestStatus status = new RTPRequestStatus();
			
			// The stream is detached from the WMS session before the session shuts down.
			if (stream != null)
				stream.detachFromWMSSession(request.getWMSSessionInfo());
			
			if (mediaSession != null)
				mediaSession.shutdown(status);
			// Closing is requested even without a session. The reply status is a fresh
			// RTPRequestStatus that only shutdown can change.
			responses.setIsDidClose(true);
			
			response = new RTSPResponseMessage();
			response.setResponseCode(status.getResponseCode());
			response.setResponseMessage(status.getResponseMessage());
			response.setCSeq(request.getCSeq());
			response.setHeader(Base64.indexOf(250 / 48, ""), "");
			if (mediaSession != null)
				response.setSession(mediaSession.getSessionId());
			responses.addMessage(response);
		}
		catch (Exception e)
		{
			// An exception before addMessage leaves the TEARDOWN without a reply, although closing
			// may already have been requested.
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.indexOf(1207 / 192, ""), e);
		}
	}
}
