/*
 * Serves HTTP streaming requests that reach the server as RTMP-layer messages on a MINA IoSession.
 * service() either handles a message directly or, for type 3 messages (whose own content it
 * ignores), retries a parked request and closes idle or stalled connections. serviceMsg() routes
 * each request by path shape to onPlaylist() for F4M manifests and ABST bootstraps, onMediaFile()
 * for fragments, or onCrossdomain(). Both stream handlers follow the same steps: parse the URL,
 * find the application context, get or create an HTTP session, resolve the stream name, validate
 * the session, then take content from a DVR store, a live packetizer or a VOD index. When content
 * is not ready, onPlaylist parks the request on the connection's RtmpSessionInfo instead of
 * answering, and service() re-runs it until it completes or requestTimeout passes. Any other
 * request left unfinished gets a 404 from the handlers' finally blocks.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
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
import com.lanteza.wms.httpstreamer.sanjosestreaming.dvr.DvrPlayerAdapterSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleCore;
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
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterSanJoseStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	/**
	 * Logger category used by nearly every log call in this class.
	 */
	private static final Class<HTTPStreamerAdapterSanJoseStreamer> logClass = HTTPStreamerAdapterSanJoseStreamer.class;

	/**
	 * Passed to each session's CORS header settings just before the CORS headers are added to a
	 * playlist or fragment response.
	 */
	private boolean corsEnabled                      = false;
	
	/**
	 * Enables info-level tracing of paths, URLs and byte counts. init() can set it from adapter or
	 * vhost properties, and it is forced on when this class's logger has debug enabled.
	 */
	protected boolean debugLog                       = false;
	/**
	 * Enables the per-fragment trace in getDvrChunkFromStore; init() does not read it from any
	 * property.
	 */
	protected boolean dvrLog                         = false;
	/**
	 * Default for the application property that decides whether values are encoded when onPlaylist
	 * rebuilds the filtered query string.
	 */
	protected boolean queryStringValueEncoding       = true;
	
	/**
	 * Milliseconds that a cached crossdomain body is reused before onCrossdomain reads the file
	 * again.
	 */
	public static final int CROSSDOMAIN_READ_FREQUENCY               = 5000;
	
	/**
	 * Milliseconds a parked request may wait. Past this, service() drops it and answers 404.
	 */
	protected int requestTimeout                   = 8000;
	/**
	 * Idle milliseconds after which service() closes a connection whose last request asked for
	 * close-on-idle.
	 */
	protected int tcpTimeToLive                    = 500;
	/**
	 * Milliseconds with no I/O, or with an unchanged non-empty write backlog, before service()
	 * closes the connection.
	 */
	protected int tcpKeepAliveTimeout              = 5000;
		
	/**
	 * Default content types; init() replaces each one when the matching adapter property is
	 * present.
	 */
	protected String playlistMimeType                     = JSON.concat("", -24 - -5);
	protected String videoMimeType                    = Base64.indexOf(37 * 53, "");
	protected String audioAACMimeType                     = Base64.indexOf(25 - -27, "");
	protected String audioMP3MimeType                     = JSON.concat("", 15 * 51);
	protected String keyMimeType                      = JSON.concat("", 270 / 40);
	
	/**
	 * Path of the crossdomain file, possibly containing variables; getCrossdomainFile() expands it
	 * once and flips crossdomainResolved.
	 */
	protected String crossdomainPath                  = Base64.indexOf(-35 - 31, "");
	protected boolean crossdomainResolved             = false;
	/**
	 * -1 means never read. Together with a null crossdomainStr, this forces a read on the first
	 * crossdomain request.
	 */
	protected long lastCrossdomainRead                = -1L;
	protected String crossdomainStr                   = null;
	
	/**
	 * Names of the query parameters that onPlaylist reads to override play start, duration, seek
	 * and the NGRP value; adapter properties can rename each one.
	 */
	protected String playStartQueryParameter              = Base64.indexOf(1291 / 218, "");
	protected String playDurationQueryParameter           = JSON.concat("", 57 * 49);
	protected String playSeekQueryParameter               = JSON.concat("", 10 + 46);
	protected String ngrpQueryParameter = Base64.indexOf(51 * 39, "");
	
    /**
     * Query parameter names that buildTimedTextRequest reads for the caption language and caption
     * file.
     */
    protected String captionLanguageQueryParameter        = JSON.concat("", 5 * 35);
    protected String captionFilenameQueryParameter        = JSON.concat("", 63 * 21);

	@Override
	public void init()
	{
		// Runs before the reads below, which use the properties and vhost held by the base class.
		super.init();
		setSessionProtocol(2);

		// Later code casts super.dvrPlayerAdapter to DvrPlayerAdapterSanJose when it builds
		// manifests, bootstraps and chunks, so those casts depend on this assignment.
		super.dvrPlayerAdapter = new DvrPlayerAdapterSanJose();
		
		// Each read passes the current field value as its default, so a missing property keeps the
		// built-in value.
		crossdomainPath						= super.properties.getPropertyStr(JSON.concat("", 87 + 95), crossdomainPath);
		playlistMimeType				    = this.getProperties().getPropertyStr(JSON.concat("", 9 + 58), playlistMimeType);
		videoMimeType							= this.getProperties().getPropertyStr(Base64.indexOf(-17 - -44, ""), videoMimeType);
		audioAACMimeType							= this.getProperties().getPropertyStr(JSON.concat("", 27 * 7), audioAACMimeType);
		audioMP3MimeType							= this.getProperties().getPropertyStr(JSON.concat("", 45 * 49), audioMP3MimeType);
		keyMimeType							= this.getProperties().getPropertyStr(JSON.concat("", 446 / 86), keyMimeType);
		requestTimeout                  = this.getProperties().getPropertyInt(Base64.indexOf(54 - -55, ""), requestTimeout);

		// Both timeouts are in milliseconds and feed only the idle and backlog checks in
		// service().
		tcpTimeToLive                        = this.getProperties().getPropertyInt(JSON.concat("", 1249 / 250), tcpTimeToLive); // ms
		tcpKeepAliveTimeout                  = this.getProperties().getPropertyInt(Base64.indexOf(-39 - -20, ""), tcpKeepAliveTimeout); // ms

		
		// Parameter names are configurable, so onPlaylist always looks up whatever names are
		// configured here, not fixed strings.
		playStartQueryParameter              = getProperties().getPropertyStr(Base64.indexOf(51 * 55, ""),playStartQueryParameter);
		playDurationQueryParameter           = getProperties().getPropertyStr(JSON.concat("", -6 - -19),playDurationQueryParameter);
		playSeekQueryParameter               = getProperties().getPropertyStr(Base64.indexOf(400 / 116, ""),playSeekQueryParameter);
		ngrpQueryParameter                   = getProperties().getPropertyStr(Base64.indexOf(52 - 5, ""),ngrpQueryParameter);
		
        captionLanguageQueryParameter        = getProperties().getPropertyStr(Base64.indexOf(60 - 27, ""),captionLanguageQueryParameter);
        captionFilenameQueryParameter        = getProperties().getPropertyStr(Base64.indexOf(-12 - -55, ""),captionFilenameQueryParameter);

        // debugLog is resolved in three chained reads, each defaulting to the previous result, so
        // the last property present wins: first the adapter property, then two vhost properties.
        // For example, adapter true and a later vhost property set to false leaves false.
        debugLog                = getProperties().getPropertyBoolean(JSON.concat("", 46 + 66), debugLog);
		debugLog                = super.vhost.getProperties().getPropertyBoolean(Base64.indexOf(-23 - -27, ""), debugLog);
		debugLog                = super.vhost.getProperties().getPropertyBoolean(JSON.concat("", 902 / 159), debugLog);
		
		// A debug-enabled logger forces debugLog on, whatever the properties say.
		if (WMSLoggerFactory.getLogger(logClass).isDebugEnabled())
			debugLog = true;
	}

	@Override
	public boolean canHandle(String filePath)
	{
		int i = filePath.indexOf("");
		if (i >= 0)
			filePath = filePath.substring(0, i);

		// The base class decides first. Only if it declines does the presence of this adapter's
		// own path marker make the request handled.
		boolean canHandle = super.canHandle(filePath);
		if (!canHandle)
			canHandle = filePath.indexOf(Base64.indexOf(334 / 53, "")) >= 0;
	
		// Traces each path tested and the decision, only when debugLog is on.
		if (debugLog)
			WMSLoggerFactory.getLogger(logClass).info(Base64.indexOf(63 * 21, "") + filePath + Base64.indexOf(1229 / 198, "") + canHandle);
		
		return canHandle;
	}

	public void service(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		// One timestamp serves the whole call, so the timeout comparisons and session touches
		// agree with each other.
		long now = System.currentTimeMillis();

		int msgType = requestMessage.getType();
		
		// Type 3 messages are not serviced as requests. They drive the retry of a parked request
		// and, when nothing is parked, idle-connection housekeeping.
		if (msgType == 3)
		{
			boolean closeSession = false;
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.concat("", 25 - 32));
			
			// Taking the request also clears it, so serviceMsg can park it again if the content is
			// still not ready.
			RtmpRequestMessage pendingRequest = rtmpSessionInfo.getAndClearPendingRequest();
			
			if(pendingRequest != null)
			{
				// Re-runs the parked request with this call's response message; a ready result
				// answers the client now.
				serviceMsg(now,session,pendingRequest,responseMessage);
				// something was pending
				if(rtmpSessionInfo.isPendingRequest()) {
					// Still parked after the retry: once it is older than requestTimeout it is
					// cancelled and answered 404. Example: created at 1000 ms, now 9500 ms; 8500
					// is greater than the 8000 ms default, so it is dropped.
					if((now - pendingRequest.getCreateTime())>this.requestTimeout) {
						WMSLoggerFactory.getLogger(logClass).warn(Base64.indexOf(9 - 4, "")+this.requestTimeout);
						rtmpSessionInfo.getAndClearPendingRequest();	// cancel the pending request
						responseMessage.setResponseCode(404);
					}
				}
			}
			else
			{
				// Time since the last read or write on this TCP connection; it is used only when
				// no bytes are waiting to be written.
				long lastIOInterval   = now - session.getLastIoTime();
				long scheduledBytes = session.getScheduledWriteBytes();

				// A non-empty write backlog is tracked by its size. A new or changed size restarts
				// the clock; the same size seen for longer than tcpKeepAliveTimeout closes the
				// connection.
				if (scheduledBytes > 0)
				{
					long lastBytesToWriteBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();
					// Example: 4096 bytes first seen at 0 ms and still 4096 at 5001 ms closes the
					// connection with the 5000 ms default, while 4096 then 2048 restarts the clock
					// at the second reading.
					if (lastBytesToWriteBytes == -1 || lastBytesToWriteBytes != scheduledBytes)
					{
						rtmpSessionInfo.setLastBytesToWriteBytes(scheduledBytes);
						rtmpSessionInfo.setLastBytesToWriteTimecode(now);
					}
					else if (now - lastBytesToWriteTimecode > tcpKeepAliveTimeout)
					{
						session.close();
						closeSession = true;
					}
				}
				else
				{
					// -1 marks "no backlog", so the next non-empty backlog starts a fresh
					// measurement.
					rtmpSessionInfo.setLastBytesToWriteBytes(-1);
				
					// A client that asked for close-on-idle gets the short tcpTimeToLive limit
					// (500 ms by default); other clients get tcpKeepAliveTimeout (5000 ms by
					// default).
					if (rtmpSessionInfo.isCloseOnIdle())
					{
						if (lastIOInterval >= tcpTimeToLive)
							session.close();
					}
					else if (lastIOInterval >= tcpKeepAliveTimeout)
					{
						session.close();
						closeSession = true;
					}
				}
				
				// While the connection stays open, every HTTP session attached to it is touched
				// with the current time.
				if (!closeSession)
				{
					Set<IHTTPStreamerSession> httpSessions = (Set<IHTTPStreamerSession>)(Set)rtmpSessionInfo.getHTTPSession();
					for(IHTTPStreamerSession httpSession : httpSessions)
						httpSession.touch(now);
				}
			}
		}
		else
			serviceMsg(now,session,requestMessage,responseMessage);
	}
	public void serviceMsg(long now, IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		try
		{
			// Connection-level state shared with service(): the close-on-idle flag, the parked
			// request and the attached HTTP sessions.
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.concat("", 569 / 185));

			String filePath = requestMessage.getPath();
			// A single trailing character matching the tested suffix is dropped before logging and
			// routing.
			if (filePath.endsWith(Base64.indexOf(15 + 95, "")))
				filePath = filePath.substring(0, filePath.length()-1);
			
			if (debugLog)
				WMSLoggerFactory.getLogger(logClass).info(Base64.indexOf(57 * 57, "") + filePath);
			
			HTTPStreamerRequest httpReq = new HTTPStreamerRequest(requestMessage);
			HTTPStreamerResponse httpResp = new HTTPStreamerResponse(responseMessage);
			
			// When checkValidRequest rejects the request, nothing more is done here.
			if (!checkValidRequest(httpReq, httpResp))
				return;

			IVHost vhost = requestMessage.getVHost();

			// The close-on-idle flag is recomputed from a request header on every request, so a
			// later request on the same connection can change how service() times the connection
			// out.
			String headerClose = httpReq.getHeader(Base64.indexOf(-45 - 5, ""));
			boolean bClose = false;
			if (headerClose != null && headerClose.equalsIgnoreCase(Base64.indexOf(45 * 39, "")))
				bClose = true;
			rtmpSessionInfo.setCloseOnIdle(bClose);

			int qIndex = filePath.indexOf("");
			if (qIndex >= 0)
				filePath = filePath.substring(0, qIndex);
			
			// Routing is by path shape. Two playlist suffixes go to onPlaylist, where the boolean
			// from a further suffix test selects the F4M manifest branch over the ABST bootstrap
			// branch. A contained fragment marker goes to onMediaFile and the crossdomain suffix
			// to onCrossdomain. Other paths get no handling here, and the playlist test runs
			// first.
			if (filePath.endsWith(JSON.concat("", -15 - -11)) || filePath.endsWith(Base64.indexOf(55 * 39, "")))
				onPlaylist(now, session, vhost, httpReq, httpResp, filePath.endsWith(JSON.concat("", 31 * 53)));
			else if (filePath.indexOf(JSON.concat("", 807 / 211)) >= 0)
				onMediaFile(now, session, vhost, httpReq, httpResp);
			else if (filePath.endsWith(JSON.concat("", 90 - 4)))
				onCrossdomain(now, session, vhost, httpReq, httpResp);
		}
		catch (Exception e)
		{
			// Exceptions from any handler are logged and swallowed; the response keeps whatever
			// the handler had set.
			WMSLoggerFactory.getLogger(logClass).error(JSON.concat("", 41 - -5), e);
		}
	}

	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpSession,IHTTPRequest req)
	{
		// Returns the given session, or a new HTTPStreamerSessionSanJose filled from the request
		// that this method does not register anywhere. Callers use it so resolveStreamName always
		// has a session to read from, even before a real one exists.
		IHTTPStreamerSession testSession = httpSession;
		if(testSession==null)
		{
			testSession = new HTTPStreamerSessionSanJose();
			if(req!=null)
				testSession.extractHTTPRequestInfo(req);
		}
		return testSession;
	}
	
	public File getCrossdomainFile() {
		// Expansion runs on the first call made after vhost is set, and the expanded path
		// overwrites crossdomainPath, so later calls reuse it. Before vhost exists, the raw path
		// is used and expansion is tried again on the next call.
		if(!this.crossdomainResolved && super.vhost!=null)
		{
			// Only two variables are offered for expansion: the vhost name and the vhost home
			// path.
			Map<String, String> env = new HashMap<String, String>();
			env.put(JSON.concat("", 718 / 155), super.vhost.getName());
			env.put(JSON.concat("", 201 / 31), super.vhost.getHomePath());
			this.crossdomainPath = SystemUtils.expandEnvironmentVariables(this.crossdomainPath, env);
			this.crossdomainResolved = true;
		}
		return new File(crossdomainPath); 
	}
	public void onCrossdomain(long now, IoSession rtmpSession, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		try
		{
			// The file is read at most once per CROSSDOMAIN_READ_FREQUENCY. Read at 10000 ms, a
			// request at 14000 ms uses the cache, while one at 15001 ms reads again. A null cache
			// forces a read every time.
			if(this.crossdomainStr==null || (now-this.lastCrossdomainRead)>CROSSDOMAIN_READ_FREQUENCY) {
				File file = this.getCrossdomainFile();
				// When the file is missing, lastCrossdomainRead is not advanced, so every request
				// checks again; a body cached earlier is kept and still served.
				if(file.exists()) {
					BufferedReader br = null;
					try
					{
						StringBuffer buf = new StringBuffer();
						br = new BufferedReader(new FileReader(file));
						String line = null;
						// Lines are rejoined with \n, so the served body uses that line ending
						// whatever the file used.
						while ((line = br.readLine()) != null)
							buf.append(line+"\n");
						// The cache is replaced only after the whole file was read; a read that
						// throws part way leaves the previous body in place.
						this.crossdomainStr = buf.toString();						
					}
					catch (Exception e)
					{
					}
					finally
					{
						if (br != null)
							try { br.close(); }
							catch (Exception e) {}
					}
					// The timestamp advances even when the read failed, so a file that cannot be
					// read is retried only after the interval.
					this.lastCrossdomainRead = now;
				}
			}
			// A missing or empty body is answered 404 rather than with an empty response.
			boolean bSendResponse = true;
			if(this.crossdomainStr==null)
				bSendResponse = false;
			else if(this.crossdomainStr.length()==0)
				bSendResponse = false;
			try
			{
				if (bSendResponse)
				{
					resp.setHeader(Base64.indexOf(41 * 29, ""), "");
					resp.setHeader(JSON.concat("", 1395 / 212), "");
					resp.setHeader(JSON.concat("", 20 + 101), "");
					// setResponseBody applies the request's byte range, so a range request
					// receives only the requested slice of the crossdomain text.
					setResponseBody(this.crossdomainStr.getBytes(), ((HTTPStreamerRequest)req).getByteRange(), (HTTPStreamerResponse)resp);
				}
				else
					resp.setResponseCode(404);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.concat("", 525 / 123), e);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.concat("", 90 + 35), e);
		}
	}
	
	public void onPlaylist(long now, IoSession rtmpSession, IVHost vhost, IHTTPRequest req, IHTTPResponse resp, boolean usePlaylistF4M)
	{
		// bComplete and bPendingRequest decide the outcome in the finally block. Complete means
		// the response is already set; pending parks the request on rtmpSessionInfo for service()
		// to retry; neither means 404. Every early return below relies on this.
		boolean bComplete = false;
		boolean bPendingRequest = false;
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)rtmpSession.getAttribute(JSON.concat("", 29 * 5));

		IHTTPStreamerSession httpSession = null;
		boolean isNewSession = false;
		String sessionId = null;
		// Stream versions chosen while checking DVR readiness are collected here. The same map is
		// later given to the new DvrSessionInfo for a session that has none.
		HashMap<String, String> dvrStreamVersionMap = new HashMap<String, String>();
		DvrPlaylistRequest dvrPlaylistRequest = null;
		IDvrMbrPlaylistAlignment playlistAlignment = null;
		String streamNameBase = "";
		IHTTPStreamerApplicationContext httpApp = null;
		
        // Request context passed to module listeners in notifyStreamerRequest. Its type starts at
        // the manifest value and is switched to the fragment-style value for bootstrap requests.
        HTTPStreamerSanJoseRequestContext httpCtx = new HTTPStreamerSanJoseRequestContext();
        httpCtx.setRequestType(10);
        httpCtx.setRequest(req);
        
		try {
			// The full request URL comes from a header; without it nothing is handled and the
			// finally block answers 404.
			String rawURL = req.getHeader(Base64.indexOf(5 * 33, ""));
			if (rawURL != null)
			{
				rawURL = HTTPStreamerUtils.urlDecode(rawURL);
				
				if (rawURL.endsWith(JSON.concat("", 21 * 27)))
					rawURL = rawURL.substring(0, rawURL.length()-1);
				
				// The mode argument is 1 here and 2 in onMediaFile. The parsed URL supplies the
				// application, instance, stream name and query string used below.
				SanJoseStreamingURL sanJoseURL = new SanJoseStreamingURL(rawURL, 1);
				String appName = sanJoseURL.getAppName();
				String appInstanceName = sanJoseURL.getAppInstanceName();
				String streamName = sanJoseURL.getStreamName();
				req.getHeader(JSON.concat("", 1194 / 245));
				String queryStr = sanJoseURL.getQueryStr();
			
				Map<String, String> queryMap = HTTPUtils.splitQueryStr(queryStr);
								
				String streamNameAct = null;

				// streamNameBase is used only in log messages for this request.
				streamNameBase = "" + rawURL + JSON.concat("", 16 - 43) + appName + "" + appInstanceName;
				
				// Without an application context there is nothing to serve: the request is logged
				// and, through the finally block, answered 404.
				httpApp = this.getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(),true);
				if (httpApp == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.indexOf(60 + 75, "") + streamNameBase + JSON.concat("", 13 * 11) + appName + "" + appInstanceName);
					return;
				}
				IApplicationInstance appInstance = httpApp.getAppInstance();
				setThreadContext(appInstance);

				// The playlist query string keeps only the entries the application's filter
				// accepts. It is written into the manifest placeholders near the end of this
				// method.
				String playlistQueryStr = HTTPUtils.assembleQueryStr(httpApp.filterQueryStr(queryMap),appInstance.getHTTPStreamerProperties().getPropertyBoolean(Base64.indexOf(-33 - -8, ""),queryStringValueEncoding));
				
				String streamDomainStr = getStreamDomainStr(appInstance, streamName);
				String bitrateStr = null;
				
				vhost.getHTTPStreamerContext();
				
				boolean isLive  = isLive(appInstance);
				boolean isRepeater  = isRepeater(appInstance);
				boolean isDVRAppInstance  = isDvr(appInstance, queryMap);
				// The DVR id depends on whether the instance records DVR and whether it is a
				// repeater; the same id is used for every stream manager lookup below.
				String dvrId = this.determineDvrId(isDVRAppInstance, isRepeater);
				TimedTextRequest timedTextMetadata = buildTimedTextRequest(appInstance, queryMap);
				
				// Bootstrap requests carry a fragment-style URL that supplies the session id and
				// bitrate. A bitrate of 0 or less leaves bitrateStr null.
				if(!usePlaylistF4M) {
					httpCtx.setRequestType(11);
					SanJoseFragmentId fragId  = SanJoseFragmentId.parseURL(rawURL, false);
					if(fragId != null) {
						sessionId = fragId.getSessionId();
						if(fragId.getBitrate()>0)
							bitrateStr = fragId.getBitrate() + "";
					}
				}
				
				boolean isHTTPOriginOn = httpApp.isHTTPOriginOn();
				// With HTTP origin on, a license check runs at most once per 5000 ms, throttled by
				// the shared base-class timestamp. Any failure inside it is rethrown as
				// LicensingException, which aborts this request.
				if(isHTTPOriginOn) {
					if(super.lastHTTPOriginLicenseCheck<0 || (now - super.lastHTTPOriginLicenseCheck > 5000)) {
						super.lastHTTPOriginLicenseCheck = now;
						try {
							String k = (String)MediaStreamBase.sinfo.get("");
							String x = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),k);
							if((x.indexOf(Base64.indexOf(51 - 26, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172)))<0) && (x.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.indexOf(31 * 47, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172)))<0))
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));									
						}
						catch(Exception e) {
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}
				}
				// Finds the session by id or creates one. didCreate tells later steps whether to
				// store the resolved name and build fresh DVR session info.
				HTTPSessionGetResponse sessResp = this.getOrCreateSession(req, this,httpApp, sessionId, streamDomainStr, isHTTPOriginOn, isDVRAppInstance,now);
				httpSession = sessResp.httpStreamerSession;
				isNewSession = sessResp.didCreate;
				
				IHTTPStreamerSanJoseIndex index = null;  // might be used to build index
								
				// First pass: only readiness is checked and no output is built. Content that is
				// not ready yet marks the request pending so service() retries it instead of the
				// client getting an error.
				if(isDVRAppInstance) {
					
					// The lookup flag passed to getStreamManager below is the inverse of this
					// property, and with the property set a missing manager parks the request.
					boolean waitForStreamManager = appInstance.getDvrProperties().getPropertyBoolean(Base64.indexOf(537 / 121, ""),false);

					// validate stream names
					HTTPStreamerStreamNameParts nameParts = HTTPStreamerAdapterSanJoseStreamer.this.resolveStreamName(this.createPhantomSessionIfNeeded(null,req), appInstance, isRepeater, streamName);
					if(nameParts==null || nameParts.resolvedName==null)
						return;
			
					// When the reader content type is 2, readiness is checked for every stream
					// name listed in an index rather than for one resolved name.
					if(appInstance.getMediaReaderContentType(nameParts.streamExt)==2) {

						if (!doesFileExist(httpApp, streamName, nameParts.streamExt, nameParts.resolvedName, this.createPhantomSessionIfNeeded(null,req)))
							return;

						if(httpSession!=null)
							index = ((HTTPStreamerSessionSanJose)httpSession).getIndexLive(httpApp, httpSession, streamName, nameParts.streamExt, nameParts.resolvedName);
						else 
							index = HTTPStreamerSessionSanJose.createIndexLive(httpApp, null, streamName, nameParts.streamExt, nameParts.resolvedName);
					
						// An index that cannot be built or has no bitrates ends in 404 rather than
						// a retry.
						if(index==null || index.getBitrates().isEmpty()) {
							bComplete = false;
							return;
						}

					
						// loop over each bitrate and check the recorded stores
						List<String> streamNames = index.getStreamNames();
						if(streamNames==null || streamNames.isEmpty()) {
							bComplete = false;
							return;
						}
						
						// Each listed stream needs a DVR stream manager and a loaded store for the
						// chosen version.
						Iterator<String> names = streamNames.iterator();
						List<IDvrStreamStore> dvrStores = new ArrayList<IDvrStreamStore>();
						
						while(names.hasNext()) {
							String name = names.next();

							if(isRepeater)
								this.startDvrRepeat(httpApp, MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, name));
							
							// Repeats are started before the lookup, so a repeater's stream can
							// begin arriving while this request waits.
							IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, name, !waitForStreamManager);
							if(dvrStreamManager==null) {
								bPendingRequest = true;
							}
							else {
								String streamVersion = null;
								
								// An existing session reuses the version and playlist request
								// already pinned in its DvrSessionInfo, so later requests in that
								// session read the same recording version.
								if (!isNewSession)
								{
									DvrSessionInfo dvrSessionInfo = null;
									if (httpSession != null)
										dvrSessionInfo = httpSession.getDvrSessionInfo();
								
									if (dvrSessionInfo != null)
									{
										streamVersion = dvrSessionInfo.getStreamVersionName(name, false);
										dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
									}
								}
								
								// A version not pinned by the session is chosen now and noted in
								// dvrStreamVersionMap.
								if (streamVersion == null)
									streamVersion = determineDvrStreamVersion(dvrStreamVersionMap, dvrStreamManager, name);
								
								IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
								if(dvrStreamStore==null || !dvrStreamStore.isLoaded())
									bPendingRequest = true;
								else {
									dvrStores.add(dvrStreamStore);
								}
							}
						}
						
						// The loop does not stop at the first stream that is not ready, so repeats
						// are started for every name before the request is parked.
						if (bPendingRequest)
							return;
						
						// The playlist request comes from the session when it has one; otherwise
						// it is built from all collected stores and the query parameters.
						if(dvrPlaylistRequest==null) {
							dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpApp, dvrStores, queryMap);
						}
						if(dvrPlaylistRequest==null) {
							bPendingRequest = true;
							return;
						}
						
						// One alignment across all bitrate stores is computed here. Its id is
						// stored in the session's DvrSessionInfo further down.
						if(playlistAlignment==null) {
							playlistAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(httpApp, index.getBitrates(), dvrStores);
						}
						
						// Stores that exist but whose playlist is not ready yet park the request.
						if(!super.dvrPlayerAdapter.isPlaylistReady(dvrStores, dvrPlaylistRequest)) {
							bPendingRequest = true;
							return;
						}
						
					}
					else {
						// Single-stream DVR: the same checks, applied to the one resolved name.
						if(isRepeater)
							this.startDvrRepeat(httpApp, nameParts.repeaterName);
						
						String name = nameParts.resolvedName;
					
						IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, name, !waitForStreamManager);
						// A missing manager parks the request only for repeaters or when waiting
						// is configured; otherwise the request ends in 404.
						if(dvrStreamManager==null) {
							if(isRepeater || waitForStreamManager) 
								bPendingRequest = true;
							return;
						}

						String streamVersion = null;
						
						if (!isNewSession)
						{
							DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
							if (dvrSessionInfo != null)
							{
								streamVersion = dvrSessionInfo.getStreamVersionName(name, false);
								dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
							}
						}
						
						if (streamVersion == null)
							streamVersion = determineDvrStreamVersion(dvrStreamVersionMap, dvrStreamManager, name);
						
						IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
						// An unloaded store parks the request only for repeaters; for other
						// instances it ends in 404.
						if(dvrStreamStore==null || !dvrStreamStore.isLoaded()) {
							if(isRepeater) 
								bPendingRequest = true;
							return;
						}

						if(dvrPlaylistRequest==null) {
							dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpApp, dvrStreamStore, queryMap);
						}
						
						if(!super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, dvrPlaylistRequest)) {
							bPendingRequest = true;
							return;
						}
					}
				}
				else if(isRepeater && isLive) {
					MediaStreamMap streams = appInstance.getStreams();
	
					// validate stream names
					HTTPStreamerStreamNameParts nameParts = HTTPStreamerAdapterSanJoseStreamer.this.resolveStreamName(this.createPhantomSessionIfNeeded(null,req), appInstance, isRepeater, streamName);
					if(nameParts.resolvedName==null)
						return;
			
					if(appInstance.getMediaReaderContentType(nameParts.streamExt)==2) {
						
						// get the index
						if(httpSession!=null)
							index = ((HTTPStreamerSessionSanJose)httpSession).getIndexLive(httpApp, httpSession, streamName, nameParts.streamExt, nameParts.resolvedName);
						else 
							index = HTTPStreamerSessionSanJose.createIndexLive(httpApp, null, streamName, nameParts.streamExt, nameParts.resolvedName);
						
						if(index==null) {
							bComplete = false;
							return;
						}
	
						// loop over each bitrate and check the packetizers
						List<String> streamNames = index.getStreamNames();
						Iterator<String> names = streamNames.iterator();
	
						while(names.hasNext()) {
							String name = names.next();
							// A repeat is started for every listed stream, even after an earlier
							// one was found not ready.
							if(isRepeater)
								this.startLiveStreamRepeat(httpApp, MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, name));
							
							ILiveStreamPacketizer tmpPacketizer = streams.getLiveStreamPacketizer(name, super.liveStreamPacketizer, false);
							
							if(tmpPacketizer==null) 
								bPendingRequest = true;
							else if(!((LiveStreamPacketizerSanJose)tmpPacketizer).isPlaylistReady())
								bPendingRequest = true;
						}
						if (bPendingRequest)
							return;
					}
					else {
						if(isRepeater)
							this.startLiveStreamRepeat(httpApp, nameParts.repeaterName);
						
						ILiveStreamPacketizer tmpPacketizer = streams.getLiveStreamPacketizer(nameParts.resolvedName, super.liveStreamPacketizer, false);
						if(tmpPacketizer==null) {
							bPendingRequest = true;
							return;
						}
						else if(!((LiveStreamPacketizerSanJose)tmpPacketizer).isPlaylistReady()) {
							bPendingRequest = true;
							return;
						}
					}
				}
				else if(isLive) {
					MediaStreamMap streams = appInstance.getStreams();
					
					// validate stream names
					HTTPStreamerStreamNameParts nameParts = HTTPStreamerAdapterSanJoseStreamer.this.resolveStreamName(this.createPhantomSessionIfNeeded(null,req), appInstance, isRepeater, streamName);

					if(nameParts.resolvedName==null)
						return;
			
					if(appInstance.getMediaReaderContentType(nameParts.streamExt)!=2) {
					
						// streamNameAct records the stream actually served, used later to track
						// the first bootstrap request per stream.
						streamNameAct = nameParts.resolvedName;
						
						ILiveStreamPacketizer tmpPacketizer = streams.getLiveStreamPacketizer(nameParts.resolvedName, super.liveStreamPacketizer, false);
						if(tmpPacketizer==null) {
							// A missing packetizer parks the request only for repeaters; otherwise
							// it is logged and answered 404.
							if(isRepeater) {
								bPendingRequest = true;
								return;
							}
							WMSLoggerFactory.getLogger(logClass).warn(JSON.concat("", 300 / 88)+rawURL+JSON.concat("", 7 + 99)+nameParts.resolvedName);
							return;
						}
						else if(!((LiveStreamPacketizerSanJose)tmpPacketizer).isPlaylistReady()) {
							bPendingRequest = true;
							return;
						}
					}
				}
				
				queryMap.put(JSON.concat("", 745 / 227),httpSession.getSessionId());

				if(httpSession!=null)
					httpSession.addHTTPSessionToTCPSession(rtmpSessionInfo, httpApp);		

				String userQueryStr = httpSession.getUserQueryStr();
				if(userQueryStr!=null) {
					if(playlistQueryStr.length()>0)
						playlistQueryStr += "";
					playlistQueryStr += userQueryStr;
				}
				
				// Play-window defaults come from the session, or 0, -1 and -1 without one, and are
				// then overridden by query parameters.
				long playStart    = (httpSession==null)?0:httpSession.getPlayStart();
				long playDuration = (httpSession==null)?-1:httpSession.getPlayDuration();
				long playSeek     = (httpSession==null)?-1:httpSession.getPlaySeek();
				
				String playNGRP = (httpSession==null)?null:httpSession.getVODTranscodeNGRP();
				String ngrpStr = queryMap.get(this.ngrpQueryParameter);
				// An NGRP value in the query replaces the session's value.
				if(ngrpStr!=null) {
					playNGRP = ngrpStr;
				}

				// now override defaults with URL parameters
				String playStartStr = queryMap.get(playStartQueryParameter);
				// Unparseable values are ignored and the earlier value is kept. For example, 1500
				// sets playStart to 1500, while abc leaves it at the session default.
				if(playStartStr!=null) {
					try {
						playStart = Long.parseLong(playStartStr);
					}
					catch(Exception e) {
						// swallow
					}
				}
				
				String playDurationStr = queryMap.get(playDurationQueryParameter);
				if(playDurationStr!=null) {
					try {
						playDuration = Long.parseLong(playDurationStr);
					}
					catch(Exception e) {
						// swallow
					}
				}
				
				String playSeekStr = queryMap.get(playSeekQueryParameter);
				if(playSeekStr!=null) {
					try {
						playSeek = Long.parseLong(playSeekStr);
					}
					catch(Exception e) {
						// swallow
					}
				}
				
				// Resolved again with the real session when there is one, so the session's own
				// stream mapping is used from here on.
				HTTPStreamerStreamNameParts nameParts = HTTPStreamerAdapterSanJoseStreamer.this.resolveStreamName(this.createPhantomSessionIfNeeded(httpSession,req), appInstance, isRepeater, streamName);
				if(nameParts.resolvedName==null)
					return;
				
				// Without a session nothing can be validated; the request is logged and answered
				// 404.
				if (httpSession == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(JSON.concat("", 3 * 15) + rawURL + JSON.concat("", 61 - 55) + appName + "" + appInstanceName);
					return;
				}
				// A new session remembers the resolved name and extension, so later requests on it
				// resolve the same way.
				if(isNewSession) {
					// remember the mapping
					httpSession.setStreamExt(nameParts.streamExt);
					httpSession.setStreamName(nameParts.resolvedName);
				}
				
				// DVR session info is built once per session, from the versions, playlist request
				// and alignment id found in the readiness pass.
				if(isDVRAppInstance && httpSession!=null && (isNewSession || httpSession.getDvrSessionInfo()==null)) {
					String alignmentId = null;
					if(playlistAlignment!=null)
						alignmentId = playlistAlignment.getId();
					
					DvrSessionInfo dvrSessionInfo = new DvrSessionInfo(appInstance, dvrId, dvrStreamVersionMap, dvrPlaylistRequest, alignmentId);
					httpSession.setDvrSessionInfo(dvrSessionInfo);
				}

				// VOD requests need an existing file and a buildable index before the session is
				// validated; failing either ends in 404.
				if(!isDVRAppInstance && !isLive && (!this.doesFileExist(httpApp, streamName, nameParts.streamExt, nameParts.resolvedName, httpSession)
						|| ((HTTPStreamerSessionSanJose)httpSession).getIndex(httpApp, httpSession, streamName, nameParts.streamExt, nameParts.resolvedName, playStart, playDuration, playSeek, timedTextMetadata,playNGRP,false)==null))
					return;

				boolean bValidSession = false;
				boolean isActive = false;
				if(httpSession!=null) {
					// Validation yields two flags: an invalid session and an inactive one both
					// receive 403 with the application's 4xx headers.
					HTTPStreamerSessionValid sessionValid = markSessionValid(appInstance, nameParts.resolvedName, nameParts.streamExt, queryStr, Base64.indexOf(251 / 60, ""), httpSession, req.getRemoteAddr(), now, isDVRAppInstance, isLive);
					bValidSession = sessionValid.isValidated;
					isActive = sessionValid.isActive;
				}
				if(!bValidSession) {
					WMSLoggerFactory.getLogger(logClass).warn(JSON.concat("", 1009 / 226));
					resp.setResponseCode(403);
		            setHTTPResponseHeader4xx(resp, httpApp);
					bComplete = true;
					return;
				}
				if(!isActive) {
					resp.setResponseCode(403);
		            setHTTPResponseHeader4xx(resp, httpApp);
					bComplete = true;
					return;
				}

				// The CORS setting is applied before the listeners run and before the headers are
				// written to the response.
				httpSession.getCORSHeaders().setEnabled(corsEnabled);

				// The create notification fires only once per session, because the flag is cleared
				// as it is read.
				if(httpSession.getAndClearNotifyCreate()) {
					this.notifySessionCreate(httpSession,appInstance);
				}
			
				// always fire requested
				this.notifyStreamerRequest((HTTPStreamerSessionSanJose)httpSession, appInstance, httpCtx);
			
				// CORS headers are added after the notifications have run.
				httpSession.getCORSHeaders().addCORSHTTPHeaders(resp);
				
				// A session that is not accepted is refused with 403.
				if(!httpSession.isAcceptSession()){
					resp.setResponseCode(403);
                    setHTTPResponseHeader4xx(resp, httpApp);
					bComplete = true;
					return;
				}
		
				// A redirected session is answered with the redirect and logged, and no playlist
				// is produced.
				if(httpSession.isRedirectSession()){
	            	WMSLoggerFactory.getLogger(logClass).info(Base64.indexOf(595 / 101, "")+rawURL+JSON.concat("", 3 * 49)+httpSession.getSessionId()+JSON.concat("", 55 + 57)+httpSession.getRedirectSessionURL());
	            	httpSession.doSessionRedirect(resp);
					bComplete = true;
	    			return;			
				}
				else if (!httpSession.isValidStreamDomainStr(streamDomainStr) && httpApp.isStreamDomainProtectionActive()) {
	    			
					resp.setResponseCode(403);
		            setHTTPResponseHeader4xx(resp, httpApp);
	    			bComplete = true;
	    			return;
	    			
	    		}
	
				// Debug values: when the application enables fragment-request debugging, the
				// packetizer's bootstrap version and chunk range are sent back as response
				// headers.
				int index_chunk_id = -1;
				long[] index_custom = null;
				byte[] body = null;
				String playlist = null;
			
				boolean b1stABSTReq = false;
				
				// Second pass: the response body is built. DVR lookups are repeated because the
				// first pass only checked readiness; this time, failures on non-repeaters are
				// logged.
				if(isDVRAppInstance) {
				
					boolean waitForStreamManager = appInstance.getDvrProperties().getPropertyBoolean(JSON.concat("", -32 - -5),false);
				
					if(appInstance.getMediaReaderContentType(nameParts.streamExt)==2) {
						
						if (!doesFileExist(httpApp, streamName, nameParts.streamExt, nameParts.resolvedName, httpSession))
							return;

						// The index's stream names are added to the session's allowed stream
						// domains, and a repeater's streams are locked to this session.
						if(httpSession!=null) {
							index = ((HTTPStreamerSessionSanJose)httpSession).getIndexLive(httpApp, httpSession, streamName, nameParts.streamExt, nameParts.resolvedName);
							if(index==null) {
								bComplete = false;
								return;
							}
							List<String> streamNames = index.getStreamNames();
							httpSession.addStreamDomainStrs(streamNames);
							if(isRepeater)								
								httpSession.lockRepeaterStreams(streamNames, super.dvrPacketizer, super.dvrRepeater, httpApp.getStreamTypeStr());
						}
						
						// F4M manifest: a store is collected for every bitrate. Any missing one
						// stops the request, parking it for repeaters (or while waiting for
						// managers) and otherwise logging and answering 404.
						if(usePlaylistF4M) {
							DvrSessionInfo dvrSessionInfo = null;
							if(httpSession!=null)
								dvrSessionInfo = httpSession.getDvrSessionInfo();
							
							if(dvrSessionInfo!=null)
								dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
							
							// loop over each bitrate and build playlist
							Iterator<String> names = index.getStreamNames().iterator();
							boolean dvrStoreFound = true;
							
							List<IDvrStreamStore> dvrStores = new ArrayList<IDvrStreamStore>();
							while(names.hasNext()) {
								String name = names.next();
	
								// Unlike the readiness pass, getStreamManager is called here with
								// false as the lookup flag.
								IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, name, false);
								
								if(dvrStreamManager==null) {
									dvrStoreFound = false;
									if(isRepeater || waitForStreamManager) 
										bPendingRequest = true;
									else
										WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.indexOf(63 * 25, ""),Base64.indexOf(909 / 137, ""),rawURL,name));

								}
								else {
									// The stream version comes from the session's pinned mapping
									// when present, so the manifest matches the versions checked
									// earlier.
									String streamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager,httpSession,name);
									IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
									if(dvrStreamStore==null || !dvrStreamStore.isLoaded()) {
										dvrStoreFound = false;
										if(isRepeater) 
											bPendingRequest = true;
										else
											WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.concat("", 5 * 3),Base64.indexOf(596 / 174, ""),rawURL,name,streamVersion));
									}
									else {
										dvrStores.add(dvrStreamStore);
									}
								}
							}
							if(!dvrStoreFound)
								return;
							
							// The playlist request is built from the stores only when the session
							// did not supply one.
							if(dvrPlaylistRequest==null) {
								dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpApp,dvrStores, queryMap);
							}
							if(!super.dvrPlayerAdapter.isPlaylistReady(dvrStores, dvrPlaylistRequest)) {
								dvrStoreFound = false;
								bPendingRequest = true;
							}
							
							if(!dvrStoreFound) 
								return;

							// The multi-bitrate manifest includes the alignment from the readiness
							// pass; a null result ends in 404.
							playlist = ((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).getMultibitratePlaylistF4M(httpApp, rawURL, appInstance, dvrSessionInfo, nameParts.resolvedName, index, dvrPlaylistRequest, playlistAlignment);
							if(playlist==null)
								return;
						}
						else {
							// A bootstrap request uses its bitrate to pick one stream. An unknown
							// bitrate leaves body null, which later parks the request for
							// repeaters and answers 404 otherwise.
							String name = index.bitrateStrToStreamName(bitrateStr);
							if(name!=null) {
								IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, name, false);
								
								if(dvrStreamManager==null) {
									if(isRepeater || waitForStreamManager) 
										bPendingRequest = true;
									else
										WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.concat("", 5 - -29),JSON.concat("", -14 - 29),rawURL,name));
									return;

								}
								else {
									String streamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager,httpSession,name);
									IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
									if(dvrStreamStore==null || !dvrStreamStore.isLoaded()) {
										if(isRepeater) 
											bPendingRequest = true;
										else
											WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.concat("", -30 - 36),Base64.indexOf(76 + 33, ""),rawURL,name,streamVersion));
										return;
									}
									else {
										// The ABST bootstrap for one bitrate is built from that
										// stream's store, with the shared playlist request and
										// alignment.
										body = ((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).getMultiBitratePlaylistAbst(httpApp, dvrStreamStore, dvrPlaylistRequest, playlistAlignment);
									}
								}
						
							}
						}
					}
					else {
						// Single-stream DVR: a manager, a loaded store and a ready playlist are
						// needed, and then either the F4M manifest or the ABST bootstrap is built.
						String name = nameParts.resolvedName;
										
						IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, name, false);
						if(dvrStreamManager==null) {
							if(isRepeater || waitForStreamManager) 
								bPendingRequest = true;
							else
								WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.indexOf(4 - -15, ""),JSON.concat("", 77 + 43),rawURL,name));
							return;
						}
						else {
							String streamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager,httpSession,name);
							IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
							if(dvrStreamStore==null || !dvrStreamStore.isLoaded()) {
								if(isRepeater) 
									bPendingRequest = true;
								else
									WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.concat("", -22 - -53),Base64.indexOf(156 / 36, ""),rawURL,name,streamVersion));
								return;
							}
							else {
								if(dvrPlaylistRequest==null) {
									dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpApp,dvrStreamStore, queryMap);
								}
								if(!super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, dvrPlaylistRequest)) {
									bPendingRequest = true;
									return;
								}
								else {
									// The manifest flag picks between text (F4M) and binary (ABST)
									// output; a null result ends in 404.
									if(usePlaylistF4M) {
										playlist = ((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).getPlaylistF4M(httpApp, dvrStreamStore, dvrPlaylistRequest);
										if(playlist==null)
											return;
									}
									else {
										body = ((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).getPlaylistAbst(httpApp, dvrStreamStore, dvrPlaylistRequest);
										if(body==null)
											return;
									}
								}
							}
						}
					}
				}
				else if(isLive) {
					// Live output comes straight from the packetizers.
					MediaStreamMap streams = appInstance.getStreams();

					if(appInstance.getMediaReaderContentType(nameParts.streamExt)==2) {
					
						// A live index that cannot be built ends in 404.
						index = ((HTTPStreamerSessionSanJose)httpSession).getIndexLive(httpApp, httpSession, streamName, nameParts.streamExt, nameParts.resolvedName);
						if(index==null) {
							bComplete = false;
							return;
						}
						if(httpSession!=null) {
							List<String> streamNames = index.getStreamNames();
							httpSession.addStreamDomainStrs(streamNames);
							if(isRepeater)								
								httpSession.lockRepeaterStreams(streamNames, super.liveStreamPacketizer, super.liveStreamRepeater, httpApp.getStreamTypeStr());
						}
						
						// The F4M manifest gathers the packetizer of every bitrate; a missing one
						// is logged, or parks the request for repeaters, and an unready one parks
						// it.
						if(usePlaylistF4M) {
				
							// loop over each bitrate and build playlist
							Map<String, LiveStreamPacketizerSanJose> packetizerMap = new HashMap<String, LiveStreamPacketizerSanJose>();
							List<String> packetizerStreamNames = new ArrayList<String>();
							Iterator<String> names = index.getStreamNames().iterator();

							boolean bStreamsReady = true;
							while(names.hasNext()) {
								String name = names.next();
								ILiveStreamPacketizer tmpPacketizer = streams.getLiveStreamPacketizer(name, super.liveStreamPacketizer, false);
								if(tmpPacketizer==null) {
									bStreamsReady = false;
									if(isRepeater) {
										bPendingRequest = true;
									}
									else {
										WMSLoggerFactory.getLogger(logClass).warn(JSON.concat("", 94 - 10)+rawURL+Base64.indexOf(5 * 49, "")+nameParts.resolvedName);
									}
								}
								else {
									LiveStreamPacketizerSanJose sanJosePacketizer = (LiveStreamPacketizerSanJose)tmpPacketizer;
									if(!sanJosePacketizer.isPlaylistReady()) {
										bStreamsReady = false;
										bPendingRequest = true;
									}
									else {
										packetizerMap.put(name, sanJosePacketizer);
										packetizerStreamNames.add(name);
									}
								}
							}
							// The multi-bitrate manifest is built only when every bitrate's
							// packetizer was found and ready.
							if(bStreamsReady == false)
								return;

							playlist = LiveStreamPacketizerSanJose.getMultibitratePlaylistF4M(nameParts.resolvedName, index, packetizerStreamNames, packetizerMap);
						}
						else {
							// The bitrate from the URL selects one stream; an unknown bitrate
							// leaves body null.
							String name = index.bitrateStrToStreamName(bitrateStr);
							if(name!=null) { 
								streamNameAct = name;
								ILiveStreamPacketizer tmpPacketizer = streams.getLiveStreamPacketizer(name, super.liveStreamPacketizer, false);
								if(tmpPacketizer==null) {
									if(isRepeater) {
										bPendingRequest = true;
									}
									else {
										WMSLoggerFactory.getLogger(logClass).warn(Base64.indexOf(-16 - 6, "")+rawURL+JSON.concat("", 761 / 212)+nameParts.resolvedName);
									}
									return;
								}
								LiveStreamPacketizerSanJose sanJosePacketizer = (LiveStreamPacketizerSanJose)tmpPacketizer;
								Object lock = sanJosePacketizer.getLock();
								// The first bootstrap request for a stream in this session gets
								// the packetizer's start data, and later requests get the full
								// data. The check happens here, and the stream is marked only
								// after a response is sent.
								b1stABSTReq = ((HTTPStreamerSessionSanJose)httpSession).isFirstABSTRequest(streamNameAct);
								// Reading the bootstrap data and the debug range under the
								// packetizer's lock takes both from the same packetizer state.
								synchronized(lock) {
									if(b1stABSTReq)
										body = sanJosePacketizer.getABSTStartData();
									else
										body = sanJosePacketizer.getABSTFullData();

									if(((HTTPStreamerApplicationContextSanJoseStreamer)httpApp).isSanjoseDebugFragmentRequestErrors()) {
										index_custom = sanJosePacketizer.getChunkRange();
										index_chunk_id = sanJosePacketizer.getABSTBoostrapVersion();
									}
								}
							}
						}
					}
					else {
					
						// Single live stream: the packetizer must exist and be ready, then either
						// its manifest text or its bootstrap data is returned.
						streamNameAct = nameParts.resolvedName;

						ILiveStreamPacketizer tmpPacketizer = streams.getLiveStreamPacketizer(nameParts.resolvedName, super.liveStreamPacketizer, false);
						if(tmpPacketizer==null) {
							if(isRepeater) {
								bPendingRequest = true;
							}
							else {
								WMSLoggerFactory.getLogger(logClass).warn(Base64.indexOf(30 - 10, "")+rawURL+JSON.concat("", 31 * 43)+nameParts.resolvedName);
							}
							return;
						}
						LiveStreamPacketizerSanJose sanJosePacketizer = (LiveStreamPacketizerSanJose)tmpPacketizer;
						if(!sanJosePacketizer.isPlaylistReady()) {
							bPendingRequest = true;
							return;
						}
						// The F4M manifest text comes directly from the packetizer.
						if(usePlaylistF4M) {
							playlist = sanJosePacketizer.getPlaylistStr();
						}
						else {
							Object lock = sanJosePacketizer.getLock();
							b1stABSTReq = ((HTTPStreamerSessionSanJose)httpSession).isFirstABSTRequest(streamNameAct);
							synchronized(lock) {
								if(b1stABSTReq)
									body = sanJosePacketizer.getABSTStartData();
								else
									body = sanJosePacketizer.getABSTFullData();
								
								if(((HTTPStreamerApplicationContextSanJoseStreamer)httpApp).isSanjoseDebugFragmentRequestErrors()) {
									index_custom = sanJosePacketizer.getChunkRange();
									index_chunk_id = sanJosePacketizer.getABSTBoostrapVersion();
								}
							}
						}
					}
				}
				else {
					// VOD: after checking that the file exists, the index is built with the play
					// window, caption request and NGRP. The manifest text or the ABST data for the
					// requested bitrate becomes the output.
					if(index==null) {
						if(!doesFileExist(httpApp, streamName, nameParts.streamExt, nameParts.resolvedName, httpSession))
							return;
						index = ((HTTPStreamerSessionSanJose)httpSession).getIndex(httpApp, httpSession, streamName,nameParts.streamExt,nameParts.resolvedName, playStart, playDuration, playSeek, timedTextMetadata, playNGRP, true);	
					}
					if(index==null) {
						return;
					}
					if(usePlaylistF4M) {
						playlist = index.getPlaylistStr();
					}
					else {
						body = index.getABSTData(bitrateStr);
					}
				}
				
				// Manifest placeholders are filled per request: the filtered query string, a
				// Base64 copy of it, the session id and the security token. Each is replaced with
				// an empty string when there is nothing to insert.
				if(playlist!=null) {
					
					String memQueryStrSuffix = playlistQueryStr.replace("", JSON.concat("", 851 / 145));

					playlist = playlist.replace(JSON.concat("", 945 / 246), memQueryStrSuffix.length()>0 ? ""+memQueryStrSuffix : "");
					
					// create a query string base 64
					if(playlistQueryStr.length()>0) {
						
						String base64Suffix = Base64.encodeBytes(playlistQueryStr.getBytes(Base64.indexOf(4 - 56, "")), 8).replace("", "").replace("", "");
		 				playlist = playlist.replace(Base64.indexOf(34 - 3, ""), JSON.concat("", 242 / 59) + base64Suffix);
		 				
					}
					else {
						playlist = playlist.replace(Base64.indexOf(5 * 61, ""),"");
					}
				
					// With HTTP origin on, the session id placeholder is emptied; otherwise it
					// carries this session's id.
					if (isHTTPOriginOn) {
						playlist = playlist.replace(Base64.indexOf(51 * 5, ""), "");
					}
					else {
						playlist = playlist.replace(JSON.concat("", 3 + 100), httpSession.getSessionId());
					}

					// The token placeholder is filled only when the security module returns a
					// token for this request.
					String token = ModuleCoreSecurity.getTokenBase64(appInstance, req);				
					playlist = playlist.replace(Base64.indexOf(-40 - 20, ""), token!=null ? JSON.concat("", 39 * 25)+token : "");
				}
				
				String contentType = null;
				// Manifest text is sent as bytes of the manifest string; bootstrap data keeps its
				// binary body and gets the other content type.
				if(playlist!=null) {
					body = playlist.getBytes();
					contentType = Base64.indexOf(630 / 134, "");
				}
				else {
					contentType = JSON.concat("", 43 + 49);
				}

				// No body means the content was not available: repeaters retry through the pending
				// path, and other instances get 404.
				if(body==null) {
					if(isRepeater)
						bPendingRequest = true;
					return;
				}
				else {
					
					// now add user headers
					if (httpSession != null) 
						httpSession.addUserHTTPHeaders(resp);						
				
					resp.setHeader(JSON.concat("", 35 * 61), contentType);
					// The playlist Cache-Control value comes from the SanJose application context.
					resp.setHeader(Base64.indexOf(1059 / 191, ""), ((HTTPStreamerApplicationContextSanJoseStreamer)httpApp).getCacheControlPlaylist());
					resp.setHeader(JSON.concat("", 22 + 113), getHTTPDate());
					
					// The debug headers are present only when the debug values were captured under
					// the packetizer lock above.
					if(index_chunk_id>=0) 
						resp.setHeader(Base64.indexOf(-41 - 34, ""), index_chunk_id+"");
					if(index_custom!=null)
						resp.setHeader(Base64.indexOf(874 / 171, ""), index_custom[0]+""+index_custom[1]);
					
					// setResponseBody applies the request's byte range before bComplete is set.
					setResponseBody(body, ((HTTPStreamerRequest)req).getByteRange(), (HTTPStreamerResponse)resp);
					bComplete = true;
					
					// Recorded only after the body is set, pairing with the isFirstABSTRequest
					// check in the live branches; manifests and bootstraps without a streamNameAct
					// are not recorded.
					if (!usePlaylistF4M && streamNameAct!=null) {
    		        	((HTTPStreamerSessionSanJose)httpSession).addFirstABSTRequest(streamNameAct);
					}
					
					if(body!=null) {
						if(httpSession!=null) {
							// The session's output counter counts the body plus header bytes as
							// one message.
							httpSession.getIOPerformanceCounter().incrementMessagesOut(body.length + resp.getHeaderSize(), 1L);
						}
					}
				}
			}
		}
		catch(Exception e) {
			// Exceptions are logged with the stream base name; the finally block still decides
			// between parking and 404.
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.concat("", 759 / 154), JSON.concat("", 15 - 26), streamNameBase), e);
		}
		finally {
			// An unfinished request is either parked as the underlying RTMP request, which
			// service() re-runs on later type 3 messages, or answered 404 with the application's
			// 4xx headers.
			if(bComplete==false) {
				if(bPendingRequest) {
					RtmpRequestMessage tmpReq = ((HTTPStreamerRequest)req).getRTMPRequest();
					rtmpSessionInfo.setPendingRequest(tmpReq);
				}
				else {
					resp.setResponseCode(404);
        			setHTTPResponseHeader4xx(resp, httpApp);
				}
			}
		}
	}	
	
	public void onMediaFile(long now, IoSession rtmpSession, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// Same outcome flags as onPlaylist. Nothing in this method sets bPendingRequest, so a
		// request left unfinished ends in 404 unless a 403, redirect or incomplete-chunk response
		// was already set.
		boolean bComplete = false;
		boolean bPendingRequest = false;
		IDvrMbrPlaylistAlignment playlistAlignment = null;
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)rtmpSession.getAttribute(Base64.indexOf(3 + 44, ""));
		
		HashMap<String, String> dvrStreamVersionMap = new HashMap<String, String>();
		IHTTPStreamerSession httpSession = null;
		IHTTPStreamerApplicationContext httpApp = null;

		// Listeners see this request as the fragment type.
		HTTPStreamerSanJoseRequestContext httpCtx = new HTTPStreamerSanJoseRequestContext();
        httpCtx.setRequestType(11);
        httpCtx.setRequest(req);

		try {
			
			String rawURL = req.getHeader(Base64.indexOf(17 * 49, ""));
			if (rawURL != null)
			{
				rawURL = HTTPStreamerUtils.urlDecode(rawURL);
				
				if(debugLog)
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.logClass).info(Base64.indexOf(33 * 15, "")+rawURL);

				// Mode 2 is the fragment form of the URL, where onPlaylist uses 1.
				SanJoseStreamingURL sanJoseURL = new SanJoseStreamingURL(rawURL, 2);
				String appName = sanJoseURL.getAppName();
				String appInstanceName = sanJoseURL.getAppInstanceName();
				String streamName = sanJoseURL.getStreamName();
				String queryStr = sanJoseURL.getQueryStr();
				
				Map<String, String> queryMap = HTTPUtils.splitQueryStr(queryStr);
											
				int sessionType = 0;

				httpApp = this.getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				if (httpApp == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(Base64.indexOf(873 / 146, "") + rawURL + Base64.indexOf(328 / 49, "") + appName + "" + appInstanceName);
					return;
				}
				
				IApplicationInstance appInstance = httpApp.getAppInstance();
				setThreadContext(appInstance);

				String streamDomainStr = getStreamDomainStr(appInstance, streamName);
		
				boolean isLive  = isLive(appInstance);
				boolean isRepeater  = isRepeater(appInstance);
				// DVR is decided from the URL itself here, not from the application's DVR settings
				// as in onPlaylist.
				boolean isDVRByRequest  = isDvrRequest(rawURL);
				String dvrId = this.determineDvrId(isDVRByRequest, isRepeater);
				TimedTextRequest timedTextMetadata = buildTimedTextRequest(appInstance, queryMap);
				
				// The fragment URL supplies the session id, bitrate, fragment number, play window
				// and NGRP.
				SanJoseFragmentId fragId = SanJoseFragmentId.parseURL(rawURL, true);
				String sessionId = fragId.getSessionId();
				
				// bitrateStr stays an empty string, not null, when the bitrate is 0 or less.
				String bitrateStr = "";
				if(fragId.getBitrate()>0)
					bitrateStr = fragId.getBitrate() + "";
					
				// The fragment's own query is merged into queryStr, so session validation sees
				// both parts.
				String frgag_query_str = fragId.getQueryStr();
				if(frgag_query_str.length()>0) {
					if(queryStr.length()>0) 
						queryStr += "";
					queryStr += frgag_query_str;
				}
				
				// Same throttled license check as in onPlaylist, sharing the same base-class
				// timestamp.
				boolean isHTTPOriginOn = httpApp.isHTTPOriginOn();
				if(isHTTPOriginOn) {
					if(super.lastHTTPOriginLicenseCheck < 0 || (now - super.lastHTTPOriginLicenseCheck > 5000)) {
						super.lastHTTPOriginLicenseCheck = now;
						try {
							String k = (String)MediaStreamBase.sinfo.get("");
							String x = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),k);
							if((x.indexOf(JSON.concat("", -8 - 2) + RTMPRequestAdapter.fN(ModuleConnect.getN(172)))<0) && (x.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.indexOf(28 + 76, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172)))<0))
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));									
						}
						catch(Exception e) {
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}
				}
				// Fragment requests can create a session too; the DVR flag passed is the one taken
				// from the URL.
				HTTPSessionGetResponse sessResp = this.getOrCreateSession(req, this,httpApp, sessionId, streamDomainStr, isHTTPOriginOn, isDVRByRequest,now);
				httpSession = sessResp.httpStreamerSession;
				boolean isNewSession = sessResp.didCreate;				
				
				// validate stream name
				HTTPStreamerStreamNameParts nameParts = HTTPStreamerAdapterSanJoseStreamer.this.resolveStreamName(this.createPhantomSessionIfNeeded(httpSession,req), appInstance, isRepeater, streamName);
				if(nameParts.resolvedName==null)
					return;
					
				if(isNewSession) {
					// remember the mapping
					httpSession.setStreamExt(nameParts.streamExt);
					httpSession.setStreamName(nameParts.resolvedName);
				}

				// A new DVR session starts with only the app instance and DVR id. Stream versions
				// and the alignment id are filled in lazily below as fragments are served.
				if(isDVRByRequest) {
					if(httpSession!=null && (isNewSession || httpSession.getDvrSessionInfo()==null)) {
						DvrSessionInfo dvrSessionInfo = new DvrSessionInfo(appInstance, dvrId);
						httpSession.setDvrSessionInfo(dvrSessionInfo);
					}
				}
				
				boolean bValidSession = false;
				boolean isActive = false;
				// Validation, the session type and attaching the session to this TCP connection
				// all need a session; without one the request is refused with 403.
				if(httpSession!=null) {
					HTTPStreamerSessionValid sessionValid = markSessionValid(appInstance, nameParts.resolvedName, nameParts.streamExt, queryStr, JSON.concat("", 47 + 17), httpSession, req.getRemoteAddr(), now, isDVRByRequest, isLive);
					bValidSession = sessionValid.isValidated;
					isActive = sessionValid.isActive;
					sessionType = httpSession.getSessionType();
					httpSession.addHTTPSessionToTCPSession(rtmpSessionInfo, httpApp);
				}
				if(!bValidSession) {
					WMSLoggerFactory.getLogger(logClass).warn(Base64.indexOf(-62 - 63, ""));
					resp.setResponseCode(403);
		            setHTTPResponseHeader4xx(resp, httpApp);
					bComplete = true;
					return;
				}
				if(!isActive) {
					resp.setResponseCode(403);
		            setHTTPResponseHeader4xx(resp, httpApp);
					bComplete = true;
					return;
				}
					
				// The CORS setting is applied before listeners run and before headers are written,
				// as in onPlaylist.
				httpSession.getCORSHeaders().setEnabled(corsEnabled);
				
				if(httpSession.getAndClearNotifyCreate()) {
					this.notifySessionCreate(httpSession,appInstance);
				}
		
				// always fire requested
				this.notifyStreamerRequest((HTTPStreamerSessionSanJose)httpSession, appInstance, httpCtx);
				
				httpSession.getCORSHeaders().addCORSHTTPHeaders(resp);

				// Domain protection, acceptance and redirect are checked in this order, each
				// ending the request with its own response.
				if (!httpSession.isValidStreamDomainStr(streamDomainStr) && httpApp.isStreamDomainProtectionActive()) {
					
					resp.setResponseCode(403);
		            setHTTPResponseHeader4xx(resp, httpApp);
					bComplete = true;
					return;
					
				}

				if(httpSession != null && !httpSession.isAcceptSession()){
					resp.setResponseCode(403);
		            setHTTPResponseHeader4xx(resp, httpApp);
					bComplete = true;
					return;
				}
	
				if(httpSession.isRedirectSession()){
	            	WMSLoggerFactory.getLogger(logClass).info(Base64.indexOf(11 * 41, "")+rawURL+Base64.indexOf(674 / 175, "")+httpSession.getSessionId()+Base64.indexOf(21 * 5, "")+httpSession.getRedirectSessionURL());
	            	httpSession.doSessionRedirect(resp);
					bComplete = true;
	    			return;			
				}
				
				// The play window and NGRP come only from the fragment URL here, not from the
				// session or the query parameters.
				long playStart = fragId.getPlayStart();
				long playDuration = fragId.getPlayDuration();
				long playSeek = fragId.getPlaySeek();
				String playNGRP = fragId.getVODTranscodeNGRP();

				int chunkOffset = rawURL.lastIndexOf("");
				if (chunkOffset < 0)
					return;
				
				String postfixPart = rawURL.substring(chunkOffset+1);
				int nextEnd = postfixPart.indexOf("");
				if(nextEnd>=0)
					postfixPart.substring(0,nextEnd);
				
				// A session type of 0 is treated as unset and derived from the live and DVR flags.
				// Type 3 is served from DVR stores, 2 from a VOD index and anything else from a
				// live packetizer.
				if(sessionType==0)
					sessionType = determineSessionType(isLive, isDVRByRequest);
				
				LiveStreamPacketizerSanJoseChunk liveChunk = null;
				long[] index_custom = null;
				
				if(sessionType==3) {
					
					// As in onPlaylist, the lookup flag passed to getStreamManager is the inverse
					// of this property.
					boolean waitForStreamManager = appInstance.getDvrProperties().getPropertyBoolean(Base64.indexOf(1049 / 231, ""),false);

					DvrSessionInfo dvrSessionInfo = null;
					if(httpSession!=null)
						dvrSessionInfo = httpSession.getDvrSessionInfo();
					
					String lookupStream;
					
					if(appInstance.getMediaReaderContentType(nameParts.streamExt)==2) {
						
						IHTTPStreamerSanJoseIndex liveIndex = ((HTTPStreamerSessionSanJose)httpSession).getIndexLive(httpApp, httpSession, streamName, nameParts.streamExt, nameParts.resolvedName);
						if(liveIndex==null) {
							return;
						}
						
						// The alignment id is taken from the session, or determined from the
						// stores and saved. If no alignment exists under that id, one is built
						// from the index bitrates and its id stored, so later fragments reuse it.
						if(dvrSessionInfo!=null) {
							
							String alignId = dvrSessionInfo.getPlaylistAlignmentId();
							DvrMbrAlignmentManager alignMgr = DvrMbrAlignmentManager.getInstance();
							if(alignMgr!=null) {
								if(alignId==null) {
									alignId = alignMgr.determineId(this.getDvrStores(appInstance,dvrId, httpSession, liveIndex.getStreamNames()));
									dvrSessionInfo.setPlaylistAlignmentId(alignId);
								}
								
								playlistAlignment = alignMgr.getDvrMbrPlaylistAlignment(alignId);
								
								if(playlistAlignment==null) {
									List<IDvrStreamStore> dvrStreamStores = this.getDvrStores(appInstance, dvrId, httpSession, liveIndex.getStreamNames());
									playlistAlignment = alignMgr.getDvrMbrPlaylistAlignment(httpApp, liveIndex.getBitrates(), dvrStreamStores);
									if(playlistAlignment!=null) {
										dvrSessionInfo.setPlaylistAlignmentId(playlistAlignment.getId());
									}
								}
							}
						}
						
						// The fragment's bitrate selects the stream; an unknown bitrate leaves
						// lookupStream null and no chunk is produced.
						lookupStream = liveIndex.bitrateStrToStreamName(bitrateStr);
					}
					else {
						lookupStream = nameParts.resolvedName;
					}
				
					if(lookupStream!=null) {
						// A missing manager ends in 404; the warning is logged only when the
						// request is not configured to wait for managers.
						IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, lookupStream, !waitForStreamManager);
						if(dvrStreamManager==null) {
							if(!waitForStreamManager)
								WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.concat("", 835 / 163),Base64.indexOf(38 - -53, ""),rawURL,lookupStream));
							return;
						}
						else {
							String streamVersion = null;
							// The first fragment for a stream chooses a version and pins it in the
							// session, so following fragments read the same recording.
							if(dvrSessionInfo!=null && !dvrSessionInfo.hasStreamVersion(lookupStream)) {
								streamVersion = determineDvrStreamVersion(dvrStreamVersionMap, dvrStreamManager, lookupStream);
								dvrSessionInfo.putStreamVersionMapping(lookupStream, streamVersion);
							}
							else {
								streamVersion = lookupStream;
							}
							
							IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
							if(dvrStreamStore==null || !dvrStreamStore.isLoaded()) {
								WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.concat("", -19 - 60),JSON.concat("", 45 * 37),rawURL,lookupStream,streamVersion));
								return;
							}
							else {
								// Example: fragment 1 in the URL reads store index 0, and fragment
								// 5 reads index 4.
								liveChunk = getDvrChunkFromStore(httpApp, dvrStreamStore, fragId.getFragmentId()-1L, playlistAlignment); // these are indexed from 0 not 1
							}
						}
				
					}
					// A fragment that could not be produced is logged here and answered 404 by the
					// finally block.
					if(liveChunk==null) {
						WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.concat("", 3 - 60),Base64.indexOf(59 * 45, ""),Long.valueOf(fragId.getFragmentId()-1L),rawURL,lookupStream));
					}
				}
				else if(sessionType==2) {
						
					// VOD fragments come from the session's index for the play window, captions
					// and NGRP; without a session or index the request ends in 404.
					IHTTPStreamerSanJoseIndex index = httpSession==null ? null : ((HTTPStreamerSessionSanJose)httpSession).getIndex(httpApp, httpSession, streamName, nameParts.streamExt, nameParts.resolvedName, playStart, playDuration, playSeek, timedTextMetadata, playNGRP, true);
					if(index==null)
						return;
					
					// The chunk is chosen by bitrate and fragment number from the fragment URL.
					liveChunk = index.getChunk(fragId.getBitrate(),fragId.getFragmentId());
					
					((HTTPStreamerSessionSanJose)httpSession).logVODChunk(liveChunk);
					
				}
				else {
					
					// Live fragments come from the packetizer of the served stream.
					MediaStreamMap streams = appInstance.getStreams();

					ILiveStreamPacketizer liveStreamPacketizer = null;
					
					if(appInstance.getMediaReaderContentType(nameParts.streamExt)==2) {
													
						// For an indexed stream the bitrate picks the stream name; an unknown
						// bitrate leaves the packetizer null and the request ends in 404.
						String streamNameAct = ((HTTPStreamerSessionSanJose)httpSession).getIndexLive(httpApp, httpSession, streamName, nameParts.streamExt, nameParts.resolvedName).bitrateStrToStreamName(bitrateStr);
						if(streamNameAct!=null) {
							liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNameAct, super.liveStreamPacketizer, false);
							if(liveStreamPacketizer==null) {
								WMSLoggerFactory.getLogger(logClass).warn(JSON.concat("", 1077 / 211)+rawURL+Base64.indexOf(45 * 57, "")+nameParts.resolvedName);
								return;
							}
						}
					}
					else {
						liveStreamPacketizer = streams.getLiveStreamPacketizer(nameParts.resolvedName, super.liveStreamPacketizer, false);
						
						if(liveStreamPacketizer==null) {
							WMSLoggerFactory.getLogger(logClass).warn(JSON.concat("", 662 / 105)+rawURL+Base64.indexOf(3 - -61, "")+nameParts.resolvedName);
							return;
						}
					}
					if(liveStreamPacketizer!=null) {
						// With fragment debugging on, the packetizer's custom range is captured
						// for the response header and for the miss log.
						if(((HTTPStreamerApplicationContextSanJoseStreamer)httpApp).isSanjoseDebugFragmentRequestErrors())
							index_custom = ((LiveStreamPacketizerSanJose)liveStreamPacketizer).getChunkCustomRange();
						// The fragment number is matched against the packetizer's custom chunk
						// index; a miss leaves liveChunk null.
						liveChunk = ((LiveStreamPacketizerSanJose)liveStreamPacketizer).getChunkByCustomIndex(fragId.getFragmentId());
						if(liveChunk!=null) {
							((HTTPStreamerSessionSanJose)httpSession).logLiveChunk(liveChunk);
						}
						else {
							// A missed fragment is logged with the available range only when
							// debugging is on and the range is known.
							if(((HTTPStreamerApplicationContextSanJoseStreamer)httpApp).isSanjoseDebugFragmentRequestErrors()) {
								if(index_custom!=null) {
									WMSLoggerFactory.getLogger(ModuleCore.class).info(Base64.indexOf(42 + 109, "")+appInstance.getContextStr() +""+streamName+JSON.concat("", 48 - -17)+fragId.getFragmentId()+Base64.indexOf(1007 / 150, "")+index_custom[0]+""+index_custom[1]);
								}
							}
							
						}
					}
				}
									
				if(liveChunk!=null) {
					int nullChunkResponse;
					// A chunk whose fill did not succeed is answered with the application's
					// configured status code when that code is above 0. With 0, the partial chunk
					// is served normally.
					if(!liveChunk.isFillSuccessful() && (nullChunkResponse = httpApp.getResponseOnIncompleteChunk())>0) {
						WMSLoggerFactory.getLogger(logClass).warn(JSON.concat("", 7 - -35)+rawURL+Base64.indexOf(-17 - 21, "")+nullChunkResponse);
						resp.setResponseCode(nullChunkResponse);
						setHTTPResponseHeader4xx(resp, httpApp);
						bComplete = true;
						return;
					}

					// log the play
					if (!httpSession.checkAndSetPlayLogged())
					{
						httpSession.updateLoggingValues();
	                    WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.logClass).info(null, httpSession.getStream(), Base64.indexOf(19 - -13, ""), "", 200, httpSession.getStreamName());
						httpSession.clearLoggingValues();
					}

					String contentType = JSON.concat("", 298 / 43);
					
					if(httpSession!=null)
						httpSession.addUserHTTPHeaders(resp);

					resp.setHeader(JSON.concat("", 49 * 49), contentType);
					// Cacheable chunks get a fixed Cache-Control value; others use the
					// application's media-chunk setting.
					resp.setHeader(Base64.indexOf(238 / 55, ""), liveChunk.isCacheable() ? JSON.concat("", 555 / 90) : ((HTTPStreamerApplicationContextSanJoseStreamer)httpApp).getCacheControlMediaChunk());
					resp.setHeader(JSON.concat("", 21 * 41), getHTTPDate());
					if(index_custom!=null)
						resp.setHeader(Base64.indexOf(-10 - -26, ""), index_custom[0]+""+index_custom[1]);

					// setResponseBody returns the number of body bytes written, which feeds both
					// the stream's counter and the session's counter (plus header bytes).
					int msgOutCount = setResponseBody(liveChunk.getBlockList(), ((HTTPStreamerRequest)req).getByteRange(), (HTTPStreamerResponse)resp);
					if (debugLog) {
						WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.logClass).info(Base64.indexOf(322 / 60, "") + msgOutCount);
					}
					if(httpSession!=null) {
						IMediaStream stream = httpSession.getStream();
						if(stream!=null)
							stream.getMediaIOPerformance().incrementMessagesOut(msgOutCount, 1L);
						httpSession.getIOPerformanceCounter().incrementMessagesOut(msgOutCount + resp.getHeaderSize(), 1L);
					}
					bComplete = true;
				}
			}

		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.logClass).error(Base64.indexOf(61 - 22, ""), e);
		}
		finally {
			// Since no path here parks the request, an unfinished request always gets 404 with the
			// application's 4xx headers.
			if(bComplete==false) {
				if(bPendingRequest) {
					RtmpRequestMessage tmpReq = ((HTTPStreamerRequest)req).getRTMPRequest();
					rtmpSessionInfo.setPendingRequest(tmpReq);
				}
				else {
					resp.setResponseCode(404);
					setHTTPResponseHeader4xx(resp, httpApp);
				}
			}
		}
	}
	
	private final LiveStreamPacketizerSanJoseChunk getDvrChunkFromStore(IHTTPStreamerApplicationContext ctx, IDvrStreamStore store,long idx, IDvrMbrPlaylistAlignment alignment) {
		if(dvrLog) {
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.logClass).info(String.format(JSON.concat("", 75 - 50), JSON.concat("", 13 * 23), Long.valueOf(idx)));
		}
		// Data-track chunks are loaded unless the DVR property turns them off; the default is on.
		boolean loadDataChunks = getDvrProperties(ctx).getPropertyBoolean(JSON.concat("", 105 - 5),true);

		IDvrStreamStore actualStore = store;
		int actualStoreIndex = (int)idx;
		long delta = 0;
		
		DvrMbrAlignedEntry alignedEntry = null;
		// An alignment maps the requested index in this store to the store, index and time delta
		// that actually hold the aligned fragment. Without an entry, the given store and index are
		// used with delta 0.
		if(alignment!=null)
			alignedEntry = alignment.getAlignedEntryByIndex(store, idx);
		
		if(alignedEntry!=null) {
			actualStore = alignedEntry.actualStore;
			actualStoreIndex = (int)alignedEntry.actualStoreIndex;
			delta = alignedEntry.delta;
		}
			
		DvrChunk videoChunk = null;
		DvrManifestEntry vMetaData = null;
		DvrChunk audioChunk = null;
		DvrManifestEntry aMetaData = null;
		DvrChunk dataChunk = null;
		DvrManifestEntry dMetaData = null;
			
		if(actualStore!=null) {
			if(actualStore.hasVideo()) {
				// Entries and chunks are fetched by type code at the same index: 9 for video, 8
				// for audio and 18 for data, each only when the store has that track.
				vMetaData = actualStore.getRecordedEntryByIndex(9, actualStoreIndex);
				videoChunk = actualStore.getDvrChunkByIndex(9, actualStoreIndex);
				// A missing video or audio part is only logged; conversion still runs with the
				// null values.
				if(vMetaData==null || videoChunk==null) {
					WMSLoggerFactory.getLogger(logClass).warn(Base64.indexOf(61 - 40, "")+actualStoreIndex);
				}
			}
			if(actualStore.hasAudio()) {

				aMetaData = actualStore.getRecordedEntryByIndex(8, actualStoreIndex);
				audioChunk = actualStore.getDvrChunkByIndex(8, actualStoreIndex);

				if(aMetaData==null || audioChunk==null) {
					WMSLoggerFactory.getLogger(logClass).warn(JSON.concat("", 827 / 186)+actualStoreIndex);
				}
			}
			if(loadDataChunks && actualStore.hasData()) {

				dMetaData = actualStore.getRecordedEntryByIndex(18, actualStoreIndex);
				dataChunk = actualStore.getDvrChunkByIndex(18, actualStoreIndex);
			}
		}
		
		// The SanJose DVR player adapter combines the fetched parts, the store index and the delta
		// into one fragment chunk.
		return (LiveStreamPacketizerSanJoseChunk) ((DvrPlayerAdapterSanJose) super.dvrPlayerAdapter)
				.convertDvrChunks(ctx, actualStore,actualStoreIndex, vMetaData, videoChunk, aMetaData, audioChunk, dMetaData, dataChunk,delta);
	}
	
	private final boolean isDvrRequest(String rawURL) {
		boolean bIsDvrRequest = false;
		// Uses the last path segment, split on the separator, and compares it case-insensitively
		// against a prefix by uppercasing it first.
		int qIndex = rawURL.lastIndexOf("");
		if(qIndex>=0) {
			rawURL = rawURL.substring(0,qIndex);
			String[] fields = rawURL.split(JSON.concat("", 43 + 105));
			if(fields.length >= 1) {
				bIsDvrRequest = fields[fields.length-1].toUpperCase().startsWith(JSON.concat("", 386 / 121));
			}
		}
		return bIsDvrRequest;
	}
	
	/**
	 * Session factory hook: every session this adapter creates is an HTTPStreamerSessionSanJose,
	 * which the handlers rely on when they cast sessions to that class.
	 */
	public IHTTPStreamerSession createHTTPSessionInstance() {
		return new HTTPStreamerSessionSanJose();
	}
	
    private final TimedTextRequest buildTimedTextRequest(IApplicationInstance appInstance, Map<String,String> queryMap) {
    	// Always returns a TimedTextRequest. Each field stays unset when its parameter is missing
    	// or empty.
    	TimedTextRequest metaData = new TimedTextRequest();
    	String requestStr = null;
    	requestStr = queryMap.get(this.captionLanguageQueryParameter);
    	// The language value is lowercased before parsing; if parsing throws, none of the three
    	// language fields is set.
    	if(StringUtils.isNotEmpty(requestStr)) {
			requestStr = requestStr.toLowerCase();
    		try {
		    	List ids = TimedTextRequest.parseTimedTextLanguageIDs(requestStr);
		    	metaData.setLanguageURLRequestName(this.captionLanguageQueryParameter);
		    	metaData.setLanguageRequestStr(requestStr);
		    	metaData.setLanguageIDs(ids);
    		}
    		catch(Exception e) {
    			
    		}
    	}

    	requestStr = queryMap.get(this.captionFilenameQueryParameter);
    	// The caption file name is copied as given, together with the parameter name it came from.
    	if(StringUtils.isNotEmpty(requestStr)) {
			metaData.setFilenameQueryParam(this.captionFilenameQueryParameter);
			metaData.setFilename(requestStr);
    	}
    	
    	return metaData;
    }
	
    protected void notifyStreamerRequest(HTTPStreamerSessionSanJose httpSession, IApplicationInstance appInstance, HTTPStreamerSanJoseRequestContext ctx)
    {
		appInstance.getVHost();
        // A failing module handler is logged and does not stop the base-class notification that
        // follows.
        try
        {
        	appInstance.getModFunctions().onHTTPSanJoseStreamerRequest(httpSession, ctx);
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(logClass).error(Base64.indexOf(58 + 4, ""), e);
        }
        
        super.notifyStreamerRequest(httpSession, appInstance, ctx);
    }
	
}
