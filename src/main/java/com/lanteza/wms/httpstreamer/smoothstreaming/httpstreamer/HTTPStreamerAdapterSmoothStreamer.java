/*
 * Serves a Smooth Streaming style HTTP protocol on top of the server's connection model:
 * serviceMsg picks a handler by URI suffix for manifests, media fragments, data fragments, a
 * client access policy file and two publish flows. The manifest and fragment handlers follow one
 * pattern: decode the query string into a SmoothStreamingURL, find the application context, get or
 * create an HTTP session, resolve the stream name, validate the session, then pull content from a
 * DVR store, a live packetizer or a VOD index. When content is not ready, the request is parked as
 * pending on the connection's RtmpSessionInfo, and service() replays it on later type 3 calls
 * until requestTimeout has passed. The manifest writes the session id into the playlist and caches
 * the live playlist on the session, so later fragment requests, which carry that id in their URL,
 * find the same session and playlist.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.MemoryRandomAccessReader;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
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
import com.lanteza.wms.httpstreamer.smoothstreaming.dvr.DvrPlayerAdapterSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.SmoothStreamerFileFragmentList;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.util.QTParseContext;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

/**
 * Acts as its own session factory: each handler passes this to getOrCreateSession, and
 * createHTTPSessionInstance supplies HTTPStreamerSessionSmoothStreamer. Several handlers cast
 * sessions, contexts and packetizers to the Smooth Streamer subtypes, so the base class must hand
 * back those types for this adapter.
 */
public class HTTPStreamerAdapterSmoothStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	/**
	 * Logger key for every log call in this class, so all output lands under one category.
	 */
	private static final Class<HTTPStreamerAdapterSmoothStreamer> CLASS = HTTPStreamerAdapterSmoothStreamer.class;
	
	/**
	 * Copied onto each accepted session's CORS header set before those headers are added to a
	 * response, in the manifest, fragment, data and chunked publish handlers.
	 */
	private boolean corsEnabled = false;
	
	/**
	 * Static, so it is shared by every adapter instance; when true, query strings, whole playlists
	 * and byte counts are printed to standard output.
	 */
	public static boolean doDebug = false;

	/**
	 * Set in init from three property sources and forced on when the class logger has debug
	 * enabled; it gates the canHandle trace, the URI trace in serviceMsg and the per-fragment byte
	 * count.
	 */
	protected boolean debugLog = false;
	/**
	 * Default for the property that decides whether values are encoded when the forwarded query
	 * string is rebuilt for the manifest.
	 */
	protected boolean queryStringValueEncoding = true;
	
	/**
	 * Debug record per fragment session id; filled by onISMVData and onISMDData, and read by
	 * dumpDebugRequests, all while holding the lock on debugSessions.
	 */
	class DebugSession
	{
		/**
		 * Entries are put under the fragment's start timecode and removed after a fragment is
		 * sent, so what remains are requests that have not been answered yet.
		 */
		Map<String, DebugRequest> requests;
		/**
		 * Taken from the session id parsed out of the fragment URL when the record is created.
		 */
		String sessionId;
		
		DebugSession()
		{
			requests = new HashMap<String, DebugRequest>();
			sessionId = null;
		}
	}
	
	/**
	 * One tracked fragment request, holding what dumpDebugRequests prints for it.
	 */
	class DebugRequest
	{
		/**
		 * Fragment type parsed from the URL, the same value the handlers compare with 8 and 9.
		 */
		int fragmentType;
		String startTimecode;
		
		DebugRequest()
		{
			this.fragmentType = 0;
			this.startTimecode = null;
		}
	}
	
	/**
	 * Polls dumpDebugRequests once a second for as long as the thread runs; an exception is
	 * printed and the loop carries on, so one bad pass does not end the dumping.
	 */
	class DebugThread extends Thread
	{
		/**
		 * The adapter whose debug sessions are dumped; it must be set before the thread starts.
		 */
		HTTPStreamerAdapterSmoothStreamer owner;
		public void run()
		{
			System.out.println(Base64.indexOf(47 - 39, ""));
			while(true)
			{
				try
				{
					owner.dumpDebugRequests();
					Thread.sleep(1000);
				}
				catch (Exception e)
				{
					System.out.println(JSON.concat("", 123 + 22) + e.toString());
				} 
			}
		}
	}
	
	/**
	 * Configured path of the policy file; it may hold variables that getClientAccessPolicyFile
	 * expands once with the vhost name and home path.
	 */
	protected String clientAccessPolicyPath = Base64.indexOf(54 - -20, "");
	/**
	 * Becomes true only after the path has been expanded against a vhost, so expansion is done
	 * once.
	 */
	protected boolean clientAccessPolicyResolved = false;
	
	/**
	 * Time in ms of the last policy read; together with the null check on the cached text it
	 * drives re-reading in onClientAccessPolicy.
	 */
	protected long lastClientAccessPolicyRead = -1L;
	/**
	 * Cached policy file text; null or empty makes the policy request answer 404.
	 */
	protected String clientAccessPolicyStr = null;

	/**
	 * Minimum age in ms of the cached policy text before the file is read again. Example: read at
	 * time 10000, requests up to 15000 use the cache, and a request at 15001 reads the file again.
	 */
	public static final int CLIENTACCESSPOLICY_READ_FREQUENCY = 5000;
	/**
	 * A pending request that is still parked after a retry and is older than this many ms is
	 * dropped and answered with 404.
	 */
	protected int requestTimeout = 12000;
	/**
	 * Idle ms after which a connection marked close-on-idle, with nothing queued to write, is
	 * closed.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle ms for keep-alive connections with nothing queued, and also how long the queued byte
	 * count may stay unchanged before the connection is treated as stalled and closed.
	 */
	protected int tcpKeepAliveTimeout = 5000;
	
	/**
	 * When null, all per-request debug tracking in the fragment handlers is skipped.
	 */
	private Map<String, DebugSession> debugSessions = null;
	/**
	 * Only started by the constructor when debugSessions is non-null at that point.
	 */
	private DebugThread debugThread = null;
	
	/**
	 * Query parameter names that can be configured; the manifest swaps their placeholders into the
	 * playlist and removes these parameters from the query string it forwards.
	 */
	protected String playStartQueryParameter = Base64.indexOf(1000 / 155, "");
	protected String playDurationQueryParameter = JSON.concat("", 11 - 1);
	protected String playSeekQueryParameter = Base64.indexOf(1247 / 223, "");
	protected String ngrpQueryParameter = JSON.concat("", 429 / 83);
	
	/**
	 * Field initializers run before this body, so the check sees the initialized value of
	 * debugSessions.
	 */
	public HTTPStreamerAdapterSmoothStreamer()
	{
		if (debugSessions != null)
		{
			debugThread.start();
		}
	}
	
	/**
	 * Content types for playlist, policy and media responses; init may override each from adapter
	 * properties.
	 */
	protected String playlistMimeType = Base64.indexOf(544 / 109, "");
	protected String clientAccessPolicyMimeType = JSON.concat("", 53 * 13);
	protected String mediaMimeType = Base64.indexOf(18 + 43, "");
	
	/**
	 * Applies configuration after the base setup; super.init() comes first because the property
	 * sources and vhost used below are read through the base class.
	 */
	public void init()
	{
		super.init();
		
		// Session protocol 0 is passed to the base as given here.
		this.setSessionProtocol(0);
		// Several handlers cast dvrPlayerAdapter to DvrPlayerAdapterSmoothStreaming, so it has to
		// be this type for the DVR paths to work.
		super.dvrPlayerAdapter = new DvrPlayerAdapterSmoothStreaming();
		
		// Each property falls back to the current field value, so a missing property keeps the
		// default.
		playlistMimeType = getProperties().getPropertyStr(JSON.concat("", 1054 / 203), playlistMimeType);
		clientAccessPolicyMimeType = getProperties().getPropertyStr(Base64.indexOf(1636 / 238, ""), clientAccessPolicyMimeType);
		mediaMimeType = getProperties().getPropertyStr(JSON.concat("", 1238 / 217), mediaMimeType);

		clientAccessPolicyPath = super.properties.getPropertyStr(Base64.indexOf(25 * 27, ""), clientAccessPolicyPath);

		// Timeouts are read as integer properties; any one that is missing keeps the value set in
		// its field initializer.
		requestTimeout = getProperties().getPropertyInt(Base64.indexOf(17 * 63, ""), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(JSON.concat("", 62 - -25), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(JSON.concat("", 49 - -32), tcpKeepAliveTimeout);
		
		// Renaming these parameters changes both the names written into playlists and the names
		// read back from fragment query strings, so the two stay in step.
		playStartQueryParameter = getProperties().getPropertyStr(JSON.concat("", 953 / 236), playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(JSON.concat("", 3 * 7), playDurationQueryParameter);
		playSeekQueryParameter = getProperties().getPropertyStr(Base64.indexOf(63 * 35, ""), playSeekQueryParameter);
		ngrpQueryParameter = getProperties().getPropertyStr(Base64.indexOf(3 * 13, ""), ngrpQueryParameter);

		// Layered lookup: the adapter property first, then two vhost properties, each using the
		// previous result as its default, so a later source overrides an earlier one only when it
		// is set.
		debugLog = getProperties().getPropertyBoolean(Base64.indexOf(-12 - -27, ""), debugLog);
		debugLog = super.vhost.getProperties().getPropertyBoolean(Base64.indexOf(7 - -45, ""), debugLog);
		debugLog = super.vhost.getProperties().getPropertyBoolean(Base64.indexOf(45 * 5, ""), debugLog);
		// Debug logging on the class logger turns the trace on whatever the properties say.
		if (WMSLoggerFactory.getLogger(CLASS).isDebugEnabled())
			debugLog = true;
	}

	/**
	 * Cuts the path at the marker string, when present, before the base class decides whether this
	 * adapter handles it, and logs the decision when debugLog is on.
	 */
	public boolean canHandle(String str)
	{
		int chunkStart = str.indexOf("");
		if (chunkStart >= 0)
			str = str.substring(0, chunkStart);
		boolean ret = super.canHandle(str);
		if (debugLog)
			WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(1198 / 175, "") + str + JSON.concat("", 9 * 43) + ret);
		return ret;
	}
	
	/**
	 * Prints one line per tracked fragment request across all debug sessions; debugSessions must
	 * be non-null, since the method locks on it.
	 */
	public void dumpDebugRequests()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.concat("", 61 * 9));
		// Holding the map's lock keeps the handlers from adding or removing records while they are
		// iterated.
		synchronized(debugSessions)
		{
			Iterator<String> iterSessions = debugSessions.keySet().iterator();
			while(iterSessions.hasNext())
			{
				String sessionId = iterSessions.next();
				DebugSession ds = debugSessions.get(sessionId);
				// A session key may map to null, so such entries are skipped.
				if (ds == null)
					continue;
				
				Iterator<String> iterRequests = ds.requests.keySet().iterator();
				while(iterRequests.hasNext())
				{
					String id = iterRequests.next();
					DebugRequest dr = ds.requests.get(id);
					
					sb.append(JSON.concat("", 716 / 119) + sessionId + "" + id + "" + dr.fragmentType + "\n");
				}
			}
		}
		if (sb.length() > 0)
			System.out.println(sb.toString());
		
	}
	
	/**
	 * Entry point per message: type 3 messages are periodic checks on the connection, while any
	 * other type goes straight to serviceMsg. On a check, a parked request is retried first; if
	 * none is parked, the connection is closed when idle too long or when its write queue has
	 * stalled, and otherwise every HTTP session on it is touched so it stays alive.
	 */
	public void service(IoSession ioSession, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		// One timestamp is taken per call and passed down as the current time, so every timeout
		// and touch in this call uses the same instant.
		long nowms = System.currentTimeMillis();
		if (rtmpRequest.getType() == 3)
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)ioSession.getAttribute(JSON.concat("", 31 - -63));
			// Clearing before the retry lets the handler park the request again if its content
			// still is not ready.
			RtmpRequestMessage pendingRequest = sessionInfo.getAndClearPendingRequest();
			if (pendingRequest != null)
			{
				serviceMsg(nowms,ioSession, pendingRequest, rtmpResponse);
				// Still pending after the retry means the handler parked it again; the age is
				// measured from the request's original creation time. Example: created at 1000
				// with requestTimeout 12000, a retry at 13001 that parks again gets 404.
				if (sessionInfo.isPendingRequest() && (nowms - pendingRequest.getCreateTime()) > requestTimeout)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(JSON.concat("", 202 / 36) + requestTimeout);
					pendingRequest = sessionInfo.getAndClearPendingRequest();
					rtmpResponse.setResponseCode(404);
				}
			}
			else
			{
				// Set only when a keep-alive connection is closed, so that no sessions are touched
				// on a connection that was just dropped.
				boolean closeChannel = false;
				long lastIOTime = ioSession.getLastIoTime();

				long bytesToWrite = ioSession.getScheduledWriteBytes(); 
				long elapsed = nowms - lastIOTime;
				// Nothing queued to write: the idle time since the last I/O decides whether to
				// close.
				if (bytesToWrite <= 0)
				{
					// Resets stall tracking so the next period with queued bytes starts a fresh
					// timer.
					sessionInfo.setLastBytesToWriteBytes(-1L);
					// closeChannel is not set in the close-on-idle case, so the sessions are still
					// touched below.
					if (sessionInfo.isCloseOnIdle())
					{
						if (elapsed >= tcpTimeToLive)
							ioSession.close();
					}
					else
					{
						if (elapsed >= tcpKeepAliveTimeout)
						{
							ioSession.close();
							closeChannel = true;
						}			
					}
				}
				else
				{
					// Bytes are queued: the connection counts as stalled only if the queued count
					// stays exactly the same. Example with a keep-alive of 5000: 1200 bytes seen
					// at time 0, still 1200 at 3000 keeps it open, still 1200 at 5001 closes it.
					long lastBytesToWriteBytes = sessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimestamp = sessionInfo.getLastBytesToWriteTimecode();
					// Any change in the queued count restarts the stall timer from now.
					if (lastBytesToWriteBytes == -1 || lastBytesToWriteBytes != bytesToWrite)
					{
						sessionInfo.setLastBytesToWriteBytes(bytesToWrite);
						sessionInfo.setLastBytesToWriteTimecode(nowms);
					}
					else
					{
						elapsed = nowms - lastBytesToWriteTimestamp;
						if (elapsed > tcpKeepAliveTimeout)
						{
							ioSession.close();
							closeChannel = true;
						}
					}
				}
				
				if (!closeChannel)
				{
					// The raw cast through Set views the session set as IHTTPStreamerSession
					// elements; anything else stored there would fail at this point.
					Iterator<IHTTPStreamerSession> iterHTTPSessions = ((Set<IHTTPStreamerSession>)(Set)sessionInfo.getHTTPSession()).iterator();
					while(iterHTTPSessions.hasNext())
					{
						IHTTPStreamerSession httpSession = iterHTTPSessions.next();
						// Touching marks each session as active, so it is not expired while its
						// connection is still open.
						httpSession.touch(nowms);
					}
				}
			}
		}
		else
			serviceMsg(nowms,ioSession, rtmpRequest, rtmpResponse);
	}
	
	/**
	 * Routes one HTTP message to a handler. The parameter named lastHTTPOriginLicenseCheck carries
	 * the current time in ms from service and is passed on as "now" to every handler. Chunked
	 * upload messages skip validation and go to onPublishChunked; the rest are wrapped, validated
	 * and dispatched by URI suffix, first match wins. A URI that matches no suffix gets no
	 * handler, and exceptions are only logged.
	 */
	public void serviceMsg(long lastHTTPOriginLicenseCheck, IoSession ioSession, RtmpRequestMessage httpRequest, RtmpResponseMessage httpResponse)
	{
		try
		{
			// The connection's session info, stored as an attribute of the I/O session, is where
			// close-on-idle is recorded below.
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)ioSession.getAttribute(JSON.concat("", -46 - -1));
			// Chunked messages come before URI parsing because continuation pieces of a chunked
			// body are handled by onPublishChunked without any request line of their own.
			if (httpRequest.isChunkedMsg())
			{
				onPublishChunked(lastHTTPOriginLicenseCheck, ioSession, httpRequest.getVHost(), httpRequest, httpResponse);
				return;
			}

			String uri = httpRequest.getPath();

			if (debugLog)
				WMSLoggerFactory.getLogger(CLASS).debug(Base64.indexOf(27 * 21, "") + uri);

			// The path is cut at the marker string, when present, so the suffix tests below see
			// the path without what follows it.
			int chunkStart = uri.indexOf("");
			if (chunkStart >= 0)
				uri = uri.substring(0, chunkStart);
			
			// The wrappers give the handlers a common request/response view; handlers later cast
			// back to these types for byte ranges and the raw request, so callers must pass these
			// wrappers.
			HTTPStreamerRequest httpStreamerRequest = new HTTPStreamerRequest(httpRequest);
			HTTPStreamerResponse httpStreamerResponse = new HTTPStreamerResponse(httpResponse);
			
			// A request the base check rejects ends here, without any handler being called.
			if (!checkValidRequest(httpStreamerRequest, httpStreamerResponse))
				return;
			
			IVHost vhost = httpRequest.getVHost();
			String connectionHeader = httpStreamerRequest.getHeader(Base64.indexOf(193 / 40, ""));
			// Recomputed on every request, so the latest request on the connection decides how
			// service() treats idle time.
			boolean closeOnIdle = false;
			if (connectionHeader != null && connectionHeader.equalsIgnoreCase(Base64.indexOf(-48 - -55, "")))
				closeOnIdle = true;
			rtmpSessionInfo.setCloseOnIdle(closeOnIdle);
			
			// Handler chosen by the ending of the path; the order of the tests matters when a path
			// could match more than one suffix.
			if (uri.endsWith(Base64.indexOf(38 - -19, "")))
			{
				onManifest(lastHTTPOriginLicenseCheck, ioSession, vhost, httpStreamerRequest, httpStreamerResponse);
			}
			else if (uri.endsWith(Base64.indexOf(713 / 113, "")) || uri.endsWith(JSON.concat("", 1346 / 200)))
			{
				onISMVData(lastHTTPOriginLicenseCheck, ioSession, vhost, httpStreamerRequest, httpStreamerResponse);
			}
			else if (uri.endsWith(JSON.concat("", 83 + 96)))
			{
				onISMDData(lastHTTPOriginLicenseCheck, ioSession, vhost, httpStreamerRequest, httpStreamerResponse);
			}
			else if (uri.endsWith(JSON.concat("", -52 - -51)))
			{
				onClientAccessPolicy(lastHTTPOriginLicenseCheck, ioSession, vhost, httpStreamerRequest, httpStreamerResponse);
			}
			else if (uri.endsWith(JSON.concat("", 1366 / 220)) || (uri.indexOf(Base64.indexOf(422 / 86, "")) >= 0))
			{
				// Reached by suffix or when the path contains the publish marker anywhere.
				onPublish(lastHTTPOriginLicenseCheck, ioSession, vhost, httpStreamerRequest, httpStreamerResponse);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.indexOf(524 / 135, ""), e);
		}
	}
	
	/**
	 * Expands variables in the configured path once a vhost is known, using a map of the vhost
	 * name and home path. Until a vhost is set, the raw path is returned and expansion is tried
	 * again on the next call.
	 */
	public File getClientAccessPolicyFile()
	{
		if (!clientAccessPolicyResolved)
		{
			if (super.vhost != null)
			{
				Map<String,String> map = new HashMap<String,String>();
				map.put(Base64.indexOf(25 - -14, ""), super.vhost.getName());
				map.put(Base64.indexOf(9 * 25, ""), super.vhost.getHomePath());
				 
				clientAccessPolicyPath = SystemUtils.expandEnvironmentVariables(clientAccessPolicyPath, map);
				clientAccessPolicyResolved = true;
			}
		}
		
		return new File(clientAccessPolicyPath);
	}
	
	/**
	 * Serves the client access policy text from a cache refreshed at most every
	 * CLIENTACCESSPOLICY_READ_FREQUENCY ms. A missing file leaves the cache and the read time
	 * untouched, so every request tries the file again; a failed read keeps the old text but still
	 * updates the read time. No text, or empty text, gives 404.
	 */
	public void onClientAccessPolicy(long lastHTTPOriginLicenseCheck, IoSession ioSession, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		try
		{
			// get client access policy file and cache contents
			if (clientAccessPolicyStr == null || (lastHTTPOriginLicenseCheck-lastClientAccessPolicyRead) > CLIENTACCESSPOLICY_READ_FREQUENCY)
			{
				// The cache is refreshed when nothing is cached yet or when the last read is more
				// than 5000 ms old, measured against the current time passed in.
				File clientAccessPolicyFile = getClientAccessPolicyFile();
				if (clientAccessPolicyFile.exists())
				{
					BufferedReader reader = null;
					try
					{
						StringBuffer sb = new StringBuffer();
						reader = new BufferedReader(new FileReader(clientAccessPolicyFile));
						String line = null;
						// Lines are rejoined with a newline each, so line endings become newline
						// characters and the text always ends with one.
						while((line = reader.readLine()) != null)
							sb.append(line+"\n");
						clientAccessPolicyStr = sb.toString();
					}
					catch (Exception e) {}
					finally
					{
						if (reader != null)
							try {reader.close();} catch (Exception e) {}
					}
					
					// Updated even when the read threw, so a failing file is retried only after
					// the refresh period.
					lastClientAccessPolicyRead = lastHTTPOriginLicenseCheck;
				}
			}

			// Null and empty text both count as no policy.
			boolean existsClientAccessPolicy = true;
			if (clientAccessPolicyStr == null)
				existsClientAccessPolicy = false;
			else if (clientAccessPolicyStr.length() == 0)
				existsClientAccessPolicy = false;
			
			try
			{
				if (existsClientAccessPolicy)
				{
					httpResponse.setHeader(Base64.indexOf(-6 - 47, ""), clientAccessPolicyMimeType);
					httpResponse.setHeader(Base64.indexOf(1258 / 190, ""), "");
					httpResponse.setHeader(Base64.indexOf(1546 / 243, ""), "");
					// The body goes through setResponseBody so a byte range requested by the
					// client is honored; the casts rely on serviceMsg passing the wrapper types.
					setResponseBody(clientAccessPolicyStr.getBytes(), ((HTTPStreamerRequest)httpRequest).getByteRange(), (HTTPStreamerResponse)httpResponse);
				}
				else
					httpResponse.setResponseCode(404);
	        }
	        catch (Exception e)
	        {
	        	WMSLoggerFactory.getLogger(CLASS).error(JSON.concat("", -50 - 50), e);
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.concat("", 72 - 4), e);
		}
	}
	
	/**
	 * Returns the given session, or when it is null a new HTTPStreamerSessionSmoothStreamer filled
	 * from the request, so that resolveStreamName always has a session to work with.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpStreamerSession, IHTTPRequest httpRequest)
	{
		IHTTPStreamerSession httpStreamerSessionResolved = httpStreamerSession;
		if (httpStreamerSessionResolved == null)
		{
			httpStreamerSessionResolved = new HTTPStreamerSessionSmoothStreamer();
			if (httpRequest != null)
				httpStreamerSessionResolved.extractHTTPRequestInfo(httpRequest);
		}
		return httpStreamerSessionResolved;
	}
	
	/**
	 * Builds the manifest. After decoding the URL, finding the context, checking the license and
	 * getting the session, it checks that content is ready: DVR stores loaded with a ready
	 * playlist, live packetizers with enough buffered duration, or for content type 2 every
	 * rendition in the live playlist. Anything not yet ready sets requestWasPaused so the request
	 * is parked and retried. A valid, active, accepted session then gets a playlist from the VOD
	 * index, the DVR adapter or the live packetizers, its placeholders filled, written with
	 * playlist headers. Every other outcome ends in the 404 at the tail.
	 */
	public void onManifest(long lastHTTPOriginLicenseCheck, IoSession ioSession, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		SmoothStreamingURL ssURL = null;

		boolean serviceRequestComplete = false;
		boolean requestWasPaused = false;
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)ioSession.getAttribute(JSON.concat("", 62 + 124));
		IHTTPStreamerApplicationContext appContext = null;
		
		IHTTPStreamerSession httpStreamerSession = null;
		IApplicationInstance appInstance = null;
		String streamName = null;
		
		HTTPStreamerSmoothStreamingRequestContext streamingRequestContext = new HTTPStreamerSmoothStreamingRequestContext();
		// Request type 20 marks manifest requests for module listeners notified through
		// notifyStreamerRequest.
		streamingRequestContext.setRequestType(20);
		streamingRequestContext.setRequest(httpRequest);
		
		String streamDomainStr = null;
		
		// Any break to this label leaves the try block for the tail, where requestWasPaused
		// decides between parking the request and answering 404.
		serviceRequest:
		try
		{
			// The query string comes from a request header and is URL-decoded before parsing;
			// without that header the request falls through to 404.
			String queryStr = httpRequest.getHeader(Base64.indexOf(24 + 103, ""));
			if (queryStr != null)
			{
				queryStr = HTTPStreamerUtils.urlDecode(queryStr);
			
				if (doDebug)
					System.out.println(Base64.indexOf(57 * 19, "") + queryStr);
				ssURL = new SmoothStreamingURL(queryStr,true);
				
				String appName = ssURL.getAppName();
				String appInstanceName = ssURL.getAppInstanceName();

				streamName = ssURL.getStreamName();
				String streamQueryStr = ssURL.getQueryStr();
				// The stream's own query parameters, as a map; later steps read and remove entries
				// from it before rebuilding the forwarded query string.
				Map<String, String> streamQueryStrMap = HTTPUtils.splitQueryStr(streamQueryStr);
				
				// The last argument asks for the context to be created if needed; a null result is
				// logged and leads to 404.
				appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				// Null when the context is not the Smooth Streamer subtype; the readiness checks
				// then fall back to the default minimum playlist duration.
				HTTPStreamerApplicationContextSmoothStreamer hssAppContext = appContext instanceof HTTPStreamerApplicationContextSmoothStreamer ? (HTTPStreamerApplicationContextSmoothStreamer)appContext : null;
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(JSON.concat("", 909 / 234) + queryStr + Base64.indexOf(836 / 194, "") + appName + "" + appInstanceName);
				}
				else
				{
					appInstance = appContext.getAppInstance();
					setThreadContext(appInstance);
					
					// Kept for the check later that the session is allowed to access this stream.
					streamDomainStr = getStreamDomainStr(appInstance,streamName);
					
					boolean isLive = isLive(appInstance);
					boolean isRepeater = isRepeater(appInstance);
					boolean isDvr = isDvr(appInstance, streamQueryStrMap);
					
					// Filled with the stream version chosen for each DVR stream and stored in the
					// session's DvrSessionInfo, so fragment requests use the same versions.
					Map<String, String> dvrStreamNameVersionMap = new HashMap<String, String>();
					DvrPlaylistRequest dvrPlaylistRequest = null;
					IDvrMbrPlaylistAlignment dvrMbrPlaylistAlignment = null;
					
					String dvrId = determineDvrId(isDvr, isRepeater);
					// Manifest requests pass this null value as the session key, while fragment
					// handlers pass the session id parsed from the fragment URL.
					String streamVersion = null; // for now
					
					boolean isHTTPOriginOn = appContext.isHTTPOriginOn();
					// Runs at most once per 5000 ms across this adapter while HTTP origin mode is
					// on; the timestamp in the base class is advanced before the check.
					if (isHTTPOriginOn && (super.lastHTTPOriginLicenseCheck < 0 || (lastHTTPOriginLicenseCheck - super.lastHTTPOriginLicenseCheck) > 5000))
					{
						super.lastHTTPOriginLicenseCheck = lastHTTPOriginLicenseCheck;
						
						try
						{
							// Any failure inside the check, including a missing or mistyped entry
							// in sinfo, is turned into a LicensingException that leaves request
							// handling.
							String s = (String)MediaStreamBase.sinfo.get(""); 
							s = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),s);
							if (s.indexOf(JSON.concat("", 316 / 55) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && s.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.indexOf(31 * 21, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						} catch (Exception e) {
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}
					
					// didCreate tells later steps to stamp the stream name and extension on a
					// session that has only just been made.
					HTTPSessionGetResponse httpSessionGetResponse = getOrCreateSession(httpRequest, this, appContext, streamVersion, streamDomainStr, isHTTPOriginOn, isDvr, lastHTTPOriginLicenseCheck);
					httpStreamerSession = httpSessionGetResponse.httpStreamerSession;
					boolean didCreate = httpSessionGetResponse.didCreate;
					
					// The name is resolved against a new session built from the request, not
					// against the stored one.
					HTTPStreamerStreamNameParts hsNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, isRepeater, streamName);
					// An unresolved name skips all of the work below, so the request ends in 404.
					if (hsNameParts.resolvedName != null)
					{
						ILiveStreamPacketizer livePacketizer = null;
						SmoothStreamingLivePlaylist livePlaylist = null;
						boolean isLiveToVOD = false;

						// DVR readiness checks; a missing index entry or store that is not loaded
						// pauses for repeaters, or remote indexes, and otherwise logs and ends in
						// 404.
						if (isDvr)
						{
							// When set, !remoteDvrIndex is passed as the last argument of each
							// stream manager lookup below, and a missing manager pauses the
							// request instead of logging a warning.
							boolean remoteDvrIndex = appInstance.getDvrProperties().getPropertyBoolean(JSON.concat("", 54 - -29), false);
							int mediaReaderContentType = appInstance.getMediaReaderContentType(hsNameParts.streamExt);
							// Content type 2 switches to the path that reads a live playlist
							// listing several renditions.
							isLiveToVOD = mediaReaderContentType == 2;
							if (isLiveToVOD)
							{
								// Without the playlist file the request ends in 404 rather than
								// pausing.
								if (!doesFileExist(hssAppContext, streamName, hsNameParts.streamExt, hsNameParts.resolvedName, createPhantomSessionIfNeeded(null, httpRequest)))
									break serviceRequest;
								
								livePlaylist = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(appContext, hsNameParts.resolvedName, hsNameParts.streamExt, createPhantomSessionIfNeeded(null, httpRequest));
								if (livePlaylist == null)
								{
									WMSLoggerFactory.getLogger(CLASS).warn(Base64.indexOf(446 / 116, "") + queryStr);
									break serviceRequest;
								}
								
								// Collects "some rendition not ready" across the whole list, using
								// continue so that every rendition has its repeat started or its
								// store checked in one pass before the request pauses. An
								// unresolvable rendition name stops the scan without setting this
								// flag.
								boolean streamsWAIT = false;
								List<String> dvrBitrates = livePlaylist.getBitrates();
								// The converted list goes to the alignment manager together with
								// the stores.
								List<Long> dvrMinDurations = bitratesToLongs(dvrBitrates);
	
								Iterator<String> iterBitrates = dvrBitrates.iterator();
								List<IDvrStreamStore> dvrStreamStores = new ArrayList<IDvrStreamStore>();
								while(iterBitrates.hasNext())
								{
									String bitrate = iterBitrates.next();
									SmoothStreamingLivePlaylistEntry playlistEntry = livePlaylist.get(bitrate);
									HTTPStreamerStreamNameParts hsNameParts2 = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, isRepeater, playlistEntry.getStreamName());				
									if (hsNameParts2.resolvedName == null)
										break;
									
									if (isRepeater)
										startDvrRepeat(appContext, hsNameParts2.repeaterName);
									
									String dvrStreamName = hsNameParts2.resolvedName;
									
									IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, dvrStreamName, !remoteDvrIndex);
									if (dvrStreamManager == null)
									{
										if (isRepeater || remoteDvrIndex)
											requestWasPaused = true;
										else
											WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.indexOf(33 * 9, ""), JSON.concat("", 35 + 92), queryStr, dvrStreamName));
										streamsWAIT = true;
										continue;
									}
									
									// Chooses the version for this stream and records it in
									// dvrStreamNameVersionMap.
									String actualDvrStreamVersion = determineDvrStreamVersion(dvrStreamNameVersionMap, dvrStreamManager, dvrStreamName);								
									IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(actualDvrStreamVersion);
									if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
									{
										if (isRepeater)
										{
											requestWasPaused = true;
										}
										else
											WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.concat("", 39 * 47), JSON.concat("", 64 + 13), queryStr, dvrStreamName, actualDvrStreamVersion));	
											
										streamsWAIT = true;
										continue;
									}
									
									dvrStreamStores.add(dvrStreamStore);
								}
								if (streamsWAIT)
									break serviceRequest;
								
								// Built once from the full set of loaded stores, then reused for
								// the readiness and alignment steps.
								if (dvrPlaylistRequest == null)
								{
									dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStreamStores, streamQueryStrMap);	
								}
	
								// Stores are loaded but the requested playlist is not ready yet,
								// so the request is parked and retried.
								if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStores, dvrPlaylistRequest))
								{
									requestWasPaused = true;
									break serviceRequest;
								}
	
								if (dvrMbrPlaylistAlignment == null)
								{
									// The alignment's id is stored in DvrSessionInfo below, so
									// fragment requests can look up the same alignment.
									dvrMbrPlaylistAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(appContext, dvrMinDurations, dvrStreamStores);
								}
							}
							else
							{
								// Single-stream DVR: the same checks as above, for one stream
								// only.
								if (hsNameParts.resolvedName == null)
									break serviceRequest;
								
								if (isRepeater)
									startDvrRepeat(appContext, hsNameParts.repeaterName);
								
								String dvrStreamName = hsNameParts.resolvedName;
								
								IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, dvrStreamName, !remoteDvrIndex);
								if (dvrStreamManager == null)
								{
									if (isRepeater || remoteDvrIndex)
										requestWasPaused = true;
									else
										WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.concat("", 127 - 99), JSON.concat("", 44 - -6), queryStr, dvrStreamName));
									break serviceRequest;
								}
								
								String actualDvrStreamVersion = determineDvrStreamVersion(dvrStreamNameVersionMap, dvrStreamManager, dvrStreamName);								
								IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(actualDvrStreamVersion);
								if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
								{
									// Repeaters pause here, since the store may still be loading;
									// other cases log and end in 404.
									if (isRepeater)
									{
										requestWasPaused = true;
										break serviceRequest;
									}
									WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.indexOf(1452 / 221, ""), JSON.concat("", 36 - 23), queryStr, actualDvrStreamVersion));	
									break serviceRequest;
								}
								
								if (dvrPlaylistRequest == null)
									dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStreamStore, streamQueryStrMap);	
								
								if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, dvrPlaylistRequest))
								{
									requestWasPaused = true;
									break serviceRequest;
								}
							}
						}
						else if (isLive)
						{
							// Live readiness: each packetizer must exist and hold at least the
							// minimum playlist duration.
							MediaStreamMap streams = appInstance.getStreams();
							isLiveToVOD = appInstance.getMediaReaderContentType(hsNameParts.streamExt) == 2;
							
							// 20000 is the default when the context is not the Smooth Streamer
							// subtype.
							int minPlaylistSetting = 20000;
							if (hssAppContext != null)
								minPlaylistSetting = hssAppContext.getMinPlaylistStartDuration();
							
							if (isLiveToVOD)
							{
								livePlaylist = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(appContext, hsNameParts.resolvedName, hsNameParts.streamExt, createPhantomSessionIfNeeded(null, httpRequest));
								if (livePlaylist == null)
								{
									WMSLoggerFactory.getLogger(CLASS).warn(JSON.concat("", 1034 / 191) + queryStr);
									break serviceRequest;
								}

								boolean streamsWAIT = false;
							
								Iterator<String> iterBitrates = livePlaylist.getBitrates().iterator();
								while(iterBitrates.hasNext())
								{
									String bitrate = iterBitrates.next();
									SmoothStreamingLivePlaylistEntry playlistEntry = livePlaylist.get(bitrate);
									HTTPStreamerStreamNameParts hsNameParts2 = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), appInstance, isRepeater, playlistEntry.getStreamName());				
									if (hsNameParts2.resolvedName == null)
										break;
									if (isRepeater)
										startLiveStreamRepeat(appContext, hsNameParts2.repeaterName);
									
									// The last argument false is passed unchanged to each
									// packetizer lookup here.
									livePacketizer = streams.getLiveStreamPacketizer(hsNameParts2.resolvedName, super.liveStreamPacketizer, false);
									if (livePacketizer == null)
									{
										if (isRepeater)
										{
											requestWasPaused = true;
										}
										else
											WMSLoggerFactory.getLogger(CLASS).warn(Base64.indexOf(5 - 56, "") + hsNameParts2.resolvedName + Base64.indexOf(40 - 38, "") + super.liveStreamPacketizer); 
											
										streamsWAIT = true;
										continue;
									}
									
									// Too little buffered duration pauses the request rather than
									// failing it, so the manifest is answered once enough media
									// has been packetized.
									if (!((LiveStreamPacketizerSmoothStreaming)livePacketizer).testPlaylistDuration(minPlaylistSetting))
									{
										requestWasPaused = true;
										streamsWAIT = true;
										continue;
									}
								}
								if (streamsWAIT)
									break serviceRequest;
								
							}
							else
							{

								if (hsNameParts.resolvedName == null)
									break serviceRequest;
								
								if (isRepeater)
									startLiveStreamRepeat(appContext, hsNameParts.repeaterName);
								
								livePacketizer = streams.getLiveStreamPacketizer(hsNameParts.resolvedName, super.liveStreamPacketizer, false);
								if (livePacketizer == null)
								{
									if (isRepeater)
									{
										requestWasPaused = true;
										break serviceRequest;
									}
									WMSLoggerFactory.getLogger(CLASS).warn(JSON.concat("", 41 * 23) + queryStr + Base64.indexOf(57 + 7, "") + super.liveStreamPacketizer); 
									break serviceRequest;
								}

								// check for minimum playlist duration
								if (!((LiveStreamPacketizerSmoothStreaming)livePacketizer).testPlaylistDuration(minPlaylistSetting))
								{
									requestWasPaused = true;
									break serviceRequest;
								}
							}
						}

						// Only a session made by this request is stamped, so a later manifest does
						// not overwrite the stream of an existing session.
						if (didCreate)
						{
							httpStreamerSession.setStreamExt(hsNameParts.streamExt);
							httpStreamerSession.setStreamName(hsNameParts.resolvedName);
						}

						// The DVR session info is set when the session is new or has none yet; it
						// carries the version map, the playlist request and the alignment id used
						// by fragment requests.
						if (isDvr && httpStreamerSession != null && (didCreate || httpStreamerSession.getDvrSessionInfo() == null))
						{
							String playlistRequestId = null;
							
							if (dvrMbrPlaylistAlignment != null)
								playlistRequestId = dvrMbrPlaylistAlignment.getId();
							
							httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId, dvrStreamNameVersionMap, dvrPlaylistRequest, playlistRequestId));
						}
						
						// With no session the request falls through to 404.
						if (httpStreamerSession == null)
						{
							WMSLoggerFactory.getLogger(CLASS).warn(Base64.indexOf(497 / 129, "") + queryStr + Base64.indexOf(15 + 94, "") + appName + "" + appInstanceName);
						}
						else
						{
							boolean isValidHTTPSession = false;
							boolean isActiveHTTPSession = false;
							if (httpStreamerSession != null)
							{
								// Validation yields two flags: validated, and active; either one
								// false gives 403.
								HTTPStreamerSessionValid httpStreamerSessionValid = markSessionValid(appInstance, hsNameParts.resolvedName, hsNameParts.streamExt, streamQueryStr, JSON.concat("", 55 * 17), httpStreamerSession, httpRequest.getRemoteAddr(), lastHTTPOriginLicenseCheck, isDvr, isLive);
								isValidHTTPSession = httpStreamerSessionValid.isValidated;
								isActiveHTTPSession = httpStreamerSessionValid.isActive;
								// Linking the session to the connection lets service() touch it
								// while the connection lives.
								httpStreamerSession.addHTTPSessionToTCPSession(rtmpSessionInfo, appContext);
							}
							if (!isValidHTTPSession)
							{
								WMSLoggerFactory.getLogger(CLASS).warn(Base64.indexOf(47 + 107, "") + queryStr + JSON.concat("", 47 - -12));
								httpResponse.setResponseCode(403);
								setHTTPResponseHeader4xx(httpResponse, appContext);
								serviceRequestComplete = true;
							}
							else if (!isActiveHTTPSession)
							{
								httpResponse.setResponseCode(403);
								setHTTPResponseHeader4xx(httpResponse, appContext);
								serviceRequestComplete = true;
							}
							else 
							{
								// CORS enablement is set before listeners run, the create notice
								// fires once per session through getAndClearNotifyCreate, and the
								// request notice follows, so listener changes to accept or
								// redirect are seen by the checks below.
								httpStreamerSession.getCORSHeaders().setEnabled(corsEnabled);
								if (httpStreamerSession.getAndClearNotifyCreate())
									notifySessionCreate(httpStreamerSession, appInstance);
								notifyStreamerRequest(((HTTPStreamerSessionSmoothStreamer)httpStreamerSession), appInstance, streamingRequestContext);
								httpStreamerSession.getCORSHeaders().addCORSHTTPHeaders(httpResponse);

								// Rejection, redirect and domain checks run only after listeners
								// had their chance to change the session.
								if (!httpStreamerSession.isAcceptSession())
								{
									httpResponse.setResponseCode(403);
									setHTTPResponseHeader4xx(httpResponse, appContext);
									serviceRequestComplete = true;
								}								
								else if (httpStreamerSession.isRedirectSession())
								{
									WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 763 / 191) + queryStr + Base64.indexOf(61 * 31, "") + httpStreamerSession.getSessionId() + JSON.concat("", 255 / 57) + httpStreamerSession.getRedirectSessionURL());
									httpStreamerSession.doSessionRedirect(httpResponse);
									serviceRequestComplete = true;
								}
								else if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr))
								{
									// A stream outside the session's allowed domain is rejected
									// only while domain protection is active; otherwise the
									// request goes on.
									if (appContext.isStreamDomainProtectionActive())
									{
										httpResponse.setResponseCode(403);
										setHTTPResponseHeader4xx(httpResponse, appContext);
										serviceRequestComplete = true;
									}
								}
								
								// Reached for accepted, non-redirected sessions whose domain check
								// passed or was not enforced.
								if (!serviceRequestComplete)
								{
									httpStreamerSession.touch(lastHTTPOriginLicenseCheck);
	
									// Cached on the session because fragment requests for
									// multi-rendition content read it back with getLivePlaylist.
									if (isLiveToVOD)
									{
										((HTTPStreamerSessionSmoothStreamer)httpStreamerSession).setLivePlaylist(livePlaylist); // cache this in the session so we can dispatch the correct playlist
									}
									
									if (isActiveHTTPSession)
									{									
										// The session's values are the defaults; matching query
										// parameters below override them.
										long playStart = httpStreamerSession == null ? 0 : httpStreamerSession.getPlayStart();
										long playDuration = httpStreamerSession == null ? -1 : httpStreamerSession.getPlayDuration();
										long playSeek = httpStreamerSession == null ? -1 : httpStreamerSession.getPlaySeek();
										String vodTranscodeNGRP = httpStreamerSession == null ? null : httpStreamerSession.getVODTranscodeNGRP();
										
										// A parameter in the query takes precedence over the
										// session's stored value.
										String ngrp = streamQueryStrMap.get(ngrpQueryParameter);
										if (ngrp != null)
											vodTranscodeNGRP = ngrp;
										
										// remove playstart, playduration and playseek; they are used internally
										String tmp = streamQueryStrMap.remove(playStartQueryParameter);
										// A value that does not parse is ignored and the session
										// value is kept. Example: a start parameter of 5000 sets
										// playStart to 5000, while a value like abc leaves it
										// unchanged.
										if (tmp != null)
										{
											try 
											{
												playStart = Long.parseLong(tmp);
											}
											catch (Exception e) {}
										}
										tmp = streamQueryStrMap.remove(playDurationQueryParameter);
										if (tmp != null)
										{
											try
											{
												playDuration = Long.parseLong(tmp);
											}
											catch (Exception e) {}
										}
										tmp = streamQueryStrMap.remove(playSeekQueryParameter);
										if (tmp != null)
										{
											try
											{
												playSeek = Long.parseLong(tmp);
											}
											catch (Exception e){}
										}
										
										// Rebuilt from the filtered map, which no longer holds the
										// play parameters, and then extended with the session's
										// user query string, so fragment URLs in the playlist
										// carry the client's other parameters.
										String playlistURLQueryStr = HTTPUtils.assembleQueryStr(appContext.filterQueryStr(streamQueryStrMap),appInstance.getHTTPStreamerProperties().getPropertyBoolean(JSON.concat("", 55 * 45), queryStringValueEncoding)); 
										String queryStr2 = httpStreamerSession.getUserQueryStr();
										if (queryStr2 != null)
										{
											if (playlistURLQueryStr.length() > 0)
												playlistURLQueryStr += "";
											playlistURLQueryStr += queryStr2;
										}
										
										String playlistStr = "";
										
										// VOD: the index comes from the session for the chosen
										// start, duration, seek and transcode group; a missing
										// file or index ends in 404.
										if (!isLive && !isDvr)
										{
											if (!doesFileExist(appContext, streamName, hsNameParts.streamExt, hsNameParts.resolvedName, httpStreamerSession))
												break serviceRequest;
											
											IHTTPStreamerSmoothStreamerIndex index = ((HTTPStreamerSessionSmoothStreamer)httpStreamerSession).getIndex(httpStreamerSession, appContext, hsNameParts.streamExt, hsNameParts.resolvedName, playStart, playDuration, playSeek, vodTranscodeNGRP);
											if (index == null)
												break serviceRequest;
											
											// Every stream named in the index becomes an allowed
											// domain string, so fragment requests for any of them
											// pass the domain check.
											httpStreamerSession.addStreamDomainStrs(index.getStreamNames());
											playlistStr = index.getPlaylistStr();
										}
										else
										{
											if (isDvr)
											{
												// Read again here; the single-stream path below
												// passes true to the lookup instead of
												// !remoteDvrIndex.
												boolean remoteDvrIndex = appInstance.getDvrProperties().getPropertyBoolean(JSON.concat("", 100 + 35), false);
												
												if (!isLiveToVOD)
												{
													String dvrStreamName = hsNameParts.resolvedName;
													
													IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, dvrStreamName, true);
													if (dvrStreamManager == null)
													{
														break serviceRequest;
													}
													
													// The version is resolved through the session, so it
													// lines up with what was recorded when the session
													// was set up.
													String actualDvrStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, dvrStreamName);
													
													IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(actualDvrStreamVersion);
													if (dvrStreamStore == null)
													{
														break serviceRequest;
													}
													
													if (dvrPlaylistRequest == null)
														dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStreamStore, streamQueryStrMap);
													// An empty playlist ends in 404.
													byte[] dvrPlaylist = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getAbsolutePlaylist(appContext, dvrStreamStore, dvrPlaylistRequest);
													if (ArrayUtils.isEmpty(dvrPlaylist))
													{
														break serviceRequest;
													}
													playlistStr = new String(dvrPlaylist);
												}
												else
												{
													// Multi-rendition DVR: relabels the renditions with
													// bitrates and builds the multi-bitrate playlist
													// from the loaded stores.
													if (livePlaylist != null)
													{
														DvrSessionInfo dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();
														if (dvrSessionInfo != null)
															dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
														
														// Updated from each store's time-scaled playlist
														// request and passed as the duration argument of
														// calcBitrate.
														long maxDuration = 0;
														Map<String, String> tmpBitratesMap = new HashMap<String,String>();

														boolean bitratesValid = true;
		
														boolean useSMILBitrates = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).isSmoothStreamingUseSMILBitrates();
														
														Iterator<String> iterBitrates = livePlaylist.getBitrates().iterator();
														while(iterBitrates.hasNext())
														{
															String bitrate = iterBitrates.next();
															SmoothStreamingLivePlaylistEntry playlistEntry = livePlaylist.get(bitrate);
															
															HTTPStreamerStreamNameParts hsNameParts2 = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpRequest), appInstance, isRepeater, playlistEntry.getStreamName());				
															if (hsNameParts2.resolvedName == null)
															{
																break;
															}
															
															String dvrStreamName = hsNameParts2.resolvedName;
														
															IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, dvrStreamName, !remoteDvrIndex);
															if (dvrStreamManager == null)
															{
																continue;
															}
															
															String actualDvrStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, dvrStreamName);
															
															IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(actualDvrStreamVersion);
															if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
															{
																continue;
															}
															
															// Label for the rendition: the playlist key,
															// replaced by the entry's video bitrate when
															// positive, and by the measured bitrate unless SMIL
															// bitrates are used. Example: key 800000, entry
															// video 750000, SMIL off, measured 812345, gives
															// 812345.
															String newBitrate = bitrate;
															if (playlistEntry.getEntryBitrateVideo() > 0)
																newBitrate = playlistEntry.getEntryBitrateVideo()+"";

															if (dvrPlaylistRequest == null)
																dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, dvrStreamStore, streamQueryStrMap);
															
															if (dvrPlaylistRequest != null)
															{
																DvrPlaylistRequest dvrPlaylistRequestTimeScale = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore, dvrPlaylistRequest);
																if (dvrPlaylistRequestTimeScale != null)
																	maxDuration = dvrPlaylistRequestTimeScale.getPlaylistStart();
															}
															
															if (!useSMILBitrates)
																newBitrate = super.dvrPlayerAdapter.calcBitrate(dvrStreamStore, 9, maxDuration)+"";
															
															// If the new label equals a key already in the map,
															// bitratesValid turns false and the playlist keeps
															// its original labels.
															if (!tmpBitratesMap.containsKey(newBitrate))
																tmpBitratesMap.put(bitrate, newBitrate);
															else
															{
																bitratesValid = false;
															}
														}
														
														if (bitratesValid)
															livePlaylist.remapBitrates(tmpBitratesMap);
														
														// !useSMILBitrates is passed through so the playlist
														// builder knows whether labels were measured.
														playlistStr = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getMultibitratePlaylist(appContext, streamQueryStrMap, appInstance, dvrSessionInfo, hsNameParts.resolvedName, !useSMILBitrates, livePlaylist, dvrPlaylistRequest, dvrMbrPlaylistAlignment);

														if (httpStreamerSession != null)
														{
															// All rendition names become allowed domain strings;
															// for repeaters they are also locked through the DVR
															// packetizer and repeater.
															List<String> streamNames = livePlaylist.getStreamNames();
															httpStreamerSession.addStreamDomainStrs(streamNames);
														
															if (isRepeater)
																httpStreamerSession.lockRepeaterStreams(streamNames, super.dvrPacketizer, super.dvrRepeater, appContext.getStreamTypeStr());
														}
													}
												}
											}
											else if (isLive)
											{
												// Multi-rendition live: the manifest is stitched
												// together from XML sections each packetizer
												// provides.
												if (isLiveToVOD)
												{
													if (livePlaylist != null)
													{
														boolean videoStreamInd = false;
														boolean audioStreamInd = false;
														boolean	dataStreamInd = false;
														boolean protectionStreamInd = false;
														
														String smoothStreaingMedia = "";
														String videoStreamIndex = "";
														String videoStreamIndexSS = ""; 
														String videoStreamSamples = "";
														String audioStreamIndex = "";
														String audioStreamIndexSS = "";
														String audioStreamSamples = "";
														String dataStreamIndex = "";
														String protectionSection = "";

														MediaStreamMap streamMap = appInstance.getStreams();
														
														Map<String, String> resetBitrates = new HashMap<String,String>();
				
														boolean bitratesValid = true;

														boolean useSMILBitrates = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).isSmoothStreamingUseSMILBitrates();

														// The primary stream is the first rendition with a
														// packetizer; the audio source is the rendition
														// whose name equals the playlist's audio stream
														// name, with the primary as fallback.
														String primaryStreamName = null;
														String primaryAudioStreamName = null;
														String entryStreamName = livePlaylist.getAudioStreamName();
														
														// First pass: works out the new bitrate labels the
														// same way as the DVR path, using each packetizer's
														// video bitrate.
														Iterator<String> iterBitrates = livePlaylist.getBitrates().iterator();
														while(iterBitrates.hasNext())
														{
															String bitrate = iterBitrates.next();
															SmoothStreamingLivePlaylistEntry playlistEntry = livePlaylist.get(bitrate);
															
															HTTPStreamerStreamNameParts hsNameParts2 = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpRequest), appInstance, isRepeater, playlistEntry.getStreamName());				
															if (hsNameParts2.resolvedName == null)
															{
																break;
															}

															ILiveStreamPacketizer lsp = streamMap.getLiveStreamPacketizer(hsNameParts2.resolvedName, super.liveStreamPacketizer, false);
															if (lsp == null)
															{
																continue;
															}

															LiveStreamPacketizerSmoothStreaming lspSS = (LiveStreamPacketizerSmoothStreaming)lsp;
														
															if (primaryStreamName == null)
																primaryStreamName = hsNameParts2.resolvedName;
															
															if (hsNameParts2.resolvedName.equals(entryStreamName))
																primaryAudioStreamName = hsNameParts2.resolvedName;
															
															String newBitrate = bitrate;
															if (playlistEntry.getEntryBitrateVideo() > 0)
																newBitrate = playlistEntry.getEntryBitrateVideo()+"";

															if (!useSMILBitrates)
																newBitrate = lspSS.getVideoBitrate()+"";

															// Same rule as the DVR path: a label equal to an
															// existing key disables relabeling.
															if (!resetBitrates.containsKey(newBitrate))
																resetBitrates.put(bitrate, newBitrate);
															else
															{
																bitratesValid = false;
															}
														}
														
														if (bitratesValid)
															livePlaylist.remapBitrates(resetBitrates);

														if (primaryAudioStreamName == null)
															primaryAudioStreamName = primaryStreamName;														
														
														// Second pass: one quality tag per rendition with a
														// packetizer; count numbers the tags from zero and
														// ends as their total, which goes into the video
														// stream header. Example: three renditions with
														// packetizers give indexes 0, 1, 2 and a count of 3.
														int count = 0;
														iterBitrates = livePlaylist.getBitrates().iterator();
														while(iterBitrates.hasNext())
														{
															String bitrate = iterBitrates.next();
															SmoothStreamingLivePlaylistEntry playlistEntry = livePlaylist.get(bitrate);
															
															HTTPStreamerStreamNameParts hsNameParts2 = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpRequest), appInstance, isRepeater, playlistEntry.getStreamName());				
															if (hsNameParts2.resolvedName == null)
															{
																break;
															}
															
															ILiveStreamPacketizer lsp = streamMap.getLiveStreamPacketizer(hsNameParts2.resolvedName, super.liveStreamPacketizer, false);
															if (lsp == null)
															{
																continue;
															}
														
															LiveStreamPacketizerSmoothStreaming lspSS = (LiveStreamPacketizerSmoothStreaming)lsp;
	
															// Markers in the packetizer's video template are
															// replaced with this rendition's bitrate label and
															// index.
															String tag = lspSS.getXMLQualityLevelVideo().replace(JSON.concat("", 124 + 10), bitrate).replace(Base64.indexOf(81 + 69, ""), JSON.concat("", 833 / 223) + count + "");
															count++;

															// The audio source rendition supplies the track
															// flags and the media, stream-index, sample, data
															// and protection sections; other renditions only add
															// their quality tags.
															if (hsNameParts2.resolvedName.equals(primaryAudioStreamName))
															{
																videoStreamInd = lspSS.isXMLIsVideo();
																audioStreamInd = lspSS.isXMLIsAudio();
																dataStreamInd = lspSS.isXMLIsData();
																protectionStreamInd = lspSS.isXMLIsProtection();
																
																String audioTemplate = lspSS.getXMLQualityLevelAudio();
																
																int audioBitrate = lspSS.getAudioBitrate();
																String audioBitrateStr = audioBitrate+"";
																
																String teststr = null;
																// The packetizer's audio bitrate is the default;
																// with SMIL bitrates on, the playlist's entry audio
																// bitrate, or its audio bitrate text, replaces it.
																if (livePlaylist.getEntryBitrateAudio() > 0)
																	teststr = livePlaylist.getEntryBitrateAudio() + "";
																else if (livePlaylist.getAudioBitrate() != null)
																	teststr = livePlaylist.getAudioBitrate();
																	
																if (useSMILBitrates && teststr != null)
																	audioBitrateStr = teststr;
																
																audioTemplate = audioTemplate.replace(JSON.concat("", 46 + 71), audioBitrateStr);
	
																smoothStreaingMedia = lspSS.getXMLSmoothStreamingMedia();
	
																videoStreamIndex = lspSS.getXMLStreamIndexVideo();
																videoStreamIndexSS = tag;
																videoStreamSamples = lspSS.getXMLSamplesVideo();
			
																audioStreamIndex = lspSS.getXMLStreamIndexAudio();
																audioStreamIndexSS = audioTemplate;
																audioStreamSamples = lspSS.getXMLSamplesAudio();
			
																dataStreamIndex = lspSS.getXMLData();
																protectionSection = lspSS.getXMLProtection();																
															}
															else
																videoStreamIndexSS += tag;
														}
														
														// Sections are added in a fixed order: prefix, media
														// header, audio, video with the tag count, data,
														// protection, closing text; a section whose flag is
														// false is left out.
														StringBuffer sb = new StringBuffer();
														sb.append(Base64.indexOf(43 * 31, ""));
														sb.append(smoothStreaingMedia);

														if (audioStreamInd)
														{
															sb.append(audioStreamIndex);
															sb.append(audioStreamIndexSS);
															sb.append(audioStreamSamples);
															sb.append(Base64.indexOf(45 * 57, ""));
														}
														
														if (videoStreamInd)
														{
															sb.append(videoStreamIndex.replace(Base64.indexOf(17 * 15, ""), count+""));
															sb.append(videoStreamIndexSS);
															sb.append(videoStreamSamples);
															sb.append(JSON.concat("", 902 / 144));
														}
														
														if (dataStreamInd)
														{
															sb.append(dataStreamIndex);
														}
														
														if (protectionStreamInd)
														{
															sb.append(protectionSection);
														}
														
														sb.append(JSON.concat("", 987 / 187));
														
														playlistStr = sb.toString();
													}
													
													if (httpStreamerSession != null)
													{
														List<String> streamNames = livePlaylist.getStreamNames();
														httpStreamerSession.addStreamDomainStrs(streamNames);
													
														// Repeater streams are locked through the live
														// packetizer and live repeater, not the DVR pair
														// used above.
														if (isRepeater)
															httpStreamerSession.lockRepeaterStreams(streamNames, super.liveStreamPacketizer, super.liveStreamRepeater, appContext.getStreamTypeStr());
													}
												}
												else
												{
													// Single live stream: the packetizer's manifest
													// template gets its current video and audio bitrates
													// filled in.
													if (livePacketizer == null)
														break serviceRequest;
													
													String ismcTemplate = ((LiveStreamPacketizerSmoothStreaming)livePacketizer).getXMLISMC();
	
													int videoRate = ((LiveStreamPacketizerSmoothStreaming)livePacketizer).getVideoBitrate();
													int audioRate = ((LiveStreamPacketizerSmoothStreaming)livePacketizer).getAudioBitrate();
													
													playlistStr = ismcTemplate.replace(Base64.indexOf(34 - -62, ""), videoRate+"").replace(JSON.concat("", 45 * 13), audioRate+"");
												}
											}
										}
										
										// Touched again, since building the playlist may have
										// taken a while.
										httpStreamerSession.touch(lastHTTPOriginLicenseCheck);

										playlistURLQueryStr = playlistURLQueryStr.replace("", JSON.concat("", 51 * 43));
										
										// Playlist markers become the configured parameter names
										// and the forwarded query string; when there is no query
										// string, its markers are replaced with empty text.
										playlistStr = playlistStr
														.replace(JSON.concat("", 262 / 68), playStartQueryParameter)
														.replace(Base64.indexOf(12 + 44, ""), playDurationQueryParameter)
														.replace(Base64.indexOf(965 / 189, ""), playSeekQueryParameter)
														.replace(Base64.indexOf(21 + 45, ""), ngrpQueryParameter)
														.replace(Base64.indexOf(33 + 124, ""), playlistURLQueryStr.length() > 0 ? "" + playlistURLQueryStr : "")
														.replace(Base64.indexOf(99 - 23, ""), playlistURLQueryStr.length() > 0 ? "" + playlistURLQueryStr + JSON.concat("", 38 - -47) : "");
										
										// In origin mode the session id marker is emptied;
										// otherwise the session id goes into the playlist so
										// fragment URLs carry it back.
										if (isHTTPOriginOn)
											playlistStr = playlistStr.replace(Base64.indexOf(1235 / 198, ""), "");
										else
											playlistStr = playlistStr.replace(Base64.indexOf(47 * 19, ""), httpStreamerSession.getSessionId());

										
										if (doDebug)
											System.out.println(Base64.indexOf(22 - 50, "") + playlistStr);
	
										if (httpStreamerSession != null)
											httpStreamerSession.addUserHTTPHeaders(httpResponse);
										
										// Content type and both cache control headers come from
										// configuration; the date header is set on each response.
										httpResponse.setHeader(Base64.indexOf(576 / 122, ""), playlistMimeType);
										
										httpResponse.setHeader(Base64.indexOf(19 * 55, ""), ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getCacheControlPlaylist());
										httpResponse.setHeader(Base64.indexOf(44 - 1, ""), ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getCacheControlPlaylist());
										httpResponse.setHeader(Base64.indexOf(29 * 27, ""), getHTTPDate());
										
										// setResponseBody returns the bytes written, which are
										// counted with the header size in the session's I/O
										// counter.
										int bytesSent = setResponseBody(playlistStr.getBytes(), ((HTTPStreamerRequest)httpRequest).getByteRange(), (HTTPStreamerResponse)httpResponse);
										serviceRequestComplete = true;
										
										httpStreamerSession.touch(lastHTTPOriginLicenseCheck);
										
										if (bytesSent > 0 && httpStreamerSession != null)
										{
											httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(bytesSent + httpResponse.getHeaderSize(), 1);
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
			WMSLoggerFactory.getLogger(CLASS).error(JSON.concat("", 23 * 23), e);
		}
		
		// Not complete means either content was not ready, so the raw request is parked for
		// service() to retry, or something failed, which gives 404.
		if (!serviceRequestComplete)
		{
			if (requestWasPaused)
			{
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			}
			else
			{
				httpResponse.setResponseCode(404);
				setHTTPResponseHeader4xx(httpResponse, appContext);
			}
		}
	}	
	
	/**
	 * Serves one media fragment. The fragment id parsed from the URL gives the session id, type,
	 * bitrate and start timecode; after the same session checks as the manifest, data comes from a
	 * DVR store, a live packetizer or the VOD index. Type 9 requests use the video packet path and
	 * type 8 the audio path; for multi-rendition content the live playlist cached by the manifest
	 * picks the rendition, with the first entry as fallback. Missing data is parked or answered at
	 * once with a configured status, and incomplete VOD data may be rejected with another
	 * configured status.
	 */
	public void onISMVData(long lastHTTPOriginLicenseCheck, IoSession ioSession, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		SmoothStreamingURL ssURL = null;
		
		boolean serviceRequestComplete = false;
		boolean requestWasPaused = false;
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)ioSession.getAttribute(Base64.indexOf(103 + 66, ""));
		IHTTPStreamerApplicationContext appContext = null;
		
		IHTTPStreamerSession httpStreamerSession = null;
		IApplicationInstance appInstance = null;
		String streamName = null;
		
		String streamDomainStr = null;
		
		// The request type is set once the fragment type is known.
		HTTPStreamerSmoothStreamingRequestContext streamingRequestContext = new HTTPStreamerSmoothStreamingRequestContext();
		
		streamingRequestContext.setRequest(httpRequest);
		
		serviceRequest:
		try
		{
			// Same decoding as the manifest; the fragment URL also carries the session id and
			// timecode parsed below.
			String queryStr = httpRequest.getHeader(Base64.indexOf(71 - 6, ""));
			
			if (queryStr != null)
			{
				queryStr = HTTPStreamerUtils.urlDecode(queryStr);
				
				ssURL = new SmoothStreamingURL(queryStr,true);
				
				String appName = ssURL.getAppName();
				String appInstanceName = ssURL.getAppInstanceName();

				streamName = ssURL.getStreamName();
				String streamQueryStr = ssURL.getQueryStr();
				Map<String, String> streamQueryStrMap = HTTPUtils.splitQueryStr(streamQueryStr);
				
				appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				HTTPStreamerApplicationContextSmoothStreamer hssAppContext = appContext instanceof HTTPStreamerApplicationContextSmoothStreamer ? (HTTPStreamerApplicationContextSmoothStreamer)appContext : null;
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.indexOf(-23 - -42, "") + queryStr + JSON.concat("", 29 * 35) + appName + "" + appInstanceName);
				}
				else
				{
					appInstance = appContext.getAppInstance();
					setThreadContext(appInstance);
					
					streamDomainStr = getStreamDomainStr(appInstance,streamName);

					boolean isLive = isLive(appInstance);
					boolean isRepeater = isRepeater(appInstance);
					boolean isDvr = isDvr(appInstance, streamQueryStrMap);
					
					String dvrId = determineDvrId(isDvr, isRepeater);
				
					// An unparseable fragment URL is logged and ends in 404.
					SmoothStreamerFragmentId fragmentId = SmoothStreamerFragmentId.parseURL(queryStr);
					if (fragmentId == null)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(Base64.indexOf(7 * 55, "") + queryStr + "");
						break serviceRequest;
					}
					
					// Fragment type 9 is reported to listeners as request type 22, every other
					// type as 21.
					if (fragmentId.getFragmentType() == 9)
						streamingRequestContext.setRequestType(22);
					else
						streamingRequestContext.setRequestType(21);
					
					DebugSession ds = null;
					DebugRequest dr = null;
					
					// Debug tracking only; the map lock guards it against the dumping thread.
					if (debugSessions != null)
					{
						synchronized(debugSessions)
						{
							ds = debugSessions.get(fragmentId.getSessionId());
							if (ds == null)
							{
								ds = new DebugSession();
								ds.sessionId = fragmentId.getSessionId();
								debugSessions.put(ds.sessionId, ds);
							}
							
							dr = ds.requests.get(fragmentId.getChunkId()+"");
							if (dr == null)
							{
								dr = new DebugRequest();
								dr.fragmentType = fragmentId.getFragmentType();
								dr.startTimecode = fragmentId.getStartTimecode()+"";
								ds.requests.put(dr.startTimecode, dr);
							}
						}
					}
					
					// The session id from the fragment URL is the key that finds the session
					// created by the manifest.
					String sessionId = fragmentId.getSessionId();
					
					boolean isHTTPOriginOn = appContext.isHTTPOriginOn();
					// Same rate-limited license check as in the manifest.
					if (isHTTPOriginOn && (super.lastHTTPOriginLicenseCheck < 0 || (lastHTTPOriginLicenseCheck - super.lastHTTPOriginLicenseCheck) > 5000))
					{
						super.lastHTTPOriginLicenseCheck = lastHTTPOriginLicenseCheck;
						
						try
						{
							String s = (String)MediaStreamBase.sinfo.get(""); 
							s = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),s);
							if (s.indexOf(JSON.concat("", 58 + 25) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && s.indexOf("" + (String)MediaStreamBase.sinfo.get(JSON.concat("", 60 - 19)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						} catch (Exception e) {
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}
					
					HTTPSessionGetResponse httpSessionGetResponse = getOrCreateSession(httpRequest, this, appContext, sessionId, streamDomainStr, isHTTPOriginOn, isDvr, lastHTTPOriginLicenseCheck);
					httpStreamerSession = httpSessionGetResponse.httpStreamerSession;
					boolean didCreate = httpSessionGetResponse.didCreate;

					// Unlike the manifest, the stored session is used for name resolution when
					// there is one.
					HTTPStreamerStreamNameParts hsNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpRequest), appInstance, isRepeater, streamName);
					if (hsNameParts.resolvedName != null)
					{			
						if (didCreate)
						{
							httpStreamerSession.setStreamExt(hsNameParts.streamExt);
							httpStreamerSession.setStreamName(hsNameParts.resolvedName);
						}

						// A session without DVR info gets a minimal one with only the instance and
						// DVR id.
						if (isDvr && httpStreamerSession != null && (didCreate || httpStreamerSession.getDvrSessionInfo() == null))
							httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId));

						if (httpStreamerSession == null)
							break serviceRequest;

						boolean isValidHTTPSession = false;
						boolean isActiveHTTPSession = false;
						
						if (httpStreamerSession != null)
						{							
							HTTPStreamerSessionValid httpStreamerSessionValid = markSessionValid(appInstance, hsNameParts.resolvedName, hsNameParts.streamExt, streamQueryStr, JSON.concat("", 1218 / 185), httpStreamerSession, httpRequest.getRemoteAddr(), lastHTTPOriginLicenseCheck, isDvr, isLive);

							isValidHTTPSession = httpStreamerSessionValid.isValidated;
							isActiveHTTPSession = httpStreamerSessionValid.isActive;
							httpStreamerSession.getSessionType();
							httpStreamerSession.addHTTPSessionToTCPSession(rtmpSessionInfo, appContext);
						}
						
						// The same 403 paths as the manifest: not validated, not active, not
						// accepted, or outside the stream domain while protection is active.
						if (!isValidHTTPSession)
						{
							WMSLoggerFactory.getLogger(CLASS).warn(Base64.indexOf(94 - 64, "") + queryStr + Base64.indexOf(972 / 190, ""));
							httpResponse.setResponseCode(403);
							setHTTPResponseHeader4xx(httpResponse, appContext);
							serviceRequestComplete = true;
						}
						else if (!isActiveHTTPSession)
						{
							httpResponse.setResponseCode(403);
							setHTTPResponseHeader4xx(httpResponse, appContext);
							serviceRequestComplete = true;
						}
						else 
						{
							httpStreamerSession.getCORSHeaders().setEnabled(corsEnabled);
							if (httpStreamerSession.getAndClearNotifyCreate())
								notifySessionCreate(httpStreamerSession, appInstance);
							notifyStreamerRequest(((HTTPStreamerSessionSmoothStreamer)httpStreamerSession), appInstance, streamingRequestContext);
							httpStreamerSession.getCORSHeaders().addCORSHTTPHeaders(httpResponse);
														
							if (!httpStreamerSession.isAcceptSession())
							{
								httpResponse.setResponseCode(403);
								setHTTPResponseHeader4xx(httpResponse, appContext);
								serviceRequestComplete = true;
							}
							else if (httpStreamerSession.isRedirectSession())
							{
								WMSLoggerFactory.getLogger(CLASS).info(JSON.concat("", 43 + 77) + queryStr + Base64.indexOf(43 - -44, "") + httpStreamerSession.getSessionId() + Base64.indexOf(5 - 23, "") + httpStreamerSession.getRedirectSessionURL());
								httpStreamerSession.doSessionRedirect(httpResponse);
								serviceRequestComplete = true;
							}
							else if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr))
							{
								if (appContext.isStreamDomainProtectionActive())
								{
									httpResponse.setResponseCode(403);
									setHTTPResponseHeader4xx(httpResponse, appContext);
									serviceRequestComplete = true;
								}
							}

							// Only accepted, non-redirected sessions that passed the domain check
							// reach fragment lookup.
							if (!serviceRequestComplete)
							{
								long playStart = httpStreamerSession == null ? 0 : httpStreamerSession.getPlayStart();
								long playDuration = httpStreamerSession == null ? -1 : httpStreamerSession.getPlayDuration();
								long playSeek = httpStreamerSession == null ? -1 : httpStreamerSession.getPlaySeek();
								String vodTranscodeNGRP = httpStreamerSession == null ? null : httpStreamerSession.getVODTranscodeNGRP();
								
								String ngrp = streamQueryStrMap.get(ngrpQueryParameter);
								if (ngrp != null)
									vodTranscodeNGRP = ngrp;
								
								// Read with get, not remove, since the map is not forwarded from
								// here; the parsing rules are the same as in the manifest.
								String tmp = streamQueryStrMap.get(playStartQueryParameter);
								if (tmp != null)
								{
									try {playStart = Long.parseLong(tmp);}
									catch (Exception e) {}
								}
								tmp = streamQueryStrMap.get(playDurationQueryParameter);
								if (tmp != null)
								{
									try {playDuration = Long.parseLong(tmp);}
									catch (Exception e) {}
								}
								tmp = streamQueryStrMap.get(playSeekQueryParameter);
								if (tmp != null)
								{
									try {playSeek = Long.parseLong(tmp);}
									catch (Exception e) {}
								}
								
								// Only the VOD path can clear this, when the index returns a
								// partly filled fragment.
								PacketFragmentList fragmentData = null;
								boolean fillSuccessful = true;
								
								// DVR fragments: only types 8 and 9 are served; any other type
								// ends in 404.
								if (isDvr)
								{
									boolean remoteDvrIndex = appInstance.getDvrProperties().getPropertyBoolean(JSON.concat("", 937 / 233), false);
									int mediaReaderContentType = appInstance.getMediaReaderContentType(hsNameParts.streamExt);
									boolean isDvrLiveToVOD = mediaReaderContentType == 2;

									int fragmentType = fragmentId.getFragmentType();
									if (fragmentType == 9 || fragmentType == 8)
									{
										// DVR lookups use the start timecode divided by 10000, for
										// example 200000000 becomes 20000; the live and VOD paths
										// pass the URL value unchanged.
										long startTimecode = fragmentId.getStartTimecode() / 10000L;
										
										// Single-stream DVR: fetch by time straight from the
										// session's stream store.
										if (!isDvrLiveToVOD)
										{
											if (isRepeater)
												startDvrRepeat(hssAppContext, hsNameParts.repeaterName);
											
											String dvrStreamName = hsNameParts.resolvedName;
											
											IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, dvrStreamName, !remoteDvrIndex);
											if (dvrStreamManager == null)
											{
												if (!remoteDvrIndex)
													WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.indexOf(521 / 125, ""), JSON.concat("", 41 - -51), queryStr, dvrStreamName)); 
												break serviceRequest;
											}
											
											String actualDvrStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, dvrStreamName);
											
											IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(actualDvrStreamVersion);
											if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
											{
												WMSLoggerFactory.getLogger(CLASS).warn(String.format(JSON.concat("", 17 * 35), Base64.indexOf(-34 - -63, ""), queryStr, dvrStreamName, actualDvrStreamVersion));	
												break serviceRequest;
											}

											// The last argument tells the adapter whether the URL
											// asked for fragment info.
											fragmentData = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(appContext, dvrStreamStore, fragmentType, startTimecode, fragmentId.isInfo());
										}
										else
										{
											// Multi-rendition DVR needs the live playlist cached
											// by the manifest on this session; without it the
											// request ends in 404.
											SmoothStreamingLivePlaylist livePlaylistTmp = ((HTTPStreamerSessionSmoothStreamer)httpStreamerSession).getLivePlaylist();
											if (livePlaylistTmp == null)
											{
												break serviceRequest;
											}
	
											// Type 8 fragments always come from the first playlist
											// entry.
											if (fragmentType == 8)
											{
												SmoothStreamingLivePlaylistEntry playlistEntry = livePlaylistTmp.get(0);
												
												HTTPStreamerStreamNameParts hsNameParts2 = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpRequest), appInstance, isRepeater, playlistEntry.getStreamName());				
												if (hsNameParts2.resolvedName == null)
												{
													break serviceRequest;
												}
												
												if (isRepeater)
													startDvrRepeat(hssAppContext, hsNameParts2.repeaterName);
												
												String dvrStreamName = hsNameParts2.resolvedName;
												
												IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, dvrStreamName, !remoteDvrIndex);
												if (dvrStreamManager == null)
												{
													break serviceRequest;
												}
												
												String actualDvrStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, dvrStreamName);
												
												IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(actualDvrStreamVersion);
												if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
												{
													break serviceRequest;
												}
												
												// With an alignment on the session, the time is
												// first mapped to a playlist index so every
												// rendition serves the same slot; without one, the
												// fragment is fetched by time.
												IDvrMbrPlaylistAlignment dvrMbrPlaylistAlignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpStreamerSession);
												
												if (dvrMbrPlaylistAlignment != null)
												{
													long playlistIndex = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).timeToPlaylistIndex(appContext, dvrStreamStore, fragmentType, startTimecode, dvrMbrPlaylistAlignment);
													fragmentData = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(appContext, dvrStreamStore, fragmentType, playlistIndex, dvrMbrPlaylistAlignment, fragmentId.isInfo());
												}
												else
												{
													fragmentData = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(appContext, dvrStreamStore, fragmentType, startTimecode, fragmentId.isInfo());
												}											
											}
											else if (fragmentType == 9)
											{
												// The rendition is looked up by the bitrate in the
												// URL, falling back to the first entry when that
												// bitrate is not in the playlist.
												SmoothStreamingLivePlaylistEntry playlistEntry = livePlaylistTmp.get(fragmentId.getBitrate()+"");
												if (playlistEntry == null)
													playlistEntry = livePlaylistTmp.get(0);												
												
												HTTPStreamerStreamNameParts hsNameParts2 = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpRequest), appInstance, isRepeater, playlistEntry.getStreamName());				
												if (hsNameParts2.resolvedName == null)
												{
													break serviceRequest;
												}
												
												if (isRepeater)
													startDvrRepeat(hssAppContext, hsNameParts2.repeaterName);
												
												String dvrStreamName = hsNameParts2.resolvedName;
												
												IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, dvrStreamName, !remoteDvrIndex);
												if (dvrStreamManager == null)
												{
													break serviceRequest;
												}
												
												String actualDvrStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, dvrStreamName);
												
												IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(actualDvrStreamVersion);
												if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
												{
													break serviceRequest;
												}
												
												IDvrMbrPlaylistAlignment dvrMbrPlaylistAlignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpStreamerSession);
												if (dvrMbrPlaylistAlignment != null)
												{
													long playlistIndex = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).timeToPlaylistIndex(appContext, dvrStreamStore, fragmentType, startTimecode, dvrMbrPlaylistAlignment);
													fragmentData = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(appContext, dvrStreamStore, fragmentType, playlistIndex, dvrMbrPlaylistAlignment, fragmentId.isInfo());
												}
												else
												{
													fragmentData = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(appContext, dvrStreamStore, fragmentType, startTimecode, fragmentId.isInfo());
												}											
													
												// If the requested rendition had no data and was not
												// the first entry, the same fragment is fetched once
												// more from the first entry.
												if (fragmentData == null)
												{
													if (playlistEntry.getIndex() > 0)
													{
														playlistEntry = livePlaylistTmp.get(0);
														
														hsNameParts2 = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpRequest), appInstance, isRepeater, playlistEntry.getStreamName());				
														if (hsNameParts2.resolvedName == null)
														{
															break serviceRequest;
														}
														
														dvrStreamName = hsNameParts2.resolvedName;
														
														dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, dvrStreamName, !remoteDvrIndex);
														if (dvrStreamManager == null)
														{
															break serviceRequest;
														}
														
														actualDvrStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, dvrStreamName);
														
														dvrStreamStore = dvrStreamManager.getStreamStore(actualDvrStreamVersion);
														if (dvrStreamStore == null)
														{
															break serviceRequest;
														}
														
														dvrMbrPlaylistAlignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpStreamerSession);
														if (dvrMbrPlaylistAlignment != null)
														{
															long playlistIndex = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).timeToPlaylistIndex(appContext, dvrStreamStore, fragmentType, startTimecode, dvrMbrPlaylistAlignment);
															fragmentData = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(appContext, dvrStreamStore, fragmentType, playlistIndex, dvrMbrPlaylistAlignment, fragmentId.isInfo());
														}
														else
														{
															fragmentData = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(appContext, dvrStreamStore, fragmentType, startTimecode, fragmentId.isInfo());
														}		
													}
												}
											}											
										}
									}
									else
										break serviceRequest;
								}
								else if (isLive)
								{
									// Live fragments come from the packetizer's in-memory buffers;
									// content type 2 again selects the multi-rendition path.
									MediaStreamMap streams = appInstance.getStreams();

									int mediaReaderContentType = appInstance.getMediaReaderContentType(hsNameParts.streamExt);
									boolean isLiveToVOD = mediaReaderContentType == 2;
									// Read from the Smooth Streamer context, so that context type
									// is required for live fragments.
									int keyFrameAlignmentTolerance = hssAppContext.getKeyFrameAlignmentTolerance();
									
									if (isLiveToVOD)
									{
										SmoothStreamingLivePlaylist livePlaylistTmp = ((HTTPStreamerSessionSmoothStreamer)httpStreamerSession).getLivePlaylist();
										if (livePlaylistTmp == null)
										{
											break serviceRequest;
										}

										if (fragmentId.getFragmentType() == 8)
										{
											SmoothStreamingLivePlaylistEntry playlistEntry = livePlaylistTmp.get(0);
											
											HTTPStreamerStreamNameParts hsNameParts2 = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpRequest), appInstance, isRepeater, playlistEntry.getStreamName());				
											if (hsNameParts2.resolvedName == null)
											{
												break serviceRequest;
											}
											
											ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(hsNameParts2.resolvedName, super.liveStreamPacketizer, false);
											if (liveStreamPacketizer == null)
											{
												break serviceRequest;
											}

											LiveStreamPacketizerSmoothStreaming lspSS = (LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer;
											// When the audio fragment is not there yet, the
											// packetizer is asked about the read-ahead timecode
											// for this start time.
											fragmentData = lspSS.getAudioPacket(fragmentId.getStartTimecode(), fragmentId.isInfo());
											if (fragmentData == null)
												lspSS.isReadAheadTimecodeAudio(fragmentId.getStartTimecode());
										}
										else if (fragmentId.getFragmentType() == 9)
										{
											SmoothStreamingLivePlaylistEntry playlistEntry = livePlaylistTmp.get(fragmentId.getBitrate()+"");
											if (playlistEntry == null)
												playlistEntry = livePlaylistTmp.get(0);
											
											HTTPStreamerStreamNameParts hsNameParts2 = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpRequest), appInstance, isRepeater, playlistEntry.getStreamName());				
											if (hsNameParts2.resolvedName == null)
											{
												break serviceRequest;
											}
											
											ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(hsNameParts2.resolvedName, super.liveStreamPacketizer, false);
											if (liveStreamPacketizer == null)
											{
												break serviceRequest;
											}

											LiveStreamPacketizerSmoothStreaming lspSS = (LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer;
											// Video lookups pass the keyframe alignment tolerance,
											// so a start time close to, but not exactly on, a
											// keyframe can still be served.
											fragmentData = lspSS.getVideoPacket(fragmentId.getStartTimecode(), fragmentId.isInfo(), keyFrameAlignmentTolerance);
											
											// Same fallback as DVR: a missing fragment from a
											// rendition other than the first is retried on the
											// first entry.
											if (fragmentData == null && playlistEntry.getIndex() > 0)
											{
												playlistEntry = livePlaylistTmp.get(0);
												
												hsNameParts2 = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpRequest), appInstance, isRepeater, playlistEntry.getStreamName());				
												if (hsNameParts2.resolvedName == null)
												{
													break serviceRequest;
												}
												
												liveStreamPacketizer = streams.getLiveStreamPacketizer(hsNameParts2.resolvedName, super.liveStreamPacketizer, false);
												if (liveStreamPacketizer == null)
												{
													break serviceRequest;
												}

												lspSS = (LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer;
												fragmentData = lspSS.getVideoPacket(fragmentId.getStartTimecode(), fragmentId.isInfo(), keyFrameAlignmentTolerance);
												if (fragmentData == null)
													lspSS.isReadAheadTimecodeVideo(fragmentId.getStartTimecode());
											}
											else if (fragmentData == null)
											{
												lspSS.isReadAheadTimecodeVideo(fragmentId.getStartTimecode());
											}
										}
									}
									else
									{
										// Single live stream: the packetizer is chosen by the
										// resolved name, and the fragment type picks video or
										// audio.
										ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(hsNameParts.resolvedName, super.liveStreamPacketizer, false);
										if (liveStreamPacketizer == null)
										{
											WMSLoggerFactory.getLogger(CLASS).warn(Base64.indexOf(5 * 55, "") + queryStr + JSON.concat("", 97 + 59) + super.liveStreamPacketizer); 
											break serviceRequest;
										}
										
										if (fragmentId.getFragmentType() == 9)
										{
											fragmentData = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getVideoPacket(fragmentId.getStartTimecode(), fragmentId.isInfo(), keyFrameAlignmentTolerance);
											if (fragmentData == null)
												((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).isReadAheadTimecodeVideo(fragmentId.getStartTimecode());
										}
										else if (fragmentId.getFragmentType() == 8)
										{
											fragmentData = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getAudioPacket(fragmentId.getStartTimecode(), fragmentId.isInfo());
											if (fragmentData == null)
												((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).isReadAheadTimecodeAudio(fragmentId.getStartTimecode());
										}
									}
									
									((HTTPStreamerSessionSmoothStreamer)httpStreamerSession).logLiveFragment(fragmentId, fragmentData);
								}
								else
								{
									// VOD: the fragment comes from the session's index, built with
									// the same play parameters as the manifest so the timecodes
									// match.
									IHTTPStreamerSmoothStreamerIndex index = ((HTTPStreamerSessionSmoothStreamer)httpStreamerSession).getIndex(httpStreamerSession, appContext, hsNameParts.streamExt, hsNameParts.resolvedName, playStart, playDuration, playSeek, vodTranscodeNGRP);
									if (index == null)
										break serviceRequest;
									
									// The result carries both the fragment list and whether it was
									// filled completely.
									SmoothStreamerFileFragmentList fileFragmentData = index.getFragment(fragmentId.getFragmentType(), fragmentId.getBitrate(), fragmentId.getStartTimecode(), fragmentId.isInfo());
									if (fileFragmentData != null)
									{
										fragmentData =  fileFragmentData.fragmentList;
										fillSuccessful = fileFragmentData.fillSuccessful;
																				
										if (fragmentData != null)
											((HTTPStreamerSessionSmoothStreamer)httpStreamerSession).logVODFragment(fragmentId, fragmentData);
									}
								}

								// No data: either answer at once with the configured not-ready
								// status, or park the request for service() to retry until
								// requestTimeout.
								if (fragmentData == null)
								{
									if (doDebug)
										System.out.println(Base64.indexOf(102 + 107, "") + queryStr + "");

									if (((HTTPStreamerApplicationContextSmoothStreamer)appContext).isRespondImmediatelyOnReadAheadFragmentNotReady())
									{
										httpResponse.setResponseCode(((HTTPStreamerApplicationContextSmoothStreamer)appContext).getReadAheadFragmentNotReadyStatus());
										setHTTPResponseHeader4xx(httpResponse, appContext);
										serviceRequestComplete = true;
									}
									else
									{
										requestWasPaused = true;
									}	
								}
								else
								{
									// Incomplete data with a positive configured status is
									// rejected and the method returns straight away; a status of
									// zero or less sends the partial data.
									if (!fillSuccessful)
									{
										int incompleteChunkStatus = appContext.getResponseOnIncompleteChunk();
										if (incompleteChunkStatus > 0)
										{
											WMSLoggerFactory.getLogger(CLASS).warn(JSON.concat("", 25 + 86) + queryStr + JSON.concat("", 58 + 123) + incompleteChunkStatus);
											httpResponse.setResponseCode(incompleteChunkStatus);
											setHTTPResponseHeader4xx(httpResponse, appContext);
											serviceRequestComplete = true;
	
											return;
										}
									}
								}

								if (!serviceRequestComplete && fragmentData != null)
								{
									// Logs the play once per session; checkAndSetPlayLogged flips
									// the flag on its first call.
									if (!httpStreamerSession.checkAndSetPlayLogged())
									{
										httpStreamerSession.updateLoggingValues();
										WMSLoggerFactory.getLogger(CLASS).info(null, httpStreamerSession.getStream(), Base64.indexOf(54 - 63, ""), "", 200, httpStreamerSession.getStreamName());
										httpStreamerSession.clearLoggingValues();
									}

									if (httpStreamerSession != null)
										httpStreamerSession.addUserHTTPHeaders(httpResponse);
									
									httpResponse.setHeader(Base64.indexOf(46 - 62, ""), mediaMimeType);
									
									httpResponse.setHeader(Base64.indexOf(23 * 63, ""), ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getCacheControlMediaChunk());
									httpResponse.setHeader(Base64.indexOf(911 / 146, ""), ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getCacheControlMediaChunk());
									httpResponse.setHeader(Base64.indexOf(49 * 53, ""), getHTTPDate());

									// The fragment is sent through setResponseBody so byte ranges
									// are honored; the returned count feeds the stream and session
									// counters.
									int bytesSent = setResponseBody(fragmentData.getFragments(), ((HTTPStreamerRequest)httpRequest).getByteRange(), (HTTPStreamerResponse)httpResponse);
									if (debugLog)
										WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(23 * 5, "") + bytesSent);
									
									if (httpStreamerSession != null)
									{
										IMediaStream stream = httpStreamerSession.getStream();
										if (stream != null)
											stream.getMediaIOPerformance().incrementMessagesOut(bytesSent, 1);
										
										httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(bytesSent+httpResponse.getHeaderSize(), 1);
									}
									
									if (doDebug)
										System.out.println(Base64.indexOf(11 * 47, "") + queryStr + JSON.concat("", 13 + 112) + bytesSent);
									
									serviceRequestComplete = true;
									
									// A served fragment's debug record is removed, so only
									// unanswered requests stay listed.
									if (debugSessions != null)
									{
										synchronized(debugSessions)
										{
											if (dr != null)
												ds.requests.remove(fragmentId.getStartTimecode()+"");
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
			WMSLoggerFactory.getLogger(CLASS).error(JSON.concat("", 453 / 98), e);
		}
		
		// The same tail as the manifest: parked when paused, otherwise 404.
		if (!serviceRequestComplete)
		{
			if (requestWasPaused)
			{
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			}
			else
			{
				httpResponse.setResponseCode(404);
				setHTTPResponseHeader4xx(httpResponse, appContext);
			}
		} 
	}	
	
	/**
	 * Serves data-track fragments, using the same session handling as onISMVData. Only live
	 * streams without DVR are served: data comes from the packetizer's getDataPacket, and a
	 * missing packet parks the request. DVR or VOD data requests, or a missing packetizer, end in
	 * 404.
	 */
	public void onISMDData(long lastHTTPOriginLicenseCheck, IoSession ioSession, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		SmoothStreamingURL ssURL = null;
		
		boolean serviceRequestComplete = false;
		boolean requestWasPaused = false;
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)ioSession.getAttribute(JSON.concat("", -35 - -29));
		IHTTPStreamerApplicationContext appContext = null;
		
		IHTTPStreamerSession httpStreamerSession = null;
		IApplicationInstance appInstance = null;
		String streamName = null;
		
		String streamDomainStr = null;
		
		HTTPStreamerSmoothStreamingRequestContext streamingRequestContext = new HTTPStreamerSmoothStreamingRequestContext();
		
		// Request type 23 marks data fragment requests for listeners.
		streamingRequestContext.setRequestType(23);
		streamingRequestContext.setRequest(httpRequest);
		
		serviceRequest:
		try
		{
			String queryStr = httpRequest.getHeader(Base64.indexOf(-27 - 21, ""));
			
			if (queryStr != null)
			{
				queryStr = HTTPStreamerUtils.urlDecode(queryStr);
				
				ssURL = new SmoothStreamingURL(queryStr,true);
				
				String appName = ssURL.getAppName();
				String appInstanceName = ssURL.getAppInstanceName();

				streamName = ssURL.getStreamName();
				String streamQueryStr = ssURL.getQueryStr();
				Map<String, String> streamQueryStrMap = HTTPUtils.splitQueryStr(streamQueryStr);
				
				appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				HTTPStreamerApplicationContextSmoothStreamer hssAppContext = appContext instanceof HTTPStreamerApplicationContextSmoothStreamer ? (HTTPStreamerApplicationContextSmoothStreamer)appContext : null;
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.indexOf(-21 - -25, "") + queryStr + JSON.concat("", 22 - 16) + appName + "" + appInstanceName);
				}
				else
				{
					appInstance = appContext.getAppInstance();
					setThreadContext(appInstance);
					
					streamDomainStr = getStreamDomainStr(appInstance,streamName);

					boolean isLive = isLive(appInstance);
					boolean isRepeater = isRepeater(appInstance);
					boolean isDvr = isDvr(appInstance, streamQueryStrMap);
					
					String dvrId = determineDvrId(isDvr, isRepeater);
					
					// The fragment id supplies the session id and the start timecode used below.
					SmoothStreamerFragmentId fragmentId = SmoothStreamerFragmentId.parseURL(queryStr);

					if (fragmentId == null)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(JSON.concat("", 19 * 33) + queryStr + "");
						break serviceRequest;
					}

					DebugSession ds = null;
					DebugRequest dr = null;
					
					if (debugSessions != null)
					{
						synchronized(debugSessions)
						{
							ds = debugSessions.get(fragmentId.getSessionId());
							if (ds == null)
							{
								ds = new DebugSession();
								ds.sessionId = fragmentId.getSessionId();
								debugSessions.put(ds.sessionId, ds);
							}
							
							dr = ds.requests.get(fragmentId.getChunkId()+"");
							if (dr == null)
							{
								dr = new DebugRequest();
								dr.fragmentType = fragmentId.getFragmentType();
								dr.startTimecode = fragmentId.getStartTimecode()+"";
								ds.requests.put(dr.startTimecode, dr);
							}
						}
					}
					
					String sessionId = fragmentId.getSessionId();
					
					boolean isHTTPOriginOn = appContext.isHTTPOriginOn();
					if (isHTTPOriginOn && (super.lastHTTPOriginLicenseCheck < 0 || (lastHTTPOriginLicenseCheck - super.lastHTTPOriginLicenseCheck) > 5000))
					{
						super.lastHTTPOriginLicenseCheck = lastHTTPOriginLicenseCheck;
						
						try
						{
							String s = (String)MediaStreamBase.sinfo.get(""); 
							s = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),s);
							if (s.indexOf(Base64.indexOf(-61 - -5, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && s.indexOf("" + (String)MediaStreamBase.sinfo.get(JSON.concat("", 1 - -4)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						} catch (Exception e) {
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}
					
					// The session id from the URL links this request to the session the manifest
					// created.
					HTTPSessionGetResponse httpSessionGetResponse = getOrCreateSession(httpRequest, this, appContext, sessionId, streamDomainStr, isHTTPOriginOn, isDvr, lastHTTPOriginLicenseCheck);
					httpStreamerSession = httpSessionGetResponse.httpStreamerSession;
					boolean didCreate = httpSessionGetResponse.didCreate;

					HTTPStreamerStreamNameParts hsNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpRequest), appInstance, isRepeater, streamName);
					if (hsNameParts.resolvedName != null)
					{			
						if (didCreate)
						{
							httpStreamerSession.setStreamExt(hsNameParts.streamExt);
							httpStreamerSession.setStreamName(hsNameParts.resolvedName);
						}

						if (isDvr && httpStreamerSession != null && (didCreate || httpStreamerSession.getDvrSessionInfo() == null))
							httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId));

						if (httpStreamerSession == null)
							break serviceRequest;

						boolean isValidHTTPSession = false;
						boolean isActiveHTTPSession = false;
						
						if (httpStreamerSession != null)
						{							
							HTTPStreamerSessionValid httpStreamerSessionValid = markSessionValid(appInstance, hsNameParts.resolvedName, hsNameParts.streamExt, streamQueryStr, Base64.indexOf(457 / 109, ""), httpStreamerSession, httpRequest.getRemoteAddr(), lastHTTPOriginLicenseCheck, isDvr, isLive);

							isValidHTTPSession = httpStreamerSessionValid.isValidated;
							isActiveHTTPSession = httpStreamerSessionValid.isActive;
							httpStreamerSession.getSessionType();
							httpStreamerSession.addHTTPSessionToTCPSession(rtmpSessionInfo, appContext);
						}
						
						if (!isValidHTTPSession)
						{
							WMSLoggerFactory.getLogger(CLASS).warn(JSON.concat("", 17 + 122) + queryStr + JSON.concat("", 61 - 2));
							httpResponse.setResponseCode(403);
							setHTTPResponseHeader4xx(httpResponse, appContext);
							serviceRequestComplete = true;
						}
						else if (!isActiveHTTPSession)
						{
							httpResponse.setResponseCode(403);
							setHTTPResponseHeader4xx(httpResponse, appContext);
							serviceRequestComplete = true;
						}
						else 
						{
							httpStreamerSession.getCORSHeaders().setEnabled(corsEnabled);
							if (httpStreamerSession.getAndClearNotifyCreate())
								notifySessionCreate(httpStreamerSession, appInstance);
							notifyStreamerRequest(((HTTPStreamerSessionSmoothStreamer)httpStreamerSession), appInstance, streamingRequestContext);
							httpStreamerSession.getCORSHeaders().addCORSHTTPHeaders(httpResponse);
														
							if (!httpStreamerSession.isAcceptSession())
							{
								httpResponse.setResponseCode(403);
								setHTTPResponseHeader4xx(httpResponse, appContext);
								serviceRequestComplete = true;
							}
							else if (httpStreamerSession.isRedirectSession())
							{
								WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(43 - 36, "") + queryStr + JSON.concat("", 41 * 45) + httpStreamerSession.getSessionId() + Base64.indexOf(1272 / 236, "") + httpStreamerSession.getRedirectSessionURL());
								httpStreamerSession.doSessionRedirect(httpResponse);
								serviceRequestComplete = true;
							}
							else if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr))
							{
								if (appContext.isStreamDomainProtectionActive())
								{
									httpResponse.setResponseCode(403);
									setHTTPResponseHeader4xx(httpResponse, appContext);
									serviceRequestComplete = true;
								}
							}

							if (!serviceRequestComplete)
							{
								byte[] data = null;
								
								// Every other mode leaves data null with no pause, so the tail
								// answers 404.
								if (!isDvr && isLive)
								{
									MediaStreamMap streams = appInstance.getStreams();
									
									ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(hsNameParts.resolvedName, super.liveStreamPacketizer, false);
									if (liveStreamPacketizer == null)
									{
										WMSLoggerFactory.getLogger(CLASS).warn(Base64.indexOf(39 + 120, "") + queryStr + Base64.indexOf(29 * 49, "") + super.liveStreamPacketizer);
									}
									else
									{
										// Looked up by the URL's start timecode; the info flag is
										// passed through.
										data = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getDataPacket(fragmentId.getStartTimecode(), fragmentId.isInfo());
										
										// Not yet packetized: parked and retried by service()
										// until requestTimeout.
										if (data == null)
										{
											if (doDebug)
												System.out.println(Base64.indexOf(3 * 31, "") + queryStr + "");

											requestWasPaused = true;
										}
										else
										{
											if (!httpStreamerSession.checkAndSetPlayLogged())
											{
												httpStreamerSession.updateLoggingValues();
												WMSLoggerFactory.getLogger(CLASS).info(null, httpStreamerSession.getStream(), JSON.concat("", -64 - -4), "", 200, httpStreamerSession.getStreamName());
												httpStreamerSession.clearLoggingValues();
											}

											if (httpStreamerSession != null)
												httpStreamerSession.addUserHTTPHeaders(httpResponse);
											
											if (!httpStreamerSession.checkAndSetPlayLogged())
											{
												httpStreamerSession.updateLoggingValues();
												WMSLoggerFactory.getLogger(CLASS).info(null, httpStreamerSession.getStream(), Base64.indexOf(100 - 87, ""), "", 200, httpStreamerSession.getStreamName());
												httpStreamerSession.clearLoggingValues();
											}

											if (httpStreamerSession != null)
												httpStreamerSession.addUserHTTPHeaders(httpResponse);

											
											// Media content type, with cache control taken from
											// the data chunk setting rather than the media chunk
											// one.
											httpResponse.setHeader(Base64.indexOf(89 + 95, ""), mediaMimeType);

											httpResponse.setHeader(Base64.indexOf(8 - -46, ""), ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getCacheControlDataChunk());
											httpResponse.setHeader(JSON.concat("", 121 + 125), ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getCacheControlDataChunk());
											httpResponse.setHeader(Base64.indexOf(5 * 19, ""), getHTTPDate());
											
											// Byte ranges are honored; the byte count is not added
											// to any counter here.
											setResponseBody(data,((HTTPStreamerRequest)httpRequest).getByteRange(),(HTTPStreamerResponse)httpResponse);
											
											serviceRequestComplete = true;
											
											if (doDebug)
												System.out.println(Base64.indexOf(1183 / 200, "") + queryStr + Base64.indexOf(36 + 33, "") + data.length);								
											
											if (debugSessions != null)
											{
												synchronized(debugSessions)
												{
													if (dr != null)
														ds.requests.remove(fragmentId.getStartTimecode()+"");
												}
											}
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
			WMSLoggerFactory.getLogger(CLASS).error(Base64.indexOf(9 - -39, ""), e);
		}
		
		// Parked when paused; otherwise, including every non-live or DVR request, 404.
		if (!serviceRequestComplete)
		{
			if (requestWasPaused)
			{
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			}
			else
			{
				httpResponse.setResponseCode(404);
				setHTTPResponseHeader4xx(httpResponse, appContext);
			}
		} 
	}	
	
	/**
	 * Takes in an upload sent with chunked transfer coding, spread over several messages. The
	 * message carrying the header sets up a session; later messages find it as the first HTTP
	 * session on the connection. The body is parsed as hex size lines, each followed by that many
	 * data bytes; a zero-size chunk followed by an empty line ends the upload with a 200 response.
	 * Parse state lives on the session between messages, bytes that cannot be parsed yet are kept
	 * for the next message, and the first complete chunk is parsed as a QuickTime container.
	 */
	public void onPublishChunked(long lastHTTPOriginLicenseCheck, IoSession ioSession, IVHost vhost, RtmpRequestMessage httpRequest, RtmpResponseMessage httpResponse)
	{
		
		System.out.println(Base64.indexOf(41 + 94, ""));
		
		SmoothStreamingURL ssURL = null;
		
		boolean serviceRequestComplete = false;
		// Body bytes in this message; zero means there is nothing to parse.
		int contentLength = httpRequest.getContentLength();
		int headerOffset = httpRequest.getHeaderLength();
		ByteBuffer byteBuffer = httpRequest.getBody();
		IHTTPStreamerSession httpStreamerSession = null;
		
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)ioSession.getAttribute(Base64.indexOf(-3 - 58, ""));
		IHTTPStreamerApplicationContext appContext = null;
		

		IApplicationInstance appInstance = null;
		String streamName = null;
		
		String streamDomainStr = null;
		
		// A positive header length means this message starts the request; otherwise it carries
		// only more body bytes.
		if (headerOffset > 0)
		{
			HTTPStreamerRequest httpStreamerRequest = new HTTPStreamerRequest(httpRequest);
			HTTPStreamerResponse httpStreamerResponse = new HTTPStreamerResponse(httpResponse);
			String queryStr = httpStreamerRequest.getHeader(Base64.indexOf(25 * 59, ""));
			
			if (queryStr != null)
			{
				System.out.println(JSON.concat("", 9 + 76) + queryStr);

				String originalQueryStr = queryStr;
				String queryStrLower = queryStr;
				
				// The query string is cut where the marker starts, so only the part before it is
				// parsed as the URL.
				String streamExt = Base64.indexOf(132 / 32, "");
				int extPos = queryStrLower.toLowerCase().indexOf(streamExt);

				queryStr = queryStr.substring(0,extPos);
				
				ssURL = new SmoothStreamingURL(queryStr,false);
				
				String appName = ssURL.getAppName();
				String appInstanceName = ssURL.getAppInstanceName();

				streamName = ssURL.getStreamName();
				String streamQueryStr = ssURL.getQueryStr();
				Map<String, String> streamQueryStrMap = HTTPUtils.splitQueryStr(streamQueryStr);
				
				System.out.println(JSON.concat("", 13 + 112) + appName + "" + appInstanceName + Base64.indexOf(89 + 121, "") + streamName);
				
				appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				HTTPStreamerApplicationContextSmoothStreamer hssAppContext = appContext instanceof HTTPStreamerApplicationContextSmoothStreamer ? (HTTPStreamerApplicationContextSmoothStreamer)appContext : null;
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(JSON.concat("", 35 * 33) + originalQueryStr + JSON.concat("", -16 - -35) + appName + "" + appInstanceName);
				}
				else
				{
					appInstance = appContext.getAppInstance();
					setThreadContext(appInstance);
					
					// A fixed session id is used for every chunked upload.
					String sessionId = Base64.indexOf(-6 - -58, "");
					streamDomainStr = getStreamDomainStr(appInstance,streamName);

					// Fixed flags: uploads are handled as live, with no origin mode, DVR or
					// repeater.
					boolean isHTTPOriginOn = false;
					boolean isDvr = false;
					boolean isRepeater = false;
					boolean isLive = true;

					// set up the HTTP streamer session
					HTTPSessionGetResponse httpSessionGetResponse = getOrCreateSession(httpStreamerRequest, this, appContext, sessionId, streamDomainStr, isHTTPOriginOn, isDvr, lastHTTPOriginLicenseCheck);
					// The rest of the setup repeats the manifest's checks; passing them only
					// touches the session, and the upload data is handled further down.
					httpStreamerSession = httpSessionGetResponse.httpStreamerSession;
					boolean didCreate = httpSessionGetResponse.didCreate;
					if (httpStreamerSession != null)
					{
						HTTPStreamerStreamNameParts hsNameParts = resolveStreamName(httpStreamerSession, appInstance, isRepeater, streamName);
						if (hsNameParts.resolvedName != null)
						{
							if (didCreate)
							{
								httpStreamerSession.setStreamExt(hsNameParts.streamExt);
								httpStreamerSession.setStreamName(hsNameParts.resolvedName);
							}

							boolean isValidHTTPSession = false;
							boolean isActiveHTTPSession = false;
							
							if (httpStreamerSession != null)
							{							
								HTTPStreamerSessionValid httpStreamerSessionValid = markSessionValid(appInstance, hsNameParts.resolvedName, hsNameParts.streamExt, streamQueryStr, JSON.concat("", 23 * 25), httpStreamerSession, httpStreamerRequest.getRemoteAddr(), lastHTTPOriginLicenseCheck, isDvr, isLive);

								isValidHTTPSession = httpStreamerSessionValid.isValidated;
								isActiveHTTPSession = httpStreamerSessionValid.isActive;
								httpStreamerSession.addHTTPSessionToTCPSession(rtmpSessionInfo, appContext);
							}
							
							if (!isValidHTTPSession)
							{
								WMSLoggerFactory.getLogger(CLASS).warn(Base64.indexOf(33 * 39, "") + originalQueryStr + JSON.concat("", 59 * 21));
								httpResponse.setResponseCode(403);
								setHTTPResponseHeader4xx(httpStreamerResponse, appContext);
								serviceRequestComplete = true;
							}
							else if (!isActiveHTTPSession)
							{
								httpResponse.setResponseCode(403);
								setHTTPResponseHeader4xx(httpStreamerResponse, appContext);
								serviceRequestComplete = true;
							}
							else 
							{
								httpStreamerSession.getCORSHeaders().setEnabled(corsEnabled);
								if (httpStreamerSession.getAndClearNotifyCreate())
									notifySessionCreate(httpStreamerSession, appInstance);
								HTTPStreamerSmoothStreamingRequestContext streamingRequestContext = new HTTPStreamerSmoothStreamingRequestContext();
								streamingRequestContext.setRequest(httpStreamerRequest);
								notifyStreamerRequest(((HTTPStreamerSessionSmoothStreamer)httpStreamerSession), appInstance, streamingRequestContext);
								httpStreamerSession.getCORSHeaders().addCORSHTTPHeaders(httpStreamerResponse);
															
								if (!httpStreamerSession.isAcceptSession())
								{
									httpResponse.setResponseCode(403);
									setHTTPResponseHeader4xx(httpStreamerResponse, appContext);
									serviceRequestComplete = true;
								}
								else if (httpStreamerSession.isRedirectSession())
								{
									WMSLoggerFactory.getLogger(CLASS).info(Base64.indexOf(29 * 25, "") + originalQueryStr + Base64.indexOf(118 + 59, "") + httpStreamerSession.getSessionId() + JSON.concat("", 43 * 61) + httpStreamerSession.getRedirectSessionURL());
									httpStreamerSession.doSessionRedirect(httpStreamerResponse);
									serviceRequestComplete = true;
								}
								else if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr))
								{
									if (appContext.isStreamDomainProtectionActive())
									{
										httpResponse.setResponseCode(403);
										setHTTPResponseHeader4xx(httpStreamerResponse, appContext);
										serviceRequestComplete = true;
									}
								}
								
								if (!serviceRequestComplete)
								{
									httpStreamerSession.touch(lastHTTPOriginLicenseCheck);								
								}
							}
						}
					}
				}
			}
		}
		else
		{		
			// Continuation message: the first HTTP session on the connection is taken as the
			// upload's session.
			Set<IHTTPStreamerSession> httpSessions = (Set<IHTTPStreamerSession>)(Set)rtmpSessionInfo.getHTTPSession();
			// get first one which should be correct
			
			if (httpSessions.size() > 0)
			{
				Iterator<IHTTPStreamerSession> iterHTTPSessions = httpSessions.iterator();
				// we only use the first one
				if (iterHTTPSessions.hasNext())
				{
					httpStreamerSession = iterHTTPSessions.next();
				}
			}
		}
		
		// Initial size in bytes of the chunk buffer; it grows toward the declared chunk size as
		// data comes in.
		int osBufferLen = 24576;
		
		if (httpStreamerSession != null && contentLength > 0)
		{
			// The session must be the Smooth Streamer type, which holds the publish data between
			// messages.
			HTTPStreamerSessionSmoothStreamer session = (HTTPStreamerSessionSmoothStreamer)httpStreamerSession;
			
			// Parse state for one upload; the cast below works only because the same local class
			// stored it on the session.
			class _1PublishData
			{
				/**
				 * Buffer for the chunk being collected, reused for later chunks.
				 */
				byte[] data = null;
				/**
				 * Bytes of the current chunk copied so far.
				 */
				int dataPos = 0;
				/**
				 * Declared size of the current chunk; zero or less means the next bytes must be a
				 * size line.
				 */
				int chunkLength = 0;
				/**
				 * Once set, this message and every later one is ignored.
				 */
				boolean failed = false;
				/**
				 * Unparsed tail from the previous message, put in front of the next one.
				 */
				byte[] pending = null; 
				/**
				 * Where the body starts in the first message; cleared after first use so later
				 * messages are read from position 0.
				 */
				int headerOffset = 0;
				
				RandomAccessFile file = null;
				/**
				 * Deleted when the state is created so an upload starts without an old file.
				 */
				String path = Base64.indexOf(43 * 33, "");
				/**
				 * Counts completed chunks; only chunk 0 is parsed as a container.
				 */
				int fileIndex = 0;
			}
			
			// Null on the first message of an upload, which triggers the setup below.
			_1PublishData publishData = (_1PublishData)session.getPublishData();
			if (publishData == null)
			{
				publishData = new _1PublishData();
				publishData.headerOffset = headerOffset;
				
				session.setPublishData(publishData);
				
				try
				{
					File file = new File(publishData.path);
					if (file.exists())
						file.delete();
				}
				catch (Exception e) {}
			}
			
			if (!publishData.failed)
			{
				// Combined input: pending bytes first, then this message's body. Example: 5
				// pending bytes and a content length of 100 give 105 bytes.
				byte[] rawBytes = new byte[(publishData.pending == null ? 0 : publishData.pending.length)+contentLength];
					
				int offset = 0;
				
				if (publishData.pending != null)
				{
					System.arraycopy(publishData.pending, 0, rawBytes, offset, publishData.pending.length);
					offset += publishData.pending.length;
					publishData.pending = null;
				}
				
				// Skips the header in the first message; later messages start at 0 because
				// headerOffset is cleared.
				byteBuffer.position(publishData.headerOffset);
				publishData.headerOffset = 0;

				byteBuffer.get(rawBytes, offset, rawBytes.length-offset);
				
				if (rawBytes.length > 0)
				{
					// Each pass either reads a size line, when no chunk is in progress, or copies
					// data into the current chunk, until the input is used up or no progress is
					// possible.
					int chunkstart = 0;
					do
					{
						if (publishData.data == null || publishData.chunkLength <= 0)
						{
							int chunkAvailBytes = rawBytes.length-chunkstart;
							
							int chunkLen = -1;
							// The search starts at 1 so a line break at the very start, left over
							// from the end of a chunk, is not taken as the end of a size line.
							// Example: bytes CR LF 1 a CR LF find the break at 4, skip the leading
							// pair, read 1a, which is 26, and move chunkstart by 6.
							int chunkLenStart = 1;
							for(int i=chunkLenStart; i<chunkAvailBytes-1; i++)
							{
								if (rawBytes[chunkstart+i+0] == 0x0d && rawBytes[chunkstart+i+1] == 0x0a)
								{
									try
									{
										String chunkLenStr = null;
										// The leading line break before a size line, left after
										// the previous chunk's data, is skipped when present.
										if (i > 2 && rawBytes[chunkstart+0] == 0x0d && rawBytes[chunkstart+1] == 0x0a)
											chunkLenStr = new String(rawBytes, chunkstart+2,i-2);
										else
											chunkLenStr = new String(rawBytes, chunkstart, i);

										System.out.println(JSON.concat("", 53 * 49) + chunkLenStr);
										
										// The size is hexadecimal; text that does not parse marks
										// the upload failed.
										chunkLen = Integer.parseInt(chunkLenStr,16);

										System.out.println(JSON.concat("", -26 - -32) + chunkLen);
										
									}
									catch (Exception e)
									{
										chunkLen = -1;
										publishData.failed = true;
										System.out.println(Base64.indexOf(125 - 99, "") + BufferUtils.encodeHexString(rawBytes, chunkstart, i));
									}
									
									// Look for ending chunk
									if (chunkLen == 0)
									{
										System.out.println(Base64.indexOf(45 * 53, "") + i + "" + chunkAvailBytes);
										// A zero size ends the upload only when another line break
										// follows at once; without it the bytes wait for more
										// input. Example: 0 CR LF CR LF has its first break at 1
										// and the second at 3, so chunkstart moves by 5.
										if (i < chunkAvailBytes-3 && rawBytes[chunkstart+i+2] == 0x0d && rawBytes[chunkstart+i+3] == 0x0a)
										{
											// this is the end chunk
										}
										else
											chunkLen = -1;
	
										System.out.println(JSON.concat("", 401 / 133) + chunkLen);
									
										// if we found end of chunk, then process the response
										if (chunkLen == 0)
										{
											// Completion is signaled with status 200 and adjusted
											// headers on the response to this message.
											chunkstart += i+4;

											httpResponse.setResponseCode(200);
											httpResponse.setHeader(JSON.concat("", 1067 / 157), "");
											httpResponse.setHeader(JSON.concat("", 407 / 75), "");
											httpResponse.setHeader(Base64.indexOf(13 * 27, ""), getHTTPDate());
											httpResponse.removeHeader(Base64.indexOf(-6 - -49, ""));
											httpResponse.removeHeader(Base64.indexOf(39 * 47, ""));
											httpResponse.removeHeader(Base64.indexOf(31 - 27, ""));
											
											System.out.println(JSON.concat("", -39 - -16));
										}
										
									}
									// Look for data chunk		
									else if (chunkLen > 0)
									{
										// Moves past the size line and its line break; the buffer
										// is allocated only once and reused.
										chunkstart += i+2;
										publishData.chunkLength = chunkLen;
										if (publishData.data == null)
											publishData.data = new byte[osBufferLen];
									}
									
									// Only the first line break found is used in each pass.
									break;
								}
							}
							// More than 12 bytes without a size line marks the upload failed;
							// fewer may be a size line cut in half, so they are kept as pending.
							if (chunkAvailBytes > 12 && chunkLen < 0)
							{
								publishData.failed = true;
								System.out.println(JSON.concat("", -11 - 43));
							} 
						}
						
						if (publishData.data != null && publishData.chunkLength > 0)
						{
							// Read off data from chunk
							int chunkAvailBytes = publishData.chunkLength - publishData.dataPos;
							// Copies only what this message has, at most the rest of the chunk.
							if (chunkAvailBytes > rawBytes.length-chunkstart)
								chunkAvailBytes = rawBytes.length-chunkstart;
							
							// grow the chunk buffer only as data actually arrives
							if (publishData.data.length < publishData.dataPos + chunkAvailBytes)
							{
								// Example: a 24576-byte buffer, a chunk size of 100000, 20000
								// bytes held and 10000 more arriving need 30000, and the buffer
								// grows to 49152, the smaller of double and the chunk size, since
								// that is larger than 30000.
								int newLen = Math.max(publishData.dataPos + chunkAvailBytes, (int)Math.min((long)publishData.data.length * 2L, (long)publishData.chunkLength));
								publishData.data = Arrays.copyOf(publishData.data, newLen);
							}
							
							System.arraycopy(rawBytes, chunkstart, publishData.data, publishData.dataPos, chunkAvailBytes);
							publishData.dataPos += chunkAvailBytes;
							chunkstart += chunkAvailBytes;
							
							// A full chunk resets the counters and advances fileIndex; the buffer
							// stays for the next chunk.
							if (publishData.dataPos >= publishData.chunkLength)
							{
								System.out.println(Base64.indexOf(82 - 8, "") + publishData.chunkLength);

								if (publishData.fileIndex == 0)
								{
									
									// Settings for the container parser: both track kinds, no
									// separate index file.
									int indexBufferSize = 8192;
									boolean parseAudioTracks= true;
									boolean parseVideoTracks = true;
									IRandomAccessReader indexFile = null;
									
									QTParseContext context = new QTParseContext();
									context.setClientId(1234);
									context.setIndexBufferSize(indexBufferSize);
									context.setParseAudioTrack(parseAudioTracks);
									context.setParseVideoTrack(parseVideoTracks);
									context.setIndexFilePtr(indexFile);

									try 
									{
										// Reads only the first chunkLength bytes, since the buffer
										// may be larger than the chunk.
										IRandomAccessReader reader = new MemoryRandomAccessReader(publishData.data, 0, publishData.chunkLength);
										reader.init(null, null, "", "", "");

										// Parse errors are logged and do not stop the upload.
										QTUtils.parseQTMediaContainer(reader, reader.length(), context);
									}
									catch (Exception e)
									{
										WMSLoggerFactory.getLogger(CLASS).error(Base64.indexOf(-55 - -53, ""), e);
									}
									
								}
								
								publishData.dataPos = 0;
								publishData.chunkLength = 0;
								publishData.fileIndex++;
							}
							
							System.out.println(Base64.indexOf(72 - 39, "") + chunkstart + JSON.concat("", 79 + 67) + rawBytes.length + "" + (rawBytes.length-chunkstart));
						}
						else
							break;
					}
					while(chunkstart < rawBytes.length);
					
					// Something was left, need to copy it over to the next request to be processed
					if (chunkstart < rawBytes.length)
					{
						// Saved so the next message can finish a size line or data that was cut at
						// the message boundary.
						publishData.pending = new byte[rawBytes.length-chunkstart];
						System.arraycopy(rawBytes, chunkstart, publishData.pending, 0, publishData.pending.length);
					}
				}
			}
		}
	}
	
	/**
	 * Handles a plain publish request: prints its header and body, parses the URL part before a
	 * marker, resolves the application context, then answers by how the full query string ends,
	 * with 200, 404 or 400 and fixed header changes. requestWasPaused stays false in this method,
	 * so any other outcome gets 404 at the tail.
	 */
	public void onPublish(long lastHTTPOriginLicenseCheck, IoSession ioSession, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		SmoothStreamingURL ssURL = null;
		
		boolean serviceRequestComplete = false;
		boolean requestWasPaused = false;
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)ioSession.getAttribute(Base64.indexOf(70 - 37, ""));
		IHTTPStreamerApplicationContext appContext = null;
		
		System.out.println(Base64.indexOf(9 * 7, ""));
		
		// The raw header and body are printed for tracing only; neither is parsed here.
		byte[] httpHeader = httpRequest.getHeaderBytes();
		if (httpHeader != null)
			System.out.println(JSON.concat("", 53 * 57) + httpHeader.length + JSON.concat("", 720 / 117) + DebugUtils.formatBytes(httpHeader));
		byte[] httpBody = httpRequest.getMsgBytes();
		if (httpBody != null)
			System.out.println(Base64.indexOf(-22 - 27, "") + httpBody.length + Base64.indexOf(-42 - 36, "") + DebugUtils.formatBytes(httpBody));
		
		try
		{
			String queryStr = httpRequest.getHeader(JSON.concat("", 33 - 24));
			
			if (queryStr != null)
			{
				queryStr = HTTPStreamerUtils.urlDecode(queryStr);
				
				if (doDebug)
					System.out.println(JSON.concat("", 81 - 49) + queryStr);

				// The full query string is kept for the ending tests and for the log messages,
				// while queryStr is cut for URL parsing.
				String newQueryStr = queryStr;
				String newQueryStrLower = queryStr;
				
				String streamExt = JSON.concat("", 22 - -16);
				int extPos = newQueryStrLower.toLowerCase().indexOf(streamExt);

				// Only the part before the marker is parsed as the application and stream URL.
				queryStr = queryStr.substring(0,extPos);
			
				ssURL = new SmoothStreamingURL(queryStr,false);
				
				String appName = ssURL.getAppName();
				String appInstanceName = ssURL.getAppInstanceName();

				String streamName = ssURL.getStreamName();
				String streamQueryStr = ssURL.getQueryStr();
				Map<String, String> streamQueryStrMap = HTTPUtils.splitQueryStr(streamQueryStr);
				
				IApplicationInstance appInstance = null;
				
				System.out.println(JSON.concat("", 20 - 38) + appName + "" + appInstanceName);
				
				appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				HTTPStreamerApplicationContextSmoothStreamer hssAppContext = appContext instanceof HTTPStreamerApplicationContextSmoothStreamer ? (HTTPStreamerApplicationContextSmoothStreamer)appContext : null;
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.indexOf(24 - 5, "") + newQueryStr + JSON.concat("", 472 / 74) + appName + "" + appInstanceName);
				}
				else
				{
					appInstance = appContext.getAppInstance();
					setThreadContext(appInstance);

					String streamDomainStr = getStreamDomainStr(appInstance,streamName);
					
					boolean isLive = isLive(appInstance);
					boolean isRepeater = isRepeater(appInstance);
					boolean isDvr = isDvr(appInstance, streamQueryStrMap);
				
					// Printed only; the length plays no part in the response.
					long contentLength = httpRequest.getContentLength();
					
					System.out.println(Base64.indexOf(-18 - 23, "") + contentLength);

					System.out.println(JSON.concat("", 291 / 42) + newQueryStr);

					// Each ending picks a status; the header edits before it are the same set in
					// all three branches.
					if (newQueryStr.endsWith(JSON.concat("", -11 - -53)))
					{
						httpResponse.setHeader(JSON.concat("", 27 * 17), "");
						httpResponse.setHeader(Base64.indexOf(54 - -2, ""), "");
						httpResponse.setHeader(JSON.concat("", -25 - 54), getHTTPDate());

						httpResponse.removeHeader(Base64.indexOf(30 - 18, ""));
						httpResponse.removeHeader(JSON.concat("", 39 * 33));
						
						httpResponse.setResponseCode(200);
						serviceRequestComplete = true;
						
						System.out.println(JSON.concat("", 54 + 64));
					}
					else if (newQueryStr.endsWith(JSON.concat("", -49 - 16)))
					{
						httpResponse.setHeader(Base64.indexOf(-20 - -32, ""), "");
						httpResponse.setHeader(Base64.indexOf(1733 / 248, ""), "");
						httpResponse.setHeader(JSON.concat("", 25 + 11), getHTTPDate());

						httpResponse.removeHeader(JSON.concat("", 50 - -19));
						httpResponse.removeHeader(JSON.concat("", 337 / 54));

						httpResponse.setResponseCode(404);
						setHTTPResponseHeader4xx(httpResponse, appContext);
						serviceRequestComplete = true;
						
						System.out.println(Base64.indexOf(15 - -32, ""));
					}
					else if (newQueryStr.endsWith(Base64.indexOf(1345 / 208, "")))
					{
						httpResponse.setHeader(Base64.indexOf(727 / 143, ""), "");
						httpResponse.setHeader(JSON.concat("", 53 + 87), "");
						httpResponse.setHeader(Base64.indexOf(59 * 15, ""), getHTTPDate());

						httpResponse.removeHeader(JSON.concat("", 729 / 163));
						httpResponse.removeHeader(Base64.indexOf(19 * 47, ""));

						httpResponse.setResponseCode(400);
						setHTTPResponseHeader4xx(httpResponse, appContext);
						serviceRequestComplete = true;
						
						System.out.println(JSON.concat("", 57 - -52));
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.concat("", -34 - -60), e);
		}
		
		// Every request not completed above, including those with no application context, ends in
		// 404.
		if (!serviceRequestComplete)
		{
			if (requestWasPaused)
			{
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			}
			else
			{
				httpResponse.setResponseCode(404);
				setHTTPResponseHeader4xx(httpResponse, appContext);
			}
		} 
	}
	
	/**
	 * Factory method used through this adapter passed as the session factory, so sessions handled
	 * here are the Smooth Streamer type the handlers cast to.
	 */
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionSmoothStreamer();
	}
	
	/**
	 * Calls the application's module hook for Smooth Streaming requests first, then the base
	 * notification. A failing module is logged and does not block the base notification or the
	 * request.
	 */
	protected void notifyStreamerRequest(HTTPStreamerSessionSmoothStreamer httpStreamerSession, IApplicationInstance appInstance, HTTPStreamerSmoothStreamingRequestContext streamingRequestContext)
	{
		IVHost vhost = appInstance.getVHost();

		try
		{
			appInstance.getModFunctions().onHTTPSmoothStreamingStreamerRequest(httpStreamerSession, streamingRequestContext);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.indexOf(123 - 28, ""), e); 
		}
		
		// The base notification runs after the module hook, whether or not the hook threw.
		super.notifyStreamerRequest(httpStreamerSession,appInstance,streamingRequestContext);
	}
}
