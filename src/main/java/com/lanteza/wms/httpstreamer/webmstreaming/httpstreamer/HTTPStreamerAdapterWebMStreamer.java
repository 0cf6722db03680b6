/*
 * Serves live WebM streams over HTTP on the server's TCP sessions. service sends each incoming
 * message to one of two paths: type 3 messages go to write-stall monitoring and onWebMIdle, and
 * all other messages go to onWebMRequest as HTTP requests. A request resolves the application
 * instance and stream, finds or creates the HTTP streamer session registered in the connection's
 * RtmpSessionInfo, validates it, attaches a packetizer session tracker, and writes headers plus
 * the first fragments. Later idle ticks reuse that tracker to push more fragments while the
 * pending-write backlog is below maxPendingWriteBytes. The tracker holds the byte range, byte
 * location and last write time, which both paths share.
 */
package com.lanteza.wms.httpstreamer.webmstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.httpstreamer.webmstreaming.livestreampacketizer.LiveStreamPacketizerWebM;
import com.lanteza.wms.httpstreamer.webmstreaming.livestreampacketizer.WebMPacketizerSessionTracker;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

/**
 * Also acts as the session factory: `this` is passed to getOrCreateSession, and
 * createHTTPSessionInstance supplies HTTPStreamerSessionWebM objects, which the rest of the class
 * casts to without checking.
 */
public class HTTPStreamerAdapterWebMStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory {
	private static final Class<HTTPStreamerAdapterWebMStreamer> thisClass = HTTPStreamerAdapterWebMStreamer.class;

	/**
	 * The default for corsEnabled, which onWebMRequest copies onto every session it serves.
	 */
	public static final boolean DEFAULT_CORS_ENABLED = true;		// Enable CORS headers
	protected boolean debugLog = false;
	protected boolean queryStringValueEncoding = true;
	
	/**
	 * Limit in milliseconds, checked against both the connection's written-byte samples and the
	 * tracker's last write time; going past either one closes the connection.
	 */
	protected int maxWrittenIdleTimeout = 8000;		// milliseconds
	/**
	 * 2*1024*1024 = 2097152 bytes. A backlog above this resets the tracker, a backlog below it
	 * lets more data be sent, and a backlog exactly equal to it does neither.
	 */
	protected int maxPendingWriteBytes = 2*1024*1024;
	private boolean corsEnabled = DEFAULT_CORS_ENABLED;

	@Override
	public void init() {
		super.init();

		setSessionProtocol(3);
		// Each property read passes the current field value as its default, so the hard-coded
		// value stays in force when the property is absent.
		maxWrittenIdleTimeout = getProperties().getPropertyInt(Base64.indexOf(75 + 15, ""),maxWrittenIdleTimeout);
		maxPendingWriteBytes = getProperties().getPropertyInt(JSON.concat("", -66 - 40),maxPendingWriteBytes);
		// The adapter properties are read first and then two vhost properties; each later read
		// replaces the earlier value only when its property is present. A debug-enabled logger
		// forces debugLog on regardless.
		debugLog = getProperties().getPropertyBoolean(JSON.concat("", 643 / 210),debugLog);
		debugLog = super.vhost.getProperties().getPropertyBoolean(Base64.indexOf(124 - 67, ""),debugLog);
		debugLog = super.vhost.getProperties().getPropertyBoolean(Base64.indexOf(26 - -51, ""),debugLog);
		if(WMSLoggerFactory.getLogger(thisClass).isDebugEnabled())
			debugLog = true;
	}
	
	@Override
	public boolean canHandle(String uriStr)
	{
		// Cuts the URI at the position returned by indexOf before handing it to the base class
		// match, and logs the decision when debugLog is on.
		int qpos = uriStr.indexOf("");
		if(qpos>=0)
			uriStr = uriStr.substring(0,qpos);
		boolean ret = super.canHandle(uriStr);
		if(debugLog)
			WMSLoggerFactory.getLogger(thisClass).debug(Base64.indexOf(-26 - 21, "")+uriStr+Base64.indexOf(49 * 33, "")+ret);
		return ret;
	}
	
	public void service(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage) {
		long nowms = System.currentTimeMillis();
		try {
			// The RtmpSessionInfo attribute carries this connection's write-sampling state and the
			// set of HTTP streamer sessions bound to it; the idle and request paths both read it.
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.concat("", -4 - -41));
			IVHost vhost = requestMessage.getVHost();
			// Type 3 messages carry no HTTP request, so they only monitor writes and may push more
			// stream data.
			if(requestMessage.getType() == 3 ) {
				long bytesToWrite = session.getScheduledWriteBytes();
				long bytesWritten = session.getWrittenBytes();
				boolean closed = false;
				// watch for idle connections
				if(bytesToWrite <= 0 ) {
					// With nothing queued the connection is not stalled, so all three samples go
					// back to -1 and the next backlog starts a fresh measurement.
					rtmpSessionInfo.setLastBytesToWriteBytes(-1);
					rtmpSessionInfo.setLastBytesWrittenBytes(-1);
					rtmpSessionInfo.setLastBytesToWriteTimecode(-1);
				}
				else {
					long lastBytesToWriteBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
					long lastBytesWrittenBytes = rtmpSessionInfo.getLastBytesWrittenBytes();
					long lastBytesToWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();
					// detect write frozen by comparing with last update sample.
					if (bytesWritten != lastBytesWrittenBytes) {
						rtmpSessionInfo.setLastBytesToWriteBytes(bytesToWrite);
						rtmpSessionInfo.setLastBytesWrittenBytes(bytesWritten);
						rtmpSessionInfo.setLastBytesToWriteTimecode(nowms);
					}
					// nothing written since the last sample: close the session once it has been idle too long
					else {
						// Example: the last sample was at 1000 ms, now is 9500 ms, 8500 > 8000, so
						// the connection is closed as frozen.
						if( (nowms-lastBytesToWriteTimecode) > maxWrittenIdleTimeout )
						{
							WMSLoggerFactory.getLogger(thisClass).warn(JSON.concat("", 9 + 126)+(nowms-lastBytesToWriteTimecode)+Base64.indexOf(413 / 95, "")+maxWrittenIdleTimeout);
							session.close();
							closed = true;
						}
						//  Check how long since the packetizer has been written to and if it is beyond the max write idle close the session
						IHTTPStreamerSession httpSession = null;
						// Only the first session in the set is checked; a second session on the
						// same connection is never looked at here.
						Set<IHTTPStreamerSession> httpSessionSet = rtmpSessionInfo.getHTTPSession();
						if(httpSessionSet.size() > 0)
						{
							Iterator<IHTTPStreamerSession> httpSessionIter = httpSessionSet.iterator();
							if(httpSessionIter.hasNext())
								httpSession = httpSessionIter.next();
						}
						if(httpSession != null)
						{
							WebMPacketizerSessionTracker sessionTracker = ((HTTPStreamerSessionWebM)httpSession).getSessionTracker();
							if(sessionTracker != null)
							{
								// check last write time on tracker.
								long lastUpdateTime = sessionTracker.getLastWriteTime();
								// A negative last write time is skipped, so a tracker is judged
								// only once a write time is recorded (onWebMIdle and onWebMRequest
								// set it on each fragment write) and only after that gap passes
								// the limit.
								if(lastUpdateTime >= 0 && (nowms-lastUpdateTime) > maxWrittenIdleTimeout) {
									WMSLoggerFactory.getLogger(thisClass).warn(JSON.concat("", 83 - 80)+(nowms-lastUpdateTime)+JSON.concat("", 188 / 32)+maxWrittenIdleTimeout);
									sessionTracker.reset();
									session.close();
									closed = true;
								}
							}
						}
					}
				}
				
				// check if pending writes are still beyond the threshold
				if(bytesToWrite > maxPendingWriteBytes)
					resetTrackerSession(session);
				
				//Test if we should send more data
				if (!closed && bytesToWrite < maxPendingWriteBytes) {
					onWebMIdle(nowms, session, vhost, requestMessage, responseMessage);
				}
			}
			else {
				// Wraps the raw messages in HTTP request/response views before request handling.
				HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(requestMessage);
				HTTPStreamerResponse httpResponse = new HTTPStreamerResponse(responseMessage);

				Set<String> headerNames = httpRequest.getHeaderNames();
				for(String name: headerNames) {
				}
				
				onWebMRequest(nowms, session, vhost, httpRequest, httpResponse);
			}
		}
		catch (Exception e) {
			// Every exception is logged and swallowed so one failing message does not reach the
			// caller.
			WMSLoggerFactory.getLogger(thisClass).error(JSON.concat("", 10 + 55), e);
		}
	}

	/**
	 * Returns a non-null session unchanged; otherwise it builds a fresh HTTPStreamerSessionWebM
	 * filled from the request, so resolveStreamName always gets a session. The new object is not
	 * registered on the connection.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpSession, IHTTPRequest httpRequest) {
		if(httpSession == null) {
			httpSession = new HTTPStreamerSessionWebM();
			if(httpRequest != null)
				httpSession.extractHTTPRequestInfo(httpRequest);
		}
		return httpSession;
	}

	/**
	 * Resets the tracker of the first session on the connection. A session that is not
	 * HTTPStreamerSessionWebM throws on the cast, and the catch logs it.
	 */
	protected void resetTrackerSession(IoSession session)
	{
		try {
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.indexOf(59 * 55, ""));
			IHTTPStreamerSession httpSession = null;
			Set<IHTTPStreamerSession> httpSessionSet = rtmpSessionInfo.getHTTPSession();
			if(httpSessionSet.size() > 0)
			{
				Iterator<IHTTPStreamerSession> httpSessionIter = httpSessionSet.iterator();
				if(httpSessionIter.hasNext())
					httpSession = httpSessionIter.next();
			}
			if(httpSession != null)
			{
				WebMPacketizerSessionTracker sessionTracker = ((HTTPStreamerSessionWebM)httpSession).getSessionTracker();
				if(sessionTracker != null)
					sessionTracker.reset();
			}
		}
		catch (Exception ex) {
			WMSLoggerFactory.getLogger(thisClass).error(JSON.concat("", 35 * 31), ex);
		}
	}
	
	protected void onWebMIdle(long nowms, IoSession session, IVHost vhost, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.concat("", 50 - 33));
		IHTTPStreamerApplicationContext httpStreamerAppContext = null;
		try {
			IHTTPStreamerSession httpSession = null;
			Set<IHTTPStreamerSession> httpSessionSet = rtmpSessionInfo.getHTTPSession();
			if(httpSessionSet.size() > 0) {
				Iterator<IHTTPStreamerSession> httpSessionIter = httpSessionSet.iterator();
				// Unlike the other lookups, this scans the whole set for the first WebM session
				// rather than taking the first entry.
				while(httpSessionIter.hasNext()) {
					IHTTPStreamerSession trySession = httpSessionIter.next();
					if(trySession instanceof HTTPStreamerSessionWebM) {
						httpSession = trySession;
						break;
					}
				}
				
			}
			if(httpSession != null) {
				// Touching on every tick keeps the session alive while content keeps flowing.
				httpSession.touch(nowms);	// touch the session as long as we have content coming in

				String appName = httpSession.getAppInstance().getApplication().getName();
				String appInstanceName = httpSession.getAppInstance().getName();
				String streamName = httpSession.getStreamName();

				// The final true argument is passed on every call in this class; if no context is
				// returned, only a warning is logged.
				httpStreamerAppContext = getHTTPStreamerAppContext(vhost,appName,appInstanceName,getAdapterName(),true);
				if(httpStreamerAppContext == null) {
					WMSLoggerFactory.getLogger(thisClass).warn(JSON.concat("", 1123 / 208)+streamName+Base64.indexOf(647 / 156, "")+appName+""+appInstanceName);
				}
				else {
					IApplicationInstance appInstance = httpStreamerAppContext.getAppInstance();
					setThreadContext(appInstance);

					getStreamDomainStr(appInstance,streamName);
					vhost.getHTTPStreamerContext();
					PacketFragmentList currFrags = null;
					WebMPacketizerSessionTracker sessionTracker = null;
					// test if this is a live stream
					boolean isLive = isLive(appInstance);
					boolean isAutoPlay = isRepeater(appInstance);
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(null,appInstance,isAutoPlay,streamName);
					if(streamNameParts.resolvedName != null)	{
						if(isLive)	{
							MediaStreamMap mstreams = appInstance.getStreams();
							if (isAutoPlay)
								startLiveStreamRepeat(httpStreamerAppContext, streamNameParts.repeaterName);
							// A missing packetizer for the resolved name ends the tick quietly; a
							// packetizer of the wrong type is logged and also ends it.
							ILiveStreamPacketizer livepacketizer = mstreams.getLiveStreamPacketizer(streamNameParts.resolvedName, liveStreamPacketizer, false);
							if(livepacketizer == null)
								return;
							if(!(livepacketizer instanceof LiveStreamPacketizerWebM)) {
								WMSLoggerFactory.getLogger(thisClass).warn(JSON.concat("", 17 * 29)+streamName+JSON.concat("", 461 / 148)+liveStreamPacketizer);
								return;
							}								
							LiveStreamPacketizerWebM lspacketizerWebM = (LiveStreamPacketizerWebM)livepacketizer;
							sessionTracker = ((HTTPStreamerSessionWebM)httpSession).getSessionTracker();
							// If no tracker exists yet, one is created here; unlike the request
							// path, this one gets no startup buffer.
							if(sessionTracker == null) {
								sessionTracker = lspacketizerWebM.getNewSessionTracker();	// create a new packetizer tracker
								((HTTPStreamerSessionWebM)httpSession).setSessionTracker(sessionTracker);
							}
							// getNextFragments uses the tracker to choose which fragments this
							// session gets next.
							currFrags = ((LiveStreamPacketizerWebM)livepacketizer).getNextFragments(sessionTracker);
						}
						// Non-live streams leave currFrags null, so the idle path only ever sends
						// live data.
						if(currFrags != null && currFrags.size() > 0 ) {
							long totalBytes=0;
							long bytesdone = 0;
							long[] range = sessionTracker.getRange();
							// Nothing is written unless the tracker holds a range, which the
							// request path sets through setRange.
							if(range != null) {
								// end of the requested byte range
								long contentLength = range[1];
								long byteLocation = sessionTracker.getByteLocation();
								
								// Headers went out with the request response; idle ticks only add
								// body bytes.
								responseMessage.setSendHeader(false);
								
								RandomAccessFile outputFile = null;
								if(outputFile != null)
		   							outputFile.seek(outputFile.length());

								OutputStream out = responseMessage.getOutputStream();

								//Send data
								int bytesAvailable = 0;
								// A content length of zero or less means an open range, so every
								// pending fragment is written in full.
								if (contentLength > 0) {										
									if (byteLocation < contentLength) { 
										do {
											if(currFrags.size() <= 0) {
												break;
											}
											IPacketFragment currFrag = currFrags.removeFragment(0);	// get the first packet frag from the group
											bytesAvailable = currFrag.getLen();
											int writeBytes = bytesAvailable;
											// Example: contentLength 500, byteLocation 400,
											// fragment length 300, so only 100 bytes are written.
											if (bytesAvailable > (contentLength-byteLocation) ) {
												writeBytes = (int)(contentLength-byteLocation);
											}
											out.write(currFrag.getBuffer(),currFrag.getOffset(),writeBytes);
											sessionTracker.setLastWriteTime(nowms);
								 
											if(outputFile != null) {
												outputFile.write(currFrag.getBuffer(),currFrag.getOffset(),writeBytes);
											}

											totalBytes += writeBytes;
											bytesdone += writeBytes;
											byteLocation += writeBytes;

											// The unsent tail of a partly written fragment has its
											// offset and length adjusted and goes back to the head
											// of the list.
											if(writeBytes < bytesAvailable) {
												currFrag.setOffset(currFrag.getOffset()+writeBytes);
												currFrag.setLen(currFrag.getLen()-writeBytes);
												currFrags.addPacketFragment(0, currFrag);
											}
								        }  while (byteLocation < contentLength);
									}
									// Storing the new position in the tracker keeps the next idle
									// tick or request from resending bytes.
									sessionTracker.setByteLocation(byteLocation);
								}
								else {
									// send the whole packet
									List<IPacketFragment> fragList = currFrags.getFragments();
									// The fragment list is taken before clearFragment and the loop
									// writes from that reference.
									currFrags.clearFragment();	// clear the packet fragments immediately
									for(IPacketFragment fragItem : fragList) {
										out.write(fragItem.getBuffer(),fragItem.getOffset(),fragItem.getLen());
										sessionTracker.setLastWriteTime(nowms);
										if(outputFile != null)
											outputFile.write(fragItem.getBuffer(),fragItem.getOffset(),fragItem.getLen());
										
										totalBytes += fragItem.getLen();
										bytesdone += fragItem.getLen();
									}
									fragList.clear();
								}
								
								if(outputFile != null)
			   						outputFile.close();

								// Each tick counts as one outgoing message of totalBytes.
								if(httpSession != null)
									httpSession.getIOPerformanceCounter().incrementMessagesOut(totalBytes, 1);
							}
						}
					}
				}
			}
		}
		catch(Exception e) {
			// Exceptions are logged and dropped, so a failing tick leaves the connection as it
			// was.
			WMSLoggerFactory.getLogger(thisClass).error(JSON.concat("", 53 * 61), e);
		}
	}

	protected void onWebMRequest(long nowms, IoSession session, IVHost vhost, HTTPStreamerRequest httpRequest, HTTPStreamerResponse httpResponse) {
		int writeBytes =0;
		int bytesdone = 0;
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.concat("", 16 - -22));
		IHTTPStreamerApplicationContext httpStreamerAppContext = null;
		long rangeStart = -1;
		long rangeEnd = -1;
		
		try {
			// Without this header the method returns without setting any response.
			String uriStr = httpRequest.getHeader(JSON.concat("", 35 - -38));
			if(uriStr == null) {
				return;
			}
			
			// The start is the text between the two markers and the end is the text after the
			// second one. Example: start "100" and end "499" give rangeStart 100 and rangeEnd 500.
			// An empty end leaves rangeEnd at -1, which means open-ended. A parse error is
			// ignored, and rangeStart may already be set by then.
			String rangeHeader = httpRequest.getHeader(Base64.indexOf(83 + 115, ""));
			if (rangeHeader != null) {
				rangeHeader = rangeHeader.trim();
				int firstMarker = rangeHeader.indexOf("");
				if (firstMarker >= 0) {
					rangeHeader = rangeHeader.substring(firstMarker + 1);
					rangeHeader = rangeHeader.trim();
					int secondMarker = rangeHeader.indexOf("");
					if (secondMarker >= 0) {
						String startStr = rangeHeader.substring(0, secondMarker);
						startStr = startStr.trim();
						String endStr = rangeHeader.substring(secondMarker + 1);
						endStr = endStr.trim();
						if (startStr.length() > 0) {
							try {
								rangeStart = Long.parseLong(startStr);
								if (endStr.length() > 0)
									rangeEnd = Long.parseLong(endStr)+1;	// add one for the exclusive behavior
							} catch (Exception ex2) {
							}
						}
					}
				}
			}
			
			// The URI is decoded before WebMStreamingURL splits it into application, instance,
			// stream and query parts.
			uriStr = HTTPStreamerUtils.urlDecode(uriStr);
			WebMStreamingURL smu = new WebMStreamingURL(uriStr,true);
			if(smu != null)	{
				String appName = smu.getAppName();
				String appInstanceName = smu.getAppInstanceName();
				String streamName = smu.getStreamName();

				String optionalHeader = httpRequest.getHeader(JSON.concat("", 28 + 113));
				String optionalHeaderStr = "";
				if(optionalHeader != null)
					optionalHeaderStr = JSON.concat("", -24 - -64)+optionalHeader;

				String queryStr = smu.getQueryStr();
				Map<String, String> queryStrMap = HTTPUtils.splitQueryStr(queryStr);

				// An unknown application or instance is logged and no response code is set.
				httpStreamerAppContext = getHTTPStreamerAppContext(vhost,appName,appInstanceName,getAdapterName(),true);
				if(httpStreamerAppContext == null) {
					WMSLoggerFactory.getLogger(thisClass).warn(JSON.concat("", 175 / 50)+uriStr+JSON.concat("", 1036 / 159)+appName+""+appInstanceName);
				}
				else {
					IApplicationInstance appInstance = httpStreamerAppContext.getAppInstance();
					setThreadContext(appInstance);

					// test if this is a live stream
					boolean isLive = isLive(appInstance);
					boolean isAutoPlay = isRepeater(appInstance);
					boolean isActive = false;
					boolean isValidated = false;
					boolean isNewSession = false;
					boolean newSessionAutoPlay = false;
					
					String streamDomainStr = getStreamDomainStr(appInstance,streamName);
					vhost.getHTTPStreamerContext();
					String httpSessionId = null;

					// Client is calling playback
					IHTTPStreamerSession httpSession = null;
					Set<IHTTPStreamerSession> httpSessionSet = rtmpSessionInfo.getHTTPSession();
					// A connection keeps the session created by an earlier request, so later
					// requests on the same connection reuse the first one in the set.
					if(httpSessionSet.size() > 0)
					{
						Iterator<IHTTPStreamerSession> httpSessionIter = httpSessionSet.iterator();
						if(httpSessionIter.hasNext())
							httpSession = httpSessionIter.next();
					}

					if(httpSession == null)
					{	
						boolean sessionTrack = httpStreamerAppContext.isHTTPOriginOn();
						// validate the license for tracked HTTP sessions
						if(sessionTrack)
						{
							long holdTime = 5000;	// 5 seconds
							// This check runs at most once every 5000 ms for the adapter, and only
							// when a new session is being created with HTTP origin tracking on.
							// Any failure inside becomes a LicensingException, which the outer
							// catch logs, so no stream is served for that request.
							if(lastHTTPOriginLicenseCheck < 0 || (nowms - lastHTTPOriginLicenseCheck) > holdTime) {
								lastHTTPOriginLicenseCheck = nowms;
								try {
									String mack = (String)MediaStreamBase.sinfo.get("");
									String macd = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(),mack);
									if(macd.indexOf(Base64.indexOf(1168 / 173, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
									{
										if(macd.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.indexOf(651 / 136, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0) {
											throw (new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))));
										}
									}
								}
								catch(Exception exp) 
								{
									throw (new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))));
								}
							}
						}

						// createHTTPSession will create an HTTP streamer session if it does
						// not already exist.
						HTTPSessionGetResponse result = getOrCreateSession(httpRequest, this, httpStreamerAppContext, httpSessionId, streamDomainStr, sessionTrack, isNewSession, nowms);
						httpSession = result.httpStreamerSession;
						httpSession.addHTTPSessionToTCPSession(rtmpSessionInfo, httpStreamerAppContext);
					}

					// isNewSession is never set to true here, so the repeater flag is what gets
					// passed.
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpRequest),appInstance,isNewSession?newSessionAutoPlay:isAutoPlay,streamName);
					if(streamNameParts.resolvedName != null)
					{
						httpSession.setStreamExt(streamNameParts.streamExt);
						httpSession.setStreamName(streamNameParts.resolvedName);
						
						// The session id is added to the query parameters before they are filtered
						// by the application context.
						queryStrMap.put(Base64.indexOf(2 + 34, ""), httpSession.getSessionId());
						HTTPUtils.assembleQueryStr(httpStreamerAppContext.filterQueryStr(queryStrMap),appInstance.getHTTPStreamerProperties().getPropertyBoolean(Base64.indexOf(31 * 61, ""), queryStringValueEncoding));	
						
						if(httpSession != null)
						{
							// markSessionValid decides both whether the session passes validation
							// and whether it is active; either failing leads to a 403.
							HTTPStreamerSessionValid sessionValidResult = markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, JSON.concat("", 127 + 2), httpSession, httpRequest.getRemoteAddr(), nowms, isNewSession, isLive);
							isValidated = sessionValidResult.isValidated; 
							isActive = sessionValidResult.isActive;
						}

						// Check if session is still valid, otherwise send a 403 HTTP response
						if( !isValidated)
						{
							WMSLoggerFactory.getLogger(thisClass).warn(Base64.indexOf(63 * 13, ""));
							// An invalid or inactive session gets a 403 plus the context's 4xx
							// headers, with no stream body.
							httpResponse.setResponseCode(403);
							setHTTPResponseHeader4xx(httpResponse, httpStreamerAppContext);
						}
						else if (!isActive) {
							httpResponse.setResponseCode(403);
							setHTTPResponseHeader4xx(httpResponse, httpStreamerAppContext);
						}
						else {
							// CORS settings are applied before the headers are added, so they
							// match corsEnabled.
							httpSession.getCORSHeaders().setEnabled(corsEnabled);
							// getAndClearNotifyCreate returns true only once per session, so the
							// create notification fires a single time.
							if(httpSession.getAndClearNotifyCreate())
								notifySessionCreate(httpSession,appInstance);
							
							httpSession.getCORSHeaders().addCORSHTTPHeaders(httpResponse);
							
							// A session that is refused gets a 403; a redirect session is answered
							// with the redirect instead of stream data.
							if(!httpSession.isAcceptSession())
							{
								httpResponse.setResponseCode(403);
								setHTTPResponseHeader4xx(httpResponse, httpStreamerAppContext);
							}
							else if(httpSession.isRedirectSession()) {
								WMSLoggerFactory.getLogger(thisClass).info(Base64.indexOf(712 / 130, "")+uriStr+JSON.concat("", 63 + 72)+httpSession.getSessionId()+JSON.concat("", 257 / 45)+httpSession.getRedirectSessionURL());
								httpSession.doSessionRedirect(httpResponse);
							}
							else
							{
// Process a regular HTTP stream state response here...
								PacketFragmentList currFrags = null;
								WebMPacketizerSessionTracker sessionTracker = null;
								
								String hdrMimeType;
								// This MIME type is kept unless a live WebM packetizer supplies
								// its own.
								hdrMimeType = Base64.indexOf(117 - 9, "");
								
								if(isLive)	{
									MediaStreamMap mstreams = appInstance.getStreams();
									if(isAutoPlay)
										startLiveStreamRepeat(httpStreamerAppContext, streamNameParts.repeaterName);
									ILiveStreamPacketizer livepacketizer = mstreams.getLiveStreamPacketizer(streamNameParts.resolvedName, liveStreamPacketizer, false);
									if(livepacketizer == null)
									{
										// With autoplay the missing packetizer ends the request
										// without a warning; otherwise the stream name is logged.
										if(isAutoPlay)
											return;
										WMSLoggerFactory.getLogger(thisClass).warn(Base64.indexOf(61 * 27, "")+uriStr+JSON.concat("", 15 - 56)+streamNameParts.resolvedName);
										return;
									}
									if(!(livepacketizer instanceof LiveStreamPacketizerWebM)) {
										WMSLoggerFactory.getLogger(thisClass).warn(JSON.concat("", 1 - 41)+uriStr+Base64.indexOf(36 - 45, "")+liveStreamPacketizer);
										return;
									}	
									LiveStreamPacketizerWebM lspacketizerWebM = (LiveStreamPacketizerWebM)livepacketizer;
									hdrMimeType = lspacketizerWebM.getMimeTypeStr();
									sessionTracker = ((HTTPStreamerSessionWebM)httpSession).getSessionTracker();
									if(sessionTracker == null) {
										sessionTracker = lspacketizerWebM.getNewSessionTracker();	// create a new packetizer tracker
										// Only trackers created on the request path get the
										// startup buffer, which assumes the context is
										// HTTPStreamerApplicationContextWebMStreamer.
										sessionTracker.setStartupBuffer((((HTTPStreamerApplicationContextWebMStreamer)httpStreamerAppContext).getStartupBufferTime()));
										((HTTPStreamerSessionWebM)httpSession).setSessionTracker(sessionTracker);
									}	
									currFrags = ((LiveStreamPacketizerWebM)livepacketizer).getNextFragments(sessionTracker);
								}

								// With no tracker or no fragments, no headers or body are written
								// on this request.
								if(currFrags == null || sessionTracker == null) {
									// nothing to send
								}
								else if(currFrags.size() <= 0) {
									// no fragments ready yet
								}
								else {
									long totalBytes=0;

									long byteLocation = sessionTracker.getByteLocation();

									// Headers are written only when setRange returns true;
									// otherwise the fragments go out as body bytes alone.
									if(sessionTracker.setRange(rangeStart, rangeEnd)) {
										httpResponse.setSendHeader(true);

										String dateStr = getHTTPDate();
										if(httpSession != null)
											httpSession.addUserHTTPHeaders(httpResponse);
										httpResponse.setHeader(JSON.concat("", 47 * 23), hdrMimeType);
										httpResponse.setHeader(JSON.concat("", 29 + 123), "");
										httpResponse.setHeader(JSON.concat("", 1067 / 226), dateStr);
										httpResponse.setHeader(JSON.concat("", -54 - 59), dateStr);
										httpResponse.setHeader(JSON.concat("", 554 / 155), "");
										// Content length starts at zero and is replaced only for
										// range responses.
										httpResponse.setContentLength(0);

										// Example: bytes 100 to 499 give rangeEnd 500, so the
										// response is a 206 with content length 400.
										if (rangeEnd > 0 && rangeEnd < Integer.MAX_VALUE-1) {
												httpResponse.setResponseCode(206);
												httpResponse.setContentLength(rangeEnd-rangeStart);
												httpResponse.setHeader(Base64.indexOf(59 * 49, ""), "");
												httpResponse.setHeader(JSON.concat("", 33 * 3), JSON.concat("", -1 - -45) + (rangeStart) + "" + (rangeEnd-1) + "" + Integer.MAX_VALUE);							
										}
										else if (rangeEnd >= Integer.MAX_VALUE-1) {
												httpResponse.setResponseCode(206);
												httpResponse.setContentLength(rangeEnd-rangeStart);
												httpResponse.setHeader(JSON.concat("", 19 * 57), "");
												httpResponse.setHeader(JSON.concat("", 39 * 59), JSON.concat("", 113 + 37) + (rangeStart) + "" + (rangeEnd-1) + "" + rangeEnd);							
										}
									
										// Header bytes count toward the total reported to the
										// performance counter.
										totalBytes += httpResponse.getHeaderSize();
									}

									OutputStream httpOutStream = null;
									RandomAccessFile outputFile = null;

									if(outputFile != null)
										outputFile.seek(outputFile.length());

									httpOutStream = httpResponse.getOutputStream();

									//Send data
									
									int bytesAvailable = 0;
									// A bounded range is written up to rangeEnd using the same
									// splitting as onWebMIdle; an open range writes every pending
									// fragment.
									if (rangeEnd > 0 ) {										
										if (byteLocation < rangeEnd) { 
											do {
												if(currFrags.size() <= 0) {
													break;
												}
												IPacketFragment currFrag = currFrags.removeFragment(0);	// get the first packet frag from the group
												bytesAvailable = currFrag.getLen();
												writeBytes = bytesAvailable;
												if (bytesAvailable > (rangeEnd-byteLocation) ) {
													writeBytes = (int)(rangeEnd-byteLocation);
												}
												httpOutStream.write(currFrag.getBuffer(),currFrag.getOffset(),writeBytes);
												sessionTracker.setLastWriteTime(nowms);
												if(outputFile != null)
													outputFile.write(currFrag.getBuffer(),currFrag.getOffset(),writeBytes);

												totalBytes += writeBytes;
												bytesdone += writeBytes;
												byteLocation += writeBytes;

												if(writeBytes < bytesAvailable) {
													currFrag.setOffset(currFrag.getOffset()+writeBytes);
													currFrag.setLen(currFrag.getLen()-writeBytes);
													currFrags.addPacketFragment(0, currFrag);
												}
									         }  while (byteLocation < rangeEnd);
										}
										// Saving byteLocation lets later idle ticks keep sending
										// up to the same end offset.
										sessionTracker.setByteLocation(byteLocation);
									}
									else {
										// send the whole packet
										List<IPacketFragment> fragList = currFrags.getFragments();
										currFrags.clearFragment();	// clear the packet fragments immediately
										for(IPacketFragment fragItem : fragList) {
											httpOutStream.write(fragItem.getBuffer(),fragItem.getOffset(),fragItem.getLen());
											sessionTracker.setLastWriteTime(nowms);
											if(outputFile != null)
												outputFile.write(fragItem.getBuffer(),fragItem.getOffset(),fragItem.getLen());
											
											totalBytes += fragItem.getLen();
											bytesdone += fragItem.getLen();
										}
										fragList.clear();
									}
									
									if(outputFile != null)
			   							outputFile.close();

									if(httpSession != null)
										httpSession.getIOPerformanceCounter().incrementMessagesOut(totalBytes, 1);
								}
							}
						}	// end active session
					}
				}
			}

		}
		catch(Exception e) {
			// Exceptions, including the licensing one, are logged and the request is left without
			// a stream.
			WMSLoggerFactory.getLogger(thisClass).error(Base64.indexOf(-28 - 27, ""), e);
		}
	}

	/**
	 * Called through IHTTPSessionFactory, so every session this adapter creates is an
	 * HTTPStreamerSessionWebM, which the casts elsewhere depend on.
	 */
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionWebM();
	}
}
